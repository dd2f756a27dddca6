/*
 * Process-wide singleton that owns the current WearConnection and turns call events into messages
 * for the watch. It starts with NullWearConnection; starting swaps in a real connection only when
 * wear notifications are enabled, and the type check keeps a second start from building another
 * client. In the service process it also watches READY_MODE and the ringing timeout: a change
 * registers a changes-finished listener, which republishes the settings once and then drops
 * itself. While no connection runs, every send is silently ignored.
 */
package com.allaza.AGEphone.Service.Wear;

import android.content.Context;
import android.graphics.Bitmap;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.google.android.gms.wearable.DataMap;

import java.io.ByteArrayOutputStream;

public class WearManager
        implements SettingsAccessor.SettingChangesFinishedListener,
        SettingsAccessor.GlobalSettingChangeListener
{
    private final static String LOG_TAG = WearManager.class.getSimpleName();
    public final static String LOG_FUNCTIONALITY_TAG = "WEAR";

    private final static WearManager instance = new WearManager();
    /**
     * Same value as the path WearWatchService accepts, so phone and watch agree on one event
     * channel.
     */
    private final static String WEAR_EVENT_PATH = "/agephone/ageet/com/agephonewear/event";


    /**
     * Never null: holds the null object whenever no real connection runs.
     */
    private WearConnection connection = new NullWearConnection();

    private WearManager()
    {
        // hidden constructor
    }

    public static WearManager getInstance()
    {
        return instance;
    }

    public void startConnectionIfApplicable(final Context context)
    {
        if (AGEphoneProfile.isEnableWearNotification())
        {
            // The null object means not yet started; any other type means a connection already
            // exists.
            if (connection instanceof NullWearConnection)
            {
                ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Starting wear connection");

                // Setting listeners exist only in the service process, so elsewhere changes to
                // these settings are not pushed by this manager.
                if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE)
                    registerSettingListeners();

                connection = new WearConnectionImpl(context);
                // Asynchronous; the first settings push happens in onConnected.
                connection.connect();
            }
            else
                ManagedLog.wTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Wear connection already set up");
        }
        else
            ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Wear is not enabled");
    }

    public void stopConnectionIfConnected()
    {
        // With no real connection, the branches below only log whether wear was disabled or simply
        // never started.
        if (!(connection instanceof NullWearConnection))
        {
            ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Stopping wear connection");

            // Same condition as at registration, so only the process that registered unregisters.
            if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE)
                unregisterSettingListeners();

            connection.disconnect();
            // Going back to the null object lets a later start build a fresh connection.
            connection = new NullWearConnection();
        }
        else if (!AGEphoneProfile.isEnableWearNotification())
            ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Wear was not enabled");
        else
            ManagedLog.wTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Wear connection was not set up");
    }

    private void registerSettingListeners()
    {
        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.READY_MODE, this);
            // Both paths report to this object, so a change to either one leads to the same full
            // settings push.
            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, this);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }
    }

    private void unregisterSettingListeners()
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Also removes the changes-finished listener in case a change was pending when stopping.
        settingsAccessor.unregisterGlobalSettingChangeListener(this);

        settingsAccessor.unregisterSettingChangesFinishedListener(this);
    }

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry previousEntryWithNewValue,
                                 GlobalSettingsDatabaseEntry newEntry, int changeSetId)
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Register for setting changes finished listener, to handle all changes after they occured
        settingsAccessor.registerSettingChangesFinishedListener(this);
    }

    @Override
    public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered)
    {
        // Re-reads both settings no matter which one changed; does nothing while the null object
        // is installed.
        connection.updateSettingsData();

        // One-shot: asks to be removed after this call; the next onSettingChanged registers it
        // again.
        remainRegistered.setToFalse();
    }

    public void sendCallingStart(String name, int callId, Bitmap contactPicture)
    {
        DataMap dataMap = new DataMap();
        dataMap.putString(Keys.ACTION, Keys.RemoteActions.CALL.name());
        dataMap.putString(Keys.CallKey.NAME.name(), name);
        dataMap.putInt(Keys.CallKey.CALL_ID.name(), callId);
        // The picture is optional; when present it is encoded as PNG, which ignores the quality
        // argument of 100.
        if (contactPicture != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            contactPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            dataMap.putByteArray(Keys.CallKey.PICTURE.name(), stream.toByteArray());
        }

        sendDataMap(dataMap);
    }

    public void sendHideIncomingCallNotification(String name)
    {
        DataMap dataMap = new DataMap();
        dataMap.putString(Keys.ACTION, Keys.RemoteActions.HANGUP.name());
        // The hangup message identifies the call only by name.
        dataMap.putString(Keys.HangupKey.NAME.name(), name);
        sendDataMap(dataMap);
    }

    public void sendStartApp(SipTypes.AutoAnswerMode mode, int waitTime)
    {
        DataMap dataMap = new DataMap();
        dataMap.putString(Keys.ACTION, Keys.RemoteActions.START_APP.name());
        // Here the mode travels as its enum name string, while the settings data item carries its
        // int encoding.
        dataMap.putString(Keys.SettingKey.MODE.name(), mode.name());
        dataMap.putInt(Keys.SettingKey.WAIT_TIME.name(), waitTime);
        sendDataMap(dataMap);
    }

    public void sendStopApp()
    {
        DataMap dataMap = new DataMap();
        dataMap.putString(Keys.ACTION, Keys.RemoteActions.STOP_APP.name());
        sendDataMap(dataMap);
    }

    private void sendDataMap(DataMap dataMap)
    {
        // All events share one path, and the receiver tells them apart by the ACTION value.
        connection.sendDataMap(dataMap, WEAR_EVENT_PATH);
    }

}
