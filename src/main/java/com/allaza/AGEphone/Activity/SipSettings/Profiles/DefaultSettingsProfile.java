/*
 * Base profile with neutral defaults: settings pass through unchanged, the standard quick and
 * detailed layouts are used, and the activation, deactivation and extra-view hooks do nothing. All
 * delete settings are shown, so a subclass overrides only what it changes.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;

import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphoneLibraryBase.R;

public abstract class DefaultSettingsProfile extends SettingsProfile {

    public DefaultSettingsProfile(Context context, ProfileDefinition profileDefinition) {
        super(context, profileDefinition);
    }

    @Override
    protected SettingsTypeMap getProfileSettings(SettingsTypeMap settingsTypeMap) {
        return settingsTypeMap;
    }

    @Override
    public int getQuickSettingsLayoutId() {
        return R.layout.view_settings_quick;
    }

    @Override
    public int getDetailedSettingsLayoutId() {
        return R.layout.view_settings_details;
    }

    @Override
    public void onActivation(boolean isTriggeredByUser) {
        // Nothing to do in default implementation
    }

    @Override
    public void onDeactivation(boolean isTriggeredByUser, boolean isDeletingProfile) {
        // Nothing to do in default implementation
    }

    @Override
    public void registerAdditionalSettingViews() {
        // Nothing to do in default implementation
    }

    @Override
    public boolean isShowAllDeleteSettings() {
        return true;
    }
}
