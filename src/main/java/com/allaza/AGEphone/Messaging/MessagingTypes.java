/*
 * Defines the shared vocabulary for messaging through intents: string keys, the CommandType and
 * EventType enums, and how each event is grouped and categorized. When the class is initialized,
 * its static blocks run in source order. They build one action string per command and per event by
 * joining the application package name, a dot and the enum name. They then fill the group map and
 * the category map for every event and stop class loading if any event was left out. The four
 * conversion methods translate between enum constants and action strings; the reverse direction
 * strips the package prefix by its length and resolves the rest with Enum.valueOf. Both directions
 * call ApplicationBase.getApplicationPackageName(), so it must return the same value at class load
 * as on every later lookup.
 */
package com.allaza.AGEphone.Messaging;

import com.allaza.AGEphone.ApplicationBase;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members. Reading one of the String or primitive constants does not initialize
 * the class, because those are compile-time constants copied into the reading code. Calling a
 * method or touching a map does initialize it, and then a RuntimeException from a static block
 * reaches that caller wrapped in an ExceptionInInitializerError, and every later access fails with
 * NoClassDefFoundError.
 */
public class MessagingTypes {

    // the commandType id is used as key for the intent that contains the commandType
    public static final String COMMAND_TYPE_INTENT_IDENTIFIER = "commandType";

    // the eventId is used as key for the intent that contains the event
    public static final String EVENT_TYPE_INTENT_IDENTIFIER = "eventType";

    /**
     * Every key value in this class is distinct from every other, including commandType and
     * eventType, so any set of them can be stored in one key-value container without one entry
     * overwriting another.
     */
    public static final String IDENTIFIER_SIP_SETTINGS = "sipSettings";
    public static final String IDENTIFIER_UNLOCK_BUTTONS_THAT_CAUSE_LIBRARY_RESTART = "unlockButtonsThatCauseLibraryRestart";
    public static final String IDENTIFIER_PROFILE_SETTING_OVERRIDES = "profileSettingOverrides";
    public static final String IDENTIFIER_DISTRIBUTE_INTENT_IF_LIBRARY_IS_OFFLINE = "distributeIntentIfLibraryIsOffline";

