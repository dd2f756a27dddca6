package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AlarmManagerBasedTimer;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkProfileInteraction;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.WakelockForCriticalOperation;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sip service implementation.
 */
public class SipService extends Service
                        implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface {

    private ServiceConnectivityManager serviceConnectivityManager;

    private IndexedPath settingPathVolumeMicrophone; ///< setting changes to this path should result in changed volume settings
    private IndexedPath settingPathVolumeSpeaker; ///< setting changes to this path should result in changed volume settings

    /**
     * This stays -1 until an account id is assigned.
     */
    protected int sipAccountId = -1;

    // map account (by id) to timer for reregistration
    private Map<Integer, AlarmManagerBasedTimer> timerForAccountReregister = new ConcurrentHashMap<Integer, AlarmManagerBasedTimer>();

    // Method to create the timer to start a reregistration with a specific trigger time
    private void setTimerForAccountReregister(final int accountId, int triggerInSec)
    {
        ManagedLog.i("SipService","setTimerForAccountReregister() [WAKELOCK] accountId:%s, triggerInSec:%s", accountId ,triggerInSec);
        // check if timer for specified account id already exists
        AlarmManagerBasedTimer alarmManagerTimer = timerForAccountReregister.get(accountId);
        // Cancelling first keeps at most one pending reregister alarm per account. A call with
        // triggerInSec of zero or less only cancels; it schedules nothing.
        if(alarmManagerTimer != null)
        {
            // cancel existing timer
            ManagedLog.i("SipService","setTimerForAccountReregister() [WAKELOCK] Cancel old timer.");
            alarmManagerTimer.cancel();
        }

        // create unique wakelock name for specified account id
        final String wakelockForAccountReregister = String.format("WakeLockForAccountReregister@%s", accountId);
        // if triggered in seconds set timeout receiver for account reregister
        if (triggerInSec > 0) {
            // calculate ms for next register
            int nextTriggerInMilliSeconds = triggerInSec * 1000; //time in milliseconds
            // The timer name carries the account id, so each account has its own alarm. For
            // example, triggerInSec 30 fires at the current wall-clock time plus 30000 ms.
            // triggerInSec must stay below 2147484 so the millisecond product still fits in an
            // int.
            alarmManagerTimer = AlarmManagerBasedTimer.setTimer("AccountReregister"+accountId, System.currentTimeMillis() + nextTriggerInMilliSeconds, new AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener() {
                @Override
                public void onTimeoutByAlarmManagerBasedTimer() {
                    // The wakelock is taken before the native keep-alive call so that the device
                    // stays awake while that call runs. If the wakelock cannot be created, the
                    // keep-alive is still sent.
                    startWakelockForAccountReregister(wakelockForAccountReregister);
                    // triggerInSec is captured from the call that scheduled this alarm. The native
                    // layer receives the same interval that was used to schedule it.
                    NativeInterface.sipManagerAccountSendKeepAliveForAllAccountsIfTimeout(triggerInSec);
                }
            });
            // save timer with account id key for later identification
            timerForAccountReregister.put(accountId, alarmManagerTimer);
        }
        // Any wakelock held under this account's name is released whenever the timer is
        // rescheduled or only cancelled. The timeout callback is the one that acquires it again.
        WakelockForCriticalOperation.releaseAndDestroyWakelock(wakelockForAccountReregister);
    }

    // Method to create and start wakelock to do sip reregister
    private void startWakelockForAccountReregister(final String wakelockName)
    {
        try
        {
            WakelockForCriticalOperation wakelock = WakelockForCriticalOperation
                                                    .createWakelockForCriticalOperation(wakelockName);
            // if wakelock could be acquired
            // release wakelock after 60ms
            wakelock.acquire();
            // The release is posted to the main looper, so it runs even when the alarm callback
            // arrives on a thread without a looper of its own.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    WakelockForCriticalOperation.releaseAndDestroyWakelock(wakelockName);
                }
            }, 60);
        } catch (WakelockForCriticalOperation.WakelockAlreadyExistsException e)
        {
            // This is reached when a wakelock with the same name still exists, for example when
            // the previous 60 ms release has not run yet. The keep-alive still goes ahead without
            // a new wakelock.
            ManagedLog.w("SipService","startWakelockForAccountReregister() [WAKELOCK] Failed to wakelock acquire for account reregistration.");
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // SipServiceInterface Implementation
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isValid()
    {
        // This implementation always reports itself as valid.
        return true;
    }

    @Override
    public void handleMockFunctionData(List<Pair<String,Object[]>> dataSet)
    {
        // nothing to do
    }

    @Override
    public SipService getService()
    {
        return this;
    }

    public int getSipAccountId()
    {
        return sipAccountId ;
    }

    @Override
    public void onGlobalAccessActivation()
    {
        // nothing to do
    }

    @Override
    public void onGlobalAccessDeactivation()
    {
        // nothing to do
    }

    @Override
    public void addCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler)
    {
        customEventHandlerCollection.addListener(customIntentHandler);
    }

    @Override
    public void removeCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler) {
        customEventHandlerCollection.removeListener(customIntentHandler);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Startup attempts
    ////////////////////////////////////////////////////////////////////////////

    private void addStartupAttempt() {
        ManagedLog.vTagged("SipService", "StartupAttemptLimit", "adding startup attempt...");
        SharedPreferences sharedPreferences = getSharedPreferences("SipService", DeviceInfo.getModeForSharedPreferences());
        // A missing entry counts as 0 attempts.
        int startupAttempt = sharedPreferences.getInt("StartupAttempt", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit() writes synchronously, so the incremented count is persisted before startup
        // continues. It stays stored even if the process dies shortly afterwards.
        editor.putInt("StartupAttempt", startupAttempt + 1);
        editor.commit();
    }

    private void clearStartupAttempts()
    {
        SipService.clearStartupAttempts(this);
    }

    /**
     * Static so the counter can be reset with any context, even when no service instance exists.
     */
    public static void clearStartupAttempts(Context context) {
        ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] clearStartupAttempts() Clearing startup attempts...");
        int sharedPreferencesMode = DeviceInfo.getModeForSharedPreferences();
        // Without a context the stored count is left unchanged; only an error is logged.
        if (context == null) {
            ManagedLog.e("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] clearStartupAttempts() No valid context.");
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SipService", sharedPreferencesMode);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("StartupAttempt", 0);
            editor.commit();
        }
    }

    private boolean didStartupAttemptsExceedLimit()
    {
        return SipService.didStartupAttemptsExceedLimit(this);
    }

    public static boolean didStartupAttemptsExceedLimit(Context context) {
        int sharedPreferencesMode = DeviceInfo.getModeForSharedPreferences();
        if (context == null) {
            ManagedLog.e("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] didStartupAttemptsExceedLimit() No valid context.");
            // Without a context nothing can be read, so the limit is reported as not exceeded.
            return false;
        }

        // With a limit of 1, the limit counts as exceeded only at 2 or more recorded attempts. A
        // count of 0 or 1 passes.
        final int LIMIT_FOR_STARTUP_ATTEMPTS = 1;

        SharedPreferences sharedPreferences = context.getSharedPreferences("SipService", sharedPreferencesMode);
        int startupAttempts = sharedPreferences.getInt("StartupAttempt", 0);
        boolean didExceedLimit = startupAttempts > LIMIT_FOR_STARTUP_ATTEMPTS;
        ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] didStartupAttemptsExceedLimit() startupAttempts = " + startupAttempts
                                   + ", limit = " + LIMIT_FOR_STARTUP_ATTEMPTS + ", didExceedLimit = " + didExceedLimit);
        return didExceedLimit;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Verifying command execution (for commands requiring restart of service if unanswered)
    ////////////////////////////////////////////////////////////////////////////

    private class UnansweredCommandHandler implements Runnable {
        private static final long MAXIMUM_ANSWER_DELAY_IN_MS = 10 * 1000;

        // key = commandType, value = list of creation times (as ms) of commands
        private Map<MessagingTypes.CommandType, LinkedList<Long>> mappingUnansweredCommandToCreationTime = new HashMap<MessagingTypes.CommandType, LinkedList<Long>>();
        /**
         * Handler() binds to the looper of the thread that constructs this object. run() therefore
         * executes on that thread.
         */
        private Handler handler = new Handler();

        /**
         * This drops all pending timestamps and every queued check without treating any of them as
         * unanswered.
         */
        public void disposeUnansweredCommands() {
            mappingUnansweredCommandToCreationTime.clear();
            handler.removeCallbacks(this);
        }

        public void startCommandMonitoringIfApplicable(ActivityCommandIntent commandIntent) {
            MessagingTypes.CommandType commandType = commandIntent.getCommandType();

            // Only the five hangup, redirect and reject commands below are tracked. Any other
            // command never adds a timestamp and never schedules a check.
            if (!isCommandTypeMonitored(commandType))
                return;

            LinkedList<Long> commandList = mappingUnansweredCommandToCreationTime.get(commandType);
            if (commandList == null) {
                commandList = new LinkedList<Long>();
                mappingUnansweredCommandToCreationTime.put(commandType, commandList);
            }

            long currentTime = System.currentTimeMillis();
            commandList.addLast(currentTime);

            ManagedLog.v("SipService", "[COMMAND_MONITORING] starting to monitor confirmation of command (%s)", commandType.toString());

            // Every monitored command adds one delayed check of its own. Several commands in quick
            // succession therefore queue several runs.
            handler.postDelayed(this, MAXIMUM_ANSWER_DELAY_IN_MS);
        }

        public void handleAnsweredCommand(Intent incomingEventIntent) {
            MessagingTypes.EventType eventType = (MessagingTypes.EventType) incomingEventIntent.getSerializableExtra("eventType");
            MessagingTypes.CommandType commandType = retrieveCommandTypeForCommandResultEvent(eventType);
            if (commandType == null) {
                ManagedLog.w("SipService", "[COMMAND_MONITORING] we received an event as command confirmation that is not handled by us (eventType: %s)", String.valueOf(eventType));
                return;
            }
            // retrieveCommandTypeForCommandResultEvent maps many result events, but only the
            // monitored types get past this check.
            if (!isCommandTypeMonitored(commandType))
                return;

            LinkedList<Long> commandList = mappingUnansweredCommandToCreationTime.get(commandType);
            if (commandList == null) {
                ManagedLog.w("SipService", "[COMMAND_MONITORING] we received an event as command confirmation which was not added before (eventType: %s, commandType:%s)", eventType.toString(),
                                                                   commandType.toString());
                return;
            }

            ManagedLog.v("SipService",
                    "[COMMAND_MONITORING] monitored command confirmation received (eventType: %s, commandType:%s)", eventType.toString(), commandType.toString());
            // Confirmations remove the oldest timestamp first, so answers are matched to commands
            // in the order the commands were sent. An emptied list stays in the map.
            Long removedCreationTime = commandList.poll();
            if (removedCreationTime == null)
                ManagedLog.w("SipService", "[COMMAND_MONITORING] the list was empty");
        }

        @Override
        public void run() {
            ManagedLog.v("SipService", "[COMMAND_MONITORING] checking for missing command confirmations...");
            long currentTime = System.currentTimeMillis();

            for (Map.Entry<MessagingTypes.CommandType, LinkedList<Long>> commandEntry : mappingUnansweredCommandToCreationTime.entrySet()) {
                for (long creationTime : commandEntry.getValue()) {
                    // A command counts as unanswered once it has been pending for 10 s or more.
                    // Each monitored command posts its own check, so a later check also finds
                    // older entries that are still waiting.
                    if (currentTime - creationTime >= MAXIMUM_ANSWER_DELAY_IN_MS) {
                        ManagedLog.w("SipService", "[COMMAND_MONITORING] command %s was not confirmed!", commandEntry.getKey().toString());
                        // The return right after this remove is what stops the loops from
                        // continuing over the map it has just changed. Only the first overdue
                        // command found is reported.
                        mappingUnansweredCommandToCreationTime.remove(commandEntry.getKey());
                        handleUnansweredCommand();
                        return;
                    }
                }
            }

            ManagedLog.vTagged("SipService", "COMMAND_MONITORING", "... everything is ok");
        }

        private boolean isCommandTypeMonitored(MessagingTypes.CommandType commandType) {
            switch(commandType) {
                case COMMAND_SIP_MANAGER_CALL_HANGUP:
                case COMMAND_SIP_MANAGER_CALL_HANGUP_ALL:
                case COMMAND_SIP_MANAGER_CALL_REDIRECT:
                case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY:
                case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE:
                    return true;
                default:
                    return false;
            }
        }

        private MessagingTypes.CommandType retrieveCommandTypeForCommandResultEvent(MessagingTypes.EventType eventType) {
            switch (eventType) {
                case EVENT_CMD_ON_START_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_START;
                case EVENT_CMD_ON_STOP_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_STOP;
                case EVENT_CMD_ON_RESTART_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART;

                case EVENT_CMD_ON_ACCOUNT_ADD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ACCOUNT_ADD;

                case EVENT_CMD_ON_CALL_DIAL_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_DIAL;
                case EVENT_CMD_ON_CALL_HANGUP_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP;
                case EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP_ALL;
                case EVENT_CMD_ON_CALL_REDIRECT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REDIRECT;
                case EVENT_CMD_ON_CALL_SEND_DTMF_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_SEND_DTMF;
                case EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK;
                case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY;
                case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE;
                case EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM;
                case EVENT_CMD_ON_CALL_IGNORE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_IGNORE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR;
                case EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT;

                case EVENT_CMD_ON_CALL_HOLD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD;
                case EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT;
                case EVENT_CMD_ON_CALL_UNHOLD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_UNHOLD;
                case EVENT_CMD_ON_CALL_TRANSFER_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_TRANSFER;
                case EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER;

                case EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT;
                case EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT;
                case EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX;
                case EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX;
                case EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS;

                case EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME;
                case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE;
                case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE;
                case EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE;

                default:
                    return null;
            }
        }

        private void handleUnansweredCommand() {
            ManagedLog.w("SipService", "[COMMAND_MONITORING] [TIMEOUT] Restarting service by killing process.");
            // ensure we do not call this again
            handler.removeCallbacks(this);
            mappingUnansweredCommandToCreationTime.clear();
            // Once the process is killed, no monitoring state survives. The clear and
            // removeCallbacks above only stop a check that is still queued from running in the
            // meantime.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Setting handling
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handler class called by settings accessor for finished setting changes.
     * <p/>
     * Executes the corresponding action handling at the end of the transactions.
     */
    private class SettingChangesFinishedHandler implements SettingsAccessor.SettingChangesFinishedListener {

        private boolean restartLibraryOnSettingChangesFinished = false;
        private boolean resetVolumesOnSettingChangesFinished = false;

        @Override
        public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter shouldRemainRegistered)
        {
            // The listener always asks to stay registered, so it handles every later settings
            // transaction too.
            shouldRemainRegistered.set(true);

            if(restartLibraryOnSettingChangesFinished)
            {
                // Without a connectivity manager the network preference is not updated, but the
                // sip manager is still restarted.
                if (serviceConnectivityManager != null) {
                    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                    CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(settingsAccessor);

                    CurrentNetworkSettings.PreferredNetworkDescription networkPreferences;
                    // The stored preferred network only applies when the current profile locks
                    // usage outside it. Otherwise any network is allowed.
                    if (NetworkProfileInteraction.isCurrentProfileLockingUsageOutsidePreferredNetwork()) {
                        networkPreferences = currentNetworkSettings.getPreferredNetworkDescription();
                    } else {
                        networkPreferences = CurrentNetworkSettings.PreferredNetworkDescription.ANY;
                    }

                    // The network preference is updated before the restart below, so the restarted
                    // sip manager runs under the new preference.
                    serviceConnectivityManager.updatePreferredNetworkDescription(networkPreferences, true);
                }

                // restart the sip manager
                sipManagerRestartBecauseSettingsDidChange();

                // The flag is reset after handling, so the next transaction restarts only if a
                // setting sets it again.
                restartLibraryOnSettingChangesFinished = false;
            }


            if (resetVolumesOnSettingChangesFinished) {
                // The flag is cleared before the settings are read. A failed read is therefore not
                // retried on the next transaction.
                resetVolumesOnSettingChangesFinished = false;

                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

                try {
                    float microphoneVolume = settingsAccessor.readGlobalFloatValue(settingPathVolumeMicrophone);
                    float speakerVolume = settingsAccessor.readGlobalFloatValue(settingPathVolumeSpeaker);

                    sipManagerSoundSetAndApplyVolume(microphoneVolume, speakerVolume, "");

                } catch (Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", e);
                }
            }

        }

    }


}
