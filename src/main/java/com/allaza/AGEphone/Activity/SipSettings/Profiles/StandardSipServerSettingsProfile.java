/*
 * Defines a profile for a standard SIP server that adds nothing of its own: the constructor passes
 * the context and definition straight to DefaultSettingsProfile.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;

import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;

public class StandardSipServerSettingsProfile extends DefaultSettingsProfile {

    private static final String LOG_TAG = "StandardSipServerSettingsProfile";

    public StandardSipServerSettingsProfile(Context context, ProfileDefinition profileDefinition) {
        super(context, profileDefinition);
    }

}
