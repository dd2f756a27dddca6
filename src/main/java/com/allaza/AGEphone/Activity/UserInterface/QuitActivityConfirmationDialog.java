/*
 * Builds and shows a confirmation dialog for quitting the main activity, through DialogManager's
 * message box. The layout-inflated callback finds the "do not show again" checkbox and the text
 * view, and the OK listener later reads that checkbox. If it is checked, the listener stores the
 * choice in ApplicationSettings and then quits. Cancel only records the interaction.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.ApplicationSettings;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class QuitActivityConfirmationDialog {
    private static final String LOG_TAG = "QuitActivityConfirmationDialog";

    /**
     * Written by the layout-inflated callback and read by the OK listener, so it is null until the
     * dialog layout has been inflated.
     */
    private CheckBox doNotShowAgainCheckBox;

    public QuitActivityConfirmationDialog() {
    }

    /**
     * Each call builds a new MessageBoxData and a new dialog; the checkbox field then refers to
     * the most recently inflated dialog.
     */
    public void show() {
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();

        messageBoxData.titleResourceId = R.string.quit_activity_confirmation_heading;
        messageBoxData.layoutResourceId = R.layout.dialog_quit_activity_confirmation;

        // set text and callbacks for the positive dialog button
        messageBoxData.positiveButtonTextResourceId = R.string.ok;
        // On OK, the choice is stored first and the activity is quit afterwards.
        messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Quit button was activated");

                // if the user has checked the 'do not show again' checkbox store this information
                if (doNotShowAgainCheckBox.isChecked()) {
                    ApplicationSettings applicationSettings = GlobalClassAccess.getMainActivity().getApplicationSettings();
                    if (applicationSettings != null) {
                        ManagedLog.i(LOG_TAG, "Will not show QuitActivityConfirmationDialog in the future");

                        applicationSettings.updateShowQuitActivityConfirmationDialog(false);
                    } else {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Can't get applicationSettings, request to not show quit confirmation dialog anymore will not be stored.");
                    }
                }

                // quit the activity
                GlobalClassAccess.getMainActivity().exit(false);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        // set text and callbacks for the negative dialog button
        messageBoxData.negativeButtonTextResourceId = R.string.cancel;
        // Cancel changes no state; it only records the interaction.
        messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Cancel button was activated");
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        // set an onDialogLayoutInflated callback to get access to some dialog items
        messageBoxData.messageBoxDialogLayoutInflatedCallback = new DialogManager.MessageBoxDialogLayoutInflatedCallback() {
            public void onDialogLayoutInflated(AlertDialog dialog, View layout) {
                doNotShowAgainCheckBox = UserInterface.findSubViewWithAssertion(layout, R.id.ShowAgainCheckBox);
                // The box is cleared every time the dialog is shown, so a choice from an earlier
                // dialog never carries over.
                doNotShowAgainCheckBox.setChecked(false);

                TextView text = UserInterface.findSubViewWithAssertion(layout, R.id.dialog_quit_activity_text);
                // The message text is set in code here rather than taken from the dialog layout.
                text.setText(StringFormatter.getString(R.string.quit_activity_confirmation_text_normal));
            }
        };

        DialogManager.showMessageBox(messageBoxData);
    }
}
