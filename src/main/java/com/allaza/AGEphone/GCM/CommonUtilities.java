/*
 * Registers the device for push messages and reads the settings that registration uses. register
 * first looks for a registration id stored in global settings, then for one cached by
 * GCMRegistrar, and otherwise starts a new registration with the sender id. It stores whatever id
 * it ended up with and sends it to ServerUtilities together with the current profile's account
 * user id. The static loaders read global or current-profile values through SettingsAccessor and
 * fall back to false or "" when reading throws the exceptions they catch.
 */
package com.allaza.AGEphone.GCM;

import android.content.Context;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsResultCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsResultCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.google.android.gcm.GCMRegistrar;

public class CommonUtilities {
	
	private static final String LOG_TAG = "CommonUtilities";

	/**
	 * When no id is stored or cached, GCMRegistrar.register only starts the registration, so regId
	 * stays empty or null here; the id arrives later through GCMIntentService.onRegistered, which
	 * saves it and registers again.
	 */
	public void register(final Context context) {
		String regId = loadRegIdFromStrage();
		// Get GCM registration id
		if(regId.equals("")) {			
			// May return an empty string, which the check below treats the same as null.
			regId = GCMRegistrar.getRegistrationId(context);		
			
			// Check if regid already presents
			if (regId == null || regId.equals("")) {
				ManagedLog.d(LOG_TAG, "register() Can not get registertration id from GCM server");		
				// Registration is not present, register now with GCM			
				GCMRegistrar.register(ApplicationBase.getContext(), CommonUtilities.loadSenderId());			
			} else {
				ManagedLog.d(LOG_TAG, "register() Already get registrationId from GCM server");
			}			
		}
			
		// The sender id is read again here only for logging.
		String senderId = CommonUtilities.loadSenderId();
		ManagedLog.d(LOG_TAG, "register() senderId : %s", senderId );
		ManagedLog.d(LOG_TAG, "register() regId : %s", regId );
		
		// Stores whatever regId holds at this point, including an empty or null value while
		// registration is still pending, which overwrites any earlier stored value.
		saveRegIdToStorage(regId);
		
		// The extension is the current profile's ACCOUNT_USER_ID setting.
		String extension = loadExtensionFromStrage();
		ManagedLog.d(LOG_TAG, "register() extension: %s", extension );
		
		// Register on our server
		ServerUtilities.getInstance().register(context, extension, regId);
	}

	/**
	 * Writes the REGISTRATION_ID global setting synchronously; a SettingBaseException is printed
	 * and swallowed, so callers cannot tell that the write failed.
	 */
	public static void saveRegIdToStorage(String regId) {
		ManagedLog.d(LOG_TAG, "saveRegIdToStorage(regId)");
		ManagedLog.d(LOG_TAG, "regId : %s", regId);
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			GlobalSettingsUpdateCollection updateCollection = new GlobalSettingsUpdateCollection();
			updateCollection.addGlobalSettingUpdate(
					settingsAccessor
							.getIndexedPath(GlobalSettingPath.REGISTRATION_ID),
					regId);

			settingsAccessor
					.writeSettingRegularValuesSynchronous(updateCollection);
		} catch (SettingBaseException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Any Exception thrown while querying gives false; readCurrentProfileUniqueId runs before the
	 * try, so exceptions from it reach the caller.
	 */
	public static boolean loadSettingAccountUseRemoteWakeup() {
		boolean useRemoteWakeup = false;
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		ProfileUniqueIdentifier profileUniqueIdentifier = settingsAccessor.readCurrentProfileUniqueId();
		
		ProfileSettingsQueryForValueCollection queryForAccountValuesCollection = new ProfileSettingsQueryForValueCollection();
		try {
			queryForAccountValuesCollection.addProfileSettingQueryForValue(
					profileUniqueIdentifier, 
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP));
			
			ProfileSettingsResultCollection resultCollection = ApplicationBase.getSettingsAccessor().readProfileSettingRegularValues(queryForAccountValuesCollection);
			
			useRemoteWakeup = resultCollection.getBooleanValue(
					profileUniqueIdentifier,
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP));
			
		} catch(Exception e) {
			ManagedLog.e(LOG_TAG, "loadSettingAccountUseRemoteWakeup() %s", e.getMessage());
		}
		
