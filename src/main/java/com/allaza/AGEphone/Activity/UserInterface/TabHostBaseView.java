/*
 * Fills an options menu with entries shared by all tabs, each added only when its profile or
 * runtime condition holds. The entries go in a fixed order: close-activity, entries from the
 * current settings profile, logging controls, debug tools, and finally cancel. Cancel is added
 * only when the menu already has something visible. Logging labels are chosen from the logging
 * state read while the menu is built, so each entry offers the opposite of that state. Click
 * handlers act through static helpers and the main activity, and each one that returns hands back
 * true to mark the click handled.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ApplicationSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.LogManager.LogManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CrashlyticsHelper;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.LogReader.LogReader;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Holds no state; its single static method is called with the menu to fill.
 */
public class TabHostBaseView
{
    // Constants
    // =========

    private static final String LOG_TAG = "TabHostBaseView";

    // Public Methods
    // ==============

    public static void addCommonItemsToOptionsMenu(Menu pMenu)
    {
        // Reused for every entry; each entry is configured right after pMenu.add returns it.
        MenuItem menuItem;

        // Offered only when the profile allows leaving the activity and initialization has
        // finished.
        if (AGEphoneProfile.showOptionToExitActivity() && InitializationManager.getHasInitializionFinished())
        {
            // The label comes from string resources through StringFormatter, so it follows the
            // app's translations.
            menuItem = pMenu.add(StringFormatter.getString(R.string.close_activity));
            // The icon is resolved from an attribute of the current theme rather than a fixed
            // drawable, so it follows the active theme.
            menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemCloseActivity));
            menuItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        // Runs on each click and reads the application settings at click time, not
                        // when the menu was built.
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Logging
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Closing activity...");

                            // Closing activity...
                            ApplicationSettings applicationSettings = GlobalClassAccess.getMainActivity().getApplicationSettings();
                            // Missing settings skip the confirmation dialog and exit at once;
                            // otherwise the stored preference chooses between the dialog and an
                            // immediate exit.
                            if (applicationSettings != null && applicationSettings.getShowQuitActivityConfirmationDialog())
                                (new QuitActivityConfirmationDialog()).show();
                            else
                                GlobalClassAccess.getMainActivity().exit(false);

