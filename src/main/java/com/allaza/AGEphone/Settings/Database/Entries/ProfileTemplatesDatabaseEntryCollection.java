package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the profile templates table
 */
public class ProfileTemplatesDatabaseEntryCollection extends SettingsDatabaseEntryCollection<ProfileTemplatesDatabaseEntry>
{
}
