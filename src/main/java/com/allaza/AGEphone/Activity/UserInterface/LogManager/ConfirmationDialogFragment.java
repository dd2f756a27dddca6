/*
 * Shows an OK/Cancel alert whose title and message come from string resource ids in the fragment
 * arguments, and reports the button pressed to the hosting activity. onCreateDialog builds the
 * dialog with this fragment as the listener for both buttons. onClick then forwards the press to
 * the activity, but only when the activity implements ConfirmationDialogListener.
 */
package com.allaza.AGEphone.Activity.UserInterface.LogManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * This dialog displays a confirmation message, the caller is informed whether or not
 * he should proceed with the action.
 */
public class ConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    private static final String LOG_TAG = "ConfirmationDialogFragment";

    /**
     * Argument keys whose values are string resource ids; a missing key reads as -1 and leaves
     * that part of the dialog out.
     */
    public static final String KEY_TITLE_STRING_ID = "title";
    public static final String KEY_MESSAGE_STRING_ID = "message";

    public interface ConfirmationDialogListener
    {
        public void onPositiveButton();
        public void onNegativeButton();
    }

    public ConfirmationDialogFragment()
    {
        super();

        ManagedLog.i(LOG_TAG, "initialize");
    }

    /**
     * Creates the dialog.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ManagedLog.i(LOG_TAG, "onCreateDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The arguments must be set before the dialog is created, because getArguments() is used
        // without a null check.
        int titleResId = getArguments().getInt(KEY_TITLE_STRING_ID, -1);
        if(titleResId != -1)
        {
            builder.setTitle(titleResId);
        }

        int messageResId = getArguments().getInt(KEY_MESSAGE_STRING_ID, -1);
        if(messageResId != -1)
        {
            builder.setMessage(messageResId);
        }

        // Both buttons route to onClick below, which tells them apart by the which value
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    /**
     * On click of the buttons.
     * @param dialog    The shown dialog.
     * @param which     Indicates, which button was clicked.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        final FragmentActivity activity = getActivity();
        // The listener is the activity that hosts the dialog at click time, not a stored
        // reference; a host that doesn't implement the interface gets no callback.
        if(activity instanceof ConfirmationDialogListener)
        {
            ConfirmationDialogListener listener = (ConfirmationDialogListener)activity;

            switch(which)
            {
                case Dialog.BUTTON_NEGATIVE:
                    listener.onNegativeButton();
                    break;
                case Dialog.BUTTON_POSITIVE:
                    listener.onPositiveButton();
                    break;

                default:
                    break;
            }
        }
    }
}
