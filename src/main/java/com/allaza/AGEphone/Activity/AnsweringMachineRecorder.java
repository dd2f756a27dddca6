/*
 * Screen for recording, playing back and resetting the answering machine announcement, driven by
 * events from the service. onCreate registers a receiver for start, wave recording, wave playback
 * and audio recorder events, then asks the service to restart its SIP manager for wave recording;
 * the receiver turns those events into calls on AnsweringMachineRecorderView. The activity
 * finishes itself as soon as it is paused, and onDestroy disposes the view, unregisters the
 * receiver and restarts the SIP manager in its normal mode. The reset menu item is forwarded to
 * the view, which enables or disables it through setEnabledResetMenuItem.
 */
package com.allaza.AGEphone.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.AnsweringMachineRecorderView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphoneLibraryBase.R;

public class AnsweringMachineRecorder extends BaseActivityClasses.BaseActionBarActivity implements ApplicationBase.ApplicationUserInterface
{
    private static final String LOG_TAG = "AnsweringMachineRecorder";

    /**
     * Created in onCreate before the SIP manager restart, and set back to null once unregistered;
     * null means there is nothing to unregister.
     */
    private AnsweringMachineRecorderBroadcastReceiver broadcastReceiver = null;

    /**
     * Assigned from the inflated layout at the end of onCreate, and used by every event callback
     * and by onDestroy.
     */
    private AnsweringMachineRecorderView view = null;

    /**
     * Assigned only in onCreateOptionsMenu; setEnabledResetMenuItem relies on the menu having been
     * created first.
     */
    private MenuItem resetMenuItem = null;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Instance: %s", hashCode());
        super.onCreate(savedInstanceState);

