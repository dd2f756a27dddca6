package com.allaza.AGEphone.GCM;

import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Handles GCM callbacks. The registration callbacks mark the application as in use for the
 * duration of their work.
 */
public class GCMIntentService extends GCMBaseIntentService implements ApplicationBase.ApplicationUserInterface {
	private static final String LOG_TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender id is read once, at construction. Later setting changes do not affect this
		// instance.
		super(CommonUtilities.loadSenderId());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Paired with applicationUserGotDeactivated at the end of this method.
		ApplicationBase.applicationUserGotActivated(this);
		
		String extension = CommonUtilities.loadExtensionFromStrage();
		
		// An empty id is not stored, but it is still passed to the server registration below.
		if(!registrationId.equals("")) {
			CommonUtilities.saveRegIdToStorage(registrationId);
		}
		
		ManagedLog.d(LOG_TAG, "onRegistered(context, registrationId) regId : %s",registrationId);
		ManagedLog.d(LOG_TAG, "onRegistered(context, registrationId) extension : %s",extension);
		
		ServerUtilities.getInstance().register(context, extension, registrationId);
	
		ApplicationBase.applicationUserGotDeactivated(this);
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ManagedLog.i(LOG_TAG, "Device unregistered");
		
		ApplicationBase.applicationUserGotActivated(this);
		
		String extension = CommonUtilities.loadExtensionFromStrage();
		
		// The server is contacted only if the GCM library records this device as registered on the
		// server.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.getInstance()
					.unregister(context, extension, registrationId);
		} else {
			ManagedLog.i(LOG_TAG, "Ignoring unregister callback");
		}
		
		ApplicationBase.applicationUserGotDeactivated(this);
		
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		ManagedLog.i(LOG_TAG, "Received message");
		// The extra is read, but generateNotification does not use it.
		String message = intent.getStringExtra("message");
		// notifies user
		generateNotification(context, message);
	}

	/**
	 * Method called on receiving a deleted message
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		ManagedLog.i(LOG_TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on receiving a error from server.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error message received from server.
	 */
	@Override
	public void onError(Context context, String errorId) {
		ManagedLog.i(LOG_TAG, "Received error: " + errorId);
	}

	/**
	 * Method called on receiving a recoverable error from server.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error message received from server.
	 * @return whether the app should retry.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		ManagedLog.i(LOG_TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Broadcasts a request to bring up the app on the dialpad.
	 */
	private static void generateNotification(Context context, String message) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ApplicationBase.getApplicationPackageName() + ".ACTION.START_ACTIVITY");
		sendIntent.putExtra("tabToShow", "DIALPAD");
		// Fixed extras: the receiver of this action always gets the dialpad tab, sub-view 0 and an
		// empty reason.
		sendIntent.putExtra("subViewToShow", 0);
		sendIntent.putExtra("reason", "");
		context.sendBroadcast(sendIntent);
	}
}
