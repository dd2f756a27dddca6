/*
 * Loads codec settings: three global integers (general codec quality, Speex quality, Speex
 * complexity) and, for the current profile, two ordered lists of codec names, one for 3G and one
 * for Wi-Fi. The constructor builds and runs a global query, then, if a current profile exists,
 * builds a profile query holding each count entry plus one entry per list index, and hands both
 * result collections to storeQueryResults. A null collection, from a failed read or a missing
 * profile, makes the matching fields fall back to basic defaults. The static update helpers go the
 * other way, writing a count and per-index names into an update collection.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsResultCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsResultCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.SettingsAccessor.NoCurrentProfileException;

import java.util.LinkedList;
import java.util.List;

public class CurrentCodecSettings {

    private static final String LOG_TAG = "CurrentCodecSettings";

    /**
     * Holds codec names in list-index order; storeQueryResults replaces it with a fresh list,
     * while the reset method only clears it.
     */
    private List<String> threeGCodecsInUse = new LinkedList<>();
    private List<String> wifiCodecsInUse = new LinkedList<>();
    /**
     * The value 5 is the basic default for all three integers, restored by
     * resetGlobalSettingsToBasicDefaultValues when the global read fails.
     */
    int codecSettingGeneralCodecQuality = 5;
    int codecSettingSpeexQuality = 5;
    int codecSettingSpeexComplexity = 5;

    /**
     * Reads the settings at once, so the getters return values fixed when the object was built.
     * Errors are logged rather than thrown, so construction always completes.
     */
    public CurrentCodecSettings(SettingsAccessor settingsAccessor) {

        // Process global setting results:
        GlobalSettingsResultCollection globalSettingResults = null;
        // If building or reading the global query throws, globalSettingResults stays null and
        // storeQueryResults falls back to defaults.
        try {
            GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettingsQueryForValueCollection();
            queryForCodecGlobalSettings(settingsAccessor, queryCollection);
            globalSettingResults = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        // Process profile setting results:
        CurrentProfileSettingsResultCollection profileSettingResults = null;
        try {
            ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();
            // With no valid current profile, profileSettingResults stays null and both codec lists
            // end up empty.
            if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {

                CurrentProfileSettingsQueryForValueCollection queryCollection = new CurrentProfileSettingsQueryForValueCollection(settingsAccessor);
                queryForCodecProfileSettings(settingsAccessor, queryCollection);

                // The profile query must be fully populated before this line, because the result
                // collection is built from the entries it holds.
                profileSettingResults = new CurrentProfileSettingsResultCollection(queryCollection, settingsAccessor);
            }
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        storeQueryResults(settingsAccessor, globalSettingResults, profileSettingResults);
    }

    private void storeQueryResults(SettingsAccessor settingsAccessor, GlobalSettingsResultCollection globalSettingResults, CurrentProfileSettingsResultCollection profileSettingResults) {
        // Handles global values before profile values; the two parts are independent, so a failed
        // global read still lets the codec lists load.
        if (globalSettingResults == null) {
            resetGlobalSettingsToBasicDefaultValues();
        } else {
            try {
                // Fields are assigned one at a time; if a later read throws, fields already read
                // keep their new values and the rest keep their previous ones.
                codecSettingGeneralCodecQuality = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_GENERAL_QUALITY));
                codecSettingSpeexQuality = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY));
                codecSettingSpeexComplexity = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_COMPLEXITY));
            } catch (SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }

        if (profileSettingResults == null) {
            resetProfileSettingsToBasicDefaultValues();
        } else {
            int i;
            try {
                // Fresh lists are created before reading, so an exception partway leaves only the
                // entries read so far. For example, with a 3G count of 3 and a failure at index 2,
                // the 3G list holds two names and the Wi-Fi list stays empty.
                threeGCodecsInUse = new LinkedList<>();
                wifiCodecsInUse = new LinkedList<>();
                // The count comes from the result collection, so only indices 0 to count-1 are
                // read; these are the entries queryForCodecProfileSettings queued.
                int codecCount = profileSettingResults.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_3G_CODEC_COUNT));
                BasicPath basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.MEDIA_3G_CODEC_LIST_ENTRY);
                for (i = 0; i < codecCount; i++) {
                    IndexedPath indexedPath = basicPath.createIndexedPath(i);
                    threeGCodecsInUse.add(profileSettingResults.getStringValue(indexedPath));
                }
                codecCount = profileSettingResults.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_COUNT));
                basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.MEDIA_WIFI_CODEC_LIST_ENTRY);
                for (i = 0; i < codecCount; i++) {
                    IndexedPath indexedPath = basicPath.createIndexedPath(i);
                    wifiCodecsInUse.add(profileSettingResults.getStringValue(indexedPath));
                }
            } catch (SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }

    /**
     * Queues the same three global paths that storeQueryResults later reads. A failure to resolve
     * a path is logged, and the collection is returned with whatever was added before it.
     */
    private static GlobalSettingsQueryForValueCollection queryForCodecGlobalSettings(SettingsAccessor settingsAccessor, GlobalSettingsQueryForValueCollection queryCollection) {
        try {
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_GENERAL_QUALITY));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_COMPLEXITY));
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        return queryCollection;
    }

    /**
     * Each count is read directly from the current profile so the query knows how many list-entry
     * paths to add; the count path itself is also queued so the result collection contains it. A
     * count of 0 queues only the count path.
     */
    private static CurrentProfileSettingsQueryForValueCollection queryForCodecProfileSettings(SettingsAccessor settingsAccessor, CurrentProfileSettingsQueryForValueCollection queryCollection) throws NoCurrentProfileException {
        try {
            ProfileUniqueIdentifier queriedProfileUniqueId = queryCollection.getProfileUniqueId();
            int codecCount;
            int i;
            {
                IndexedPath indexedPath = settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_3G_CODEC_COUNT);
                codecCount = settingsAccessor.readCurrentProfileIntValue(indexedPath);
                queryCollection.addOrReplaceProfileSettingQueryForValue(queriedProfileUniqueId, indexedPath);
                BasicPath basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.MEDIA_3G_CODEC_LIST_ENTRY);
                for (i = 0; i < codecCount; i++) {
                    indexedPath = basicPath.createIndexedPath(i);
                    queryCollection.addOrReplaceProfileSettingQueryForValue(queriedProfileUniqueId, indexedPath);
                }
            }
            {
                IndexedPath indexedPath = settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_COUNT);
                codecCount = settingsAccessor.readCurrentProfileIntValue(indexedPath);
                queryCollection.addOrReplaceProfileSettingQueryForValue(queriedProfileUniqueId, indexedPath);
                BasicPath basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.MEDIA_WIFI_CODEC_LIST_ENTRY);
                for (i = 0; i < codecCount; i++) {
                    IndexedPath indexedPath2 = basicPath.createIndexedPath(i);
                    queryCollection.addOrReplaceProfileSettingQueryForValue(queriedProfileUniqueId, indexedPath2);
                }
            }
        } catch (NoCurrentProfileException e) {
            throw e;
        } catch (SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
        }
        return queryCollection;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are visible through this
     * object.
     */
    public List<String> get3GCodecsInUse() {
        return threeGCodecsInUse;
    }

    public List<String> getWifiCodecsInUse() {
        return wifiCodecsInUse;
    }

    public int getCodecSettingGeneralCodecQuality() {
        return codecSettingGeneralCodecQuality;
    }

    public int getCodecSettingSpeexQuality() {
        return codecSettingSpeexQuality;
    }

    public int getCodecSettingSpeexComplexity() {
        return codecSettingSpeexComplexity;
    }

    /**
     * Writes the list size as the 3G count, then one name per index. For example, ["A", "B"] gives
     * count 2 plus entries at index 0 and 1; an empty list writes only a count of 0. addOrReplace
     * means a later call for the same profile and path overrides an earlier one.
     */
    public static void add3GCodecsInUseToSettingsUpdate(SettingsAccessor settingsAccessor, ProfileSettingsUpdateCollection updateCollection, ProfileUniqueIdentifier profileUniqueId, List<String> codecsInUse) {
        try {
            int codecCount = codecsInUse.size();
            updateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_3G_CODEC_COUNT), codecCount);
            for (int i = 0; i < codecCount; i++) {
                updateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_3G_CODEC_NAME_FORMAT_STRING, i), codecsInUse.get(i));
            }
        } catch (SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
        }
    }

    /**
     * Works the same way as the 3G helper but with the Wi-Fi count and name paths. Errors are
     * logged, so entries added before a failure stay in updateCollection.
     */
    public static void addWifiCodecsInUseToSettingsUpdate(SettingsAccessor settingsAccessor, ProfileSettingsUpdateCollection updateCollection, ProfileUniqueIdentifier profileUniqueId, List<String> codecsInUse) {
        try {
            int codecCount = codecsInUse.size();
            updateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_COUNT), codecCount);
            for (int i = 0; i < codecCount; i++) {
                updateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_NAME_FORMAT_STRING, i), codecsInUse.get(i));
            }
        } catch (SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
        }
    }

    private void resetGlobalSettingsToBasicDefaultValues() {
        codecSettingGeneralCodecQuality = 5;
        codecSettingSpeexQuality = 5;
        codecSettingSpeexComplexity = 5;
    }

    /**
     * Clears the current lists in place rather than replacing them, so any list a caller already
     * got from a getter is emptied too.
     */
    private void resetProfileSettingsToBasicDefaultValues() {
        threeGCodecsInUse.clear();
        wifiCodecsInUse.clear();
    }
}