        // Applied before the content view is set, so the layout is inflated in the orientation the
        // user selected.
        UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);

        // toolbar related stuff

        final ActionBar actionBar = getSupportActionBar();

        // Configure the ActionBar
        actionBar.setTitle(R.string.answering_machine_recorder_header);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Paired with applicationUserGotDeactivated, the last call in onDestroy.
        ApplicationBase.applicationUserGotActivated(this);

        // create the broadcast receiver before the sip manager is restarted, so its start events are received

        createBroadcastReceiver();

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Restarting SipManager...");
        // The view is only assigned after this call. That works because a receiver registered
        // without a handler runs on the main thread, so no start result can be delivered before
        // onCreate returns.
        GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestartForWaveRecording(); // we create the sip manager anew in (re)start for wave recording

        setContentView(R.layout.view_answering_machine_recorder);
        view = (AnsweringMachineRecorderView)UserInterface.findSubViewWithAssertion(getWindow().getDecorView(), R.id.AnsweringMachineRecorderView);
        // Gives the view a reference back to this activity, for example so it can call
        // setEnabledResetMenuItem.
        view.setParentActivity(this);
    }

    @Override
    protected void onStop()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStop() Instance: %s", hashCode());
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStart() Instance: %s", hashCode());
        super.onStart();

    }

    @Override
    protected void onPause()
    {
        // Finishing on every pause means that leaving the screen ends in onDestroy, which switches
        // the SIP manager back out of wave-recording mode.
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onPause() Instance: %s", hashCode());
        super.onPause();

        // finish the activity when paused
        finish();
    }

    @Override
    protected void onResume()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onResume() Instance: %s", hashCode());
        super.onResume();

    }

    @Override
    protected void onDestroy()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onDestroy() Instance: %s", hashCode());

        // The view is disposed and the receiver removed before the restart, so events produced by
        // the normal restart never reach the disposed view.
        view.dispose();

        destroyBroadcastReceiver();

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Restarting SipManager...");
        // The normal restart undoes the wave-recording restart that onCreate requested.
        GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart(); // this recreates the sip manager

        super.onDestroy();

        ApplicationBase.applicationUserGotDeactivated(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_answering_machine_recorder, menu);
        // Kept so the view can enable or disable the reset action later.
        resetMenuItem = menu.findItem(R.id.AnsweringMachineRecorder_Reset);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get the item id (id of the clicked menu item)
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            // close the recorder on the home option menu item
            ManagedLog.d(LOG_TAG, "onOptionsItemSelected() pressed home option menu item");
            finish();
        }
        else if (itemId == R.id.AnsweringMachineRecorder_Reset)
        {
            // reset the announcement on the reset option menu item
            ManagedLog.d(LOG_TAG, "onOptionsitemSelected() pressed reset announce option menu item");
            view.onResetButtonClicked();
        }
        else
        {
            ManagedLog.d(LOG_TAG, "onOptionsItemSelected() pressed invalid option menu item");
        }

        // Super is called for every item, including home and reset, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    private void createBroadcastReceiver()
    {
        broadcastReceiver = new AnsweringMachineRecorderBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT));
        intentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED));
        intentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED));
        intentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING));
        intentFilter.addAction(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_ERROR));

        // Only senders holding the service process permission are delivered, and because no
        // scheduler handler is passed, onReceive runs on the main thread.
        registerReceiver(broadcastReceiver, intentFilter, MessagingSystem.PERMISSION_SERVICE_PROCESS_ACCESS, null);
    }

    private void destroyBroadcastReceiver()
    {
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }



    private void onServiceStarted()
    {
        ManagedLog.i(LOG_TAG, "onServiceStarted()");

        // Buttons are enabled here, once the service reports its start result after the restart
        // that onCreate requested.
        view.enableAllButtons();
    }


    private void onRecordingWaveFileStatusChanged(boolean isRecording, int audioSessionId)
    {
        ManagedLog.i(LOG_TAG, "onRecordingWaveFileStatusChanged() isRecording = " + isRecording + ", audioSessionId = " + audioSessionId);

        // An audioSessionId of -1 is passed whenever the event carries no recorder session id.
        view.setIsRecording(isRecording, audioSessionId);
    }

    private void onRecordingError()
    {
        ManagedLog.i(LOG_TAG, "onRecordingError()");

        view.onRecordingError();
    }

    private void onPlayingWaveFileStatusChanged(boolean isPlaying)
    {
        ManagedLog.i(LOG_TAG, "onPlayingWaveFileStatusChanged() isPlaying = " + isPlaying);
        view.setIsPlaying(isPlaying);
    }


    public void setEnabledResetMenuItem(boolean enabled)
    {
        // Called by the view to enable or disable the reset action.
        resetMenuItem.setEnabled(enabled);
    }

    private class AnsweringMachineRecorderBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // compareTo returning 0 is a string equality test; the branches are checked in
                // order and only the first match runs.
                if (intent.getAction().compareTo(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT)) == 0)
                {
                    onServiceStarted();

                }
                else if (intent.getAction().compareTo(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED)) == 0)
                {
                    boolean isRecording = intent.getBooleanExtra("recordingWaveFileStatus", false);

                    // The audio engine is read from the global settings on every event, so a
                    // changed setting takes effect for the next status change.
                    SipTypes.AudioEngine audioEngine = SipTypes.AudioEngine.safeValueOf(ApplicationBase.getSettingsAccessor().readGlobalStringValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENGINE));

                    ManagedLog.i(LOG_TAG, "onReceive() EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED isRecording = %s, and audioEngine = %s", isRecording, audioEngine);

                    if (isRecording && (audioEngine == SipTypes.AudioEngine.JAVA))
                    {
                        // we do not report recording yet, wait until we are notified by EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING, which carries the audio session id of the recorder
                        ManagedLog.i(LOG_TAG, "onReceive() still wait for EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING");
                    }
                    else
                    {
                        // Stop events, and start events from engines other than JAVA, are reported
                        // immediately without a session. With the JAVA engine, a start event
                        // reports nothing; a later recorder-started event with session id 42 then
                        // calls setIsRecording(true, 42).
                        onRecordingWaveFileStatusChanged(isRecording, -1);
                    }

                }
                else if (intent.getAction().compareTo(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED)) == 0)
                {
                    boolean isPlaying = intent.getBooleanExtra("playingWaveFileStatus", false);
                    ManagedLog.i(LOG_TAG, "onReceive() EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED isPlaying = " + isPlaying);
                    onPlayingWaveFileStatusChanged(isPlaying);

                }
                else if (intent.getAction().compareTo(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING)) == 0)
                {
                    ManagedLog.i(LOG_TAG, "onReceive() EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING");
                    boolean isRecording = true;
                    // Defaults to -1 if the extra is missing, which matches the value passed in
                    // the immediate-report path.
                    int audioSessionId = intent.getIntExtra("recorderAudioSessionId", -1);
                    onRecordingWaveFileStatusChanged(isRecording, audioSessionId);
                }
                else if (intent.getAction().compareTo(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_ERROR)) == 0)
                {
                    ManagedLog.i(LOG_TAG, "onReceive() EVENT_ON_AUDIO_RECORDER_ERROR");
                    onRecordingError();
                }
            }
            catch (Exception e)
            {
                // Any exception is printed and swallowed, so one failing event lets onReceive
                // return normally but leaves the view in its previous state.
                e.printStackTrace();
            }
        }
    }
}
