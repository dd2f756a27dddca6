/*
 * Bundles one call's record as an id plus local user, remote user, call property and settings
 * parts. The factory builds it from a live CallDataProvider and gives it the id -1. It keeps the
 * connect duration only when the last status is SIP OK, and it zeroes both rates unless the legacy
 * rate exceeds the VoIP rate. It dates the call by subtracting the total duration from the current
 * time. printToLog logs the id and then has each part log itself.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.Date;

public class CallHistoryItem {
    private static final String LOG_TAG = "CallHistoryItem";
    /**
     * Id given to every item the factory builds, as opposed to one passed in through the
     * constructor.
     */
    private static final int ID_FROM_NOT_DB = -1;
    private int id;
    private LocalUserInfo localUserInfo;
    private RemoteUserInfo remoteUserInfo;
    private CallPropertiesInfo callPropertiesInfo;
    private SettingsInfo settingsInfo;

    /**
     * Stores the parts as given without null checks; CallHistoryDisplayItem later rejects a null
     * remote user, call property or settings part.
     */
    public CallHistoryItem(int id, LocalUserInfo localUserInfo, RemoteUserInfo remoteUserInfo, CallPropertiesInfo callPropertiesInfo, SettingsInfo settingsInfo) {
        this.id = id;
        this.localUserInfo = localUserInfo;
        this.remoteUserInfo = remoteUserInfo;
        this.callPropertiesInfo = callPropertiesInfo;
        this.settingsInfo = settingsInfo;
    }

    public static CallHistoryItem createCallHistoryItemFromCallData(CallDataProvider callData)
    {
        // Initialize return value
        CallHistoryItem callHistoryItem = null;

        // Id
        int id = ID_FROM_NOT_DB;

        // Copy local and remote user info
        LocalUserInfo localUserInfo = callData.getLocalUserInfo().clone();
        RemoteUserInfo remoteUserInfo = callData.getRemoteUserInfo().clone();

        // Connect duration
        Long connectDuration;
        // Any other last status leaves the duration null, and that null alone is what marks the
        // call as missed here and in CallHistoryDisplayItem.
        if (callData.getLastStatus() == SipTypes.SIP_RESPONSE_CODE_OK) {
            connectDuration = callData.getConnectDuration();
        }
        else {
            connectDuration = null;
        }

        // Derived from the same null test, so isMissed and a null duration always agree.
        boolean isMissed = (connectDuration == null);

        float callDataRateLEGACY;
        float callDataRateVOIP;
        // Example: legacy 0.05 and VoIP 0.02 differ by 0.03, so both are kept; equal rates, or a
        // higher VoIP rate, store 0 for both.
        if ((callData.getRateLegacy() - callData.getRateVoip()) <= 0)
        {
            callDataRateLEGACY = 0;
            callDataRateVOIP = 0;
        }
        else
        {
            callDataRateLEGACY = callData.getRateLegacy();
            callDataRateVOIP = callData.getRateVoip();
        }

        // Copy call properties information
        CallPropertiesInfo callPropertiesInfo = new CallPropertiesInfo(callData.getCallId(),
                                                                        callData.getCallDirection(),
                                                                        new Date(new Date().getTime() - callData.getTotalDuration()),
                                                                        connectDuration,
                                                                        callData.getRecordingDuration(),
                                                                        callData.getProfileId(),
                                                                        callDataRateLEGACY,
                                                                        callDataRateVOIP,
                                                                        callData.getRecordingFileName(),
                                                                        isMissed,
                                                                        callData.wasConnectedToAnsweringMachine());

        // Copy CallHistoryItem specific information
        SettingsInfo settingsInfo = new SettingsInfo(callData.isDenyDisplayUserId(),
                callData.isDenyDisplayDomain());

        // Create public CallHistoryItem information
        callHistoryItem = new CallHistoryItem(id, localUserInfo, remoteUserInfo, callPropertiesInfo, settingsInfo);

        return callHistoryItem;
    }

    public int getId() {
        return id;
    }

    public LocalUserInfo getLocalUserInfo() {
        return localUserInfo;
    }

    public RemoteUserInfo getRemoteUserInfo() {
        return remoteUserInfo;
    }

    public CallPropertiesInfo getCallPropertiesInfo() {
        return callPropertiesInfo;
    }

    public SettingsInfo getSettingsInfo()
    {
        return settingsInfo;
    }

    /**
     * Writes the id line first, then each part in a fixed order with the same prefix; all four
     * parts must be non-null here.
     */
    public void printToLog(ManagedLog.LogLevel logLevel, String logTag, String prefix) {
        ManagedLog.println(logLevel, logTag, prefix + "  id : " + id);
        localUserInfo.printToLog(logLevel, logTag, prefix);
        remoteUserInfo.printToLog(logLevel, logTag, prefix);
        callPropertiesInfo.printToLog(logLevel, logTag, prefix);
        settingsInfo.printToLog(logLevel, logTag, prefix);
    }
}
