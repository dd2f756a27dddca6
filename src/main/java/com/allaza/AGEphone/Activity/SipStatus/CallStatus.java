/*
 * Holds a snapshot of all current calls as an inherited array of CallData plus four summary
 * values, and carries that snapshot across an Android Intent. A sender calls the static
 * writeToIntent with the summary values and one parallel array per call attribute, where index i
 * of every array describes the same call. The receiver calls readFromIntent, which fetches every
 * key, rejects any missing key or short array with InvalidParameterException, and builds one
 * CallData per index up to the stored call count. The result goes through the protected
 * constructor into the inherited updateStatus; update copies another instance the same way, and
 * reset restores the idle defaults. The lookup helpers then walk the inherited data array and
 * count.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import android.content.Intent;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable status group for calls; the generic base supplies the data array, the count field,
 * updateStatus and reset, which the methods below rely on instead of keeping their own call list.
 */
public class CallStatus extends GenericGroupStatus<CallData> implements Serializable {

	/**
	 * Tag passed to every ManagedLog.d call in PrintToLog, so all of this class's log lines can be
	 * filtered together.
	 */
	private static final String LOG_TAG = "CallStatus";	
	
	/**
	 * Integer codes for the overall call state as they travel in an Intent; intToOverallCallState
	 * maps them back with a switch on these exact constants, so a sender must put one of 0 to 3
	 * for a state other than idle to be recognised.
	 */
	private static final int OVERALL_CALL_STATE_IDLE_VALUE = 0;
	private static final int OVERALL_CALL_STATE_TALKING_VALUE = 1;
	private static final int OVERALL_CALL_STATE_DIALING_VALUE = 2;
	private static final int OVERALL_CALL_STATE_RINGING_VALUE = 3;
	
	/**
	 * Keys for the four summary integers; writeToIntent and readFromIntent both use these
	 * constants, so the key text is what ties a writer to a reader, and changing a value breaks
	 * reading intents built with the old text.
	 */
	private static final String IDENTIFIER_CALL_STATUS_TOTAL_BUSY_CALL_COUNT = "IDENTIFIER_CALL_STATUS_TOTAL_BUSY_CALL_COUNT";
	private static final String IDENTIFIER_CALL_STATUS_BUSY_CALL_COUNT_WITHOUT_FILTERED_CALLS = "IDENTIFIER_CALL_STATUS_BUSY_CALL_COUNT_WITHOUT_FILTERED_CALLS";
	private static final String IDENTIFIER_CALL_STATUS_NEXT_CALL_ID_IN_SEQUENCE = "IDENTIFIER_CALL_STATUS_NEXT_CALL_ID_IN_SEQUENCE";
	private static final String IDENTIFIER_CALL_STATUS_OVERALL_CALL_STATE = "IDENTIFIER_CALL_STATUS_OVERALL_CALL_STATE";
	
	/**
	 * Key for the number of calls; readFromIntent sizes the CallData array from this value and
	 * reads only that many entries from each per-call array.
	 */
	private static final String IDENTIFIER_CALL_STATUS_CALL_COUNT = "IDENTIFIER_CALL_STATUS_CALL_COUNT";
			
	/**
	 * Keys for the per-call parallel arrays; each array must hold at least as many entries as the
	 * call count, and the same index in every array must belong to the same call.
	 */
	private static final String IDENTIFIER_CALL_STATUS_CALL_CALL_ID = "IDENTIFIER_CALL_STATUS_CALL_CALL_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_ID = "IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_ROLE = "IDENTIFIER_CALL_STATUS_CALL_ROLE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_ACCOUNT_ID = "IDENTIFIER_CALL_STATUS_CALL_ACCOUNT_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_STATE = "IDENTIFIER_CALL_STATUS_CALL_STATE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LAST_STATE = "IDENTIFIER_CALL_STATUS_CALL_LAST_STATE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS = "IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS";
	private static final String IDENTIFIER_CALL_STATUS_CALL_MEDIA_STATUS = "IDENTIFIER_CALL_STATUS_CALL_MEDIA_STATUS";
	private static final String IDENTIFIER_CALL_STATUS_CALL_MEDIA_DIRECTION = "IDENTIFIER_CALL_STATUS_CALL_MEDIA_DIRECTION";
	private static final String IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_SLOT = "IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_SLOT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_PRIVACY_TYPE = "IDENTIFIER_CALL_STATUS_CALL_PRIVACY_TYPE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_FILTER_TYPE = "IDENTIFIER_CALL_STATUS_CALL_FILTER_TYPE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_OPERATION_TYPE = "IDENTIFIER_CALL_STATUS_CALL_OPERATION_TYPE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_REPLACE_TYPE = "IDENTIFIER_CALL_STATUS_CALL_REPLACE_TYPE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_DISCONNECT_TYPE = "IDENTIFIER_CALL_STATUS_CALL_DISCONNECT_TYPE";
	/**
	 * The key text here does not follow the constant's name; only the constant is referenced in
	 * code, so both sides keep matching as long as they share it.
	 */
	private static final String IDENTIFIER_CALL_STATUS_CALL_STARTED_TIMESTAMP = "IDENTIFIER_CALL_STARTED_TIMESTAMPS";
	private static final String IDENTIFIER_CALL_STATUS_CALL_CONNECT_DURATION = "IDENTIFIER_CALL_STATUS_CALL_CONNECT_DURATION";
	private static final String IDENTIFIER_CALL_STATUS_CALL_TOTAL_DURATION = "IDENTIFIER_CALL_STATUS_CALL_TOTAL_DURATION";
	private static final String IDENTIFIER_CALL_STATUS_CALL_RECORDING_DURATION = "IDENTIFIER_CALL_STATUS_CALL_RECORDING_DURATION";
	private static final String IDENTIFIER_CALL_STATUS_CALL_RATE_LEGACY = "IDENTIFIER_CALL_STATUS_CALL_RATE_LEGACY";
	private static final String IDENTIFIER_CALL_STATUS_CALL_RATE_VOIP = "IDENTIFIER_CALL_STATUS_CALL_RATE_VOIP";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_OUTGOING = "IDENTIFIER_CALL_STATUS_CALL_IS_OUTGOING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_INCOMING = "IDENTIFIER_CALL_STATUS_CALL_IS_INCOMING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_BUSY = "IDENTIFIER_CALL_STATUS_CALL_IS_BUSY";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_RINGING = "IDENTIFIER_CALL_STATUS_CALL_IS_RINGING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_DIALING = "IDENTIFIER_CALL_STATUS_CALL_IS_DIALING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_TALKING = "IDENTIFIER_CALL_STATUS_CALL_IS_TALKING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_HOLD = "IDENTIFIER_CALL_STATUS_CALL_IS_HOLD";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_REMOTE_HOLD = "IDENTIFIER_CALL_STATUS_CALL_IS_REMOTE_HOLD";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_LOCAL_HOLD = "IDENTIFIER_CALL_STATUS_CALL_IS_LOCAL_HOLD";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_RECORDING = "IDENTIFIER_CALL_STATUS_CALL_IS_RECORDING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_WAS_RECORDED = "IDENTIFIER_CALL_STATUS_CALL_WAS_RECORDED";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_STREAMING = "IDENTIFIER_CALL_STATUS_CALL_IS_STREAMING";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_MUTE = "IDENTIFIER_CALL_STATUS_CALL_IS_MUTE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_IS_SILENT = "IDENTIFIER_CALL_STATUS_CALL_IS_SILENT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE = "IDENTIFIER_CALL_STATUS_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE";
	private static final String IDENTIFIER_CALL_STATUS_CALL_WAS_AUTO_DECLINED = "IDENTIFIER_CALL_STATUS_CALL_WAS_AUTO_DECLINED";
	
