package com.allaza.AGEphone.JNI;

import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

/**
 * Static entry points that the native layer calls back into. Each one turns one native event into
 * a ServiceEventIntent and hands it to sendIntent. Every method keeps the same order:
 * interactionEntry, log, build the intent, send, interactionExit. That way each native interaction
 * is bracketed by exactly one entry record and one exit record.
 */
public class NativeInterface
{
	// *******************************************************
	// region call states
	
	static void onCallWasConnectedToAnsweringMachine(final int event_call_id, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                                     final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                                     final int p_number_of_available_call_slots,
                                                     final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                                     final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                                     final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                                     final int[] p_VibrationBehaviour, final int[] p_PopupBehaviour,
                                                     final int[] p_ReplaceType, final int[] p_DisconnectType,
                                                     final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                                     final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_WasConnectedToAnsweringMaschine, final boolean[] p_WasAutoDeclined,
                                                     final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                                     final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId,
                                                     final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                                     final String[] p_RecordingFileName,
                                                     final String[] p_CallInfo, final String[] p_AlertInfo,
                                                     final String[] p_Subject, final String[] p_CustomData,
                                                     final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                                     final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		// Called from native code with a snapshot of every call slot. Each per-call array is
		// indexed by slot and holds p_number_of_available_call_slots entries. The method name,
		// parameter types and parameter order form the JNI signature the native side resolves.
		// Parameters that are not forwarded below, such as p_Replaces, p_ReplacedBy,
		// p_PopupBehaviour or p_Subject, therefore cannot be dropped, retyped or reordered without
		// changing the native caller too.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call was connected to answering machine: callId: %d", event_call_id);

		ManagedLog.i("NativeInterface", String.format("onCallWasConnectedToAnsweringMachine: call_id: %d", event_call_id));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE);
        // The "callId" extra names the call this event is about. The slot arrays written below
        // describe every call, not only this one.
        i.putExtra("callId", event_call_id);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		// Sized by the same slot count as the two rate arrays, so every per-slot array given to
		// writeToIntent has the same length. With a count of zero all three are empty. A negative
		// count throws NegativeArraySizeException at the first allocation, before anything is
		// sent.
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

        // Argument order must follow the writeToIntent parameter list exactly. Many neighbouring
        // arrays share a type, so a swap still compiles and files data under the wrong extra. The
        // locally built rate and profile id arrays sit between native arrays: the rates after
        // p_RecordingDuration, the profile ids after p_StatusText.
        CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
                p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
                p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
                p_MediaStatus, p_MediaDirection,
                p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
                p_ReplaceType, p_DisconnectType,
                p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
                p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
                p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_WasConnectedToAnsweringMaschine, p_WasAutoDeclined,
                p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
                p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
                p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
                p_RecordingFileName,
                p_CustomData,
                p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
                p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		// Every extra is written before the intent is sent, and the intent is not touched
		// afterwards.
		sendIntent(i);

