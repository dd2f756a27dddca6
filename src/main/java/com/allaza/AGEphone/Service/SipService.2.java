package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.GCM.CommonUtilities;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectMap;
import com.allaza.AGEphone.Helper.VibrationTimer;
import com.allaza.AGEphone.Helper.WakelockForCriticalOperation;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.DebugLogger.PowerLogBroadcastReceiver;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import java.util.HashMap;
import java.util.Map;

/**
 * Android service that owns the SIP manager lifecycle, dispatches activity commands and library
 * events, and holds the permanent wakelock and wifilock.
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface,
		ApplicationBase.ApplicationUserInterface {
	
	public String pendingAccountReferenceIdentifier;
	private PowerLogBroadcastReceiver powerReceiver = null;
	
	private boolean isServiceStarted = false;
	
	private VibrationTimer vibrationTimer;
	private SipServiceState sipServiceState = null;

	public SipStatus currentSipStatus;
	public SipStatus lastSipStatus;
	
	protected SipManagerRestartCommandQueue restartCommandQueue = new SipManagerRestartCommandQueue();
	
	private UnansweredCommandHandler unansweredCommandHandler = new UnansweredCommandHandler();

	private WakelockForCriticalOperation permanentWakeLock;
	private WifiManager.WifiLock permanentWifiLock;

	private ServiceConnectivityManager serviceConnectivityManager;
	
	/**
	 * Clears startup attempts first. sipServiceState is dereferenced without a check, so this must
	 * run while it is still set.
	 */
	private void dispose() {
		clearStartupAttempts();

		vibrationTimer = null;
		serviceBinder = null;

		currentSipStatus = null;
		lastSipStatus = null;

		pendingAccountReferenceIdentifier = null;
		powerReceiver = null;

		serviceConnectivityManager = null;
		permanentWakeLock = null;
		permanentWifiLock = null;

		sipServiceState.dispose();
		sipServiceState = null;
	}

	@Override
	public void onRebind(Intent i) {
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Service gets rebound");
		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);
		
		super.onRebind(i);
	}

	@Override
	public boolean onUnbind(Intent i) {
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Service gets unbound");
		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);

		// Service.onUnbind returns false by default, in which case onRebind is not called on later
		// binds.
		return super.onUnbind(i);		
	}

	//Will be called if startService is used as primary start method
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Start command received");

		ManagedLog.dTagged("SipService", "LIFECYCLE", "onStartCommand");
		
		// This registration is not guarded by isServiceStarted, so it happens on every start
		// command while the event log profile is on.
		if (AGEphoneProfile.useEventLog()) {
			powerReceiver = new PowerLogBroadcastReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			filter.addAction(Intent.ACTION_BATTERY_OKAY);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			// The USB mass storage actions are added only below API 14.
			if (Build.VERSION.SDK_INT < 14) {
				filter.addAction(Intent.ACTION_UMS_CONNECTED);
				filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
			}

			filter.addAction(Intent.ACTION_SHUTDOWN);

			registerReceiver(powerReceiver, filter);
		}

		// One-time startup per service instance. Repeated start commands skip it but still run the
		// third-party preparation below.
		if (!isServiceStarted) {
			ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Adding startup attempts...");
			// The attempt is counted before anything is queued and cleared only once the full
			// restart has been queued. If the limit check trips, the count is left as it is.
			addStartupAttempt();

			if (didStartupAttemptsExceedLimit()) {
				ManagedLog.w("SipService",
						"[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Startup attempts exceeded limit, will not try to initialize.");

				// The same intent object is sent twice with its readyState extra overwritten, so
				// listeners see TRYING followed by NOT_READY, as in a normal failed start.
				Intent onReadyStatusChangedIntent = new ServiceEventIntent(
						MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
				onReadyStatusChangedIntent.putExtra("readyState",
						SipServiceState.ReadyState.TRYING.toInt());
				handleEvent(onReadyStatusChangedIntent);

				onReadyStatusChangedIntent.putExtra("readyState",
						SipServiceState.ReadyState.NOT_READY.toInt());
				handleEvent(onReadyStatusChangedIntent);

				Intent onStartedIntent = new ServiceEventIntent(
						MessagingTypes.EventType.EVENT_SIP_MANAGER_START_FINISHED);
				// Marks the start-finished event for distribution even though the library never
				// came up, so waiting callers are not left hanging.
				onStartedIntent.putExtra(
						"distributeIntentIfLibraryIsOffline",
						true);
				handleEvent(onStartedIntent);
			} else {
				// Fixed identifier so this restart can be traced back to the start command.
				String referenceIdentifier = "onStartCommand";
				restartCommandQueue.addRestartCommandToQueue(
						SipManagerRestartCommand.Type.FULL_RESTART,
						SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED,
						referenceIdentifier, null, null);

				ManagedLog.i("SipService", "sip service initialized");
				
				ManagedLog.i("SipService",
						"[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Clearing startup attempts...");
				clearStartupAttempts();
			}

			// Set even when the startup limit was exceeded, so later start commands to this
			// instance never retry initialization; only a new service instance can.
			isServiceStarted = true;
		}

		// third party related
		if (AGEphoneProfile.useThirdPartyInterface()
				|| AGEphoneProfile.isThirdPartyInterfaceSpecifiedInManifest()
				|| AGEphoneProfile.isDebug()) {
			ThirdPartyInterface.prepareThirdPartyInterface(this);
		}

		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);

		// START_STICKY asks the OS to recreate the service after it is killed. The intent is not
		// read here, so a redelivered null intent does not matter.
		return START_STICKY;
	}

	@Override
	public void receiveIntent(Intent intent) {
		String action = intent.getAction();
		
		ManagedLog.d("SipService", "receiveIntent action: %s", action);

		if(ActivityCommandIntent.isActivityCommandIntent(intent)) {
			ActivityCommandIntent activityCommandIntent = new ActivityCommandIntent(intent);
			
			MessagingTypes.CommandType commandType = activityCommandIntent.getCommandType();
			
			ManagedLog.i("SipService", "Service received %s", commandType.toString());
			
			// Monitoring starts before dispatch, so commands that no case below handles are still
			// monitored.
			unansweredCommandHandler.startCommandMonitoringIfApplicable(activityCommandIntent);
			
			// Command types without a case here are dropped silently.
			switch(commandType) {
				case COMMAND_SIP_MANAGER_CALL_DIAL:
					sipManagerCallDial(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HANGUP:
					sipManagerCallHangup(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HANGUP_ALL:
					sipManagerCallHangupAll(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REDIRECT:
					sipManagerCallRedirect(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HOLD:
					sipManagerCallHold(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_UNHOLD:
					sipManagerCallUnhold(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT:
					sipManagerCallHoldAllExcept(intent);
					break;
				case COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_START:
					sipManagerConferenceRecordingStart(intent);
					break;
				case COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_PAUSE:
					sipManagerConferenceRecordingPause(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK:
					sipManagerCallAcceptWithResponseCodeOk(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY:
					sipManagerCallRejectWithResponseCodeBusy(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE:
					sipManagerCallRejectWithResponseCodeDecline(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_IGNORE:
					sipManagerCallIgnore(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM:
					sipManagerCallAnswerWithResponseCodeCustom(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE:
					sipManagerCallConnectToAnsweringMachine(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE:
					sipManagerCallConnectToAnnounce(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR:
					sipManagerCallConnectToOperator(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT:
					sipManagerCallConnectToScript(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_SEND_DTMF:
					sipManagerCallSendDtmf(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_TRANSFER:
					sipManagerCallTransfer(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER:
					sipManagerCallBlindTransfer(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT:
					sipManagerZrtpVerifyRemoteEndpoint(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT:
					sipManagerZrtpUnverifyRemoteEndpoint(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX:
					sipManagerZrtpEnrollToPbx(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX:
					sipManagerZrtpUnenrollFromPbx(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS:
					sipManagerZrtpGetListOfEnrolledPbxs(intent);
					break;
				case COMMAND_SIP_MANAGER_PARK_SLOT_PARK:
					sipManagerParkSlotPark(intent);
					break;
				case COMMAND_SIP_MANAGER_PARK_SLOT_UNPARK:
					sipManagerParkSlotUnpark(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ANSWER_AUTO_ANSWER_MODE:
					sipManagerAutoAnswerMode(intent);
					break;
				case COMMAND_SIP_MANAGER_STOP:
					ManagedLog.v("SipService", "Received COMMAND_SIP_MANAGER_STOP");
					String stopReferenceIdentifier = intent.getStringExtra("referenceIdentifier");
					restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.SHUTDOWN_ONLY, SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED, stopReferenceIdentifier, null, null);
					break;
				case COMMAND_SIP_MANAGER_RESTART:
					// A missing or unknown reason name falls back to REASON_NOT_SPECIFIED, because
					// valueOf throws IllegalArgumentException for names it does not know.
					String restartReasonString = intent.getStringExtra("restartReason");
					SipManagerRestartCommandQueue.RestartReason restartReason = null;
					
					if(restartReasonString != null) {
						try {
							restartReason = SipManagerRestartCommandQueue.RestartReason.valueOf(restartReasonString);
						}
						catch(IllegalArgumentException e) {
							restartReason = null;
						}
					}
					
					if(restartReason == null) {
						restartReason = SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED;
					}
					
					HashMap<SettingPaths.GlobalSettingPath,Object> restartGlobalSettingOverrides = null;
					// Overrides arrive as an untyped serializable map. Each key is cast, so a key
					// of another type throws ClassCastException. A missing extra leaves the typed
					// map null.
					HashMap<?,?> restartGlobalSettingOverridesTemp = (HashMap<?,?>)intent.getSerializableExtra("globalSettingOverrides");
					
					if(restartGlobalSettingOverridesTemp != null) {
						restartGlobalSettingOverrides = new HashMap<SettingPaths.GlobalSettingPath,Object>();
						
						for(Map.Entry<?,?> currentEntry : restartGlobalSettingOverridesTemp.entrySet()) {
							restartGlobalSettingOverrides.put((SettingPaths.GlobalSettingPath)currentEntry.getKey(), currentEntry.getValue());
						}
					}
					
					HashMap<SettingPaths.ProfileSettingPath,Object> restartProfileSettingOverrides = null;
					HashMap<?,?> restartProfileSettingOverridesTemp = (HashMap<?,?>)intent.getSerializableExtra("profileSettingOverrides");
					
					if(restartProfileSettingOverridesTemp != null) {
						restartProfileSettingOverrides = new HashMap<SettingPaths.ProfileSettingPath,Object>();
						
						for(Map.Entry<?,?> currentEntry : restartProfileSettingOverridesTemp.entrySet()) {
							restartProfileSettingOverrides.put((SettingPaths.ProfileSettingPath)currentEntry.getKey(), currentEntry.getValue());
						}
					}
					
					// Built even when the override map is null, so the queue always receives
					// ObjectMap instances.
					ObjectMap<SettingPaths.GlobalSettingPath> globalSettingoverrides = new ObjectMap<SettingPaths.GlobalSettingPath>(restartGlobalSettingOverrides);
					ObjectMap<SettingPaths.ProfileSettingPath> profileSettingoverrides = new ObjectMap<SettingPaths.ProfileSettingPath>(restartProfileSettingOverrides);

					ManagedLog.v("SipService", "Received COMMAND_SIP_RESTART");
					String referenceIdentifier = intent.getStringExtra("referenceIdentifier");
					restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.FULL_RESTART, restartReason, referenceIdentifier, globalSettingoverrides, profileSettingoverrides);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND:
					sipManagerSoundSetActiveCallForSound(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_USER_PREFERRED_SPEAKER_ROUTE:
					sipManagerSoundSetUserPreferredSpeakerRoute(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME:
					sipManagerSoundSetAndApplyVolume(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE:
					sipManagerSoundStartRecordingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE:
					sipManagerSoundStopRecordingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE:
					sipManagerSoundStartPlayingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE:
					sipManagerSoundStopPlayingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE:
					sipManagerSoundStartPlayingRingtone(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE:
					sipManagerSoundStopPlayingRingtone(intent);
					break;
			}
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED));
			
			int readyStateInt = MessagingSystem.getInt(intent, "readyState");
			sipServiceState.setReadyState(SipServiceState.ReadyState.fromInt(readyStateInt));
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT));
			
			onSipManagerStartResult(intent);
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT));
			
			onSipManagerStopResult(intent);
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT));
			
			onAccountAddResult(intent);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
			ManagedLog.i("SipService","Service received android.net.conn.CONNECTIVITY_CHANGE");
			
			// Connectivity changes are acted on only while READY or TRYING; in other states they
			// are ignored.
			switch(this.getSipServiceState().getReadyState()) {
				case READY:
				case TRYING:
					boolean isFailover = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_IS_FAILOVER, false);
					
					// On failover the wifilock is released and acquired again rather than kept.
					if(isFailover == true) {
						ManagedLog.v("SipService",
								"[WAKELOCK] receiveIntent() Restarting permanent Wifilock because of WIFI failover...");
						
						stopPermanentWifilock();
						startPermanentWifilock();
					}
			}
        }
		else {
			ManagedLog.w("SipService", "Unknown Intent received : %s", intent.getAction());
		}
	}

	public void receiveRPC(String command) {
		ManagedLog.d("SipService", "receiveRPC");

		// RPCs are only shown as a toast; the command is not executed.
		writeToast("Service: RPC received : " + command);
	}

	@Override
	public void sipManagerUpdateIpAddress() {
		ManagedLog.d("SipService", "sipManagerUpdateIpAddress() Updating SipManager IP address...");

		// The IP update carries an empty reference identifier.
		String referenceIdentifier = "";
		NativeInterface.sipManagerUpdateIpAddress(referenceIdentifier);
	}

	@Override
	public void sipManagerRestart(String referenceIdentifier, SipManagerRestartCommandQueue.RestartReason restartReason) {
		// The restart is only queued here and runs later. Push re-registration happens right away,
		// without waiting for the restart's result.
		restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.FULL_RESTART, restartReason, referenceIdentifier, null, null);

		// re-register for push messages if remote wakeup is enabled
		CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());
		
		if(currentAccountSettings.getUseRemoteWakeup()) {
			CommonUtilities util = new CommonUtilities();
			util.register(this.getApplicationContext());
		}
	}

	@Override
	public boolean sipManagerStop(String referenceIdentifier) {
		// A null identifier becomes an empty string for both the log line and the native call.
		if(referenceIdentifier == null) {
			referenceIdentifier = "";
		}
		
		ManagedLog.i("SipService", "sipManagerStop() [LIFECYCLE] Stopping SipManager (commandIdentifier = %s)...",
				referenceIdentifier);
		
		ManagedLog.v("SipService", "[WAKELOCK] sipManagerStop() Stopping permanent wakelock and wifilock...");
		// The keep-alive, wakelock and wifilock are released before the native stop, so they are
		// dropped whether or not the stop succeeds.
		stopOsTimerBasedKeepAliveIfAvailable();
		stopPermanentWakelock();
		stopPermanentWifilock();
		
		// The return value tells whether wrapped interaction was disallowed before this call. Only
		// then is it switched back afterwards, so the caller's prior state is restored.
		boolean interactionWasLocked = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
		
		int errorCode = NativeInterface.sipManagerStop(referenceIdentifier);
		
		if(interactionWasLocked) {
			InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
		}
		
		// A nonzero code is a failure and goes to the restart queue. The library is then not
		// reported offline.
		if (errorCode != 0) {
			ManagedLog.w("SipService", "sipManagerStop() NativeInterface.sipManagerStop() error " + errorCode);
			
			writeToast("Service: exiting SIP failed...");
			
			restartCommandQueue.onSipManagerStopError(errorCode);
		} else {
			interactionWasLocked = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
			
			// report the library as offline
			NativeInterface.onReadyStatusChanged(0);
			
			if(interactionWasLocked) {
				InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
			}
		}
		
		ManagedLog.i("SipService", "sipManagerStop() Done!");

		// Returns true on both success and failure; failures are reported only through the restart
		// queue.
		return true;
	}
}