	/**
	 * Keys for per-call string arrays; the eight local and remote entries among them are not kept
	 * as plain strings but wrapped in ParsedSipUri objects when readFromIntent builds each
	 * CallData.
	 */
	private static final String IDENTIFIER_CALL_STATUS_CALL_SIP_CALL_ID = "IDENTIFIER_CALL_STATUS_CALL_SIP_CALL_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_STATE_TEXT = "IDENTIFIER_CALL_STATUS_CALL_STATE_TEXT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS_TEXT = "IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS_TEXT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_PROFILE_ID = "IDENTIFIER_CALL_STATUS_CALL_PROFILE_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_DIALED_NUMBER = "IDENTIFIER_CALL_STATUS_CALL_DIALED_NUMBER";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LOCAL_INFO = "IDENTIFIER_CALL_STATUS_CALL_LOCAL_INFO";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LOCAL_CONTACT = "IDENTIFIER_CALL_STATUS_CALL_LOCAL_CONTACT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_PREFERRED_IDENTITY = "IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_PREFERRED_IDENTITY";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_ASSOCIATED_URI = "IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_ASSOCIATED_URI";
	private static final String IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_CALLED_PARTY_ID = "IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_CALLED_PARTY_ID";
	private static final String IDENTIFIER_CALL_STATUS_CALL_REMOTE_INFO = "IDENTIFIER_CALL_STATUS_CALL_REMOTE_INFO";
	private static final String IDENTIFIER_CALL_STATUS_CALL_REMOTE_CONTACT = "IDENTIFIER_CALL_STATUS_CALL_REMOTE_CONTACT";
	private static final String IDENTIFIER_CALL_STATUS_CALL_REMOTE_P_ASSERTED_IDENTITY = "IDENTIFIER_CALL_STATUS_CALL_REMOTE_P_ASSERTED_IDENTITY";
	private static final String IDENTIFIER_CALL_STATUS_CALL_RECORDING_FILE_NAME = "IDENTIFIER_CALL_STATUS_CALL_RECORDING_FILE_NAME";
	private static final String IDENTIFIER_CALL_STATUS_CALL_CUSTOM_DATA = "IDENTIFIER_CALL_STATUS_CALL_CUSTOM_DATA";
	
	/**
	 * Keys for per-call ZRTP values, following the same parallel-array rule; the secure-since
	 * entry is written and read as an int array, not a long array.
	 */
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_SECURITY_LEVEL = "IDENTIFIER_CALL_STATUS_ZRTP_SECURITY_LEVEL";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_SECURE_SINCE = "IDENTIFIER_CALL_STATUS_ZRTP_SECURE_SINCE";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_PLUGIN_IS_ACTIVE = "IDENTIFIER_CALL_STATUS_ZRTP_PLUGIN_IS_ACTIVE";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_IS_CONFIRMED = "IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_IS_CONFIRMED";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_PEER_CLIENT_ID = "IDENTIFIER_CALL_STATUS_ZRTP_PEER_CLIENT_ID";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING = "IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_HASH_NAME = "IDENTIFIER_CALL_STATUS_ZRTP_HASH_NAME";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_CIPHER_NAME = "IDENTIFIER_CALL_STATUS_ZRTP_CIPHER_NAME";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_AUTH_NAME = "IDENTIFIER_CALL_STATUS_ZRTP_AUTH_NAME";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_NAME = "IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_NAME";
	private static final String IDENTIFIER_CALL_STATUS_ZRTP_PUBLIC_KEY_EXCHANGE_NAME = "IDENTIFIER_CALL_STATUS_ZRTP_PUBLIC_KEY_EXCHANGE_NAME";
	
	
	/**
	 * enums
	 */
	public enum OverallCallState 
	{
		/**
		 * Declaration order happens to match the codes 0 to 3, but decoding uses the explicit
		 * integer constants, so reordering these values does not change how incoming codes map.
		 */
		OVERALL_CALL_STATE_IDLE,
		OVERALL_CALL_STATE_TALKING,
		OVERALL_CALL_STATE_DIALING,
		OVERALL_CALL_STATE_RINGING;
	};
	
	
	/**
	 * serialization
	 */
	private static final long serialVersionUID = -5685882881940871534L;
	
	
	
