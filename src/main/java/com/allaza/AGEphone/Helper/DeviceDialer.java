/*
 * Places a phone call through the device's own dialer. callWithConfimation shows a confirmation
 * dialog whose OK button runs call. call builds an ACTION_CALL intent with a tel: URI and starts
 * it from whichever context the current process type provides, reporting a missing dialer through
 * ErrorManager.
 */
package com.allaza.AGEphone.Helper;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceDialer {

	private static final String LOG_TAG = "DeviceDialer";
	
	/**
	 * addressToCall is final so the anonymous listener can capture it. The cancel button gets a
	 * null listener, so only the OK listener reaches call.
	 */
	public void callWithConfimation(final String addressToCall) {
		DialogManager.showMessageBox(
				StringFormatter.getString(R.string.confirmation_dialog_heading), 
				StringFormatter.getString(R.string.device_call_confirmatiion_text), 
				StringFormatter.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						call(addressToCall);
					}
				}, 
				StringFormatter.getString(R.string.cancel), 
				null);
	}
	
	public void call(String addressToCall) {
		ManagedLog.i(LOG_TAG, "Broadcasting ACTION_CALL intent");
		
		final Intent callIntent = createDeviceCallIntent(addressToCall);
		
		try {
			// In an activity process, the main activity's display context starts the intent
			// directly. Every other process type uses the application context.
			if(ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
				GlobalClassAccess.getMainActivity().getDisplayContext().startActivity(callIntent);
			} else {
				// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ApplicationBase.getContext().startActivity(callIntent);	
			}
		} catch (ActivityNotFoundException e) {
			// Raised when no installed app handles ACTION_CALL. The error is reported and the
			// method returns without placing a call.
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Could not start default phone application");
		}
	}
	
	private Intent createDeviceCallIntent(String addressToCall) {
		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		
		String phoneNumber;
		try {
			// Encoding keeps characters like '#' or '+' from being read as URI syntax. For
			// example, "#123" becomes "%23123". Spaces become "%20".
			phoneNumber = URLEncoder.encode(addressToCall, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Could not url encode phone number");
			// Falls back to the raw address, so characters such as '#' then go into the URI
			// unescaped.
			phoneNumber = addressToCall;
		}
	
		final Uri uri = Uri.parse("tel:" + phoneNumber);
		callIntent.setData(uri);
		
		return callIntent;
	}
}
