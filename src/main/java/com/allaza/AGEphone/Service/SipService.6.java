package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentMediaSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.VibrationTimer;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.Helper.FileStorageSupervisor;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.security.InvalidParameterException;

/**
 * Service side of SIP event handling. Each event updates currentSipStatus, runs the service's own
 * reactions, is offered to custom handlers and notifications, and is finally applied to
 * lastSipStatus.
 */
public class SipService extends Service
    implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface {

  public SipStatus currentSipStatus;
  /**
   * Lags currentSipStatus by one event while dispatching. During NotificationManager.handleEvent
   * it still holds the state from before the event being handled.
   */
  public SipStatus lastSipStatus;
  private VibrationTimer vibrationTimer;
  /**
   * -1 means no registered account. It is set on a successful registration and cleared only when
   * that same account's remove result arrives.
   */
  protected int sipAccountId = -1;
  private SipServiceState sipServiceState = null;

  protected SipManagerRestartCommandQueue restartCommandQueue =
      new SipManagerRestartCommandQueue();

  private SettingChangesFinishedHandler settingChangesFinishedHandler =
      new SettingChangesFinishedHandler();
  private UnansweredCommandHandler unansweredCommandHandler = new UnansweredCommandHandler();

  @Override
  public void handleEvent(final Intent intent) {
    MessagingTypes.EventType eventType =
        (MessagingTypes.EventType) intent.getSerializableExtra("eventType");
    MessagingTypes.EventGroup eventGroup =
        MessagingTypes.mappingEventTypeToEventGroup.get(eventType);
    MessagingTypes.EventCategory eventCategory =
        MessagingTypes.mappingEventTypeToEventCategory.get(eventType);

    ManagedLog.logIntent("SipService", "handleEventByInstance()", intent);

    boolean cancelDispatch = false;
    // The current status is updated first, so the busy-call counts and call data read below
    // already reflect this event.
    if (eventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION) {
      switch (eventGroup) {
        case ACCOUNT_SPECIFIC:
          currentSipStatus.updateAccountStatus(intent);
          break;
        case CALL_SPECIFIC:
          currentSipStatus.updateCallStatus(intent);
          // The overall call state is recomputed right after the call status changes so the two
          // stay in step.
          sipServiceState.updateOverallCallState();
          break;
        case PARK_SPECIFIC:
          currentSipStatus.updateParkStatus(intent);
          break;
      }
    }

    switch (eventCategory) {
      case SIP_COMMAND_CONFIRMATION:
        unansweredCommandHandler.handleAnsweredCommand(intent);
        break;
    }

    switch (eventGroup) {
      case ACCOUNT_SPECIFIC:
        if (eventType
                == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL
            || eventType == MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT) {
          int accountId = MessagingSystem.getInt(intent, "accountId");

          if (eventType
              == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL) {
            sipAccountId = accountId;

            // Register the park slots once the account is registered
            GlobalClassAccess.ParkManagerInterface parkManagerInterface =
                GlobalClassAccess.getParkManager();
            if (parkManagerInterface.isValid()) {
              parkManagerInterface.getParkManager().registerSipParkSlots();
            }
          }

          // A remove result for some other account leaves the registered id untouched.
          if (eventType
                  == MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT
              && sipAccountId == accountId) {
            sipAccountId = -1;
          }
        }
        break;
      case CALL_SPECIFIC:
        switch (eventType) {
          case EVENT_ON_CALL_INCOMING:
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallIncoming()");

            final int callId = MessagingSystem.getCallId(intent);

            // The busy check runs before any provisional response. A rejected call gets neither
            // the 180 nor vibration.
            if (shouldRejectIncomingCallBecauseBusy(
                currentSipStatus.getCallStatus().getBusyCallCountWithoutFilteredCalls(),
                LegacyCallHandler.isLegacyCallActive())) {
              NativeInterface.sipManagerCallRejectWithResponseCodeBusy(callId, "");
              break;
            }

            // Send a provisional response only for manually answered calls
            SipTypes.OperationType operationType = SipTypes.OperationType.DEFAULT_VALUE;
            // If the call data is gone, the operation type stays DEFAULT_VALUE, which takes the
            // non-manual branch.
            try {
              operationType = currentSipStatus.getCallData(callId).getOperationType();
            } catch (Exception e) {
              // getCallData could throw an exception if the call does no longer exist here
              e.printStackTrace();
            }

            if (operationType == SipTypes.OperationType.MANUAL) {
              // 180 is the SIP "Ringing" provisional response.
              NativeInterface.sipManagerCallAnswerWithResponseCodeCustom(callId, 180, "");

              // Will vibrate only for the first incoming call
              int totalValidCalls =
                  currentSipStatus.getCallStatus().getBusyCallCountWithoutFilteredCalls();
              // Vibration starts only while at most one valid busy call is counted, so further
              // incoming calls do not restart it.
              if (totalValidCalls <= 1) {
                ContactDataProvider contactDataProvider =
                    ContactAccessor.loadContactInfoByPhoneNumber(
                        currentSipStatus.getCallData(callId).getRemoteInfo().getUserId());
                vibrationTimer.start(contactDataProvider.getVibrate());
              }
            } else // auto or null
            {
              ManagedLog.i(
                  "SipService",
                  "Call OperationType is NOT manual, will not send provisional response");
            }
            break;
          case EVENT_ON_CALL_OUTGOING_PLACED:
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallOutgoingPlaced()");
            break;
          case EVENT_ON_CALL_CONNECTING:
            ManagedLog.d(
                "SipService", "[AUDIO_MONITORING] OnCallConnecting() Stopping vibration...");
            // Vibration ends as soon as a call starts connecting, not only when it disconnects.
            vibrationTimer.stop();
            ManagedLog.d(
                "SipService",
                "[AUDIO_MONITORING] OnCallConnecting() Connecting sound device if it was disconnected...");
            ServiceAudioManager.connectSoundDeviceIfRequired();
            break;
          case EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE:
            ManagedLog.d("SipService", "OnCallWasConnectedToAnsweringMachine()");
            break;
          case EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE:
            ManagedLog.d("SipService", "OnCallWasConnectedToAnnounce()");
            break;
          case EVENT_ON_CALL_DISCONNECTED:
            final int callId2 = MessagingSystem.getCallId(intent);
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallDisconnected()");

            vibrationTimer.stop();

            try {
              CallDataProvider callData = currentSipStatus.getCallStatus().getData(callId2);
              if (callData.isValid()) {
                // Save disconnected call to history
                if (AGEphoneProfile.useCallHistory()) {
                  // Conversion is requested only when a recording name exists, its duration is
                  // positive and the recorder type is PCM_WAVE. It is requested before the history
                  // entry is written.
                  if (callData.getRecordingFileName().length() > 0
                      && callData.getRecordingDuration() > 0
                      && new CurrentMediaSettings(ApplicationBase.getSettingsAccessor())
                              .getRecorderType()
                          == SipTypes.RecorderType.PCM_WAVE) {
                    ManagedLog.i(
                        "SipService",
                        "OnCallDisconnected() RecorderType was PCM_WAVE. Will convert to OGG now...");
                    NativeInterface.sipManagerSoundConvertWaveFileToOggFile(
                        callData.getRecordingFileName(), true, callData.getSipCallId());
                  }
                  CallHistoryAccessor.addToHistory(callData);
                }
              } else {
                ErrorManager.handleError(
                    ErrorManager.ErrorEventType.WARNING,
                    "SipService",
                    "Disconnected call does not have valid call data, unable to create"
                        + " history entry");
              }

              // Check the file storage size restrictions if the call was connected to the
              // answering machine
              if (callData.wasConnectedToAnsweringMachine()) {
                FileStorageSupervisor.checkSizeRestrictions();
              }
            } catch (InvalidParameterException e) {
              ErrorManager.handleError(
                  ErrorManager.ErrorEventType.ERROR,
                  "SipService",
                  "Error while creating history entry for disconnected call");
            }

            break;
          case EVENT_ON_CONFERENCE_RECORDING:
            ManagedLog.d("SipService", "onConferenceRecording()");
            break;
          case EVENT_ON_CONFERENCE_STREAMING:
            ManagedLog.d("SipService", "onConferenceStreaming()");
            break;
        }
        break;
      case PARK_SPECIFIC:
        switch (eventType) {
          case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
          case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
          case EVENT_ON_PARK_STATUS_UPDATE:
            String slotIdentifier;
            try {
              // This parameter may be missing
              slotIdentifier = MessagingSystem.getString(intent, "parkSlotId");
            } catch (InvalidParameterException e) {
              ErrorManager.handleError(
                  ErrorManager.ErrorEventType.ERROR,
                  "SipService",
                  "handling park status update callback failed, missing parameter");
              // Returning here skips custom handlers, notification dispatch and the lastSipStatus
              // update for this event. lastSipStatus then stays one park update behind
              // currentSipStatus.
              return;
            }

            switch (eventType) {
              case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
                GlobalClassAccess.getParkManager()
                    .onSipParkSlotMonitoringStarted(
                        slotIdentifier, currentSipStatus.getParkStatus());
                break;
              case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
                GlobalClassAccess.getParkManager()
                    .onSipParkSlotMonitoringStopped(
                        slotIdentifier, currentSipStatus.getParkStatus());
                break;
              case EVENT_ON_PARK_STATUS_UPDATE:
                GlobalClassAccess.getParkManager()
                    .onSipParkStatusUpdate(slotIdentifier, currentSipStatus.getParkStatus());
                break;
            }
            break;
        }
        break;
    }

    // Custom event handlers may cancel a ServiceEventIntent before it gets dispatched.
    boolean cancelEvent = false;
    // Only ServiceEventIntents can be cancelled. Any other intent always reaches
    // NotificationManager.
    if (!customEventHandlerCollection.isEmpty()) {
      if (ServiceEventIntent.isServiceEventIntent(intent)) {
        ServiceEventIntent eventIntent = new ServiceEventIntent(intent);
        if (customEventHandlerCollection.informListeners(eventIntent)) {
          ManagedLog.i("SipService", "handleEventByInstance() event was cancelled by custom event handlers");
          cancelEvent = true;
        }
      }
    }
    if (!cancelEvent) {
      NotificationManager.handleEvent(intent, this, cancelDispatch);
    } else {
      ManagedLog.i("SipService", "handleEventByInstance() event was cancelled");
    }

    // lastSipStatus is brought up to date only after dispatch. Moving this before the dispatch
    // would give listeners identical current and last states.
    if (eventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION) {
      switch (eventGroup) {
        case ACCOUNT_SPECIFIC:
          lastSipStatus.updateAccountStatus(intent);
          break;
        case CALL_SPECIFIC:
          lastSipStatus.updateCallStatus(intent);
          break;
        case PARK_SPECIFIC:
          lastSipStatus.updateParkStatus(intent);
          break;
      }
    }

    // Registration and unregister callbacks run last, after both status snapshots include the
    // event.
    if (eventType == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL) {
      ManagedLog.i(
          "SipService",
          "Service received "
              + MessagingTypes.eventTypeToActionString(
                  MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL));
      onAccountRegistrationSuccessful(intent);
    } else if (eventType
        == MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER) {
      ManagedLog.i(
          "SipService",
          "Service received "
              + MessagingTypes.eventTypeToActionString(
                  MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER));
      onAccountUnregister(intent);
    }
  }

  @Override
  public SipStatus getCurrentSipStatus() {
    return currentSipStatus;
  }

  @Override
  public SipStatus getLastSipStatus() {
    return lastSipStatus;
  }

  @Override
  public SipServiceState getSipServiceState() {
    return sipServiceState;
  }

  /**
   * Checks a set of values which determine whether an incoming call should be rejected automatically
   * (busy) or not.
   *
   * @param busyCallCount Value obtained using CallStatus.getBusyCallCountWithoutFilteredCalls()
   * @param legacyCallIsActive Value obtained from LegacyCallHandler.isLegacyCallActive()
   * @return True if the incoming call should be immediately rejected with a busy signaling
   */
  public static boolean shouldRejectIncomingCallBecauseBusy(
      int busyCallCount, boolean legacyCallIsActive) {
    // The limit is exclusive. With a maximum of 2, a count of 3 is rejected and a count of 2 is
    // not. An active legacy call rejects regardless of the count.
    return (busyCallCount > AGEphoneProfile.maximumActiveConversation() || legacyCallIsActive);
  }

  private void sipManagerRestartBecauseSettingsDidChange() {
    ManagedLog.v("SipService", "[SETTINGS_UPDATED_RESTART] Restarting because changeset id is new");

    // Request a library restart via broadcast, distributed even if the library is offline.
    ActivityCommandIntent activityCommand =
        new ActivityCommandIntent(
            MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
    // Without this flag the restart request would not be delivered while the library is offline.
    activityCommand.putExtra("distributeIntentIfLibraryIsOffline", true);

    activityCommand.putExtra("restartReason", SipManagerRestartCommandQueue.RestartReason.SETTINGS_CHANGED.name());
    sendBroadcast(activityCommand);
  }

  private void startListeningForDatabaseChanges() {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
    settingsAccessor.registerGeneralGlobalSettingChangeListener(globalSettingChangeListener);

    // The profile-specific listener is only registered for a valid profile
    ProfileUniqueIdentifier currentProfileUniqueId =
        settingsAccessor.readCurrentProfileUniqueId();
    if (currentProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
      settingsAccessor.registerProfileSpecificProfileSettingChangeListener(
          currentProfileUniqueId, profileSettingChangeListener);
    }

    settingsAccessor.registerSettingChangesFinishedListener(settingChangesFinishedHandler);
  }

  private void stopListeningForDatabaseChanges() {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

    settingsAccessor.unregisterGlobalSettingChangeListener(globalSettingChangeListener);
    // The profile listener is unregistered unconditionally, even when no valid profile caused it
    // to be registered.
    settingsAccessor.unregisterProfileSettingChangeListener(profileSettingChangeListener);
    settingsAccessor.unregisterSettingChangesFinishedListener(settingChangesFinishedHandler);
  }

  private void updateCallingRuleAndReadyMode(
      SipTypes.AutoAnswerMode readyMode, String defaultRingtoneUri) {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

    // Existing incoming rules are cleared first so repeated updates do not pile up duplicate
    // rules.
    NativeInterface.sipManagerCallingRulesClearIncomingCallingRules();

    if (!TextUtils.isEmpty(defaultRingtoneUri)) {
      // With an empty or null URI, no catch-all ringtone rule is set.
      NativeInterface.sipManagerCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
          ".*",
          defaultRingtoneUri,
          SipTypes.RingingBehavior.SYSTEM_DEFAULT);
    }

    CurrentDialingRules dialingRules = new CurrentDialingRules(settingsAccessor);

    // Rules are added in reverse order of the list.
    for (int i = dialingRules.getDialingRuleCount() - 1; i >= 0; --i) {
      CurrentDialingRules.CurrentDialingRule currentDialingRule = dialingRules.getDialingRule(i);
      String conditionRegEx = currentDialingRule.conditionToRegularExpression();

      NativeInterface.sipManagerCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
          conditionRegEx,
          currentDialingRule.getRingtoneUri(),
          SipTypes.RingingBehavior.SYSTEM_DEFAULT);

      // A rule with AutoAnswerMode.NONE only sets the ringtone and adds no auto-answer entry.
      if (currentDialingRule.getAutoAnswerMode() != SipTypes.AutoAnswerMode.NONE) {
        NativeInterface.sipManagerCallingRulesSetAutoAnswerModeForExpression(
            conditionRegEx, currentDialingRule.getAutoAnswerMode(), false);
      }
    }

    // If ready mode is enabled, enable auto answer for all incoming calls.
    if (readyMode != SipTypes.AutoAnswerMode.NONE) {
      CurrentGeneralSettings generalSettings = new CurrentGeneralSettings(settingsAccessor);

      boolean shouldAutoAnswer = false;
      // A ringing timeout of 0 passes false as the third argument. Any other timeout passes true.
      if (generalSettings.getRingingTimeoutInSeconds() != 0) {
        shouldAutoAnswer = true;
      }

      // The ready-mode catch-all is added after all dialing rules.
      NativeInterface.sipManagerCallingRulesSetAutoAnswerModeForExpression(
          ".*",
          readyMode,
          shouldAutoAnswer);
    }

    NativeInterface.sipManagerCallingRulesDump();
  }

  private void onSipManagerStartResult(Intent intent) {
    String statusMessage = intent.getStringExtra("statusMessage");
    ManagedLog.i("SipService", "onSipManagerStartResult() [LIFECYCLE] result " + statusMessage);

    // A missing status code reads as -1 and is treated as a failed start.
    int startResultCode = intent.getIntExtra("statusCode", -1);

    // The queue is told every result, failures included, before any branching on the code.
    restartCommandQueue.onSipManagerStartResult(startResultCode);

    if (startResultCode != 0) {
      ManagedLog.e(
          "SipService",
          "onSipManagerStartResult() [LIFECYCLE] Could not start SipManager. Result code: "
              + startResultCode);

      // 70013: EINVALIDOP, the SipManager is already running
      if (startResultCode == 70013) {
        ManagedLog.i(
            "SipService",
            "onSipManagerStartResult() result was EINVALIDOP (already running -> nothing to do)");
      } else {
        // Every nonzero code except 70013 is handled as a start error.
        onSipManagerStartError(false);
      }
    } else {
      // Start the wakelock and the wifilock if enabled and restart the keep alive only if sip
      // manager fully started
      ManagedLog.i(
          "SipService",
          "[WAKELOCK] onSipManagerStartResult() Starting background Wakelock and Wifilock if required...");
      // Wakelock, wifilock and keep-alive are started only on result code 0.
      startPermanentWakelock();
      startPermanentWifilock();
      startOsTimerBasedKeepAliveIfAvailable();

      ManagedLog.i("SipService", "onSipManagerStartResult() [LIFECYCLE] Done!");
    }
  }
}