		return useRemoteWakeup;
	}
	
	/**
	 * Any Exception thrown while querying leaves the result as ""; reading the profile id happens
	 * outside the try.
	 */
	public static String loadSettingAccountDomain() {
		String accountDomain = "";
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		ProfileUniqueIdentifier profileUniqueIdentifier = settingsAccessor.readCurrentProfileUniqueId();
		
		ProfileSettingsQueryForValueCollection queryForAccountValuesCollection = new ProfileSettingsQueryForValueCollection();
		try {
			queryForAccountValuesCollection.addProfileSettingQueryForValue(
					profileUniqueIdentifier, 
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN));
			
			ProfileSettingsResultCollection resultCollection = ApplicationBase.getSettingsAccessor().readProfileSettingRegularValues(queryForAccountValuesCollection);
			
			accountDomain = resultCollection.getValue(
					profileUniqueIdentifier,
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN));
			
		} catch(Exception e) {
			ManagedLog.e(LOG_TAG, "loadSettingAccountDomain() %s", e.getMessage());
		}
		
		return accountDomain;
	}
	
	/**
	 * Only SettingBaseException is caught here, leaving "" as the result; other exceptions reach
	 * the caller, unlike the two loaders above.
	 */
	public static String loadSettingRemoteWakeupApplicationServerAddress() {
		String serverUrl = "";
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		ProfileUniqueIdentifier profileUniqueIdentifier = settingsAccessor.readCurrentProfileUniqueId();
		
		ProfileSettingsQueryForValueCollection queryForAccountValuesCollection = new ProfileSettingsQueryForValueCollection();
		try {
			queryForAccountValuesCollection.addProfileSettingQueryForValue(
					profileUniqueIdentifier, 
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS));
			
			ProfileSettingsResultCollection resultCollection = ApplicationBase.getSettingsAccessor().readProfileSettingRegularValues(queryForAccountValuesCollection);
			
			serverUrl = resultCollection.getValue(
					profileUniqueIdentifier,
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS));
			
		} catch(SettingBaseException e) {
			e.printStackTrace();
		}
		
		ManagedLog.d(LOG_TAG, "loadSettingRemoteWakeupApplicationServerAddress() serverUrl: %s", serverUrl);
		
		return serverUrl;
	}

	/**
	 * GCMIntentService's constructor calls this, so the sender id must be readable whenever that
	 * service is created; on a SettingBaseException it returns "".
	 */
	public static String loadSenderId() {
		String senderId = "";
		
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			
			GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettingsQueryForValueCollection();
			queryCollection.addGlobalSettingQueryForValue(
					settingsAccessor
							.getIndexedPath(GlobalSettingPath.SENDER_ID));
			
			GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
			senderId = resultCollection.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.SENDER_ID));
		} catch (SettingBaseException e) {
			e.printStackTrace();
		}
		
		ManagedLog.d(LOG_TAG, "loadSenderId() senderId: %s", senderId);
		return senderId;
	}
	
	/**
	 * Returns "" when reading fails, and register takes "" to mean that no id is stored.
	 */
	public static String loadRegIdFromStrage() {
		String regId = "";
		
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			
			GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettingsQueryForValueCollection();
			queryCollection.addGlobalSettingQueryForValue(
					settingsAccessor
							.getIndexedPath(GlobalSettingPath.REGISTRATION_ID));
			
			GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
			regId = resultCollection.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.REGISTRATION_ID));
		} catch (SettingBaseException e) {
			e.printStackTrace();
		}
		
		ManagedLog.d(LOG_TAG, "loadRegIdFromStrage() regId: %s", regId);
		return regId;
	}
	
	/**
	 * Reads the current profile's ACCOUNT_USER_ID, which register and GCMIntentService send to the
	 * server as the extension; it returns "" on a SettingBaseException.
	 */
	public static String loadExtensionFromStrage() {
		ManagedLog.d(LOG_TAG, "loadExtensionFromStrage()");
		String extension = "";
		
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			
			ProfileSettingsQueryForValueCollection queryForAccountValuesCollection = new ProfileSettingsQueryForValueCollection();
			ProfileUniqueIdentifier profileUniqueIdentifier = settingsAccessor.readCurrentProfileUniqueId();
			
			queryForAccountValuesCollection.addProfileSettingQueryForValue(
					profileUniqueIdentifier,
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID));
			
			ProfileSettingsResultCollection resultCollection = ApplicationBase.getSettingsAccessor().readProfileSettingRegularValues(queryForAccountValuesCollection);
			
			extension = resultCollection.getValue(
					profileUniqueIdentifier,
					settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID));
		} catch (SettingBaseException e) {
			e.printStackTrace();
		}
		return extension;
	}
}
