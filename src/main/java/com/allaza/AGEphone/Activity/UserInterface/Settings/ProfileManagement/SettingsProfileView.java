/*
 * Shows one settings profile as a tappable list row with a per-profile context menu, and also
 * holds a feedback dialog that composes a support email. After inflation binds the sub views,
 * initialize stores the profile and paints its name, template name, icon and background. Tapping
 * the row activates the profile, while the menu button opens a dialog whose buttons
 * prepareDialogLayout rebuilds each time it is shown or the profile changes. While attached to a
 * window, the row listens to repository and account ready state events and refreshes its texts,
 * background and any open menu from them. FeedbackDialog shows itself from its constructor, binds
 * its views once the layout is inflated and sends an email intent on OK.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.LineView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FunctionalityLocker;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Settings for one profile to be usable through the settings profiles management
 */
public class SettingsProfileView extends CustomLinearLayout implements View.OnClickListener, SettingsProfileRepository.SpecificSettingsProfileChangeListener, SettingsProfileRepository.CurrentSettingsProfileChangedListener, AccountManager.ReadyStateChangedListener
{
    /**
     * Id given to the dialog's vertical button container, so prepareDialogLayout can find it again
     * through dialog.findViewById. This works both when the dialog is first shown and on every
     * later rebuild of the same dialog.
     */
    private static final int LAYOUT_ID = 234234;

    /**
     * Tag for logs, error reports and every interaction entry and exit in this row and its menu
     * builder; FeedbackDialog declares its own tag that shadows it.
     */
    private static final String LOG_TAG = "SettingsProfileView";

    /**
     * Sub view references, all assigned in onFinishInflate. initialize and the appearance updates
     * dereference them, so inflation must complete before initialize is called.
     */
    private ImageView contextMenuButton;
    private TextView settingsProfileNameByUser;
    private TextView settingsTemplateName;
    private ImageView settingsProfilePicture;

    /**
     * Profile shown by this row, set by initialize. onAttachedToWindow reads its identifier to
     * register listeners, so initialize has to run before the row is attached; every menu action
     * reads this field.
     */
    private SettingsProfile settingsProfile;
    /**
     * Open context menu dialog, or null. It is set just before the dialog becomes visible and
     * cleared by the dismiss listener, so a non-null value means a menu exists that can be rebuilt
     * in place or cancelled.
     */
    private Dialog contextMenuDialog;

    /**
     * Constructor for building the row in code; the sub view fields are only set by
     * onFinishInflate, which runs when the row is inflated from a layout.
     */
    public SettingsProfileView(Context context)
    {
        super(context);
    }

    /**
     * Constructor used by layout inflation, which passes the XML attributes through to the base
     * layout.
     */
    public SettingsProfileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Binds the sub views once the children from the layout exist. When profile management is
     * disabled, the menu button is made INVISIBLE rather than GONE, so it keeps its space and the
     * row layout does not shift. The row registers itself as its own click listener, which is how
     * a tap switches profiles.
     */
    @Override
    public void onFinishInflate()
    {
        // obtain references to sub views and set listeners
        contextMenuButton = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.ContextMenuButton);
        if (!AGEphoneProfile.enableSettingProfileManagement())
        {
            contextMenuButton.setVisibility(View.INVISIBLE);
        }

