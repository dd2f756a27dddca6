package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the global settings table
 */
public class GlobalSettingsDatabaseEntryCollection extends SettingsDatabaseEntryCollection<GlobalSettingsDatabaseEntry>
{
}
