/*
 * Stand-in for the registrar of the old GCM client library (gcm.jar, served by no registry; the push
 * service it talks to is shut down). It keeps the device's registration state in its own preferences
 * and asks no server: no registration id ever arrives from it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * @return the stored registration id, or an empty string when the device is not registered
	 */
	public static String getRegistrationId(Context context) {
		// There is no app version check: the library returns an empty id once the app's version
		// has changed since registration.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * No push service can be reached here, so the request is dropped and no id is delivered.
	 */
	public static void register(Context context, String... senderIds) {
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
