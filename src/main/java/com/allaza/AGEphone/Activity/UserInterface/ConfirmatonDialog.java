/*
 * Two-button confirmation box that runs a callback when its positive choice is made. show passes
 * this object as the listener after the OK label and null after the cancel label to DialogManager,
 * with or without an owning activity. onClick wraps the callback between InteractionMonitoring
 * entry and exit calls.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.app.Activity;
import android.content.DialogInterface;

import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class ConfirmatonDialog implements DialogInterface.OnClickListener {

	private static final String LOG_TAG = "ConfirmatonDialog";

	private String title = "";
	private String message = "";

	private ConfirmatonDialogListener listener = null;

	public interface ConfirmatonDialogListener {
		void onConfirm();
	}

	public ConfirmatonDialog(String title, String message,
			ConfirmatonDialogListener listener) {
		this.title = title;
		this.message = message;
		this.listener = listener;
	}

	public void show(Activity activity) {
		DialogManager.showMessageBox(this.title, this.message, StringFormatter
				.getString(R.string.ok), this, StringFormatter
				.getString(R.string.cancel), null, activity);
	}

	public void show() {
		DialogManager.showMessageBox(this.title, this.message, StringFormatter
				.getString(R.string.ok), this, StringFormatter
				.getString(R.string.cancel), null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER,
				"Delete confirmation was activated (%d)", which);

		boolean willWrapContentOfListener = InteractionMonitoring
				.setWetherWrappedInteractionIsCurrentlyAllowed(true);

		if (this.listener != null) {
			this.listener.onConfirm();
		}

		if (willWrapContentOfListener)
			InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
	}
}
