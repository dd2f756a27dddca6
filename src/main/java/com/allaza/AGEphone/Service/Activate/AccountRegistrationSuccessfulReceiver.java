/*
 * Starts ActivateService with its send action when this broadcast arrives, so each broadcast leads
 * to one activation attempt.
 */
package com.allaza.AGEphone.Service.Activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.ApplicationBase;

public class AccountRegistrationSuccessfulReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context _Context, Intent _Intent) {
		Context releasedContext = ApplicationBase.getContext();

		// The explicit intent names ActivateService through the application context, while the
		// context handed to onReceive is what starts the service.
		Intent serviceIntent = new Intent(ActivateService.ACTION_SEND_ACTIVATE_PROFILE, null, releasedContext, ActivateService.class);
		_Context.startService(serviceIntent);
	}
}