    /**
     * Writers and readers agree only through these string values, and the match is exact and
     * case-sensitive, so a changed value must change on both sides at once. Names do not always
     * mirror values: IDENTIFIER_PARK_SLOT_IDENTIFIER holds parkSlotId.
     */
    public static final String IDENTIFIER_ACCOUNT_ID = "accountId";
    public static final String IDENTIFIER_READY_STATE = "readyState";
    public static final String IDENTIFIER_DOMAIN = "domain";
    public static final String IDENTIFIER_PROXY = "proxy";
    public static final String IDENTIFIER_DO_REGISTER = "doRegister";
    public static final String IDENTIFIER_REGISTRATION_EXPIRES = "registrationExpires";
    public static final String IDENTIFIER_USE_SESSION_EXPIRES = "useSessionExpires";
    public static final String IDENTIFIER_SESSION_EXPIRES = "sessionExpires";
    public static final String IDENTIFIER_REGISTRAR = "registrar";
    public static final String IDENTIFIER_REALM = "realm";
    public static final String IDENTIFIER_AUTHENTICATION_ID = "authenticationId";
    public static final String IDENTIFIER_PASSWORD = "password";
    public static final String IDENTIFIER_DISPLAY_NAME = "displayName";
    public static final String IDENTIFIER_TRANSPORT_TYPE = "transportType";
    public static final String IDENTIFIER_REGISTER_RETRY_INTERVAL = "registerRetryInterval";
    public static final String IDENTIFIER_USE_REMOTE_WAKEUP = "useRemoteWakeup";
    public static final String IDENTIFIER_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS = "remoteWakeupApplicationServerAddress";
    /**
     * There are five separate call-id keys (callId, callIdSource, callIdTarget, callIdOld,
     * callIdNew), so a payload that refers to two calls can carry both ids side by side.
     */
    public static final String IDENTIFIER_CALL_ID = "callId";
    public static final String IDENTIFIER_CALLED_ADDRESS = "calledAddress";
    public static final String IDENTIFIER_RESPONSE_CODE = "responseCode";
    public static final String IDENTIFIER_REFERENCE_IDENTIFIER = "referenceIdentifier";
    public static final String IDENTIFIER_RESTART_REASON = "restartReason";
    public static final String IDENTIFIER_GLOBAL_SETTING_OVERRIDES = "globalSettingOverrides";
    public static final String IDENTIFIER_LOG_LEVEL = "logLevel";
    public static final String IDENTIFIER_CONTAINS_ACCOUNT_DATA = "containsAccountData";
    public static final String IDENTIFIER_ACCOUNT_WILL_REGISTER = "accountWillRegister";
    public static final String IDENTIFIER_CONTAINS_INITIALIZATION_DATA = "containsInitializationData";
    public static final String IDENTIFIER_SPEAKER_ROUTE = "speakerRoute";
    public static final String IDENTIFIER_VOLUME_SPEAKER = "volumeSpeaker";
    public static final String IDENTIFIER_VOLUME_MICROPHONE = "volumeMicrophone";
    public static final String IDENTIFIER_ZRTP_ENROLLED_PBX_NAMES = "zrtpEnrolledPbxNames";
    /**
     * The values zrtpEnrolledPbxIds and zrtpEnrolledPbxId differ only by the trailing s, so the
     * plural and singular keys are easy to swap by mistake even though they are distinct entries.
     */
    public static final String IDENTIFIER_ZRTP_ENROLLED_PBX_IDS = "zrtpEnrolledPbxIds";
    public static final String IDENTIFIER_ZRTP_ENROLLED_PBX_ID = "zrtpEnrolledPbxId";
    public static final String IDENTIFIER_ZRTP_PROTOCOL_EVENT = "zrtpProtocolEvent";
    public static final String IDENTIFIER_ZRTP_SECURITY_EVENT = "zrtpSecurityEvent";
    public static final String IDENTIFIER_CUSTOM_DATA = "customData";
    public static final String IDENTIFIER_CONFERENCE_ID = "conferenceId";
    public static final String IDENTIFIER_SCRIPT_ID = "scriptId";
    public static final String IDENTIFIER_CALL_ID_SOURCE = "callIdSource";
    public static final String IDENTIFIER_CALL_ID_TARGET = "callIdTarget";
    public static final String IDENTIFIER_DIGITS = "digits";
    public static final String IDENTIFIER_CALL_ID_OLD = "callIdOld";
    public static final String IDENTIFIER_CALL_ID_NEW = "callIdNew";
    public static final String IDENTIFIER_PARK_PARK_SPECIAL_NUMBER = "parkParkSpecialNumber";
    public static final String IDENTIFIER_PARK_UNPARK_SPECIAL_NUMBER = "parkUnparkSpecialNumber";
    public static final String IDENTIFIER_PARK_SLOT_IDENTIFIER = "parkSlotId";
    public static final String IDENTIFIER_HOLD_ON_CONNECT = "holdOnConnect";
    public static final String IDENTIFIER_RECORDER_AUDIO_SESSION_ID = "recorderAudioSessionId";
    public static final String IDENTIFIER_RECORDING_WAVE_FILE_STATUS = "recordingWaveFileStatus";
    public static final String IDENTIFIER_PLAYING_WAVE_FILE_STATUS = "playingWaveFileStatus";
    public static final String IDENTIFIER_AUTO_ANSWER_MODE_READY_MODE_STATUS = "autoAnswerModeReadyModeStatus";
    public static final String IDENTIFIER_USER_ID = "userId";
    public static final String IDENTIFIER_IS_STREAMING = "isStreaming";
    public static final String IDENTIFIER_IS_RECORDING = "isRecording";
    public static final String IDENTIFIER_IS_HOLD = "isHold";

