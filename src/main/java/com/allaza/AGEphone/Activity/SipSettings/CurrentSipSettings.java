/*
 * Holds a snapshot of the current profile's SIP options, read from the settings store through a
 * SettingsAccessor. queryForSipSettings adds the path of each SIP value to a query collection,
 * plus one key path and one value path per custom REGISTER header. storeQueryResults then reads
 * those same paths back from a CurrentProfileSettingsResultCollection into the fields. The
 * one-argument constructor does both steps itself; the two-argument one takes a result the caller
 * built, which the public static query method makes possible. When the accessor reports no valid
 * current profile, fixed defaults are used instead and nothing is queried.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.HashMap;
import java.util.Map;

public class CurrentSipSettings
{
    private static final String LOG_TAG = "CurrentSipSettings";

    // SIP
    private int sipPort;
    private boolean enableSipUserAgent;
    private String sipUserAgent;
    private boolean useRport;
    private int tsx1xxRetransDelay;
    private boolean enableSipHeaderAllowOptions;
    private boolean enableSipHeaderAllowSubscribe;
    private boolean enableSipHeaderAllowNotify;
    private boolean autoDeclineCallsIfThereIsAlreadyACall;
    /**
     * Header name to header value, filled by storeQueryResults; a key that appears twice keeps the
     * value read last.
     */
    private Map<String, String> customSipHeadersForRegister;

    public CurrentSipSettings(SettingsAccessor accessor)
    {
        // The map must exist before storeQueryResults or resetToBasicDefaultValues calls clear()
        // on it, or those calls throw NullPointerException.
        customSipHeadersForRegister = new HashMap<String, String>();

        // Without a valid profile no paths are added or read, so the fields get the fixed
        // defaults.
        if (accessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            resetToBasicDefaultValues();
        }
        else
        {
            // constructor call with value query
            try
            {
                // The query collection filled by queryForSipSettings is turned into a result,
                // which storeQueryResults reads field by field.
                ProfileSettings.CurrentProfileSettingsResultCollection queryResult = new ProfileSettings.CurrentProfileSettingsResultCollection(queryForSipSettings(accessor, new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(accessor)), accessor);
                storeQueryResults(accessor, queryResult);
            }
            catch (Exceptions.SettingBaseException exception)
            {
                // storeQueryResults and queryForSipSettings catch their own settings errors, so an
                // error here comes from building the result; all fields then keep Java defaults
                // (0, false, null) and the header map stays empty.
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, exception);
            }
        }
    }

    /**
     * The result is expected to hold every path that queryForSipSettings adds, including the
     * indexed header paths.
     */
    public CurrentSipSettings(SettingsAccessor accessor, ProfileSettings.CurrentProfileSettingsResultCollection queryResult)
    {
        customSipHeadersForRegister = new HashMap<String, String>();
        storeQueryResults(accessor, queryResult);
    }

    private void storeQueryResults(SettingsAccessor accessor, ProfileSettings.CurrentProfileSettingsResultCollection queryResult)
    {
        // The profile check is repeated here, so a result passed to the second constructor is
        // ignored when there is no valid profile.
        if (accessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            resetToBasicDefaultValues();
        }
        else
        {
            try
            {
                // Fields are assigned in this order; if one read throws, the fields before it keep
                // their new values and the rest keep what they had, including the header map.
                this.sipPort = queryResult.getIntValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_PORT));
                this.enableSipUserAgent = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_USER_AGENT));
                this.sipUserAgent = queryResult.getStringValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_USER_AGENT));
                this.useRport = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_USE_RPORT));
                this.tsx1xxRetransDelay = queryResult.getIntValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_TSX_1XX_RETRANS_DELAY));
                this.enableSipHeaderAllowOptions = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_OPTIONS));
                this.enableSipHeaderAllowSubscribe = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_SUBSCRIBE));
                this.enableSipHeaderAllowNotify = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_NOTIFY));
                this.autoDeclineCallsIfThereIsAlreadyACall = queryResult.getBooleanValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_AUTO_DECLINE_CALLS_IF_THERE_IS_ALREADY_A_CALL));

                // Clearing first makes the map hold only the headers of this result.
                customSipHeadersForRegister.clear();
                // The count drives the indexed reads: a count of 2 reads key and value paths with
                // index 0 and 1. A count of zero or less leaves the map empty.
                int customSipHeaderForRegisterCount = queryResult.getIntValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADERS_FOR_REGISTER_COUNT));
                for (int i = 0; i < customSipHeaderForRegisterCount; i++)
                {
                    String key = queryResult.getStringValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_KEY, i));
                    String value = queryResult.getStringValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_VALUE, i));
                    customSipHeadersForRegister.put(key, value);
                }
            }
            catch (Exceptions.SettingBaseException exception)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, exception);
            }
        }
    }

    /**
     * Returns the same collection it was given, with the SIP paths added; on a settings error it
     * returns it with only the paths added before the failure.
     */
    public static ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryForSipSettings(SettingsAccessor accessor, ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryCollection)
    {
        try
        {
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_PORT));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_USER_AGENT));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_USER_AGENT));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_USE_RPORT));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_TSX_1XX_RETRANS_DELAY));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_OPTIONS));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_SUBSCRIBE));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_ENABLE_SIP_HEADER_ALLOW_NOTIFY));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_AUTO_DECLINE_CALLS_IF_THERE_IS_ALREADY_A_CALL));
            queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADERS_FOR_REGISTER_COUNT));

            // The count is read straight from the current profile rather than from a result,
            // because the indexed key and value paths must be known before the query runs.
            int customSipHeaderForRegisterCount = accessor.readCurrentProfileIntValue(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADERS_FOR_REGISTER_COUNT);
            for (int i = 0; i < customSipHeaderForRegisterCount; i++)
            {
                queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_KEY, i));
                queryCollection.addCurrentProfileSettingQueryForValue(accessor.getIndexedPath(SettingPaths.ProfileSettingPath.SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_VALUE, i));
            }
        }
        catch (Exceptions.SettingBaseException exception)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, exception);
        }

        return queryCollection;
    }

    /**
     * Used when there is no valid current profile; the header map is emptied in place rather than
     * replaced.
     */
    private void resetToBasicDefaultValues()
    {
        this.sipPort = SipTypes.DEFAULT_SIP_PORT;
        this.enableSipUserAgent = false;
        this.sipUserAgent = "";
        this.useRport = false;
        // Fixed fallback for the 1xx retransmission delay when no profile supplies one.
        this.tsx1xxRetransDelay = 300;
        this.enableSipHeaderAllowOptions = false;
        this.enableSipHeaderAllowSubscribe = false;
        this.enableSipHeaderAllowNotify = false;
        this.autoDeclineCallsIfThereIsAlreadyACall = false;
        this.customSipHeadersForRegister.clear();
    }

    public int getSipPort()
    {
        return sipPort;
    }

    public boolean getEnableSipUserAgent()
    {
        return enableSipUserAgent;
    }

    public String getSipUserAgent()
    {
        return sipUserAgent;
    }

    public boolean getUseRport()
    {
        return useRport;
    }

    public int getTsx1xxRetransDelay()
    {
        return tsx1xxRetransDelay;
    }

    public boolean getEnableSipHeaderAllowOptions()
    {
        return enableSipHeaderAllowOptions;
    }

    public boolean getEnableSipHeaderAllowSubscribe()
    {
        return enableSipHeaderAllowSubscribe;
    }

    public boolean getEnableSipHeaderAllowNotify()
    {
        return enableSipHeaderAllowNotify;
    }

    public boolean getAutoDeclineCallsIfThereIsAlreadyACall()
    {
        return autoDeclineCallsIfThereIsAlreadyACall;
    }

    /**
     * Returns the field's own map, not a copy, so changes made by a caller show up in this object.
     */
    public Map<String, String> getCustomSipHeadersForRegister()
    {
        return customSipHeadersForRegister;
    }
}
