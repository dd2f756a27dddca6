/*
 * Pairs a global and a profile settings update collection, so one object can carry both to code
 * that writes them together. Both are stored as passed, and the getters return those same
 * instances, so changes made to either collection after construction are visible through this
 * holder.
 */
package com.allaza.AGEphone.Settings.Helper;

import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.ProfileSettings;

/**
 * A global and a profile settings update collection that are written together.
 */
public class GlobalAndProfileSettingsUpdateCollections
{
    private final GlobalSettings.GlobalSettingsUpdateCollection globalSettingsCollections;
    private final ProfileSettings.ProfileSettingsUpdateCollection profileSettingsCollections;

    public GlobalAndProfileSettingsUpdateCollections(GlobalSettings.GlobalSettingsUpdateCollection globalSettingsCollections, ProfileSettings.ProfileSettingsUpdateCollection profileSettingsCollections)
    {
        this.globalSettingsCollections = globalSettingsCollections;
        this.profileSettingsCollections = profileSettingsCollections;
    }

    public GlobalSettings.GlobalSettingsUpdateCollection getGlobalSettingsCollections()
    {
        return globalSettingsCollections;
    }

    public ProfileSettings.ProfileSettingsUpdateCollection getProfileSettingsCollections()
    {
        return profileSettingsCollections;
    }
}