                            // Return
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                            // Returning true tells the menu the click was handled here.
                            return true;
                        }
                    }
            );
        }

        // Add current settings profile specific menu items
        SettingsProfile currentSettingsProfile = null;
        // If the current profile cannot be accessed, the stack trace is printed and the profile
        // stays null. Its entries are then skipped, but every entry that follows is still added.
        try
        {
            currentSettingsProfile = SettingsProfileRepository.getCurrentProfile();
        } catch (ObjectNotAccessibleException e)
        {
            e.printStackTrace();
        }

        if (currentSettingsProfile != null)
        {
            // The current tab type is passed along so the profile's entries can depend on which
            // tab is showing.
            currentSettingsProfile.addProfileSpecificOptionMenuEntries(pMenu, UserInterface.getCurrentTabType());
        }

        // Checks
        if (AGEphoneProfile.logToFile())
        {
            // Load logging state from settings
            boolean loggingIsHidden = LogReader.loadLoggingIsHidden();

            // Enable/Disable log
            if (AGEphoneProfile.canEnableLogToFileInOptionsMenu())
            {
                // Hidden logging offers "enable" and visible logging offers "disable"; this pair
                // appears only when the profile lets users toggle logging from the menu.
                if (loggingIsHidden)
                {
                    menuItem = pMenu.add(StringFormatter.getString(R.string.enable_logging));
                    menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemEnableLogging));
                    menuItem.setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // Un-hides logging; the new state takes effect the next time
                                    // this method reads it while building a menu.
                                    LogReader.hideLogging(false);
                                    return true;
                                }
                            }
                    );
                }
                else
                {
                    menuItem = pMenu.add(StringFormatter.getString(R.string.disable_logging));
                    menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemDisableLogging));
                    menuItem.setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // Hides logging, so the start, stop and manage entries below
                                    // are left out of the next menu this method builds.
                                    LogReader.hideLogging(true);
                                    return true;
                                }
                            }
                    );

                }
            }

            // Start/stop and log management appear whenever logging is not hidden, whether or not
            // the enable/disable pair above was shown.
            if (!loggingIsHidden)
            {
                // Load logging state from settings
                boolean loggingEnabled = LogReader.loadLoggingState();

                // Start/Stop log
                if (loggingEnabled)
                {
                    // Running logging offers "stop" and stopped logging offers "start"; labels
                    // reflect the state read at build time.
                    menuItem = pMenu.add(StringFormatter.getString(R.string.stop_logging));
                    menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemStopLogging));
                    menuItem.setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    LogReader.enableLogging(false);
                                    return true;
                                }
                            }
                    );
                }
                else
                {
                    menuItem = pMenu.add(StringFormatter.getString(R.string.start_logging));
                    menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemStartLogging));
                    menuItem.setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // Present only when logging was stopped at build time.
                                    LogReader.enableLogging(true);
                                    return true;
                                }
                            }
                    );
                }

                // Manage log
                menuItem = pMenu.add(StringFormatter.getString(R.string.manage_logs));
                // The manage entry is added whether or not logging is currently running.
                menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemManageLogs));
                menuItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Logging is stopped before the log manager is opened.
                                LogReader.enableLogging(false);

                                Intent starterIntent = new Intent();
                                // Explicit intent whose component is the application package plus
                                // the log manager's class name.
                                starterIntent.setClassName(ApplicationBase.getApplicationPackageName(), LogManager.class.getName());
                                // Started through the main activity's wrapper, with -1 passed as
                                // the request code.
                                GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(starterIntent, -1);

                                return true;
                            }
                        }
                );
            }
        }

        // Debug entries use fixed English labels and a system icon instead of localized strings
        // and themed icons.
        if (AGEphoneProfile.isDebug())
        {
            // Dump view tree to log
            menuItem = pMenu.add("(DEBUG) Print view tree to log");
            menuItem.setIcon(android.R.drawable.ic_menu_zoom);
            menuItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Logging
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Printing view tree...");

                            // Printing view tree...
                            UserInterface.getRootView().printViewTree();

                            // Return
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                            return true;
                        }
                    }
            );

            // Print settings to log
            menuItem = pMenu.add("(DEBUG) Print Settings to log");
            // Follows the same pattern as the view-tree entry: log the entry, run one debug
            // action, log the exit.
            menuItem.setIcon(android.R.drawable.ic_menu_zoom);
            menuItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Logging
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Printing settings...");

                            // Printing settings...
                            ApplicationBase.getSettingsAccessor().printSettingsToLog(ManagedLog.LogLevel.DEBUG);

                            // Return
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                            return true;
                        }
                    }
            );

            // The three crash reporting entries appear only when the helper reports itself
            // available.
            if (CrashlyticsHelper.isAvailable())
            {
                // Reports a test bug event through ErrorManager without throwing
                menuItem = pMenu.add("(DEBUG) Crashlytics: report bug");
                menuItem.setIcon(android.R.drawable.ic_menu_zoom);
                menuItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Triggering crashlytics non-fatal report...");
                                // Reports a BUG event with a fixed test message; nothing is
                                // thrown.
                                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "This is a NEW test");
                                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                return true;
                            }
                        }
                );

                // Reports a test exception as a critical error without throwing it
                menuItem = pMenu.add("(DEBUG) Crashlytics: report exception");
                menuItem.setIcon(android.R.drawable.ic_menu_zoom);
                menuItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Triggering crash...");
                                // The exception is built and reported as a critical error but
                                // never thrown, so the app keeps running.
                                ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, new RuntimeException("This is an exception test"), "Additional text");
                                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                return true;
                            }
                        }
                );

                // Crashes the application
                menuItem = pMenu.add("(DEBUG) Crashlytics: crash");
                menuItem.setIcon(android.R.drawable.ic_menu_zoom);
                menuItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Triggering crash...");
                                // The exception propagates out of the click callback uncaught, so
                                // the matching interactionExit call is never reached.
                                throw new RuntimeException("This is a test");
                            }
                        }
                );
            }
        }

        // Add cancel option
        if (pMenu.hasVisibleItems())
        {
            menuItem = pMenu.add(StringFormatter.getString(R.string.cancel));
            // Added last, so cancel follows all other entries in insertion order.
            menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemCancel));
            menuItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Logging
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Canceling menu...");

                            // Return
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                            // Cancel performs no action of its own; it only records the
                            // interaction entry and exit before reporting the click handled.
                            return true;
                        }
                    }
            );
        }
    }
}
