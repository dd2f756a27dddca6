/*
 * A single shared entry point to the phone link, held as an enum constant. It lazily creates one
 * PhoneConnection and forwards settings reads, settings writes and listener registration to it.
 * Call actions and settings requests go out as messages whose DataMap carries an ACTION name plus
 * fields, all to one fixed path. connect must run before any other method, since they all
 * dereference the connection it creates.
 */
package com.allaza.AGEphone.connection;

import android.content.Context;
import android.util.Log;

import com.allaza.AGEphone.AutoAnswerMode;
import com.allaza.AGEphone.Keys;
import com.allaza.AGEphone.events.SettingInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;

public enum ConnectionManager {
    INSTANCE;

    private static final String LOG_TAG = "ConnectionManager";

    private PhoneConnection connection;

    public void connect(Context context) {

        // Repeated calls reuse the same PhoneConnection, which builds and connects a fresh client
        // each time.
        if (connection == null) {
            connection = new PhoneConnection();
        }
        connection.connect(context);
    }

    public void sendCallAccept(int callId) {
        Log.d(LOG_TAG, "sendCallAccept() callId = " + callId);
        DataMap data = new DataMap();
        data.putString(Keys.ACTION, Keys.RemoteActions.CALL_ACCEPT.name());
        data.putInt(Keys.CallAcceptKey.CALL_ID.name(), callId);
        sendDataMap(data);
    }

    public void sendDenial(int callId) {
        Log.d(LOG_TAG, "sendCallAccept() callId = " + callId);

        DataMap data = new DataMap();
        data.putString(Keys.ACTION, Keys.RemoteActions.DENIAL.name());
        data.putInt(Keys.DenialKey.CALL_ID.name(), callId);
        sendDataMap(data);
    }

    /**
     * Sends the mode as its enum name string in a message; the data-item route in
     * updateAutoAnswerModeSettings stores it as an int instead.
     */
    public void sendSettings(AutoAnswerMode autoAnswerMode, int ringingTimeSec) {
        Log.d(LOG_TAG, "sendSettings " + autoAnswerMode.name());
        DataMap data = new DataMap();
        data.putString(Keys.ACTION, Keys.RemoteActions.UPDATE_SETTING.name());
        data.putString(Keys.SettingKey.MODE.name(), autoAnswerMode.name());
        data.putInt(Keys.SettingKey.WAIT_TIME.name(), ringingTimeSec);

        sendDataMap(data);
    }

    public void sendRequestSetting() {
        Log.d(LOG_TAG, "sendRequestSetting");

        DataMap data = new DataMap();
        data.putString(Keys.ACTION, Keys.RemoteActions.REQUEST_SETTING.name());
        sendDataMap(data);
    }

    /**
     * Every outgoing message uses this path, and PhoneConnection sends it to each connected node.
     */
    private void sendDataMap(DataMap data) {
        String phoneReceivePath = "/agephone/ageet/com/agephonewear/event";
        this.connection.sendDataMap(data, phoneReceivePath);
    }

    /**
     * Blocks on a node query, so callers must run it off the main thread.
     */
    public boolean isConnected() {
        return connection.isConnected();
    }

    public void getAutoAnswerModeSettings(GetDataMapListener getDataMapListener) {
        connection.getAutoAnswerModeSettings(getDataMapListener);
    }

    public void updateAutoAnswerModeSettings(AutoAnswerMode autoAnswerMode, int waitTimeSec) {
        connection.updateSettingsData(SettingInfo.create(autoAnswerMode, waitTimeSec));
    }

    public void addDataListener(DataApi.DataListener dataListener) {
        connection.addDataListener(dataListener);
    }

    public void removeDataListener(DataApi.DataListener dataListener) {
        connection.removeDataListener(dataListener);
    }

}
