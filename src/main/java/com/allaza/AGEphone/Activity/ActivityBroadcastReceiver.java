/*
 * Receives broadcasts from the SIP service and the operating system on the activity side and
 * routes each one to the part of the app that reacts to it. createIntentFilter lists the actions
 * to register for. onReceive sorts each intent three ways: in-app messages, service events and
 * other intents. A service event first goes to the registered custom handlers, which may stop it;
 * otherwise it updates the activity-side SIP status, is dispatched by event type to the call,
 * conversation, park and account managers or the user interface, and is then passed to the passive
 * callbacks. The listener and both handler collections are static, so they are shared by every
 * receiver instance; initialize should run before use and dispose at the end.
 */
package com.allaza.AGEphone.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.SipParkStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.GeneralAudioErrorDialog;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.InAppMessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.LegacyCallHandler;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphoneLibraryBase.R;

import java.security.InvalidParameterException;

/*
* class that receives events from SipService
*/
public class ActivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Tag passed to every log call, error report and interaction monitoring entry of this class,
     * so its messages can be filtered as one group.
     */
    private static final String LOG_TAG = "ActivityBroadcastReceiver";

    /**
     * Builds a new filter on each call that holds exactly the actions this receiver is registered
     * for. An event type only reaches handleServiceEventIntent if its action string is added here.
     * A new case in that switch therefore needs a matching addAction line here as well, or the
     * event is never delivered to this receiver.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter serviceBroadcastReceiverIntentFilter = new IntentFilter();
        // In-app messages use their own action and skip service event parsing entirely; onReceive
        // checks for this action first.
        serviceBroadcastReceiverIntentFilter.addAction(InAppMessagingSystem.INTENT_ACTION_MESSAGE);
        // Each service event type is turned into its action string by eventTypeToActionString, and
        // the filter matches on that string. The same mapping on the sending side is what makes
        // the two ends agree.
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_DIAL_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_REDIRECT_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_IGNORE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HOLD_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_UNHOLD_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_TRANSFER_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_PARK_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT));
        // Account, call, ZRTP, conference and park notifications follow the command results. Only
        // the ones whose category is SIP_NOTIFICATION update the activity SIP status before
        // dispatch.
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_PENDING));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_ERROR));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_INCOMING));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_OUTGOING_PLACED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_CONNECTING));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_ESTABLISHED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_HOLD));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_REPLACED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ZRTP_PROTOCOL_EVENT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ZRTP_SECURITY_EVENT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CONFERENCE_RECORDING));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CONFERENCE_STREAMING));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STARTED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STOPPED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PARK_STATUS_UPDATE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_LOG_MESSAGE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_ERROR));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_IP_ADDRESS_CHANGED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_SIP_MANAGER_START_FINISHED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_SOUND_PLAY_RINGTONE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_SOUND_STOP_RINGTONE));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_RESTART_RESULT));
        // These two actions are not service events. ServiceEventIntent.isServiceEventIntent
        // rejects them, so onReceive sends them to handleNonServiceIntent instead of the event
        // switch.
        serviceBroadcastReceiverIntentFilter.addAction(AGEphone.ACTION_CUSTOM_START_ACTIVITY);
        serviceBroadcastReceiverIntentFilter.addAction(AGEphone.ACTION_CUSTOM_EXIT_ACTIVITY);
        return serviceBroadcastReceiverIntentFilter;
    }

    /**
     * Brackets each intent with an InteractionMonitoring entry and exit whose source tells service
     * events apart from OS intents. Service events go first to the custom handlers, then, unless
     * one of them stopped distribution, to the built-in handling and finally to the passive
     * callbacks. The order matters: callbacks run after the activity SIP status has been updated
     * for the same event.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before anything else and left through an early return with its own entry and
        // exit pair. In-app messages therefore never reach the custom handlers, the event switch
        // or the passive callbacks.
        if (InAppMessagingSystem.INTENT_ACTION_MESSAGE.equals(intent.getAction())){
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.SERVICE, "Received in app message intent");
            InAppMessagingSystem.receiveMessage(intent);
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.SERVICE);
            return;
        }
        // Stays null for OS intents. It is only used inside branches that repeat
        // isServiceEventIntent on the same intent, so those branches always see the constructed
        // wrapper and never the null.
        ServiceEventIntent serviceEventIntent = null;
        if (ServiceEventIntent.isServiceEventIntent(intent)){
            serviceEventIntent = new ServiceEventIntent(intent);
            // The event type is written into the entry text so that monitoring shows which service
            // event was being handled when something goes wrong inside it.
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.SERVICE,
                                                   "Received service event (%s)", String.valueOf(serviceEventIntent.getEventType()));
        }
        else {
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Received intent");
        }
        // is service event listener
        if (ServiceEventIntent.isServiceEventIntent(intent)){
            // When informListeners reports true, distribution ends here: neither the built-in
            // handling nor the passive callbacks see the event, and only a warning is logged. The
            // custom handlers also run before the main activity validity check, so they see events
            // even while the activity is not valid.
            if (customIntentHandlerCollection.informListeners(serviceEventIntent)){
                // The action is wrapped in parentheses when present and replaced by an empty
                // string when null, so the warning never prints the text null.
                ManagedLog.w(LOG_TAG, "Intent %s distribution was stopped by custom service event handler",
                             intent.getAction() != null ? ("("+intent.getAction()+")") : "");
            }
            else {
                // Built-in handling runs before the passive callbacks. This holds even when it
                // returns early for an invalid activity or a status update failure, because the
                // callbacks below are still informed in those cases.
                handleServiceEventIntent(context, serviceEventIntent);
                // The adapter for this collection always returns false, so every registered
                // callback is informed and none can cut the chain short.
                intentCallbackCollection.informListeners(serviceEventIntent);
            }
        }
        else
        {
            // Any intent that is neither an in-app message nor a service event, including the
            // custom start and exit actions, ends up here.
            handleNonServiceIntent(context, intent);
        }
        // The exit source must match the entry source. Calling isServiceEventIntent again on the
        // same intent gives the same answer as at entry, so the pair always matches.
        if (ServiceEventIntent.isServiceEventIntent(intent)){
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.SERVICE);
        }
        else {
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        }
    }
    /**
     * Handles the custom start and exit actions and the external shutdown request. It calls
     * action.equals directly, so the intent must carry an action when it gets here.
     */
    private void handleNonServiceIntent(Context context, Intent intent) {
        String action = intent.getAction();
        // Opens a tab and sub view named in the extras. Any InvalidParameterException raised in
        // the outer try, for example by getInt when subViewToShow is missing, ends the branch
        // silently with no view opened and nothing logged.
        if (action.equals(AGEphone.ACTION_CUSTOM_START_ACTIVITY)) {
            try {
                CustomTabHost.TabType tabToShow;
                try {
                    // Any exception while resolving the tab name is reported as an error, and the
                    // dial pad is used instead. An invalid tab therefore still opens a view, while
                    // a missing sub view does not.
                    tabToShow = CustomTabHost.TabType.safeValueOf(intent.getStringExtra("tabToShow"));
                } catch (Exception e) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid tab to show is used");
                    tabToShow = CustomTabHost.TabType.DIALPAD;
                }
                int subViewToShow = MessagingSystem.getInt(intent, "subViewToShow");
                UserInterface.openView(tabToShow, subViewToShow);
            } catch (InvalidParameterException e) {
            }
        } else if (action.equals(ThirdPartyInterface.INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST)) {
            // activityOnly defaults to false when the extra is absent and is passed straight to
            // exit along with the forced flag.
            boolean activityOnly = intent.getBooleanExtra("activityOnly", false);
            ManagedLog.v(LOG_TAG, "Received external shutdown request intent (activityOnly = %s)", activityOnly);
            GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
            // Acts only when the main activity is valid. For an ordered broadcast, setResultCode
            // and abortBroadcast give result code 0 back to the sender and keep lower priority
            // receivers from getting the request. When the activity is not running, the broadcast
            // is left untouched and only a debug line is logged.
            if (mainActivity.isValid()) {
                ManagedLog.i(LOG_TAG, "Activity is running, will shut down and abort the broadcast");
                mainActivity.exit(true, activityOnly);
                setResultCode(0);
                abortBroadcast();
            } else {
                ManagedLog.d(LOG_TAG, "Activity is not running");
            }
        } else if (action.equals(AGEphone.ACTION_CUSTOM_EXIT_ACTIVITY)) {
            ManagedLog.d(LOG_TAG, "Received exit intent.");
            boolean activityOnly = intent.getBooleanExtra("activityOnly", false);
            GlobalClassAccess.getMainActivity().exit(true, activityOnly);
        } else {
            // Unknown actions are logged as a warning and otherwise ignored.
            ManagedLog.w(LOG_TAG, String.format("Received non service intent (%s)!", intent.getAction()));
        }
    }
    /**
     * Runs in three steps whose order matters. First it checks that the main activity is valid.
     * Then, for SIP notifications, it updates the activity SIP status from the intent. Last it
     * dispatches on the event type. Handlers such as onCallIncoming and onParkUpdate read that
     * status, so they depend on the update having run first for their event.
     */
    private void handleServiceEventIntent(Context context, ServiceEventIntent serviceEventIntent) {
        MessagingTypes.EventType messagingEventType = serviceEventIntent.getEventType();
        MessagingTypes.EventGroup messagingEventGroup = serviceEventIntent.getEventGroup();
        MessagingTypes.EventCategory messagingEventCategory = serviceEventIntent.getEventCategory();
        // Logs the whole intent before any check, so events dropped by the checks below still
        // appear in the log.
        ManagedLog.logIntent(LOG_TAG, "handleServiceEventIntent()", serviceEventIntent);
        // sanity check
        if (!GlobalClassAccess.getMainActivity().isValid()){
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "MainActivity is not valid.");
            return;
        }
        // update the activity side sip status before the event is dispatched
        if (messagingEventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION){
            switch (messagingEventGroup) {
                case ACCOUNT_SPECIFIC:
                    try {
                        GlobalClassAccess.getMainActivity().getActivitySipStatus().updateAccountStatus(serviceEventIntent);
                    } catch (InvalidParameterException e) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling sip service event failed, unable to recover sip account status from intent");
                        return;
                    }
                    break;
                case CALL_SPECIFIC:
                    try {
                        GlobalClassAccess.getMainActivity().getActivitySipStatus().updateCallStatus(serviceEventIntent);
                    } catch (InvalidParameterException e) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling sip service event failed, unable to recover sip call status from intent");
                        return;
                    }
                    break;
                case PARK_SPECIFIC:
                    try {
                        GlobalClassAccess.getMainActivity().getActivitySipStatus().updateParkStatus(serviceEventIntent);
                    } catch (InvalidParameterException e) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling sip service event failed, unable to recover sip park status from intent");
                        return;
                    }
                    break;
                // Groups other than account, call and park leave the activity SIP status unchanged
                // but are still dispatched below.
                default:
                    break;
            }
        }
        // Every event type the receiver registers for must appear here. Any type without a case
        // falls to the default branch and throws a RuntimeException named after the type, which
        // leaves onReceive before the passive callbacks and the interaction exit run.
        switch (messagingEventType) {
        case EVENT_CMD_ON_CALL_DIAL_RESULT:
            onCallDialResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_SEND_DTMF_RESULT:
            onCallSendDTMFResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_HOLD_RESULT:
            onCallHoldResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_UNHOLD_RESULT:
            onCallUnholdResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_HANGUP_RESULT:
            onCallHangupResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT:
            onCallHangupAllResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_REDIRECT_RESULT:
            onCallRedirectResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT:
            onCallAcceptWithResponseCodeOkResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT:
            onCallRejectWithResponseCodeBusyResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT:
            onCallRejectWithResponseCodeDeclineResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT:
            onCallAnswerWithResponseCodeCustomResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_IGNORE_RESULT:
            onCallIgnoreResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT:
            onCallConnectToAnsweringMachine(serviceEventIntent);
            break;
        case EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT:
            onCallConnectToAnnounceResult(serviceEventIntent);
            break;
        // These command results and account notifications get no built-in handling beyond the
        // intent log and the status update above. Custom handlers and passive callbacks can still
        // act on them.
        case EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT:
        case EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT:
        case EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT:
        case EVENT_CMD_ON_CALL_TRANSFER_RESULT:
        case EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT:
        case EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT:
        case EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT:
        case EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT:
        case EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT:
        case EVENT_CMD_ON_PARK_SLOT_PARK_RESULT:
        case EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT:
        case EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT:
        case EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT:
        case EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT:
        case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
        case EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT:
        case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
        case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
        case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
        case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
        case EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT:
        case EVENT_ON_ACCOUNT_REGISTRATION_PENDING:
        case EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL:
        case EVENT_ON_ACCOUNT_UNREGISTER:
            break;
        // The id and name arrays are paired by index, so the names array must be at least as long
        // as the ids array. For example, ids {3, 7} with names {"a", "b"} log two lines, one per
        // pair. A missing array only prints a stack trace and nothing else happens.
        case EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT:
            try {
                int[] zrtpEnrolledPbxIds = MessagingSystem.getIntArray(serviceEventIntent, "zrtpEnrolledPbxIds");
                String[] zrtpEnrolledPbxNames = MessagingSystem.getStringArray(serviceEventIntent, "zrtpEnrolledPbxNames");
                for (int i = 0; i < zrtpEnrolledPbxIds.length; i++)
                    ManagedLog.d(LOG_TAG, "Enrolled PBX: id = " + zrtpEnrolledPbxIds[i] + ", name = " + zrtpEnrolledPbxNames[i]);
            } catch (InvalidParameterException e) {
                e.printStackTrace();
            }
            break;
        case EVENT_ON_CALL_INCOMING:
            onCallIncoming(serviceEventIntent);
            break;
        case EVENT_ON_CALL_OUTGOING_PLACED:
            onCallOutgoingPlaced(serviceEventIntent);
            break;
        case EVENT_ON_CALL_CONNECTING:
            onCallConnecting(serviceEventIntent);
            break;
        case EVENT_ON_CALL_ESTABLISHED:
            onCallEstablished(serviceEventIntent);
            break;
        case EVENT_ON_CALL_DISCONNECTED:
            onCallDisconnected(serviceEventIntent);
            break;
        case EVENT_ON_CALL_HOLD:
            onCallHold(serviceEventIntent);
            break;
        case EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE:
            onCallHoldAllExceptComplete(serviceEventIntent);
            break;
        case EVENT_ON_CALL_REPLACED:
            onCallReplaced(serviceEventIntent);
            break;
        case EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE:
            onCallWasConnectedToAnsweringMachine(serviceEventIntent);
            break;
        case EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE:
            onCallWasConnectedToAnnounce(serviceEventIntent);
            break;
        case EVENT_ON_ZRTP_PROTOCOL_EVENT:
            onZrtpProtocolEvent(serviceEventIntent);
            break;
        case EVENT_ON_ZRTP_SECURITY_EVENT:
            onZrtpSecurityEvent(serviceEventIntent);
            break;
        case EVENT_ON_CONFERENCE_RECORDING:
            onConferenceRecording(serviceEventIntent);
            break;
        case EVENT_ON_CONFERENCE_STREAMING:
            onConferenceStreaming(serviceEventIntent);
            break;
        // All three park events share one handler, which is given the event type so it can choose
        // the matching park manager call.
        case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
        case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
        case EVENT_ON_PARK_STATUS_UPDATE:
            onParkUpdate(serviceEventIntent, messagingEventType);
            break;
        case EVENT_ON_LOG_MESSAGE:
            onLogMessage(serviceEventIntent);
            break;
        case EVENT_ON_ERROR:
            onError(context, serviceEventIntent);
            break;
        case EVENT_ON_READY_STATUS_CHANGED:
            onReadyStatusChanged(serviceEventIntent);
            break;
        case EVENT_ON_IP_ADDRESS_CHANGED:
            onIpAddressChanged(serviceEventIntent);
            break;
        // Wave file status changes and the recorder start are accepted with no built-in action.
        // Listing them here keeps them out of the throwing default branch.
        case EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED:
        case EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED:
        case EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING:
            break;
        // The end of a SIP manager start is treated as a library restart and handed to the main
        // activity.
        case EVENT_SIP_MANAGER_START_FINISHED:
            handleLibraryRestarted(serviceEventIntent);
            break;
        // Sound system events need no built-in handling here. A restart result is also a no-op,
        // while a stop result goes to the static listener.
        case EVENT_SOUND_SYSTEM_WAS_INITIALIZED:
        case EVENT_SOUND_PLAY_RINGTONE:
        case EVENT_SOUND_STOP_RINGTONE:
            break;
        case EVENT_CMD_ON_STOP_RESULT:
            onCommandStopResult(serviceEventIntent);
            break;
        case EVENT_CMD_ON_RESTART_RESULT:
            break;
        // Constructs an audio error dialog from the recorder error title and description
        // resources. The instance is not kept after this line.
        case EVENT_ON_AUDIO_RECORDER_ERROR:
            new GeneralAudioErrorDialog(R.string.audio_recorder_error_dialog_title, R.string.audio_recorder_error_dialog_general_description);
            break;
        default:
            // Reached only by an event type that the filter lets through but that has no case
            // above; it turns the gap into an exception carrying the type name.
            throw new RuntimeException(messagingEventType.toString());
        }
    }
    /**
     * The intent's contents are not read; only the fact that the start finished is passed on to
     * the main activity.
     */
    private void handleLibraryRestarted(Intent intent) {
        ManagedLog.i(LOG_TAG, "handleLibraryRestarted()");
        GlobalClassAccess.getMainActivity().handleLibraryRestarted();
    }

    /**
     * Status code 0 means success here. It is turned into a boolean for the call manager, so 0
     * gives true and any other code, such as 1, gives false. The call manager is told about every
     * result, failed or not. A missing call id or status code is reported and nothing else
     * happens.
     */
    private void onCallDialResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Call execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallDialResult: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0) {
            if (AGEphoneProfile.isDebug())
                UserInterface.getDialView().setStatusText("dialing");
        }
        GlobalClassAccess.getCallManager().onCallDialResult((statusCode == 0), callId);
    }
    // HoldAllExcept is handeled separatelly
    private void onCallHoldResult(Intent intent) {
        // Unlike dial, hold passes the raw status code to the call manager, which judges success
        // itself. Failed results are forwarded just like successful ones.
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Hold execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallHoldResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallHoldResult(callId, statusCode);
    }
    /**
     * Reads nothing from the intent. It only clears the conversation manager's hold-all-except
     * in-progress flag, which the log marks as an unlock. This is the one place in the receiver
     * that clears it.
     */
    private void onCallHoldAllExceptComplete(Intent intent) {
        ManagedLog.i(LOG_TAG, "[HOLD_ALL_EXCEPT] onCallHoldAllExceptComplete() IsHoldAllExceptInProgress = false (UNLOCKED)");
        GlobalClassAccess.getConversationManager().setIsHoldAllExceptInProgress(false);
    }
    private void onCallUnholdResult(Intent intent) {
        // Mirrors the hold result handler: the raw status code goes to the call manager whatever
        // its value.
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Unhold execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallUnholdResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallUnholdResult(callId, statusCode);
    }
    /**
     * The call manager is given only the call id, whatever the status code. The code affects
     * nothing but the debug status text.
     */
    private void onCallSendDTMFResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling SendDTMF execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallSendDTMFResult: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0) {
            if (AGEphoneProfile.isDebug())
                UserInterface.getDialView().setStatusText("dtmf sent");
        }
        GlobalClassAccess.getCallManager().onCallSendDTMFResult(callId);
    }
    /**
     * Unlike most result handlers, the call manager hears about a hang up only when the status
     * code is 0. A failed hang up is logged and goes no further.
     */
    private void onCallHangupResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling HangUp execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallHangupResult: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0) {
            if (AGEphoneProfile.isDebug())
                UserInterface.getDialView().setStatusText("call hung up");
            GlobalClassAccess.getCallManager().onCallHangupResult(callId);
        }
    }

    /**
     * Hang up all results are accepted and ignored; the per-call hang up and disconnect events
     * carry the state changes.
     */
    private void onCallHangupAllResult(Intent intent) {
    }

    /**
     * Only logs and sets the debug status text on success. The call manager is not told about
     * redirect results.
     */
    private void onCallRedirectResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling HangUp execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallRedirectResult: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0) {
            if (AGEphoneProfile.isDebug())
                UserInterface.getDialView().setStatusText("call redirected");
        }
    }

    /**
     * Decides how an incoming call is presented, using call data that the CALL_SPECIFIC status
     * update stored before dispatch. The call data for this id is read without a null check, and
     * its local URI is logged as the called address and its remote URI as the calling address.
     */
    private void onCallIncoming(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Incoming Call callback failed, missing parameter");
            return;
        }
        SipStatus activitySipStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus();
        CallDataProvider callData = activitySipStatus.getCallData(callId);
        int accountId = callData.getAccountId();
        String calledAddress = callData.getLocalInfo().getUri();
        String callingAddress = callData.getRemoteInfo().getUri();
        ManagedLog.i(LOG_TAG, "Activity: onCallIncoming: accountId: %d, callId: %d, calledAddress: %s, callingAddress: %s", accountId, callId, calledAddress, callingAddress);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("incoming call");
        boolean shouldSetCallAsActive;
        boolean shouldReportRinging;
        boolean shouldDiscardUnappliedSettings;
        // The busy check runs first and takes the legacy call flag as an input, so the legacy
        // branch runs only when the busy check declines. For example, with one existing unfiltered
        // conversation, no legacy call and no busy rejection, the last branch applies: the call is
        // not made active, but it rings and unapplied settings are discarded.
        if (SipService.shouldRejectIncomingCallBecauseBusy(activitySipStatus.getCallStatus().getBusyCallCountWithoutFilteredCalls(), LegacyCallHandler.isLegacyCallActive())){
            shouldSetCallAsActive = false;
            shouldReportRinging = false;
            shouldDiscardUnappliedSettings = false;
        }
        else if (LegacyCallHandler.isLegacyCallActive()){
            shouldSetCallAsActive = false;
            shouldReportRinging = true;
            shouldDiscardUnappliedSettings = true;
        }
        else if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 0){
            // first incoming call
            shouldSetCallAsActive = true;
            shouldReportRinging = true;
            shouldDiscardUnappliedSettings = true;
        }
        else {
            // any incoming call to be added to a sequence of existing calls
            shouldSetCallAsActive = false;
            shouldReportRinging = true;
            shouldDiscardUnappliedSettings = true;
        }
        // Unapplied settings are thrown away only while the settings tab is showing, so an
        // incoming call cannot leave half-edited settings behind the call screen.
        if (shouldDiscardUnappliedSettings && UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS) {
            ManagedLog.i(LOG_TAG, "discarding any unapplied setting changes");
            UserInterface.getSettingsView().discardSettingChanges();
        }
        // The call manager is told about every incoming call, even in the busy case, where it
        // receives false for becoming the active call.
        GlobalClassAccess.getCallManager().onCallIncoming(callId, shouldSetCallAsActive);
        // The activity is brought to the front only when the call is reported as ringing, which
        // the busy case rules out.
        if (shouldReportRinging)
            GlobalClassAccess.getMainActivity().bringToFront();
    }
    /**
     * The call manager is told first and the dial view second. This is the one handler here that
     * null-checks the dial view; when a view exists, its typed number is cleared once the call has
     * been placed.
     */
    private void onCallOutgoingPlaced(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Outgoing Call Placed callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallOutgoingPlaced: callId: %d", callId);
        GlobalClassAccess.getCallManager().onCallOutgoingPlaced(callId);
        FragmentDial.DialViewInterface dialViewInterface = UserInterface.getDialView();
        if (dialViewInterface != null) {
            if (AGEphoneProfile.isDebug())
                dialViewInterface.setStatusText("dialing");
            dialViewInterface.deleteDialNumber();
        }
    }
    /**
     * Connecting events are accepted with no action.
     */
    private void onCallConnecting(Intent intent) {
    }
    /**
     * Tells the call manager that the call is established, then updates the debug status text.
     */
    private void onCallEstablished(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Call Established callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallEstablished: callId: %d", callId);
        GlobalClassAccess.getCallManager().onCallEstablished(callId);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("call established");
    }
    /**
     * Tells the call manager first and only then reads the unfiltered conversation count, so the
     * count includes whatever that call changed. For example, when the last call ends and the
     * count is 0, the dial number is cleared.
     */
    private void onCallDisconnected(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Call Disconnected callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallDisconnected: callId: %d", callId);
        GlobalClassAccess.getCallManager().onCallDisconnected(callId);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("");
        if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() == 0)
            UserInterface.getDialView().deleteDialNumber();
    }
    /**
     * isHold tells hold from resume. For a hold, the call data's isLocalHold separates a local
     * hold from a remote one, but only for the debug text. The call manager gets the call id and
     * the flag in every case.
     */
    private void onCallHold(Intent intent) {
        int callId;
        boolean isHold;
        try {
            callId = MessagingSystem.getCallId(intent);
            isHold = MessagingSystem.getIsHold(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Hold execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallHold: callId: %d, isHold: %b", callId, isHold);
        if (isHold) {
            CallDataProvider callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(callId);
            if (callData.isLocalHold()) {
                if (AGEphoneProfile.isDebug())
                    UserInterface.getDialView().setStatusText("call put on local hold");
            }
            else {
                if (AGEphoneProfile.isDebug())
                    UserInterface.getDialView().setStatusText("call put on remote hold");
            }
        }
        else {
            if (AGEphoneProfile.isDebug())
                UserInterface.getDialView().setStatusText("call resumed from hold");
        }
        GlobalClassAccess.getCallManager().onCallHold(callId, isHold);
    }

    /**
     * Replacement carries two ids under the callIdOld and callIdNew keys rather than the usual
     * call id. Both are read before anything changes, so a missing one stops the handler before
     * the call manager is touched.
     */
    private void onCallReplaced(Intent intent) {
        int callIdOld;
        int callIdNew;
        try {
            callIdOld = MessagingSystem.getInt(intent, "callIdOld");
            callIdNew = MessagingSystem.getInt(intent, "callIdNew");
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling call replaced callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallReplaced: callIdOld: %d, callIdNew: %d", callIdOld, callIdNew);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("call replaced");
        GlobalClassAccess.getCallManager().onCallReplaced(callIdOld, callIdNew);
    }
    /**
     * Only logs and sets the debug text. The manager is told of an answering machine connection
     * through the command result handler instead.
     */
    private void onCallWasConnectedToAnsweringMachine(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Call was connected to answering machine callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallWasConnectedToAnsweringMachine: callId: %d", callId);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("call was connected to answering machine");
    }
    private void onCallWasConnectedToAnnounce(Intent intent) {
        int callId;
        try {
            callId = MessagingSystem.getCallId(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Call was connected to announce callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallWasConnectedToAnnounce: callId: %d", callId);
        if (AGEphoneProfile.isDebug())
            UserInterface.getDialView().setStatusText("call was connected to announce");
        GlobalClassAccess.getCallManager().onCallWasConnectedToAnnounce(callId);
    }

    /**
     * The raw protocol event number is mapped through ZrtpProtocolEvent.fromInt before use. If
     * getCallData yields null, or the activity is not valid, the event is only logged at debug
     * level and the conversation manager is not called.
     */
    private void onZrtpProtocolEvent(Intent intent) {
        int callId;
        ZrtpInfoProvider.ZrtpProtocolEvent zrtpProtocolEvent;
        try {
            callId = MessagingSystem.getInt(intent, "callId");
            zrtpProtocolEvent = ZrtpInfoProvider.ZrtpProtocolEvent.fromInt(MessagingSystem.getInt(intent, "zrtpProtocolEvent"));
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling zrtp protocol event callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onZrtpProtocolEvent: callId: %d, zrtpProtocolEvent: %s", callId, zrtpProtocolEvent);
        CallDataProvider callData = null;
        if (GlobalClassAccess.getMainActivity().isValid())
            callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(callId);
        if (callData != null) {
            GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
            conversationManager.handleZrtpProtocolEvent(callData, zrtpProtocolEvent);
        } else {
            ManagedLog.d(LOG_TAG, "onZrtpProtocolEvent(Intent) callData is null");
        }
    }
    /**
     * Same path as the protocol event: the number is mapped through ZrtpSecurityEvent.fromInt, and
     * the call data is looked up. Only a non-null result reaches the conversation manager's
     * security event handler.
     */
    private void onZrtpSecurityEvent(Intent intent) {
        int callId;
        ZrtpInfoProvider.ZrtpSecurityEvent zrtpSecurityEvent;
        try {
            callId = MessagingSystem.getInt(intent, "callId");
            zrtpSecurityEvent = ZrtpInfoProvider.ZrtpSecurityEvent.fromInt(MessagingSystem.getInt(intent, "zrtpSecurityEvent"));
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling zrtp protocol event callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onZrtpSecurityEvent: callId: %d, zrtpSecurityEvent: %s", callId, zrtpSecurityEvent);
        CallDataProvider callData = null;
        if (GlobalClassAccess.getMainActivity().isValid())
            callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(callId);
        if (callData != null) {
            GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
            conversationManager.handleZrtpSecurityEvent(callData, zrtpSecurityEvent);
        } else {
            ManagedLog.d(LOG_TAG, "onZrtpSecurityEvent(Intent) callData is null");
        }
    }

    /**
     * The call manager call sits inside the try, so an InvalidParameterException it throws is also
     * reported as a missing parameter. The final log line runs only when both values were read and
     * forwarded.
     */
    private void onConferenceRecording(Intent intent) {
        ManagedLog.i(LOG_TAG, "Activity: onConferenceRecording()");
        int conferenceId;
        boolean isRecording;
        try {
            conferenceId = MessagingSystem.getConferenceId(intent);
            isRecording = MessagingSystem.getIsRecording(intent);
            GlobalClassAccess.getCallManager().onConferenceRecording(conferenceId, isRecording);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling onConferenceRecording callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onConferenceRecording: conferenceId: %d, isRecording: %b", conferenceId, isRecording);
    }

    /**
     * Same layout as the recording handler: the forward to the call manager happens inside the
     * try, and the summary is logged only afterwards.
     */
    private void onConferenceStreaming(Intent intent) {
        int conferenceId;
        boolean isStreaming;
        try {
            conferenceId = MessagingSystem.getConferenceId(intent);
            isStreaming = MessagingSystem.getIsStreaming(intent);
            GlobalClassAccess.getCallManager().onConferenceStreaming(conferenceId, isStreaming);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling onConferenceStreaming callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onConferenceStreaming: conferenceId: %d, isStreaming: %b", conferenceId, isStreaming);
    }

    /**
     * Reads the slot id and the park status that the PARK_SPECIFIC update refreshed before
     * dispatch, then picks the park manager call by event type. The dispatcher passes only these
     * three types, so the default branch does nothing.
     */
    private void onParkUpdate(Intent intent, MessagingTypes.EventType eventType){
        String slotIdentifier;
        try {
            slotIdentifier = MessagingSystem.getString(intent, "parkSlotId");
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling park status update callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onParkStatusUpdate: slotIdentifier: %s", slotIdentifier);
        SipParkStatus parkStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus().getParkStatus();
        switch (eventType){
        case EVENT_ON_PARK_STATUS_UPDATE:
            GlobalClassAccess.getParkManager().onSipParkStatusUpdate(slotIdentifier, parkStatus);
            break;
        case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
            GlobalClassAccess.getParkManager().onSipParkSlotMonitoringStarted(slotIdentifier, parkStatus);
            break;
        case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
            GlobalClassAccess.getParkManager().onSipParkSlotMonitoringStopped(slotIdentifier, parkStatus);
            break;
        default:
            break;
        }
    }

    /**
     * Log message events are accepted with no action.
     */
    private void onLogMessage(Intent intent){
    }

    /**
     * Only logs the result; no manager is told about an accepted call.
     */
    private void onCallAcceptWithResponseCodeOkResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Accept call with OK execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallAcceptWithResponseCodeOkResult: callId: %d, result: %d", callId, statusCode);
    }

    /**
     * The call manager is told about the busy rejection with the call id alone, whatever the
     * status code. The code only appears in the log.
     */
    private void onCallRejectWithResponseCodeBusyResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Reject call with BUSY execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallRejectWithResponseCodeBusyResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallRejectWithResponseCodeBusyResult(callId);
    }

    /**
     * Same as the busy case: the call manager gets the call id regardless of the status code.
     */
    private void onCallRejectWithResponseCodeDeclineResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Reject call with DECLINE execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallRejectWithResponseCodeDeclineResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallRejectWithResponseCodeDeclineResult(callId);
    }

    /**
     * Forwards only the call id to the call manager. The status code is logged and otherwise
     * ignored.
     */
    private void onCallAnswerWithResponseCodeCustomResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Answer with custom response code execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallAnswerWithResponseCodeCustomResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallAnswerWithResponseCodeCustomResult(callId);
    }
    /**
     * The ignore result reaches the call manager whatever the status code.
     */
    private void onCallIgnoreResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling onCallIgnoreResult callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallIgnoreResult: callId: %d, result: %d", callId, statusCode);
        GlobalClassAccess.getCallManager().onCallIgnoreResult(callId);
    }

    /**
     * Only a status code of 0 reaches the call manager. It uses the same manager method that the
     * name of the answering machine event suggests, while the event handler itself only logs.
     */
    private void onCallConnectToAnsweringMachine(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Answer with custom response code execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallConnectToAnsweringMachine: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0)
            GlobalClassAccess.getCallManager().onCallWasConnectedToAnsweringMachine(callId);
    }

    /**
     * Only a status code of 0 is forwarded; any other code is logged and dropped.
     */
    private void onCallConnectToAnnounceResult(Intent intent) {
        int callId;
        int statusCode;
        try {
            callId = MessagingSystem.getCallId(intent);
            statusCode = MessagingSystem.getStatusCode(intent);
        } catch (InvalidParameterException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "handling Answer with custom response code execution callback failed, missing parameter");
            return;
        }
        ManagedLog.i(LOG_TAG, "Activity: onCallConnectToAnnounce: callId: %d, result: %d", callId, statusCode);
        if (statusCode == 0)
            GlobalClassAccess.getCallManager().onCallConnectToAnnounceResult(callId);
    }

    /**
     * Service error handling and the error assistant run first, then the log type and popup
     * message are read. A sound log type shows an audio error dialog with that message. Unlike the
     * other handlers, a missing parameter is rethrown as a RuntimeException, which leaves
     * onReceive before the passive callbacks and the interaction exit run.
     */
    private void onError(Context context, Intent intent) {
        ErrorManager.handleServiceError(intent);
        ErrorAssistantManager.checkErrorAndTakeOverIfApplicable(context, intent);
        try {
            ReachabilityAccessor.LogType currentErrorType = ReachabilityAccessor.LogType.fromInt(MessagingSystem.getInt(intent, "logType"));
            String errorMessage = MessagingSystem.getString(intent, "popupMessage");
            switch (currentErrorType) {
            case LOG_TYPE_SOUND:
                new GeneralAudioErrorDialog(R.string.general_audio_error_title, errorMessage);
                break;
            default:
                break;
            }
        } catch (InvalidParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing activity SIP status only logs a warning. The old ready state is read from the
     * account manager before updateReadyState replaces it, so the log shows the transition, for
     * example old to new.
     */
    private void onReadyStatusChanged(Intent intent) {
        SipStatus activitySipStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus();
        if (activitySipStatus == null) {
            ManagedLog.w(LOG_TAG, "Activity sip status was not exists");
            return;
        }
        int readyStateValue = MessagingSystem.getInt(intent, "readyState");
        boolean unlockButtonsThatCauseLibraryRestart = intent.getBooleanExtra("unlockButtonsThatCauseLibraryRestart", false);
        SipServiceState.ReadyState newAccountReadyState = SipServiceState.ReadyState.fromInt(readyStateValue);
        SipServiceState.ReadyState oldAccountReadyState = GlobalClassAccess.getAccountManager().getReadyState();
        ManagedLog.i(LOG_TAG, "Activity: onReadyStatusChanged (%s -> %s)", oldAccountReadyState.toString(), newAccountReadyState.toString());
        GlobalClassAccess.getAccountManager().updateReadyState(newAccountReadyState);
        // The unlock flag defaults to false. When the flag is set but no settings base view
        // exists, the gap is reported as a known issue of type BUG and no buttons are unlocked.
        if (unlockButtonsThatCauseLibraryRestart){
            ManagedLog.i(LOG_TAG, "onReadyStatusChanged() Will unlock buttons that can cause library restart because flag was raised.");
            SettingsBaseView settingsBaseView = UserInterface.getSettingsView().getSettingsBaseView();
            if (settingsBaseView == null){
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW,
                                              ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings base view");
            }
            else {
                settingsBaseView.unlockButtonsThatCauseLibraryRestart();
            }
        }
    }

    /**
     * The intent's contents are not read. Any IP address change is taken as a sign that the
     * network error indicator can be hidden.
     */
    private void onIpAddressChanged(Intent intent){
        ManagedLog.v(LOG_TAG, "[NOTIFICATION] onIpAddressChanged() hiding network error");
        ErrorManager.hideNetworkError();
    }

    /**
     * Passes the stop result on to the listener stored by initialize. After dispose, or before
     * initialize, the field is null and the result is dropped without a log.
     */
    private void onCommandStopResult(Intent intent){
        ManagedLog.v(LOG_TAG, "[LIFECYCLE] [NOTIFICATION] onCommandStopResult()");
        if (ActivityBroadcastReceiver.onCommandStopResultListener != null){
            ActivityBroadcastReceiver.onCommandStopResultListener.onCommandStopResult();
        }
    }

    /*
    * Class members
    */
    private static OnCommandStopResultListener onCommandStopResultListener = null;

    /*
    * Additional class methods
    */
    public static void initialize(OnCommandStopResultListener onCommandStopResultListener){
        // Replaces any earlier listener. The field is static, so the last call wins for every
        // receiver instance.
        ActivityBroadcastReceiver.onCommandStopResultListener = onCommandStopResultListener;
    }
    /**
     * Warns about and clears any custom handlers or callbacks that were never removed, then drops
     * the stop listener. Calling it is what ends the static state that initialize and the add
     * methods set up.
     */
    public static void dispose(){
        resetCustomIntentHandlers();
        ActivityBroadcastReceiver.onCommandStopResultListener = null;
    }
    /*
    * Additional class interfaces
    */
    public static interface OnCommandStopResultListener {
        /*
        * Gets called if onCommandStopResult is received.
        */
        public void onCommandStopResult();
    }

    /**
     * Handlers run before the built-in handling and before the main activity validity check, so
     * they see events even when the activity is invalid.
     */
    public static interface CustomServiceEventHandler {
        /*
        * Gets called for each received service event.
        * @ return If the event distribution in the ActivityBroadcastReceiver should be stopped
        */
        public boolean handleServiceEvent(ServiceEventIntent serviceEventIntent);
    }

    /**
     * Passive callbacks run after the built-in handling. They are skipped only when a custom
     * handler stopped distribution, and their return type gives them no way to stop it themselves.
     */
    public static interface ServiceEventCallback {
        void onServiceEvent(ServiceEventIntent serviceEventIntent);
    }

    // callback implementation
    private static CallbackHandlerCollection.CustomIntentHandlerCollection<CustomServiceEventHandler, ServiceEventIntent> customIntentHandlerCollection = new CallbackHandlerCollection.CustomIntentHandlerCollection<>(new CallbackHandlerCollection.CustomIntentHandlerCollectionUser<CustomServiceEventHandler, ServiceEventIntent>() {
        // Returns the handler's own verdict, so the collection can report whether a handler asked
        // to stop distribution.
        @Override
        public boolean informListener(CustomServiceEventHandler callbackHandler, ServiceEventIntent intent) {
            return callbackHandler.handleServiceEvent(intent);
        }
    });

    /**
     * Static like the custom handler collection, so callbacks registered through any receiver
     * instance are shared by all of them.
     */
    private static CallbackHandlerCollection.CustomIntentHandlerCollection<ServiceEventCallback, ServiceEventIntent> intentCallbackCollection = new CallbackHandlerCollection.CustomIntentHandlerCollection<>(new CallbackHandlerCollection.CustomIntentHandlerCollectionUser<ServiceEventCallback, ServiceEventIntent>() {
        @Override
        public boolean informListener(ServiceEventCallback callbackHandler, ServiceEventIntent intent) {
            // The callback is informed and false is always returned, so every registered callback
            // receives the event.
            callbackHandler.onServiceEvent(intent);
            return false;
        }
    });

    /**
     * Every add should be matched by removeCustomIntentHandler; handlers still registered at
     * dispose time are reported as a warning and then cleared.
     */
    public static void addCustomIntentHandler(CustomServiceEventHandler customIntentHandler){
        customIntentHandlerCollection.addListener(customIntentHandler);
    }
    public static void removeCustomIntentHandler(CustomServiceEventHandler customIntentHandler){
        customIntentHandlerCollection.removeListener(customIntentHandler);
    }

    /**
     * Registered callbacks receive each service event that no custom handler stopped. Those left
     * behind are warned about and cleared by dispose.
     */
    public static void addIntentCallback(ServiceEventCallback serviceEventCallback) {
        intentCallbackCollection.addListener(serviceEventCallback);
    }

    public static void removeIntentCallback(ServiceEventCallback serviceEventCallback) {
        intentCallbackCollection.removeListener(serviceEventCallback);
    }

    /**
     * Does nothing when both collections are empty. Otherwise each non-empty collection raises a
     * warning, lists its remaining entries when the debug profile is on, and is cleared so that no
     * stale handler outlives dispose.
     */
    private static void resetCustomIntentHandlers(){
        if (!customIntentHandlerCollection.isEmpty()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING,
                                     LOG_TAG, "There are still custom intent handlers registered");
            if (AGEphoneProfile.isDebug()) {
                // Iterates the collection directly to log each remaining handler's toString before
                // clear removes them all.
                for (CustomServiceEventHandler customIntentHandler: customIntentHandlerCollection) {
                    ManagedLog.w(LOG_TAG, "event handler still registered : %s", customIntentHandler.toString());
                }
            }
            customIntentHandlerCollection.clear();
        }
        if (!intentCallbackCollection.isEmpty()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING,
                                     LOG_TAG, "There are still intent callbacks registered");
            if (AGEphoneProfile.isDebug()) {
                // Lists each leftover callback in the same way before the collection is cleared.
                for (ServiceEventCallback serviceEventCallback : intentCallbackCollection) {
                    ManagedLog.w(LOG_TAG, "intent callback still registered : %s", serviceEventCallback.toString());
                }
            }
            intentCallbackCollection.clear();
        }
    }
}
