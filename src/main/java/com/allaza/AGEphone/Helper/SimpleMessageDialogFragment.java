/*
 * Shows an alert dialog whose title, message and single button label are string resource ids kept
 * in the fragment's arguments bundle. The three-id constructor fills that bundle, and
 * onCreateDialog reads it back, leaving out any part whose id is absent or -1.
 */
package com.allaza.AGEphone.Helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleMessageDialogFragment extends DialogFragment {
	public static final String KEY_TITLE_STRING_ID = "title";
	public static final String KEY_MESSAGE_STRING_ID = "message";
	public static final String KEY_BUTTON_LABEL_STRING_ID = "button_label";
	
	private static final String LOG_TAG = "SimpleMessageDialogFragment";

	/**
	 * Sets no arguments, so setArguments must be called before the dialog is shown, since
	 * onCreateDialog reads the bundle unguarded.
	 */
	public SimpleMessageDialogFragment() {
		ManagedLog.i(LOG_TAG, "initialize");
	}
	
	public SimpleMessageDialogFragment(int titleStringId, int messageStringId, int buttonLabelStringId) {
		super();
		ManagedLog.i(LOG_TAG, "initialize");
		
		final Bundle args = new Bundle();
		
		args.putInt(KEY_TITLE_STRING_ID, titleStringId);
		args.putInt(KEY_MESSAGE_STRING_ID, messageStringId);
		args.putInt(KEY_BUTTON_LABEL_STRING_ID, buttonLabelStringId);
		
		// Keeping the ids in the arguments bundle rather than in fields lets the framework restore
		// them when it recreates the fragment.
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ManagedLog.i(LOG_TAG, "onCreateDialog()");
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// -1 is the default for a missing key, so an absent key and a stored -1 both leave the
		// title unset.
		final int titleStringId = getArguments().getInt(KEY_TITLE_STRING_ID, -1);
		if (titleStringId != -1) {
			builder.setTitle(titleStringId);
		}
		
		final int messageStringId = getArguments().getInt(KEY_MESSAGE_STRING_ID, -1);
		if (messageStringId != -1) {
			builder.setMessage(messageStringId);
		}
		
		final int buttonLabelStringId = getArguments().getInt(KEY_BUTTON_LABEL_STRING_ID, -1);
		if (buttonLabelStringId != -1) {
			// A null click listener means the button only dismisses the dialog.
			builder.setPositiveButton(buttonLabelStringId, null);
		}
		
		final AlertDialog dialog = builder.create();
		
		return dialog;
	}
}
