/*
 * Passes a migration request from the settings package on to the database package's accessor of
 * the same simple name, and adds a new instance of this class as the caller token. The constructor
 * is private, so only this class can create tokens. migrateSettings is package-private, so only
 * classes of this package can start a migration this way.
 */
package com.allaza.AGEphone.Settings;

import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

import java.util.Map;
import java.util.Set;

/**
 * Only this package can create an instance, which the database package requires as proof of the
 * caller for its package-internal functionality.
 */
public class SettingsDatabasePackageAccessor
{
  private SettingsDatabasePackageAccessor()
  {
  }

  static void migrateSettings(SettingsDatabaseAdapter settingsDatabaseAdapter,
                              GlobalSettings.GlobalSettingsValueCollection globalRegularSettings,
                              GlobalDefaultValueCollection globalDefaultSettings,
                              GlobalSettings.GlobalSettingsValueCollection globalSettingsToDelete,
                              ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettings,
                              TemplateSettings.TemplateSettingsUpdateCollection templateDefaultSettings,
                              Set<IndexedPath> profileSettingsToDelete,
                              Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions)
  {
    // The name is fully qualified because the target class has the same simple name; the arguments
    // are passed on in the order they were received.
    com.allaza.AGEphone.Settings.Database.SettingsDatabasePackageAccessor.migrateDatabase(new SettingsDatabasePackageAccessor(),
        settingsDatabaseAdapter, globalRegularSettings, globalDefaultSettings, globalSettingsToDelete, profileRegularSettings,
        templateDefaultSettings, profileSettingsToDelete, profileDefinitions);
  }
}
