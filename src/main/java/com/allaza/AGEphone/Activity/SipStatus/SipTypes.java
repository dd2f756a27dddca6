/*
 * Central catalogue of SIP call constants, default configuration values and enum types whose
 * values are stored either as integer codes or as constant names. Most enums wrap an int code and
 * share one pattern: toInt writes the code, fromInt reads a code back, and safeValueOf reads a
 * constant name; wherever these readers exist they log a warning through ManagedLog and return the
 * enum's DEFAULT_VALUE instead of throwing or returning null. Some enums also keep a Guava BiMap
 * that pairs each constant with a spinner position, so a UI index and a stored code can differ.
 * Nothing here holds per-instance state, and PerformanceMode alone reads a stored setting.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * A class that provides constants and enumeration definitions for SIP handling.
 */
public class SipTypes {
    /**
     * Invalid ID
     */
    public static final int INVALID_ID = -1;

    /* Call ID value that unmutes the sound of all calls. */
    public static final int SIP_MANAGER_UNMUTE_SOUND_FOR_ALL_CALLS = -3;
    /* Call ID value that mutes the sound of all calls. */
    public static final int SIP_MANAGER_MUTE_SOUND_FOR_ALL_CALLS = -2;

    /* The hold ID to pass to the hold call function.*/
    public static final int HOLD_ALL_ID = -2;
    /* The unhold ID to pass to the unhold call function. */
    public static final int ID_FOR_UNHOLD = 1;
    /* The local hold ID to pass to the local hold call function. */
    public static final int ID_FOR_LOCAL_HOLD = 2;
    /* The remote hold ID to pass to the remote hold call function. */
    public static final int ID_FOR_REMOTE_HOLD = 3;

    /**
     * Raw numeric error codes kept as plain ints, not as an enum, so no lookup, validation or
     * default fallback applies when they are compared against a reported value.
     */
    public static final int SIP_MANAGER_ERROR_CODE_INVALID_URI = 171039;
    public static final int SIP_MANAGER_ERROR_CODE_EINVALIDOP = 70013;
    public static final int SIP_MANAGER_ERROR_CODE_DTMF_2833_UNSUPPORTED_BY_REMOTE = 220107;

    /**
     * Zero is the success status, and the same value is used by CALL_STATE_NULL, CALL_ROLE_CLIENT
     * and SIP_CALL_HOLD_TYPE_RFC3264, so a bare 0 doesn't tell which of these groups it came from.
     */
    public static final int STATUS_SUCCESS = 0;

    // call states
    public static final int CALL_STATE_NULL = 0;
    /**
     * The state codes rise in lifecycle order, from NULL at 0 to DISCONNECTED at 6, with no gaps
     * between them.
     */
    public static final int CALL_STATE_CALLING = 1; // After INVITE is sent
    public static final int CALL_STATE_INCOMING = 2; // After INVITE is received.
    public static final int CALL_STATE_EARLY = 3; // After response with To tag.
    public static final int CALL_STATE_CONNECTING = 4; // After 2xx is sent/received.
    public static final int CALL_STATE_CONFIRMED = 5; // After ACK is sent/received.
    public static final int CALL_STATE_DISCONNECTED = 6; // Session is terminated.

    // call role
    public static final int CALL_ROLE_CLIENT = 0;
    /**
     * Only two role codes exist; any int other than 0 or 1 matches neither constant.
     */
    public static final int CALL_ROLE_SERVER = 1;

    // call hold type
    public static final int SIP_CALL_HOLD_TYPE_RFC3264 = 0;
    /**
     * These int codes number the two hold styles opposite to the HoldType enum further down, where
     * RFC2543 is 0 and RFC3264 is 1, so a raw int must never be passed between the two without
     * mapping by name.
     */
    public static final int SIP_CALL_HOLD_TYPE_RFC2543 = 1;

    // account state
    public static final int ACCOUNT_STATE_REGISTERED = 200;

    // sip status codes
    public static final int SIP_RESPONSE_CODE_OK = 200;
    /**
     * Standard SIP final response codes; ACCOUNT_STATE_REGISTERED above uses 200, the same value
     * as SIP_RESPONSE_CODE_OK.
     */
    public static final int SIP_RESPONSE_CODE_BUSY = 486;
    public static final int SIP_RESPONSE_CODE_DECLINE = 603;

    /**
     * Kept apart from the busy and decline codes; 500 is a server-side failure code, not a user
     * rejection.
     */
    public static final int SIP_RESPONSE_CODE_INTERNAL_ERROR = 500;

    // default values
    public static final int DEFAULT_SIP_PORT = 5060;
    /**
     * The unit is given in the name; the register and session expiry defaults below carry no unit
     * in their names.
     */
    public static final int DEFAULT_SIP_TIMEOUT_IN_SECONDS = 30;
    public static final int DEFAULT_REGISTER_EXPIRES = 3600;
    public static final int DEFAULT_SESSION_EXPIRES = 300;
    public static final int DEFAULT_TSX_1XX_RETRANS_DELAY = 0;
    /**
     * The flag defaults to true, so DEFAULT_SESSION_EXPIRES of 300 applies unless a setting turns
     * the feature off.
     */
    public static final boolean DEFAULT_USE_SESSION_EXPIRES = true;
    /**
     * The flag is off by default, which is why the matching digit count below can default to 0.
     */
    public static final boolean DEFAULT_USE_EXTENSION_DIGIT_COUNT = false;
    public static final int DEFAULT_EXTENSION_DIGIT_COUNT = 0;
    /**
     * Like the digit count, the prefix default only matters when its flag is switched on, and the
     * flag defaults to false.
     */
    public static final boolean DEFAULT_USE_EXTERNAL_ADDRESS_PREFIX = false;
    public static final String DEFAULT_EXTERNAL_ADDRESS_PREFIX = "";
    public static final boolean DEFAULT_DECLINE_CALL_IF_CALL_HAS_VIDEO = false;
    /**
     * DSCP_000000 is the first constant of DscpType, the one the enum's own comment marks as
     * default forwarding.
     */
    public static final DscpType DEFAULT_DSCP_TYPE = DscpType.DSCP_000000;
    public static final boolean DEFAULT_ENABLE_SIP_HEADER_USER_AGENT = true;
    public static final boolean DEFAULT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER = false;
    public static final boolean DEFAULT_USE_SPECIAL_TREATMENT_FOR_NUMBER_PREFIX_0 = false;

