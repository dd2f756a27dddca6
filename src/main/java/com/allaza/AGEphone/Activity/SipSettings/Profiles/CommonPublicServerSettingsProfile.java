/*
 * Settings profile for the common public server template; it keeps every default behaviour except
 * the quick-settings screen, which uses its own layout.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;

import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphoneLibraryBase.R;

public class CommonPublicServerSettingsProfile extends DefaultSettingsProfile {

    private static final String LOG_TAG = CommonPublicServerSettingsProfile.class.getSimpleName();

    public CommonPublicServerSettingsProfile(Context context, ProfileDefinition profileDefinition) {
        super(context, profileDefinition);
    }

    @Override
    public int getQuickSettingsLayoutId() {
        return R.layout.view_common_public_server_settings;
    }
}
