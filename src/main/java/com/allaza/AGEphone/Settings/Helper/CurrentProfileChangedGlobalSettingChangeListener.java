/*
 * Turns the settings accessor's change notifications for the current-profile global setting into a
 * simpler callback that receives the old and new profile identifiers. A caller constructs it with
 * a non-null callback, then calls one of the start methods to register the object with the
 * accessor obtained from ApplicationBase. Later, stopListening unregisters it. Setting exceptions
 * raised during registration go to ErrorManager as bugs instead of propagating to the caller.
 */
package com.allaza.AGEphone.Settings.Helper;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

public class CurrentProfileChangedGlobalSettingChangeListener implements SettingsAccessor.GlobalSettingChangeListener {
    private static final String LOG_TAG = "CurrentProfileChangedGlobalSettingChangeListener";

    public interface CurrentProfileChangedCallback {
        void onCurrentProfileChanged(ProfileUniqueIdentifier oldProfileUniqueId, ProfileUniqueIdentifier newProfileUniqueId);
    }

    private CurrentProfileChangedCallback callback;

    public CurrentProfileChangedGlobalSettingChangeListener(CurrentProfileChangedCallback callback) {
        if(callback == null) {
            throw new NullPointerException();
        }

        this.callback = callback;
    }

    public void startListening() {
        try {
            ApplicationBase.getSettingsAccessor().registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.CURRENT_PROFILE, this);
        }
        catch(Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
        }
    }

    /**
     * Registers first and only then reports the current profile as both the old and the new
     * identifier. This lets the callback set up its initial state through the same path it uses
     * for real changes. A change made after registration still reaches onSettingChanged.
     */
    public void startListeningAndReportInitialStateToCallback() {
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.CURRENT_PROFILE, this);
            ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();
            callback.onCurrentProfileChanged(profileUniqueId, profileUniqueId);
        }
        catch(Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
        }
    }

    public void stopListening() {
        ApplicationBase.getSettingsAccessor().unregisterGlobalSettingChangeListener(this);
    }

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType eventType, GlobalSettingsDatabaseEntry oldEntryData, GlobalSettingsDatabaseEntry newEntryData, int changesetId) {
        // Each entry's stored value is turned into an identifier with ProfileUniqueIdentifier.get.
        // The change type and the changeset id are ignored.
        ProfileUniqueIdentifier lastProfileUniqueId = ProfileUniqueIdentifier.get(oldEntryData.getValue());
        ProfileUniqueIdentifier newProfileUniqueId = ProfileUniqueIdentifier.get(newEntryData.getValue());
        callback.onCurrentProfileChanged(lastProfileUniqueId, newProfileUniqueId);
    }
}
