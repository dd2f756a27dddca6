package com.allaza.AGEphone.JNI;

import android.content.Intent;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.RateCompare.RateCalculator;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

/**
 * Static callbacks invoked from the native side. Each one brackets its work with an
 * InteractionMonitoring entry and exit under the tag "NativeInterface" and source NATIVE. Each
 * turns the per-call status snapshot into a ServiceEventIntent of its own event type and sends it.
 * The per-call arrays are parallel: index i of every array describes the same call.
 */
public class NativeInterface {

    /**
     * Posts EVENT_ON_CALL_ESTABLISHED with the id of the established call and a full snapshot of
     * all calls. The rate slots are all 0 in this event.
     */
    static void onCallEstablished(int callId, int busyCallCountTotal, int busyCallCount, int nextCallIdInSequence, int overallCallState, int vibrationBehavior, int callStatusCount, int[] callStatus_call_id, int[] callStatus_replaces, int[] callStatus_replaced_by, int[] callStatus_conference_id, int[] callStatus_role, int[] callStatus_account_id, int[] callStatus_state, int[] callStatus_last_state, int[] callStatus_last_status, int[] callStatus_media_status, int[] callStatus_media_dir, int[] callStatus_conf_slot, int[] callStatus_privacy_type, int[] callStatus_filter_type, int[] callStatus_operation_type, int[] callStatus_vibrate_behaviour, int[] callStatus_popup_behaviour, int[] callStatus_replace_type, int[] callStatus_disconnect_type, long[] callStatus_call_start_time_millis, long[] callStatus_connect_duration, long[] callStatus_total_duration, long[] callStatus_recording_duration, boolean[] callStatus_outgoing, boolean[] callStatus_incoming, boolean[] callStatus_isBusy, boolean[] callStatus_isRinging, boolean[] callStatus_isDialing, boolean[] callStatus_isTalking, boolean[] callStatus_isHold, boolean[] callStatus_remoteHold, boolean[] callStatus_localHold, boolean[] callStatus_isRecording, boolean[] callStatus_wasRecorded, boolean[] callStatus_isStreaming, boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote, boolean[] callStatus_wasConnectedToAnsweringMachine, boolean[] callStatus_wasAutoDeclined, String[] callStatus_id_sip, String[] callStatus_state_text, String[] callStatus_last_status_text, String[] callStatus_calledNumber, String[] callStatus_localInfo, String[] callStatus_localContact, String[] callStatus_localPPreferredIdentity, String[] callStatus_localPAssociatedUri, String[] callStatus_localCalledPartyId, String[] callStatus_remoteInfo, String[] callStatus_remoteContact, String[] callStatus_remotePAssertedIdentity, String[] callStatus_recordingFileName, String[] callStatus_callInfo, String[] callStatus_alertInfo, String[] callStatus_subject, String[] callStatus_customData, int[] callStatus_zrtpSecurityLevel, int[] callStatus_zrtpSecureSince, boolean[] callStatus_zrtpPluginIsActive, boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed, String[] callStatus_zrtpPeerClientId, String[] callStatus_zrtpShortAuthenticationString, String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName, String[] callStatus_zrtpAuthName, String[] callStatus_zrtpShortAuthenticationStringName, String[] callStatus_zrtpPublicKeyExchangeName) {
        // Every callback opens with interactionEntry and closes with interactionExit using the
        // same tag and source. Keep them paired when adding early returns.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call established: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallEstablished: call_id: %d", callId));

        // Create new intent with call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_ESTABLISHED);
        // The call id goes in as its own extra, separate from the per-call snapshot written below.
        // Receivers can pick the affected call without scanning the snapshot.
        intent.putExtra("callId", callId);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId, callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity, callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince, callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed, callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString, callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName, callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface",
                InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Posts EVENT_ON_CALL_DISCONNECTED with the id of the ended call and a full snapshot of all
     * calls. Unlike the other call events, it prices the ended call first and writes the two
     * resulting rates into that call's slot. All other slots keep 0.
     */
    static void onCallDisconnected(int callId, int busyCallCountTotal, int busyCallCount,
                                   int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                                   int callStatusCount, int[] callStatus_call_id,
                                   int[] callStatus_replaces, int[] callStatus_replaced_by,
                                   int[] callStatus_conference_id, int[] callStatus_role,
                                   int[] callStatus_account_id, int[] callStatus_state,
                                   int[] callStatus_last_state, int[] callStatus_last_status,
                                   int[] callStatus_media_status, int[] callStatus_media_dir,
                                   int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                                   int[] callStatus_filter_type, int[] callStatus_operation_type,
                                   int[] callStatus_vibrate_behaviour,
                                   int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                                   int[] callStatus_disconnect_type,
                                   long[] callStatus_call_start_time_millis,
                                   long[] callStatus_connect_duration,
                                   long[] callStatus_total_duration,
                                   long[] callStatus_recording_duration, 
                                   boolean[] callStatus_outgoing, boolean[] callStatus_incoming, 
                                   boolean[] callStatus_isBusy,
                                   boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                                   boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                                   boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                                   boolean[] callStatus_isRecording,
                                   boolean[] callStatus_wasRecorded,
                                   boolean[] callStatus_isStreaming, 
                                   boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote, 
                                   boolean[] callStatus_wasConnectedToAnsweringMachine, 
                                   boolean[] callStatus_wasAutoDeclined, 
                                   String[] callStatus_id_sip,
                                   String[] callStatus_state_text,
                                   String[] callStatus_last_status_text,
                                   String[] callStatus_calledNumber,
                                   String[] callStatus_localInfo, String[] callStatus_localContact,
                                   String[] callStatus_localPPreferredIdentity,
                                   String[] callStatus_localPAssociatedUri,
                                   String[] callStatus_localCalledPartyId,
                                   String[] callStatus_remoteInfo,
                                   String[] callStatus_remoteContact,
                                   String[] callStatus_remotePAssertedIdentity,
                                   String[] callStatus_recordingFileName,
                                   String[] callStatus_callInfo,
                                   String[] callStatus_alertInfo,
                                   String[] callStatus_subject,
                                   String[] callStatus_customData,
                                   int[] callStatus_zrtpSecurityLevel,
                                   int[] callStatus_zrtpSecureSince,
                                   boolean[] callStatus_zrtpPluginIsActive,
                                   boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                                   String[] callStatus_zrtpPeerClientId,
                                   String[] callStatus_zrtpShortAuthenticationString,
                                   String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                                   String[] callStatus_zrtpAuthName,
                                   String[] callStatus_zrtpShortAuthenticationStringName,
                                   String[] callStatus_zrtpPublicKeyExchangeName) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call disconnected: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallDisconnected(): call_id: %d busyCallCountWithoutFilteredCalls: %d", callId, busyCallCount));

        // Create new intent with call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED);
        intent.putExtra("callId", callId);

        // Create rate arrays; only the entry of the disconnected call is filled
        float[] callStatus_legacyRate = new float[callStatusCount];
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Find the index of the call that ended (the last match wins)
        int callIndexThatEnded = -1;
        // The scan covers the whole callStatus_call_id array rather than callStatusCount entries,
        // and it does not stop at the first hit. If an id appears twice, the later index is used:
        // with ids {3, 7, 7} and callId 7 the result is 2.
        for(int i=0; i < callStatus_call_id.length; i++) {
            if(callStatus_call_id[i] == callId) {
                callIndexThatEnded = i;
            }
        }
        // When callId is not among the listed calls, no rate is computed. The intent is still
        // built and sent, with every rate left at 0.
        if(callIndexThatEnded >= 0) {
            // The same index is read from every per-call array, so this relies on each of them
            // being at least as long as callStatus_call_id. A shorter array throws
            // ArrayIndexOutOfBoundsException here, before any intent is sent.
            final boolean outgoingCallThatEnded = callStatus_outgoing[callIndexThatEnded];
            // The remote info string is parsed anew for every disconnect. Only its user id is used
            // further on.
            final ParsedSipUri calledNumber = new ParsedSipUri(
                    callStatus_remoteInfo[callIndexThatEnded]);
            // This is the connect duration of the ended call as delivered in the snapshot, passed
            // on to the rate calculator unchanged.
            final long dialConnectMillis = callStatus_connect_duration[callIndexThatEnded];
            final boolean isTalking = callStatus_isTalking[callIndexThatEnded];
            final String last_status_text = callStatus_last_status_text[callIndexThatEnded];
            // The final status code of the ended call is one of the inputs to the rate comparison.
            final int last_status = callStatus_last_status[callIndexThatEnded];

            // Read the carrier plan of the current profile, falling back to none
            SipGeneralSettings.CarrierPlan carrierPlan;
            // A missing current profile and a settings read failure both fall back to
            // CarrierPlan.NONE. Either way the disconnect event is still sent, priced under no
            // carrier plan.
            try {
                carrierPlan = SipGeneralSettings.CarrierPlan.safeValueOf(ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_CARRIER_PLAN));
            } catch (SettingsAccessor.NoCurrentProfileException e) {
                carrierPlan = SipGeneralSettings.CarrierPlan.NONE;
            } catch (Exceptions.SettingBaseException e) {
                carrierPlan = SipGeneralSettings.CarrierPlan.NONE;
            }

            // The number priced is the user id parsed from the remote info of the ended call, not
            // callStatus_calledNumber. Direction, connect duration and final status go in as
            // separate arguments.
            RateCalculator.RateComparisonResult rateResult = RateCalculator.compareRatesForCall(carrierPlan,
                    outgoingCallThatEnded, calledNumber.getUserId(),
                    dialConnectMillis, last_status);
            
            // These debug lines run after the rate comparison. isTalking and last_status_text are
            // read only for these lines and do not affect the rates.
            ManagedLog.d("NativeInterface", "[Savings] onCallDisconnected() carrier: " + carrierPlan);
            ManagedLog.d("NativeInterface", "[Savings] isTalking: " + isTalking);
            ManagedLog.d("NativeInterface", "[Savings] currentLastStatusText: " + last_status_text);
            ManagedLog.d("NativeInterface", "[Savings] currentLastStatus" + last_status);
            
            // The first carrier rate becomes the legacy rate and the second the VoIP rate.
            // Swapping these getters would swap the two figures receivers see for this call.
            final float callCost = rateResult.getFirstCarrierRate();
            final float voipCost = rateResult.getSecondCarrierRate();
            // Save callCost, voipCost back to the call status data
            callStatus_legacyRate[callIndexThatEnded] = callCost;
            callStatus_voipRate[callIndexThatEnded] = voipCost;
        }

