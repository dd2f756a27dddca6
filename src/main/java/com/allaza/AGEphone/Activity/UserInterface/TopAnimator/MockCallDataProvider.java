/*
 * Implements CallDataProvider with fixed answers that never depend on any call. Each method writes
 * a log line through ManagedLog, then returns a constant: IDLE, INCOMING, false, 0, -1, an empty
 * string, null, a DEFAULT_VALUE enum, or a freshly built object wrapping empty SIP URIs. The class
 * keeps no state besides its log tag, so its methods may be called in any order and repeated calls
 * give equal results. isValid() answers false, which marks the returned data as not describing a
 * usable call.
 */
package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import com.allaza.AGEphone.Activity.Data.CallHistory.LocalUserInfo;
import com.allaza.AGEphone.Activity.Data.CallHistory.RemoteUserInfo;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.MockZrtpInfoProvider;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Stateless apart from the constant tag, so one instance gives the same answers no matter how
 * often or from where it is queried.
 */
public class MockCallDataProvider implements CallDataProvider {

    /**
     * The single tag used by every log call below, so all output from this provider can be
     * filtered under one name.
     */
    private static final String LOG_TAG = "MockCallDataProvider";

    @Override
    public CallState getCallState() {
        // Every read of placeholder data is logged at warning level, so each call shows up in the
        // log; most methods below follow the same log-then-return pattern.
        ManagedLog.w(LOG_TAG, "getCallState() This is a MOCK data provider");
        return CallState.IDLE;
    }

    @Override
    public CallDirection getCallDirection() {
        ManagedLog.w(LOG_TAG, "getCallDirection() This is a MOCK data provider");
        // The direction is INCOMING even though both state getters report IDLE, so callers reading
        // direction alone see an incoming call.
        return CallDirection.INCOMING;
    }

    @Override
    public int getLastStatus() {
        ManagedLog.w(LOG_TAG, "getLastStatus() This is a MOCK data provider");
        // A status of 0 paired with the empty status text below means no status code or reason is
        // available.
        return 0;
    }

    @Override
    public String getLastStatusText() {
        ManagedLog.w(LOG_TAG, "getLastStatusText() This is a MOCK data provider");
        return "";
    }

    @Override
    public CallState getCurrentCallState() {
        ManagedLog.w(LOG_TAG, "getCurrentCallState() This is a MOCK data provider");
        // Matches getCallState() so both state getters agree on IDLE.
        return CallState.IDLE;
    }

    @Override
    public boolean isValid() {
        ManagedLog.w(LOG_TAG, "isValid() This is a MOCK data provider");
        // The only validity signal in this class; every other getter still returns a value rather
        // than throwing, whatever this answers.
        return false;
    }

    @Override
    public int getCallId() {
        ManagedLog.w(LOG_TAG, "getCallId() This is a MOCK data provider");
        // The call id is -1, while the conference, account and plain id getters return 0, so the
        // call id is the one number here that sits outside the non-negative range.
        return -1;
    }

    @Override
    public long getConnectDuration() {
        ManagedLog.w(LOG_TAG, "getConnectDuration() This is a MOCK data provider");
        // All durations and timestamps in this class are 0, so any time derived from them, such as
        // now minus start, is measured from the epoch.
        return 0;
    }

    @Override
    public long getRecordingDuration() {
        ManagedLog.w(LOG_TAG, "getRecordingDuration() This is a MOCK data provider");
        return 0;
    }

    @Override
    public long getTimestamp() {
        ManagedLog.w(LOG_TAG, "getTimestamp() This is a MOCK data provider");
        return 0;
    }

