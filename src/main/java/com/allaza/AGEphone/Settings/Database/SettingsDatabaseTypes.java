/*
 * Holds the table constants and the operation modes that keep normal settings data apart from test
 * data; each transaction picks its table constant according to the mode it was given.
 */
package com.allaza.AGEphone.Settings.Database;

/**
 * Types shared by the settings database classes.
 */
public class SettingsDatabaseTypes
{
    /**
     * The tables of the settings database. toString() returns the table name used in SQL. The
     * _TEST tables are the twins used in TEST operation mode; TEMPLATE_PROPERTIES has none.
     */
    public enum DatabaseTable
    {
        GLOBAL_SETTINGS,
        GLOBAL_SETTINGS_TEST,
        PROFILE_SETTINGS,
        PROFILE_SETTINGS_TEST,
        PROFILE_TEMPLATES,
        PROFILE_TEMPLATES_TEST,
        TEMPLATE_PROPERTIES,
        PROFILES_TO_TEMPLATES,
        PROFILES_TO_TEMPLATES_TEST,
        UPGRADE_INFORMATION,
        UPGRADE_INFORMATION_TEST
    }

    /**
     * NORMAL works on the regular tables, TEST on their _TEST twins.
     */
    public enum OperationMode
    {
        /**
         * Every inner transaction uses this mode until setOperationMode changes it.
         */
        NORMAL,
        TEST
    }
}
