/*
 * Wraps a GoogleApiClient for the Wearable API. connect builds and starts the client, prepares one
 * reusable put request at /SyncDataMapPath and asks for the local node id, which arrives later
 * through a callback. Outgoing actions go as messages to every connected node from a background
 * task. Settings are written into that one data item and read back by scanning stored items for
 * one written by another node. Methods that call await block and run off the main thread, and
 * every method other than connect needs the client that connect creates.
 */
package com.allaza.AGEphone.connection;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.allaza.AGEphone.ErrorActivity;
import com.allaza.AGEphone.Keys;
import com.allaza.AGEphone.events.SettingInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the connection with the smartphone.
 */
class PhoneConnection {

    private static final String LOG_TAG = "PhoneConnection";
    /**
     * Path of the single settings data item, used both when writing it and when picking it out on
     * read.
     */
    private static final String dataMapPath = "/SyncDataMapPath";

    private GoogleApiClient client;

    private PutDataMapRequest putDataMapRequest;

    /**
     * Null until the local-node callback fires; isRemote depends on it.
     */
    private Node myNode;

    void connect(final Context context) {
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(LOG_TAG, "onConnected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d(LOG_TAG, "onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {

                            @Override
                            public void onConnectionFailed(
                                    ConnectionResult connectionResult) {
                                Log.d(LOG_TAG, "onConnectionFailed");
                                // A failed connection opens ErrorActivity rather than retrying.
                                Intent showErrorIntent = new Intent(context, ErrorActivity.class);
                                // the context may be a service's, not an activity's
                                showErrorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(showErrorIntent);
                            }

                        })
                .addApi(Wearable.API)
                .build();
        // Starts connecting without waiting for the result; onConnected only logs.
        client.connect();
        // Created once per connect and reused by every settings write, so each write replaces the
        // fields of the same item.
        putDataMapRequest = PutDataMapRequest.create(dataMapPath);
        PendingResult<NodeApi.GetLocalNodeResult> localNodeResultAwaitableResponse =
                Wearable.NodeApi.getLocalNode(client);
        localNodeResultAwaitableResponse.setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                        // Until this runs, myNode stays null and isRemote reports every URI as
                        // local.
                        myNode = getLocalNodeResult.getNode();
                    }
                });
    }

    void sendDataMap(final DataMap data,
                             final String path) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // await blocks until the node list arrives, which is why the sends run in
                // doInBackground.
                NodeApi.GetConnectedNodesResult getConnectedNodesResult =
                        Wearable.NodeApi.getConnectedNodes(client).await();

                // Each connected node gets its own copy of the serialized map. With no nodes
                // nothing is sent, and a failed send is only logged.
                for (Node node : getConnectedNodesResult.getNodes()) {
                    MessageApi.SendMessageResult sendMessageResult = Wearable.MessageApi.sendMessage(client,
                            node.getId(), path, data.toByteArray()).await();

                    Log.d(LOG_TAG, "sendDataMap() sendMessageResult: " + sendMessageResult.getStatus().isSuccess());
                }

                return null;
            }
        };
        asyncTask.execute();
    }

    void updateSettingsData(SettingInfo settingInfo) {
        // Null only before connect has run; the update is then dropped with a log line.
        if (putDataMapRequest == null) {
            Log.e(LOG_TAG, "putDataMapRequest is null");
        } else {
            /** Gets the DataMap you can use to set data fields */
            DataMap dataMap = putDataMapRequest.getDataMap();
            // MODE is stored as the enum's int, and SettingsActivity decodes it with
            // AutoAnswerMode.fromInt when reading it back.
            dataMap.putInt(Keys.SettingKey.MODE.name(), settingInfo.getMode().toInt());
            dataMap.putInt(Keys.SettingKey.WAIT_TIME.name(), settingInfo.getWaitTime());
            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            // The put's PendingResult is not awaited, so the method returns before the item is
            // stored.
            Wearable.DataApi.putDataItem(client, putDataRequest);

            Log.d(LOG_TAG, "updateSettingsData()");
        }
    }

    void addDataListener(DataApi.DataListener dataListener) {
        Log.d(LOG_TAG, "addDataListener()");
        Wearable.DataApi.addListener(client, dataListener);
    }

    void removeDataListener(DataApi.DataListener dataListener) {
        Log.d(LOG_TAG, "removeDataListener()");
        Wearable.DataApi.removeListener(client, dataListener);

    }

    public void getAutoAnswerModeSettings(final GetDataMapListener getDataMapListener) {
        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(client);
        ResultCallback<DataItemBuffer> resultCallback = new ResultCallback<DataItemBuffer>() {
            /**
             * Called when the asynchronous activity this result represents completes.
             *
             * @param dataItems Result representing the outcome of the asynchronous activity.
             */

            @Override
            public void onResult(DataItemBuffer dataItems) {
                // Freezing copies the items so they stay usable after dataItems is closed below.
                List<DataItem> freezeResults = FreezableUtils.freezeIterable(dataItems);
                for (DataItem dataItem : freezeResults) {
                    String path = dataItem.getUri().getPath();
                    boolean isRemote = PhoneConnection.this.isRemote(dataItem.getUri().toString());
                    // Only an item at the settings path written by another node counts. The break
                    // stops at the first match, and with no match the listener is never called.
                    if (isRemote && path.equals(dataMapPath)) {
                        DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
                        if (dataMap != null) {
                            getDataMapListener.onGetDataMap(dataMap);
                        } else {
                            Log.w(LOG_TAG, "dataMap is null.");
                        }
                        break;
                    }
                }
                // Always release the DataBuffer to avoid leaking memory
                dataItems.close();
            }
        };
        results.setResultCallback(resultCallback);
    }

    /**
     * Collects the ids of nodes reachable right now; it blocks on await, so callers must be off
     * the main thread.
     */
    private Set<String> getConnectedNodes() {
        HashSet<String> results =new HashSet<>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }
        Log.i(LOG_TAG, "connections count: "+results.size());
        return  results;
    }

    public boolean isConnected() {
        // True when at least one node is connected.
        return !getConnectedNodes().isEmpty();
    }

    private boolean isRemote(String uri) {
        boolean isremote = false;
        if (myNode == null) {
            Log.w(LOG_TAG, "node is null");
        } else if (!uri.matches("^wear://" + myNode.getId() + "/.*$")) {
            isremote = true;
        }
        return isremote;
    }

}
