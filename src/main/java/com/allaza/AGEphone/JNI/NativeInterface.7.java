package com.allaza.AGEphone.JNI;
import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipParkStatus;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

/**
 * Static handlers for results and events that arrive from native code (source NATIVE). Each one
 * logs, wraps the values in a ServiceEventIntent and hands it to sendIntent. The suppression stops
 * the IDE from flagging the explicit String.format calls passed to ManagedLog.i.
 */
@SuppressWarnings("RedundantStringFormatCall")
public class NativeInterface
{
	// ###### CALL RELATED ######

	static void onCallIgnoreResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		// interactionEntry and interactionExit bracket the whole handler. Any early return added
		// later must also call interactionExit, or the pair is left unbalanced.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call ignore result: callId: %d, message: %s", call_id, result_description);

		// %d needs an integral argument, so passing a String in its place throws
		// IllegalFormatConversionException. %s prints a null reference_identifier or description
		// as "null" without failing.
		ManagedLog.i("NativeInterface", String.format("onCallIgnoreResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_IGNORE_RESULT);
		// The extra keys are plain string literals shared with whatever reads these intents. A
		// misspelled key does not fail here; the receiver just finds the extra missing.
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		// The two description arguments are stored under different names: fullDescription goes
		// under "userMessage" and detailedDescription under "fullMessage". Every result handler
		// here uses the same mapping, so receivers can read any result the same way. Keep that
		// mapping when adding a handler.
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		// referenceIdentifier is passed back as received. It goes into the log and the intent, and
		// nothing here reads it.
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same shape as onCallIgnoreResult; only the event type and the log text differ. The same is
	 * true of the connect-to result handlers that follow.
	 */
	static void onCallAnswerWithResponseCodeCustomResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call answer with custom response code result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallAnswerWithResponseCodeCustomResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallConnectToAnsweringMachineResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to answering machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToAnsweringMachineResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallConnectToAnnounceResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to announce result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToAnnounceResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallConnectToOperatorResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to operator machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToOperatorResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallConnectToScriptResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to script machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToScriptResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onParkSlotParkResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park call result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotParkResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		// Park results are keyed by slot ("parkSlotId") rather than "callId". The status, message
		// and reference extras use the same keys as the call result handlers.
		Intent parkResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_PARK_RESULT);
		parkResultIntent.putExtra("parkSlotId", currentParkSlot);
		parkResultIntent.putExtra("statusCode", code);
		parkResultIntent.putExtra("statusMessage", message);
		parkResultIntent.putExtra("userMessage", fullDescription);
		parkResultIntent.putExtra("fullMessage", detailedDescription);
		parkResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(parkResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onParkSlotUnparkResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot, int callId)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Unpark result: slotId: %s, message: %s", currentParkSlot, message);

		// callId is only logged here. The intent carries the slot id under "parkSlotId" and holds
		// no call id.
		ManagedLog.i("NativeInterface", String.format("OnParkSlotUnparkResult: referenceIdentifier %s, slotId: %s, callId: %d, result %d", referenceIdentifier, currentParkSlot, callId, code));

		Intent parkResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT);
		parkResultIntent.putExtra("parkSlotId", currentParkSlot);
		parkResultIntent.putExtra("statusCode", code);
		parkResultIntent.putExtra("statusMessage", message);
		parkResultIntent.putExtra("userMessage", fullDescription);
		parkResultIntent.putExtra("fullMessage", detailedDescription);
		parkResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(parkResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same shape as the park results above, with the monitoring event type. The stop handler below
	 * mirrors it.
	 */
	static void onParkSlotStartMonitoringResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot start monitoring result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotStartMonitoringSlotResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		Intent monitoringResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT);
		monitoringResultIntent.putExtra("parkSlotId", currentParkSlot);
		monitoringResultIntent.putExtra("statusCode", code);
		monitoringResultIntent.putExtra("statusMessage", message);
		monitoringResultIntent.putExtra("userMessage", fullDescription);
		monitoringResultIntent.putExtra("fullMessage", detailedDescription);
		monitoringResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(monitoringResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onParkSlotStopMonitoringResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot stop monitoring result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotStopMonitoringSlotResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		Intent monitoringResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT);
		monitoringResultIntent.putExtra("parkSlotId", currentParkSlot);
		monitoringResultIntent.putExtra("statusCode", code);
		monitoringResultIntent.putExtra("statusMessage", message);
		monitoringResultIntent.putExtra("userMessage", fullDescription);
		monitoringResultIntent.putExtra("fullMessage", detailedDescription);
		monitoringResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(monitoringResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Monitoring started, monitoring stopped and status update all build the same intent. They
	 * differ only in the event type.
	 */
	public static void onParkSlotMonitoringStarted(String currentParkSlot, int extensionCount, String slotIds[], int status[], String extensions[])
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot monitoring started: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnSlotMonitoringStarted: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STARTED);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		// extensionCount and the three arrays are passed on unchanged. This method does no length
		// or null check of its own.
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	public static void onParkSlotMonitoringStopped(String currentParkSlot, int extensionCount, String[] slotIds, int[] status, String[] extensions)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot monitoring stopped: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotMonitoringStopped: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STOPPED);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	public static void onParkStatusUpdate(String currentParkSlot, int extensionCount, String[] slotIds, int[] status, String extensions[])
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park status update: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnParkStatusUpdate: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_STATUS_UPDATE);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Forwards a ZRTP protocol event for callId together with the call state arrays received with
	 * it. All of it goes out in one intent.
	 */
	static void onZrtpProtocolEvent(

		int callId,
		int zrtpProtocolEvent,

		int totalBusyCallCount,
		int busyCallCountWithoutFilteredCalls, // the total busy call count without filtered calls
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
		String[] zrtpPublicKeyExchangeName
	)
	{
		// The event int is turned into a ZrtpProtocolEvent only for the monitoring and log text.
		// The intent below carries the raw int, so receivers do their own conversion.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "ZRTP protocol event: callId: %d, event: %s", callId, ZrtpInfoProvider.ZrtpProtocolEvent.fromInt(zrtpProtocolEvent));
		ManagedLog.i("NativeInterface", String.format("onZrtpProtocolEvent: call_id: %d, zrtpProtocolEvent: %s", callId, ZrtpInfoProvider.ZrtpProtocolEvent.fromInt(zrtpProtocolEvent)));

		Intent zrtpProtocolEventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ZRTP_PROTOCOL_EVENT);
		zrtpProtocolEventIntent.putExtra("callId", callId);
		zrtpProtocolEventIntent.putExtra("zrtpProtocolEvent", zrtpProtocolEvent);

		// call rates and profile ids are not delivered by the native side here, so empty arrays are passed on
		float[] callRateLegacy = new float[callCount];
		// Java zero-fills new arrays, so every call gets a rate of 0.0. With callCount 3, both
		// arrays are {0.0, 0.0, 0.0}. A negative callCount throws NegativeArraySizeException
		// before any intent is sent.
		float[] callRateVoip = new float[callCount];
		String[] profileId = createProfileIdArray(callCount);

		// These arguments are positional, and many share a type (int[], boolean[], String[]), so
		// swapping two of them still compiles. Keep the order in step with the parameter list of
		// CallStatus.writeToIntent.
		CallStatus.writeToIntent(zrtpProtocolEventIntent,
			totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
			callCount, callIds, conferenceIds, role, accountId, state, lastState, lastStatus, mediaStatus, mediaDirection, conferenceSlot, privacyType, filterType, operationType, replaceType, disconnectType,
			callStartedTimestamp, connectDuration, totalDuration, recordingDuration, callRateLegacy, callRateVoip,
			isOutgoing, isIncoming, isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold, isRecording, wasRecorded, isStreaming, isMute, isSilent,
			wasConnectedToAnsweringMachine, wasAutoDeclined, sipCallId, stateText, lastStatusText,
			profileId,
			dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId, remoteInfo, remoteContact,
			remotePAssertedIdentity, recordingFileName, customData, zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
			zrtpPeerClientId, zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

		sendIntent(zrtpProtocolEventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
}
