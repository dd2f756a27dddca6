/*
 * Routes SIP service commands, service events, in-app messages and an external shutdown request
 * that arrive as broadcasts. In-app messages go straight to InAppMessagingSystem. An external
 * shutdown request is handled here: a temporary event handler is registered, the SIP manager is
 * told to stop, and when the stop result arrives the handler removes itself and stops the service.
 * Every other intent goes to the SipService only when that service is valid. While its ready state
 * is NOT_READY or DISABLED, only flagged intents and three lifecycle events get through.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver.CustomServiceEventHandler;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.InAppMessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.MessagingTypes.CommandType;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.SipServiceState.ReadyState;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives SIP service commands and events and forwards them to the running SipService.
 */
public class SipServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * log tag
     */
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SipServiceBroadcastReceiver";


    /**
     * Builds two filters: one with the in-app message action, every listed command action and four
     * event actions, and one with only the external shutdown action. A command or event missing
     * from this list is never delivered to onReceive, even if the service knows how to handle it.
     */
    public static List<IntentFilter> createIntentFilters() {
        List<IntentFilter> intentFilters = new ArrayList<>();

        IntentFilter serviceBroadcastReceiverIntentFilter = new IntentFilter();

        // This action is dispatched to InAppMessagingSystem in onReceive and never reaches the
        // service.
        serviceBroadcastReceiverIntentFilter.addAction(InAppMessagingSystem.INTENT_ACTION_MESSAGE);

        // Each CommandType is turned into its broadcast action string through
        // commandTypeToActionString, so the filter matches whatever string that mapping produces.
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_START));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ACCOUNT_ADD));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_DIAL));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP_ALL));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_REDIRECT));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_IGNORE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_SEND_DTMF));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_HOLD));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_UNHOLD));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_TRANSFER));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_START));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_PAUSE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_START_MONITORING));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_STOP_MONITORING));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_PARK));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_UNPARK));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_AUTO_ANSWER_MODE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_SET_USER_PREFERRED_SPEAKER_ROUTE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_STOP));

        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.commandTypeToActionString(CommandType.COMMAND_SIP_MANAGER_RESTART));

        // Of these four events, EVENT_CMD_ON_ACCOUNT_ADD_RESULT is the only one not on the offline
        // allow-list in onReceive, so it is dropped while the library is NOT_READY or DISABLED
        // unless the intent carries the distribute extra.
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(EventType.EVENT_ON_READY_STATUS_CHANGED));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(EventType.EVENT_CMD_ON_START_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(EventType.EVENT_CMD_ON_STOP_RESULT));
        serviceBroadcastReceiverIntentFilter.addAction(MessagingTypes.eventTypeToActionString(EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT));


        intentFilters.add(serviceBroadcastReceiverIntentFilter);

        // The shutdown action gets its own filter, and setPriority(0) keeps it at the default
        // Android priority level.
        IntentFilter shutdownIntentFilter = new IntentFilter(ThirdPartyInterface.INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST);
        shutdownIntentFilter.setPriority(0);
        intentFilters.add(shutdownIntentFilter);


        return intentFilters;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is passed through String.valueOf so that an intent with a null action logs
        // "null" instead of failing.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.MULTIPLE_POSSIBLE, "Intent received: %s", String.valueOf(intent.getAction()));

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onReceive (%s)", String.valueOf(intent.getAction()));

        // In-app messages are handled without checking whether the SipService exists or is ready.
        if (InAppMessagingSystem.INTENT_ACTION_MESSAGE.equals(intent.getAction())) {
            InAppMessagingSystem.receiveMessage(intent);

        } else if (!handleGeneralIntents(context, intent)) {
            // handleGeneralIntents returned false, so the intent still needs the SipService and
            // the current service wrapper is fetched.
            GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
            // With no running service, the intent is logged and dropped. Nothing is queued for
            // later.
            if (!sipService.isValid()) {
                ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "SipService is not running, cannot handle intent (%s)!", intent.getAction());
            } else if (sipService.getSipServiceState().getReadyState() == ReadyState.NOT_READY ||
                    sipService.getSipServiceState().getReadyState() == ReadyState.DISABLED) {

                // Only the presence of the "distributeIntentIfLibraryIsOffline" extra is tested,
                // not its value. Any intent carrying it is forwarded even while the library is
                // NOT_READY or DISABLED.
                if (intent.hasExtra("distributeIntentIfLibraryIsOffline")) {
                    sipService.receiveIntent(intent);

                } else if (intent.getAction().equals(MessagingTypes.eventTypeToActionString(EventType.EVENT_ON_READY_STATUS_CHANGED)) ||
                        intent.getAction().equals(MessagingTypes.eventTypeToActionString(EventType.EVENT_CMD_ON_START_RESULT)) ||
                        intent.getAction().equals(MessagingTypes.eventTypeToActionString(EventType.EVENT_CMD_ON_STOP_RESULT))) {

                    // Ready-status changes and start and stop results are still forwarded while
                    // the library is offline. The service therefore receives the events that
                    // report it coming up or going down.
                    sipService.receiveIntent(intent);

                } else {
                    // Any other command or event that arrives while the library is NOT_READY or
                    // DISABLED is logged and discarded.
                    ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "SipService library is not running, cannot handle intent (%s)!", intent.getAction());
                }

            } else {
                // Every ready state other than NOT_READY and DISABLED forwards the intent
                // unchanged.
                sipService.receiveIntent(intent);
            }

            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.MULTIPLE_POSSIBLE);
        } else {
            // handled by handleGeneralIntents, so this intent is not distributed any further
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.MULTIPLE_POSSIBLE);
        }
    }

    /**
     * Returns true only for the external shutdown action, and in that case the caller stops
     * processing the intent. A null action or any other action returns false. The shutdown intent
     * counts as consumed even when activityOnly is set, when the service is not running, or when
     * the stop command fails.
     */
    public boolean handleGeneralIntents(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ThirdPartyInterface.INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST)) {

                // A missing "activityOnly" extra defaults to false, which means a full shutdown.
                // When it is true, the service is left running but the intent is still consumed.
                boolean activityOnly = intent.getBooleanExtra("activityOnly", false);
                ManagedLog.v(LOG_TAG, "[NOTIFICATION] handleGeneralIntents() received external shutdown request intent (activityOnly = %s)",
                        activityOnly);

                if (!activityOnly) {
                    GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
                    if (sipService.isValid()) {
                        ManagedLog.d(LOG_TAG, "Service is running");

                        // One-shot listener. It reacts only to EVENT_CMD_ON_STOP_RESULT, ignores
                        // every other event type, and returns false in all cases.
                        CustomServiceEventHandler sipManagerStopListener = new CustomServiceEventHandler() {
                            @Override
                            public boolean handleServiceEvent(ServiceEventIntent intent) {
                                if (intent.getEventType() == EventType.EVENT_CMD_ON_STOP_RESULT) {
                                    ManagedLog.d(LOG_TAG, "Sip manager stopped");
                                    // The service is fetched again here instead of capturing the
                                    // outer reference, because it may no longer be valid by the
                                    // time the stop result arrives.
                                    GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
                                    if (sipService.isValid()) {
                                        ManagedLog.i(LOG_TAG, "Stopping service");
                                        // The handler removes itself before stopSelf, so a later
                                        // stop result cannot trigger a second stop.
                                        sipService.removeCustomEventHandler(this);
                                        sipService.getService().stopSelf();
                                    } else {
                                        ManagedLog.d(LOG_TAG, "Service object is not available anymore");
                                    }
                                }
                                return false;
                            }
                        };

                        // The listener is registered before sipManagerStop is called, so a stop
                        // result raised during that call is not missed.
                        sipService.addCustomEventHandler(sipManagerStopListener);
                        if (sipService.sipManagerStop("")) {
                            ManagedLog.d(LOG_TAG, "Sip manager stop command returned");
                        } else {
                            ManagedLog.d(LOG_TAG, "Could not stop sip manager");
                            // When the stop command is rejected, the listener is removed right
                            // away. Otherwise a later, unrelated stop result would stop the whole
                            // service.
                            sipService.removeCustomEventHandler(sipManagerStopListener);
                        }
                    } else {
                        ManagedLog.d(LOG_TAG, "Service is not running");
                    }
                }

                // Returning true here keeps onReceive from passing the shutdown intent on to the
                // SipService.
                return true; // consume this intent

            } // else: no external shutdown request
        } // else: no external shutdown request
        return false;
    }
}