    public static final String IDENTIFIER_LOG_TYPE = "logType";
    public static final String IDENTIFIER_LOG_MESSAGE = "logMessage";
    public static final String IDENTIFIER_ERROR_TYPE = "errorType";
    public static final String IDENTIFIER_USER_MESSAGE = "userMessage";
    public static final String IDENTIFIER_FULL_MESSAGE = "fullMessage";
    public static final String IDENTIFIER_PRIVACY_TYPE = "privacyType";
    public static final String IDENTIFIER_POPUP_MESSAGE = "popupMessage";
    public static final String IDENTIFIER_NOTIFICATION_MESSAGE = "notificationMessage";
    public static final String IDENTIFIER_FILE_NAME = "fileName";
    public static final String IDENTIFIER_IS_ERROR = "isError";
    public static final String IDENTIFIER_STATUS_MESSAGE = "statusMessage";
    public static final String IDENTIFIER_HOLD_TYPE = "holdType";

    public static final String IDENTIFIER_STATUS_CODE = "statusCode";

    public static final String IDENTIFIER_SUBJECT = "subject";
    public static final String IDENTIFIER_HIDE_FROM_USER = "hideFromUser";

    /**
     * INVALID_INT and INVALID_FLOAT share the value -100 in their own types. Because -100 is exact
     * in float, comparing a float with INVALID_INT through numeric promotion also gives equality.
     */
    public static final int INVALID_INT = -100;
    public static final float INVALID_FLOAT = -100.f;

    /**
     * This type identifies a command that is send from the GUI to the media service/library eg for
     * choosing an action (like session start) where the media service/library will send a response
     * when the requested action has finished.
     * <p>
     * Examples: COMMAND_SIP_MANAGER_ACCOUNT_ADD, COMMAND_SIP_MANAGER_START
     * <p>
     * The name of each command type is used for the action string of the intent that is used to
     * send the commandType, so that it can be distinguished from other intents.
     */
    public enum CommandType {
        /**
         * Each constant's declared name is its identity in messages: the action string is built
         * from it and parsed back with Enum.valueOf. Renaming a constant therefore changes its
         * action string, while reordering constants changes nothing, since ordinals play no part
         * here.
         */
        COMMAND_SIP_MANAGER_START,
        COMMAND_SIP_MANAGER_STOP,
        COMMAND_SIP_MANAGER_RESTART,
        COMMAND_SIP_MANAGER_ACCOUNT_ADD,
        COMMAND_SIP_MANAGER_CALL_DIAL,
        COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK,
        COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY,
        COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE,
        COMMAND_SIP_MANAGER_CALL_IGNORE,
        COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM,
        COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE,
        COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE,
        COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR,
        COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT,
        COMMAND_SIP_MANAGER_CALL_SEND_DTMF,
        COMMAND_SIP_MANAGER_CALL_HANGUP,
        COMMAND_SIP_MANAGER_CALL_HANGUP_ALL,
        COMMAND_SIP_MANAGER_CALL_REDIRECT,
        COMMAND_SIP_MANAGER_CALL_HOLD,
        COMMAND_SIP_MANAGER_CALL_UNHOLD,
        COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT,
        COMMAND_SIP_MANAGER_CALL_TRANSFER,
        COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER,
        COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT,
        COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT,
        COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX,
        COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX,
        COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS,
        COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_START,
        COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_PAUSE,
        COMMAND_SIP_MANAGER_PARK_SLOT_START_MONITORING,
        COMMAND_SIP_MANAGER_PARK_SLOT_STOP_MONITORING,
        COMMAND_SIP_MANAGER_PARK_SLOT_PARK,
        COMMAND_SIP_MANAGER_PARK_SLOT_UNPARK,
        COMMAND_SIP_MANAGER_CALL_ANSWER_AUTO_ANSWER_MODE,
        COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND,
        COMMAND_SIP_MANAGER_SOUND_SET_USER_PREFERRED_SPEAKER_ROUTE,
        COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME,
        COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE,
        COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE,
        COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE,
        COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE,
        COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE,
        COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE,
    }