	/**
	 * members
	 */
	protected int totalBusyCallCount = 0;
	/**
	 * Summary values of the snapshot; each is set as a whole by the constructors, by update from
	 * another instance, or back to its default by reset, and none is recomputed from the data
	 * array here.
	 */
	protected int busyCallCountWithoutFilteredCalls;
	/**
	 * Starts at -1, and reset and the default constructor put it back to -1; any other value comes
	 * from a sender through readFromIntent or from another instance through update.
	 */
	protected int nextCallIdInSequence = -1;
	protected OverallCallState overallCallState = OverallCallState.OVERALL_CALL_STATE_IDLE;
	
	
	/**
	 * Builds an empty status: base state from super, then the same defaults that reset uses, so a
	 * new instance and a reset instance look alike for these four fields.
	 */
	public CallStatus()
	{
		super();
		
		// set initial data
		totalBusyCallCount = 0;
		busyCallCountWithoutFilteredCalls = 0;
		nextCallIdInSequence = -1;
		overallCallState = OverallCallState.OVERALL_CALL_STATE_IDLE;
	}
	
	/**
	 * Used by readFromIntent to assemble a finished snapshot; the summary fields are set first,
	 * then the call array is handed to the inherited updateStatus, which owns how data and count
	 * are stored.
	 */
	protected CallStatus(int tTotalBusyCallCount, int tBusyCallCountWithoutFilteredCalls, int tNextCallIdInSequence, OverallCallState tOverallCallState, CallData[] tData)
	{
		super();
		
		// set parameters
		totalBusyCallCount = tTotalBusyCallCount;
		busyCallCountWithoutFilteredCalls = tBusyCallCountWithoutFilteredCalls;
		nextCallIdInSequence = tNextCallIdInSequence;
		overallCallState = tOverallCallState;
		
		// set data
		super.updateStatus(tData);
	}
	

	/**
	 * Gives the generic base a typed zero-length array, which it cannot create on its own because
	 * Java forbids creating an array of a type parameter.
	 */
	@Override
	CallData[] createEmptyDataArray() 
	{
		return new CallData[0];
	}
	
	/**
	 * Clears this class's own four fields first and then the base's call data, so after the call
	 * the object matches what the default constructor produces.
	 */
	@Override
	public void reset()
	{
		// set initial data
		totalBusyCallCount = 0;
		busyCallCountWithoutFilteredCalls = 0;
		nextCallIdInSequence = -1;
		overallCallState = OverallCallState.OVERALL_CALL_STATE_IDLE;
		
		// reset common data structure
		super.reset();
	}
	
	
	/**
	 * Takes all four summary values and the call array from another instance, passing that array
	 * through the base's updateStatus; a null argument throws NullPointerException at the first
	 * field access.
	 */
	public void update(CallStatus tCallStatus)
	{
		// update data
		totalBusyCallCount = tCallStatus.totalBusyCallCount;
		busyCallCountWithoutFilteredCalls = tCallStatus.busyCallCountWithoutFilteredCalls;
		nextCallIdInSequence = tCallStatus.nextCallIdInSequence;
		overallCallState = tCallStatus.overallCallState;
		super.updateStatus(tCallStatus.data);
	}
	
