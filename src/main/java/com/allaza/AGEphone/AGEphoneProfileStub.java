/*
 * Supplies a smaller profile map for the stub application: debug mode on, ads off, a single active
 * conversation, verbose logging, swap allowed but hold and call-history deletion off.
 */
package com.allaza.AGEphone;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashMap;
import java.util.Map;

public class AGEphoneProfileStub extends AGEphoneProfile {
	@Override
	protected Map<ProfileType, Object> getProfileData() {
		Map<ProfileType, Object> profileData = new HashMap<ProfileType, Object>();
		
		profileData.put(ProfileType.IS_DEBUG, true);
		profileData.put(ProfileType.SHOW_ADS, false);
		// This key takes an Integer rather than a Boolean, so readers must cast it to that type.
		profileData.put(ProfileType.MAXIMUM_ACTIVE_CONVERSATIONS, 1);
		profileData.put(ProfileType.LOG_LEVEL_RELEASE, ManagedLog.LogLevel.VERBOSE);
		profileData.put(ProfileType.ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION, true);
		profileData.put(ProfileType.ENABLE_CONVERSATION_VIEW_HOLD, false);
		profileData.put(ProfileType.ENABLE_CALL_HISTORY_DELETION, false);
		
		return profileData;
	}
}