    @Override
    public boolean isBusy() {
        ManagedLog.w(LOG_TAG, "isBusy() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isRinging() {
        ManagedLog.w(LOG_TAG, "isRinging() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isDialing() {
        ManagedLog.w(LOG_TAG, "isDialing() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isHold() {
        ManagedLog.w(LOG_TAG, "isHold() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isTalking() {
        ManagedLog.w(LOG_TAG, "isTalking() This is a MOCK data provider");
        return false;
    }

    @Override
    public float getRateSavings() {
        ManagedLog.w(LOG_TAG, "getRateSavings() This is a MOCK data provider");
        // The rate and savings getters all return 0, so any cost computed from them comes out as
        // zero.
        return 0;
    }

    @Override
    public String getMainRemoteInfo() {
        ManagedLog.w(LOG_TAG, "getMainRemoteInfo() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getSourceCallInfo() {
        ManagedLog.w(LOG_TAG, "getSourceCallInfo() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getDestinationCallInfo() {
        ManagedLog.w(LOG_TAG, "getDestinationCallInfo() This is a MOCK data provider");
        return "";
    }

    @Override
    public boolean isLocalHold() {
        ManagedLog.w(LOG_TAG, "isLocalHold() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isRecording() {
        ManagedLog.w(LOG_TAG, "isRecording() This is a MOCK data provider");
        return false;
    }

    @Override
    public int getConferenceId() {
        ManagedLog.w(LOG_TAG, "getConferenceId() This is a MOCK data provider");
        return 0;
    }

    @Override
    public boolean isRemoteHold() {
        ManagedLog.w(LOG_TAG, "isRemoteHold() This is a MOCK data provider");
        return false;
    }

    @Override
    public String getStateText() {
        ManagedLog.w(LOG_TAG, "getStateText() This is a MOCK data provider");
        return "";
    }

    @Override
    public int getAccountId() {
        ManagedLog.w(LOG_TAG, "getAccountId() This is a MOCK data provider");
        return 0;
    }

    @Override
    public String getDialedNumber() {
        ManagedLog.w(LOG_TAG, "getDialedNumber() This is a MOCK data provider");
        return "";
    }

    @Override
    public float getRateLegacy() {
        ManagedLog.w(LOG_TAG, "getRateLegacy() This is a MOCK data provider");
        return 0;
    }

    @Override
    public float getRateVoip() {
        ManagedLog.w(LOG_TAG, "getRateVoip() This is a MOCK data provider");
        return 0;
    }

    @Override
    public String getProfileId() {
        ManagedLog.w(LOG_TAG, "getProfileId() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getRecordingFileName() {
        ManagedLog.w(LOG_TAG, "getRecordingFileName() This is a MOCK data provider");
        return "";
    }

    @Override
    public long getTotalDuration() {
        ManagedLog.w(LOG_TAG, "getTotalDuration() This is a MOCK data provider");
        return 0;
    }

    @Override
    public int getId() {
        ManagedLog.w(LOG_TAG, "getId() This is a MOCK data provider");
        return 0;
    }

    @Override
    public ParsedSipUri getLocalInfo() {
        ManagedLog.w(LOG_TAG, "getLocalInfo() This is a MOCK data provider");
        // A new ParsedSipUri is built on every call, so two calls never hand back the same
        // instance; the other URI getters and the user info builders below do the same.
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getLocalContact() {
        ManagedLog.w(LOG_TAG, "getLocalContact() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getLocalPPreferredIdentity() {
        ManagedLog.w(LOG_TAG, "getLocalPPreferredIdentity() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getLocalPAssociatedUri() {
        ManagedLog.w(LOG_TAG, "getLocalPAssociatedUri() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getLocalPCalledPartyId() {
        ManagedLog.w(LOG_TAG, "getLocalPCalledPartyId() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getRemoteContact() {
        ManagedLog.w(LOG_TAG, "getRemoteContact() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getRemotePAssertedIdentity() {
        ManagedLog.w(LOG_TAG, "getRemotePAssertedIdentity() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public ParsedSipUri getRemoteInfo() {
        ManagedLog.w(LOG_TAG, "getRemoteInfo() This is a MOCK data provider");
        return new ParsedSipUri("");
    }

    @Override
    public String getSipCallId() {
        ManagedLog.w(LOG_TAG, "getSipCallId() This is a MOCK data provider");
        return "";
    }

    @Override
    public int getState() {
        ManagedLog.w(LOG_TAG, "getState() This is a MOCK data provider");
        return 0;
    }

    @Override
    public long getCallStartedTimestamp() {
        ManagedLog.w(LOG_TAG, "getCallStartedTimestamp() This is a MOCK data provider");
        return 0;
    }

    @Override
    public String getCustomData() {
        ManagedLog.w(LOG_TAG, "getCustomData() This is a MOCK data provider");
        // Unlike the other String getters, which return an empty string, this returns null, so
        // callers must check for null before using the result.
        return null;
    }

    @Override
    public String toString(String prefix) {
        ManagedLog.w(LOG_TAG, "toString() This is a MOCK data provider");
        // The prefix argument is ignored; the same fixed text is returned for any prefix,
        // including null.
        return "This is a MOCK data provider";
    }

    @Override
    public SipTypes.FilterType getFilterType() {
        ManagedLog.w(LOG_TAG, "getFilterType() This is a MOCK data provider");
        // Each of the four SipTypes getters returns its enum's DEFAULT_VALUE constant.
        return SipTypes.FilterType.DEFAULT_VALUE;
    }

    @Override
    public SipTypes.OperationType getOperationType() {
        ManagedLog.w(LOG_TAG, "getOperationType() This is a MOCK data provider");
        return SipTypes.OperationType.DEFAULT_VALUE;
    }

    @Override
    public SipTypes.ReplaceType getReplaceType() {
        ManagedLog.w(LOG_TAG, "getReplaceType() This is a MOCK data provider");
        return SipTypes.ReplaceType.DEFAULT_VALUE;
    }

    @Override
    public SipTypes.DisconnectType getDisconnectType() {
        ManagedLog.w(LOG_TAG, "getDisconnectType() This is a MOCK data provider");
        return SipTypes.DisconnectType.DEFAULT_VALUE;
    }

    @Override
    public boolean isStreaming() {
        ManagedLog.w(LOG_TAG, "isStreaming() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isMute() {
        ManagedLog.w(LOG_TAG, "isMute() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isSilent() {
        ManagedLog.w(LOG_TAG, "isSilent() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isFiltered() {
        ManagedLog.w(LOG_TAG, "isFiltered() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isUnfiltered() {
        ManagedLog.w(LOG_TAG, "isUnfiltered() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean wasConnectedToAnsweringMachine() {
        ManagedLog.w(LOG_TAG, "wasConnectedToAnsweringMachine() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean wasAutoDeclined() {
        ManagedLog.w(LOG_TAG, "wasAutoDeclined() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean isDenyDisplayUserId() {
        ManagedLog.w(LOG_TAG, "isDenyDisplayUserId() This is a MOCK data provider");
        // One of the few boolean getters that answers true; together with the next method, both
        // the user id and the domain are flagged as not to be displayed.
        return true;
    }

    @Override
    public boolean isDenyDisplayDomain() {
        ManagedLog.w(LOG_TAG, "isDenyDisplayUserId() This is a MOCK data provider");
        return true;
    }

    @Override
    public MockZrtpInfoProvider getZrtpInfo() {
        // The three object-building methods log at debug level rather than warning, so they stay
        // quiet when only warnings are shown.
        ManagedLog.d(LOG_TAG, "getZrtpInfo() This is a MOCK data provider");
        return new MockZrtpInfoProvider();
    }

    @Override
    public LocalUserInfo getLocalUserInfo() {
        ManagedLog.d(LOG_TAG, "getLocalUserInfo() This is a MOCK data provider");
        // All five URIs handed to LocalUserInfo are separate empty ParsedSipUri objects.
        return new LocalUserInfo(
                new ParsedSipUri(""),
                new ParsedSipUri(""),
                new ParsedSipUri(""),
                new ParsedSipUri(""),
                new ParsedSipUri(""));
    }

    @Override
    public RemoteUserInfo getRemoteUserInfo() {
        ManagedLog.d(LOG_TAG, "getRemoteUserInfo() This is a MOCK data provider");
        // RemoteUserInfo receives three empty URIs followed by three empty strings, matching the
        // constructor's order of URI then text arguments.
        return new RemoteUserInfo (
                new ParsedSipUri(""),
                new ParsedSipUri(""),
                new ParsedSipUri(""),
                "",
                "",
                "");
    }
}
