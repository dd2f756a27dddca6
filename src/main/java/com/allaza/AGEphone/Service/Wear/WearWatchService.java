/*
 * Phone-side receiver for traffic from the watch, called by the platform as a
 * WearableListenerService. Messages on the event path are decoded into a DataMap and dispatched on
 * ACTION: accept and denial become broadcast commands to the SIP manager carrying the call id, and
 * every other action is only logged. Each changed data item is read as auto-answer settings and
 * written to global settings asynchronously.
 */
package com.allaza.AGEphone.Service.Wear;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearWatchService extends WearableListenerService
{
    private static final String LOG_TAG = WearWatchService.class.getSimpleName();
    /**
     * Equal to the path WearManager sends on.
     */
    private final static String AGEPHONE_EVENT_RECEIVE_PATH = "/agephone/ageet/com/agephonewear/event";

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {

        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onMessageReceived() received");

        String path = messageEvent.getPath();
        // Messages on any other path are ignored after the log line above.
        if (path.equals(AGEPHONE_EVENT_RECEIVE_PATH))
        {
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
            // A missing or unknown action decodes to NONE, so the switch falls to default instead
            // of throwing.
            Keys.RemoteActions remoteAction = Keys.RemoteActions.safeValueOf(dataMap.getString(Keys.ACTION));
            ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "received message. ACTION: %s", remoteAction);

            switch (remoteAction)
            {
                case CALL_ACCEPT:
                    onCallAccept(dataMap);
                    break;
                case DENIAL:
                    onDenial(dataMap);
                    break;
                default:
                    ManagedLog.v(LOG_TAG, "onMessageReceived() nothing to do for this action");
            }
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // Calls the base implementation before handling the events.
        super.onDataChanged(dataEvents);

        for (DataEvent dataEvent : dataEvents)
        {
            // Only changes are handled; deleted items are ignored, and the item's path is not
            // checked.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED)
            {
                DataItem dataItem = dataEvent.getDataItem();
                DataMap dataMap = com.google.android.gms.wearable.DataMap.fromByteArray(dataItem.getData());
                // A missing key reads as 0, so an item without WAIT_TIME writes a wait time of 0.
                int mode = dataMap.getInt(Keys.SettingKey.MODE.name(), 0);
                int waitTime = dataMap.getInt(Keys.SettingKey.WAIT_TIME.name(), 0);
                onUpdateSettings(mode, waitTime);
            }
        }
    }

    private void onUpdateSettings(int mode, int waitTime)
    {
        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onUpdateSettings()");

        // Reverses the toInt encoding that WearConnectionImpl puts in the data item.
        SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.fromInt(mode);
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Both values go into one collection so they are written as a single update.
        GlobalSettings.GlobalSettingsUpdateCollection globalUpdateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();

        try
        {
            globalUpdateCollection.addOrReplaceGlobalSettingUpdate(
                    settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS), waitTime);
            // Stored as the mode's string form, which WearConnectionImpl later reads back through
            // safeValueOf.
            globalUpdateCollection.addOrReplaceGlobalSettingUpdate(
                    settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE), autoAnswerMode.toString());
            // In the service process this write can fire WearManager's setting listeners, which
            // publish the stored values back to the data item.
            settingsAccessor.writeSettingRegularValuesAsynchronous(globalUpdateCollection);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }

    }

    private void onCallAccept(DataMap dataMap)
    {
        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onCallAccept()");
        ActivityCommandIntent pjsipIntent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK);
        // A missing CALL_ID reads as 0 and is still broadcast.
        pjsipIntent.putExtra("callId", dataMap.getInt(Keys.CallAcceptKey.CALL_ID.name()));
        sendBroadcast(pjsipIntent);
    }

    private void onDenial(DataMap dataMap)
    {
        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onDenial()");
        // Denial is carried out as a plain hangup of the given call.
        ActivityCommandIntent pjsipIntent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP);
        pjsipIntent.putExtra("callId", dataMap.getInt(Keys.DenialKey.CALL_ID.name()));
        sendBroadcast(pjsipIntent);
    }

    @Override
    public void onPeerConnected(Node peer)
    {
        // Only the base call and a log line; peer changes trigger nothing else here.
        super.onPeerConnected(peer);
        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onPeerConnected");
    }

    @Override
    public void onPeerDisconnected(Node peer)
    {
        super.onPeerDisconnected(peer);
        ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onPeerDisconnected");
    }
}
