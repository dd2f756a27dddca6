package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Activity.Data.CallHistory.LocalUserInfo;
import com.allaza.AGEphone.Activity.Data.CallHistory.RemoteUserInfo;
import com.allaza.AGEphone.Helper.ManagedLog;

// implemented by the call data entries and by MockCallDataProvider
// add appropriate dummy implementations for new calls in MockCallDataProvider
public interface CallDataProvider {
    /**
     * The telephone call direction.
     */
    enum CallDirection {
        /**
         * The int codes, not ordinal(), are what toInt and fromInt exchange, so keep each
         * constant's number unchanged when adding or reordering constants.
         */
        INCOMING(0),
        OUTGOING(1),
        ;

        // don't forget to update LOG_TAG when renaming enum type
        private static final String LOG_TAG = "CallDirection";
        /**
         * fromInt and safeValueOf return this for any input they cannot map, so they never return
         * null.
         */
        public static final CallDirection DEFAULT_VALUE = OUTGOING;

        private final int intValue;

        CallDirection(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return CallDirection.toInt(this);
        }

        /**
         * A null argument throws NullPointerException.
         */
        public static int toInt(CallDirection data) {
            return data.intValue;
        }

        /**
         * Linear scan over values(). An unknown number is logged and mapped to DEFAULT_VALUE, for
         * example fromInt(7) gives OUTGOING.
         */
        public static CallDirection fromInt(int intValue) {
            for (CallDirection item : values()) {
                if (intValue == item.intValue) {
                    return item;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * valueOf matches the exact constant name and is case-sensitive, so "INCOMING" matches but
         * "incoming" does not. An unknown name and a null input both land in the catch and yield
         * DEFAULT_VALUE.
         */
        public static CallDirection safeValueOf(String input) {
            CallDirection result = DEFAULT_VALUE;
            try {
                result = valueOf(input);
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return result;
        }
    }
    ;

    /** The telephone call status. */
    enum CallState {
        /**
         * The codes skip 4 because HOLD is 5, so fromInt(4) logs a warning and returns IDLE.
         */
        IDLE(0),
        DIALING(1),
        RINGING(2),
        TALKING(3),
        HOLD(5)
        ;

        // don't forget to update LOG_TAG when renaming enum type
        private static final String LOG_TAG = "CallState";
        /**
         * An unmapped number or name becomes IDLE, so bad input reads as no call instead of
         * throwing.
         */
        public static final CallState DEFAULT_VALUE = IDLE;

        private final int intValue;
        CallState(int intValue) {
            this.intValue = intValue;
        }
        public int toInt() {
            return CallState.toInt(this);
        }
        public static int toInt(CallState data) {
            return data.intValue;
        }
        public static CallState fromInt(int intValue) {
            for (CallState item : values()) {
                if (intValue == item.intValue) {
                    return item;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }
        public static CallState safeValueOf(String input) {
            CallState result = DEFAULT_VALUE;
            try {
                result = valueOf(input);
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return result;
        }
    }
    ;

    /**
     * Test, whether this call data entry is a valid one, or should be interpreted as mocked object.
     */
    boolean isValid();

    /** The ID of the call */
    int getCallId();
    /** The ID of the belonging SIP account */
    int getAccountId();
    /** The call direction */
    CallDirection getCallDirection();
    /** The call state */
    CallState getCallState();

    /** The belonging ID of the conference */
    int getConferenceId();
    boolean isRemoteHold();
    boolean isMute();
    boolean isSilent();
    boolean isStreaming();
    /** The dialed number */
    String getDialedNumber();
    /** The remote info field. */
    ParsedSipUri getRemoteInfo();
    /** The local info field. */
    ParsedSipUri getLocalInfo();
    /** The call duration */
    long getConnectDuration();
    /** The total duration */
    long getTotalDuration();
    /** The recording duration */
    long getRecordingDuration();
    /** The recording file name */
    String getRecordingFileName();
    /** The call rate for VOIP destinations. */
    float getRateVoip();
    /** The call rate for the configured network destination. */
    float getRateLegacy();
    /** The savings compared as if the call would be done over the configured network. */
    float getRateSavings();
    /** The state field. */
    int getState();
    /** The call state text. */
    String getStateText();
    /** The last status field of the call. */
    int getLastStatus();
    /** The last returned status text. */
    String getLastStatusText();

    /** The P-AssociatedUri field of the call. */
    ParsedSipUri getLocalPAssociatedUri();
    /** The P-Preferred-Identitfy field of the call. */
    ParsedSipUri getLocalPPreferredIdentity();
    /** The called party id field of the call. */
    ParsedSipUri getLocalPCalledPartyId();
    /** Remote contact */
    ParsedSipUri getRemoteContact();
    /** Local contact */
    ParsedSipUri getLocalContact();
    /** Remote P-Asserted-Identity */
    ParsedSipUri getRemotePAssertedIdentity();

    /** Profile id  (i.e. "SIP UserID") of the call */
    String getProfileId();
    /** Sourcecallinfo of the call */
    String getSourceCallInfo();
    /** Destinationcallinfo of the call */
    String getDestinationCallInfo();
    /** Customdata of the call */
    String getCustomData();

    /** Test, whether the call is busy */
    boolean isBusy();
    /** Test, whether the call is talking */
    boolean isTalking();
    /** Test, whether the remote party is ringing */
    boolean isRinging();
    /** Test, whether the call is dialing out */
    boolean isDialing();
    /** Test, whether the call is put on hold */
    boolean isHold();
    /** Test, whether the call is hold because of busy or missing participant  */
    boolean isLocalHold();
    /** Test, whether the call recording is enabled */
    boolean isRecording();
    /** The absolute time stamp */
    long getTimestamp();
    /** The time stamp at which the call started */
    long getCallStartedTimestamp();
    /** Test, whether the remote peer answered with an answering machine */
    boolean wasConnectedToAnsweringMachine();
    /** Test, whether the call was automatically declined by the phone (i.e. for single call scenario) */
    boolean wasAutoDeclined();
    /** The type of disconnection */
    SipTypes.DisconnectType getDisconnectType();
    /** The type of filtering */
    SipTypes.FilterType getFilterType();
    /** The flag of the filtering */
    boolean isFiltered();
    /** The flag of no display of the user id */
    boolean isDenyDisplayUserId();
    /** The flag of no display of the domain */
    boolean isDenyDisplayDomain();
    /** The flag of no unfiltered incoming calls */
    boolean isUnfiltered();
    /** The replace state handling */
    SipTypes.ReplaceType getReplaceType();
    /** The operation state handling */
    SipTypes.OperationType getOperationType();
    /** LocalData */
    LocalUserInfo getLocalUserInfo();
    /** RemoteData */
    RemoteUserInfo getRemoteUserInfo();
    /** ID */
    int getId();
    /** SipCallId */
    String getSipCallId();
    /** CurrentState */
    CallState getCurrentCallState();
    /** MainRemoteInfo */
    String getMainRemoteInfo();
    /** ZRTP Info */
    ZrtpInfoProvider getZrtpInfo();

    String toString(String tags);
}
