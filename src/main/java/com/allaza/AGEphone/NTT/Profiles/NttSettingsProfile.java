/*
 * Shared base for the East and West profiles. It supplies the common layouts, theme colors and the
 * delete-all flag. It passes default settings through unchanged and leaves activation and
 * deactivation empty. Subclasses only add their own constructors and, for West, extra buttons.
 */
package com.allaza.AGEphone.NTT.Profiles;

import android.content.Context;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTypeMap;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphoneBase.R;

public abstract class NttSettingsProfile extends SettingsProfile
{
    private static final String LOG_TAG = "NttSettingsProfile";

    private static final long serialVersionUID = 7062509517311202188L;

    public NttSettingsProfile(Context context, ProfileDefinition definition)
    {
        super(context, definition);
    }

    /**
     * Returns the caller's map as given, so every value the profile holds comes from those
     * defaults.
     */
    @Override
    protected SettingsTypeMap getProfileSettings(SettingsTypeMap defaultSettings)
    {
        // no fixed settings in NTT profile
        return defaultSettings;
    }

    @Override
    public void registerAdditionalSettingViews()
    {
    }

    /**
     * These profiles need no extra work on activation or deactivation, and both callbacks ignore
     * their flags.
     */
    @Override
    public void onActivation(boolean wasCausedByUser) {
    }

    @Override
    public void onDeactivation(boolean wasCausedByUser, boolean gotDeleted) {
    }

    /**
     * East and West share this quick-settings layout unless a subclass overrides it.
     */
    @Override
    public int getQuickSettingsLayoutId()
    {
        return R.layout.view_settings_ntt_quick;
    }

    @Override
    public int getDetailedSettingsLayoutId()
    {
        return R.layout.view_settings_details;
    }

    @Override
    public boolean isShowAllDeleteSettings()
    {
        return true;
    }

    @Override
    public int getProfileThemeColorId()
    {
        return R.color.profile_ntt_theme_color;
    }

    @Override
    public int getHeaderThemeColorId()
    {
        return R.color.view_header_button_color_ntt;
    }
}
