/*
 * Supplies the feature and logging settings for the base profile as a map from ProfileType to
 * value. The AGEphoneProfile machinery calls the overridden getProfileData to read it. Each call
 * builds a new HashMap. The values have different types (Boolean, ManagedLog.LogLevel,
 * UpgradeManager.ReleaseNotesDialogType), so a reader must cast each value to the type its key
 * uses.
 */
package com.allaza.AGEphone;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashMap;
import java.util.Map;

public class AGEphoneBaseAppliedProfile extends AGEphoneProfile {
	@Override
	protected Map<ProfileType, Object> getProfileData() {
		// The map is created locally and returned, so no state is kept between calls, and each key
		// holds at most one value.
		Map<ProfileType, Object> profileData = new HashMap<ProfileType, Object>();
		
		// Debug mode and mutex logging are off here, while file logging and verbose release
		// logging are on below.
		profileData.put(ProfileType.IS_DEBUG, false);
		profileData.put(ProfileType.LOG_MUTEX, false);
		
		profileData.put(ProfileType.LOG_TO_FILE, true);
		profileData.put(ProfileType.SHOW_LOADING_SCREEN_SLOGAN, true);
		profileData.put(ProfileType.LOG_LEVEL_RELEASE, ManagedLog.LogLevel.VERBOSE);
		
		profileData.put(ProfileType.USE_CONVERSATION_LIST_OVERLAY_ON_DIALVIEW, true);
		profileData.put(ProfileType.USE_PREDICTION_VIEW, true);
		profileData.put(ProfileType.USE_READY_MODE, true);
		
		profileData.put(ProfileType.ENABLE_CUSTOM_ADDRESS_BOOK, true);
		
		profileData.put(ProfileType.USE_EULA_VIEW, true);
		
		profileData.put(ProfileType.USE_THIRD_PARTY_INTERFACE, false);
		profileData.put(ProfileType.ENABLE_EDIT_DIAL_TEXT_VIEW, true);
		
		profileData.put(ProfileType.ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION, true);
		
		profileData.put(ProfileType.ENABLE_CALL_HISTORY_DELETION, true);
		
		profileData.put(ProfileType.ENABLE_DEVICE_DEPENDEND_CODEC_DEFAULTS, true);
		
		profileData.put(ProfileType.ENABLE_CODEC_SPEEX, true);
		profileData.put(ProfileType.ENABLE_CODEC_ILBC, true);
		
		// This is the one key here whose value is a release-notes dialog type rather than a flag.
		profileData.put(ProfileType.RELEASE_NOTES_DIALOG_TYPE, UpgradeManager.ReleaseNotesDialogType.RELEASE_NOTES_AND_UPGRADE_REPORT);
		
		profileData.put(ProfileType.USE_LOCATION_SERVICE, true);
		
		profileData.put(ProfileType.SHOW_QUICK_INFO_BUBBLES, true);
		
		profileData.put(ProfileType.ENABLE_WEAR_NOTIFICATION, true);
		
		profileData.put(ProfileType.USE_CRASHLYTICS, true);
		
		// Only the keys put above are in the returned map.
		return profileData;
	}
}
