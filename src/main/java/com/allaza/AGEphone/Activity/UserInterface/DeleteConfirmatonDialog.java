/*
 * Asks the user to confirm a delete-all through a DialogManager message box and forwards a
 * confirmation to a listener. The button with the dialog_delete_result text is wired to this
 * object, and the cancel button gets a null listener. Both show overloads build the same box; one
 * of them names the host Activity.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.app.Activity;
import android.content.DialogInterface;

import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class DeleteConfirmatonDialog implements DialogInterface.OnClickListener {

    private final static String LOG_TAG = "DeleteConfirmatonDialog";

    public interface DeleteConfirmatonDialogListener {
        void onDeletionConfirmed();
    }

    /**
     * May be null; onClick then only records the interaction.
     */
    private DeleteConfirmatonDialogListener listener;

    public DeleteConfirmatonDialog(DeleteConfirmatonDialogListener listener) {
        this.listener = listener;
    }

    public void show(Activity hostActivity) {
        DialogManager.showMessageBox(
                StringFormatter.getString(R.string.delete_all),
                StringFormatter.getString(R.string.dialog_delete_check),
                StringFormatter.getString(R.string.dialog_delete_result),
                this,
                StringFormatter.getString(R.string.dialog_delete_cancel),
                null,
                hostActivity);
    }

    public void show() {
        DialogManager.showMessageBox(
                StringFormatter.getString(R.string.delete_all),
                StringFormatter.getString(R.string.dialog_delete_check),
                StringFormatter.getString(R.string.dialog_delete_result),
                this,
                StringFormatter.getString(R.string.dialog_delete_cancel),
                null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Entry and exit bracket the listener call, so any work it triggers is logged as part of
        // this user interaction.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER,
                "Delete confirmation was activated (%d)", which);

        // The setter's result decides the reset below: wrapped interaction is switched off again
        // after the listener only when this call returned true.
        boolean interactionWrappingGotActivated = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);

        if (listener != null) {
            listener.onDeletionConfirmed();
        }

        if (interactionWrappingGotActivated) {
            InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
        }

        // The exit pairs with the entry above and runs whether or not a listener is set.
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

}