    /**
     * This type identifies an event that is send from the media service/library to the GUI for
     * informing about a command result or a change in the state of the sip library.
     * <p>
     * The name of each event type is used as the action string of the intent that is used to send
     * the event, so that it can be distinguished from other intents.
     */
    public enum EventType {
        /**
         * Every constant prefixed EVENT_CMD_ is mapped to SIP_COMMAND_CONFIRMATION below. A new
         * constant must also receive one entry in the group map and one in the category map, or
         * class initialization throws.
         */
        EVENT_CMD_ON_START_RESULT,
        EVENT_CMD_ON_STOP_RESULT,
        EVENT_CMD_ON_RESTART_RESULT,
        EVENT_CMD_ON_UPDATE_IP_ADDRESS_RESULT,
        EVENT_CMD_ON_ACCOUNT_ADD_RESULT,
        EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT,
        EVENT_CMD_ON_CALL_DIAL_RESULT,
        EVENT_CMD_ON_CALL_HANGUP_RESULT,
        EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT,
        EVENT_CMD_ON_CALL_REDIRECT_RESULT,
        EVENT_CMD_ON_CALL_SEND_DTMF_RESULT,
        EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT,
        EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT,
        EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT,
        EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT,
        EVENT_CMD_ON_CALL_IGNORE_RESULT,
        EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT,
        EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT,
        EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT,
        EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT,
        EVENT_CMD_ON_CALL_HOLD_RESULT,
        EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT,
        EVENT_CMD_ON_CALL_UNHOLD_RESULT,
        EVENT_CMD_ON_CALL_TRANSFER_RESULT,
        EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT,
        EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT,
        EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT,
        EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT,
        EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT,
        EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT,
        EVENT_CMD_ON_PARK_SLOT_PARK_RESULT,
        EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT,
        EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT,
        EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT,
        EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT,
        EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT,
        EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT,
        EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT,
        EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT,
        EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT,
        EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT,
        EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT,
        /**
         * From here on, constants carry no EVENT_CMD_ prefix. They are categorized
         * SIP_NOTIFICATION up to EVENT_ON_PARK_STATUS_UPDATE and OTHER_NOTIFICATION after it.
         */
        EVENT_ON_ACCOUNT_REGISTRATION_PENDING,
        EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL,
        EVENT_ON_ACCOUNT_UNREGISTER,
        EVENT_ON_CALL_INCOMING,
        EVENT_ON_CALL_OUTGOING_PLACED,
        EVENT_ON_CALL_CONNECTING,
        EVENT_ON_CALL_ESTABLISHED,
        EVENT_ON_CALL_DISCONNECTED,
        EVENT_ON_CALL_HOLD,
        EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE,
        EVENT_ON_CALL_REPLACED,
        EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE,
        EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE,
        EVENT_ON_ZRTP_PROTOCOL_EVENT,
        EVENT_ON_ZRTP_SECURITY_EVENT,
        EVENT_ON_CONFERENCE_RECORDING,
        EVENT_ON_CONFERENCE_STREAMING,
        EVENT_ON_PARK_SLOT_MONITORING_STARTED,
        EVENT_ON_PARK_SLOT_MONITORING_STOPPED,
        EVENT_ON_PARK_STATUS_UPDATE,
        EVENT_ON_LOG_MESSAGE,
        EVENT_ON_ERROR,
        EVENT_ON_READY_STATUS_CHANGED,
        EVENT_ON_IP_ADDRESS_CHANGED,
        EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED,
        EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED,
        EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING,
        EVENT_ON_AUDIO_RECORDER_ERROR,
        EVENT_SIP_MANAGER_START_FINISHED,
        EVENT_SOUND_SYSTEM_WAS_INITIALIZED,
        EVENT_SOUND_PLAY_RINGTONE,
        EVENT_SOUND_STOP_RINGTONE,
    }

