package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the upgrade information table
 */
public class UpgradeInformationDatabaseEntryCollection extends SettingsDatabaseEntryCollection<UpgradeInformationDatabaseEntry>
{
}