        settingsProfileNameByUser = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.ProfileNameByUser);
        settingsTemplateName = (TextView)UserInterface.findSubViewWithAssertion(this, R.id.TemplateName);
        settingsProfilePicture = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.TemplateIcon);

        setOnClickListener(this);
    }

    /**
     * Initialize the view for one settings profile
     * @param settingsProfile SettingsProfile of which its settings should be configurable thru the view
     * @param displayTemplateName Value not used
     */
    public void initialize(final SettingsProfile settingsProfile, boolean displayTemplateName)
    {
        // Stored before any painting, because updateVisibleProfileData and updateAppearance read
        // this field rather than the parameter.
        this.settingsProfile = settingsProfile;

        // initialize the context menu button
        contextMenuButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The entry and exit calls bracket the menu opening, so monitoring records it as
                // one user interaction even if it opens or rebuilds a dialog.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu activated");
                SettingsProfileView.this.showContextMenuDialog();
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // Text and icon are set first, then the background and menu icon, which updateAppearance
        // derives from the active flag and the account's current ready state.
        updateVisibleProfileData();
        updateAppearance();
    }

    /**
     * This method updates the visible profile data based on the current state of the profile. This is used during initialization and if the profile data changes (e.g. name of the profile changes)
     */
    private void updateVisibleProfileData()
    {
        settingsProfileNameByUser.setText(settingsProfile.getProfileNameByUser());

        // The visibility before the update is kept, so the name's gravity is adjusted only when
        // the template line actually appears or disappears, not on every refresh.
        boolean settingsTemplateNameWasVisible = (settingsTemplateName.getVisibility() == View.VISIBLE);

        // The template name is hidden when the user's name already begins with it. For example,
        // template "Office" with the name "Office 2" shows only "Office 2", while the name "Home"
        // shows "Home" with "Office" as a second text.
        if (settingsProfile.getProfileNameByUser().startsWith(settingsProfile.getTemplateName()))
        {
            settingsTemplateName.setVisibility(View.GONE);
            settingsTemplateName.setText("");
        }
        else
        {
            settingsTemplateName.setText(settingsProfile.getTemplateName());
            settingsTemplateName.setVisibility(View.VISIBLE);
        }

        boolean settingsTemplateNameIsVisible = (settingsTemplateName.getVisibility() == View.VISIBLE);

        // Example: renaming "Home" to "Office 2" hides a template name that was visible, so the
        // handler recenters the user's name vertically.
        if (settingsTemplateNameWasVisible != settingsTemplateNameIsVisible)
        {
            handleTemplateNameTextViewVisibilityChanged(settingsTemplateNameIsVisible);
        }

        // The previous drawable is handed to cleanup on every refresh before the icon is replaced
        // or cleared.
        Helper.cleanupImageViewDrawable(settingsProfilePicture);

        int templateIconResourceId = settingsProfile.getTemplateIconResourceId();
        // A resource id of 0 means the template has no icon, so the image is cleared instead of
        // loading a resource.
        if (templateIconResourceId != 0)
        {
            settingsProfilePicture.setImageResource(templateIconResourceId);
        }
        else
        {
            settingsProfilePicture.setImageDrawable(null);
        }
    }

    /**
     * Cleans up the view
     */
    public void dispose()
    {
        // Cancels only a dialog that is visible; cancelling dismisses the dialog, and the dismiss
        // listener then clears contextMenuDialog.
        if (contextMenuDialog != null && contextMenuDialog.isShowing())
        {
            contextMenuDialog.cancel();
        }
    }

    /**
     * Shows the context menu for this settings profile
     */
    public void showContextMenuDialog()
    {
        // A dialog that is still referenced is reused and only its button list is rebuilt, so
        // tapping the menu button again does not open a second menu for the same row.
        if (contextMenuDialog != null)
        {
            prepareDialogLayout(contextMenuDialog);
        }
        else
        {
            // With no dialog yet, a new one is built: a scroll view wraps a vertical layout tagged
            // with LAYOUT_ID, and the buttons are added to it once the dialog exists.
            Context context = super.getContext();

            // create the layout for the dialog
            ScrollView scrollView = new ScrollView(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setId(LAYOUT_ID);
            scrollView.addView(linearLayout);

            // create dialog data to show the dialog
            DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
            // The dialog header repeats the template icon and the user's profile name, so it
            // matches the row it was opened from.
            messageBoxData.iconResourceId = settingsProfile.getTemplateIconResourceId();
            // The icon height is a tenth of the display height, e.g. a 1920 px display gives 192
            // px.
            messageBoxData.iconHeight = (int)(0.1f * UserInterface.getDisplayHeight());
            messageBoxData.title = settingsProfile.getProfileNameByUser();
            messageBoxData.themeResourceId = R.style.Theme_AGEphone_Dialog;
            messageBoxData.layout = scrollView;
            messageBoxData.neutralButtonTextResourceId = R.string.cancel;
            // Clearing the reference on dismiss lets the next showContextMenuDialog build a fresh
            // dialog and turns closeContextMenuDialogIfShowing into a no-op for a closed menu.
            messageBoxData.onDismissListener = new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu closed");
                    if (contextMenuDialog != null)
                    {
                        contextMenuDialog = null;
                    }

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            };
            // Buttons can only be added once the dialog and its layout exist, so the reference is
            // stored and the content filled in this callback, right before the dialog is shown.
            messageBoxData.messageBoxAboutToGetShownCallback = new DialogManager.MessageBoxAboutToGetShownCallback()
            {
                public void onMessageBoxAboutToGetShown(AlertDialog dialog)
                {
                    contextMenuDialog = dialog;
                    prepareDialogLayout(dialog);
                }
            };

            // show the dialog
            DialogManager.showMessageBox(messageBoxData);
        }
    }

    /**
     * Rebuilds the menu content from scratch. The container is emptied, then rename, copy, delete,
     * any profile-specific options, reconnect (only for the current profile) and the shift row are
     * added in that order. Top and bottom are decided from the list index against the repository's
     * profile count: with three profiles, index 0 disables the two upward shifts and index 2 the
     * two downward ones.
     */
    private void prepareDialogLayout(Dialog dialog)
    {
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(LAYOUT_ID);
        // Emptying first keeps repeated rebuilds from stacking duplicate buttons in the same
        // dialog.
        linearLayout.removeAllViews();

        // Any index of 0 or less counts as the top, and any index at or past count minus one
        // counts as the bottom.
        boolean isProfileAtTopInList = (settingsProfile.getListIndex() <= 0);
        boolean isProfileAtBottomInList = (settingsProfile.getListIndex() >= (SettingsProfileRepository.getProfileCount() - 1));

        // The builder appends to this container, and each listener it wraps closes the dialog
        // before running the action.
        ProfileManagementProfileContextMenuBuilder contextMenuBuilder = new ProfileManagementProfileContextMenuBuilder(linearLayout);

        // add "rename button"
        contextMenuBuilder.addContextMenuButton(R.string.settings_profile_dialog_rename, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu rename option activated");

                ProfileNameDialog profileNameDialog = new ProfileNameDialog(new ProfileNameDialog.ProfileNameDialogCallback()
                {
                    public void onUserChoseAProfileName(ProfileNameDialog profileNameDialog, String newProfileNameByUser)
                    {
                        try
                        {
                            // A rejected name throws before hide is reached, so the name dialog
                            // stays open and shows the user-facing error text instead.
                            SettingsProfileRepository.updateProfileDefinition(settingsProfile, newProfileNameByUser);

                            profileNameDialog.hide();
                        }
                        catch (ValidityCheckFailedException e)
                        {
                            profileNameDialog.showInputError(e.getUserErrorDescription());
                        }
                    }
                });

                // The name dialog is seeded from this profile; the copy flow calls the same method
                // with true as the second argument.
                profileNameDialog.show(settingsProfile, false);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // add "copy button"
        contextMenuBuilder.addContextMenuButton(R.string.settings_profile_dialog_copy, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu copy option activated");

                ProfileNameDialog profileNameDialog = new ProfileNameDialog(new ProfileNameDialog.ProfileNameDialogCallback()
                {
                    public void onUserChoseAProfileName(ProfileNameDialog profileNameDialog, String newProfileNameByUser)
                    {
                        try
                        {
                            // The clone gets the new name. An invalid name keeps the name dialog
                            // open with its error, and an inaccessible object is reported as a bug
                            // while the dialog also stays open.
                            SettingsProfileRepository.cloneProfileDefinition(settingsProfile, newProfileNameByUser);

                            profileNameDialog.hide();
                        }
                        catch (ValidityCheckFailedException validityCheckFailedException)
                        {
                            profileNameDialog.showInputError(validityCheckFailedException.getUserErrorDescription());
                        }
                        catch (ObjectNotAccessibleException objectNotAccessibleException)
                        {
                            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, objectNotAccessibleException);
                        }
                    }
                });

                profileNameDialog.show(settingsProfile, true);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // add "delete button"
        contextMenuBuilder.addContextMenuButton(R.string.settings_profile_dialog_delete, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu delete option activated");

                // Deletion needs confirmation: only the OK listener deletes, and the cancel button
                // has no listener, so it just closes the box.
                DialogManager.showMessageBox(StringFormatter.getString(R.string.confirmation_dialog_heading),
                        StringFormatter.getString(R.string.confirm_settings_profile_deletion),
                        StringFormatter.getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The repository reports the deletion through
                                // onSettingsProfileChanged with DELETED, which closes any menu
                                // still referenced by this row.
                                SettingsProfileRepository.deleteSettingsProfile(settingsProfile);
                            }
                        },
                        StringFormatter.getString(R.string.cancel),
                        null);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // add additional buttons that are profile specific
        settingsProfile.addOptionsToProfileManagementContextMenu(contextMenuBuilder);

        // add "reconnect" button if possible
        try
        {
            // a reconnect is only possible for the current profile
            if (SettingsProfileRepository.getCurrentProfile() == settingsProfile)
            {
                // The settings base view decides whether the buttons that reconnect the account
                // are currently locked.
                SettingsBaseView settingsBaseView = UserInterface.getSettingsView().getSettingsBaseView();
                if (settingsBaseView == null)
                {
                    // A missing base view is reported as a known bug; the code then falls through
                    // to the enabled reconnect button.
                    ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings base view");
                }

                // cannot reconnect while the buttons that reconnect the account are locked
                if (settingsBaseView != null && settingsBaseView.areButtonsThatReconnectAccountLocked())
                {
                    // A locked state shows reconnect greyed out rather than leaving it out, so the
                    // menu layout stays the same.
                    contextMenuBuilder.addContextMenuDisabledButton(R.string.reconnect);
                }
                else
                {
                    contextMenuBuilder.addContextMenuButton(R.string.reconnect, new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu reconnect option activated");

                            try
                            {
                                // The current profile is read again at click time because it can
                                // change between building the menu and the tap; on a mismatch
                                // nothing is reconnected and a warning is logged.
                                SettingsProfile currentSettingsProfile = SettingsProfileRepository.getCurrentProfile();
                                if (settingsProfile == currentSettingsProfile)
                                {
                                    currentSettingsProfile.conductReconnect(true);
                                }
                                else
                                {
                                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Current profile changed");
                                }
                            }
                            catch (ObjectNotAccessibleException objectNotAccessibleException)
                            {
                                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, objectNotAccessibleException);
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    });
                }
            }
        }
        catch (ObjectNotAccessibleException objectNotAccessibleException)
        {
            // If the current profile cannot be read, the reconnect entry is skipped and reported
            // as an error, but the shift row is still added below.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, objectNotAccessibleException);
        }

        // add shift buttons
        contextMenuBuilder.addContextMenuProfileShiftButtons(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu move to top option activated");
                try
                {
                    // Move to top targets index 0, whatever the current index is.
                    SettingsProfileRepository.shiftListPositionOfProfileDefinition(settingsProfile, 0);
                }
                catch (Exceptions.SettingConsistencyException settingConsistencyException)
                {
                    // A consistency failure from the repository is reported as an error and the
                    // interaction still exits normally.
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, settingConsistencyException);
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu move up option activated");
                try
                {
                    // Move up targets one index lower, e.g. index 2 becomes 1; the button is
                    // disabled when the menu is built for a profile at the top.
                    SettingsProfileRepository.shiftListPositionOfProfileDefinition(settingsProfile, settingsProfile.getListIndex() - 1);
                }
                catch (Exceptions.SettingConsistencyException settingConsistencyException)
                {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, settingConsistencyException);
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu move down option activated");
                try
                {
                    // Move down targets one index higher, e.g. index 1 becomes 2; the button is
                    // disabled when the menu is built for a profile at the bottom.
                    SettingsProfileRepository.shiftListPositionOfProfileDefinition(settingsProfile, settingsProfile.getListIndex() + 1);
                }
                catch (Exceptions.SettingConsistencyException settingConsistencyException)
                {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, settingConsistencyException);
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Settings profile context menu move to bottom option activated");
                try
                {
                    // Move to bottom targets the last index, e.g. 4 when the repository holds five
                    // profiles.
                    SettingsProfileRepository.shiftListPositionOfProfileDefinition(settingsProfile, SettingsProfileRepository.getProfileCount() - 1);
                }
                catch (Exceptions.SettingConsistencyException settingConsistencyException)
                {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, settingConsistencyException);
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        }, (!isProfileAtTopInList), (!isProfileAtBottomInList));
    }

    /**
     * Shows a feedback dialog for server issues with the given settings profile
     */
    private static void showFeedbackDialog(SettingsProfile settingsProfile)
    {
        // Four fixed problem categories are offered. Only the call quality option carries a quick
        // help line, and "Other" has no description, so its description text is hidden.
        List<FeedbackDialog.FeedbackOption> feedbackOptions = new LinkedList<FeedbackDialog.FeedbackOption>();
        feedbackOptions.add(new FeedbackDialog.FeedbackOption("Cannot register to server", "You entered your valid account data but the account does not register.", "If possible please provide any account settings that your provider gave to you (except personal information)."));
        feedbackOptions.add(new FeedbackDialog.FeedbackOption("Cannot place calls", "Your account is registered but you are unable to place a call.", "Please provide any information that might be useful to us."));
        feedbackOptions.add(new FeedbackDialog.FeedbackOption("Calls have bad quality", "You are able to place a call but the call quality is bad or some side is unable to hear the other at all.", new String[]{"Please check that your microphone and/or speaker is not muted."}, "Please provide any information that might be useful to us."));
        feedbackOptions.add(new FeedbackDialog.FeedbackOption("Other", null, "Please describe the problem and provide any information that might be useful to us."));

        // The internal data combines the device info with the profile's unique id and the string
        // from writeSettingsToStringWithoutPersonalData, separated by blank lines.
        String internalData = "Device data:\n" + ApplicationBase.getDeviceInfo().toString() + "\n\n";
        internalData += "Profile \"" + settingsProfile.getProfileDefinition().getProfileUniqueId().toString() + "\" setting values:\n" + settingsProfile.writeSettingsToStringWithoutPersonalData() + "\n\n";

        // Constructing the dialog shows it. The null subject prefix, address and remark fall back
        // to the title, the default address and the generic remark sentence.
        new FeedbackDialog("Report Server Issue", "You have problems using a public server", internalData, null, null, "Please choose your type of problem", feedbackOptions, null);
    }

    /**
     * This method closes the context menu dialog if it is showing. The dialog can be closed for example if the settings profile in which the dialog was opened from was deleted
     */
    private void closeContextMenuDialogIfShowing()
    {
        // Cancelling is enough because the dismiss listener clears the reference; unlike dispose,
        // it does not first check isShowing.
        if (contextMenuDialog != null)
        {
            contextMenuDialog.cancel();
        }
    }

    /**
     * This method updates the context menu dialog if it is showing. The dialog needs to be updated for example if the settings profile in which the dialog was opened from was changed
     */
    private void updateContextMenuDialogIfShowing()
    {
        // Rebuilding keeps entries such as the enabled state of the shift buttons in step with the
        // profile's new list position.
        if (contextMenuDialog != null && contextMenuDialog.isShowing())
        {
            prepareDialogLayout(contextMenuDialog);
        }
    }

    /**
     * Handles clicking on the view - switches to the displayed profile
     * @param view View that was clicked
     */
    public void onClick(View view)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Click on setting profile line view (profile: %s)", settingsProfile.getProfileNameByUser());
        // The repository activates the profile by its identifier, and only when it reports success
        // is the ReconnectAccount locker component activated.
        if (SettingsProfileRepository.activateProfile(settingsProfile.getUniqueProfileIdentifier(), true))
        {
            FunctionalityLocker.FunctionalityLockerRepository.getComponent("ReconnectAccount").activate();
        }
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * This function updates the background of the view
     */
    private void updateAppearance()
    {
        // Reads the live ready state from the account manager; used from initialize, where no
        // state event is at hand.
        boolean isActive = isActiveProfile();

        SipServiceState.ReadyState readyState = GlobalClassAccess.getAccountManager().getReadyState();

        updateAppearance(isActive, readyState);
    }

    /**
     * This function updates the background of the view
     * @param readyState ReadyState for the account
     */
    private void updateAppearance(SipServiceState.ReadyState readyState)
    {
        // Used for ready state events, which already supply the state, so only the active flag
        // needs computing here.
        boolean isActive = isActiveProfile();

        updateAppearance(isActive, readyState);
    }

    /**
     * Updates the background of the view
     * @param isActive Whether or not this settings profile is active
     * @param readyState ReadyState for the account
     */
    private void updateAppearance(boolean isActive, SipServiceState.ReadyState readyState)
    {
        ManagedLog.d(LOG_TAG, "(%s) updateBackground() isActive: %b", settingsProfile.getProfileNameByUser(), isActive);

        // The old background drawable is handed to cleanup before the new resource replaces it.
        UserInterface.cleanUpUnusedDrawable(getBackground());
        setBackgroundResource(getBackgroundResource(isActive, readyState));

        // The menu button icon follows the same active flag and ready state as the background, so
        // both change in the same call.
        contextMenuButton.setImageResource(getContextMenuButtonResource(isActive, readyState));
    }

    /**
     * Whether or not this settings profile is currently active
     * @return true = profile is active, false = profile is not active
     */
    private boolean isActiveProfile()
    {
        // Compares this profile's identifier with the identifier the repository holds for its
        // current profile.
        return (settingsProfile.getUniqueProfileIdentifier() == SettingsProfileRepository.getCurrentProfileUniqueId());
    }

    /**
     * Registers for changes to this specific profile, for switches of the current profile and for
     * account ready state changes. Each registration has a matching removal in
     * onDetachedFromWindow, so rows recycled by a list do not pile up listeners.
     */
    @Override
    public void onAttachedToWindow()
    {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");

        super.onAttachedToWindow();

        SettingsProfileRepository.registerSpecificSettingsProfileChangeListener(settingsProfile.getUniqueProfileIdentifier(), this);
        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);
        GlobalClassAccess.getAccountManager().addReadyStateChangedListener(this);
    }

    /**
     * Unregisters the same three listeners before the superclass detaches the view.
     */
    @Override
    public void onDetachedFromWindow()
    {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");

        SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
        GlobalClassAccess.getAccountManager().removeReadyStateChangedListener(this);

        super.onDetachedFromWindow();
    }

    /** {@inheritDoc} */
    public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes)
    {
        ManagedLog.d(LOG_TAG, "onSettingsProfileChanged(%s)", settingsProfile.getUniqueProfileIdentifier());

        // For a deleted profile, the open menu is only closed. Any other change rebuilds an open
        // menu and then refreshes the name, template name and icon.
        if (changeTypes.contains(SettingsProfileRepository.SettingsProfileChangeType.DELETED))
        {
            closeContextMenuDialogIfShowing();
        }
        else
        {
            updateContextMenuDialogIfShowing();
            updateVisibleProfileData();
        }
    }

    /** {@inheritDoc} */
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile)
    {
        // Only the previously current and the newly current profile repaint. Both are painted with
        // NOT_READY instead of reading the account manager, until a ready state event supplies the
        // real state.
        if (settingsProfile == oldCurrentSettingsProfile || settingsProfile == newCurrentSettingsProfile)
        {
            updateAppearance(SipServiceState.ReadyState.NOT_READY);
        }
    }

    /**
     * Exposes the menu button, the same view that is handed to the shared line touch handler.
     */
    public View getContextMenuButton()
    {
        return contextMenuButton;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch handling is delegated to LineView's row handler, which receives this row and its
        // menu button.
        return LineView.handleLineTouchEvent(event, this, contextMenuButton);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onReadyStateChanged(SipServiceState.ReadyState readyState)
    {
        // Ready state events repaint the row's background and menu icon; this method always
        // returns false.
        updateAppearance(readyState);
        return false;
    }

    /**
     * With the template name visible, the user's name is aligned to the bottom of its box;
     * otherwise it is centered vertically. Both cases keep it left aligned.
     */
    private void handleTemplateNameTextViewVisibilityChanged(boolean isNowVisible)
    {
        if (isNowVisible)
        {
            settingsProfileNameByUser.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        }
        else
        {
            settingsProfileNameByUser.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Returns the resource to use for the background drawable of the view
     * @param isProfileTheActiveProfile Whether or not this settings profile is currently active
     * @param readyState ReadyState for the account
     * @return Resource to use for the background drawable
     */
    private int getBackgroundResource(boolean isProfileTheActiveProfile, SipServiceState.ReadyState readyState)
    {
        int backgroundResource;
        // Active rows are colored by account state. NOT_READY, TRYING and READY each have their
        // own drawable, and any other state uses the disabled one.
        if (isProfileTheActiveProfile)
        {
            switch (readyState)
            {
                case NOT_READY:
                    backgroundResource = R.drawable.settings_profile_management_profile_entry_background_active_not_ready;
                    break;

                case TRYING:
                    backgroundResource = R.drawable.settings_profile_management_profile_entry_background_active_trying;
                    break;

                case READY:
                    backgroundResource = R.drawable.settings_profile_management_profile_entry_background_active_ready;
                    break;

                default:
                    backgroundResource = R.drawable.settings_profile_management_profile_entry_background_active_disabled;
                    break;
            }

        }
        else
        {
            // Inactive rows alternate by list index: even indices such as 0 and 2 get the dark
            // background, and odd ones such as 1 and 3 the bright one.
            int profileListIndex = settingsProfile.getListIndex();

            if ((profileListIndex % 2) == 0)
            {
                backgroundResource = R.drawable.settings_profile_management_profile_entry_background_dark;
            }
            else
            {
                backgroundResource = R.drawable.settings_profile_management_profile_entry_background_bright;
            }
        }
        return backgroundResource;
    }

    /**
     * Returns the resource to use for the context menu button drawable
     * @param isProfileTheActiveProfile Whether or not this settings profile is currently active
     * @param readyState ReadyState for the account
     * @return Resource to use for the context menu button drawable
     */
    private int getContextMenuButtonResource(boolean isProfileTheActiveProfile, SipServiceState.ReadyState readyState)
    {
        int contextMenuButtonResource;

        // Only the active row's menu icon reflects the ready state; inactive rows share one icon
        // regardless of state.
        if (isProfileTheActiveProfile)
        {
            switch (readyState)
            {
                case NOT_READY:
                    contextMenuButtonResource = R.drawable.settings_profile_management_profile_entry_options_active_not_ready;
                    break;

                case TRYING:
                    contextMenuButtonResource = R.drawable.settings_profile_management_profile_entry_options_active_trying;
                    break;

                case READY:
                    contextMenuButtonResource = R.drawable.settings_profile_management_profile_entry_options_active_ready;
                    break;

                default:
                    contextMenuButtonResource = R.drawable.settings_profile_management_profile_entry_options_active_disabled;
                    break;
            }
        }
        else
        {
            contextMenuButtonResource = R.drawable.settings_profile_management_profile_entry_options;
        }
        return contextMenuButtonResource;
    }

    /* This class builds the context menu for settings profiles
     */
    public class ProfileManagementProfileContextMenuBuilder
    {
        /**
         * Container that each add method appends to, in call order, so the call order in
         * prepareDialogLayout is the on-screen order.
         */
        private LinearLayout contextMenuLayout;

        /**
         * An inner class, so its wrapped listeners can close the enclosing row's context menu; the
         * same instance is handed to the profile for adding its own entries.
         */
        public ProfileManagementProfileContextMenuBuilder(LinearLayout contextMenuLayout)
        {
            this.contextMenuLayout = contextMenuLayout;
        }

        /**
         * Add a button to the context menu
         * @param textResourceId text resource of the button
         * @param onClickListener Listener to call if the button is clicked
         */
        public void addContextMenuButton(int textResourceId, View.OnClickListener onClickListener)
        {
            // Resolves the text from resources and delegates to the String overload.
            addContextMenuButton(StringFormatter.getString(textResourceId), onClickListener);
        }

        /**
         * Add a button to the context menu
         * @param text String of the button
         * @param onClickListener Listener to call if the button is clicked
         */
        public void addContextMenuButton(String text, View.OnClickListener onClickListener)
        {
            // Buttons are created on the main activity's display context and given white text.
            Button button = new Button(GlobalClassAccess.getMainActivity().getDisplayContext());
            button.setTextColor(Color.WHITE);
            button.setText(text);

            // The listener is wrapped, so the menu closes before the action runs.
            setButtonOnClickListener(button, onClickListener);

            contextMenuLayout.addView(button);
        }

        /**
         * Add an inactive button to the context menu
         * @param textResourceId text resource of the button
         */
        public void addContextMenuDisabledButton(int textResourceId)
        {
            // A disabled button gets no listener and keeps the default text color, unlike the
            // enabled buttons.
            Button button = new Button(GlobalClassAccess.getMainActivity().getDisplayContext());
            button.setText(StringFormatter.getString(textResourceId));
            button.setEnabled(false);

            contextMenuLayout.addView(button);
        }

        /**
         * Add 4 shift buttons to the context menu
         * @param moveToTopButtonClickListener ClickListener to call if "move to top" button is clicked
         * @param moveUpButtonClickListener ClickListener to call if "move up" button is clicked
         * @param moveDownButtonClickListener ClickListener to call if "move down" button is clicked
         * @param moveToBottomButtonClickListener ClickListener to call if "move to bottom" button is clicked
         * @param canMoveUp Should be true if the settings profile can be moved up in the list and false otherwise
         * @param canMoveDown Should be true if the settings profile can be moved down in the list and false otherwise
         */
        void addContextMenuProfileShiftButtons(View.OnClickListener moveToTopButtonClickListener, View.OnClickListener moveUpButtonClickListener, View.OnClickListener moveDownButtonClickListener, View.OnClickListener moveToBottomButtonClickListener, boolean canMoveUp, boolean canMoveDown)
        {
            // The four shift buttons share one horizontal row, and equal layout weights give them
            // equal width.
            Context context = GlobalClassAccess.getMainActivity().getDisplayContext();

            // layout for the shift buttons
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // the buttons should be equally wide
            LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);

            // move to top button
            ImageButton moveToTopButton = new ImageButton(context);
            moveToTopButton.setImageResource(R.drawable.icon_move_to_top);
            // Top and up share canMoveUp, and down and bottom share canMoveDown, so the buttons of
            // a direction are enabled or disabled together.
            moveToTopButton.setEnabled(canMoveUp);
            setButtonOnClickListener(moveToTopButton, moveToTopButtonClickListener);

            // move up button
            ImageButton moveUpButton = new ImageButton(context);
            moveUpButton.setImageResource(R.drawable.icon_move_up);
            moveUpButton.setEnabled(canMoveUp);
            setButtonOnClickListener(moveUpButton, moveUpButtonClickListener);

            // move down button
            ImageButton moveDownButton = new ImageButton(context);
            moveDownButton.setImageResource(R.drawable.icon_move_down);
            moveDownButton.setEnabled(canMoveDown);
            setButtonOnClickListener(moveDownButton, moveDownButtonClickListener);

            // move to bottom button
            ImageButton moveToBottomButton = new ImageButton(context);
            moveToBottomButton.setImageResource(R.drawable.icon_move_to_bottom);
            moveToBottomButton.setEnabled(canMoveDown);
            setButtonOnClickListener(moveToBottomButton, moveToBottomButtonClickListener);

            // add all created views to the linear layout
            linearLayout.addView(moveToTopButton, linearLayoutLayoutParams);
            linearLayout.addView(moveUpButton, linearLayoutLayoutParams);
            linearLayout.addView(moveDownButton, linearLayoutLayoutParams);
            linearLayout.addView(moveToBottomButton, linearLayoutLayoutParams);

            // The row is appended after all earlier buttons; prepareDialogLayout calls this last,
            // so the shift row ends the menu.
            contextMenuLayout.addView(linearLayout);
        }

        /**
         * Wraps the action in its own monitored interaction and allows the action's nested
         * interaction to be logged inside it. The allowance is withdrawn afterwards only if this
         * call turned it on, so an allowance set by an outer caller stays in place.
         */
        private void setButtonOnClickListener(View view, final View.OnClickListener onClickListener)
        {
            // wrap the original on click listener so that the context menu gets closed first
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Context menu button activated");
                    boolean interactionWrappingChanged = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true); // allow the wrapped interaction to be logged within this one

                    // The menu is closed first and then the action runs, e.g. the rename action
                    // opens its name dialog after the menu is gone.
                    closeContextMenuDialogIfShowing();
                    onClickListener.onClick(v);

                    if (interactionWrappingChanged)
                    {
                        InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
                    }
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }
    }

    /**
     * Dialog that lets the user pick a problem option and type a message, then hands a composed
     * email to a chooser on OK. It implements the layout inflated callback, so DialogManager
     * passes the inflated view in for binding.
     */
    public static class FeedbackDialog implements DialogManager.MessageBoxDialogLayoutInflatedCallback
    {
        private static final String LOG_TAG = "FeedbackDialog";

        /**
         * Address used when neither the constructor nor the selected option supplies one.
         */
        public static final String DEFAULT_EMAIL_ADDRESS = "support@mail.example";

        /**
         * Values fixed by the constructor, where null arguments are replaced by defaults.
         */
        private String title;
        private String commonInternalData;
        private String emailSubjectPrefix;
        private String fallbackTargetEmailAddress;
        private List<FeedbackOption> feedbackOptions;

        /**
         * Texts shown in the dialog. The remark may stay null and is then replaced by a generic
         * sentence when the layout is bound.
         */
        private CharSequence description;
        private CharSequence internalDataRemarkText;
        private String optionPrompt;

        /**
         * View references, set only in onDialogLayoutInflated. sendFeedback reads the message
         * field and the spinner, so it depends on that binding having happened.
         */
        private TextView generalDescriptionTextView;
        private TextView singleOptionTitleTextView;
        private MappedCustomSpinner<FeedbackOption, String> optionsMappedSpinner;
        private TextView optionDescriptionTextView;
        private LinearLayout optionQuickHelpItemsGroup;
        private LinearLayout optionQuickHelpItemsListGroup;
        private TextView optionCustomMessageIntroductionTextView;
        private EditText customMessageEditText;
        private TextView internalDataRemarkTextView;

        /**
         * Stores the values with defaults, e.g. a null title becomes "Feedback" and a null
         * description an empty string, then shows the dialog at once with Cancel and OK buttons.
         */
        public FeedbackDialog(String title, CharSequence description, String commonInternalData, String emailSubjectPrefix, String fallbackTargetEmailAddress, String optionPrompt, List<FeedbackOption> feedbackOptions, CharSequence internalDataRemarkText)
        {
            this.title = (title != null) ? title : "Feedback";
            this.description = (description != null) ? description : "";
            this.commonInternalData = (commonInternalData != null) ? commonInternalData : "";
            // The subject prefix falls back to the title argument, e.g. "Report Server Issue" in
            // showFeedbackDialog, where the prefix is null.
            this.emailSubjectPrefix = (emailSubjectPrefix != null) ? emailSubjectPrefix : title;
            this.fallbackTargetEmailAddress = (fallbackTargetEmailAddress != null) ? fallbackTargetEmailAddress : DEFAULT_EMAIL_ADDRESS;
            this.optionPrompt = (optionPrompt != null) ? optionPrompt : "";

            // An option list is required; a null list fails immediately, before any dialog is
            // shown.
            if (feedbackOptions == null)
            {
                throw new NullPointerException();
            }
            this.feedbackOptions = feedbackOptions;

            this.internalDataRemarkText = internalDataRemarkText;

            // The dialog uses the feedback layout and passes this object as the inflated callback,
            // which binds the views and fills the options.
            DialogManager.showMessageBox(this.title, R.layout.dialog_feedback, StringFormatter.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Canceling feedback dialog");
                    dialog.dismiss();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            }, StringFormatter.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Feedback dialog acknowledged");
                    // The email is composed from the chosen option and the typed message, and then
                    // the dialog is dismissed.
                    sendFeedback();
                    dialog.dismiss();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            }, this);
        }

        /**
         * Binds all views, fills the general description and remark, then shows either a single
         * option title or a spinner of options.
         */
        public void onDialogLayoutInflated(AlertDialog dialog, View view)
        {
            generalDescriptionTextView = (TextView) UserInterface.findSubViewWithAssertion(view, R.id.GeneralDescription);

            singleOptionTitleTextView = (TextView) UserInterface.findSubViewWithAssertion(view, R.id.SingleOptionTitle);
            CustomSpinner optionsSpinner = (CustomSpinner) UserInterface.findSubViewWithAssertion(view, R.id.OptionsSpinner);
            // The mapped spinner pairs each visible title with its option object, so a selection
            // yields the option directly.
            optionsMappedSpinner = new MappedCustomSpinner<FeedbackOption, String>();
            optionsMappedSpinner.initializeSpinner(optionsSpinner);

            optionDescriptionTextView = (TextView) UserInterface.findSubViewWithAssertion(view, R.id.OptionDescription);
            optionQuickHelpItemsGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(view, R.id.OptionQuickHelpItemsGroup);
            optionQuickHelpItemsListGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(view, R.id.OptionQuickHelpItemsListGroup);
            optionCustomMessageIntroductionTextView = (TextView)  UserInterface.findSubViewWithAssertion(view, R.id.OptionCustomMessageIntroduction);
            customMessageEditText = (EditText)  UserInterface.findSubViewWithAssertion(view, R.id.CustomMessage);
            internalDataRemarkTextView = (TextView)  UserInterface.findSubViewWithAssertion(view, R.id.InternalDataRemark);


            // An empty or null description hides the general text entirely instead of leaving an
            // empty line.
            if (TextUtils.isEmpty(description))
            {
                generalDescriptionTextView.setVisibility(View.GONE);
            }
            else
            {
                generalDescriptionTextView.setText(description);
            }

            // Without a remark from the caller, a generic sentence tells the user that internal
            // data will be added.
            if (internalDataRemarkText != null)
            {
                internalDataRemarkTextView.setText(internalDataRemarkText);
            }
            else
            {
                internalDataRemarkTextView.setText("Additional internal data will be added.");
            }

            // With a single option, no choice is offered: its title is shown enlarged by 25%, e.g.
            // 16 px to 20 px, the spinner is hidden and the option's details are filled in at
            // once.
            if (feedbackOptions.size() <= 1)
            {
                FeedbackOption feedbackOption = feedbackOptions.get(0);

                singleOptionTitleTextView.setText(feedbackOption.title);
                singleOptionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleOptionTitleTextView.getTextSize() * 1.25f);

                optionsMappedSpinner.getSpinner().setVisibility(View.GONE);

                onFeedbackOptionChanged(feedbackOption);
            }
            else
            {
                singleOptionTitleTextView.setVisibility(View.GONE);

                // Parallel arrays keep each title and its option at the same index, so the spinner
                // maps a selected title back to its option.
                String[] feedbackOptionTitleArray = new String[feedbackOptions.size()];
                FeedbackOption[] feedbackOptionArray = new FeedbackOption[feedbackOptions.size()];

                {
                    int index = 0;
                    for (FeedbackOption feedbackOption : feedbackOptions)
                    {
                        feedbackOptionTitleArray[index] = feedbackOption.title;
                        feedbackOptionArray[index] = feedbackOption;
                        ++index;
                    }
                }

                optionsMappedSpinner.initializeAdapter(dialog.getContext(), feedbackOptionArray,feedbackOptionTitleArray);
                // Each selection change refills the description, quick help and message
                // introduction for the chosen option.
                optionsMappedSpinner.setOnMappedItemSelectionChangedListener(new MappedCustomSpinner.OnMappedItemSelectionChangedListener<FeedbackOption, String>()
                {
                    public void onItemSelectionChanged(String selectedVisibleItem, FeedbackOption selectedMappedItem)
                    {
                        onFeedbackOptionChanged(selectedMappedItem);
                    }
                });

                // The prompt is set on the underlying spinner, not on the mapped wrapper.
                optionsSpinner.setPrompt(optionPrompt);
            }
        }

        private void onFeedbackOptionChanged(FeedbackOption feedbackOption)
        {
            // Old quick help items are removed first, so switching options does not pile up lines.
            optionQuickHelpItemsListGroup.removeAllViews();

            if (feedbackOption.quickHelpLines != null && feedbackOption.quickHelpLines.length > 0)
            {
                optionQuickHelpItemsGroup.setVisibility(View.VISIBLE);

                for (CharSequence quickHelpEntry : feedbackOption.quickHelpLines)
                {
                    // One layout item is inflated into the list group for each quick help line and
                    // given that line's text.
                    View quickHelpLine = LayoutManager.inflateLayout(R.layout.dialog_feedback_quick_help_item, optionQuickHelpItemsListGroup);
                    TextView quickHelpText = (TextView) UserInterface.findSubViewWithAssertion(quickHelpLine, R.id.OptionQuickHelpItemText);
                    quickHelpText.setText(quickHelpEntry);
                }
            }
            else
            {
                optionQuickHelpItemsGroup.setVisibility(View.GONE);
            }

            // The description and the message introduction are each hidden when empty and shown
            // otherwise.
            optionDescriptionTextView.setVisibility((TextUtils.isEmpty(feedbackOption.description)) ? View.GONE : View.VISIBLE);
            optionDescriptionTextView.setText(feedbackOption.description);

            optionCustomMessageIntroductionTextView.setVisibility(!TextUtils.isEmpty(feedbackOption.userMessageIntroduction) ? View.VISIBLE : View.GONE);
            optionCustomMessageIntroductionTextView.setText(feedbackOption.userMessageIntroduction);
        }

        private void sendFeedback()
        {
            FeedbackOption usedFeedbackOption;

            // With exactly one option, that option is used; otherwise the spinner's mapped
            // selection decides.
            if (feedbackOptions.size() == 1)
            {
                // choose the single option if there is one, otherwise select the single selected option from the spinner
                usedFeedbackOption = feedbackOptions.get(0);
            }
            else
            {
                usedFeedbackOption = optionsMappedSpinner.getSelectedMappedItem();
            }

            String emailAddress;
            // An empty per-option address falls back to the address fixed by the constructor.
            if (TextUtils.isEmpty(usedFeedbackOption.targetEmailAddress))
            {
                emailAddress = fallbackTargetEmailAddress;
            }
            else
            {
                emailAddress = usedFeedbackOption.targetEmailAddress;
            }

            // The space is inserted only when both parts are non-empty. For example, the prefix
            // "Report Server Issue" with the option subject "Calls" gives "Report Server Issue
            // Calls", and an empty option subject leaves the prefix alone.
            String emailSubject = emailSubjectPrefix + (((!TextUtils.isEmpty(emailSubjectPrefix) && !TextUtils.isEmpty(usedFeedbackOption.emailSubject)) ? " " : "")) + ((TextUtils.isEmpty(usedFeedbackOption.emailSubject)) ? "" : usedFeedbackOption.emailSubject);

            // Internal data follows a separator line and holds the common data, a blank line and
            // then any option-specific data.
            String internalData = String.format("-------------------------------\nINTERNAL DATA:\n%s\n\n%s", commonInternalData, (TextUtils.isEmpty(usedFeedbackOption.specificInternalData)) ? "" : usedFeedbackOption.specificInternalData);

            // Body order: the option title, its description, the user's typed message, then the
            // internal data block.
            String emailBody = String.format("User Feedback Report:\n\n%s\n\n%s\n\nUser message:\n%s\n\n%s", usedFeedbackOption.title, (TextUtils.isEmpty(usedFeedbackOption.description)) ? "" : usedFeedbackOption.description, customMessageEditText.getText().toString(), internalData);

            Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The type message/rfc822 marks the content as an email message, and the recipient is
            // passed as an array as EXTRA_EMAIL expects.
            sendEmailIntent.setType("message/rfc822");
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{emailAddress});
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT   , emailBody);

            try
            {
                // The chooser is started from the main activity's display context only while that
                // activity is valid; otherwise an error is reported and nothing is sent.
                if (GlobalClassAccess.getMainActivity().isValid())
                {
                    GlobalClassAccess.getMainActivity().getDisplayContext().startActivity(Intent.createChooser(sendEmailIntent, "Send email..."));
                }
                else
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Main activity is not accessible");
                }
            }
            catch (ActivityNotFoundException exception)
            {
                // Without an app able to handle the intent, the error is reported instead of
                // propagating the exception.
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "No activity available to send email feedback report");
            }
        }

        /**
         * Plain data holder with public fields. No constructor sets targetEmailAddress,
         * emailSubject or specificInternalData, so they must be assigned directly; left empty,
         * sendFeedback falls back to the dialog's address or leaves them out.
         */
        public static class FeedbackOption
        {
            public String title;
            public String targetEmailAddress; // optional
            public String emailSubject; // optional
            public CharSequence description;
            public CharSequence[] quickHelpLines;
            public CharSequence userMessageIntroduction;
            public String specificInternalData; // optional

            public FeedbackOption(String title, CharSequence description, CharSequence userMessageIntroduction)
            {
                this.title = title;
                this.description = description;
                this.userMessageIntroduction = userMessageIntroduction;
            }

            /**
             * Adds quick help lines, which are listed when the option is selected and hidden as a
             * group when absent or empty.
             */
            public FeedbackOption(String title, CharSequence description, CharSequence[] quickHelpLines, CharSequence userMessageIntroduction)
            {
                this(title, description, userMessageIntroduction);
                this.quickHelpLines = quickHelpLines;
            }
        }
    }
}
