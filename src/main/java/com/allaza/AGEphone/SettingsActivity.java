/*
 * Shows and edits the watch's auto-answer settings: a spinner for the ready mode and a seek bar
 * for the ringing wait in seconds. Once the layout stub inflates, it registers for data-layer
 * changes and asks ConnectionManager for the stored settings. The first fetch, later data-layer
 * changes and peer connect broadcasts feed the updateGuiWithSettings overloads, while disconnect
 * broadcasts go to updateGuiNoConnection. Each GUI update and each apply first checks connectivity
 * on a background thread. It then either shows the values and enables the controls, or disables
 * them under a could-not-connect label.
 */
package com.allaza.AGEphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.allaza.AGEphone.connection.ConnectionManager;
import com.allaza.AGEphone.connection.GetDataMapListener;
import com.allaza.AGEphone.events.SettingInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

public class SettingsActivity extends Activity implements DataApi.DataListener {

    private static final String LOG_TAG = "SettingsActivity";

    /**
     * View fields stay null until the WatchViewStub finishes inflating, so any method that touches
     * them assumes onLayoutInflated has already run.
     */
    private Spinner readyModeSelection;
    private SeekBar ringingTime;
    private TextView ringingTimeSeconds;
    private Button updateButton;
    private ArrayAdapter<CharSequence> adapter;

