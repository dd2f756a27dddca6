package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.Fragments.BaseFragment;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.UserInterface.AnimationRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomViewAnimator;
import com.allaza.AGEphone.Activity.UserInterface.TabHostBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.ViewHierarchyController;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;

/**
 * View containing all settings sub views. It is a ViewAnimator view whose first child is the
 * SettingsBaseView; settings sub views are added on top of it and displayed one at a time.
 */
public class SettingsView

        extends CustomViewAnimator

        implements
        FragmentSettings.SettingsViewInterface,
        ViewHeader.SettingsHeaderButtonHandlerInterface,
        SocketViewInterface,
        BaseFragment.FragmentContentViewInterface,
        AGEphone.LibraryRestartListener

{
    /**
     * Log tag for this class
     */
    private static final String LOG_TAG = "SettingsView";
    /**
     * Interface that defines an actual sub view of the current settings view
     */
    public interface SettingsSubViewInterface
    {
        /**
         * Called when viewing open
         */
        void onViewOpen();

        /**
         * Called when view closes itself via a button
         *
         * @param specialReason The special reason for the call
         * @return True if the view can close, false otherwise
         */
        boolean onViewClose(SettingsSubView.CloseViewSpecialReason specialReason);

        /**
         * Called when settings view enters this sub view without having a special sub view close reason
         */
        void onViewClose();

        /**
         * Applies the current changes
         */
        void applyChanges();

        /**
         * Discards the current changes
         */
        void discardChanges();

        /**
         * Sets the current values to the defaults
         */
        void setDefaults();

        /**
         * Check if that SettingsSubView have any unprocessed values and can commit them with applyChanges()
         *
         * @return true: that SettingsSubView has any unprocessed values and can commit them with applyChanges()
         */
        boolean hasChanges();

        /**
         * Check if that SettingsSubView has any differences against its default values
         *
         * @return true: this SettingsSubView differs from Default
         */
        boolean differsFromDefaults();

        /**
         * @see android.app.Activity#onCreateOptionsMenu(Menu)
         */
        boolean onCreateOptionsMenu(Menu menu);

        /**
         * @see android.app.Activity#onOptionsItemSelected(MenuItem)
         */
        boolean onOptionsItemSelected(MenuItem item);

        /**
         * lock button and disable keyboards so some of parameters couldn't be changed during active call
         */
        void lockView();

        /**
         * open button and enable keyboards if there is no active calls
         */
        void unlockView();
    }

    /**
     * Helper method to create the common sub view, for SettingsSubViews,  options menu.  The Menu parament must be not a null.
     *
     * @param settingsSubView Current SettingsViewInterface
     * @param menu            Options menu
     * @return always true
     */
    public static boolean createSettingsSubViewOptionsMenu(
            final SettingsSubViewInterface settingsSubView,
            Menu menu
    )
    {
        // Items are still added when settings cannot be modified, but they are disabled. That
        // happens when the settings view is not valid or when settings are locked.
        boolean areSettingsModifyable = true;
        if (UserInterface.getSettingsView().isValid())
        {
            if (UserInterface.getSettingsView().getSettingsView().areSettingsLocked())
            {
                areSettingsModifyable = false;
            }
        }
        else
        {
            areSettingsModifyable = false;
        }

        MenuItem menuItemToAdd;
        // Apply and Discard appear only while the sub view has uncommitted values. Defaults
        // appears independently, whenever the sub view differs from its defaults. The menu may
        // therefore be left with none of these items.
        if (settingsSubView.hasChanges())
        {
            menuItemToAdd = menu.add(StringFormatter.getString(R.string.apply_changes));
            menuItemToAdd.setIcon(android.R.drawable.ic_menu_edit);
            menuItemToAdd.setEnabled(areSettingsModifyable);
            menuItemToAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Each click runs inside an interaction entry/exit pair, so the sub view
                    // action is recorded as a user interaction.
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Applying changes...");
                    settingsSubView.applyChanges();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);

                    return true;
                }
            });

            menuItemToAdd = menu.add(StringFormatter.getString(R.string.discard_changes));
            menuItemToAdd.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            menuItemToAdd.setEnabled(areSettingsModifyable);
            menuItemToAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Discarding changes...");
                    settingsSubView.discardChanges();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);

                    return true;
                }
            });
        }

        if (settingsSubView.differsFromDefaults())
        {
            menuItemToAdd = menu.add(StringFormatter.getString(R.string.default_settings));
            menuItemToAdd.setIcon(android.R.drawable.ic_menu_rotate);
            menuItemToAdd.setEnabled(areSettingsModifyable);
            menuItemToAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Applying default settings...");
                    settingsSubView.setDefaults();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);

                    return true;
                }
            });
        }

        // Returns true even when no item was added.
        return true;
    }

    /**
     * SettingsBaseView of the SettingsView
     */
    private SettingsBaseView baseView;

    /**
     * Linked list containing all settings sub views
     */
    private LinkedList<SettingsSubViewInterface> settingsSubViews = new LinkedList<SettingsSubViewInterface>();

    /**
     * Are settings locked
     */
    private boolean areSettingsLocked;


    /**
     * Constructor for use via inflater
     *
     * @param context      Main activity context
     * @param attributeSet AttributeSet as given by inflater
     */
    public SettingsView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Initializes the view
     *
     * @param context The context
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Context context)
    {
        // Find the base view
        baseView = UserInterface.findSubViewWithAssertion(this, R.id.SettingsBaseView);

        // Register the hierarchy for the device being a script usable view
        ViewHierarchyController.registerViewHierarchy(this);

        // Registering here is what makes onLibraryRestarted run on this view.
        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);

        // The base view is initialized only after it has been looked up and the hierarchy
        // registered.
        baseView.initialize(context);
    }

    /**
     * Locks the settings and all settings sub views
     */
    @Override
    public void lockSettingsAndDiscardChanges(boolean isCausedByLibraryCall)
    {
        // The flag is set before anything else. A menu rebuilt during or after locking then gets
        // disabled items.
        areSettingsLocked = true;

        // The options menu is closed only when the settings tab is showing. unlockSettings closes
        // any visible menu regardless of tab.
        if (UserInterface.isOptionsMenuVisible() && (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS))
        {
            GlobalClassAccess.getMainActivity().getActivity().closeOptionsMenu();
        }

        for (SettingsSubViewInterface currentSettingsSubView : settingsSubViews)
        {
            currentSettingsSubView.lockView();
        }

        // Only the base view's restart buttons get the isCausedByLibraryCall flag. Sub views are
        // locked the same way in both cases.
        baseView.lockButtonsThatCauseLibraryRestart(isCausedByLibraryCall);
    }

    /**
     * Unlocks the view for re-usage after having been locked via lockSettingsAndDiscardChanges()
     */
    @Override
    public void unlockSettings()
    {
        // A visible menu was built while locked with disabled items, so it is closed rather than
        // left on screen.
        if (UserInterface.isOptionsMenuVisible())
        {
            GlobalClassAccess.getMainActivity().getActivity().closeOptionsMenu();
        }

        for (SettingsSubViewInterface currentSettingsSubView : settingsSubViews)
        {
            currentSettingsSubView.unlockView();
        }

        baseView.unlockButtonsThatCauseLibraryRestart();

        // The flag is cleared last, after every sub view and the base view have been unlocked.
        areSettingsLocked = false;
    }

    @Override
    public void onAttachedToWindow()
    {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");

        super.onAttachedToWindow();

        // Registered again on every attach, because detaching unregisters the hierarchy.
        ViewHierarchyController.registerViewHierarchy(this);
    }

    @Override
    public void onDetachedFromWindow()
    {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");

        super.onDetachedFromWindow();

        ViewHierarchyController.unregisterViewHierarchy(this);
    }

    @Override
    public void onGetFocus()
    {
        // Clears the animations left by the last navigation. A displayed-child switch before the
        // next open or close is therefore not animated.
        setInAnimation(null);
        setOutAnimation(null);
    }

    @Override
    public void onLoseFocus()
    {
        // Losing focus always drops all sub views back to the base view.
        clearSettingsSubViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public boolean handleSettingsHeaderDoneButtonPressed()
    {
        // Returns true whenever a sub view existed, even if it refused to close.
        return closeCurrentSettingsSubView(SettingsSubView.CloseViewSpecialReason.DONE_BUTTON);
    }

    @Override
    public boolean handleSettingsHeaderBackButtonPressed()
    {
        return closeCurrentSettingsSubView(SettingsSubView.CloseViewSpecialReason.BACK_BUTTON);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The inflater is ignored. Items are added programmatically.
        onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With no sub view open, the base view provides the items. The common tab items are then
        // appended after them.
        getCurrentSettingSubView().onCreateOptionsMenu(menu);

        TabHostBaseView.addCommonItemsToOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the current sub view, or the base view, handles selections.
        return getCurrentSettingSubView().onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
    }

    @Override
    public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
    {
        // Names are matched exactly and arguments are ignored. Unknown names are skipped. A mock
        // lock always passes false for isCausedByLibraryCall.
        for (Pair<String, Object[]> currentMockFunction : mockFunctionData)
        {
            String functionName = currentMockFunction.first;

            if ("lockSettingsAndDiscardChanges".equals(functionName))
            {
                lockSettingsAndDiscardChanges(false);
            }
            else if ("unlockSettings".equals(functionName))
            {
                unlockSettings();
            }
            else if ("discardSettingChanges".equals(functionName))
            {
                discardSettingChanges();
            }
        }
    }

    @Override
    public void registerViewHierarchy()
    {
        ViewHierarchyController.addToHierarchy(this, baseView);
    }

    @Override
    public void openSubView(int subViewKey) throws IndexOutOfBoundsException
    {
        // Only keys of zero or below are accepted, and they do nothing. A positive key throws a
        // plain RuntimeException.
        if (subViewKey > 0)
        {
            throw new RuntimeException("Settings sub views cannot be entered from outside");
        }
    }

    @Override
    public SettingsView getSettingsView()
    {
        return this;
    }

    /**
     * Returns whether the settings are currently locked
     *
     * @return True if the settings are currently locked, false otherwise
     */
    public boolean areSettingsLocked()
    {
        return areSettingsLocked;
    }

    @Override
    public SettingsBaseView getSettingsBaseView()
    {
        return baseView;
    }

    /**
     * This will close the settings sub view (if possible) that was opened last.
     *
     * @return True if there was a settings sub view to close, false otherwise
     */
    public boolean closeCurrentSettingsSubView(SettingsSubView.CloseViewSpecialReason specialReason)
    {
        // Children are kept so that child 0 is the base view and child i is settingsSubViews entry
        // i-1. getChildCount() therefore equals settingsSubViews.size() + 1.
        boolean settingsSubViewClosed;

        // There must be a sub view to close
        if (settingsSubViews.isEmpty())
        {
            settingsSubViewClosed = false;
        }
        else
        {
            // Get the current settings sub view
            SettingsSubViewInterface closingSettingsSubView = settingsSubViews.getLast();

            // Inform sub view about closing
            if (closingSettingsSubView.onViewClose(specialReason))
            {
                // Set backward in animation to fade in and slide from left
                setInAnimation(AnimationRepository.animationFadeInAndMoveInFromLeft);

                // Set backward out animation to fade out and slide to right
                setOutAnimation(AnimationRepository.animationFadeOutAndMoveOutToRight);

                // Display the previous view
                int displayedChild = getChildCount() - 2;
                // By that invariant, getChildCount() - 2 is the previous sub view, or the base
                // view when only one sub view is open.
                setDisplayedChild(displayedChild);

                // Remove view from the list of sub views
                settingsSubViews.removeLast();

                // This runs after removeLast, so it reopens the new top sub view, or the base view
                // when the list is now empty. The closed view's child is removed only after
                // display has switched away from it.
                getCurrentSettingSubView().onViewOpen();

                // Remove sub view
                removeViewAt(getChildCount() - 1);

                // Tab sub view changed
                UserInterface.informTabSubViewChangedCallbacks(CustomTabHost.TabType.SETTINGS, settingsSubViews.size());
            }

            // Also reached when onViewClose vetoed the close. The caller still sees true, so the
            // header button counts as handled.
            settingsSubViewClosed = true;
        }

        return settingsSubViewClosed;
    }

    /**
     * Causes the settings view, to open the given settings sub view.
     *
     * @param settingsSubView Settings sub view to open
     * @param <SettingsSubViewType> SettingsSubViewType
     */
    public <SettingsSubViewType extends View & SettingsSubViewInterface> void openSettingsSubView(SettingsSubViewType settingsSubView)
    {
        // Get current sub view
        SettingsSubViewInterface closingSettingsSubView = getCurrentSettingSubView();
        // The view being covered, possibly the base view, gets the no-reason onViewClose before
        // the new one is added.
        closingSettingsSubView.onViewClose();

        // Enter sub view
        settingsSubViews.add(settingsSubView);

        // Add the new views
        addView(settingsSubView);

        ((SettingsSubViewInterface) settingsSubView).onViewOpen();

        // Set forward in animation to fade in and slide from right
        setInAnimation(AnimationRepository.animationFadeInAndMoveInFromRight);

        // Set forward out animation to fade out and slide to left
        setOutAnimation(AnimationRepository.animationFadeOutAndMoveOutToLeft);

        // Display the sub view
        int displayedChild = getChildCount() - 1;
        // The new sub view was appended last, so it is the last child.
        setDisplayedChild(displayedChild);

        // Tab sub view changed
        UserInterface.informTabSubViewChangedCallbacks(CustomTabHost.TabType.SETTINGS, settingsSubViews.size());
    }

    /**
     * Clears the settings sub views and takes the view into the base state.
     */
    public void clearSettingsSubViews()
    {
        // Guards calls made before initialize has set baseView.
        if ((settingsSubViews != null) && (baseView != null))
        {
            if (settingsSubViews.isEmpty())
            {
                // There are no settings sub views, only close the profile spinner
                ManagedLog.v(LOG_TAG, "clearSettingsSubViews() no sub views");

                // With nothing to pop, the only effect is closing the profile spinner.
                baseView.closeProfileSpinner();
            }
            else
            {
                // Set backward in animation to fade in and slide from left
                setInAnimation(AnimationRepository.animationFadeInAndMoveInFromLeft);

                // Set backward out animation to fade out and slide to right
                setOutAnimation(AnimationRepository.animationFadeOutAndMoveOutToRight);

                // Get current sub view
                SettingsSubViewInterface closingSettingsSubView = getCurrentSettingSubView();
                // Only the topmost sub view gets onViewClose. Sub views beneath it are removed
                // without any callback.
                closingSettingsSubView.onViewClose();

                // Open base view
                ManagedLog.v(LOG_TAG, "clearSettingsSubViews() opening base view");
                baseView.onViewOpen();

                // Display the base view
                int displayedChild = 0;
                // Child 0 is the base view. Removing settingsSubViews.size() children starting at
                // index 1 then leaves only it, e.g. 3 sub views mean children 1 to 3 are removed.
                setDisplayedChild(displayedChild);

                // Remove all other childs leaving the SettingsBaseView
                removeViews(1, settingsSubViews.size());

                // Clear settings sub views
                settingsSubViews.clear();

                // Tab sub view changed
                UserInterface.informTabSubViewChangedCallbacks(CustomTabHost.TabType.SETTINGS, 0);
            }
        }
        else
        {
            ManagedLog.w(LOG_TAG, "clearSettingsSubViews() not initialized");
        }
    }

    @Override
    public SettingsSubViewInterface getCurrentSettingSubView()
    {
        SettingsSubViewInterface currentSettingSubView;

        if (settingsSubViews.isEmpty())
        {
            // The base view stands in as current sub view, so callers never receive null once
            // initialized.
            currentSettingSubView = baseView;
        }
        else
        {
            currentSettingSubView = settingsSubViews.getLast();
        }

        return currentSettingSubView;
    }

    @Override
    public void discardSettingChanges()
    {
        // Discard all changes that have been made in the sub views
        for (SettingsSubViewInterface currentSubView : settingsSubViews)
        {
            // Only open sub views discard changes. The base view is not included.
            currentSubView.discardChanges();
        }
    }

    @Override
    public void onLibraryRestartCleanupOldState()
    {
    }

    @Override
    public boolean onLibraryRestarted()
    {
        // After a restart, a visible menu is closed and the restart buttons are unlocked.
        // areSettingsLocked is left unchanged here.
        if (UserInterface.isOptionsMenuVisible())
        {
            GlobalClassAccess.getMainActivity().getActivity().closeOptionsMenu();
        }

        baseView.unlockButtonsThatCauseLibraryRestart();

        return false;
    }
}