    /**
     * Unlike most enums here, DscpType has no integer field and no fromInt or safeValueOf, so its
     * values are identified only by name and by ordinal; the digits in each name are the six DSCP
     * bits spelled out in the trailing comments.
     */
    public enum DscpType {
        DSCP_000000,		// Standard/Default Forwarding (DF) | DSCP: 0 0 0 000
        DSCP_001010,		// Assured Forwarding 11 (AF11) 	| DSCP: 0 0 1 010
        DSCP_001100,		// Assured Forwarding 12 (AF12) 	| DSCP: 0 0 1 100
        DSCP_001110,		// Assured Forwarding 13 (AF13) 	| DSCP: 0 0 1 110
        DSCP_010010,		// Assured Forwarding 21 (AF21) 	| DSCP: 0 1 0 010
        DSCP_010100,		// Assured Forwarding 22 (AF22) 	| DSCP: 0 1 0 100
        DSCP_010110,		// Assured Forwarding 23 (AF23) 	| DSCP: 0 1 0 110
        DSCP_011010,		// Assured Forwarding 31 (AF31) 	| DSCP: 0 1 1 010
        DSCP_011100,		// Assured Forwarding 32 (AF32) 	| DSCP: 0 1 1 100
        DSCP_011110,		// Assured Forwarding 33 (AF33) 	| DSCP: 0 1 1 110
        DSCP_100010,		// Assured Forwarding 41 (AF41) 	| DSCP: 1 0 0 010
        DSCP_100100,		// Assured Forwarding 42 (AF42) 	| DSCP: 1 0 0 100
        DSCP_100110,		// Assured Forwarding 43 (AF43) 	| DSCP: 1 0 0 110
        DSCP_001000,		// Class Selector 1 (CS1) 			| DSCP: 0 0 1 000
        DSCP_010000,		// Class Selector 2 (CS2) 			| DSCP: 0 1 0 000
        DSCP_011000,		// Class Selector 3 (CS3) 			| DSCP: 0 1 1 000
        DSCP_100000,		// Class Selector 4 (CS4) 			| DSCP: 1 0 0 000
        DSCP_101000,		// Class Selector 5 (CS5) 			| DSCP: 1 0 1 000
        DSCP_110000,		// Class Selector 6 (CS6) 			| DSCP: 1 1 0 000
        DSCP_111000,		// Class Selector 7 (CS7) 			| DSCP: 1 1 1 000
        /**
         * Declaration order is not numeric bit order: expedited forwarding comes last with ordinal
         * 20 even though its bits sit between CS5 and CS6, so ordinal() cannot be used to compare
         * DSCP priority.
         */
        DSCP_101110		    // Expedited Forwarding (EF) 		| DSCP: 1 0 1 110
    }

    /**
     * Each constant carries a fixed int code, NONE 0, GLOBAL 1 and LOCAL 2, that toInt exposes and
     * fromInt parses back.
     */
    public enum ContactRewriteType {
        NONE(0),
        GLOBAL(1),
        LOCAL(2);

        /**
         * The fallback is GLOBAL, not NONE, so any unreadable stored value turns contact rewriting
         * on in its global form.
         */
        public static final ContactRewriteType DEFAULT_VALUE = GLOBAL;

        private static final String LOG_TAG = "ContactRewriteType";

        /**
         * Final and set once in the constructor, so a constant's code can never change after class
         * loading.
         */
        private final int intValue;

