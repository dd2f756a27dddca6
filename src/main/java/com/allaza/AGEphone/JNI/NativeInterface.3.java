package com.allaza.AGEphone.JNI;

import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.AccountStatus;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

/**
 * Static callbacks reached from the native side, as InteractionSource.NATIVE marks. Each one turns
 * a native result or event into a ServiceEventIntent with named extras and hands it to sendIntent.
 * Because JNI finds these methods by name and signature, renaming one or changing its parameter
 * list breaks that lookup even if the Java code still compiles.
 */
public class NativeInterface
{
	/************************************************************************************************************************************************************************************
	 * Callbacks
	 ************************************************************************************************************************************************************************************/

	static void onStopResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage)
	{
		// Each callback opens with interactionEntry and closes with interactionExit as its last
		// step. Any early return added in between must also call interactionExit to keep the pair
		// balanced.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "SipManager Stop result: %s", statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onStopResult: reference_identifier %s, result %s", referenceIdentifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT);
		// Result callbacks share the extra names statusCode, statusMessage, userMessage,
		// fullMessage and referenceIdentifier. Keep new results on the same names so one reader
		// can take them all.
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		// referenceIdentifier is passed through unchanged so the result can be matched with the
		// request that started it.
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		// Among these callbacks, only stop, account add, registration successful and unregister
		// set distributeIntentIfLibraryIsOffline to true. Every other intent leaves the extra
		// unset, so decide per event when adding one.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		
		// This is the only callback here that logs just before sendIntent.
		ManagedLog.v("NativeInterface", "Sending Intent EVENT_CMD_ON_STOP_RESULT...");
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Result of an IP address update, forwarded with the same common result extras as the other
	 * results.
	 */
	static void onUpdateIpAddressResult(String referenceIdentifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "SipManager UpdateIpAddress result: %s",
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onUpdateIpAddressResult: reference_identifier %s, result %s", referenceIdentifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Result of adding an account. Alongside the common extras it carries accountId and
	 * willRegister, which is stored under the key accountWillRegister, not under its parameter
	 * name.
	 */
	static void onAccountAddResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int accountId, boolean willRegister)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account add result: %d, %s", accountId,
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onAccountAddResult: reference_identifier %s, account_id: %d, result %s, willRegister %b", referenceIdentifier, accountId,
						statusMessage, willRegister));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT);
		intent.putExtra("accountId", accountId);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("accountWillRegister", willRegister);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Result of removing an account. It carries accountId plus the common result extras, without
	 * the offline distribution flag.
	 */
	static void onAccountRemoveResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int accountId)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account remove result: %d, %s", accountId,
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onAccountRemoveResult: reference_identifier %s, account_id: %d, result %s", referenceIdentifier, accountId, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT);
		intent.putExtra("accountId", accountId);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * The status arrays go to AccountStatus.writeToIntent together with accountCount, but in a
	 * different order from this parameter list. expires, status and registrationLastError are all
	 * int[], so swapping them still compiles; match arguments by name when editing this call or
	 * the two below.
	 */
	static void onAccountRegistrationPending(int account_id, int accountCount, int[] accountIds, int[] expires, int[] status,
			int[] registrationLastError, boolean[] isDefault, boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri,
			String[] statusText, String[] onlineStatusText, String[] serverHeader)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account registration pending: accountId: %d",
				account_id);

		ManagedLog.i("NativeInterface", String.format("onAccountRegistrationPending: account_id: %d", account_id));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_PENDING);
		intent.putExtra("accountId", account_id);
		// This event carries no distributeIntentIfLibraryIsOffline extra, while the successful and
		// unregister events set it to true.
		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
	
	/**
	 * Unlike the pending and unregister events, this one writes no ManagedLog line; the
	 * interactionEntry message is its only trace.
	 */
	static void onAccountRegistrationSuccessful(int accountId, int accountCount, int[] accountIds, int[] expires, int[] status,
			int[] registrationLastError, boolean[] isDefault, boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri,
			String[] statusText, String[] onlineStatusText, String[] serverHeader)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account registration successful: accountId: %d",
				accountId);

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL);
		intent.putExtra("accountId", accountId);
		// Set before writeToIntent, so this flag goes out with the full account status whether or
		// not the status arrays are empty.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Sent when an account unregisters. isError and registerRetryInterval travel as separate
	 * extras next to accountId, ahead of the status arrays for all accountCount accounts.
	 */
	static void onAccountUnregister(int accountId, boolean isError, int registerRetryInterval, int accountCount,
			int[] accountIds, int[] expires, int[] status, int[] registrationLastError, boolean[] isDefault,
			boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri, String[] statusText,
			String[] onlineStatusText, String[] serverHeader)
	{
		// This message is built by concatenation, unlike the other callbacks, which pass their
		// values as format arguments.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
				"Account unregistration: accountId:" + accountId + ", registerRetryInterval:" + registerRetryInterval);

		Intent intent = new ServiceEventIntent(
				MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER);
		intent.putExtra("accountId", accountId);
		intent.putExtra("isError", isError);
		intent.putExtra("registerRetryInterval", registerRetryInterval);
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);

		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Call results store the snake_case call_id under the camelCase key callId. The common result
	 * extras follow.
	 */
	static void onCallDialResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call dial result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallDialResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id,
				statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_DIAL_RESULT);
		// callId is written first in each call result so that a reader can locate the call before
		// looking at the status.
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallHangupResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hangup result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallHangupResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_RESULT);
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
	 * Covers every call at once, so unlike the other call results it has no callId extra.
	 */
	static void onCallHangupAllResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hangup all result: message: %s",
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallHangupAllResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallRedirectResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call redirect result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallRedirectResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_REDIRECT_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallHoldResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hold result: callId: %d, message: %s", call_id,
				statusMessage);

		// The [HOLD] prefix is shared with onCallUnholdResult, so hold and unhold traffic can be
		// pulled out of the log together.
		ManagedLog.i("NativeInterface",
				String.format("[HOLD] onCallHoldResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HOLD_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallUnholdResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call unhold result: callId: %d, message: %s",
				call_id,  statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("[HOLD] onCallUnholdResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_UNHOLD_RESULT);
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
	 * This callback only records the interaction. It builds no intent and writes no ManagedLog
	 * line.
	 */
	static void onCallHoldAllExceptResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hold all except result: callId: %d, message: %s",
				call_id, statusMessage);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallTransferResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call transfer result: callId: %d, message: %s",
				call_id, statusMessage);

		// The log line leaves out call_id, but the intent below still carries it as callId.
		ManagedLog.i("NativeInterface",
				String.format("onCallTransferResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_TRANSFER_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallBlindTransferResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
				"Call blind transfer result: callId: %d, message: %s",
				call_id, statusMessage);

		// As with the transfer result, call_id is missing from this log line but is still sent as
		// callId.
		ManagedLog.i("NativeInterface",
				String.format("onCallBlindTransferResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT);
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
	 * DTMF send result, keyed by callId like the other per-call results.
	 */
	static void onCallSendDtmfResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT);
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
	 * ZRTP endpoint verification result, using the same callId and common extra layout as the
	 * other call results.
	 */
	static void onZrtpVerifyRemoteEndpointResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onZrtpVerifyRemoteEndpointResult: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onZrtpVerifyRemoteEndpointResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
}
