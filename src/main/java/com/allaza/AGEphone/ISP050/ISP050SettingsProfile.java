/*
 * Defines the ISP050 variant of the default settings profile together with the template that
 * creates it. The template registers under the type string "isp050", and its instantiateProfile()
 * builds the profile from a context and a profile definition. The profile changes only three
 * answers of its parent: it hides the detailed park settings and returns its own theme and header
 * color resources.
 */
package com.allaza.AGEphone.ISP050;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.DefaultSettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.DefaultSettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphoneBase.R;

public class ISP050SettingsProfile extends DefaultSettingsProfile {

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 8804544912814286994L;

    public ISP050SettingsProfile(Context context, ProfileDefinition profileDefinition) {
        super(context, profileDefinition);
    }

    @Override
    public boolean getShowDetailedParkSettings() {
        return false;
    }

    @Override
    public int getProfileThemeColorId() {
        return R.color.profile_isp050_theme_color;
    }

    @Override
    public int getHeaderThemeColorId() {
        return R.color.view_header_button_color_050isp;
    }

    /**
     * Template for this profile type; the same TEMPLATE_TYPE string goes to the parent constructor
     * and is returned as the name for profile activation, so the two always match.
     */
    public static class ISP050SettingsTemplate extends DefaultSettingsTemplate {

        public static final String TEMPLATE_TYPE = "isp050";

        public ISP050SettingsTemplate() {
            super(TEMPLATE_TYPE);
        }

        @Override
        public SettingsProfile instantiateProfile(Context context, ProfileDefinition profileDefinition) {
            return new ISP050SettingsProfile(context, profileDefinition);
        }

        @Override
        public SettingsTemplate.DeprecatedProfileHandling getDeprecatedProfileHandling(SQLiteDatabase db) {
            // currently no need for any deprecated profile handling for ISP050 profiles
            return null;
        }

        @Override
        public String getNameForProfileActivation() {
            return TEMPLATE_TYPE;
        }

    }
}
