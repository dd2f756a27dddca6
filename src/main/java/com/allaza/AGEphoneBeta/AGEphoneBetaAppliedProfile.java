package com.allaza.AGEphoneBeta;

import com.allaza.AGEphone.AGEphoneBaseAppliedProfile;

import java.util.Map;

public class AGEphoneBetaAppliedProfile extends AGEphoneBaseAppliedProfile {

	/**
	 * Starts from the base profile and overrides only these keys. All other base values pass
	 * through unchanged.
	 */
	@Override
	protected Map<ProfileType, Object> getProfileData() {

		final Map<ProfileType, Object> returnValue = super.getProfileData();

		{ // change settings policy
			
			
			// disable ads 
			returnValue.put(ProfileType.SHOW_ADS, false);

			// set maximum number of active conversations to 2
			returnValue.put(ProfileType.MAXIMUM_ACTIVE_CONVERSATIONS, 2);

			// disable in app purchase
			returnValue.put(ProfileType.USES_IN_APP_PURCHASE, false);
			
			// enable call recording
			returnValue.put(ProfileType.USE_CALL_RECORDING, true);

			// disable conversation view hold
			returnValue.put(ProfileType.ENABLE_CONVERSATION_VIEW_HOLD, false);
			
			// disable codec SILK
			returnValue.put(ProfileType.ENABLE_CODEC_SILK, false);
		}

		return returnValue;
	}
	
}