    /**
     * A label assigned to each EventType in mappingEventTypeToEventGroup and independent of
     * EventCategory. A command result can land in CALL_SPECIFIC, PARK_SPECIFIC, ACCOUNT_SPECIFIC
     * or COMMAND_RESULTS depending on the entry chosen for it.
     */
    public enum EventGroup {
        ACCOUNT_SPECIFIC,
        CALL_SPECIFIC,
        TRANSPORT_SPECIFIC,
        PARK_SPECIFIC,
        COMMAND_RESULTS,
        // for all other events that do not have a group
        OTHER
    }

    /**
     * A three-way label assigned to each EventType in mappingEventTypeToEventCategory. Unlike
     * EventGroup, it follows the name prefixes cleanly.
     */
    public enum EventCategory {
        SIP_COMMAND_CONFIRMATION,
        SIP_NOTIFICATION,
        OTHER_NOTIFICATION
    }

    /**
     * mapping between CommandTypes and ActionStrings that are used for intents
     */
    private static Map<MessagingTypes.CommandType, String> mappingCommandTypeToActionString = new HashMap<MessagingTypes.CommandType, String>();

    static {
        // Runs once at class initialization and covers every CommandType, so
        // commandTypeToActionString returns a non-null string for any non-null constant.
        for (CommandType commandType : CommandType.values()) {
            // CommandType does not override toString(), so this is the declared name, which is
            // exactly what commandTypeFromActionString later passes to Enum.valueOf. With a
            // package name a.b, COMMAND_SIP_MANAGER_START becomes a.b.COMMAND_SIP_MANAGER_START.
            // The package name is read only now, at class load.
            String actionString = ApplicationBase.getApplicationPackageName() + "." + commandType.toString();
            mappingCommandTypeToActionString.put(commandType, actionString);
        }
    }

    /**
     * mapping between EventTypes and ActionStrings that are used for intents
     */
    private static Map<EventType, String> mappingEventTypeToActionString = new HashMap<>();

    static {
        // Built the same way as the command strings. Every CommandType name starts with COMMAND_
        // and every EventType name with EVENT_, so a command action string can never equal an
        // event action string.
        for (EventType eventType : EventType.values()) {
            String actionString = ApplicationBase.getApplicationPackageName() + "." + eventType.toString();
            mappingEventTypeToActionString.put(eventType, actionString);
        }
    }

    /**
     * mapping between EventTypes and EventGroups
     */
    public static Map<EventType, EventGroup> mappingEventTypeToEventGroup = new HashMap<>();