    /**
     * Created along with the activity on the main thread, so runnables posted from onDataChanged
     * update the views on that thread.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Log.d(LOG_TAG, "onCreate()");


        // The stub inflates its layout later, so all view lookups, listener registration and the
        // first settings fetch wait for its callback.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(final WatchViewStub stub) {
                readyModeSelection = (Spinner) stub.findViewById(R.id.SettingsReadyMode);
                ringingTimeSeconds = (TextView) stub.findViewById(R.id.SettingsRingingTimeSeconds);
                ringingTime = (SeekBar) stub.findViewById(R.id.SettingsRingingTime);
                updateButton = (Button) stub.findViewById(R.id.SettingsApply);

                // The spinner shows the entries of state_array, but updateSettings maps the chosen
                // position into ready_mode, so both arrays must list the modes in the same order.
                adapter = ArrayAdapter.createFromResource(
                        SettingsActivity.this,
                        R.array.state_array,
                        android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(R.layout.settings_ready_mode_item);
                readyModeSelection.setAdapter(adapter);

                ringingTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Keeps the label in step with the bar: progress is the only format
                        // argument, so a progress of 15 is shown through the R.string.sec pattern
                        // with 15 filled in.
                        ringingTimeSeconds.setText(
                                String.format(
                                        stub.getResources().getString(R.string.sec),
                                        progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        //empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        //empty
                    }

                });

                // Registered only after inflation because onDataChanged ends in view updates;
                // onDestroy removes it again.
                ConnectionManager.INSTANCE.addDataListener(SettingsActivity.this);
                GetDataMapListener getDataMapListener = new GetDataMapListener() {
                    @Override
                    public void onGetDataMap(DataMap dataMap) {
                        // PhoneConnection calls back only when it finds a stored settings item
                        // from the phone, so with none the controls keep their inflated defaults.
                        if(dataMap != null){
                            updateGuiWithSettings(dataMap);
                        }
                    }
                };
                ConnectionManager.INSTANCE.getAutoAnswerModeSettings(getDataMapListener);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "onStart()");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.ON_PEER_CONNECTION.getAction());
        intentFilter.addAction(IntentActions.ON_PEER_DISCONNECTION.getAction());
        registerReceiver(receiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");

        ConnectionManager.INSTANCE.removeDataListener(this);
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Applies the chosen mode and wait time. isConnected blocks on a node query, so it runs in
     * doInBackground; the views are read only in onPostExecute, on the main thread.
     */
    public void updateSettings(View view) {
        Log.d(LOG_TAG, "updateSettings()");

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ConnectionManager.INSTANCE.isConnected();
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                if (!connected) {
                    updateGuiNoConnection();
                } else {
                    String[] modes = getResources().getStringArray(R.array.ready_mode);
                    // Spinner position 2 picks ready_mode[2], which safeValueOf turns into an
                    // AutoAnswerMode.
                    String mode = modes[SettingsActivity.this.readyModeSelection.getSelectedItemPosition()];
                    AutoAnswerMode autoAnswerMode = AutoAnswerMode.safeValueOf(mode);
                    int waitTime = ringingTime.getProgress();
                    // Writes the pair as a data item rather than a message; the wait time is the
                    // raw bar progress in seconds.
                    ConnectionManager.INSTANCE.updateAutoAnswerModeSettings(autoAnswerMode, waitTime);
                }
            }
        };
        task.execute();

    }

    /**
     * Both keys must be present; a map lacking either is logged and ignored, so the GUI stays as
     * it was. MODE is read as an int, the form in which PhoneConnection.updateSettingsData writes
     * it.
     */
    private void updateGuiWithSettings(DataMap dataMap) {
        if (!dataMap.containsKey(Keys.SettingKey.WAIT_TIME.name()) || !dataMap.containsKey(Keys.SettingKey.MODE.name())) {
            Log.e(LOG_TAG, "Required settings value is missing.");
            return;
        }
        int waitTime = dataMap.getInt(Keys.SettingKey.WAIT_TIME.name());
        int autoAnswerInt = dataMap.getInt(Keys.SettingKey.MODE.name());
        AutoAnswerMode autoAnswerMode = AutoAnswerMode.fromInt(autoAnswerInt);
        updateGuiWithSettings(autoAnswerMode, waitTime);

    }

    /**
     * Used by the peer-connection broadcast, whose extras are first wrapped in a SettingInfo.
     */
    private void updateGuiWithSettings(SettingInfo settings) {
        updateGuiWithSettings(settings.getMode(), settings.getWaitTime());
    }

    /**
     * Common end of the overloads. It re-checks connectivity off the main thread, so even fresh
     * settings are shown only while a node is connected; otherwise the disconnected state is
     * shown.
     */
    private void updateGuiWithSettings(final AutoAnswerMode mode, final int waitTime) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ConnectionManager.INSTANCE.isConnected();
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                if (connected) {
                    SettingsActivity.this.readyModeSelection.setSelection(
                            AutoAnswerMode.getSelectIndex(SettingsActivity.this, mode, 0)
                    );
                    ringingTime.setProgress(waitTime);

                    // Restores the button label and enabled state that updateGuiNoConnection
                    // replaces.
                    updateButton.setText(getResources().getString(R.string.update_button));
                    updateButton.setEnabled(true);
                    readyModeSelection.setEnabled(true);
                    ringingTime.setEnabled(true);
                } else {
                    updateGuiNoConnection();
                }
            }
        };
        task.execute();
    }

    /**
     * Resets to the default mode and a 10-second wait, the same fallback the connection broadcast
     * uses for missing extras. It also locks the controls so nothing can be applied while offline.
     */
    private void updateGuiNoConnection() {
        readyModeSelection.setSelection(
                AutoAnswerMode.getSelectIndex(this, AutoAnswerMode.DEFAULT_VALUE, 0)
        );
        ringingTime.setProgress(10);

        updateButton.setText(getResources().getString(R.string.could_not_connect));
        updateButton.setEnabled(false);
        readyModeSelection.setEnabled(false);
        ringingTime.setEnabled(false);
    }

    /**
     * Registered in onStart for the two peer actions; an intent matching neither leaves the GUI
     * alone.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "receive broadcast: " + intent.getAction());

            if (intent.getAction().equals(IntentActions.ON_PEER_CONNECTION.getAction())) {
                // Missing extras fall back to the default mode and 10 seconds, so a bare
                // connection broadcast still shows those values and enables the controls.
                int mode = intent.getIntExtra(Keys.SettingKey.MODE.name(), AutoAnswerMode.DEFAULT_VALUE.toInt());
                int waitSec = intent.getIntExtra(Keys.SettingKey.WAIT_TIME.name(), 10);
                updateGuiWithSettings(SettingInfo.create(AutoAnswerMode.fromInt(mode), waitSec));
            }
            if (intent.getAction().equals(IntentActions.ON_PEER_DISCONNECTION.getAction())) {
                updateGuiNoConnection();
            }
        }

    };

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.d(LOG_TAG, "onDataChanged");
        // Only TYPE_CHANGED events update the GUI; deletions are skipped.
        for (DataEvent dataEvent : dataEvents) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                Log.d(LOG_TAG, "Settings were updated.");
                // The DataMap is taken out before the buffer is closed after the loop. The view
                // update is posted to the handler so it runs on the main thread.
                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                final DataMap res = dataMap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGuiWithSettings(res);
                    }
                });

            }
        }
        // Releases the event buffer once every event has been handled.
        dataEvents.close();


    }
}
