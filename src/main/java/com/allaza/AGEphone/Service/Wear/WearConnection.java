/*
 * Operations WearManager needs from a link to wearable nodes: start and stop it, send one-off
 * messages, publish the auto-answer settings and attach data listeners.
 */
package com.allaza.AGEphone.Service.Wear;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;

public interface WearConnection
{
    public void connect();

    public void disconnect();

    public void sendDataMap(DataMap data, String path);

    /**
     * Reads the current settings itself, whereas the overload below publishes the values passed
     * in.
     */
    public void updateSettingsData();

    public void updateSettingsData(SipTypes.AutoAnswerMode mode, int waitTime);


    public void addDataListener(DataApi.DataListener listener);
    public void removeDataListener(DataApi.DataListener listener);
}