    static {
        // One explicit put per EventType. The order of the puts does not matter, but a constant
        // put twice keeps only its last group, and the completeness check at the end of the block
        // only tests that each key is present.
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_START_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_STOP_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_RESTART_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_UPDATE_IP_ADDRESS_RESULT, EventGroup.COMMAND_RESULTS);
        // Group does not follow the EVENT_CMD_ prefix: the account add and remove results go to
        // ACCOUNT_SPECIFIC, the dial result and most call results to CALL_SPECIFIC, and the park
        // results to PARK_SPECIFIC.
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT, EventGroup.ACCOUNT_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT, EventGroup.ACCOUNT_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_DIAL_RESULT, EventGroup.CALL_SPECIFIC);
        // The hangup, hangup-all and redirect results are COMMAND_RESULTS rather than
        // CALL_SPECIFIC, unlike the dial and accept/reject results around them. Moving an entry
        // between groups changes which group any lookup of that event returns.
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_HANGUP_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_REDIRECT_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_IGNORE_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_HOLD_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_UNHOLD_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_TRANSFER_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_PARK_SLOT_PARK_RESULT, EventGroup.PARK_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT, EventGroup.PARK_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT, EventGroup.PARK_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT, EventGroup.PARK_SPECIFIC);
        // Every sound command result, including the wave-to-ogg conversion result, is placed in
        // COMMAND_RESULTS.
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT, EventGroup.COMMAND_RESULTS);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ACCOUNT_REGISTRATION_PENDING, EventGroup.ACCOUNT_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL, EventGroup.ACCOUNT_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ACCOUNT_UNREGISTER, EventGroup.ACCOUNT_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_INCOMING, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_OUTGOING_PLACED, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_CONNECTING, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_ESTABLISHED, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_DISCONNECTED, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_HOLD, EventGroup.CALL_SPECIFIC);
        // Hold-all-except completion is grouped OTHER here, while the call notifications around it
        // are CALL_SPECIFIC; its category below is SIP_NOTIFICATION, so the two labels disagree
        // for this event.
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_REPLACED, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ZRTP_PROTOCOL_EVENT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ZRTP_SECURITY_EVENT, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CONFERENCE_RECORDING, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_CONFERENCE_STREAMING, EventGroup.CALL_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_PARK_SLOT_MONITORING_STARTED, EventGroup.PARK_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_PARK_SLOT_MONITORING_STOPPED, EventGroup.PARK_SPECIFIC);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_PARK_STATUS_UPDATE, EventGroup.PARK_SPECIFIC);
        // The log, error, ready-status, IP-address, wave-file, audio-recorder, start-finished and
        // sound events all take OTHER, the group the enum sets aside for events without a specific
        // one.
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_LOG_MESSAGE, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_ERROR, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_READY_STATUS_CHANGED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_IP_ADDRESS_CHANGED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_ON_AUDIO_RECORDER_ERROR, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_SIP_MANAGER_START_FINISHED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_SOUND_PLAY_RINGTONE, EventGroup.OTHER);
        mappingEventTypeToEventGroup.put(EventType.EVENT_SOUND_STOP_RINGTONE, EventGroup.OTHER);

        // verify that all EventTypes were added to this structure
        for (EventType eventType : EventType.values()) {
            // A missing key makes the static initializer throw, so the class cannot load at all. A
            // forgotten mapping for a new EventType therefore fails on first use of the class
            // instead of surfacing later as a null group.
            if (!mappingEventTypeToEventGroup.containsKey(eventType)) {
                // The check walks values() in declaration order, so the message names the first
                // missing constant. For example, adding EVENT_X without a put yields "enum EVENT_X
                // was not added to mappingEventTypeToEventGroup".
                throw new RuntimeException(String.format("enum %s was not added to mappingEventTypeToEventGroup", eventType.toString()));
            }
        }
    }

    /**
     * Contains a mapping of events to its category (SIP_COMMAND_CONFIRMATION, SIP_NOTIFICATION or
     * OTHER_NOTIFICATION).
     */
    public static Map<EventType, EventCategory> mappingEventTypeToEventCategory = new HashMap<>();

    static {
        // Gives each EventType one put, like the group map. Every EVENT_CMD_ entry, through the
        // ogg conversion result, is SIP_COMMAND_CONFIRMATION.
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_START_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_STOP_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_RESTART_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_UPDATE_IP_ADDRESS_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_DIAL_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_HANGUP_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_REDIRECT_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_IGNORE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_HOLD_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_UNHOLD_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_TRANSFER_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_PARK_SLOT_PARK_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT, EventCategory.SIP_COMMAND_CONFIRMATION);
        // SIP_NOTIFICATION covers the account, call, ZRTP, conference and park notifications, up
        // to EVENT_ON_PARK_STATUS_UPDATE.
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ACCOUNT_REGISTRATION_PENDING, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ACCOUNT_UNREGISTER, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_INCOMING, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_OUTGOING_PLACED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_CONNECTING, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_ESTABLISHED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_DISCONNECTED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_HOLD, EventCategory.SIP_NOTIFICATION);
        // Hold-all-except completion is a SIP_NOTIFICATION here even though its group is OTHER.
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_REPLACED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ZRTP_PROTOCOL_EVENT, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ZRTP_SECURITY_EVENT, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CONFERENCE_RECORDING, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_CONFERENCE_STREAMING, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_PARK_SLOT_MONITORING_STARTED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_PARK_SLOT_MONITORING_STOPPED, EventCategory.SIP_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_PARK_STATUS_UPDATE, EventCategory.SIP_NOTIFICATION);
        // From the log message onward, including the sip manager start-finished and the sound
        // events, every remaining constant is OTHER_NOTIFICATION.
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_LOG_MESSAGE, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_ERROR, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_READY_STATUS_CHANGED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_IP_ADDRESS_CHANGED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_ON_AUDIO_RECORDER_ERROR, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_SIP_MANAGER_START_FINISHED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_SOUND_PLAY_RINGTONE, EventCategory.OTHER_NOTIFICATION);
        mappingEventTypeToEventCategory.put(EventType.EVENT_SOUND_STOP_RINGTONE, EventCategory.OTHER_NOTIFICATION);

        // verify that all EventTypes were added to mappingEventTypeToEventCategory
        for (EventType eventType : EventType.values()) {
            // Same completeness check as for groups. Because this block runs after the group
            // block, a constant missing from both maps is reported against
            // mappingEventTypeToEventGroup, and this check is never reached.
            if (!mappingEventTypeToEventCategory.containsKey(eventType)) {
                throw new RuntimeException(String.format("enum %s was not added to mappingEventTypeToEventCategory", eventType.toString()));
            }
        }
    }

    /**
     * Returns the prefixed string built at class load. A null argument gives null, because HashMap
     * allows a null-key lookup and no null key was stored.
     */
    public static String commandTypeToActionString(MessagingTypes.CommandType commandType) {
        return mappingCommandTypeToActionString.get(commandType);
    }

    /**
     * The inverse of commandTypeToActionString, but computed rather than looked up. It drops the
     * first packageName.length()+1 characters and resolves the remainder by exact, case-sensitive
     * name. With package name a.b (length 3) the cut starts at index 4, so
     * a.b.COMMAND_SIP_MANAGER_STOP yields COMMAND_SIP_MANAGER_STOP. The skipped characters are not
     * compared with the prefix; only their count matters.
     */
    public static MessagingTypes.CommandType commandTypeFromActionString(String actionString) throws InvalidParameterException {
        try {
            // The +1 skips the dot that the static blocks place between the package name and the
            // enum name.
            int substringStart = ApplicationBase.getApplicationPackageName().length() + 1;
            // A string shorter than prefix-plus-dot makes substring throw
            // StringIndexOutOfBoundsException, which is caught below. A string of exactly that
            // length gives an empty name. A null string throws NullPointerException, which is not
            // caught.
            String commandTypeName = actionString.substring(substringStart);
            // An unknown or empty name makes Enum.valueOf throw IllegalArgumentException, which is
            // not caught here. InvalidParameterException is itself a subclass of
            // IllegalArgumentException, so a caller can handle both failures with one catch
            // clause.
            return Enum.valueOf(MessagingTypes.CommandType.class, commandTypeName);
        } catch (IndexOutOfBoundsException e) {
            // The replacement exception has no message, and the caught exception is not attached
            // as its cause.
            throw new InvalidParameterException();
        }
    }

    /**
     * Same lookup as for commands; every EventType has an entry, so only a null argument returns
     * null.
     */
    public static String eventTypeToActionString(EventType eventType) {
        return mappingEventTypeToActionString.get(eventType);
    }

    /**
     * Same parsing rules as commandTypeFromActionString, resolved against EventType. Event and
     * command names are disjoint, so passing a command action string here fails with
     * IllegalArgumentException from Enum.valueOf instead of returning an event.
     */
    public static EventType eventTypeFromActionString(String actionString) throws InvalidParameterException {
        try {
            // Uses the package name as it is now, while eventTypeToActionString uses the one read
            // at class load. Both must match for a string produced by one method to round-trip
            // through the other.
            int substringStart = ApplicationBase.getApplicationPackageName().length() + 1;
            String eventTypeName = actionString.substring(substringStart);
            // For example, with package name a.b, a.b.EVENT_ON_ERROR cut at index 4 gives
            // EVENT_ON_ERROR, which resolves to that constant.
            return Enum.valueOf(EventType.class, eventTypeName);
        } catch (IndexOutOfBoundsException e) {
            // Raised only for strings too short to hold the prefix and dot; an empty or unknown
            // name after the cut surfaces as IllegalArgumentException instead.
            throw new InvalidParameterException();
        }
    }
}
