/*
 * Carries the same load, store, display, open and close, lock and highlight calls as
 * SettingWidgetInterface, but for a single setting. A sub widget names that setting through
 * getSettingIdentifier and getSettingName, and its methods take no index or path.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

/**
 * A widget for one setting inside a SettingSubWidgetCollection, which forwards the calls of its
 * sub view to each of its sub widgets.
 */
public interface SettingSubWidgetInterface
{
    public MixedPath getSettingIdentifier();

    public String getSettingName();

    /**
     * Takes the same collections and profile id as the widget-level call, so a collection can
     * forward them unchanged to each sub widget.
     */
    public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean useDefaultValues);

    /**
     * Receives both the global and the profile update collection together with the profile id,
     * matching the arguments of the query step.
     */
    public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues);

    /**
     * Gets the value collections loaded for the earlier queries, and the same profile id that
     * identifies which profile they belong to.
     */
    public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsValueCollection profileSettings);

    public void onViewOpened();

    public void onViewClosed();

    public void lockWidget();

    public void unlockWidget();

    public void highlightWidget();

    public void unhighlightWidget();
}
