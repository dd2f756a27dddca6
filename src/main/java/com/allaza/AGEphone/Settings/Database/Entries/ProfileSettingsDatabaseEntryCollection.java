package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the profile settings table
 */
public class ProfileSettingsDatabaseEntryCollection extends SettingsDatabaseEntryCollection<ProfileSettingsDatabaseEntry>
{
}
