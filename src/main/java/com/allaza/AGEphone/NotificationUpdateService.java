/*
 * Listens for the watch's data layer events and turns them into notifications and local
 * broadcasts. When a peer connects, the service fetches the auto answer settings. Data item
 * changes carry setting updates, and messages on the event path go to PhoneEventManager, where
 * this service is registered as a listener between onCreate and onDestroy. Through those listener
 * callbacks it starts the incoming call screen, posts the call notification under one id and the
 * ongoing status notification under another, and broadcasts CALLEND so an open call screen can
 * close. Before drawing the status, it checks the connection off the main thread.
 */
package com.allaza.AGEphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.Gravity;

import com.allaza.AGEphone.connection.ConnectionManager;
import com.allaza.AGEphone.connection.GetDataMapListener;
import com.allaza.AGEphone.events.CallEndInfo;
import com.allaza.AGEphone.events.IncommingCallInfo;
import com.allaza.AGEphone.events.PhoneEventManager;
import com.allaza.AGEphone.events.PhoneListener;
import com.allaza.AGEphone.events.SettingInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class NotificationUpdateService extends WearableListenerService implements PhoneListener {

    /**
     * Id of the incoming call notification; reusing it replaces an earlier call's notification and
     * lets onCallEnd cancel it.
     */
    private final int notificationID = 3;
    /**
     * Id of the ongoing status notification, which drawNotification replaces on each redraw and
     * onStopApp cancels.
     */
    private final int appSettingID = 4;

    private static final String LOG_TAG = "NotificationUpdateService";

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        // The settings arrive asynchronously through this callback; only a map holding both MODE
        // and WAIT_TIME updates the status notification and is broadcast.
        GetDataMapListener listener = new GetDataMapListener() {
            @Override
            public void onGetDataMap(DataMap dataMap) {
                if (dataMap == null){
                    Log.e(LOG_TAG, "DataMap is null.");
                }
                else if(dataMap.containsKey(Keys.SettingKey.WAIT_TIME.name()) && dataMap.containsKey(Keys.SettingKey.MODE.name()) ){
                    int waitTime = dataMap.getInt(Keys.SettingKey.WAIT_TIME.name());
                    int modeNum = dataMap.getInt(Keys.SettingKey.MODE.name());
                    // An unknown mode number maps to NONE for drawing, but the broadcast carries
                    // the raw number.
                    AutoAnswerMode mode = AutoAnswerMode.fromInt(modeNum);
                    drawSettings(SettingInfo.create(mode, waitTime));

                    Intent intent = new Intent();
                    intent.setAction(IntentActions.ON_PEER_CONNECTION.getAction());
                    intent.putExtra(Keys.SettingKey.MODE.name(), modeNum);
                    intent.putExtra(Keys.SettingKey.WAIT_TIME.name(), waitTime);
                    // Receivers of ON_PEER_CONNECTION read the mode as an int and the wait time
                    // under the SettingKey names.
                    sendBroadcast(intent);
                }
                else{
                    Log.e(LOG_TAG,"Required settings value is missing.");
                }
            }
        };

        ConnectionManager.INSTANCE.getAutoAnswerModeSettings(listener);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);

        // The status notification switches to the could-not-connect text, and
        // ON_PEER_DISCONNECTION is broadcast with no extras.
        drawNoConnection();
        Intent intent = new Intent();
        intent.setAction(IntentActions.ON_PEER_DISCONNECTION.getAction());
        sendBroadcast(intent);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.d(LOG_TAG, "onDataChanged()");

        for (DataEvent event : dataEvents) {

            // Deleted items are skipped; each changed item's data map is redrawn as a setting
            // update.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataMap dataMap;
                dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                onUpdateSetting(SettingInfo.create(dataMap));
            }
        }

        // Closing releases the buffer; events taken from it are not to be used after this line.
        dataEvents.close();
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored; the payload is the serialized form of a DataMap.
        if (messageEvent.getPath().equals("/agephone/ageet/com/agephonewear/event")) {
            DataMap map = DataMap.fromByteArray(messageEvent.getData());
            Log.d(LOG_TAG, "onMessageReceived() fire");
            PhoneEventManager.INSTANCE.fireEvent(map);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "service start");
        // Registering here and removing in onDestroy ties the phone callbacks to the service's
        // lifetime.
        PhoneEventManager.INSTANCE.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "service stop");
        PhoneEventManager.INSTANCE.removeListener(this);
    }

    @Override
    public void onCall(IncommingCallInfo callInfo) {
        Log.d(LOG_TAG, "onCall " + callInfo.toString());
        // The call screen and the notification each get the caller's name, call id and picture
        // under the CallKey names that OnCallActivity reads.
        startOnCallActivity(callInfo);
        createOnCallNotification(callInfo);
    }

    private void startOnCallActivity(IncommingCallInfo callInfo) {
        Intent startActivity = new Intent(getApplicationContext(), OnCallActivity.class);
        startActivity.putExtra(Keys.CallKey.NAME.name(), callInfo.getName());
        startActivity.putExtra(Keys.CallKey.CALL_ID.name(), callInfo.getCallId());
        startActivity.putExtra(Keys.CallKey.PICTURE.name(), callInfo.getPicture());
        // NEW_TASK is needed because a service, not an activity, starts this screen.
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startActivity);
    }

    private void createOnCallNotification( IncommingCallInfo notiInfo ){
        Log.d(LOG_TAG, "createOnCallNotification");

        Intent intent = new Intent(getApplicationContext(), OnCallActivity.class);
        intent.putExtra(Keys.CallKey.NAME.name(), notiInfo.getName());
        intent.putExtra(Keys.CallKey.CALL_ID.name(), notiInfo.getCallId());
        intent.putExtra(Keys.CallKey.PICTURE.name(), notiInfo.getPicture());
        // Tapping the notification action reopens the call screen with the same extras.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // The text puts the caller's name into a format string and the picture is shown as a big
        // picture. Being ongoing, the notification cannot be swiped away. On the watch, action 0,
        // the one that opens the call screen, becomes the content action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(String.format(getResources().getString(R.string.incomming_notification), notiInfo.getName()))
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_settings_template_standard_sip_server)
                .addAction(R.drawable.ic_full_cancel, getResources().getString(R.string.incomming_activity), notificationPendingIntent)
                .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(notiInfo.getPicture())
                                .setBigContentTitle(getResources().getString(R.string.incoming))

                )
                .extend(new NotificationCompat.WearableExtender()
                                .setContentAction(0)
                                .setGravity(Gravity.TOP)
                );

        Notification notification = builder.build();

        // Issue the notification with notification manager.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationID, notification);
    }

    @Override
    public void onCallEnd(CallEndInfo callEndInfo) {
        Log.d(LOG_TAG, "onCallEnd " + callEndInfo.toString());

        Intent intent = new Intent();
        int callId = callEndInfo.getCallId();
        intent.setAction(IntentActions.CALLEND.getAction());
        // The extra uses the HangupKey name; OnCallActivity finishes on any CALLEND without
        // reading it.
        intent.putExtra(Keys.HangupKey.CALL_ID.name(), callId);
        sendBroadcast(intent);

        // Remove notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes the incoming call notification posted under the same id.
        notificationManager.cancel(notificationID);
    }

    @Override
    public void onUpdateSetting(SettingInfo settingInfo) {
        Log.d(LOG_TAG, "onUpdateSetting " + settingInfo.toString());
        drawSettings(settingInfo);
    }

    @Override
    public void onStartApp(SettingInfo settingInfo) {
        Log.d(LOG_TAG, "onStartApp" + settingInfo.toString());
        drawSettings(settingInfo);
    }

    private void drawSettings(final SettingInfo settingInfo){

        // isConnected runs on a background thread, and the notification is built in onPostExecute
        // back on the main thread.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ConnectionManager.INSTANCE.isConnected();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // When not connected, the could-not-connect notification replaces the settings
                // text.
                if (!result){
                    drawNoConnection();
                }else{
                    String[] title = getResources().getStringArray(R.array.state_array);
                    AutoAnswerMode currentMode = settingInfo.getMode();

                    // The index is looked up in the ready_mode array but used on state_array, so
                    // both arrays must list the modes in the same order; a mode missing from
                    // ready_mode gives index 0.
                    int index = AutoAnswerMode.getSelectIndex(NotificationUpdateService.this, currentMode, 0);

                    // Create notification
                    String[] notificationText = {
                            getResources().getString(R.string.state_spinner_title),
                            ( settingInfo.getMode() == AutoAnswerMode.NONE ? title[0] :
                                    String.format(getResources().getString(R.string.settings_info), settingInfo.getWaitTime(), title[index])
                            )
                    };

                    // Under the spinner title line, NONE shows only the first state title, while
                    // any other mode formats its wait time and title into the second line.
                    drawNotification(settingInfo, R.drawable.icon_settings_template_standard_sip_server, notificationText);

                }
            }
        }.execute();
    }

    private void drawNoConnection(){
        // A fixed NONE mode and a wait time of 10 are what the settings button carries while
        // disconnected.
        drawNotification(SettingInfo.create(AutoAnswerMode.DEFAULT_VALUE, 10),
                R.drawable.icon_settings_template_standard_sip_server,
                getResources().getString(R.string.could_not_connect)
        );
    }

    /**
     * Builds the ongoing status notification, whose single action opens SettingsActivity with the
     * current mode and wait time; each string in text becomes one inbox line.
     */
    private void drawNotification(SettingInfo settingInfo, int icon, String ... text){
        Intent settingIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        settingIntent.setAction(IntentActions.SET_SETTING.getAction());
        // These extras use the literal keys "Mode" and "WaitTime", not the Keys.SettingKey names,
        // and the mode travels as its number.
        settingIntent.putExtra("Mode", settingInfo.getMode().toInt());
        settingIntent.putExtra("WaitTime", settingInfo.getWaitTime());

        PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, settingIntent, 134217728);

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(
                new Notification.Builder(this)
                        .setContentTitle(getResources().getString(R.string.app_notification_title))
                        .setSmallIcon(icon)
                        .setOngoing(true)
                        .addAction(R.drawable.icon_settings, getResources().getString(R.string.app_notification_setting), appPendingIntent)
                        .extend(new Notification.WearableExtender()
                                        .setGravity(Gravity.TOP)
                                        .setContentIcon(icon)
                        )
        );

        // A null varargs array adds no lines instead of failing.
        if (text != null){
            for (String mes : text){
                inboxStyle.addLine(mes);
            }
        }

        Notification notification = inboxStyle.build();

        // Issue the notification with notification manager.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posting under appSettingID replaces the previous status notification rather than adding
        // another.
        notificationManager.notify(appSettingID, notification);
    }

    @Override
    public void onStopApp() {
        Log.d(LOG_TAG, "onStopApp()");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes the status notification and leaves the call notification as it is.
        notificationManager.cancel(appSettingID);
    }

}
