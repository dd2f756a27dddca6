/*
 * Builds the Intents that report phone state to third-party apps: per-call info, the service ready
 * state with the current profile, the overall call state, and service-destroyed and crash signals.
 * Internal enum values are mapped to ThirdPartyInterface codes or strings by private switch
 * helpers, and any value a helper does not map counts as invalid. The OrNull builders return null
 * for null or invalid input. createReadyStateIntent returns an empty Intent with no action
 * instead, so its callers never get null.
 */
package com.allaza.AGEphone.Service.ThirdParty;

import android.content.Intent;
import android.os.Bundle;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

public class ThirdPartyNotifications
{
	private static final String LOG_TAG = "ThirdPartyNotifications";

	/**
	 * Returns null whenever the bundle helper does; otherwise every call-info field goes into the
	 * intent as extras under ACTION_CALL_INFO.
	 */
	public static Intent createCallInfoIntentOrNull(CallDataProvider callData)
	{
		Intent callInfoIntent = null;
		Bundle callInfoBundle = callDataToCallinfoBundleOrNull(callData);

		if (callInfoBundle != null)
		{
			callInfoIntent = new Intent(ThirdPartyInterface.ACTION_CALL_INFO);
			callInfoIntent.putExtras(callInfoBundle);
		}
		return callInfoIntent;
	}

	/**
	 * Null or unmappable ready states yield a bare Intent with no action or extras; only a mapped
	 * state carries the state code and profile.
	 */
	public static Intent createReadyStateIntent(SipServiceState.ReadyState readyState)
	{
		Intent readyStateIntent = null;
		ProfileUniqueIdentifier currentProfile = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;

		if (readyState == null)
		{
			ManagedLog.e(LOG_TAG, "createReadyStateIntent() readyState is Null");
			readyStateIntent = new Intent();
		}
		else
		{
			int readyStateCode = internalReadyStateToThirdPartyReadyState(readyState);
			if (readyStateCode == -1)
			{
				ManagedLog.e(LOG_TAG, "createReadyStateIntent() readyStateCode is INVALID");
				readyStateIntent = new Intent();
			}
			else
			{
				// obtain current profile to report as additional data
				SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
				// Without a settings accessor the profile stays INVALID_PROFILE_UNIQUE_ID, and its
				// toString form is still sent.
				if (settingsAccessor != null)
				{
					currentProfile = settingsAccessor.readCurrentProfileUniqueId();
				}
				readyStateIntent = new Intent(ThirdPartyInterface.ACTION_READY_STATE);
				readyStateIntent.putExtra(ThirdPartyInterface.IDENTIFIER_READY_STATE, readyStateCode);
				readyStateIntent.putExtra(ThirdPartyInterface.IDENTIFIER_CURRENT_PROFILE, currentProfile.toString());
			}
		}
		return readyStateIntent;
	}

	/**
	 * Null input and states the helper leaves unmapped both give null, each with an error log.
	 */
	public static Intent createOverallCallStateIntentOrNull(CallStatus.OverallCallState currentOverallCallState)
	{
		Intent overallCallStateIntent = null;

		if (currentOverallCallState == null)
		{
			ManagedLog.e(LOG_TAG, "createOverallCallStateIntentOrNull() callState is Null");
		}
		else
		{
			String callStateValue = internalOverallCallStateToThirdPartyOverallCallState(currentOverallCallState);
			if (callStateValue == null)
			{
				ManagedLog.e(LOG_TAG, "createOverallCallStateIntentOrNull() callStateValue is INVALID");
			}
			else
			{
				overallCallStateIntent = new Intent(ThirdPartyInterface.ACTION_OVERALL_CALL_STATE);
				overallCallStateIntent.putExtra(ThirdPartyInterface.IDENTIFIER_OVERALL_CALL_STATE, callStateValue);
			}
		}
		return overallCallStateIntent;
	}

	public static Intent createOnSipServiceDestroyedIntent()
	{
		Intent onSipServiceDestroyedIntent = new Intent(ThirdPartyInterface.ACTION_ON_SIP_SERVICE_DESTROYED);
		return onSipServiceDestroyedIntent;
	}

	public static Intent createOnCrashIntent()
	{
		Intent onCrashIntent = new Intent(ThirdPartyInterface.ACTION_ON_CRASH);
		return onCrashIntent;
	}

