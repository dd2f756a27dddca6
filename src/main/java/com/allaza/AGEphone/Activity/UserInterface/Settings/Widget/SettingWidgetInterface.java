/*
 * A widget may handle several settings: it is asked for them by index through
 * getSettingIdentifierCount and getSettingIdentifier, and by path in the highlight and name
 * methods. Data passes through a pair of global and profile collections in three calls: adding
 * queries, showing the loaded values, and adding the shown values back as updates. Every call
 * carries the profile id, so a widget can pick which collection its settings belong to.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

/**
 * A widget inside a settings sub view that shows and edits one or more settings. The sub view
 * loads, saves, locks and highlights its settings only through this interface.
 */
public interface SettingWidgetInterface
{
    public void onSettingWidgetViewOpened();

    public void onSettingWidgetViewClosed();

    public void lockSettingWidget();

    public void unlockSettingWidget();

    /**
     * Highlighting takes only the precise indexed path, while unhighlighting also accepts the
     * mixed form.
     */
    public void highlightSettingWidget(IndexedPath settingIdentifier);

    public void unhighlightSettingWidget(IndexedPath settingIdentifier);

    /**
     * The overload for the path type returned by getSettingIdentifier, so a caller holding that
     * form needs no conversion.
     */
    public void unhighlightSettingWidget(MixedPath settingIdentifier);

    /**
     * @return Number of settings handled by this widget
     */
    public int getSettingIdentifierCount();

    /**
     * Valid indexes run from 0 to getSettingIdentifierCount() - 1; any other index throws
     * IndexOutOfBoundsException.
     */
    public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException;

    /**
     * @return Name of the given setting as shown to the user
     */
    public String getSettingName(IndexedPath settingIdentifier);

    /**
     * Adds a query for each setting of this widget
     */
    public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean useDefaultValues);

    /**
     * Adds the values currently shown by this widget
     */
    public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues);

    /**
     * Shows the given values in this widget
     */
    public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsValueCollection profileSettings);
}