        ContactRewriteType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(PrivacyType data) {
            return data.toInt();
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches;
         * codes are unique, so at most one can match. Example: fromInt(2) returns LOCAL, while
         * fromInt(7) finds nothing, logs a warning and returns GLOBAL, never null.
         */
        public static ContactRewriteType fromInt(int intValue) {
            for (ContactRewriteType type : SipTypes.ContactRewriteType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            // The warning is the only sign of bad input, since the caller receives an ordinary
            // constant either way.
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Enum.valueOf matches the exact constant name, not the numeric code: safeValueOf("LOCAL")
         * returns LOCAL, but safeValueOf("2") fails and yields GLOBAL. Case matters, so "local"
         * fails too.
         */
        public static ContactRewriteType safeValueOf(String intValueAsString) {
            ContactRewriteType streamValue = DEFAULT_VALUE;
            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null; the broad catch handles both, leaving the preset
                // default in place.
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes start at 1 rather than 0, so fromInt(0) matches nothing and falls back to
     * SINGLE_REQUEST.
     */
    public enum ContactRewriteMethod {
        MULTIPLE_REQUESTS(1),
        SINGLE_REQUEST(2);

        /**
         * This default is private, unlike the public DEFAULT_VALUE of the other enums, so code
         * outside this enum cannot refer to it.
         */
        private static final ContactRewriteMethod DEFAULT_VALUE = SINGLE_REQUEST;
        private static final String LOG_TAG = "ContactRewriteType";

        private final int intValue;

        ContactRewriteMethod (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(ContactRewriteMethod data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns MULTIPLE_REQUESTS; fromInt(3) logs a warning and returns
         * SINGLE_REQUEST.
         */
        public static ContactRewriteMethod fromInt(int intValue) {
            for (ContactRewriteMethod type : SipTypes.ContactRewriteMethod.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Accepts only the names MULTIPLE_REQUESTS and SINGLE_REQUEST; anything else, including
         * null, returns SINGLE_REQUEST after a warning.
         */
        public static ContactRewriteMethod safeValueOf(String intValueAsString) {
            ContactRewriteMethod streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * NOT_USED (0) and NONE (1) are distinct values: reading code 1 yields NONE, while only 0 or
     * an invalid code yields NOT_USED.
     */
    public enum PrivacyType {
        NOT_USED(0),
        NONE(1),
        ID(2);

        public static final PrivacyType DEFAULT_VALUE = NOT_USED;

        private static final String LOG_TAG = "PrivacyType";

        private final int intValue;

        PrivacyType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(PrivacyType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(2) returns ID; fromInt(-1) logs a warning and returns NOT_USED, so bad
         * input is treated as if privacy were unused.
         */
        public static PrivacyType fromInt(int intValue) {
            for (PrivacyType type : SipTypes.PrivacyType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static PrivacyType safeValueOf(String intValueAsString) {
            PrivacyType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes are 0 and 2 with no 1 defined, so fromInt(1) does not match GOOGLE; it logs a warning
     * and returns DISABLED.
     */
    public enum PushNotificationType {
        DISABLED(0),
        GOOGLE(2);

        /**
         * An invalid code or name therefore leaves push notifications disabled rather than
         * enabled.
         */
        public static final PushNotificationType DEFAULT_VALUE = DISABLED;

        private static final String LOG_TAG = "PushNotificationType";

        private final int intValue;

        PushNotificationType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(PrivacyType data) {
            return data.toInt();
        }

        public static PushNotificationType fromInt(int intValue) {
            for (PushNotificationType type : SipTypes.PushNotificationType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Only the names DISABLED and GOOGLE parse; a stored code such as "2" is not a name and
         * falls back to DISABLED.
         */
        public static PushNotificationType safeValueOf(String intValueAsString) {
            PushNotificationType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * The two routes use codes 0 and 1, matching their declaration order.
     */
    public enum SpeakerRoute {
        INTERNAL(0), // Using small internal speakers for playback
        EXTERNAL(1); // Using big external speakers for playback

        public static final SpeakerRoute DEFAULT_VALUE = INTERNAL;

        private static final String LOG_TAG = "SpeakerRoute";

        private final int intValue;

        SpeakerRoute (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(SpeakerRoute data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns EXTERNAL; any other value except 0 logs a warning and
         * returns INTERNAL.
         */
        public static SpeakerRoute fromInt(int intValue) {
            for (SpeakerRoute type : SipTypes.SpeakerRoute.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static SpeakerRoute safeValueOf(String intValueAsString) {
            SpeakerRoute streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * The codes 0, 2 and 3 are passed on as the integer mode values the existing comment refers
     * to, so they must not be renumbered; spinner positions are kept separately in
     * spinnerIndexMapping.
     */
    public enum AudioManagerMode {
        //Requires constants that are the same as the native Android ones! Otherwise the changes will not work correctly!
        MODE_NORMAL(0),
        MODE_IN_CALL(2),
        MODE_IN_COMMUNICATION(3);

        public static final AudioManagerMode DEFAULT_VALUE = MODE_NORMAL;

        private static final String LOG_TAG = "AudioManagerMode";

        /**
         * A bidirectional map from each constant to its position in a selection list; the inverse
         * view answers the reverse lookup without a second map. HashBiMap.put throws
         * IllegalArgumentException if a position is already bound to another constant, so
         * positions must stay unique.
         */
        private static final BiMap<AudioManagerMode, Integer> spinnerIndexMapping = HashBiMap.create();

        static {
            // Runs after all constants exist, since enum constants are initialised before the
            // enum's static blocks; positions 0, 1 and 2 differ from the codes 0, 2 and 3.
            spinnerIndexMapping.put(MODE_NORMAL, 0);
            spinnerIndexMapping.put(MODE_IN_CALL, 1);
            spinnerIndexMapping.put(MODE_IN_COMMUNICATION, 2);
        }

        private final int intValue;

        AudioManagerMode (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioManagerMode data) {
            return data.toInt();
        }

        /**
         * Works on the integer code, not the spinner position. Example: fromInt(2) returns
         * MODE_IN_CALL, but fromInt(1) matches nothing and returns MODE_NORMAL with a warning.
         */
        public static AudioManagerMode fromInt(int intValue) {
            for (AudioManagerMode type : SipTypes.AudioManagerMode.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioManagerMode safeValueOf(String intValueAsString) {
            AudioManagerMode streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }

        /**
         * Example: MODE_IN_COMMUNICATION returns 2 although its code is 3. The null branch is
         * reached only if a constant has no entry in the map; it then returns position 0.
         */
        public int getSpinnerIndex() {
            Integer result = spinnerIndexMapping.get(this);
            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default index.");
                result = 0;
            }

            return result;
        }

        /**
         * Looks the position up in the inverse view. Example: fromSpinnerIndex(1) returns
         * MODE_IN_CALL, whereas fromInt(1) would fall back to MODE_NORMAL; a position such as 3 or
         * -1 is unmapped and returns MODE_NORMAL after a warning.
         */
        public static AudioManagerMode fromSpinnerIndex(int spinnerIndex) {
            AudioManagerMode result = spinnerIndexMapping.inverse().get(spinnerIndex);

            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default value.");
                result = DEFAULT_VALUE;
            }

            return result;
        }
    }

    /**
     * Two engines with codes 0 and 1; JAVA is both the first constant and the fallback.
     */
    public enum AudioEngine {
        JAVA(0),
        OPEN_SL(1);

        public static final AudioEngine DEFAULT_VALUE = JAVA;

        private static final String LOG_TAG = "AudioEngine";

        private final int intValue;

        AudioEngine (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioEngine data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns OPEN_SL; any code other than 0 or 1 returns JAVA with a
         * warning.
         */
        public static AudioEngine fromInt(int intValue) {
            for (AudioEngine type : SipTypes.AudioEngine.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioEngine safeValueOf(String intValueAsString) {
            AudioEngine streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0, 1, 4 and 7 leave gaps, so only these four ints parse; the list positions in
     * spinnerIndexMapping are the dense range 0 to 3.
     */
    public enum AudioSource {
        DEFAULT(0),
        MIC(1),
        VOICE_CALL(4),
        VOICE_COMMUNICATION(7);

        public static final AudioSource DEFAULT_VALUE = DEFAULT;

        private static final String LOG_TAG = "AudioSource";

        /**
         * Maps the four sources to positions 0 through 3 in declaration order; the same uniqueness
         * rule for positions applies as in the other spinner maps.
         */
        private static final BiMap<AudioSource, Integer> spinnerIndexMapping = HashBiMap.create();

        static {
            spinnerIndexMapping.put(DEFAULT, 0);
            spinnerIndexMapping.put(MIC, 1);
            spinnerIndexMapping.put(VOICE_CALL, 2);
            spinnerIndexMapping.put(VOICE_COMMUNICATION, 3);
        }

        private final int intValue;

        AudioSource (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioSource data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(7) returns VOICE_COMMUNICATION, while fromInt(2), a gap between MIC and
         * VOICE_CALL, logs a warning and returns DEFAULT.
         */
        public static AudioSource fromInt(int intValue) {
            for (AudioSource type : SipTypes.AudioSource.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioSource safeValueOf(String intValueAsString) {
            AudioSource streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }

        /**
         * Example: VOICE_CALL returns position 2 even though its code is 4; an unmapped constant
         * would return 0.
         */
        public int getSpinnerIndex() {
            Integer result = spinnerIndexMapping.get(this);
            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default index.");
                result = 0;
            }

            return result;
        }

        /**
         * Example: fromSpinnerIndex(2) returns VOICE_CALL, whereas fromInt(2) would return
         * DEFAULT; position 4 or above is unmapped and yields DEFAULT after a warning.
         */
        public static AudioSource fromSpinnerIndex(int spinnerIndex) {
            AudioSource result = spinnerIndexMapping.inverse().get(spinnerIndex);

            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default value.");
                result = DEFAULT_VALUE;
            }

            return result;
        }
    }

    /**
     * A separate, smaller source list with codes 0 and 1, distinct from AudioSource, whose
     * VOICE_COMMUNICATION code is 7 rather than 1.
     */
    public enum AudioSourceForOpenSl {
        DEFAULT(0),
        VOICE_COMMUNICATION(1);

        public static final AudioSourceForOpenSl DEFAULT_VALUE = DEFAULT;

        private static final String LOG_TAG = "AudioSourceForOpenSl";

        private static final BiMap<AudioSourceForOpenSl, Integer> spinnerIndexMapping = HashBiMap.create();

        static {
            spinnerIndexMapping.put(DEFAULT, 0);
            spinnerIndexMapping.put(VOICE_COMMUNICATION, 1);
        }

        private final int intValue;

        AudioSourceForOpenSl (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioSourceForOpenSl data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns VOICE_COMMUNICATION; fromInt(7), the AudioSource code for
         * the same name, returns DEFAULT with a warning.
         */
        public static AudioSourceForOpenSl fromInt(int intValue) {
            for (AudioSourceForOpenSl type : SipTypes.AudioSourceForOpenSl.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioSourceForOpenSl safeValueOf(String intValueAsString) {
            AudioSourceForOpenSl streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0 and 3 are the values the existing comment says must stay unchanged; positions 0 and
     * 1 in the spinner map are what a selection list uses instead.
     */
    public enum AudioStream {
        //Requires constants that are the same as the native Android ones! Otherwise, the changes will not work correctly!
        VOICE_CALL( 0),
        MUSIC(3);

        public static final AudioStream DEFAULT_VALUE = VOICE_CALL;

        private static final String LOG_TAG = "AudioStream";

        private static final BiMap<AudioStream, Integer> spinnerIndexMapping = HashBiMap.create();

        static {
            spinnerIndexMapping.put(VOICE_CALL, 0);
            spinnerIndexMapping.put(MUSIC, 1);
        }

        private final int intValue;

        AudioStream (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioStream data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(3) returns MUSIC, while fromInt(1), a valid spinner position, matches
         * no code and returns VOICE_CALL with a warning.
         */
        public static AudioStream fromInt(int intValue) {
            for (AudioStream type : SipTypes.AudioStream.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioStream safeValueOf(String intValueAsString) {
            AudioStream streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }

        public int getSpinnerIndex() {
            Integer result = spinnerIndexMapping.get(this);
            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default index.");
                result = 0;
            }

            return result;
        }

        /**
         * Example: fromSpinnerIndex(1) returns MUSIC; any position other than 0 or 1 returns
         * VOICE_CALL after a warning.
         */
        public static AudioStream fromSpinnerIndex(int spinnerIndex) {
            AudioStream result = spinnerIndexMapping.inverse().get(spinnerIndex);

            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default value.");
                result = DEFAULT_VALUE;
            }

            return result;
        }
    }

    /**
     * The int code of each constant is the rate in hertz, so toInt returns 8000, 16000 or 32000
     * directly rather than a small index.
     */
    public enum SampleRate {
        RATE_8_KHZ(8000),
        RATE_16_KHZ(16000),
        RATE_32_KHZ(32000);

        public static final SampleRate DEFAULT_VALUE = RATE_8_KHZ;

        private static final String LOG_TAG = "SampleRate";

        /**
         * Positions 0, 1 and 2 stand in for the hertz codes in a selection list, so list positions
         * never have to be converted to hertz values directly.
         */
        private static final BiMap<SampleRate, Integer> spinnerIndexMapping = HashBiMap.create();

        static {
            spinnerIndexMapping.put(RATE_8_KHZ, 0);
            spinnerIndexMapping.put(RATE_16_KHZ, 1);
            spinnerIndexMapping.put(RATE_32_KHZ, 2);
        }

        private final int intValue;

        SampleRate (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public int toInt(SampleRate data) {
            return data.toInt();
        }

        /**
         * Matches only the three exact rates: fromInt(16000) returns RATE_16_KHZ, while
         * fromInt(44100) or fromInt(1) logs a warning and returns RATE_8_KHZ.
         */
        public static SampleRate fromInt(int intValue) {
            for (SampleRate type : SipTypes.SampleRate.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static SampleRate safeValueOf(String intValueAsString) {
            SampleRate streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }

        /**
         * Example: RATE_32_KHZ returns position 2, not its code 32000.
         */
        public int getSpinnerIndex() {
            Integer result = spinnerIndexMapping.get(this);
            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default index.");
                result = 0;
            }

            return result;
        }

        /**
         * Example: fromSpinnerIndex(2) returns RATE_32_KHZ; fromSpinnerIndex(16000) finds no
         * position and returns RATE_8_KHZ with a warning.
         */
        public static SampleRate fromSpinnerIndex(int spinnerIndex) {
            SampleRate result = spinnerIndexMapping.inverse().get(spinnerIndex);

            if (result == null) {
                ManagedLog.w(LOG_TAG, "No matching spinner index found. Returning default value.");
                result = DEFAULT_VALUE;
            }

            return result;
        }
    }

    /**
     * HIGH_PERFORMANCE is code 0 and the parse fallback; readCurrentPerformanceMode below uses a
     * different fallback when the setting can't be read.
     */
    public enum PerformanceMode {
        HIGH_PERFORMANCE(0),
        LOW_PERFORMANCE(1);

        public static final PerformanceMode DEFAULT_VALUE = HIGH_PERFORMANCE;

        private static final String LOG_TAG = "PerformanceMode";

        private final int intValue;

        PerformanceMode (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(PerformanceMode data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns LOW_PERFORMANCE; any other code but 0 returns
         * HIGH_PERFORMANCE with a warning.
         */
        public static PerformanceMode fromInt(int intValue) {
            for (PerformanceMode type : SipTypes.PerformanceMode.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static PerformanceMode safeValueOf(String intValueAsString) {
            PerformanceMode streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
		
		/**
		 * Reads the GENERAL_PERFORMANCE_MODE global setting as a string and parses it by constant
		 * name. There are two fallbacks: a value that is read but not a valid name, or null,
		 * becomes HIGH_PERFORMANCE via safeValueOf, while a SettingBaseException from the read
		 * becomes LOW_PERFORMANCE.
		 */
		public static PerformanceMode readCurrentPerformanceMode() {
			PerformanceMode currentMode;

            try {
                // The stored setting must hold the constant name, such as "LOW_PERFORMANCE",
                // because safeValueOf parses names, not the int codes.
                currentMode = PerformanceMode.safeValueOf(ApplicationBase.getSettingsAccessor().readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_PERFORMANCE_MODE));
            } catch (Exceptions.SettingBaseException exception) {
                // The exception is reported as a warning and not rethrown, so callers always get a
                // mode back.
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, exception);
                // On a failed read the method chooses LOW_PERFORMANCE, not DEFAULT_VALUE, so this
                // path yields the opposite mode from the parse fallback.
                currentMode = LOW_PERFORMANCE;
            }
			
			return currentMode;
		}
    }

    /**
     * The codes run backwards relative to declaration order, 3 then 2, and the fallback is the
     * second constant, PCM_16_BIT.
     */
    public enum AudioEncoding {
        PCM_8_BIT(3),
        PCM_16_BIT(2);

        public static final AudioEncoding DEFAULT_VALUE = PCM_16_BIT;

        private static final String LOG_TAG = "AudioEncoding";

        private final int intValue;

        AudioEncoding (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AudioEncoding data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(3) returns PCM_8_BIT; fromInt(0) or fromInt(1) matches nothing and
         * returns PCM_16_BIT with a warning.
         */
        public static AudioEncoding fromInt(int intValue) {
            for (AudioEncoding type : SipTypes.AudioEncoding.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AudioEncoding safeValueOf(String intValueAsString) {
            AudioEncoding streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes run from -1 for NONE through 10 for ANNOUNCE without gaps, so every int in that range
     * parses to a mode.
     */
    public enum AutoAnswerMode {
        NONE(-1),
        ACCEPT(0),
        HOLD(1),
        DECLINE(2),
        BUSY(3),
        BUSY_EVERYWHERE(4),
        IGNORE(5),
        ANSWERING_MACHINE(6),
        CONNECT_TO_SCRIPT(7),
        MANUAL(8),
        SILENT(9),
        ANNOUNCE(10);

        /**
         * Because the fallback is NONE, an invalid code or name is indistinguishable in the result
         * from an explicitly stored NONE; only the logged warning differs.
         */
        public static final AutoAnswerMode DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "AutoAnswerMode";

        private final int intValue;

        AutoAnswerMode (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(AutoAnswerMode data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(3) returns BUSY and fromInt(-1) returns NONE directly, while
         * fromInt(11) logs a warning and also returns NONE.
         */
        public static AutoAnswerMode fromInt(int intValue) {
            for (AutoAnswerMode type : SipTypes.AutoAnswerMode.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static AutoAnswerMode safeValueOf(String intValueAsString) {
            AutoAnswerMode streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Three contiguous codes, 0 to 2, with the first constant, PLAY_ON_ERROR, as the fallback.
     */
    public enum BusyToneStyle {
        PLAY_ON_ERROR(0),
        PLAY_NEVER(1),
        PLAY_ALWAYS(2);

        public static final BusyToneStyle DEFAULT_VALUE = PLAY_ON_ERROR;

        private static final String LOG_TAG = "BusyToneStyle";

        private final int intValue;

        BusyToneStyle (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(BusyToneStyle data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(2) returns PLAY_ALWAYS; fromInt(3) logs a warning and returns
         * PLAY_ON_ERROR.
         */
        public static BusyToneStyle fromInt(int intValue) {
            for (BusyToneStyle type : SipTypes.BusyToneStyle.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static BusyToneStyle safeValueOf(String intValueAsString) {
            BusyToneStyle streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * The constructor argument is a size in megabytes that is converted once to bytes; there is no
     * toInt or fromInt, so this enum is read back only by name through safeValueOf.
     */
    public enum FileSizeLimit {
        UNLIMITED(0),
        LIMITED_TO_25_MB(25),
        LIMITED_TO_50_MB(50),
        LIMITED_TO_100_MB(100),
        LIMITED_TO_500_MB(500);

        public static final FileSizeLimit DEFAULT_VALUE = UNLIMITED;

        private static final String LOG_TAG = "FileSizeLimit";

        /**
         * Declared as long so the product in the constructor is computed in long arithmetic; 1024
         * * 1024 is 1,048,576.
         */
        public static final long BYTES_IN_ONE_MB = 1024 * 1024;

        private final long fileSizeLimitationInBytes;

        FileSizeLimit (int fileSizeLimitationInMB) {
            // The int megabyte count is widened to long before multiplying. Example:
            // LIMITED_TO_500_MB stores 500 * 1,048,576 = 524,288,000 bytes, and UNLIMITED stores
            // 0.
            this.fileSizeLimitationInBytes = fileSizeLimitationInMB * BYTES_IN_ONE_MB;
        }

        /**
         * UNLIMITED is the only constant that returns 0, so a 0 result identifies it rather than a
         * cap of zero bytes.
         */
        public long getFileSizeLimitationInBytes() {
            return fileSizeLimitationInBytes;
        }

        /**
         * Example: "LIMITED_TO_50_MB" returns that constant; "50" is not a name and yields
         * UNLIMITED after a warning.
         */
        public static FileSizeLimit safeValueOf(String intValueAsString) {
            FileSizeLimit streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Like FileSizeLimit, the argument is converted once, here from days to milliseconds, and the
     * enum is read back only by name.
     */
    public enum FileAgeLimit {
        UNLIMITED(0),
        LIMITED_TO_1_DAY(1),
        LIMITED_TO_3_DAYS(3),
        LIMITED_TO_7_DAYS(7),
        LIMITED_TO_30_DAYS(30);

        public static final FileAgeLimit DEFAULT_VALUE = UNLIMITED;

        private static final String LOG_TAG = "FileAgeLimit";

        /**
         * The factors 1000 * 60 * 60 * 24 are multiplied as ints, giving 86,400,000, which fits in
         * an int before being stored in the long.
         */
        public static final long MS_IN_ONE_DAY = 1000 * 60 * 60 * 24;

        private final long ageLimitationInMS;

        FileAgeLimit (int ageLimitationInDays) {
            // The day count is widened to long because MS_IN_ONE_DAY is long. Example:
            // LIMITED_TO_30_DAYS stores 30 * 86,400,000 = 2,592,000,000 ms, which would exceed the
            // int range, and UNLIMITED stores 0.
            this.ageLimitationInMS = ageLimitationInDays * MS_IN_ONE_DAY;
        }

        public long getAgeLimitationInMS() {
            return ageLimitationInMS;
        }

        /**
         * Example: "LIMITED_TO_7_DAYS" returns that constant; an unknown name or null returns
         * UNLIMITED after a warning.
         */
        public static FileAgeLimit safeValueOf(String intValueAsString) {
            FileAgeLimit streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Two recorder formats with codes 0 and 1; PCM_WAVE is both the first constant and the
     * fallback.
     */
    public enum RecorderType {
        PCM_WAVE(0),
        OGG_VORBIS(1);

        public static final RecorderType DEFAULT_VALUE = PCM_WAVE;

        private static final String LOG_TAG = "RecorderType";

        private final int intValue;

        RecorderType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(RecorderType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns OGG_VORBIS; any other code but 0 returns PCM_WAVE with a
         * warning.
         */
        public static RecorderType fromInt(int intValue) {
            for (RecorderType type : SipTypes.RecorderType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static RecorderType safeValueOf(String intValueAsString) {
            RecorderType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0 to 3 are contiguous, but SRTP uses a separate code of 666, so ints 4 through 665
     * parse to nothing.
     */
    public enum SecureVoipType {
        NONE(0),
        ETHON(1),
        ZRTPCPP(2),
        MOCK(3),
        SRTP(666);

        public static final SecureVoipType DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "SecureVoipType";

        private final int intValue;

        SecureVoipType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(SecureVoipType data) {
            return data.toInt();
        }

        /**
         * Matches exact codes only: fromInt(666) returns SRTP, while fromInt(4) logs a warning and
         * returns NONE.
         */
        public static SecureVoipType fromInt(int intValue) {
            for (SecureVoipType type : SipTypes.SecureVoipType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Parses by constant name, so "SRTP" succeeds but its code "666" falls back to NONE.
         */
        public static SecureVoipType safeValueOf(String intValueAsString) {
            SecureVoipType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes run from -1 for NONE through 5 without gaps, and NONE is the fallback, as in
     * AutoAnswerMode.
     */
    public enum ParkManagerPluginOperationMode {
        NONE(-1),
        ASTERISK(0),
        ISLENET(1),
        BRASTEL_BASIX(2),
        MOCK(3),
        SR_60VN(4),
        BIZTEL(5);

        public static final ParkManagerPluginOperationMode DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "ParkManagerPluginOperationMode";

        private final int intValue;

        ParkManagerPluginOperationMode (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(ParkManagerPluginOperationMode data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(3) returns MOCK and fromInt(-1) returns NONE directly; fromInt(6) logs
         * a warning and also returns NONE.
         */
        public static ParkManagerPluginOperationMode fromInt(int intValue) {
            for (ParkManagerPluginOperationMode type : SipTypes.ParkManagerPluginOperationMode.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static ParkManagerPluginOperationMode safeValueOf(String intValueAsString) {
            ParkManagerPluginOperationMode streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Three contiguous codes, 0 to 2, with UNFILTERED as the fallback, so invalid input leaves
     * items unfiltered.
     */
    public enum FilterType {
        UNFILTERED(0),
        FILTERED_COMPLETELY(1),
        FILTERED_BY_GUI(2);

        public static final FilterType DEFAULT_VALUE = UNFILTERED;

        private static final String LOG_TAG = "FilterType";

        private final int intValue;

        FilterType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(FilterType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(2) returns FILTERED_BY_GUI; fromInt(-1) logs a warning and returns
         * UNFILTERED.
         */
        public static FilterType fromInt(int intValue) {
            for (FilterType type : SipTypes.FilterType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static FilterType safeValueOf(String intValueAsString) {
            FilterType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Two codes, MANUAL 0 and AUTOMATIC 1, with MANUAL as the fallback for unreadable input.
     */
    public enum OperationType {
        MANUAL(0),
        AUTOMATIC(1);

        public static final OperationType DEFAULT_VALUE = MANUAL;

        private static final String LOG_TAG = "OperationType";

        private final int intValue;

        OperationType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(OperationType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns AUTOMATIC; fromInt(2) returns MANUAL after a warning.
         */
        public static OperationType fromInt(int intValue) {
            for (OperationType type : SipTypes.OperationType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static OperationType safeValueOf(String intValueAsString) {
            OperationType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0 to 2 in declaration order; NONE is the fallback.
     */
    public enum ReplaceType {
        NONE(0),
        OLD(1),
        NEW(2);

        public static final ReplaceType DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "ReplaceType";

        private final int intValue;

        ReplaceType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(ReplaceType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(2) returns NEW; fromInt(3) logs a warning and returns NONE.
         */
        public static ReplaceType fromInt(int intValue) {
            for (ReplaceType type : SipTypes.ReplaceType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static ReplaceType safeValueOf(String intValueAsString) {
            ReplaceType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0 to 2 in declaration order, with NONE as the fallback for any unmatched code or name.
     */
    public enum DisconnectType {
        NONE(0),
        SELF(1),
        PARTNER(2);

        public static final DisconnectType DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "DisconnectType";

        private final int intValue;

        DisconnectType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(DisconnectType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns SELF; fromInt(5) logs a warning and returns NONE.
         */
        public static DisconnectType fromInt(int intValue) {
            for (DisconnectType type : SipTypes.DisconnectType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static DisconnectType safeValueOf(String intValueAsString) {
            DisconnectType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0 to 3; code 3 is its own constant, not a combination the code computes from codes 1
     * and 2.
     */
    public enum RingingBehavior {
        SYSTEM_DEFAULT(0),
        NO_RINGTONE(1),
        NO_VIBRATION(2),
        NO_VIBRATION_AND_NO_RINGTONE(3);

        public static final RingingBehavior DEFAULT_VALUE = SYSTEM_DEFAULT;

        private static final String LOG_TAG = "RingingBehavior";

        private final int intValue;

        RingingBehavior (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(RingingBehavior data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(3) returns NO_VIBRATION_AND_NO_RINGTONE; fromInt(4) logs a warning and
         * returns SYSTEM_DEFAULT.
         */
        public static RingingBehavior fromInt(int intValue) {
            for (RingingBehavior type : SipTypes.RingingBehavior.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static RingingBehavior safeValueOf(String intValueAsString) {
            RingingBehavior streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Declaration order differs from code order: DISABLED comes first but has code 1, and
     * SYSTEM_DEFAULT has code 0, so ordinal() and toInt() disagree for both constants.
     */
    public enum NativeRingingBehavior {
        DISABLED(1), // No ring or vibration on native calls
        SYSTEM_DEFAULT(0);

        public static final NativeRingingBehavior DEFAULT_VALUE = SYSTEM_DEFAULT;

        private static final String LOG_TAG = "NativeRingingBehavior";

        private final int intValue;

        NativeRingingBehavior (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(NativeRingingBehavior data) {
            return data.toInt();
        }

        /**
         * Matches by code, not position: fromInt(0) returns SYSTEM_DEFAULT even though it is the
         * second constant, and fromInt(2) returns SYSTEM_DEFAULT after a warning.
         */
        public static NativeRingingBehavior fromInt(int intValue) {
            for (NativeRingingBehavior type : SipTypes.NativeRingingBehavior.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static NativeRingingBehavior safeValueOf(String intValueAsString) {
            NativeRingingBehavior streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Two timer kinds with codes 0 and 1; the fallback is the second constant.
     */
    public enum KeepAliveType {
        APPLICATION_TIMER(0),
        OS_TIMER(1);

        /**
         * OS_TIMER, code 1, is chosen whenever a stored code or name can't be matched.
         */
        public static final KeepAliveType DEFAULT_VALUE = OS_TIMER;

        private static final String LOG_TAG = "KeepAliveType";

        private final int intValue;

        KeepAliveType (int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(SpeakerRoute data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(0) returns APPLICATION_TIMER; fromInt(2) logs a warning and returns
         * OS_TIMER.
         */
        public static KeepAliveType fromInt(int intValue) {
            for (KeepAliveType type : SipTypes.KeepAliveType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static KeepAliveType safeValueOf(String intValueAsString) {
            KeepAliveType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Codes 0, 1, 2 and 4 skip 3, so only these four ints parse.
     */
    public enum EchoCancellationType {
        OFF(0),
        SIMPLE(1),
        SPEEX(2),
        WEBRTC(4);

        public static final EchoCancellationType DEFAULT_VALUE = OFF;

        private static final String LOG_TAG = "EchoCancellationType";

        private final int intValue;

        EchoCancellationType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(EchoCancellationType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(4) returns WEBRTC, while fromInt(3), the gap, logs a warning and
         * returns OFF, which disables echo cancellation for that input.
         */
        public static EchoCancellationType fromInt(int intValue) {
            for (EchoCancellationType type : SipTypes.EchoCancellationType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static EchoCancellationType safeValueOf(String intValueAsString) {
            EchoCancellationType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Three DTMF methods with codes 0 to 2; INBAND is the fallback.
     */
    public enum DtmfType {
        INBAND(0),
        RFC2833(1),
        SIP_INFO(2);

        public static final DtmfType DEFAULT_VALUE = INBAND;

        private static final String LOG_TAG = "DtmfType";

        private final int intValue;

        DtmfType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(DtmfType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(1) returns RFC2833; fromInt(3) logs a warning and returns INBAND.
         */
        public static DtmfType fromInt(int intValue) {
            for (DtmfType type : SipTypes.DtmfType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static DtmfType safeValueOf(String intValueAsString) {
            DtmfType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Numbered opposite to the SIP_CALL_HOLD_TYPE_* int constants at the top, where RFC3264 is 0;
     * STREAMING has no int constant there at all.
     */
    public enum HoldType {
        RFC2543(0),//c=0.0.0.0
        RFC3264(1), //a=sendonly
        STREAMING(2);

        /**
         * The fallback is RFC3264, code 1, the second constant rather than the first.
         */
        public static final HoldType DEFAULT_VALUE = RFC3264;

        private static final String LOG_TAG = "HoldType";

        private final int intValue;

        HoldType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(HoldType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(0) returns RFC2543, but SIP_CALL_HOLD_TYPE_RFC3264, which is 0, would
         * also come back as RFC2543 here; fromInt(3) logs a warning and returns RFC3264.
         */
        public static HoldType fromInt(int intValue) {
            for (HoldType type : SipTypes.HoldType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static HoldType safeValueOf(String intValueAsString) {
            HoldType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }

    /**
     * Three transports with codes 0 to 2; UDP is the fallback.
     */
    public enum TransportType {
        UDP(0),
        TCP(1),
        TLS(2);

        public static final TransportType DEFAULT_VALUE = UDP;

        private static final String LOG_TAG = "TransportType";

        private final int intValue;

        TransportType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(TransportType data) {
            return data.toInt();
        }

        /**
         * Example: fromInt(2) returns TLS; fromInt(3) logs a warning and returns UDP.
         */
        public static TransportType fromInt(int intValue) {
            for (TransportType type : SipTypes.TransportType.values()) {
                if(type.toInt() == intValue) {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Parses by exact constant name, so "TCP" succeeds while "tcp", "1" or null each fall back
         * to UDP after a warning.
         */
        public static TransportType safeValueOf(String intValueAsString) {
            TransportType streamValue = DEFAULT_VALUE;
            try {
                streamValue = valueOf(intValueAsString);
            } catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + intValueAsString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return streamValue;
        }
    }
}