	/**
	 * Returns null for null data, a call id of -1, or a call state with no third-party mapping;
	 * otherwise direction, state, application id (from the custom data) and remote SIP URI are
	 * always set.
	 */
	private static Bundle callDataToCallinfoBundleOrNull(CallDataProvider callData)
	{
		Bundle callInfoBundle = null;

		if (callData == null)
		{
			ManagedLog.e(LOG_TAG, "callDataToCallinfoBundle() callData is Null");
		}
		else if (callData.getCallId() == -1)
		{
			ManagedLog.e(LOG_TAG, "callDataToCallinfoBundle() callId is INVALID");
		}
		else
		{
			String callDirection = callData.getCallDirection().toString();
			String callState = internalCallStateToThirdPartyCallState(callData.getCallState());
			if (callState == null)
			{
				ManagedLog.e(LOG_TAG, "callDataToCallinfoBundle() callState is INVALID");
			}
			else
			{

				String appId = callData.getCustomData();
				String remoteSipUri = callData.getRemoteInfo().getUri();
				long callStartedTimestamp = callData.getCallStartedTimestamp();
				long connectDurationTimestamp = 0;
				String recordFileName = "";

				callInfoBundle = new Bundle();
				callInfoBundle.putString(ThirdPartyInterface.IDENTIFIER_CALL_DIRECTION, callDirection);
				callInfoBundle.putString(ThirdPartyInterface.IDENTIFIER_CALL_STATE, callState);
				callInfoBundle.putString(ThirdPartyInterface.IDENTIFIER_APPLICATION_ID, appId);
				callInfoBundle.putString(ThirdPartyInterface.IDENTIFIER_CALL_REMOTE_SIP_URI, remoteSipUri);

				// Duration and recording only count once the call is IDLE, meaning ended; during a
				// live call the duration key is absent and the record path is empty.
				if (callData.getCallState() == CallDataProvider.CallState.IDLE)
				{
					// A call that reached an answering machine reports 0: an IDLE call connected
					// for 42 to a person reports 42, the same call to a machine reports 0.
					if (!callData.wasConnectedToAnsweringMachine())
					{
						connectDurationTimestamp = callData.getConnectDuration();
					}
					callInfoBundle.putLong(ThirdPartyInterface.IDENTIFIER_CALL_CONNECT_DURATION, connectDurationTimestamp);

					// The file name is only given when something was actually recorded; otherwise
					// the empty string stays.
					if (callData.getRecordingDuration() > 0)
					{
						recordFileName = callData.getRecordingFileName();
					}
				}
				// The record path and start timestamp are put for every valid call, ended or not.
				callInfoBundle.putString(ThirdPartyInterface.IDENTIFIER_CALL_RECORD_FILE_PATH, recordFileName);
				callInfoBundle.putLong(ThirdPartyInterface.IDENTIFIER_CALL_STARTED_TIMESTAMP, callStartedTimestamp);
			}
		}
		return callInfoBundle;
	}

	/**
	 * A null readyState would fail in this switch, so createReadyStateIntent checks for null
	 * first; -1 is the marker it treats as invalid.
	 */
	private static int internalReadyStateToThirdPartyReadyState(SipServiceState.ReadyState readyState)
	{
		int thirdPartyReadyState = -1;

		switch (readyState)
		{
			// DISABLED and NOT_READY fall through to the same code, so third parties cannot tell
			// them apart.
			case DISABLED:
			case NOT_READY:
				thirdPartyReadyState = ThirdPartyInterface.READY_STATE_NOT_READY;
				break;
			case TRYING:
				thirdPartyReadyState = ThirdPartyInterface.READY_STATE_TRYING;
				break;
			case READY:
				thirdPartyReadyState = ThirdPartyInterface.READY_STATE_READY;
				break;
			default:
				break;
		}

		return thirdPartyReadyState;
	}

	private static String internalOverallCallStateToThirdPartyOverallCallState(CallStatus.OverallCallState overallCallState)
	{
		String callStateString = null;

		// With no default, any value not listed leaves null, which the caller logs as invalid.
		switch (overallCallState)
		{
			case OVERALL_CALL_STATE_DIALING:
				callStateString = ThirdPartyInterface.OverallCallState.DIALING.toString();
				break;
			case OVERALL_CALL_STATE_RINGING:
				callStateString = ThirdPartyInterface.OverallCallState.RINGING.toString();
				break;
			case OVERALL_CALL_STATE_TALKING:
				callStateString = ThirdPartyInterface.OverallCallState.TALKING.toString();
				break;
			case OVERALL_CALL_STATE_IDLE:
				callStateString = ThirdPartyInterface.OverallCallState.IDLE.toString();
				break;
		}

		return callStateString;
	}

	private static String internalCallStateToThirdPartyCallState(CallDataProvider.CallState callState)
	{
		String callStateStr = null;

		switch (callState)
		{
			case DIALING:
				callStateStr = ThirdPartyInterface.CallState.DIALING.toString();
				break;
			case RINGING:
				callStateStr = ThirdPartyInterface.CallState.RINGING.toString();
				break;
			// HOLD is reported as CONNECTED like TALKING; IDLE maps to DISCONNECTED, and unlisted
			// states return null, making the caller drop the bundle.
			case TALKING:
			case HOLD:
				callStateStr = ThirdPartyInterface.CallState.CONNECTED.toString();
				break;
			case IDLE:
				callStateStr = ThirdPartyInterface.CallState.DISCONNECTED.toString();
				break;
		}
		return callStateStr;
	}
}