		// Closes the bracket opened by interactionEntry. It only runs if everything above returned
		// normally.
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same shape and the same JNI signature rules as onCallWasConnectedToAnsweringMachine; only
	 * the event type and the monitoring and log texts differ. A change to the shared writeToIntent
	 * call has to be made in all four snapshot handlers.
	 */
	static void onCallWasConnectedToAnnounce(final int event_call_id, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                             final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                             final int p_number_of_available_call_slots,
                                             final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                             final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                             final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                             final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
                                             final int[] p_ReplaceType, final int[] p_DisconnectType,
                                             final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                             final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_WasConnectedToAnsweringMaschine, final boolean[] p_WasAutoDeclined,
                                             final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                             final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId,
                                             final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                             final String[] p_RecordingFileName,
                                             final String[] p_CallInfo, final String[] p_AlertInfo,
                                             final String[] p_Subject, final String[] p_CustomData,
                                             final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                             final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call was connected to announce: callId: %d", event_call_id);

		ManagedLog.i("NativeInterface", String.format("onCallWasConnectedToAnnounce: call_id: %d", event_call_id));

        Intent i = new ServiceEventIntent(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE);
        i.putExtra("callId", event_call_id);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
        final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
        final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls, next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
                p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
                p_MediaStatus, p_MediaDirection,
                p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
                p_ReplaceType, p_DisconnectType,
                p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
                p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
                p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_WasConnectedToAnsweringMaschine, p_WasAutoDeclined,
                p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
                p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
                p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
                p_RecordingFileName,
                p_CustomData,
                p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
                p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************
	// region conference states
	
	static void onConferenceRecording(final int conference_id, final boolean recording, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                      final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                      final int p_number_of_available_call_slots,
                                      final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                      final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                      final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                      final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
                                      final int[] p_ReplaceType, final int[] p_DisconnectType,
                                      final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                      final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_wasConnectedToAnsweringMachine, final boolean[] p_WasAutoDeclined,
                                      final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                      final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId, final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                      final String[] p_RecordingFileName,
                                      final String[] p_CallInfo, final String[] p_AlertInfo,
                                      final String[] p_Subject, final String[] p_CustomData,
                                      final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                      final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		// Conference event: the id here is a conference id, not a call id, and it is stored under
		// "conferenceId". Per-call conference membership travels separately in the p_ConferenceId
		// array. "%b" writes the flag as true or false.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Conference recording: conferenceId: %d, isRecording: %b", conference_id, recording);

		ManagedLog.i("NativeInterface", String.format("onConferenceRecording: conferenceId: %d, isRecording: %b", conference_id, recording));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CONFERENCE_RECORDING);
		i.putExtra("conferenceId", conference_id);
		// The flag's extra name is specific to this handler; onConferenceStreaming stores its flag
		// under "isStreaming" instead.
		i.putExtra("isRecording", recording);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		// Unlike the call handlers, no "callId" extra is set. The intent carries the conference id
		// and flag plus the full slot snapshot.
		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
				p_MediaStatus, p_MediaDirection,
				p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
				p_ReplaceType, p_DisconnectType,
				p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
				p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
				p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_wasConnectedToAnsweringMachine, p_WasAutoDeclined,
				p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
				p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
				p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
				p_RecordingFileName,
				p_CustomData,
				p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
				p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);}

	/**
	 * Same snapshot shape and JNI signature rules as onConferenceRecording, with a streaming flag
	 * in place of the recording flag.
	 */
	static void onConferenceStreaming(final int conference_id, final boolean streaming, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
									  final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
									  final int p_number_of_available_call_slots,
									  final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
									  final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
									  final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
									  final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
									  final int[] p_ReplaceType, final int[] p_DisconnectType,
									  final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
									  final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_wasConnectedToAnsweringMachine, final boolean[] p_WasAutoDeclined,
									  final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
									  final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId, final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
									  final String[] p_RecordingFileName,
									  final String[] p_CallInfo, final String[] p_AlertInfo,
									  final String[] p_Subject, final String[] p_CustomData,
									  final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
									  final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Conference streaming: conferenceId: %d, isStreaming: %b", conference_id, streaming);

		ManagedLog.i("NativeInterface", String.format("onConferenceStreaming: conferenceId: %d, isStreaming: %b", conference_id, streaming));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CONFERENCE_RECORDING);
		i.putExtra("conferenceId", conference_id);
		i.putExtra("isStreaming", streaming);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
				p_MediaStatus, p_MediaDirection,
				p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
				p_ReplaceType, p_DisconnectType,
				p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
				p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
				p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_wasConnectedToAnsweringMachine, p_WasAutoDeclined,
				p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
				p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
				p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
				p_RecordingFileName,
				p_CustomData,
				p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
				p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************
	// region commands
	
	static void onCallAcceptWithResponseCodeOkResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		// Command result callbacks carry no call snapshot, only the outcome of one command for one
		// call. The strings from native are put into the extras as given, with no check; a null
		// stays null in the intent, and String.format prints it as "null" in the log line. The
		// monitoring entry records statusMessage while the log line records statusCode and
		// reference_identifier, so the full picture needs both records.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call accept with response code ok result: callId: %d, message: %s", call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallAcceptWithResponseCodeOkResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		// Passed through unchanged; nothing in this method reads or checks it.
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
	
	/**
	 * Same extras under the same keys as onCallAcceptWithResponseCodeOkResult, so all three
	 * command result events can be read with one set of keys. Only the event type and the
	 * monitoring and log texts differ.
	 */
	static void onCallRejectWithResponseCodeBusyResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call reject with response code busy result: callId: %d, message: %s", call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallRejectWithResponseCodeBusyResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Third of the command result handlers. Keep its keys and extra order in step with the other
	 * two when any of them changes.
	 */
	static void onCallRejectWithResponseCodeDeclineResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call reject with response code decline result: callId: %d, message: %s", call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallRejectWithResponseCodeDeclineResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************
}
