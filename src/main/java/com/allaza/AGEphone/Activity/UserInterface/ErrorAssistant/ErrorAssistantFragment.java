/*
 * Base class for the error assistant's fragments: each subclass supplies a tag, cleanup through
 * dispose, and its response to a new error intent. Back presses are not cancelled by default, and
 * a helper hides the soft keyboard.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.allaza.AGEphone.Helper.ReturnParameters;

public abstract class ErrorAssistantFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ErrorAssistantFragment";

	public abstract String getFragmentTag();

	public abstract void dispose(boolean willQuit, boolean wasCanceled);

	public abstract void handleErrorUpdated(Intent errorIntent);

	/**
	 * Subclasses override this to block back navigation; this default sets the parameter to false,
	 * so back proceeds.
	 */
	public void handleBackButtonPressed(ReturnParameters.BooleanReturnParameter cancelBack) {
		// do not cancel back
		cancelBack.setToFalse();
	}

	public void hideSoftkeyboard()
	{
		Activity activity = super.getActivity();
		if(activity != null)
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the decor view's window token; when the fragment is detached and the activity
			// is null, nothing happens.
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
