/*
 * No-op WearConnection that WearManager holds whenever no real connection runs, so its calls need
 * no null checks; WearManager also tests for this type to tell whether a connection was started.
 */
package com.allaza.AGEphone.Service.Wear;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;

/**
 * Null-object.
 */
class NullWearConnection implements WearConnection
{
    @Override
    public void connect()
    {
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public void sendDataMap(DataMap data, String path)
    {
    }

    @Override
    public void updateSettingsData()
    {
    }

    @Override
    public void updateSettingsData(SipTypes.AutoAnswerMode mode, int waitTime)
    {
    }

    @Override
    public void addDataListener(DataApi.DataListener listener)
    {

    }

    @Override
    public void removeDataListener(DataApi.DataListener listener)
    {

    }

}
