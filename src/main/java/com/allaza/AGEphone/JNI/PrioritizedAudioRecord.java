package com.allaza.AGEphone.JNI;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.ServiceAudioManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements a prioritized AudioRecord mechanism:
 * 
 * Requests an AudioRecord instance with the given audio source first and if it fails requests additional instances with different audio sources,
 * until one is initialized or it runs out of usable audio sources.
 */
public class PrioritizedAudioRecord
{
    /** Log tag for this class. */
    private static final String LOG_TAG = "PrioritizedAudioRecord";

    /** Maximum number of reset attempts before a recording error is reported. */
    private final static int RETRY_LIMIT = 3;

    /** Singleton instance, set by initialize() and cleared by dispose(). */
    private static PrioritizedAudioRecord instance = null;

    /** The actual AudioRecord instance. */
    private AudioRecord audioRecord = null;

    /** Remember if we broadcasted that recording started recently (for the current instance). */
    private boolean startedRecording = false;

    /** Remember if we broadcasted that recording had errors. */
    private boolean reportedError = false;

    /**
     * These defaults only hold until initialize(), which overwrites every one of them except
     * audioSource, and then sets audioSource to the source it tried last.
     */
    private int audioSource = AudioSource.DEFAULT;
    private int sampleRateInHz = SipTypes.SampleRate.DEFAULT_VALUE.toInt();
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Twice the platform minimum buffer for the default rate, mono and 16-bit PCM.
     */
    private int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 2;
    private int retryCount = 0;

