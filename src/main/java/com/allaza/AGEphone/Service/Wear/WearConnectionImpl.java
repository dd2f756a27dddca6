/*
 * Real WearConnection over a GoogleApiClient with the Wearable API. Construction builds the
 * client, one reusable settings PutDataMapRequest and a single worker thread; connect() starts the
 * client asynchronously, and onConnected publishes the current settings. sendDataMap queues each
 * message on the worker, which sends to every connected node in turn and blocks on await there
 * instead of on the caller. updateSettingsData writes mode and wait time into the shared data map
 * and puts it as a data item. Both paths return early while the client is not connected, dropping
 * the request.
 */
package com.allaza.AGEphone.Service.Wear;

import android.content.Context;
import android.os.Bundle;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

class WearConnectionImpl implements WearConnection,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private final static String LOG_TAG = "WearConnection";

    /**
     * Every settings put uses this one path, so each update replaces the same data item instead of
     * adding a new one.
     */
    private static final String dataMapPath = "/SyncDataMapPath";

    private GoogleApiClient client;

    /**
     * Created once and reused; its DataMap keeps earlier keys, and each update overwrites MODE and
     * WAIT_TIME.
     */
    private PutDataMapRequest putDataMapRequest;

    /**
     * One thread, so queued sends run one at a time in submission order.
     */
    private ExecutorService singleTaskBackgroundThreadExecutor;

    public WearConnectionImpl(Context context)
    {
        // Registers this object for both connection and failure callbacks.
        client = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Wearable.API)
                .build();

        putDataMapRequest = PutDataMapRequest.create(dataMapPath);
        singleTaskBackgroundThreadExecutor = Executors.newSingleThreadExecutor();

    }

    @Override
    public void connect()
    {
        // Returns at once; the outcome arrives through onConnected or onConnectionFailed.
        client.connect();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onConnected");
        // Settings updates made before the connection was up were dropped, so the current values
        // are published here.
        updateSettingsData();


    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "onConnectionFailed");

        // Only API_UNAVAILABLE gets an extra log line; no failure triggers a retry here.
        if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE)
        {
            // The Wearable API is unavailable
            ManagedLog.d(LOG_TAG, "Wear api is not available");
        }
    }

    @Override
    public void disconnect()
    {
        client.disconnect();
    }

    @Override
    public void sendDataMap(final DataMap data, final String path)
    {
        ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "sendDataMap(%s, %s)", data.getString(Keys.ACTION), path);

        // Checked on the caller's thread; the connection can still drop before the queued task
        // runs.
        if (!client.isConnected())
        {
            ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "Cannot send data, client is not connected!");
            return;
        }

        try
        {
            // Runs off the caller because each await below blocks until its result arrives.
            singleTaskBackgroundThreadExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "Conducting sendDataMap request (%s, %s)", data.getString(Keys.ACTION), path);


                    try {
                        // With no connected node the loop below does nothing, and nothing reports
                        // that the message went nowhere.
                        final NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                        for (Node node : nodes.getNodes())
                        {
                            // Each node gets its own message, and the worker waits for one send to
                            // finish before starting the next.
                            final MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(client, node.getId(), path, data.toByteArray()).await();
                            if (result.getStatus().isSuccess())
                            {
                                ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "succeeded");

                                StringBuilder sb = new StringBuilder();
                                sb.append("sent data: ");
                                for (String key : data.keySet()) {
                                    // The cast makes the generic get resolve to append(Object), so
                                    // any value type is printed through toString.
                                    sb.append("\n").append(key).append(": ").append((Object) data.get(key));
                                }
                                ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, sb.toString());
                            }
                            else
                            {
                                ManagedLog.wTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "sendDataMap request failed(%s, %s)", data.getString(Keys.ACTION), path);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the task is reported here instead of escaping the
                        // worker thread.
                        ErrorManager.handleKnownException(ErrorManager.KnownIssueType.WEAR_NULL_VALUES_IN_SEND_MESSAGE_CALLBACKS, ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
                    }

                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // Raised when the executor refuses the task; the message is reported and dropped.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

    }

    @Override
    public void updateSettingsData()
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        try
        {
            // Converts the stored mode string into a mode before publishing it.
            SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(
                    settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.READY_MODE));
            int waitTime = settingsAccessor.readGlobalIntValue(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS);
            updateSettingsData(autoAnswerMode, waitTime);
        }
        catch (Exceptions.SettingBaseException e)
        {
            // If either setting cannot be read, only a warning is reported and nothing is
            // published.
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }

    }

    @Override
    public void updateSettingsData(SipTypes.AutoAnswerMode mode, int waitTime)
    {
        ManagedLog.dTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "updateSettingsData(%s, %d)", mode, waitTime);

        // Not queued for later; the values are sent again from onConnected.
        if (!client.isConnected())
        {
            ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG, "Cannot update settings, client is not connected!");
            return;
        }

        if (putDataMapRequest == null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "putDataMapRequest is null.");
            return;
        }

        final com.google.android.gms.wearable.DataMap dataMap = putDataMapRequest.getDataMap();
        if (dataMap == null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "updateSettingsData() DataMap is null.");
            return;
        }

        // Mode travels as its int encoding; WearWatchService reads it back with getInt and
        // fromInt.
        dataMap.putInt(Keys.SettingKey.MODE.name(), mode.toInt());
        dataMap.putInt(Keys.SettingKey.WAIT_TIME.name(), waitTime);

        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        // Asynchronous put; the callback only logs the resulting status.
        final PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(client, request);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>()
        {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult)
            {
                ManagedLog.iTagged(LOG_TAG, WearManager.LOG_FUNCTIONALITY_TAG,
                        dataItemResult.getStatus().toString() + ": " + dataItemResult.getStatus().getStatusMessage());
            }
        });
    }

    @Override
    public void addDataListener(DataApi.DataListener listener)
    {
        // The listener is bound to this client, so it must be removed through the same connection.
        Wearable.DataApi.addListener(client, listener);
    }

    @Override
    public void removeDataListener(DataApi.DataListener listener)
    {
        Wearable.DataApi.removeListener(client, listener);
    }

}
