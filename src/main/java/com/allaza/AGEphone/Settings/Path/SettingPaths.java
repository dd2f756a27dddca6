/*
 * Holds the canonical path strings for every setting, split into two enums (global settings under
 * "GlobalSettings/", per-profile settings under "Profile/"), and answers whether a given string
 * names a global setting. When the class loads, a static initializer fills a map keyed by each
 * GlobalSettingPath constant's toString() value. isGlobalSetting then tests a string against that
 * map and logs its verdict at verbose level. SettingsPath reads these constants through getPath()
 * and uses their ordinal() as cache keys, so the enums are the shared vocabulary between callers
 * and the settings accessor.
 */
package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashMap;
import java.util.Map;

public class SettingPaths
{
    /**
     * Tag passed to every ManagedLog call in this class, so its verbose messages can be filtered
     * together.
     */
    private static final String LOG_TAG = "SettingPaths";

    /**
     * Lookup table for isGlobalSetting. It is written only by the static initializer below and
     * only read afterwards, so its contents are fixed once the class is loaded.
     */
    private static Map<String, GlobalSettingPath> globalSettingPathsByStringMapping = new HashMap<String, GlobalSettingPath>();

    /**
     * Runs once at class load, before any call to isGlobalSetting can happen, so the map is never
     * seen half-filled by a caller of this class.
     */
    static
    {
        // Walks the constants in declaration order; enum constant names are unique, so no put here
        // overwrites an earlier one and the map ends with one entry per constant.
        for (GlobalSettingPath globalSettingPath : GlobalSettingPath.values())
        {
            globalSettingPathsByStringMapping.put(globalSettingPath.toString(), globalSettingPath);
        }
    }

    /**
     * Returns true only when the map holds the exact string as a key; any other input, including
     * null (HashMap accepts a null lookup and reports it absent), is treated as a profile setting.
     * There is no third outcome, so callers get a two-way split with no "unknown" case.
     */
    public static boolean isGlobalSetting(String path)
    {
        boolean result;
        if (globalSettingPathsByStringMapping.containsKey(path))
        {
            // Logged on every call at verbose level, so a hot caller produces one log line per
            // lookup in each branch.
            ManagedLog.v(LOG_TAG, "%s is a global setting.", path);
            result = true;
        }
        else
        {
            ManagedLog.v(LOG_TAG, "%s is a profile setting.", path);
            result = false;
        }

        return result;
    }

