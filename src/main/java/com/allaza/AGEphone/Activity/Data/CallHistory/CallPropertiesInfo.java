/*
 * Holds one call's history properties as a read-only value: the constructor assigns all ten fields
 * once, the getters hand them back unchanged, and printToLog writes them to ManagedLog one
 * labelled line each under a caller-supplied prefix.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.Date;

public class CallPropertiesInfo {
    /**
     * The id, durations and rates are boxed types, so they can be null; the getters return them as
     * stored, and callers that unbox them must check for null first.
     */
    private Integer callId;
    private CallDataProvider.CallDirection direction;
    /**
     * The Date is stored and returned by reference, so a caller that changes the returned Date
     * also changes what this object reports.
     */
    private Date date;
    private Long connectDuration;
    private Long recordingDuration;
    private String profileId;
    private Float callRateLegacy;
    private Float callRateVoip;
    private String recordFile;
    /**
     * A primitive boolean, so unlike the boxed fields it is never null and defaults to false only
     * if the caller passes false.
     */
    private boolean wasConnectedToAnsweringMachine;

    public CallPropertiesInfo(Integer callId, CallDataProvider.CallDirection direction, Date date, Long connectDuration, Long recordingDuration, String profileId, Float callRateLegacy, Float callRateVoip, String recordFile, boolean isMissed, boolean wasConnectedToAnsweringMachine) {

        this.callId = callId;
        this.direction = direction;
        this.date = date;
        this.connectDuration = connectDuration;
        this.recordingDuration = recordingDuration;
        this.profileId = profileId;

        this.callRateLegacy = callRateLegacy;
        this.callRateVoip = callRateVoip;

        this.recordFile = recordFile;

        this.wasConnectedToAnsweringMachine = wasConnectedToAnsweringMachine;
    }

    public Integer getCallId() {
        return callId;
    }

    public CallDataProvider.CallDirection getDirection() {
        return direction;
    }

    public Date getDate() {
        return date;
    }

    public Long getConnectDuration() {
        return connectDuration;
    }

    public Long getRecordingDuration() {
        return recordingDuration;
    }

    public String getProfileId() {
        return profileId;
    }

    public Float getCallRateLegacy() {
        return callRateLegacy;
    }

    public Float getCallRateVoip() {
        return callRateVoip;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public boolean getWasConnectedToAnsweringMachine() {
        return wasConnectedToAnsweringMachine;
    }

    /**
     * Each line is the prefix, two spaces, a label and the value; string concatenation prints null
     * values as "null", so missing data still logs a line, e.g. prefix "[H]" with callId 7 gives
     * "[H]  CallID : 7".
     */
    public void printToLog(ManagedLog.LogLevel logLevel, String module, String prefix) {

        ManagedLog.println(logLevel, module, prefix + "  CallID : " + getCallId());
        ManagedLog.println(logLevel, module, prefix + "  Direction : " + getDirection());
        ManagedLog.println(logLevel, module, prefix + "  Date : " + getDate());
        ManagedLog.println(logLevel, module, prefix + "  ConnectDuration : " + getConnectDuration());
        ManagedLog.println(logLevel, module, prefix + "  ProfileID : " + getProfileId());
        ManagedLog.println(logLevel, module, prefix + "  CallRateLegacy : " + getCallRateLegacy());
        ManagedLog.println(logLevel, module, prefix + "  CallRateVoip : " + getCallRateVoip());
        ManagedLog.println(logLevel, module, prefix + "  RecordFile : " + getRecordFile());

        ManagedLog.println(logLevel, module, prefix + "  wasConnectedToAnsweringMachine : " + wasConnectedToAnsweringMachine);
    }
}
