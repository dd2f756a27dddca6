/*
 * Reports this device's GCM registration id for an extension to the remote wakeup application
 * server of the current settings, and records the outcome in the GCM library's "registered on
 * server" flag. register and unregister share one private post, which reads the server address and
 * account domain from CommonUtilities, form-encodes the four parameters and sends them through
 * HttpConnection. The flag changes only when post reports an answer, so a failed or skipped
 * request leaves the previous flag value in place. One shared instance is handed out through
 * getInstance.
 */
package com.allaza.AGEphone.GCM;

import android.content.Context;
import android.net.Uri;

import com.allaza.AGEphone.Activity.Data.Provisioning.HttpClient;
import com.allaza.AGEphone.Activity.Data.Provisioning.HttpConnection;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

/**
 * Tells the current profile's remote wakeup application server which GCM registration id wakes up
 * the account's extension, by a form POST (action, extension, domain, regId) to the server address.
 * The GCM library's "registered on server" flag follows each answered request.
 */
public class ServerUtilities {
	private static final String LOG_TAG = "ServerUtilities";
	
	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static ServerUtilities instance = null;

	/**
	 * Synchronized so that two threads calling this at the same time still get the same object.
	 */
	public static synchronized ServerUtilities getInstance() {
		if (instance == null) {
			instance = new ServerUtilities();
		}
		return instance;
	}

	/**
	 * On success the flag is set to true; on failure it is left as it was, so a retry is still
	 * needed.
	 */
	public void register(Context context, String extension, String regId) {
		if (post("register", extension, regId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Clears the flag only when the server answered, so a failed unregister still counts as
	 * registered.
	 */
	public void unregister(Context context, String extension, String regId) {
		if (post("unregister", extension, regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * @return true if the server answered the request
	 */
	private boolean post(String action, String extension, String regId) {
		// A null or empty address means no wakeup server is configured: nothing is sent and false
		// is returned, so neither caller touches the flag.
		String serverUrl = CommonUtilities.loadSettingRemoteWakeupApplicationServerAddress();
		if (serverUrl == null || serverUrl.equals("")) {
			ManagedLog.w(LOG_TAG, "post() No remote wakeup application server address, %s not sent", action);
			return false;
		}
		// Uri.Builder percent-encodes each value and joins the pairs with '&', giving a body like
		// action=register&extension=...&domain=...&regId=..., which matches the form content type
		// set below.
		String content = new Uri.Builder()
				.appendQueryParameter("action", action)
				.appendQueryParameter("extension", extension)
				.appendQueryParameter("domain", CommonUtilities.loadSettingAccountDomain())
				.appendQueryParameter("regId", regId)
				.build().getEncodedQuery();
		HashMap<String, String> connectionProperties = new HashMap<String, String>();
		connectionProperties.put("Content-Type", "application/x-www-form-urlencoded");
		
		// Any non-null response, whatever its content, counts as answered; a null response is
		// taken as failure.
		String response = new HttpConnection(serverUrl, "").request(HttpClient.POST_METHOD, connectionProperties, content);
		ManagedLog.d(LOG_TAG, "post() %s answered: %b", action, response != null);
		return response != null;
	}
}