    public PrioritizedAudioRecord()
    {
        ManagedLog.d(LOG_TAG, "PrioritizedAudioRecord()");

        audioRecord = null;
        startedRecording = false;
        reportedError = false;

        // read audio encoding from settings
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        SipTypes.AudioEncoding audioEncoding = SipTypes.AudioEncoding.DEFAULT_VALUE;

        try
        {
            // If reading the setting fails, the error is reported and audioEncoding keeps
            // DEFAULT_VALUE.
            audioEncoding = SipTypes.AudioEncoding.safeValueOf(settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENCODING));
        }
        catch (Exceptions.SettingBaseException ex)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex.getMessage());
        }

        // initialize() later replaces this with its own audioFormat argument.
        audioFormat = audioEncoding.toInt();
    }

    /**
     * Tries the given source first, then DEFAULT, MIC, VOICE_CALL and VOICE_COMMUNICATION in that
     * order, leaving out whichever one was given. After this call, this object is the static
     * instance, even when no source initialized.
     */
    public void initialize(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes)
            throws IllegalArgumentException
    {
        int audio_source = audioSource;
        ManagedLog.d(LOG_TAG, "initialize() Initializing...");

        // define fallback audio sources according to priority
        List<Integer> audioSources = new LinkedList<Integer>();
        // The values are added as Integer objects. remove(Integer.valueOf(...)) therefore removes
        // by value, whereas remove(int) would remove by index.
        audioSources.add(AudioSource.DEFAULT);
        audioSources.add(AudioSource.MIC);
        audioSources.add(AudioSource.VOICE_CALL);
        audioSources.add(AudioSource.VOICE_COMMUNICATION);

        // the given audio source is tried first, so drop it from the fallbacks
        audioSources.remove(Integer.valueOf(audioSource));

        // remember the parameters
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.bufferSizeInBytes = bufferSizeInBytes;
        retryCount = 0;

        // release audio record object if there is one
        if (audioRecord != null)
        {
            // Stop comes before release. dispose() also clears instance, which is set back to this
            // at the end.
            ManagedLog.w(LOG_TAG, "initialize() There is already a AudioRecord object! Stopping and releasing...");
            stop();
            release();
            dispose();
        }

        // retry until there are no audio sources left
        while (true)
        {
            ManagedLog.v(LOG_TAG, "initialize() Trying to create AudioRecord object with: " + "(audioSource = " + audio_source + ", sampleRateInHz = "
                    + sampleRateInHz + ", channelConfig = " + channelConfig + ", audioFormat = " + audioFormat + ", bufferSizeInBytes = " + bufferSizeInBytes
                    + ")...");

            // initialize AudioRecord
            try
            {
                // If construction throws, audioRecord keeps its previous value, which may be null.
                audioRecord = new AudioRecord(audio_source, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
            }
            catch (Exception ex)
            {
                ManagedLog.e(LOG_TAG, "Could not create AudioRecord object: " + ex.getMessage());
            }

            // get current state
            int state = AudioRecord.STATE_UNINITIALIZED;
            try
            {
                // On a null audioRecord this throws. The catch then leaves state as
                // STATE_UNINITIALIZED, so the loop moves on to the next source.
                state = audioRecord.getState();
            }
            catch (Exception ex)
            {
                ManagedLog.e(LOG_TAG, "Could not retrieve state of AudioRecord object: " + ex.getMessage());
            }

            // check for initialization
            if (state == AudioRecord.STATE_INITIALIZED)
            {
                ManagedLog.v(LOG_TAG, "AudioRecord object was initialized successfully.");
                break;
            }
            else
            {
                ManagedLog.v(LOG_TAG, "AudioRecord object was NOT initialized successfully, retrying with different audio source...");
            }

            // check if any audio sources left to try
            if (audioSources.size() != 0)
            {
                // try next audio source
                audio_source = audioSources.get(0);
                audioSources.remove(Integer.valueOf(audio_source));
            }
            else
            {
                // no more audio sources left, give up
                ManagedLog.e(LOG_TAG, "No more audio sources left to try, giving up.");
                // audioRecord may stay null or uninitialized here, so callers should check
                // getState().
                break;
            }
        }

        // remember the audio source that was tried last
        this.audioSource = audio_source;

        // A new AudioRecord gets fresh flags, so the started broadcast can go out again and the
        // error broadcast can go out once.
        startedRecording = false;
        reportedError = false;

        if (instance != null)
        {
            ManagedLog.w(LOG_TAG, "initialize() There is already an instance of PrioritizedAudioRecord! Replacing...");
        }
        instance = this;
        ManagedLog.d(LOG_TAG, "initialize() instance was set to " + instance.hashCode());
    }

    public void dispose()
    {
        ManagedLog.d(LOG_TAG, "dispose() ENTER");
        // Only drops references and does not release the AudioRecord. Call stop() and release()
        // first.
        audioRecord = null;
        instance = null;
        ManagedLog.d(LOG_TAG, "dispose() instance was set to null");
        ManagedLog.d(LOG_TAG, "dispose() EXIT");
    }

    public void startRecording()
    {
        ManagedLog.d(LOG_TAG, "startRecording() ENTER");
        if (audioRecord == null)
        {
            ManagedLog.e(LOG_TAG, "startRecording() No AudioRecord object.");
        }
        else
        {
            // start it
            audioRecord.startRecording();
            ManagedLog.d(LOG_TAG, "startRecording() EXIT");
        }
    }

    public void stop()
    {
        ManagedLog.d(LOG_TAG, "stop() ENTER");
        if (audioRecord == null)
        {
            ManagedLog.e(LOG_TAG, "stop() No AudioRecord object.");
        }
        else
        {
            // stop it, errors while stopping are only logged
            try
            {
                audioRecord.stop();
            }
            catch (Exception ex)
            {
                ManagedLog.w(LOG_TAG, "stop() Error stopping AudioRecord: " + ex.getMessage());
            }

            ManagedLog.d(LOG_TAG, "stop() EXIT");
        }
    }

    public void release()
    {

        ManagedLog.d(LOG_TAG, "release() ENTER");
        if (audioRecord == null)
        {
            ManagedLog.e(LOG_TAG, "release() No AudioRecord object.");
        }
        else
        {
            // release it
            audioRecord.release();
            audioRecord = null;

            ManagedLog.d(LOG_TAG, "release() EXIT");
        }
    }

    /**
     * NewApi is suppressed because getAudioSessionId() is only called behind the JELLY_BEAN check
     * below.
     */
    @SuppressLint("NewApi")
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes)
    {
        int result = 0;

        // read audio data
        if (audioRecord == null)
        {
            ManagedLog.e(LOG_TAG, "read() No AudioRecord object.");
        }
        else
        {
            result = audioRecord.read(audioData, offsetInBytes, sizeInBytes);

            // A short read is only logged. The caller gets the actual count, which can also be a
            // negative error code from AudioRecord.
            if (result != sizeInBytes)
            {
                ManagedLog.w(LOG_TAG, "read() Requested size was " + sizeInBytes + ", but could read only " + result);
            }

            // Only a zero-length read triggers reset(). Any other result, including a negative
            // one, takes the started-recording path.
            if (result == 0)
            {
                ManagedLog.w(LOG_TAG, "read() Read size was 0, trying to reset...");
                reset();
            }
            else
            {
                // check if started recording and report if needed
                if (startedRecording == false)
                {
                    startedRecording = true;

                    try
                    {
                        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING);

                        // add the audio session ID if supported on this API level
                        if (DeviceInfo.supportsApiLevel(android.os.Build.VERSION_CODES.JELLY_BEAN))
                        {
                            int recorder_audio_session_id = audioRecord.getAudioSessionId();
                            intent.putExtra("recorderAudioSessionId", recorder_audio_session_id);
                        }

                        ApplicationBase.getContext().sendBroadcast(intent);
                        ManagedLog.d(LOG_TAG, "read() Broadcast EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING");
                    }
                    catch (Exception ex)
                    {
                        ManagedLog.e(LOG_TAG, "read() Could not broadcast EVENT_ON_AUDIO_RECORDER_STARTED_RECORDING intent: " + ex.getMessage());
                    }
                }
            }
        }

        // return the result
        return result;
    }

    /**
     * Rebuilds the AudioRecord with the remembered parameters and starting from the last tried
     * source. Once retryCount reaches RETRY_LIMIT it only broadcasts the error, at most once while
     * reportedError stays true.
     */
    private void reset()
    {
        // check for retry limit
        if (retryCount >= RETRY_LIMIT)
        {
            // inform about error if not reported before
            if (!reportedError)
            {
                reportedError = true;
                ManagedLog.d(LOG_TAG, "reset() Retry limit reached. Informing about recording failure.");
                try
                {
                    Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_AUDIO_RECORDER_ERROR);
                    ApplicationBase.getContext().sendBroadcast(intent);
                    ManagedLog.d(LOG_TAG, "reset() Broadcast EVENT_ON_AUDIO_RECORDER_ERROR");
                }
                catch (Exception ex)
                {
                    ManagedLog.e(LOG_TAG, "reset() Could not broadcast EVENT_ON_AUDIO_RECORDER_ERROR intent: " + ex.getMessage());
                }
            }

            // quit here
            return;
        }

        // increase retry count
        ++retryCount;
        ManagedLog.d(LOG_TAG, "reset() Trying to reset (" + retryCount + ")");

        // clean up
        ManagedLog.d(LOG_TAG, "reset() Cleaning up...");
        // Order matters: stop and release the old object, reset the audio mode, and only then
        // create the new one.
        stop();
        release();
        dispose();

        // reset AudioMode to be sure
        ManagedLog.d(LOG_TAG, "reset() Resetting AudioMode...");
        ServiceAudioManager.resetAudioMode();

        // create instance again with the remembered parameters
        ManagedLog.d(LOG_TAG, "reset() Restarting...");
        // initialize() sets instance back to this, which dispose() had cleared just above.
        int retries = retryCount;
        initialize(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        retryCount = retries;

        // resume recording on the new object
        if (getState() == AudioRecord.STATE_INITIALIZED)
        {
            startRecording();
        }
    }

    public int getState()
    {
        int state = AudioRecord.STATE_UNINITIALIZED;

        // check for AudioRecord object
        if (audioRecord == null)
        {
            ManagedLog.e(LOG_TAG, "getState() No AudioRecord object.");
        }
        else
        {
            // get state
            state = audioRecord.getState();
        }

        // return the state
        return state;
    }

    public static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
    {
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }

    /**
     * Allows the next non-zero read() on the current instance to broadcast the started event
     * again. It does nothing besides logging when there is no instance.
     */
    public static void resetStartedRecording()
    {
        if (instance == null)
        {
            ManagedLog.w(LOG_TAG, "resetStartedRecording() No instance.");
        }
        else
        {
            try
            {
                instance.startedRecording = false;
            }
            catch (Exception ex)
            {
                ManagedLog.e(LOG_TAG, "resetStartedRecording() Could not get reset startedRecording: " + ex.getMessage());
            }
        }
    }

    /**
     * Sound duration of the recording is not available; always returns 0.0.
     */
    public static float getSoundDuration()
    {
        return 0;
    }
}
