/*
 * Reports whether the current settings profile holds non-default values the user can reach, and
 * resets those values once the user confirms. The no-argument show() looks up the current profile
 * id and passes it to show(id). show(id) builds a message box whose OK listener calls conductReset
 * with that id. conductReset picks the profile, deletes the settings the user can access, and
 * sends each failure kind to a different error path. The OK listener and the dismiss listener each
 * record an interaction entry and exit around their work.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.DialogInterface;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Manages the reset settings dialog.
 */
public class ResetSettingsDialog {

    private static final String LOG_TAG = "ResetSettingsDialog";

    /**
     * @return True, if at least one setting value is not default in the current profile and accessible by the user
     */
    public static boolean doesCurrentProfileHaveNonDefaultValuesAccessibleByTheUser() {
        // Stays false if the current profile cannot be accessed, so an unreachable profile counts
        // as having nothing to reset.
        boolean result = false;

        try {
            SettingsProfile settingsProfile = SettingsProfileRepository.getCurrentProfile();
            result = settingsProfile.doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser();
        }
        catch (ObjectNotAccessibleException e) {
            // Ignore exception here
        }

        return result;
    }

    /**
     * Opens a confirmation dialog, and deletes all values of the current profile
     * after the user has done so.
     */
    public static void show() {
        ProfileUniqueIdentifier currentProfileUniqueId = SettingsProfileRepository.getCurrentProfileUniqueId();
        // The id is looked up here and captured by the OK listener, so the reset targets the
        // profile resolved when the dialog opened.
        show(currentProfileUniqueId);
    }

    /**
     * Opens a confirmation dialog, and deletes all values of the
     * profile identified by the given ID after the user has done so.
     *
     * @param profileUniqueId   The profile whose values should be deleted (or INVALID_PROFILE_UNIQUE_ID, if the CURRENT profile should be used).
     */
    public static void show(final ProfileUniqueIdentifier profileUniqueId) {
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.iconResourceId = android.R.drawable.ic_dialog_alert;
        messageBoxData.titleResourceId = R.string.confirmation_dialog_heading;
        messageBoxData.messageResourceId = R.string.settings_all_delete_confirmation;

        messageBoxData.positiveButtonTextResourceId = R.string.ok;
        // The entry and exit calls bracket conductReset, so the monitoring log covers the whole
        // reset.
        messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "User confirms complete setting deletion");
                conductReset(profileUniqueId);
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        messageBoxData.negativeButtonTextResourceId = R.string.cancel;
        // Logs the rejection text and resets nothing. The cancel button has no listener of its
        // own, so pressing it only dismisses the dialog.
        messageBoxData.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
             public void onDismiss(DialogInterface dialog) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "User rejects complete setting deletion");
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };
        
        DialogManager.showMessageBox(messageBoxData);
    }

    private static void conductReset(final ProfileUniqueIdentifier profileUniqueId) {
        // Remains false whenever an exception is thrown before the delete returns, and that value
        // is what the final log line reports.
        boolean result = false;

        try {
            SettingsProfile settingsProfile;

            // The sentinel id means the profile that is current at confirmation time, not the one
            // current when the dialog was opened.
            if (profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                settingsProfile = SettingsProfileRepository.getCurrentProfile();
            }
            else {
                settingsProfile = SettingsProfileRepository.getProfile(profileUniqueId);
            }

            result = settingsProfile.deleteAllProfileSettingsAccessibleByTheUser();
            // Shown after every delete that returns without throwing, whether result is true or
            // false.
            DialogManager.showMessageBox("", StringFormatter.getString(R.string.settings_all_delete_complete));
        }
        catch (ObjectNotAccessibleException e) {
            // A profile that cannot be accessed at this point is reported as a bug rather than a
            // warning.
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
        }
        catch (ValidityCheckFailedExceptionCollection e) {
            // Validity failures are shown to the user in a dialog when a display context exists;
            // without one they are only reported as a warning.
            Context context = GlobalClassAccess.getMainActivity().getDisplayContext();
            if (context != null) {
                DialogManager.showSettingsValidityFailedDialog(context, e);
            }
            else {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
            }
        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }

        // Runs after every catch branch too, so each attempt is logged with its outcome.
        ManagedLog.i(LOG_TAG, "setting reset conducted, result: " + result);
    }
}