    /**
     * Global setting paths, each a fixed string under "GlobalSettings/" with its own group segment
     * (RemoteWakeup, Network, Media, General) or none. getPath() hands this string to the settings
     * accessor. ordinal() is the key in SettingsPath's global cache, so each constant owns exactly
     * one cache slot there.
     */
    public static enum GlobalSettingPath
    {
        CURRENT_PROFILE("GlobalSettings/CurrentProfile"),
        VOLUME_SPEAKER("GlobalSettings/VolumeSpeaker"),
        VOLUME_MICROPHONE("GlobalSettings/VolumeMicrophone"),
        READY_MODE("GlobalSettings/ReadyMode"),
        // Remote Wakeup
        REGISTRATION_ID("GlobalSettings/RemoteWakeup/RegistrationId"),
        /**
         * The string passed on is the path text, not the constant name; renaming a constant leaves
         * lookups unchanged, but editing the path text changes what the accessor is asked for.
         */
        SENDER_ID("GlobalSettings/RemoteWakeup/SenderId"),
        // Network
        NETWORK_KEEP_ALIVE_TYPE("GlobalSettings/Network/KeepAliveType"),
        // Media
        MEDIA_AUDIO_ENGINE("GlobalSettings/Media/AudioEngine"),
        MEDIA_AUDIO_MANAGER_MODE("GlobalSettings/Media/AudioManagerMode"),
        MEDIA_AUDIO_SOURCE("GlobalSettings/Media/AudioSource"),
        MEDIA_AUDIO_SOURCE_FOR_OPENSL("GlobalSettings/Media/AudioSourceForOpenSl"),
        MEDIA_AUDIO_STREAM("GlobalSettings/Media/AudioStream"),
        MEDIA_SAMPLE_RATE("GlobalSettings/Media/SampleRate"),
        MEDIA_AUDIO_ENCODING("GlobalSettings/Media/AudioEncoding"),
        MEDIA_FRAME_LENGTH_IN_MS("GlobalSettings/Media/FrameLengthInMs"),
        MEDIA_CODEC_GENERAL_QUALITY("GlobalSettings/Media/Codec/GeneralQuality"),
        MEDIA_CODEC_SPEEX_QUALITY("GlobalSettings/Media/Codec/SpeexQuality"),
        MEDIA_CODEC_SPEEX_COMPLEXITY("GlobalSettings/Media/Codec/SpeexComplexity"),
        /**
         * The path text spells "Cancelation" while the constant says CANCELLATION. Only the path
         * text reaches the accessor, so that spelling is the one that must match, together with
         * the tail-length entry below.
         */
        MEDIA_ECHO_CANCELLATION_TYPE("GlobalSettings/Media/EchoCancelationType"),
        MEDIA_ECHO_CANCELLATION_TAIL_LENGTH("GlobalSettings/Media/EchoCancelationTailLength"),
        MEDIA_DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING("GlobalSettings/Media/DisableSoundDeviceForSpeakerRouting"),
        MEDIA_PLAY_KNOCKING_SOUND("GlobalSettings/Media/PlayKnockingSound"),
        MEDIA_BUSY_TONE_STYLE("GlobalSettings/Media/BusyToneStyle"),
        MEDIA_RECORDER_TYPE("GlobalSettings/Media/RecorderType"),
        // General
        GENERAL_AUTOSTART_SERVICE_ON_BOOT("GlobalSettings/General/AutostartServiceOnBoot"),
        GENERAL_USE_WAKE_LOCK("GlobalSettings/General/UseWakeLock"),
        GENERAL_USE_WIFI_LOCK("GlobalSettings/General/UseWifiLock"),
        GENERAL_USE_WAKE_LOCK_FOR_CALL_ENVIRONMENT("GlobalSettings/General/UseWakeLockForCallEnvironment"),
        GENERAL_USE_WIFI_LOCK_FOR_CALL_ENVIRONMENT("GlobalSettings/General/UseWifiLockForCallEnvironment"),
        GENERAL_USER_CONVERSATION_COUNT_LIMIT("GlobalSettings/General/UserConversationCountLimit"),
        GENERAL_WAKELOCK_TYPE_FOR_CRITICAL_OPERATIONS("GlobalSettings/General/WakelockTypeForCriticalOperations"),
        GENERAL_ADDITIONAL_OS_WAKELOCK_TYPE("GlobalSettings/General/AdditionalOsWakelockType"),
        GENERAL_CALL_HANDLING_ON_LEGACY_CALL_RINGING("GlobalSettings/General/CallHandlingOnLegacyCallRinging"),
        GENERAL_CALL_HANDLING_ON_LEGACY_CALL_CONNECTED("GlobalSettings/General/CallHandlingOnLegacyCallConnected"),
        GENERAL_PERFORMANCE_MODE("GlobalSettings/General/PerformanceMode"),
        GENERAL_TRANSITION_ON_CALL("GlobalSettings/General/TransitionOnCall"),
        GENERAL_HIDE_MISSED_CALL_NOTIFICATIONS("GlobalSettings/General/HideMissedCallNotifications"),
        GENERAL_RINGING_TIMEOUT_IN_SECONDS("GlobalSettings/General/RingingTimeoutInSeconds"),
        GENERAL_FILE_PATH("GlobalSettings/General/FilePath"),
        GENERAL_FILE_SIZE_LIMIT("GlobalSettings/General/FileSizeLimit"),
        GENERAL_FILE_AGE_LIMIT("GlobalSettings/General/FileAgeLimit"),
        GENERAL_VIBRATION_ON_INCOMING_CALL("GlobalSettings/General/VibrationOnIncomingCall"),
        GENERAL_ADDRESS_BOOK_MODE("GlobalSettings/General/AddressBookMode"),
        GENERAL_BACKGROUND_TYPE("GlobalSettings/General/BackgroundType"),
        GENERAL_USE_ERROR_ASSISTANT("GlobalSettings/General/UseErrorAssistant"),
        GENERAL_DISPLAY_ORIENTATION("GlobalSettings/General/DisplayOrientation"),
        // Miscellaneous
        CURRENT_LOCATION_ISO_CODE("GlobalSettings/CurrentLocationISOCode"),
        AUTOMATICALLY_UPDATE_CURRENT_LOCATION("GlobalSettings/AutomaticallyUpdateCurrentLocation");

