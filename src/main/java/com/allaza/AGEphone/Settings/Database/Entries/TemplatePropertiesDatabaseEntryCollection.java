package com.allaza.AGEphone.Settings.Database.Entries;

/**
 * A collection class for entries in the template properties table
 */
public class TemplatePropertiesDatabaseEntryCollection extends SettingsDatabaseEntryCollection<TemplatePropertiesDatabaseEntry>
{
}
