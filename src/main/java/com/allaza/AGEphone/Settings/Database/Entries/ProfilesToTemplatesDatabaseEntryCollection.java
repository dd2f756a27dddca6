package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the profiles to templates table
 */
public class ProfilesToTemplatesDatabaseEntryCollection extends SettingsDatabaseEntryCollection<ProfilesToTemplatesDatabaseEntry>
{
}
