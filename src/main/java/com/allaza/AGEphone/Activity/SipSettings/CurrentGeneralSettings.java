/*
 * Builds a read-only snapshot of the app's general settings: one group is global, and the other
 * belongs to the current profile. The first constructor registers the needed setting paths in
 * query collections. It reads the global values through the SettingsAccessor, and reads the
 * profile values only when a current profile exists. storeQueryResults then copies each group into
 * plain fields, or resets that group to basic defaults when its result collection is null. Errors
 * from the settings layer go to ErrorManager and are never rethrown, so construction always
 * finishes. Fields are set only during construction; callers read them through getters.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;

/**
 * Each instance holds the values as they were at construction time, because no method writes the
 * fields after storeQueryResults. A new instance is needed to pick up changed settings.
 */
public class CurrentGeneralSettings {
    private static final String LOG_TAG = "CurrentGeneralSettings";

    /**
     * Read by resetGlobalSettingsToBasicDefaultValues each time that method runs. Because the
     * field is public, static and not final, its value at the moment of construction is what a
     * defaulted instance gets.
     */
    public static int DEFAULT_RINGING_TIMEOUT_IN_SECONDS = 10;

    /**
     * Reads both setting groups itself. A failure in either read leaves that group's result
     * collection null, and storeQueryResults then falls back to defaults for that group only.
     */
    public CurrentGeneralSettings(SettingsAccessor settingsAccessor) {
        GlobalSettings.GlobalSettingsResultCollection globalSettingResults = null;
        try {
            // The query collection is filled first and only then passed to
            // readGlobalSettingRegularValues. If registering a path fails,
            // queryForGeneralGlobalSettings still returns the paths it managed to add.
            GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = queryForGeneralGlobalSettings(settingsAccessor, new GlobalSettings.GlobalSettingsQueryForValueCollection());
            globalSettingResults = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        catch (NullPointerException e) {
            // A null settingsAccessor lands here. It is reported as a known misuse of the
            // accessor, and globalSettingResults stays null.
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.INVALID_ACCESS_OF_SETTINGSACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
        }

        ProfileSettings.CurrentProfileSettingsResultCollection profileSettingResults = null;
        try {
            // Profile values are queried only when a current profile is selected. With
            // INVALID_PROFILE_UNIQUE_ID, profileSettingResults stays null and the profile fields
            // get their basic defaults.
            if (settingsAccessor.readCurrentProfileUniqueId() != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryCollection = queryForGeneralProfileSettings(settingsAccessor, new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(settingsAccessor));
                // The profile values come from building a CurrentProfileSettingsResultCollection
                // out of the query and the accessor. No separate read call on the accessor is used
                // here, unlike the global group.
                profileSettingResults = new ProfileSettings.CurrentProfileSettingsResultCollection(queryCollection, settingsAccessor);
            }
        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        // write all module-specific member variables
        storeQueryResults(settingsAccessor, globalSettingResults, profileSettingResults);
    }

    /**
     * Lets a caller hand over result collections it already read. Either argument may be null,
     * which gives basic defaults for that group alone.
     */
    public CurrentGeneralSettings(SettingsAccessor settingsAccessor, GlobalSettings.GlobalSettingsResultCollection globalSettingResults, ProfileSettings.CurrentProfileSettingsResultCollection profileSettingResults) {
        storeQueryResults(settingsAccessor, globalSettingResults, profileSettingResults);
    }

    /**
     * Handles the two groups independently, so global values can be real while profile values are
     * defaults, or the reverse. Within a group, assignments run in order. If a getter throws
     * partway, earlier fields keep their read values, and later fields keep their Java or
     * field-initializer defaults. For example, if the ringing-timeout read throws,
     * maxSimultaeneousCalls is already set, ringingTimeoutInSeconds stays 0, and filePath and
     * fileSizeLimit stay null. addressBookMode and backgroundType keep their initializers,
     * DEFAULT_VALUE and "".
     */
    private void storeQueryResults(SettingsAccessor settingsAccessor, GlobalSettings.GlobalSettingsResultCollection globalSettingResults, ProfileSettings.CurrentProfileSettingsResultCollection profileSettingResults) {
        // A null collection means the read failed or was skipped, so every global field is given a
        // known value instead.
        if (globalSettingResults == null) {
            resetGlobalSettingsToBasicDefaultValues();
        }
        else {
            try {
                // Each value is looked up by the same indexed path that
                // queryForGeneralGlobalSettings registered. A path read here but not registered
                // there would not be part of the query.
                autostartServiceOnBoot = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_AUTOSTART_SERVICE_ON_BOOT));
                useWakeLock = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK));
                useWakeLockForCallEnvironment = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK_FOR_CALL_ENVIRONMENT));
                useWifiLockForCallEnvironment = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK_FOR_CALL_ENVIRONMENT));
                useWifiLock = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK));
                maxSimultaeneousCalls = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USER_CONVERSATION_COUNT_LIMIT));
                ringingTimeoutInSeconds = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS));
                filePath = globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_PATH));
                // The stored value is a string, and it is turned into the enum type through
                // safeValueOf.
                fileSizeLimit = SipTypes.FileSizeLimit.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_SIZE_LIMIT)));
                fileAgeLimit = SipTypes.FileAgeLimit.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_AGE_LIMIT)));
                performanceMode = SipTypes.PerformanceMode.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_PERFORMANCE_MODE)));
                callHandlingOnLegacyCallRinging = SipGeneralSettings.CallHandlingOnLegacyCallRinging.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_RINGING)));
                callHandlingOnLegacyCallConnected = SipGeneralSettings.CallHandlingOnLegacyCallConnected.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_CONNECTED)));
                wakelockTypeForCriticalOperations = SipGeneralSettings.WakelockTypeForCriticalOperations.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_WAKELOCK_TYPE_FOR_CRITICAL_OPERATIONS)));
                additionalOsWakelockType = SipGeneralSettings.AdditionalOsWakelockType.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_ADDITIONAL_OS_WAKELOCK_TYPE)));
                addressBookMode = SipGeneralSettings.AddressBookMode.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_ADDRESS_BOOK_MODE)));
                // backgroundType is kept as the raw stored string, with no conversion.
                backgroundType = globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_BACKGROUND_TYPE));
            }
            catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }

        // Reached with null when no current profile is selected or the profile read failed.
        if (profileSettingResults == null) {
            resetProfileSettingsToBasicDefaultValues();
        }
        else {
            try {
                autoRecordAllCalls = profileSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_AUTO_RECORD_ALL_CALLS));
                dialWithAGEphone = profileSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DIAL_WITH_AGEPHONE));
                // The ringtone is kept as a URI string, the same form
                // resetProfileSettingsToBasicDefaultValues produces from the default ringtone.
                ringtoneUriString = profileSettingResults.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING));
            }
            catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }

    /**
     * Registers the 17 global paths that storeQueryResults reads; the two lists cover the same
     * settings in a different order. Adding a global setting means adding its path in both places.
     * The collection is filled in place and also returned, so the caller can pass a new instance
     * inline.
     */
    private static GlobalSettings.GlobalSettingsQueryForValueCollection queryForGeneralGlobalSettings(SettingsAccessor settingsAccessor, GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection) {
        try {
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_AUTOSTART_SERVICE_ON_BOOT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK_FOR_CALL_ENVIRONMENT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK_FOR_CALL_ENVIRONMENT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USER_CONVERSATION_COUNT_LIMIT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_ADDRESS_BOOK_MODE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_BACKGROUND_TYPE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_SIZE_LIMIT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_AGE_LIMIT));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_PATH));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_PERFORMANCE_MODE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_RINGING));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_CONNECTED));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_WAKELOCK_TYPE_FOR_CRITICAL_OPERATIONS));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_ADDITIONAL_OS_WAKELOCK_TYPE));
        }
        catch (Exceptions.SettingBaseException e) {
            // Stops adding at the first failing path. The paths added before it stay in the
            // returned collection.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        catch (NullPointerException e) {
            // A NullPointerException here is reported as a lifecycle issue of this class, not as a
            // settings error, and the partly filled collection is still returned.
            ErrorManager.handleKnownException(ErrorManager.KnownIssueType.CURRENT_GENERAL_SETTINGS_LIFECYCLE_ISSUE, ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
        }
        return queryCollection;
    }

    /**
     * Registers the three profile paths that storeQueryResults reads from the profile results. It
     * must stay in step with that method, just as the global query does.
     */
    private static ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryForGeneralProfileSettings(SettingsAccessor settingsAccessor, ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryCollection) {
        try {
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_AUTO_RECORD_ALL_CALLS));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DIAL_WITH_AGEPHONE));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING));
        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        return queryCollection;
    }

    /**
     * Basic defaults used when no global results are available. Only the call-environment wake and
     * Wi-Fi locks are on, and one simultaneous call is allowed. An empty filePath makes
     * getWriteableFilePath pick the application's default external path.
     */
    private void resetGlobalSettingsToBasicDefaultValues() {
        autostartServiceOnBoot = false;
        useWakeLock = false;
        useWakeLockForCallEnvironment = true;
        useWifiLockForCallEnvironment = true;
        useWifiLock = false;
        maxSimultaeneousCalls = 1;
        // Taken from the static field at call time, not copied once, so it follows any change made
        // to that field before construction.
        ringingTimeoutInSeconds = DEFAULT_RINGING_TIMEOUT_IN_SECONDS;
        filePath = "";
        fileSizeLimit = SipTypes.FileSizeLimit.DEFAULT_VALUE;
        fileAgeLimit = SipTypes.FileAgeLimit.DEFAULT_VALUE;
        performanceMode = SipTypes.PerformanceMode.DEFAULT_VALUE;
        callHandlingOnLegacyCallRinging = SipGeneralSettings.CallHandlingOnLegacyCallRinging.DEFAULT_VALUE;
        callHandlingOnLegacyCallConnected = SipGeneralSettings.CallHandlingOnLegacyCallConnected.DEFAULT_VALUE;
        wakelockTypeForCriticalOperations = SipGeneralSettings.WakelockTypeForCriticalOperations.DEFAULT_VALUE;
        additionalOsWakelockType = SipGeneralSettings.AdditionalOsWakelockType.DEFAULT_VALUE;
        addressBookMode = SipGeneralSettings.AddressBookMode.DEFAULT_VALUE;
        backgroundType = "";
    }

    /**
     * Profile defaults: dialing through the app is on, automatic recording is off, and the
     * ringtone is the default ringtone's URI.
     */
    private void resetProfileSettingsToBasicDefaultValues() {
        dialWithAGEphone = true;
        autoRecordAllCalls = false;
        // Depends on RingTonePlayer being able to supply default ringtone info at construction
        // time, because its URI is converted to a string right away.
        ringtoneUriString = RingTonePlayer.getDefaultRingtoneInfo().getUri().toString();
    }

    public boolean getAutostartServiceOnBoot() {
        return autostartServiceOnBoot;
    }

    public boolean getUseWakeLock() {
        return useWakeLock;
    }

    public boolean getUseWakeLockForCallEnvironment() {
        return useWakeLockForCallEnvironment;
    }

    public boolean getUseWifiLockForCallEnvironment() {
        return useWifiLockForCallEnvironment;
    }

    public boolean getUseWifiLock() {
        return useWifiLock;
    }

    public boolean getAutoRecordAllCalls() {
        return autoRecordAllCalls;
    }

    public int getMaxSimultaeneousCalls() {
        return maxSimultaeneousCalls;
    }

    public int getRingingTimeoutInSeconds() {
        return ringingTimeoutInSeconds;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Resolves a usable directory in up to two fallback steps. For example, with filePath "", the
     * default external path is chosen. If FileUtils reports that path as not writeable, the
     * internal file path is returned instead. The internal path itself is not checked. The stored
     * filePath field is never changed, so each call repeats the check.
     */
    public String getWriteableFilePath() {
        // fall back to the default path if filePath is unset, and to internalFilePath if it is not writeable
        String externalFilePath = filePath;
        if (externalFilePath == null || externalFilePath.length() == 0) {
            ManagedLog.w(LOG_TAG, "getWriteableFilePath() externalFilePath was not specified, using default.");
            externalFilePath = ApplicationBase.getDefaultExternalFilePath();
        }
        if (!FileUtils.isPathWriteable(externalFilePath)) {
            ManagedLog.w(LOG_TAG, "getWriteableFilePath() externalFilePath was not writeable, using internalFilePath instead.");
            externalFilePath = ApplicationBase.getInternalFilePath();
        }
        return externalFilePath;
    }

    public SipTypes.FileSizeLimit getFileSizeLimit() {
        return fileSizeLimit;
    }

    public SipTypes.FileAgeLimit getFileAgeLimit() {
        return fileAgeLimit;
    }

    public SipTypes.PerformanceMode getPerformanceMode() {
        return performanceMode;
    }

    /**
     * Not stored as its own field. It is derived on every call from the useWakeLock and
     * useWifiLock flags through PowerManagementType.fromLockUsage.
     */
    public SipGeneralSettings.PowerManagementType getPowerManagementType() {
        return SipGeneralSettings.PowerManagementType.fromLockUsage(useWakeLock, useWifiLock);
    }

    public boolean getDialWithAGEphone() {
        return dialWithAGEphone;
    }

    public SipGeneralSettings.CallHandlingOnLegacyCallRinging getCallHandlingOnLegacyCallRinging() {
        return callHandlingOnLegacyCallRinging;
    }

    public SipGeneralSettings.CallHandlingOnLegacyCallConnected getCallHandlingOnLegacyCallConnected() {
        return callHandlingOnLegacyCallConnected;
    }

    public SipGeneralSettings.WakelockTypeForCriticalOperations getWakelockTypeForCriticalOperations() {
        return wakelockTypeForCriticalOperations;
    }

    public SipGeneralSettings.AdditionalOsWakelockType getAdditionalOsWakelockType() {
        return additionalOsWakelockType;
    }

    public SipGeneralSettings.AddressBookMode getAddressBookMode() {
        return addressBookMode;
    }

    public String getBackgroundType() {
        return backgroundType;
    }

    public String getRingtoneUriString() {
        return ringtoneUriString;
    }

    /**
     * Set only by storeQueryResults or the two reset methods. A field without an initializer keeps
     * Java's default (false, 0 or null) when a read fails before its assignment.
     */
    private boolean autostartServiceOnBoot;
    private boolean useWakeLock;
    private boolean useWakeLockForCallEnvironment;
    private boolean useWifiLockForCallEnvironment;
    private boolean useWifiLock;
    private boolean autoRecordAllCalls;
    private boolean dialWithAGEphone;
    private int maxSimultaeneousCalls;
    private int ringingTimeoutInSeconds;
    private String filePath;
    private SipTypes.FileSizeLimit fileSizeLimit;
    private SipTypes.FileAgeLimit fileAgeLimit;
    private SipTypes.PerformanceMode performanceMode;
    private SipGeneralSettings.CallHandlingOnLegacyCallRinging callHandlingOnLegacyCallRinging;
    private SipGeneralSettings.CallHandlingOnLegacyCallConnected callHandlingOnLegacyCallConnected;
    /**
     * The last four global fields have initializers. They stay at DEFAULT_VALUE or "" if reading
     * the global group throws before their assignments.
     */
    private SipGeneralSettings.WakelockTypeForCriticalOperations wakelockTypeForCriticalOperations = SipGeneralSettings.WakelockTypeForCriticalOperations.DEFAULT_VALUE;
    private SipGeneralSettings.AdditionalOsWakelockType additionalOsWakelockType = SipGeneralSettings.AdditionalOsWakelockType.DEFAULT_VALUE;
    private SipGeneralSettings.AddressBookMode addressBookMode = SipGeneralSettings.AddressBookMode.DEFAULT_VALUE;
    private String backgroundType = "";

    /**
     * Holds either the stored profile ringtone URI string or the default ringtone's URI, or null
     * if the profile read throws before it is assigned.
     */
    private String ringtoneUriString;
}