        /**
         * Set once by the constructor; no method here changes it afterwards.
         */
        private String path;

        /**
         * Enum constructors are implicitly private, so the constants listed above are the only
         * instances that can exist.
         */
        private GlobalSettingPath(String path)
        {
            this.path = path;
        }

        /**
         * Returns the slash-separated path text given to this constant, e.g.
         * "GlobalSettings/Media/SampleRate" for MEDIA_SAMPLE_RATE.
         */
        public String getPath()
        {
            return path;
        }
    }

    /**
     * Per-profile setting paths under "Profile/". Plain entries name one value. Entries with a "*"
     * segment stand for one element of a list, and their "Count" siblings name that list's size.
     * Entries containing "%d" are Java format patterns that need an index filled in before use.
     * ordinal() keys SettingsPath's profile cache, separate from the global one.
     */
    public static enum ProfileSettingPath
    {
        // Account
        ACCOUNT_DOMAIN("Profile/Account/Domain"),
        ACCOUNT_PROXY("Profile/Account/Proxy"),
        ACCOUNT_REGISTRAR("Profile/Account/Registrar"),
        ACCOUNT_USER_ID("Profile/Account/UserId"),
        ACCOUNT_DISPLAY_NAME("Profile/Account/DisplayName"),
        ACCOUNT_AUTHENTICATION_ID("Profile/Account/AuthenticationId"),
        ACCOUNT_PASSWORD("Profile/Account/Password"),
        ACCOUNT_DO_REGISTER("Profile/Account/DoRegister"),
        ACCOUNT_REGISTER_EXPIRES("Profile/Account/RegisterExpires"),
        ACCOUNT_USE_SESSION_EXPIRES("Profile/Account/UseSessionExpires"),
        /**
         * The leaf here is "SessionExpiresValue", not "SessionExpires"; the path text is what gets
         * resolved, so go by it rather than the constant name.
         */
        ACCOUNT_SESSION_EXPIRES("Profile/Account/SessionExpiresValue"),
        ACCOUNT_HOLD_TYPE("Profile/Account/HoldType"),
        ACCOUNT_TRANSPORT_TYPE("Profile/Account/TransportType"),
        ACCOUNT_CONTACT_REWRITE_TYPE("Profile/Account/ContactRewriteType"),
        ACCOUNT_CONTACT_REWRITE_METHOD("Profile/Account/ContactRewriteMethod"),
        ACCOUNT_PRIVACY_TYPE("Profile/Account/PrivacyType"),
        ACCOUNT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER("Profile/Account/EnableRandomUserInfoInContactHeader"),
        ACCOUNT_DECLINE_CALL_IF_CALL_HAS_VIDEO("Profile/Account/DeclineCallIfCallHasVideo"),
        ACCOUNT_ENABLE_BANDWIDTH_INFO_IN_SDP_MEDIA("Profile/Account/EnableBandwidthInfoInSdpMedia"),
        ACCOUNT_ENABLE_MULTIPLE_STREAMS_IN_SDP_MEDIA("Profile/Account/EnableMultipleStreamsInSdpMedia"),
        ACCOUNT_ENABLE_RFC_5626_OUTBOUND("Profile/Account/EnableRfc5626Outbound"),
        ACCOUNT_USE_EXTENSION_DIGIT_COUNT("Profile/Account/UseExtensionDigitCount"),
        ACCOUNT_EXTENSION_DIGIT_COUNT("Profile/Account/ExtensionDigitCount"),
        ACCOUNT_USE_EXTERNAL_ADDRESS_PREFIX("Profile/Account/UseExternalAddressPrefix"),
        ACCOUNT_EXTERNAL_ADDRESS_PREFIX("Profile/Account/ExternalAddressPrefix"),
        ACCOUNT_USER_PREFIX("Profile/Account/UserPrefix"),
        ACCOUNT_USE_REMOTE_WAKEUP("Profile/Account/UseRemoteWakeup"),
        ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS("Profile/Account/RemoteWakeupApplicationServerAddress"),
        ACCOUNT_IS_ENABLE("Profile/Account/IsEnable"),
        // Network
        NETWORK_PREFERRED_USE_MOBILE_NETWORK("Profile/Network/Preferred/UseMobileNetwork"),
        NETWORK_PREFERRED_USE_WIFI_NETWORK("Profile/Network/Preferred/UseWifiNetwork"),
        NETWORK_PREFERRED_USE_SPECIFIC_WIFI_ACCESS_POINTS("Profile/Network/Preferred/UseSpecificWifiAccessPoints"),
        NETWORK_PREFERRED_SPECIFIC_WIFI_ACCESS_POINTS_LIST("Profile/Network/Preferred/SpecificWifiAccessPoints"),
        /**
         * The "*" segment stands for any one list element, while the next constant's "Count" leaf
         * sits beside the elements under the same parent path.
         */
        NETWORK_PREFERRED_SPECIFIC_WIFI_ACCESS_POINTS_LIST_ENTRY("Profile/Network/Preferred/SpecificWifiAccessPoints/*"),
        NETWORK_PREFERRED_SPECIFIC_WIFI_ACCESS_POINTS_LIST_COUNT("Profile/Network/Preferred/SpecificWifiAccessPoints/Count"),
        NETWORK_PREFERRED_SWITCH_TO_PROFILE_WHEN_ENTERING_PREFERRED_NETWORK("Profile/Network/Preferred/SwitchToProfileWhenEnteringPreferredNetwork"),
        NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK("Profile/Network/Preferred/RegisterAccountOnlyInPreferredNetwork"),
        NETWORK_USE_STUN("Profile/Network/UseStun"),
        NETWORK_USE_PRIMARY_STUN_SERVER("Profile/Network/UsePrimaryStunServer"),
        NETWORK_PRIMARY_STUN_SERVER("Profile/Network/PrimaryStunServerValue"),
        NETWORK_USE_SECONDARY_STUN_SERVER("Profile/Network/UseSecondaryStunServer"),
        NETWORK_SECONDARY_STUN_SERVER("Profile/Network/SecondaryStunServerValue"),
        NETWORK_USE_KEEP_ALIVE_WIFI("Profile/Network/UseKeepAliveWifi"),
        NETWORK_USE_KEEP_ALIVE_MOBILE("Profile/Network/UseKeepAliveMobile"),
        NETWORK_KEEP_ALIVE_INTERVAL_WIFI("Profile/Network/KeepAliveIntervalWifi"),
        NETWORK_KEEP_ALIVE_INTERVAL_MOBILE("Profile/Network/KeepAliveIntervalMobile"),
        NETWORK_USE_TURN("Profile/Network/UseTurn"),
        NETWORK_TURN_DOMAIN("Profile/Network/TurnDomain"),
        NETWORK_TURN_REALM("Profile/Network/TurnRealm"),
        NETWORK_TURN_USER("Profile/Network/TurnUser"),
        NETWORK_TURN_PASSWORD("Profile/Network/TurnPassword"),
        NETWORK_USE_ICE("Profile/Network/UseIce"),
        // SIP
        SIP_PORT("Profile/Sip/Port"),
        SIP_ENABLE_USER_AGENT("Profile/Sip/EnableUserAgent"),
        SIP_USER_AGENT("Profile/Sip/UserAgent"),
        /**
         * The constant says USE_RPORT but the path leaf is "EnableRport"; only the leaf is looked
         * up.
         */
        SIP_USE_RPORT("Profile/Sip/EnableRport"),
        SIP_TSX_1XX_RETRANS_DELAY("Profile/Sip/Tsx1xxRetransDelay"),
        SIP_ENABLE_SIP_HEADER_ALLOW_OPTIONS("Profile/Sip/EnableSipHeaderAllowOptions"),
        SIP_ENABLE_SIP_HEADER_ALLOW_SUBSCRIBE("Profile/Sip/EnableSipHeaderAllowSubscribe"),
        SIP_ENABLE_SIP_HEADER_ALLOW_NOTIFY("Profile/Sip/EnableSipHeaderAllowNotify"),
        SIP_AUTO_DECLINE_CALLS_IF_THERE_IS_ALREADY_A_CALL("Profile/Sip/AutoDeclineCallsIfThereIsAlreadyACall"),
        SIP_CUSTOM_SIP_HEADERS_FOR_REGISTER_COUNT("Profile/Sip/CustomSipHeadersForRegister/Count"),
        /**
         * Key and value each sit below a "*" element, so one custom header is a pair of leaves
         * under the same list element. The Count entry above gives the number of such elements.
         */
        SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_KEY("Profile/Sip/CustomSipHeadersForRegister/*/Key"),
        SIP_CUSTOM_SIP_HEADER_FOR_REGISTER_VALUE("Profile/Sip/CustomSipHeadersForRegister/*/Value"),
        // Media
        MEDIA_DTMF_TYPE("Profile/Media/DtmfType"),
        /**
         * Path abbreviates to "UseVad" while the constant spells the name out.
         */
        MEDIA_USE_VOICE_ACTIVITY_DETECTION("Profile/Media/UseVad"),
        MEDIA_PTIME("Profile/Media/Ptime"),
        MEDIA_ADD_RTPMAP_FOR_STATIC_PAYLOAD_TYPE("Profile/Media/AddRtpmapForStaticPayloadType"),
        MEDIA_WIFI_CODEC_COUNT("Profile/Media/Codecs/Wifi/Count"),
        MEDIA_WIFI_CODEC_LIST_ENTRY("Profile/Media/Codecs/Wifi/*"),
        /**
         * A format pattern rather than a concrete path: String.format with the integer 2 turns
         * "Profile/Media/Codecs/Wifi/%d" into "Profile/Media/Codecs/Wifi/2". The same applies to
         * the ThreeG pattern below.
         */
        MEDIA_WIFI_CODEC_NAME_FORMAT_STRING("Profile/Media/Codecs/Wifi/%d"),
        MEDIA_3G_CODEC_COUNT("Profile/Media/Codecs/ThreeG/Count"),
        MEDIA_3G_CODEC_LIST_ENTRY("Profile/Media/Codecs/ThreeG/*"),
        MEDIA_3G_CODEC_NAME_FORMAT_STRING("Profile/Media/Codecs/ThreeG/%d"),
        TRANSLATION_MEDIA_CODEC_LIST("@string/codecs"),
        MEDIA_JITTER_BUFFER_SIZE("Profile/Media/JitterBufferSize"),
        MEDIA_JITTER_BUFFER_SIZE_THREE_G("Profile/Media/JitterBufferSizeThreeG"),
        MEDIA_SECURE_VOIP_TYPE("Profile/Media/SecureVoipType"),
        MEDIA_ALLOW_SENDONLY_FOR_HOLD("Profile/Media/AllowSendonlyForHold"),
        // General
        GENERAL_DIAL_WITH_AGEPHONE("Profile/General/DialWithAgephone"),
        GENERAL_PICKUP_NUMBER("Profile/General/PickupNumber"),
        GENERAL_CALL_HISTORY_MODE("Profile/General/CallHistoryMode"),
        GENERAL_DENY_DISPLAY_USER_ID("Profile/General/DenyDisplayUserId"),
        GENERAL_DENY_DISPLAY_DOMAIN("Profile/General/DenyDisplayDomain"),
        GENERAL_AUTO_RECORD_ALL_CALLS("Profile/General/AutoRecordAllCalls"),
        GENERAL_RINGTONE_URI_STRING("Profile/General/RingtoneUriString"),
        // Park
        PARK_OPERATION_MODE("Profile/Park/OperationMode"),
        /**
         * Same list layout as the access-point and codec lists: "*" elements plus a "Count" leaf
         * beside them.
         */
        PARK_SLOT_LIST_ENTRY("Profile/Park/ParkSlots/*"),
        PARK_SLOT_COUNT("Profile/Park/ParkSlots/Count"),
        PARK_UNPARK_SPECIAL_NUMBER("Profile/Park/UnparkSpecialNumber"),
        PARK_PARK_SPECIAL_NUMBER("Profile/Park/ParkSpecialNumber"),
        // Dialing Rules
        DIALING_RULES_COUNT("Profile/DialingRules/Count"),
        /**
         * Every dialing-rule field sits under one "*" element. The condition subfolders
         * (DigitCount, StringComparison, RegularExpression) are separate leaves under that
         * element, and ConditionType sits beside them.
         */
        DIALING_RULES_DIALING_RULE_NAME("Profile/DialingRules/*/Name"),
        DIALING_RULES_DIALING_RULE_RINGTONE_URI("Profile/DialingRules/*/RingtoneUri"),
        DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE("Profile/DialingRules/*/AutoAnswerMode"),
        DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR("Profile/DialingRules/*/DialBehavior"),
        DIALING_RULES_DIALING_RULE_CONDITION_TYPE("Profile/DialingRules/*/ConditionType"),
        DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR("Profile/DialingRules/*/DigitCountCondition/Operator"),
        DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT("Profile/DialingRules/*/DigitCountCondition/DigitCount"),
        DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR("Profile/DialingRules/*/StringComparisonCondition/Operator"),
        DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE("Profile/DialingRules/*/StringComparisonCondition/StringToCompare"),
        DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION("Profile/DialingRules/*/RegularExpressionCondition/RegularExpression"),
        // NTT Specific
        NTT_SPECIFIC_ENABLE_RATE_COMPARE("Profile/NTTSpecific/EnableRateCompare"),
        NTT_SPECIFIC_ALREADY_INITIALIZED("Profile/NTTSpecific/AlreadyInitialized"),
        NTT_SPECIFIC_CARRIER_PLAN("Profile/NTTSpecific/CarrierPlan"),
        // SR60VN Specific
        SR60VN_SPECIFIC_USER_LINK("Profile/SR60VNSpecific/UserLink"),
        SR60VN_SPECIFIC_SP_VMAIL("Profile/SR60VNSpecific/SpVmail"),
        SR60VN_SPECIFIC_SP_VMAIL_PLAY("Profile/SR60VNSpecific/SpVmailPlay"),
        SR60VN_SPECIFIC_SP_FORWARD("Profile/SR60VNSpecific/SpForward"),
        SR60VN_SPECIFIC_SP_DAYNIGHT("Profile/SR60VNSpecific/SpDaynight");

        /**
         * Set once by the constructor, mirroring GlobalSettingPath.
         */
        private String path;

        private ProfileSettingPath(String path)
        {
            this.path = path;
        }

        /**
         * Returns the raw path text, which may still contain "*" or "%d" for list and pattern
         * entries.
         */
        public String getPath()
        {
            return path;
        }
    }
}
