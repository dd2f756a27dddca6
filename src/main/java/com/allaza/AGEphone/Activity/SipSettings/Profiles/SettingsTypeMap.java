/*
 * Stores on/off flags that decide which detailed settings sections are shown, keyed by the
 * SettingsProfileTypes enum. Values can be written only through the typed setters, which call
 * HashMap.put through super. Each getter falls back to true when its flag was never set, so an
 * empty map shows every section.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import java.util.HashMap;

public class SettingsTypeMap extends HashMap<SettingsTypeMap.SettingsProfileTypes, Object> {
    public enum SettingsProfileTypes {
        SHOW_DETAILED_ACCOUNT_SETTINGS,
        SHOW_DETAILED_DIALING_RULE_SETTINGS,
        SHOW_DETAILED_PARK_SETTINGS,
        SHOW_DETAILED_NETWORK_SETTINGS,
        SHOW_DETAILED_SIP_SETTINGS,
        SHOW_DETAILED_MEDIA_SETTINGS,
        SHOW_DETAILED_GENERAL_SETTINGS,
        SHOW_DETAILED_POWER_SETTINGS,
    }

    /**
     * Blocking direct put means a value can only go in through a typed setter, which stores a
     * Boolean. That is what lets the getters cast without checking.
     */
    @Override
    public Object put(SettingsProfileTypes key, Object value) {
        throw new RuntimeException("You are not allowed to call this method for this class");
    }

    public void setShowDetailedAccountSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_ACCOUNT_SETTINGS, value);
    }
    /**
     * A missing key gives true. For example, a new map returns true here, and after
     * setShowDetailedAccountSettings(false) it returns false. All the other getters follow the
     * same pattern.
     */
    public boolean getShowDetailedAccountSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_ACCOUNT_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedDialingRuleSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_DIALING_RULE_SETTINGS, value);
    }
    public boolean getShowDetailedDialingRuleSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_DIALING_RULE_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedParkSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_PARK_SETTINGS, value);
    }
    public boolean getShowDetailedParkSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_PARK_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedNetworkSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_NETWORK_SETTINGS, value);
    }
    public boolean getShowDetailedNetworkSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_NETWORK_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedSipSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_SIP_SETTINGS, value);
    }
    public boolean getShowDetailedSipSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_SIP_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedMediaSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_MEDIA_SETTINGS, value);
    }

    public boolean getShowDetailedMediaSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_MEDIA_SETTINGS);
        return (value != null) ? value : true;
    }

    public void setShowDetailedGeneralSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_GENERAL_SETTINGS, value);
    }

    public void setShowDetailedPowerSettings(boolean value) {
        super.put(SettingsProfileTypes.SHOW_DETAILED_POWER_SETTINGS, value);
    }

    public boolean getShowDetailedGeneralSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_GENERAL_SETTINGS);
        return (value != null) ? value : true;
    }

    public boolean getShowDetailedPowerSettings() {
        Boolean value = (Boolean) get(SettingsProfileTypes.SHOW_DETAILED_POWER_SETTINGS);
        return (value != null) ? value : true;
    }

    private static final long serialVersionUID = 2806279503407627540L;
    private static final String LOG_TAG = "SettingsTypeMap";
}
