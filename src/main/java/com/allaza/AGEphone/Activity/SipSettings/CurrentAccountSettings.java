/*
 * Loads the SIP account settings of one profile into cached fields and writes changed values back
 * to the settings store. A constructor builds a query with queryForSettings, wraps it in a result
 * collection, and hands that to storeQueryResults, which copies each value into a field. Writes go
 * through the static update, which skips null arguments and stores the rest in one batch, either
 * synchronously or asynchronously. The updateAndHandle wrappers pass failures to ErrorManager.
 * updateValuesAndHandleExceptions compares its arguments with the cached fields and updates both
 * the cache and the store only when at least one value differs.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundCollectionException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

public class CurrentAccountSettings {

    // log tag of this class
    private final static String LOG_TAG = "CurrentAccountSettings";

    // variables to store account related settings
    private String domain = "";
    /**
     * Start as empty strings so that the equals checks in updateValuesAndHandleExceptions have a
     * non-null receiver even when no query has filled them.
     */
    private String userId = "";
    private String authenticationId = "";
    private String password = "";
    private String displayName = "";
    private String proxy = "";
    private String registrar = "";

    // additional optional setting variables
    private boolean useRemoteWakeup;
    /**
     * Holds 0 until resetToBasicDefaultValues or a successful query sets it. If the constructor's
     * query fails, it stays 0 rather than SipTypes.DEFAULT_REGISTER_EXPIRES.
     */
    private int registerExpires;

    public CurrentAccountSettings(ProfileUniqueIdentifier profileUniqueId, SettingsAccessor settingsAccessor) {
        // With the invalid profile id, the store is never queried and every field gets its basic
        // default.
        if (profileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            resetToBasicDefaultValues();
        } else {
            try {
                // Adds the nine account paths to a query for this specific profile; the second
                // step resolves that query against the store before the values are copied.
                ProfileSettings.SpecificProfileSettingsQueryForValueCollection queryResultCollection = queryForSettings(settingsAccessor, new ProfileSettings.SpecificProfileSettingsQueryForValueCollection(profileUniqueId));

                ProfileSettings.SpecificProfileSettingsResultCollection queryResultValues = new ProfileSettings.SpecificProfileSettingsResultCollection(queryResultCollection, settingsAccessor);

                storeQueryResults(settingsAccessor, queryResultValues);
            } catch (EntryNotFoundCollectionException e) {
                // On this failure no field is assigned, so the strings stay empty, useRemoteWakeup
                // stays false and registerExpires stays 0.
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }

    /**
     * Takes results that have already been queried, so no store access happens here. A caller can
     * put the account paths into a larger query through queryForSettings and share one lookup.
     */
    public CurrentAccountSettings(SettingsAccessor settingsAccessor, ProfileSettings.CurrentProfileSettingsResultCollection queryResult) {
        storeQueryResults(settingsAccessor, queryResult);
    }

    public CurrentAccountSettings(SettingsAccessor settingsAccessor) {
        // Reads the account of whichever profile the accessor reports as current at construction
        // time.
        this(settingsAccessor.readCurrentProfileUniqueId(), settingsAccessor);
    }

    private void storeQueryResults(SettingsAccessor settingsAccessor, ProfileSettings.SpecificProfileSettingsResultCollection queryResultCollection) {
        // The reset branch depends on the accessor's current profile id, not on the profile the
        // results were queried for.
        if (settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            resetToBasicDefaultValues();
        } else {
            // try to restore the values...
            try {
                // Fields are assigned one at a time. If a later getter throws, the fields already
                // read keep their new values and the rest keep their previous ones.
                domain = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN));
                userId = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID));
                authenticationId = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
                password = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD));
                displayName = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DISPLAY_NAME));
                proxy = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PROXY));
                registrar = queryResultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTRAR));

                // The paths read here must match those added in queryForSettings, or the result
                // collection has no value for them.
                useRemoteWakeup = queryResultCollection.getBooleanValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP));
                registerExpires = queryResultCollection.getIntValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES));
            } catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }

    /**
     * Static so that other setting groups can add the account paths to the same query collection.
     * If building a path throws, the paths added so far stay in the collection and it is still
     * returned.
     */
    public static ProfileSettings.SpecificProfileSettingsQueryForValueCollection queryForSettings(SettingsAccessor settingsAccessor, ProfileSettings.SpecificProfileSettingsQueryForValueCollection queryCollection) {
        try {
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DISPLAY_NAME));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PROXY));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTRAR));

            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES));
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        return queryCollection;
    }

    /**
     * Catches every SettingBaseException, including validity failures, so callers get no feedback
     * beyond the error log.
     */
    public static void updateAndHandleExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate, String userId, String authenticationId, String displayName, String password, String domain, String proxy, String registrar, Boolean useRemoteWakeup, Integer registerExpires) {
        try {
            updateAndHandleBasicExceptions(settingsAccessor, useSynchronousUpdate, userId, authenticationId, displayName, password, domain, proxy, registrar, useRemoteWakeup, registerExpires);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Validity check failures are passed to the caller so it can react to bad input. Missing
     * settings, missing entries and path inconsistencies are only logged.
     */
    public static void updateAndHandleBasicExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate, String userId, String authenticationId, String displayName, String password, String domain, String proxy, String registrar, Boolean useRemoteWakeup, Integer registerExpires) throws ValidityCheckFailedExceptionCollection {
        try {
            update(settingsAccessor, useSynchronousUpdate, userId, authenticationId, displayName, password, domain, proxy, registrar, useRemoteWakeup, registerExpires);
        } catch (Exceptions.SettingNotFoundException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        } catch (EntryNotFoundException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        } catch (SettingPathInconsistencyException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * A null argument means leave that setting unchanged. All updates go to the profile that is
     * current when this runs, read once so that every entry targets the same profile.
     */
    public static void update(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate, String userId, String authenticationId, String displayName, String password, String domain, String proxy, String registrar, Boolean useRemoteWakeup, Integer registerExpires) throws ValidityCheckFailedExceptionCollection, EntryNotFoundException, SettingPathInconsistencyException, Exceptions.SettingNotFoundException {
        ProfileSettings.ProfileSettingsUpdateCollection settingUpdateCollection = new ProfileSettings.ProfileSettingsUpdateCollection();

        ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

        // prepare the setting updates
        if (domain != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN), domain);

        // addOrReplace means a path appears at most once in the batch.
        if (userId != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID), userId);

        if (authenticationId != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID), authenticationId);

        if (password != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD), password);

        if (displayName != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DISPLAY_NAME), displayName);

        if (proxy != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PROXY), proxy);

        if (registrar != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTRAR), registrar);

        // Boolean and Integer are unwrapped here because their null value is the leave-unchanged
        // marker.
        if (useRemoteWakeup != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP), useRemoteWakeup.booleanValue());

        if (registerExpires != null)
            settingUpdateCollection.addOrReplaceProfileSettingUpdate(profileUniqueId, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES), registerExpires.intValue());

        // apply the updated values if there are any
        if (!settingUpdateCollection.isEmpty())
        {
            // Synchronous writes block until stored; asynchronous ones return at once. Either way,
            // nothing is written when every argument was null.
            if (useSynchronousUpdate)
            {
                // used for blocking synchronous updates
                settingsAccessor.writeSettingRegularValuesSynchronous(settingUpdateCollection);
            }
            else
            {
                // use an asynchronous update
                settingsAccessor.writeSettingRegularValuesAsynchronous(settingUpdateCollection);
            }
        }
    }

    /**
     * Returns whether any non-null argument differs from the cached value. Example: cached userId
     * "100" and registerExpires 3600; passing userId "100", registerExpires 600 and the rest null
     * gives true, sets registerExpires to 600 and writes both values. Passing userId "100" alone
     * gives false and writes nothing.
     */
    public boolean updateValuesAndHandleExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate, String userId, String authenticationId, String displayName, String password, String domain, String proxy, String registrar, Boolean useRemoteWakeup, Integer registerExpires) {
        boolean hasChanges = false;

        hasChanges |= ((userId != null) && !this.userId.equals(userId));
        hasChanges |= ((authenticationId != null) && !this.authenticationId.equals(authenticationId));
        hasChanges |= ((displayName != null) && !this.displayName.equals(displayName));
        hasChanges |= ((password != null) && !this.password.equals(password));
        hasChanges |= ((domain != null) && !this.domain.equals(domain));
        hasChanges |= ((proxy != null) && !this.proxy.equals(proxy));
        hasChanges |= ((registrar != null) && !this.registrar.equals(registrar));
        // Comparing the primitive field with the Boolean unboxes it, so values are compared, not
        // references; the Integer on the next line is unboxed the same way.
        hasChanges |= ((useRemoteWakeup != null) && (this.useRemoteWakeup != useRemoteWakeup));
        hasChanges |= ((registerExpires != null) && (this.registerExpires != registerExpires));

        if (hasChanges) {
            // The cache changes before the store write, so it keeps the new values even if the
            // write fails and is only logged.
            if (domain != null) this.domain = domain;
            if (userId != null) this.userId = userId;
            if (authenticationId != null) this.authenticationId = authenticationId;
            if (password != null) this.password = password;
            if (displayName != null) this.displayName = displayName;
            if (proxy != null) this.proxy = proxy;
            if (registrar != null) this.registrar = registrar;
            if (useRemoteWakeup != null) this.useRemoteWakeup = useRemoteWakeup;
            if (registerExpires != null) this.registerExpires = registerExpires;

            // Passes every non-null argument, not just those that differ, so unchanged values
            // given by the caller are rewritten as well.
            updateAndHandleExceptions(settingsAccessor, useSynchronousUpdate, userId, authenticationId, displayName, password, domain, proxy, registrar, useRemoteWakeup, registerExpires);
        }

        return hasChanges;
    }

    /**
     * Used when there is no valid profile; unlike the field initializers, it sets the expiry to
     * the SipTypes default.
     */
    private void resetToBasicDefaultValues() {
        domain = "";
        userId = "";
        authenticationId = "";
        password = "";
        displayName = "";
        proxy = "";
        registrar = "";

        useRemoteWakeup = false;
        registerExpires = SipTypes.DEFAULT_REGISTER_EXPIRES;
    }

    /**
     * Only the user id and domain decide validity; password, proxy and registrar are not checked.
     */
    public boolean hasValidAccountInformation() {
        return AccountSettings.hasValidAccountInformation(userId, domain);
    }

    public String getDomain() {
        return domain;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }

    public String getPassword() {
        return password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProxy() {
        return proxy;
    }

    public String getRegistrar() {
        return registrar;
    }

    public boolean getUseRemoteWakeup() {
        return useRemoteWakeup;
    }

    public int getRegisterExpires() {
        return registerExpires;
    }
}
