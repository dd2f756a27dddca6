/*
 * Tells the GCM library which intent service class to start, building the class name from the
 * app's package name.
 */
package com.allaza.AGEphone.GCM;

import android.content.Context;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.google.android.gcm.GCMBroadcastReceiver;

public class PushServiceReceiver extends GCMBroadcastReceiver {
	
	private static final String LOG_TAG = "PushServiceReceiver";
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// For package "p" this gives "p.GCM.GCMIntentService".
		String className = context.getPackageName() + ".GCM" + ".GCMIntentService";
		ManagedLog.d(LOG_TAG, "getGCMIntentServiceClassName(Context) className : %s", className );
		
		return className;
	}
}
