/*
 * Base class for settings stored in Android SharedPreferences that are thrown away whenever the
 * stored version differs from the version the subclass passes in. The preferences file name is
 * built from a prefix, a name and a suffix chosen by DataHolder, so Activity and Service keep
 * separate files. After construction, initialize must be called: it compares versions, clears and
 * re-stamps the file on a mismatch, then calls the subclass's loadSettings.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * Helper to access settings saved in shared preferences
 * The settings are guarded by a version number
 */
public abstract class PreferencesBasedSettings
{
    private static final String IDENTIFIER_PREFERENCES_CURRENT_VERSION = "preferencesCurrentVersion";

    public enum DataHolder
    {
        Activity,
        Service
    }

    protected DataHolder settingHolder;
    public String preferencesNamePrefix = "";
    protected String preferencesName = "account_settings";
    protected int preferencesCurrentVersion;
    protected Context context;

    public PreferencesBasedSettings(DataHolder settingHolder, Context context, String preferencesName, String preferencesNamePrefix, int preferencesCurrentVersion)
    {
        this.settingHolder = settingHolder;
        this.context = context;
        this.preferencesName = preferencesName;
        this.preferencesNamePrefix = preferencesNamePrefix;
        this.preferencesCurrentVersion = preferencesCurrentVersion;
    }

    public void initialize()
    {
        // -100 is returned when the version key is absent, marking a file that was never stamped.
        int preferencesVersion = getSharedPreferences().getInt(IDENTIFIER_PREFERENCES_CURRENT_VERSION, -100);

        // -100: preferences are new
        if (preferencesVersion == -100 || preferencesVersion != preferencesCurrentVersion)
        {
            clearPreferences();
        }

        // loadSettings always runs, whether or not the file was cleared.
        loadSettings();
    }

    protected abstract void loadSettings();

    protected void clearPreferences()
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        // The version key is written again right after clear(), so the next initialize with the
        // same version keeps the data.
        edit.putInt(IDENTIFIER_PREFERENCES_CURRENT_VERSION, preferencesCurrentVersion);
        // commit writes synchronously, so the stamped, cleared state is in place before
        // loadSettings reads it.
        edit.commit();
    }

    protected SharedPreferences getSharedPreferences()
    {
        String preferencesIdentifier = "";
        // A null holder makes this switch on an enum throw NullPointerException.
        switch (settingHolder)
        {
            case Activity:
                // With prefix "p" and name "account_settings" this gives
                // "p_account_settings_activity"; an empty prefix leaves a leading underscore.
                preferencesIdentifier = String.format("%s_%s_%s", preferencesNamePrefix, preferencesName, "activity");
                break;
            case Service:
                preferencesIdentifier = String.format("%s_%s_%s", preferencesNamePrefix, preferencesName, "service");
                break;
        }

        return context.getSharedPreferences(preferencesIdentifier, DeviceInfo.getModeForSharedPreferences());
    }

    protected DataHolder getSettingHolder()
    {
        return settingHolder;
    }
}
