/*
 * Exposes SettingsDatabaseAdapter.migrateSettings through a public static method that requires a
 * non-null instance of com.allaza.AGEphone.Settings.SettingsDatabasePackageAccessor as a token.
 * The token is not used beyond that null check, and every other argument is passed straight to the
 * adapter.
 */
package com.allaza.AGEphone.Settings.Database;

import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.TemplateSettings;

import java.util.Map;
import java.util.Set;

/**
 * Class used to ensure that functionality is only visible within the package
 */
public class SettingsDatabasePackageAccessor
{
  public static void migrateDatabase(com.allaza.AGEphone.Settings.SettingsDatabasePackageAccessor accessor,
                                     SettingsDatabaseAdapter settingsDatabaseAdapter,
                                     GlobalSettings.GlobalSettingsValueCollection globalRegularSettings,
                                     GlobalDefaultValueCollection globalDefaultSettings,
                                     GlobalSettings.GlobalSettingsValueCollection globalSettingsToDelete,
                                     ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettings,
                                     TemplateSettings.TemplateSettingsUpdateCollection templateDefaultSettings,
                                     Set<IndexedPath> profileSettingsToDelete,
                                     Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions)
  {
    // A null token fails with NullPointerException before the adapter is touched; the adapter and
    // the collections are not checked here, so their null handling is left to migrateSettings.
    if(accessor == null)
    {
      throw new NullPointerException();
    }

    // The argument order matches migrateSettings: global regular settings, global defaults, global
    // deletions, profile regular settings, template defaults, profile deletions, then profile
    // definitions.
    settingsDatabaseAdapter.migrateSettings(globalRegularSettings, globalDefaultSettings, globalSettingsToDelete, profileRegularSettings, templateDefaultSettings, profileSettingsToDelete, profileDefinitions);
  }
}