        // Write all call stats (including rates) to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis, callStatus_connect_duration,
                callStatus_total_duration, callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        ManagedLog.logIntent("NativeInterface", "onCallDisconnected()", intent);
        // Only the disconnect event logs the full intent before sending. The log therefore
        // includes the computed rates.
        sendIntent(intent);

        // This exit is reached only when nothing above throws, since there is no finally block. An
        // exception from parsing, pricing or writing leaves the entry at the top without its
        // matching exit.
        InteractionMonitoring.interactionExit("NativeInterface",
                InteractionMonitoring.InteractionSource.NATIVE);
    }


    /**
     * Sends the call hold state.
     *
     * @param callId identifier of the call
     * @param hold   true if the call is on hold, false if the call is off hold
     */
    static void onCallHold(int callId, boolean hold, int busyCallCountTotal, int busyCallCount,
                           int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                           int callStatusCount, int[] callStatus_call_id,
                           int[] callStatus_replaces, int[] callStatus_replaced_by,
                           int[] callStatus_conference_id, int[] callStatus_role,
                           int[] callStatus_account_id, int[] callStatus_state,
                           int[] callStatus_last_state, int[] callStatus_last_status,
                           int[] callStatus_media_status, int[] callStatus_media_dir,
                           int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                           int[] callStatus_filter_type, int[] callStatus_operation_type,
                           int[] callStatus_vibrate_behaviour,
                           int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                           int[] callStatus_disconnect_type,
                           long[] callStatus_call_start_time_millis,
                           long[] callStatus_connect_duration,
                           long[] callStatus_total_duration,
                           long[] callStatus_recording_duration,
                           boolean[] callStatus_outgoing, boolean[] callStatus_incoming,
                           boolean[] callStatus_isBusy,
                           boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                           boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                           boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                           boolean[] callStatus_isRecording,
                           boolean[] callStatus_wasRecorded,
                           boolean[] callStatus_isStreaming,
                           boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote,
                           boolean[] callStatus_wasConnectedToAnsweringMachine,
                           boolean[] callStatus_wasAutoDeclined,
                           String[] callStatus_id_sip,
                           String[] callStatus_state_text,
                           String[] callStatus_last_status_text,
                           String[] callStatus_calledNumber,
                           String[] callStatus_localInfo, String[] callStatus_localContact,
                           String[] callStatus_localPPreferredIdentity,
                           String[] callStatus_localPAssociatedUri,
                           String[] callStatus_localCalledPartyId,
                           String[] callStatus_remoteInfo,
                           String[] callStatus_remoteContact,
                           String[] callStatus_remotePAssertedIdentity,
                           String[] callStatus_recordingFileName,
                           String[] callStatus_callInfo,
                           String[] callStatus_alertInfo,
                           String[] callStatus_subject,
                           String[] callStatus_customData,
                           int[] callStatus_zrtpSecurityLevel,
                           int[] callStatus_zrtpSecureSince,
                           boolean[] callStatus_zrtpPluginIsActive,
                           boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                           String[] callStatus_zrtpPeerClientId,
                           String[] callStatus_zrtpShortAuthenticationString,
                           String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                           String[] callStatus_zrtpAuthName,
                           String[] callStatus_zrtpShortAuthenticationStringName,
                           String[] callStatus_zrtpPublicKeyExchangeName) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call hold or unhold: callId: %d, hold: %b", callId, hold);
        // The flag is printed as "true" or "false" explicitly, matching the %b used in the
        // monitoring entry above.
        ManagedLog.i("NativeInterface", String.format("onCallHold: call_id: %d, hold: %s", callId, (hold ? "true" : "false")));

        // Create new intent with given call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_HOLD);
        // As in the other call events, "callId" names the call the event is about.
        intent.putExtra("callId", callId);
        // The hold flag travels twice. It is set here from the hold parameter, and it is also set
        // per call in callStatus_isHold from the native snapshot. The two are written
        // independently of each other.
        intent.putExtra("isHold", hold);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        // Closes the monitoring bracket opened at the start of onCallHold.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The success flag reaches only the monitoring entry and the log text. The intent carries no
     * extras, so receivers learn only that the operation finished, not whether it succeeded.
     */
    static void onCallHoldAllExceptComplete(boolean success) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call hold all except completed: success: %b", success);
        ManagedLog.i("NativeInterface", "[HOLD_ALL_EXCEPT] onCallHoldAllExceptComplete()");

        // Create new intent without extras
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE);

        // Send the intent
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Used to notify the UI when a call was replaced with another
     *
     * @param callIdOld old call identifier
     * @param callIdNew new call identifier
     */
    static void onCallReplaced(int callIdOld, int callIdNew, int busyCallCountTotal,
                               int busyCallCount, int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                               int callStatusCount, int[] callStatus_call_id,
                               int[] callStatus_replaces, int[] callStatus_replaced_by,
                               int[] callStatus_conference_id, int[] callStatus_role,
                               int[] callStatus_account_id, int[] callStatus_state,
                               int[] callStatus_last_state, int[] callStatus_last_status,
                               int[] callStatus_media_status, int[] callStatus_media_dir,
                               int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                               int[] callStatus_filter_type, int[] callStatus_operation_type,
                               int[] callStatus_vibrate_behaviour,
                               int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                               int[] callStatus_disconnect_type,
                               long[] callStatus_call_start_time_millis,
                               long[] callStatus_connect_duration,
                               long[] callStatus_total_duration,
                               long[] callStatus_recording_duration,
                               boolean[] callStatus_outgoing, boolean[] callStatus_incoming,
                               boolean[] callStatus_isBusy,
                               boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                               boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                               boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                               boolean[] callStatus_isRecording,
                               boolean[] callStatus_wasRecorded,
                               boolean[] callStatus_isStreaming,
                               boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote,
                               boolean[] callStatus_wasConnectedToAnsweringMachine,
                               boolean[] callStatus_wasAutoDeclined,
                               String[] callStatus_id_sip,
                               String[] callStatus_state_text,
                               String[] callStatus_last_status_text,
                               String[] callStatus_calledNumber,
                               String[] callStatus_localInfo, String[] callStatus_localContact,
                               String[] callStatus_localPPreferredIdentity,
                               String[] callStatus_localPAssociatedUri,
                               String[] callStatus_localCalledPartyId,
                               String[] callStatus_remoteInfo,
                               String[] callStatus_remoteContact,
                               String[] callStatus_remotePAssertedIdentity,
                               String[] callStatus_recordingFileName,
                               String[] callStatus_callInfo,
                               String[] callStatus_alertInfo,
                               String[] callStatus_subject,
                               String[] callStatus_customData,
                               int[] callStatus_zrtpSecurityLevel,
                               int[] callStatus_zrtpSecureSince,
                               boolean[] callStatus_zrtpPluginIsActive,
                               boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                               String[] callStatus_zrtpPeerClientId,
                               String[] callStatus_zrtpShortAuthenticationString,
                               String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                               String[] callStatus_zrtpAuthName,
                               String[] callStatus_zrtpShortAuthenticationStringName,
                               String[] callStatus_zrtpPublicKeyExchangeName) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call replaced: oldCallId: %d, newCallId: %d", callIdOld, callIdNew);
        ManagedLog.i("NativeInterface", String.format("onCallReplaced: call_id_old: %d, call_id_new: %d", callIdOld, callIdNew));

        // Create new intent with old and new call ids; callId carries the old one
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_REPLACED);
        // The "callId" extra carries the old id. Receivers that read only "callId" therefore
        // attribute the event to the call being replaced. The new id is available only under
        // "callIdNew".
        intent.putExtra("callId", callIdOld);
        // Both ids are also put under their own keys. Receivers that need the new call must read
        // "callIdNew", since "callId" holds the old one.
        intent.putExtra("callIdOld", callIdOld);
        intent.putExtra("callIdNew", callIdNew);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        // Closes the monitoring bracket opened at the start of onCallReplaced.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }


}