	/**
	 * Writes the snapshot to the debug log as one message, so the summary values and the calls do
	 * not interleave with other log output.
	 */
	public void PrintToLog()
	{
		final String TAB = "  ";
		
		ManagedLog.d(LOG_TAG, "Printing call status : ");
		
		// With a count of zero only the short notice is logged and the summary values are skipped
		// as well.
		if (count == 0) ManagedLog.d(LOG_TAG, TAB + "no calls present");
		else
		{
			String msg = "CallStatus" + "(" + "\n";
			msg += "totalBusyCallCount" + " : " + totalBusyCallCount + "\n";
			msg += "busyCallCountWithoutFilteredCalls" + " : " + busyCallCountWithoutFilteredCalls + "\n";
			msg += "nextCallIdInSequence" + " : " + nextCallIdInSequence + "\n";
			msg += "overallCallState" + " : " + overallCallState + "\n";
			
			// Iterates over the full length of the data array, each CallData rendering itself with
			// the two-space indent from TAB.
			for (int i=0; i < data.length; i++)
			{
				msg +=  data[i].toString(TAB) + "\n";
			}
			ManagedLog.d(LOG_TAG, msg);
		}
	}
	

	
	/**
	 * Writes the summary values and every per-call array into the given Intent under the class
	 * keys; the caller must pass arrays whose length is at least tCallCount and whose indices line
	 * up per call, since readFromIntent checks only that each array exists and is long enough. The
	 * overall state is passed as an int code matching the constants at the top.
	 */
	public static void writeToIntent(Intent tIntent, int tTotalBusyCallCount, int tBusyCallCountWithoutFilteredCalls, int tNextCallIdInSequence, int tOverallCallState, int tCallCount,	int[] tCallIds, int[] tConferenceIds, int[] tRole, int[] tAccountIds, 
									int[] tState, int[] tLastState, int[] tLastStatus, int[] tMediaStatus, int[] tMediaDirection,  int[] tConferenceSlots, int[] tPrivacyType, int[] tFilterType, 
									int[] tOperationType, int[] tReplaceType, int[] tDisconnectType, long[] tCallStartedTimestamps, long[] tCallConnectDurations, long[] tCallTotalDurations, long[] tCallRecordingDurations, 
									float[] tCallRateLegacy, float[] tCallRateVoip, boolean[] tFlagsOutgoing, boolean[] tFlagsIncoming, boolean[] tFlagsBusy, boolean[] tFlagsRinging,	boolean[] tFlagsDialing, 
									boolean[] tFlagsTalking, boolean[] tFlagsHold, boolean[] tFlagsRemoteHold, boolean[] tFlagsLocalHold, boolean[] tFlagsIsRecording, boolean[] tFlagsDidRecord, boolean[] tFlagsStreaming, boolean[] tFlagsMuted, 
									boolean[] tFlagsSilent, boolean[] tFlagsConnectedToAnsweringMachine, boolean[] tFlagsCallWasAutoDeclined, String[] tSipCallIds, String[] tStateText, String[] tLastStatusText, String[] tProfileIds, String[] tDialedNumbers, String[] tLocalInfo, String[] tLocalContact,
									String[] tLocalPPreferredIdentity, String[] tLocalPAssociatedUri, String[] tLocalPCalledPartyId, String[] tRemoteInfo, String[] tRemoteContact, String[] tRemotePAssertedIdentity, String[] tRecordingFileName, String[] tCustomData,
									int[] tZrtpSecurityLevel, int[] tZrtpSecureSince, boolean[] tZrtpPluginIsActive, boolean[] tZrtpShortAuthenticationStringIsConfirmed, String[] tZrtpPeerClientId, String[] tZrtpShortAuthenticationString, String[] tZrtpHashName, 
									String[] tZrtpCipherName, String[] tZrtpAuthName, String[] tZrtpShortAuthenticationStringName, String[] tZrtpPublicKeyExchangeName)
	{
		// write data
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_TOTAL_BUSY_CALL_COUNT,tTotalBusyCallCount);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_BUSY_CALL_COUNT_WITHOUT_FILTERED_CALLS,tBusyCallCountWithoutFilteredCalls);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_NEXT_CALL_ID_IN_SEQUENCE,tNextCallIdInSequence);
		// Stored as a raw int, so the receiver decodes it with intToOverallCallState; any code
		// outside 0 to 3 will come back as idle.
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_OVERALL_CALL_STATE,tOverallCallState);
		
		// The count is written separately from the arrays; the reader trusts this number rather
		// than any array length.
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_COUNT, tCallCount);
		
		
		// Arrays are stored by reference under their key; nothing here checks their lengths or
		// contents.
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_CALL_ID, tCallIds);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_ID, tConferenceIds);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_ROLE, tRole);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_ACCOUNT_ID, tAccountIds);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_STATE, tState);		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LAST_STATE, tLastState);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS, tLastStatus);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_MEDIA_STATUS, tMediaStatus);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_MEDIA_DIRECTION, tMediaDirection);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_SLOT, tConferenceSlots);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_PRIVACY_TYPE, tPrivacyType);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_FILTER_TYPE, tFilterType);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_OPERATION_TYPE, tOperationType);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_REPLACE_TYPE, tReplaceType);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_DISCONNECT_TYPE, tDisconnectType);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_STARTED_TIMESTAMP, tCallStartedTimestamps);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_CONNECT_DURATION, tCallConnectDurations);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_TOTAL_DURATION, tCallTotalDurations);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_RECORDING_DURATION, tCallRecordingDurations);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_RATE_LEGACY, tCallRateLegacy);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_RATE_VOIP, tCallRateVoip);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_OUTGOING, tFlagsOutgoing);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_INCOMING, tFlagsIncoming);
		
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_BUSY, tFlagsBusy);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_RINGING, tFlagsRinging);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_DIALING, tFlagsDialing);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_TALKING, tFlagsTalking);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_HOLD, tFlagsHold);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_REMOTE_HOLD, tFlagsRemoteHold);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_LOCAL_HOLD, tFlagsLocalHold);
		
		
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_RECORDING, tFlagsIsRecording);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_WAS_RECORDED, tFlagsDidRecord);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_STREAMING, tFlagsStreaming);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_MUTE, tFlagsMuted);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_IS_SILENT, tFlagsSilent);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE, tFlagsConnectedToAnsweringMachine);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_WAS_AUTO_DECLINED, tFlagsCallWasAutoDeclined);
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_SIP_CALL_ID, tSipCallIds);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_STATE_TEXT, tStateText);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS_TEXT, tLastStatusText);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_PROFILE_ID, tProfileIds);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_DIALED_NUMBER, tDialedNumbers);
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LOCAL_INFO, tLocalInfo);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LOCAL_CONTACT, tLocalContact);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_PREFERRED_IDENTITY, tLocalPPreferredIdentity);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_ASSOCIATED_URI, tLocalPAssociatedUri);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_CALLED_PARTY_ID, tLocalPCalledPartyId);
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_REMOTE_INFO, tRemoteInfo);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_REMOTE_CONTACT, tRemoteContact);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_REMOTE_P_ASSERTED_IDENTITY, tRemotePAssertedIdentity);
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_RECORDING_FILE_NAME, tRecordingFileName);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_CALL_CUSTOM_DATA, tCustomData);
		
		
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_SECURITY_LEVEL, tZrtpSecurityLevel);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_SECURE_SINCE, tZrtpSecureSince);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_PLUGIN_IS_ACTIVE, tZrtpPluginIsActive);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_IS_CONFIRMED, tZrtpShortAuthenticationStringIsConfirmed);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_PEER_CLIENT_ID, tZrtpPeerClientId);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING, tZrtpShortAuthenticationString);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_HASH_NAME, tZrtpHashName);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_CIPHER_NAME, tZrtpCipherName);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_AUTH_NAME, tZrtpAuthName);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_NAME, tZrtpShortAuthenticationStringName);
		tIntent.putExtra(IDENTIFIER_CALL_STATUS_ZRTP_PUBLIC_KEY_EXCHANGE_NAME, tZrtpPublicKeyExchangeName);		
	}
	
	/**
	 * Reads a required int; because getIntExtra returns the fallback when the key is absent, a
	 * stored value equal to MessagingTypes.INVALID_INT is rejected exactly like a missing key.
	 */
	private static int readIntFromIntent(Intent tIntent, String tIdentifier)
	{
		int retVal = MessagingTypes.INVALID_INT;
		retVal = tIntent.getIntExtra(tIdentifier, MessagingTypes.INVALID_INT);
		// A missing or sentinel value aborts the whole read with an exception naming the key,
		// instead of yielding a default.
		if (retVal == MessagingTypes.INVALID_INT) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	/**
	 * Each array reader follows one pattern: getXxxArrayExtra returns null when the key is absent
	 * or holds a different type, and null becomes an InvalidParameterException naming the key.
	 */
	private static int[] readIntArrayFromIntent(Intent tIntent, String tIdentifier)
	{
		int retVal[] = null;
		retVal = tIntent.getIntArrayExtra(tIdentifier);
		if (retVal == null) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	private static long[] readLongArrayFromIntent(Intent tIntent, String tIdentifier)
	{
		long retVal[] = null;
		retVal = tIntent.getLongArrayExtra(tIdentifier);
		if (retVal == null) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	private static float[] readFloatArrayFromIntent(Intent tIntent, String tIdentifier)
	{
		float retVal[] = null;
		retVal = tIntent.getFloatArrayExtra(tIdentifier);
		if (retVal == null) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	private static boolean[] readBooleanArrayFromIntent(Intent tIntent, String tIdentifier)
	{
		boolean retVal[] = null;
		retVal = tIntent.getBooleanArrayExtra(tIdentifier);
		if (retVal == null) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	private static String[] readStringArrayFromIntent(Intent tIntent, String tIdentifier)
	{
		String retVal[] = null;
		retVal = tIntent.getStringArrayExtra(tIdentifier);
		if (retVal == null) throw new InvalidParameterException("Intent does not contain required data " + tIdentifier);
		return retVal;
	}
	
	/**
	 * Rebuilds a CallStatus from an Intent written by writeToIntent. Every key is required; the
	 * first missing key, mistyped array or too-short array throws InvalidParameterException and no
	 * object is returned. A negative call count fails with NegativeArraySizeException when the
	 * array is allocated.
	 */
	public static CallStatus readFromIntent(Intent tIntent) throws InvalidParameterException
	{
		// A null Intent is reported with the same exception type as missing data, so callers
		// handle a single failure type.
		if (tIntent == null) throw new InvalidParameterException("Null pointer was passed");
		
		
		// read general information
		int totalBusyCallCount = readIntFromIntent(tIntent, IDENTIFIER_CALL_STATUS_TOTAL_BUSY_CALL_COUNT);
		// The four summary values are read before any arrays, so a broken intent fails on these
		// first.
		int busyCallCountWithoutFilteredCalls = readIntFromIntent(tIntent, IDENTIFIER_CALL_STATUS_BUSY_CALL_COUNT_WITHOUT_FILTERED_CALLS);
		int nextCallIdInSequence = readIntFromIntent(tIntent, IDENTIFIER_CALL_STATUS_NEXT_CALL_ID_IN_SEQUENCE);
		int helpOverallCallState = readIntFromIntent(tIntent, IDENTIFIER_CALL_STATUS_OVERALL_CALL_STATE);
		
		// Unknown codes do not throw here; they silently become the idle state, unlike missing
		// keys which do throw.
		OverallCallState overallCallState = intToOverallCallState(helpOverallCallState);
		
		// read call information
		int callCount = readIntFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_COUNT);
		// All arrays are fetched in full before the loop, so a missing key fails before any
		// CallData is created.
		int[] callIds = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_CALL_ID);
		int[] conferenceIds = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_ID);
		int[] roles = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_ROLE);
		int[] accountIds = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_ACCOUNT_ID);
		int[] states = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_STATE);
		int[] lastStates = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LAST_STATE);
		int[] lastStatus = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS);
		int[] mediaStatus = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_MEDIA_STATUS);
		int[] mediaDirection = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_MEDIA_DIRECTION);
		int[] conferenceSlots = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_CONFERENCE_SLOT);
		int[] privacyType = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_PRIVACY_TYPE);
		int[] filterType = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_FILTER_TYPE);
		int[] operationType = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_OPERATION_TYPE);
		int[] replaceType = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_REPLACE_TYPE);
		int[] disconnectType = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_DISCONNECT_TYPE);
		
		long[] callStartedTimestamps = readLongArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_STARTED_TIMESTAMP);
		long[] callConnectDurations = readLongArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_CONNECT_DURATION);
		long[] callTotalDurations = readLongArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_TOTAL_DURATION);
		long[] callRecordingDurations = readLongArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_RECORDING_DURATION);
				
		float[] callRateLegacy = readFloatArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_RATE_LEGACY);
		float[] callRateVoip = readFloatArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_RATE_VOIP);
				
		boolean[] flagsOutGoing = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_OUTGOING);
		boolean[] flagsIncoming = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_INCOMING);
		boolean[] flagsBusy = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_BUSY);
		boolean[] flagsRinging = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_RINGING);
		boolean[] flagsDialing = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_DIALING);
		boolean[] flagsTalking = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_TALKING);
		boolean[] flagsHold = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_HOLD);
		boolean[] flagsRemoteHold = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_REMOTE_HOLD);
		boolean[] flagsLocalHold = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_LOCAL_HOLD);
		boolean[] flagsIsRecording = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_RECORDING);
		boolean[] flagsWasRecorded = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_WAS_RECORDED);
		boolean[] flagsStreaming = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_STREAMING);
		boolean[] flagsMute = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_MUTE);
		boolean[] flagsSilent = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_IS_SILENT);
		boolean[] flagsConnectedToAnsweringMachine = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE);
		boolean[] flagsCallWasAutoDeclined = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_WAS_AUTO_DECLINED);
				
		String[] sipCallIds = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_SIP_CALL_ID);
		String[] stateText = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_STATE_TEXT);
		String[] lastStatusText = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LAST_STATUS_TEXT);
		String[] profileIds = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_PROFILE_ID);
		String[] dialedNumbers = readStringArrayFromIntent(tIntent,IDENTIFIER_CALL_STATUS_CALL_DIALED_NUMBER);
		
		String[] localInfo = readStringArrayFromIntent(tIntent,IDENTIFIER_CALL_STATUS_CALL_LOCAL_INFO);
		String[] localContact = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LOCAL_CONTACT);
		String[] localPPreferredIdentity = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_PREFERRED_IDENTITY);
		String[] localPAssociatedUri = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_ASSOCIATED_URI);
		String[] localPCalledPartyId = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_LOCAL_P_CALLED_PARTY_ID);
		
		String[] remoteInfo = readStringArrayFromIntent(tIntent,IDENTIFIER_CALL_STATUS_CALL_REMOTE_INFO);
		String[] remoteContact = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_REMOTE_CONTACT);
		String[] remotePAssertedIdentity = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_REMOTE_P_ASSERTED_IDENTITY);
		
		String[] recordingFileNames = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_RECORDING_FILE_NAME);
		String[] customData = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_CALL_CUSTOM_DATA);
		
		int[] zrtpSecurityLevel = readIntArrayFromIntent(tIntent,IDENTIFIER_CALL_STATUS_ZRTP_SECURITY_LEVEL);
		int[] zrtpSecureSince = readIntArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_SECURE_SINCE);
		boolean[] zrtpPluginIsActive = readBooleanArrayFromIntent(tIntent,IDENTIFIER_CALL_STATUS_ZRTP_PLUGIN_IS_ACTIVE);
		boolean[] zrtpShortAuthenticationStringIsConfirmed = readBooleanArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_IS_CONFIRMED);
		
		String[] zrtpPeerClientId = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_PEER_CLIENT_ID);
		String[] zrtpShortAuthenticationString = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING);
		String[] zrtpHashName = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_HASH_NAME);
		String[] zrtpCipherName = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_CIPHER_NAME);
		String[] zrtpAuthName = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_AUTH_NAME);
		String[] zrtpShortAuthenticationStringName = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_SHORT_AUTHENTICATION_STRING_NAME);
		String[] zrtpPublicKeyExchangeName = readStringArrayFromIntent(tIntent, IDENTIFIER_CALL_STATUS_ZRTP_PUBLIC_KEY_EXCHANGE_NAME);
		
		
		
		
		
		// write to arrays
		CallData[] data = new CallData[callCount];
		// One clock reading, in milliseconds since the epoch, taken before the loop and passed to
		// every CallData built in this read, so all calls in one snapshot carry the same value.
		long tmpTimestamp = new Date().getTime();
		// Runs exactly callCount times; entries beyond callCount in any array are ignored, while a
		// shorter array is caught per field below. Example: callCount 3 with a callIds array of
		// length 2 reads indices 0 and 1, then at i = 2 throws "Wrong array size (callId)".
		for (int i = 0; i < callCount; i++)
		{
			// temporary variables
			int helpCallId, helpConferenceId, helpRole, helpAccountId, helpState, helpLastState, helpLastStatus, helpMediaStatus,
			    helpMediaDirection, helpConferenceSlot, helpPrivacyType, helpFilterType,
			    helpOperationType, helpReplaceType, helpDisconnectType;
			long helpCallStartedTimestamp, helpCallConnectDuration, helpCallTotalDuration, helpCallRecordingDuration;
			float helpCallRateLegacy, helpCallRateVoip;
			boolean helpFlagOutgoing, helpFlagIncoming, helpFlagBusy, helpFlagRinging, helpFlagDialing, helpFlagTalking,
				    helpFlagHold, helpFlagRemoteHold, helpFlagLocalHold, helpFlagIsRecording, helpFlagDidRecord,
				    helpFlagStreaming, helpFlagMuted, helpFlagSilent, helpFlagConnectedToAnsweringMachine, helpFlagCallWasAutoDeclined;
			String helpSipCallId, helpStateText, helpLastStatusText, helpProfileId, helpDialedNumber, helpLocalInfo, helpLocalContact,
				   helpLocalPPreferredIdentity, helpLocalPAssociatedUri, helpLocalPCalledPartyId, helpRemoteInfo, helpRemoteContact,
				   helpRemotePAssertedIdentity, helpRecordingFileName,helpCustomData;
			
			int helpZrtpSecurityLevel, helpZrtpSecureSince;
			boolean helpZrtpPluginIsActive, helpZrtpShortAuthenticationStringIsConfirmed;
			String helpZrtpPeerClientId, helpZrtpShortAuthenticationString, helpZrtpHashName, helpZrtpCipherName,
				   helpZrtpAuthName, helpZrtpShortAuthenticationStringName, helpZrtpPublicKeyExchangeName;
			
			
			
			//////////////////
			// read data
			//////////////////
			
			// read call data
			try { helpCallId = callIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (callId)"); }
			// Each read turns the array's index exception into InvalidParameterException naming
			// the field, so callers see one exception type and can tell which array was short.
			try { helpConferenceId = conferenceIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (conferenceId)"); }
			try { helpRole = roles[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (role)"); }
			try { helpAccountId = accountIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (accountId)"); }
			try { helpAccountId = accountIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (accountId)"); }
			try { helpState = states[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (state)"); }
			try { helpLastState = lastStates[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (lastState)"); }
			try { helpLastStatus = lastStatus[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (lastStatus)"); }
			try { helpMediaStatus = mediaStatus[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (mediaStatus)"); }
			try { helpMediaDirection = mediaDirection[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (mediaDirection)"); }
			try { helpConferenceSlot = conferenceSlots[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (conferenceSlot)"); }
			try { helpPrivacyType = privacyType[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (privacyType)"); }
			try { helpFilterType = filterType[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (filterType)"); }
			try { helpOperationType = operationType[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (operationType)"); }
			try { helpReplaceType = replaceType[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (replaceType)"); }
			try { helpDisconnectType = disconnectType[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (disconnectType)"); }
			try { helpCallStartedTimestamp = callStartedTimestamps[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (callStartedTimestamp)"); }
			try { helpCallConnectDuration = callConnectDurations[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (connectDuration)"); }
			try { helpCallTotalDuration = callTotalDurations[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (totalDuration)"); }
			try { helpCallRecordingDuration = callRecordingDurations[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (recordingDuration)"); }
			try { helpCallRateLegacy = callRateLegacy[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (rateLegacy)"); }
			try { helpCallRateVoip = callRateVoip[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (rateVoip)"); }
			try { helpFlagOutgoing = flagsOutGoing[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isOutgoing)"); }
			try { helpFlagIncoming = flagsIncoming[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isIncoming)"); }
			try { helpFlagBusy = flagsBusy[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isBusy)"); }
			try { helpFlagRinging = flagsRinging[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isRinging)"); }
			try { helpFlagDialing = flagsDialing[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isDialing)"); }
			try { helpFlagTalking = flagsTalking[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isTalking)"); }
			try { helpFlagHold = flagsHold[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (myIsHold)"); }
			try { helpFlagRemoteHold = flagsRemoteHold[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isRemoteHold)"); }
			try { helpFlagLocalHold = flagsLocalHold[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isLocalHold)"); }
			try { helpFlagIsRecording = flagsIsRecording[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isRecording)"); }
			try { helpFlagDidRecord = flagsWasRecorded[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (wasRecorded)"); }
			try { helpFlagStreaming = flagsStreaming[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isStreaming)"); }
			try { helpFlagMuted = flagsMute[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isMute)"); }
			try { helpFlagSilent = flagsSilent[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (isSilent)"); }
			try { helpFlagConnectedToAnsweringMachine = flagsConnectedToAnsweringMachine[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (wasConnectedToAnsweringMachine)"); }
			try { helpFlagCallWasAutoDeclined = flagsCallWasAutoDeclined[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (wasAutoDeclined)"); }
						
			// read SIP call data
			try { helpSipCallId = sipCallIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (sipCallId)"); }
			// String arrays are checked only for length; single null elements are not tested here
			// and go unchanged into CallData or into the ParsedSipUri constructors.
			try { helpStateText = stateText[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (stateText)"); }
			try { helpLastStatusText = lastStatusText[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (lastStatusText)"); }
			try { helpProfileId = profileIds[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (profileId)"); }
			try { helpDialedNumber = dialedNumbers[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (dialedNumber)"); }
			try { helpLocalInfo = localInfo[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (localInfo)"); }
			try { helpLocalContact = localContact[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (localContact)"); }
			try { helpLocalPPreferredIdentity = localPPreferredIdentity[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (localPPreferredIdentity)"); }
			try { helpLocalPAssociatedUri = localPAssociatedUri[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (localPAssociatedUri)"); }
			try { helpLocalPCalledPartyId = localPCalledPartyId[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (localPCalledPartyId)"); }
			try { helpRemoteInfo = remoteInfo[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (remoteInfo)"); }
			try { helpRemoteContact = remoteContact[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (remoteContact)"); }
			try { helpRemotePAssertedIdentity = remotePAssertedIdentity[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (remotePAssertedIdentity)"); }
			try { helpRecordingFileName = recordingFileNames[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (recordingFileName)"); }
			try { helpCustomData = customData[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (customData)"); }
						
			// read zrtp data
			try { helpZrtpSecurityLevel = zrtpSecurityLevel[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpSecurityLevel)"); }
			// ZRTP values follow the same per-index rule, so a short ZRTP array rejects the whole
			// intent even if all call fields are complete.
			try { helpZrtpSecureSince = zrtpSecureSince[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpSecureSince)"); }
			try { helpZrtpPluginIsActive = zrtpPluginIsActive[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpPluginIsActive)"); }
			try { helpZrtpShortAuthenticationStringIsConfirmed = zrtpShortAuthenticationStringIsConfirmed[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpShortAuthenticationStringIsConfirmed)"); }
			try { helpZrtpPeerClientId = zrtpPeerClientId[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpPeerClientId)"); }
			try { helpZrtpShortAuthenticationString = zrtpShortAuthenticationString[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpShortAuthenticationString)"); }
			try { helpZrtpHashName = zrtpHashName[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpHashName)"); }
			try { helpZrtpCipherName = zrtpCipherName[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpCipherName)"); }
			try { helpZrtpAuthName = zrtpAuthName[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpAuthName)"); }
			try { helpZrtpShortAuthenticationStringName = zrtpShortAuthenticationStringName[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpShortAuthenticationStringName)"); }
			try { helpZrtpPublicKeyExchangeName = zrtpPublicKeyExchangeName[i]; } catch (IndexOutOfBoundsException e) { throw new InvalidParameterException("Wrong array size (zrtpPublicKeyExchangeName)"); }
			
			
			
			//////////////////
			// write to array
			//////////////////
			data[i] = new CallData(helpCallId, helpConferenceId, helpRole, helpAccountId, helpState, helpLastState, helpLastStatus,
					           	   helpMediaStatus, helpMediaDirection,	helpConferenceSlot, helpPrivacyType, helpFilterType,
					           	   helpOperationType, helpReplaceType, helpDisconnectType, helpCallStartedTimestamp, helpCallConnectDuration,
					           	   helpCallTotalDuration, helpCallRecordingDuration, tmpTimestamp, helpCallRateLegacy, helpCallRateVoip,
					           	   helpFlagOutgoing, helpFlagIncoming, helpFlagBusy, helpFlagRinging, helpFlagDialing, helpFlagTalking, helpFlagHold,
					           	   helpFlagRemoteHold, helpFlagLocalHold, helpFlagIsRecording, helpFlagDidRecord, helpFlagStreaming, helpFlagMuted,
					           	   helpFlagSilent, helpFlagConnectedToAnsweringMachine, helpFlagCallWasAutoDeclined, helpSipCallId, helpStateText,
					           	   helpLastStatusText, helpProfileId, helpRecordingFileName, helpCustomData, helpDialedNumber,
					           	   new ParsedSipUri(helpLocalInfo), new ParsedSipUri(helpLocalContact), new ParsedSipUri(helpLocalPPreferredIdentity), new ParsedSipUri(helpLocalPAssociatedUri), new ParsedSipUri(helpLocalPCalledPartyId),
					           	   new ParsedSipUri(helpRemoteInfo), new ParsedSipUri(helpRemoteContact), new ParsedSipUri(helpRemotePAssertedIdentity),
					           	   helpZrtpSecurityLevel, helpZrtpSecureSince, helpZrtpPluginIsActive, helpZrtpShortAuthenticationStringIsConfirmed, helpZrtpPeerClientId,
					           	   helpZrtpShortAuthenticationString, helpZrtpHashName, helpZrtpCipherName, helpZrtpAuthName, helpZrtpShortAuthenticationStringName, helpZrtpPublicKeyExchangeName);
					           
		}
		
		// return group status
		return new CallStatus(totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState, data);
	}
	
	
	
	/**
	 * Returns the stored count as last set by a constructor, update or reset; it is not derived
	 * from the current data array.
	 */
	public int getTotalBusyCallCount()
	{
		return totalBusyCallCount;
	}
	
	
	/**
	 * Like the total busy count, this is a stored value and is not recomputed from the per-call
	 * filter types.
	 */
	public int getBusyCallCountWithoutFilteredCalls()
	{
		return busyCallCountWithoutFilteredCalls;
	}

	/**
	 * Returns -1 until a value arrives through readFromIntent or update, and again after reset.
	 */
	public int getNextCallIdInSequence()
	{
		return nextCallIdInSequence;
	}
	
	/**
	 * Never null through the shown paths: defaults set it to idle and intToOverallCallState always
	 * returns a value.
	 */
	public OverallCallState getOverallCallState()
	{
		return overallCallState;
	}
	
	
	/**
	 * Decodes a wire code into the enum, starting from idle so any code without a case keeps that
	 * default. Example: 2 gives OVERALL_CALL_STATE_DIALING, while 7 or -1 gives
	 * OVERALL_CALL_STATE_IDLE.
	 */
	private static OverallCallState intToOverallCallState(int tValue)
	{
		// default value
		OverallCallState result = OverallCallState.OVERALL_CALL_STATE_IDLE;
		
		// set depending on value
		switch (tValue)
		{
			// The idle case repeats the default explicitly so the mapping for every known code
			// reads in one place.
			case OVERALL_CALL_STATE_IDLE_VALUE:
			{
				result = OverallCallState.OVERALL_CALL_STATE_IDLE;
				break;
			}
			case OVERALL_CALL_STATE_TALKING_VALUE:
			{
				result = OverallCallState.OVERALL_CALL_STATE_TALKING;
				break;
			}
			case OVERALL_CALL_STATE_DIALING_VALUE:
			{
				result = OverallCallState.OVERALL_CALL_STATE_DIALING;
				break;
			}
			case OVERALL_CALL_STATE_RINGING_VALUE:
			{
				result = OverallCallState.OVERALL_CALL_STATE_RINGING;
				break;
			}
			// Unmatched codes fall through here and leave the idle default in place rather than
			// raising an error.
			default:
			{
				// do nothing
			}
		}
		
		// return result
		return result;
	}
	
	
	/**
	 * Steps through the calls in array order: with null it returns the first call, otherwise the
	 * call stored right after the one passed in. No flag on the call is checked, so the result is
	 * simply the next entry. Example: data [A, B, C] and count 3 gives A for null, C for B, null
	 * for C, and null for a call not in the array.
	 */
	public CallData getNextIncomingCall(CallData tPreviousIncomingCallData)
	{
		CallData nextCall = null;
		
		// check if a specific call was passed
		if (tPreviousIncomingCallData != null)
		{
			// get next call in sequence after found index
			int listLength = data.length;
			// The search covers the whole array length, while the bound for the following entry
			// uses count.
			for (int i=0; i<listLength; i++)
			{
				// Matches by reference, not equals, so the caller must pass the same object
				// obtained from this status, such as a previous result of this method; an equal
				// copy from another snapshot is never found.
				if (data[i] == tPreviousIncomingCallData)
				{
					// get call at next position
					nextCall = (i+1 < count) ? data[i+1] : null;
					// Stops at the first match; the same object appearing twice would only ever
					// advance from its first position.
					break;
				} 
			}
		}
		// no custom call passed, simply return the first call in the list
		else
		{
			// With no previous call the first entry is returned, or null when count is zero so an
			// empty list never reads data[0].
			nextCall = (count > 0) ? data[0] : null;
		}
		
		// return result
		return nextCall;
	}
	
	
	/**
	 * Linear scan returning every call whose conference id equals the argument, in array order;
	 * the list is new on each call and empty when nothing matches, though its elements are the
	 * same CallData objects held in data.
	 */
	public List<CallData> getCallsInConference(int tConferenceId)
	{
		List<CallData> result = new LinkedList<CallData>();
		
		int listLength = data.length;
		for (int i=0; i<listLength; i++)
		{
			// Compares ids with ==, so an id value shared by unrelated calls would group them
			// together here.
			if (data[i].getConferenceId() == tConferenceId) result.add(data[i]);
		}
		
		return result;
	}
	
	
}
