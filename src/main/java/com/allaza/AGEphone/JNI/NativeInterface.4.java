package com.allaza.AGEphone.JNI;

import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

/**
 * Static callbacks tagged as NATIVE in InteractionMonitoring. Each one logs the event, packs its
 * arguments into a ServiceEventIntent under fixed extra keys, and passes it to sendIntent. The
 * extra key strings are a contract with whatever reads these intents, so renaming a key silently
 * breaks the receiver. If these methods are looked up from native code through JNI, then renaming
 * one or changing its parameter types or order breaks that lookup at runtime, not at compile time.
 */
public class NativeInterface {

    /**
     * Forwards the result of a ZRTP unverify request. The reference identifier is sent back
     * unchanged so the receiver can match the result to its request.
     */
    static void onZrtpUnverifyRemoteEndpointResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int call_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s", call_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT);
        intent.putExtra("callId", call_id);
        intent.putExtra("statusCode", statusCode);
        // Bundle extras accept null strings, so a missing message from native code arrives as a
        // null extra and does not throw here.
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }
    /**
     * Forwards the result of a ZRTP enroll-to-PBX request. It carries the same six result extras
     * as the other ZRTP result handlers.
     */
    static void OnZrtpEnrollToPbxResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int call_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s", call_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT);
        intent.putExtra("callId", call_id);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Forwards the result of a ZRTP unenroll-from-PBX request. Receivers find pbx_id under the
     * "callId" key, because that is the key this method writes it to.
     */
    static void OnZrtpUnenrollFromPbxResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int pbx_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: pbx_id: %d, message: %s", pbx_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, pbx_id: %d, result %s", reference_identifier, pbx_id, statusMessage));

        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT);
        intent.putExtra("callId", pbx_id);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Forwards the list of enrolled PBXs as two arrays, along with the usual result extras. No
     * count is sent, so receivers must use the array lengths.
     */
    static void OnZrtpGetListOfEnrolledPbxsResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int pbx_ids[], String[] pbx_names) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: essage: %s", statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT);
        // An int[] and a String[] can be stored directly as intent extras. A null array is stored
        // as a null extra rather than rejected.
        intent.putExtra("zrtpEnrolledPbxIds", pbx_ids);
        intent.putExtra("zrtpEnrolledPbxNames", pbx_names);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The volume result is only logged and monitored. No intent is sent, so nothing else in the
     * app is notified of it.
     */
    static void onSetAndApplyVolumeResult(int statusCode, String statusMessage, String userMessage, String fullMessage) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Set and apply volume result: message: %s", statusMessage);
        ManagedLog.i("NativeInterface", String.format("onSetAndApplyVolumeResult: result %s", statusMessage));
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Incoming-call event. It carries the id of the new call plus a full snapshot of all current
     * calls as parallel per-call arrays. This method, onCallOutgoingPlaced and onCallConnecting
     * share the same body and differ only in event type and log text. A change to how the snapshot
     * is built in one should be made in all three.
     */
    static void onCallIncoming(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        // Every interactionEntry in this class is matched by an interactionExit at the end of the
        // same method. The exit is not in a finally block, so an exception from an earlier step
        // leaves the entry unmatched. Any new return path must also call interactionExit.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call incoming: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallIncoming: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_INCOMING);

        // This is the id of the call the event is about. The callIds array passed to writeToIntent
        // below is the list of all calls in the snapshot, which can include this one.
        intent.putExtra("callId", callId);

        // These two arrays are never filled, so every entry stays at Java's default of 0.0f. For
        // callCount 2, both are {0.0f, 0.0f}. They are sized from callCount, not from the length
        // of any array passed in, so callCount must describe the same calls as the per-call
        // arrays.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        // Each call is tagged with the current profile at the time the event arrives, not with the
        // profile that placed or received the call.
        String [] profileIds = createProfileIdArray(callCount);

        // The argument order must match CallStatus.writeToIntent exactly. Many neighbouring
        // parameters share a type (int[], boolean[], String[]), so swapping two of them still
        // compiles but files the data under the wrong fields.
        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Outgoing-call-placed event. It has the same snapshot layout as onCallIncoming, and the same
     * rules apply to the arrays and to callCount.
     */
    static void onCallOutgoingPlaced(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call outgoing placed: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallOutgoingPlaced: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_OUTGOING_PLACED);

        intent.putExtra("callId", callId);

        // Left at 0.0f for every call, as in onCallIncoming.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        // Every entry holds the current profile id, as in onCallIncoming.
        String [] profileIds = createProfileIdArray(callCount);

        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Call-connecting event. It has the same snapshot layout as onCallIncoming, and the same rules
     * apply to the arrays and to callCount.
     */
    static void onCallConnecting(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connecting: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallConnecting: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_CONNECTING);

        intent.putExtra("callId", callId);

        // Left at 0.0f for every call, as in onCallIncoming.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        // Every entry holds the current profile id, as in onCallIncoming.
        String [] profileIds = createProfileIdArray(callCount);

        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Creates an array whose entries all hold the current ProfileUniqueIdentifier.
     *
     * @param callCount Size of the desired array
     * @return Array that contains the current ProfileUniqueIdentifier.
     */
    static String[] createProfileIdArray(int callCount) {
        // callCount 0 gives an empty array and skips the loop. A negative callCount throws
        // NegativeArraySizeException here, before any settings are read.
        String[] profileIds = new String[callCount];
        // The profile id is read once, before the loop. This makes every entry the same value even
        // if the current profile changes while the array is filled. For example, callCount 3 gives
        // three copies of one id. If the read returns null and callCount is above zero, the
        // toString call below throws a NullPointerException. The log line above it still prints
        // "null" without throwing.
        ProfileUniqueIdentifier profileUniqueId = ApplicationBase.getSettingsAccessor().readCurrentProfileUniqueId();
        ManagedLog.v("NativeInterface", "createProfileIdArray() currentProfileId = " + profileUniqueId);

        // Looping up to callCount keeps the array the same length as the legacyType and voipType
        // arrays the callers size from the same value.
        for (int i = 0; i < callCount; i++ ) {
            profileIds[i] = profileUniqueId.toString();
        }

        return profileIds;
    }
}
