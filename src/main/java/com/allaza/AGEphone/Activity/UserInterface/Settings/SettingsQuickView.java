/*
 * Shows the quick settings page for one profile. It fills the user id and domain fields from
 * presets given at initialization, but only when those fields are empty. On close or apply it lays
 * the edited widget values over the profile's default values and writes the result asynchronously.
 * Unless skip-confirmation was requested, it first asks the user through a dialog.
 * skipChangesOnViewClose records that an apply succeeded, so later change checks and closes go
 * through without a question. quickSettingsApplyFailed passes the outcome of the apply to the
 * dialog listeners that read it right after the call.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Helper.GlobalAndProfileSettingsUpdateCollections;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Map;

public class SettingsQuickView extends SettingsSubView
{
    /**
     * Keys read from the Bundle given to initialize; callers must use these constants, since
     * lookups match the exact string values.
     */
    public static final String INITIALIZATION_DATA_IDENTIFIER_SKIP_CONFIRMATION_DIALOG = "skipConformationDialog";
    public static final String INITIALIZATION_DATA_IDENTIFIER_USER_ID_PRESET = "userIdPreset";
    public static final String INITIALIZATION_DATA_IDENTIFIER_DOMAIN_PRESET = "domainPreset";

    protected ViewHeader viewHeader;
    /**
     * Reset to false on every onViewOpen and set to true only by the apply-and-leave listeners
     * after a successful apply; while true, hasChanges returns false and onViewClose closes
     * without asking.
     */
    protected boolean skipChangesOnViewClose;

    /**
     * When true, applyChanges delegates straight to the base apply and onViewClose closes without
     * any dialog.
     */
    private boolean skipConfirmationDialog = false;
    /**
     * Null when the initialization Bundle is null or lacks the key, in which case onViewOpen
     * leaves the field untouched.
     */
    private String userIdPreset;
    private String domainPreset;
    /**
     * Cleared at the start of each applyQuickSettingsAndDefaultProfile call and set only when the
     * synchronous validity check throws; listeners read it immediately after that call.
     */
    private boolean quickSettingsApplyFailed = false;

    private static final String LOG_TAG = "SettingsQuickView";

    public SettingsQuickView(Context context)
    {
        super(context);
    }

    public SettingsQuickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // The header is looked up once after inflation, and initialize uses it, so inflation must
        // finish before initialize runs.
        this.viewHeader = (ViewHeader)UserInterface.findSubViewWithAssertion(this, R.id.QuickSettingsViewHeader);
    }

    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        super.initialize(context, backButtonHandler, profileUniqueId, additionalInitializationData);

        this.viewHeader.updateHeader(StringFormatter.getString(R.string.quick_settings), backButtonHandler, true, true, profileUniqueId);

        // A null Bundle keeps the defaults: confirmation dialog enabled and no presets.
        if(additionalInitializationData != null)
        {
            // The key is checked first so a missing entry keeps the field's initial false.
            if(additionalInitializationData.containsKey(INITIALIZATION_DATA_IDENTIFIER_SKIP_CONFIRMATION_DIALOG))
            {
                this.skipConfirmationDialog = additionalInitializationData.getBoolean(INITIALIZATION_DATA_IDENTIFIER_SKIP_CONFIRMATION_DIALOG);
            }

            this.userIdPreset = additionalInitializationData.getString(INITIALIZATION_DATA_IDENTIFIER_USER_ID_PRESET);
            this.domainPreset = additionalInitializationData.getString(INITIALIZATION_DATA_IDENTIFIER_DOMAIN_PRESET);
        }
    }

    @Override
    public void onViewOpen()
    {
        // Cleared on each open so a successful apply from an earlier visit does not suppress
        // change detection this time.
        this.skipChangesOnViewClose = false;

        super.onViewOpen();

        if(this.userIdPreset != null)
        {
            TextView userIdTextBox = (TextView)UserInterface.findSubViewWithAssertion(this, R.id.EditAccountUserId);

            // Only an empty field receives the preset, so text already loaded or typed stays as it
            // is.
            if(userIdTextBox.getText().length() == 0)
            {
                userIdTextBox.setText(this.userIdPreset);
            }
        }

        if(this.domainPreset != null)
        {
            TextView domainTextBox = (TextView)UserInterface.findSubViewWithAssertion(this, R.id.EditAccountDomain);

            if(domainTextBox.getText().length() == 0)
            {
                domainTextBox.setText(this.domainPreset);
            }
        }
    }

    @Override
    public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
    {
        // Stays false when the confirmation dialog is shown, so the view remains open until a
        // dialog button closes it.
        boolean result = false;

        super.hideSoftkeyboard();

        try
        {
            // The back button and the skip flag bypass the confirmation dialog; the base class
            // then decides the result.
            if(closeViewSpecialReason == CloseViewSpecialReason.BACK_BUTTON || this.skipConfirmationDialog)
            {
                result = super.onViewClose(closeViewSpecialReason);
            }
            else
            {
                // hasChangesOnVisibleValues compares only the widgets, not the defaults merge that
                // the overridden hasChanges uses.
                if(this.skipChangesOnViewClose || !hasChangesOnVisibleValues())
                {
                    // The changes have already been applied or the visible values did not change. So close the view.
                    result = super.onViewClose(closeViewSpecialReason);
                }
                else
                {
                    showApplyDefaultValuesConfirmationDialog(closeViewSpecialReason);
                }
            }
        }
        catch(NullPointerException nullPointerException)
        {
            /**
             * Gather additional information about the profile definitions, such that the
             * cause of the NPE can be investigated, then report it as a known issue.
             */
            try
            {
                // Diagnostic logging for the NullPointerException; the profile id of this view
                // helps match it against the stored definitions listed below.
                ManagedLog.i(LOG_TAG, "Quick info view profile unique id: %s", super.getProfileUniqueId());

                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

                if(settingsAccessor != null)
                {
                    Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = settingsAccessor.readProfileDefinitions();

                    if(profileDefinitions == null)
                    {
                        ManagedLog.i(LOG_TAG, "SettingsAccessor profile definition collection is null!");
                    }
                    else if(profileDefinitions.isEmpty())
                    {
                        ManagedLog.i(LOG_TAG, "SettingsAccessor profile definition collection is empty!");
                    }
                    else
                    {
                        for(Map.Entry<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitionEntry : profileDefinitions.entrySet())
                        {
                            ManagedLog.i(LOG_TAG, "SettingsAccessor existing profile definition: %s - %s", profileDefinitionEntry.getKey(), profileDefinitionEntry.getValue());
                        }
                    }

                    ManagedLog.i(LOG_TAG, "Currently active profile unique id: %s", settingsAccessor.readCurrentProfileUniqueId());
                }
            }
            catch(Exception e)
            {
                // Additional information is not important, so just drop anything that goes wrong here
                ManagedLog.w(LOG_TAG, "Encountered another unexpected issue while trying to gather additional information: ", e.getMessage());
                e.printStackTrace();
            }

            // Reported as a profile definition mismatch, after the diagnostics above whether or
            // not they succeeded.
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.SETTINGS_ACCESSOR_PROFILE_DEFINITION_MISMATCH, ErrorManager.ErrorEventType.ERROR, LOG_TAG, nullPointerException);

            // Reports the close as done after the error, unlike the false used while a dialog is
            // pending.
            result = true;
        }

        return result;
    }

    @Override
    public void applyChanges()
    {
        // Without the skip flag, the dialog is shown with reason NONE, which selects the
        // two-button OK/cancel form that applies but does not close the view.
        if(this.skipConfirmationDialog)
        {
            super.applyChanges();
        }
        else
        {
            showApplyDefaultValuesConfirmationDialog(CloseViewSpecialReason.NONE);
        }
    }

    /**
     * Writes the edited values merged with the profile defaults; a validity failure shows an error
     * dialog and sets quickSettingsApplyFailed so callers do not leave the page.
     */
    protected void applyQuickSettingsAndDefaultProfile()
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        GlobalAndProfileSettingsUpdateCollections collections = createSettingUpdateCollection(settingsAccessor);

        // Cleared before the write so a failure from an earlier attempt cannot block a leave after
        // this one succeeds.
        this.quickSettingsApplyFailed = false;

        try
        {
            // Validity problems are thrown here, before the asynchronous write, so the failure
            // flag reflects only this check and not the later storage result.
            settingsAccessor.writeSettingRegularValuesAsynchronous(collections.getGlobalSettingsCollections(), collections.getProfileSettingsCollections());
        }
        catch(ValidityCheckFailedExceptionCollection validityCheckFailedExceptionCollection)
        {
            this.quickSettingsApplyFailed = true;
            super.displayErrorDialog(validityCheckFailedExceptionCollection, CloseViewSpecialReason.NONE);
        }
        catch(Exceptions.SettingNotFoundException exception)
        {
            // This should never happen.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Reads the widget values into fresh global and profile collections. It then starts from the
     * profile's stored default values and overlays every profile value from the UI by its path.
     * For example, defaults A=1, B=2 and a UI value B=5 give A=1, B=5. Global values pass through
     * unchanged. If reading the defaults throws, the error is reported and only the UI values are
     * returned.
     */
    protected GlobalAndProfileSettingsUpdateCollections createSettingUpdateCollection(SettingsAccessor settingsAccessor)
    {
        ProfileUniqueIdentifier currentProfileUniqueId = super.getProfileUniqueId();

        GlobalSettings.GlobalSettingsUpdateCollection globalSettingsValuesFromUi = new GlobalSettings.GlobalSettingsUpdateCollection();
        ProfileSettings.ProfileSettingsUpdateCollection profileSettingsValuesFromUi = new ProfileSettings.ProfileSettingsUpdateCollection();

        super.retrieveSettingValuesFromSettingWidgets(globalSettingsValuesFromUi, currentProfileUniqueId, profileSettingsValuesFromUi);

        // Load current default values
        GlobalAndProfileSettingsUpdateCollections resultCollection;

        try
        {
            ProfileSettings.ProfileSettingsResultCollection defaultValues = settingsAccessor.readProfileSettingDefaultValues(currentProfileUniqueId);
            ProfileSettings.ProfileSettingsUpdateCollection defaultAndSettingsValues = new ProfileSettings.ProfileSettingsUpdateCollection(defaultValues);

            for(ProfileSettings.ProfileSettingsValue curSettingValue : profileSettingsValuesFromUi)
            {
                // Replaces the default at the same path, so the UI value always wins over the
                // default.
                defaultAndSettingsValues.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, curSettingValue.getPath(), curSettingValue.getValue());
            }

            resultCollection = new GlobalAndProfileSettingsUpdateCollections(globalSettingsValuesFromUi, defaultAndSettingsValues);
        }
        catch(Exceptions.SettingBaseException exception)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, exception);

            // Fallback without defaults: the profile collection holds just the widget values.
            resultCollection = new GlobalAndProfileSettingsUpdateCollections(globalSettingsValuesFromUi, profileSettingsValuesFromUi);
        }

        return resultCollection;
    }

    /**
     * Plain widget comparison from the base class, used by onViewClose to decide whether a
     * question is needed at all.
     */
    public boolean hasChangesOnVisibleValues()
    {
        return super.hasChanges();
    }

    /**
     * Compares the merged defaults-plus-UI collection against the stored values. A profile whose
     * stored values differ from its defaults therefore reports changes even when no widget was
     * edited. After a successful apply, skipChangesOnViewClose forces false.
     */
    @Override
    public boolean hasChanges()
    {
        boolean changes;

        if(!this.skipChangesOnViewClose)
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            GlobalAndProfileSettingsUpdateCollections collections = createSettingUpdateCollection(settingsAccessor);

            // Stays true if a setting cannot be found, so an unknown setting counts as a change.
            changes = true;

            try
            {
                // The non-short-circuit | runs the profile check even when the global check
                // already found changes.
                changes =   settingsAccessor.hasChangesToRegularValues(collections.getGlobalSettingsCollections())
                          | settingsAccessor.hasChangesToRegularValues(collections.getProfileSettingsCollections());
            }
            catch (Exceptions.SettingNotFoundException ignored)
            {
            }
        }
        else
        {
            changes = false;
        }

        return changes;
    }

    /**
     * APPLICATION_EXIT and DONE_BUTTON get a three-button dialog: apply and leave, discard and
     * leave, or cancel. Every other reason, including NONE and BACK_BUTTON, gets an OK/cancel
     * dialog whose OK only applies and leaves the view open.
     */
    private void showApplyDefaultValuesConfirmationDialog(final CloseViewSpecialReason closeViewSpecialReason)
    {
        String heading = StringFormatter.getString(R.string.apply_default_values_confirmation_heading);
        String description = StringFormatter.getString(R.string.apply_default_values_confirmation_text);

        switch(closeViewSpecialReason)
        {
            case APPLICATION_EXIT:
            case DONE_BUTTON:
            {
                String applyChangesText;
                String discardChangesText;
                String cancelText = StringFormatter.getString(R.string.cancel);

                DialogInterface.OnClickListener applyChangesAndLeaveOnClickListener;
                DialogInterface.OnClickListener discardChangesAndLeaveOnClickListener;

                // Exit wording and listeners that quit the application; the else branch uses page
                // wording and closes only this sub view.
                if(closeViewSpecialReason == CloseViewSpecialReason.APPLICATION_EXIT)
                {
                    applyChangesText = StringFormatter.getString(R.string.apply_changes_and_quit_application);
                    discardChangesText = StringFormatter.getString(R.string.discard_changes_and_quit_application);

                    applyChangesAndLeaveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values before application exit was confirmed");

                            // On a validity failure the error dialog is shown and the application
                            // keeps running, so the user can correct the values.
                            applyQuickSettingsAndDefaultProfile();

                            if(!quickSettingsApplyFailed)
                            {
                                // Save the fact, that our changes have been applied -> no question on close for
                                // changes
                                skipChangesOnViewClose = true;
                                // The flag is set before exiting, so any later onViewClose of this
                                // view closes without asking again.
                                GlobalClassAccess.getMainActivity().exit(true);
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };

                    discardChangesAndLeaveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values before application exit was refused");

                            // Discarding sets no flag, so the exit proceeds with the edited values
                            // dropped.
                            discardChanges();
                            GlobalClassAccess.getMainActivity().exit(true);

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };
                }
                else
                {
                    applyChangesText = StringFormatter.getString(R.string.apply_changes_and_leave_page);
                    discardChangesText = StringFormatter.getString(R.string.discard_changes_and_leave_page);

                    applyChangesAndLeaveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values before leaving the page was confirmed");

                            applyQuickSettingsAndDefaultProfile();

                            if(!quickSettingsApplyFailed)
                            {
                                // Save the fact, that our changes have been applied -> no question on close for
                                // changes
                                skipChangesOnViewClose = true;

                                // A missing settings view is reported as a bug and this sub view
                                // stays open, though the values were already written.
                                SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();

                                if(settingsView == null)
                                {
                                    ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings view");
                                }
                                else
                                {
                                    // Reason NONE together with the flag set above makes
                                    // onViewClose close directly instead of asking again.
                                    settingsView.closeCurrentSettingsSubView(CloseViewSpecialReason.NONE);
                                }
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };

                    discardChangesAndLeaveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values before leaving the page was refused");

                            // Widget edits are discarded before the close is requested, so the
                            // change check in onViewClose sees the reverted values.
                            discardChanges();

                            SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();

                            if(settingsView == null)
                            {
                                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings view");
                            }
                            else
                            {
                                settingsView.closeCurrentSettingsSubView(CloseViewSpecialReason.NONE);
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };
                }

                // Cancel only logs the interaction; the view stays open because onViewClose
                // already returned false.
                DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values was canceled");

                        // Perform no action

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };

                // Button order matches the listeners: apply, discard, then cancel.
                DialogManager.showMessageBox(heading, description, applyChangesText, applyChangesAndLeaveOnClickListener, discardChangesText, discardChangesAndLeaveOnClickListener, cancelText, cancelOnClickListener);
                
                break;
            }

            default:
            {
                String textConfirmation = StringFormatter.getString(R.string.ok);
                String textCancel = StringFormatter.getString(R.string.cancel);

                DialogInterface.OnClickListener confirmationOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values was confirmed");

                        // Only the positive button applies; on success nothing is closed and
                        // skipChangesOnViewClose is not set, so the view stays open.
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            applyQuickSettingsAndDefaultProfile();
                        }

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };

                DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Apply default values was canceled");

                        // Perform no action

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };

                // The two-button form passes OK as the confirming button and cancel as the second.
                DialogManager.showMessageBox(heading, description, textConfirmation, confirmationOnClickListener, textCancel, cancelOnClickListener);
                break;
            }
        }
    }
}
