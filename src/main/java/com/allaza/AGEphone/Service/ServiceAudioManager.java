/*
 * Manages the platform AudioManager for the app's SIP calls: it prepares and tears down the call
 * audio environment, switches audio modes, routes audio to the speakerphone and passes ringer mode
 * changes to the native SIP layer. All state is static: a lazily cached AudioManager, one instance
 * used only as the audio focus listener, a PREPARED/UNPREPARED flag and a flag that records a
 * deferred mode reset. initialize must run before the focus helpers and broadcast handling can
 * act, and dispose unregisters the receiver and clears that state. onAudioStreamCreate and
 * onAudioStreamDestroy are tied together by the status flag. While a legacy call is active,
 * destroy only flags the mode so that resetAudioManagerModeIfRequired can restore it later.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.allaza.AGEphone.Activity.SipSettings.CurrentMediaSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NotInitializedException;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.security.InvalidParameterException;

/**
 * The class implements OnAudioFocusChangeListener only so that the static instance can be passed
 * to requestAudioFocus and abandonAudioFocus; focus callbacks are only logged.
 */
public class ServiceAudioManager implements AudioManager.OnAudioFocusChangeListener {

    public static final String AUDIO_MODE_UNKNOWN_TEXT = "UNKNOWN_AUDIO_MODE";
    public static final String AUDIO_MODE_IN_CALL_TEXT = "MODE_IN_CALL";
    public static final String AUDIO_MODE_RINGTONE_TEXT = "MODE_RINGTONE";
    public static final String AUDIO_MODE_IN_COMMUNICATION_TEXT = "MODE_IN_COMMUNICATION";
    public static final String AUDIO_MODE_NORMAL_TEXT = "MODE_NORMAL";
    private static final String LOG_TAG = "ServiceAudioManager";
    // From Android docs: audio source for a version of the AudioRecord
    // class that records from the same audio source used by the
    // AudioManager.MODE_IN_CALL audio mode.
    public static final String AUDIO_SOURCE_VOICE_CALL_TEXT = "VOICE_CALL";
    // From Android docs: audio source for a version of the AudioRecord
    // class for recording audio/video recording and video calls
    public static final String AUDIO_SOURCE_CAMCORDER_TEXT = "CAMCORDER";
    // From Android docs: audio source for a version of the AudioRecord
    // class for uplink (outgoing voice) audio
    public static final String AUDIO_SOURCE_VOICE_UPLINK_TEXT = "VOICE_UPLINK";
    // From Android docs: audio source for a version of the AudioRecord
    // class for downlink (incoming voice) audio
    public static final String AUDIO_SOURCE_VOICE_DOWNLINK_TEXT = "VOICE_DOWNLINK";
    // Audio source for voice recognition
    public static final String AUDIO_SOURCE_VOICE_RECOGNITION_TEXT = "VOICE_RECOGNITION";
    public static final String AUDIO_SOURCE_DEFAULT_TEXT = "DEFAULT";
    public static final String AUDIO_SOURCE_MIC_TEXT = "MIC";

    /**
     * Own constant for the voice communication recording source, kept as a plain int the same way
     * as MODE_IN_COMMUNICATION below.
     */
    public static final int AUDIO_SOURCE_VOICE_COMMUNICATION = 0x00000007;
    public static final String AUDIO_SOURCE_VOICE_COMMUNICATION_TEXT = "VOICE_COMMUNICATION";
    public static final String AUDIO_SOURCE_UNKNOWN_TEXT = "Unknown AudioSource";
    // Own constant for android.media.AudioManager.MODE_IN_COMMUNICATION,
    // which does not exist before API level 11.
    public static final int MODE_IN_COMMUNICATION = 0x00000003;
    /**
     * Pause between attempts in setSpeakerRoute. A sleep follows every failed attempt, including
     * the last one, so a route that never takes blocks the caller for 5 x 50 = 250 ms.
     */
    private static final int SPEAKERPHONE_RETRY_INTERVAL_IN_MS = 50;
    private static final int MAX_SPEAKERPHONE_RETRY = 5;

    /**
     * Created by initialize and nulled by dispose. requestAudioFocus and abandonAudioFocus only
     * log and return while it is null.
     */
    private static ServiceAudioManager instance = null;
    /**
     * Cache filled by getAudioManager. dispose clears it, so the next access fetches the system
     * service again.
     */
    private static AudioManager audioManager = null;
    /**
     * Guards onAudioStreamCreate and onAudioStreamDestroy, so that a second create or destroy in a
     * row only logs a warning instead of muting, unmuting or changing focus twice.
     */
    private static CallEnvironmentStatus callEnvironmentStatus = CallEnvironmentStatus.UNPREPARED;
    private static BroadcastReceiver ringerAndVibrationBroadcastReceiver = null;
    /**
     * Set only by onAudioStreamDestroy while a legacy call is active. It is cleared by
     * resetAudioManagerMode, by a successful onAudioStreamCreate, and by initialize and dispose.
     */
    private static boolean audioManagerModeRequiresReset = false;

    /**
     * Builds a log label for a focus change value. Unlisted values give text such as "Unknown
     * AudioFocusChange (99)".
     */
    private static String audioFocusChangeToString(final int audioFocusChange) {
        String ret;
        switch (audioFocusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                ret = "AUDIOFOCUS_GAIN";
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
                ret = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                ret = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                ret = "AUDIOFOCUS_LOSS";
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                ret = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                ret = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            }
            default: {
                // AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE is matched only in the default branch and
                // only from KitKat on, so older devices report it as unknown. The early return
                // skips the unknown text.
                if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.KITKAT)) {
                    switch (audioFocusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: {
                            ret = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                            return ret;
                        }
                        default:
                            break;
                    }
                }
                ret = "Unknown AudioFocusChange (" + audioFocusChange + ")";
            }
        }
        return ret;
    }

    /**
     * Requests permanent focus (AUDIOFOCUS_GAIN) on the given stream, with instance as the
     * listener. This needs API level 8 and a prior initialize. A refused request is only logged,
     * and the caller goes on with the call setup.
     */
    private static void requestAudioFocus(final int stream) {
        if (!DeviceInfo.supportsApiLevel(Build.VERSION_CODES.FROYO)) {
            ManagedLog.w(LOG_TAG, "requestAudioFocus() AudioFocus not supported.");
            return;
        }

        if (instance == null) {
            ManagedLog.w(LOG_TAG, "requestAudioFocus() No instance.");
        } else {
            AudioManager audioMan = getAudioManager();
            if (audioMan == null) {
                ManagedLog.w(LOG_TAG, "requestAudioFocus() No AudioManager.");
            } else {
                ManagedLog.v(LOG_TAG, "requestAudioFocus() Requesting AudioFocus");
                final int focusRequestResult = audioMan.requestAudioFocus(instance, stream, AudioManager.AUDIOFOCUS_GAIN);
                if (focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    ManagedLog.w(LOG_TAG, "requestAudioFocus() Request failed.");
                }
            }
        }
    }

    /**
     * Releases the focus held by the same instance object that requestAudioFocus registered. The
     * platform call identifies the request by its listener, not by the stream.
     */
    private static void abandonAudioFocus(final int stream) {
        if (!DeviceInfo.supportsApiLevel(Build.VERSION_CODES.FROYO)) {
            ManagedLog.w(LOG_TAG, "abandonAudioFocus() AudioFocus not supported.");
            return;
        }

        if (instance == null) {
            ManagedLog.w(LOG_TAG, "abandonAudioFocus() No instance.");
        } else {
            AudioManager audioMan = getAudioManager();
            if (audioMan == null) {
                ManagedLog.w(LOG_TAG, "abandonAudioFocus() No AudioManager.");
            } else {
                ManagedLog.v(LOG_TAG, "abandonAudioFocus() Abandoning AudioFocus");
                final int focusRequestResult = audioMan.abandonAudioFocus(instance);
                if (focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    ManagedLog.w(LOG_TAG, "abandonAudioFocus() Request failed.");
                }
            }
        }
    }

    /**
     * Resets all static state, creates the focus listener and registers for ringer and noisy
     * broadcasts. The given context is used only to register the receiver, while the AudioManager
     * itself comes from ApplicationBase.getContext(). dispose must later be called with a context
     * that can unregister the same receiver.
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        instance = new ServiceAudioManager();
        // Fills the cache now, or reuses a manager cached by earlier calls.
        AudioManager maybeAudioManager = getAudioManager();

        callEnvironmentStatus = CallEnvironmentStatus.UNPREPARED;
        audioManagerModeRequiresReset = false;

        ManagedLog.i(LOG_TAG, "::initialize() audioMode is %s", maybeAudioManager.getMode());

        ringerAndVibrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleRingerAndVibrationIntent(intent);
            }
        };

        IntentFilter ringerAndVibrationIntentFilter = new IntentFilter();
        // Broadcasts for this action are only logged by handleRingerAndVibrationIntent.
        ringerAndVibrationIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // The handler checks the same API level, so the vibrate action is both delivered and
        // handled only below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Only registered below API level 16
            ringerAndVibrationIntentFilter.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
        }
        ringerAndVibrationIntentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

        // Registration comes last, so any broadcast delivered afterwards finds the reset state and
        // the new instance in place.
        context.registerReceiver(ringerAndVibrationBroadcastReceiver, ringerAndVibrationIntentFilter);
    }

    /**
     * Undoes initialize and expects the receiver that initialize registered.
     * Context.unregisterReceiver throws if that receiver is not registered on this context.
     */
    public static void dispose(Context context) {
        context.unregisterReceiver(ringerAndVibrationBroadcastReceiver);

        instance = null;
        audioManager = null;
        ringerAndVibrationBroadcastReceiver = null;

        callEnvironmentStatus = CallEnvironmentStatus.UNPREPARED;
        audioManagerModeRequiresReset = false;
    }

    /**
     * Dispatches on the intent action. Only a ringer mode change has an effect: it tells the
     * native layer whether ringing should be silent. Noisy and vibrate setting broadcasts are only
     * logged. The method is public, so it also accepts intents that did not come through the
     * registered receiver.
     */
    public static void handleRingerAndVibrationIntent(Intent intent) {
        String action = intent.getAction();
        String uuid = "";

        if (action == null) {
            ManagedLog.w(LOG_TAG, "Invalid intent received");
        } else {
            AudioManager maybeAudioManager = getAudioManager();
            if (maybeAudioManager != null) {
                ManagedLog.i(LOG_TAG, "::handleRingerAndVibrationIntent() audioMode is %s", maybeAudioManager.getMode());
            }

            // Noisy events, such as a headset being unplugged, cause no routing or mute change
            // here.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                ManagedLog.iTagged(LOG_TAG, "AUDIO", "received intent (%s)", AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                ManagedLog.iTagged(LOG_TAG, "AUDIO", "received ringer mode changed intent (%s)", AudioManager.RINGER_MODE_CHANGED_ACTION);

                try {
                    // The catch below handles the InvalidParameterException that
                    // MessagingSystem.getInt can throw, so a malformed intent is only logged.
                    int ringerMode = MessagingSystem.getInt(intent, AudioManager.EXTRA_RINGER_MODE);
                    switch (ringerMode) {
                        // Normal mode turns native ringing sound back on. Vibrate and silent both
                        // turn it off, because native ringing is a single on/off switch.
                        case AudioManager.RINGER_MODE_NORMAL: {
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "ringer mode changed to normal");

                            NativeInterface.sipManagerSoundSetRingingSilent(false, uuid);
                            break;
                        }
                        case AudioManager.RINGER_MODE_VIBRATE: {
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "ringer mode changed to vibrate");

                            // vibrate but no ringing sound
                            NativeInterface.sipManagerSoundSetRingingSilent(true, uuid);
                            break;
                        }
                        case AudioManager.RINGER_MODE_SILENT: {
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "ringer mode changed to silent");

                            // no vibrating and no sound
                            NativeInterface.sipManagerSoundSetRingingSilent(true, uuid);
                            break;
                        }
                        // Unknown ringer values leave the native ringing state unchanged.
                        default: {
                            ManagedLog.wTagged(LOG_TAG, "AUDIO", "Invalid ringer mode in intent (%d)", ringerMode);
                            break;
                        }
                    }
                } catch (InvalidParameterException e) {
                    ManagedLog.w(LOG_TAG, "Could not access intent extras!");
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && action.equals(AudioManager.VIBRATE_SETTING_CHANGED_ACTION)) {
                // Note: Only handled below API level 16

                ManagedLog.iTagged(LOG_TAG, "AUDIO", "received vibrate setting changed intent (%s)", AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
                // Both extras are read inside one try, so a failure on the setting extra also
                // skips logging the type.
                try {
                    // VIBRATE_SETTING_CHANGED_ACTION has 2 extras:
                    // EXTRA_VIBRATE_SETTING - The new vibrate setting for the
                    // vibrate type that changed. Possible values:
                    //  VIBRATE_SETTING_OFF,
                    //  VIBRATE_SETTING_ON,
                    //  VIBRATE_SETTING_ONLY_SILENT
                    // EXTRA_VIBRATE_TYPE - The vibrate type whose setting has
                    // changed. Possible values:
                    //  VIBRATE_TYPE_NOTIFICATION,
                    //  VIBRATE_TYPE_RINGER

                    int vibrateSetting = MessagingSystem.getInt(intent, AudioManager.EXTRA_VIBRATE_SETTING);
                    switch (vibrateSetting) {
                        case AudioManager.VIBRATE_SETTING_OFF:
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "vibrate setting changed to off");
                            break;
                        case AudioManager.VIBRATE_SETTING_ON:
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "vibrate setting changed to on");
                            break;
                        case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "vibrate setting changed to only silent");
                            break;
                        default:
                            ManagedLog.wTagged(LOG_TAG, "AUDIO", "Invalid vibrate setting in intent (%d)", vibrateSetting);
                            break;
                    }

                    int vibrateType = MessagingSystem.getInt(intent, AudioManager.EXTRA_VIBRATE_TYPE);
                    switch (vibrateType) {

                        case AudioManager.VIBRATE_TYPE_NOTIFICATION:
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "vibrate type changed to notification");
                            break;
                        case AudioManager.VIBRATE_TYPE_RINGER:
                            ManagedLog.iTagged(LOG_TAG, "AUDIO", "vibrate type changed to ringer");
                            break;
                        default:
                            ManagedLog.wTagged(LOG_TAG, "AUDIO", "Invalid vibrate type in intent (%d)", vibrateType);
                            break;
                    }
                } catch (InvalidParameterException e) {
                    ManagedLog.w(LOG_TAG, "Could not access intent extras!");
                }

            } else {
                // Any other action, including the vibrate action from Jelly Bean on, ends here.
                ManagedLog.w(LOG_TAG, "unknown intent received (action: %s)", action);
            }
        }
    }

    /**
     * Performs the mode reset that onAudioStreamDestroy deferred while a legacy call was active,
     * and only logs when nothing was deferred. Without an AudioManager, the mode shows in the log
     * as "UNKNOWN (-1)".
     */
    public static void resetAudioManagerModeIfRequired() {
        if (audioManagerModeRequiresReset) {
            ManagedLog.i(LOG_TAG, "resetAudioManagerModeIfRequired() [AUDIO_MONITORING] Reset of AudioManagerMode (" +
                    audioManagerModeToString(getAudioManagerMode())
                    + ") is required, will reset AudioManagerMode to MODE_NORMAL...");
            resetAudioManagerMode();
        } else {
            ManagedLog.i(LOG_TAG, "resetAudioManagerModeIfRequired() [AUDIO_MONITORING] Reset of AudioManagerMode (" +
                    audioManagerModeToString(getAudioManagerMode()) + ") is NOT required.");
        }
    }

    /**
     * Forces MODE_NORMAL and clears the deferred flag. setAudioMode only logs a mismatch, so the
     * flag is cleared even when the mode did not change.
     */
    private static void resetAudioManagerMode() {
        ManagedLog.i(LOG_TAG, "resetAudioManagerMode() [AUDIO_MONITORING] Resetting AudioManagerMode to MODE_NORMAL...");
        setAudioMode(SipTypes.AudioManagerMode.MODE_NORMAL);
        audioManagerModeRequiresReset = false;
    }

    /**
     * The three sound device calls below only log and forward to the native SIP layer. They keep
     * no state on the Java side.
     */
    public static void disconnectSoundDevice() {
        ManagedLog.i(LOG_TAG, "disconnectSoundDevice()");
        String uuid = "";
        NativeInterface.sipManagerSoundDisconnectSoundDevice(uuid);
    }

    public static void reconnectSoundDevice() {
        String uuid = "";

        ManagedLog.i(LOG_TAG, "reconnectSoundDevice()");
        NativeInterface.sipManagerSoundReconnectSoundDevice(uuid);
    }

    public static void connectSoundDeviceIfRequired() {
        String uuid = "";

        ManagedLog.i(LOG_TAG, "connectSoundDeviceIfDisconnected()");
        NativeInterface.sipManagerSoundConnectSoundDeviceIfRequired(uuid);
    }

    /**
     * @param mute True to mute all further sound effects, False for normal mode.
     */
    public static void muteAllFurtherSoundEffects(final boolean mute) {
        // Forwarded to the native layer, which applies the setting to later sound effects only.
        String uuid = "";

        ManagedLog.i(LOG_TAG, "muteAllFurtherSoundEffects() mute = " + mute);
        NativeInterface.sipManagerSoundMuteAllFurtherSoundEffects(mute, uuid);
    }

    /**
     * stream is an AudioManager STREAM_* value. When no AudioManager is available, the method
     * returns 0.
     */
    public static int getMaxVolume(int stream) {
        int maxVolume = 0;
        AudioManager audioMan = getAudioManager();
        if (audioMan == null) {
            ManagedLog.e(LOG_TAG, "getMaxVolume(). No AudioManager. Assuming maxVolume is 0");
        } else {
            maxVolume = audioMan.getStreamMaxVolume(stream);
        }
        return maxVolume;
    }

    /**
     * Falls back to RINGER_MODE_NORMAL when no AudioManager is available, so callers then act as
     * if ringing were allowed.
     */
    public static int getRingerMode() {
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        AudioManager audioMan = getAudioManager();
        if (audioMan == null) {
            ManagedLog.e(LOG_TAG, "getRingerMode(). No AudioManager. Assuming ringerMode is " + ringerMode);
        } else {
            ringerMode = audioMan.getRingerMode();
        }

        return ringerMode;
    }

    /**
     * @return Returns TRUE if the system is set to silent
     * <p/>
     * For notice: because there is no check for "Vibrate", we see "vibrate" mode as "Silent" for now
     */
    public static boolean isSilentMode() {
        // Asks the system service directly instead of the cache. For example, RINGER_MODE_VIBRATE
        // or RINGER_MODE_SILENT give true. Any exception, such as a missing context or service, is
        // caught and gives false.
        boolean result = false;
        try {
            AudioManager audioManager = (AudioManager) ApplicationBase.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                result = true;
            }
        } catch (Exception e) {
            ManagedLog.w(LOG_TAG, "Error retrieving ringer mode (" + e.getMessage() + ")");
        }
        return result;
    }

    /**
     * Applies only NORMAL, IN_CALL and IN_COMMUNICATION, and logs any other value as skipped. An
     * exception from setMode goes to ErrorManager. The mode is then read back, and a mismatch is
     * only logged, with no retry and no result for the caller. Without a manager, a stack trace is
     * printed instead of throwing.
     */
    public static void setAudioMode(SipTypes.AudioManagerMode audioManagerModes) {
        AudioManager audioMan = getAudioManager();
        if (audioMan == null) {
            (new NotInitializedException()).printStackTrace();
        } else {
            // The platform int from toInt is used both for setMode and for comparing with the mode
            // read back afterwards.
            int audioModeToSet = audioManagerModes.toInt();

            ManagedLog.i(LOG_TAG, "[AUDIO_MONITORING]  setAudioMode() Setting audio mode to %s. " +
                    "Audio mode before settings is %s ...", audioManagerModeToString(audioModeToSet), audioManagerModeToString(audioMan.getMode()));
            switch (audioManagerModes) {
                case MODE_NORMAL:
                case MODE_IN_CALL:
                case MODE_IN_COMMUNICATION: {
                    try {
                        audioMan.setMode(audioModeToSet);
                    } catch (Exception e) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
                    }
                    int currentMode = audioMan.getMode();
                    ManagedLog.i(LOG_TAG, "[AUDIO_MONITORING]  setAudioMode() Audio mode after setting is %s", audioManagerModeToString(currentMode));
                    if (currentMode != audioModeToSet) {
                        ManagedLog.w(LOG_TAG, "[AUDIO_MONITORING]  setAudioMode() Failed to set audio mode to %s, is %s instead.", audioManagerModeToString(audioModeToSet), audioManagerModeToString(currentMode));
                    }

                    break;
                }

                default: {
                    ManagedLog.e(LOG_TAG, "[AUDIO_MONITORING] setAudioMode() Unsupported audio mode (" + audioManagerModes +
                            "). Skipped.");
                    break;
                }
            }
        }
    }

    /**
     * Formats a raw platform mode for logs. For example, 2 gives "MODE_IN_CALL (2)" and the -1
     * from getAudioManagerMode gives "UNKNOWN (-1)".
     */
    public static String audioManagerModeToString(int audioManagerModes) {
        String ret;
        switch (audioManagerModes) {
            case AudioManager.MODE_NORMAL:
                ret = "MODE_NORMAL (0)";
                break;
            case AudioManager.MODE_RINGTONE:
                ret = "MODE_RINGTONE (1)";
                break;
            case AudioManager.MODE_IN_CALL:
                ret = "MODE_IN_CALL (2)";
                break;
            case MODE_IN_COMMUNICATION:
                ret = "MODE_IN_COMMUNICATION (3)";
                break;
            default: {
                ret = "UNKNOWN (" + audioManagerModes + ")";
            }
        }
        return ret;
    }

    /**
     * Returns -1 as a sentinel when no AudioManager is available, so callers can tell that from
     * any real mode value.
     */
    public static int getAudioManagerMode() {
        int currentMode = -1;
        AudioManager audioMan = getAudioManager();
        if (audioMan == null) {
            (new NotInitializedException()).printStackTrace();
        } else {
            currentMode = audioMan.getMode();
        }
        return currentMode;
    }

    /**
     * Runs only when the device info asks for it, from onAudioStreamCreate. The tone is stopped
     * right after it starts and the generator is released at once, so no ToneGenerator stays
     * allocated after the call.
     */
    private static void generateTone() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            ManagedLog.e(LOG_TAG, "generateTone() No AudioManager.");
        } else {
            ManagedLog.i(LOG_TAG, "::generateTone() audioMode is %s", audioManager.getMode());

            // Play a short tone on the voice call stream before the audio mode is switched
            ManagedLog.i(LOG_TAG, "generateTone() Generating a tone before switching audio mode...");
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
            tg.startTone(41);
            tg.stopTone();
            tg.release();
        }
    }

    /**
     * Toggles away from the current mode and back. For example, MODE_NORMAL goes to MODE_IN_CALL
     * and then to MODE_NORMAL, while MODE_IN_CALL goes to MODE_NORMAL and then back to
     * MODE_IN_CALL. The mode is read again afterwards only for the log.
     */
    public static void resetAudioMode() {
        SipTypes.AudioManagerMode originalAudioMode
                = SipTypes.AudioManagerMode.fromInt(getAudioManagerMode());
        SipTypes.AudioManagerMode otherAudioMode = SipTypes.AudioManagerMode.MODE_IN_CALL;

        ManagedLog.i(LOG_TAG, "::resetAudioMode() originalAudioMode is " + originalAudioMode);

        if (originalAudioMode == SipTypes.AudioManagerMode.MODE_IN_CALL) {
            otherAudioMode = SipTypes.AudioManagerMode.MODE_NORMAL;
        }

        setAudioMode(otherAudioMode);
        setAudioMode(originalAudioMode);

        SipTypes.AudioManagerMode afterAudioMode = SipTypes.AudioManagerMode.fromInt(getAudioManagerMode());
        ManagedLog.i(LOG_TAG, "::resetAudioMode() AudioMode after reset is " + afterAudioMode);
    }

    /**
     * Forces MODE_IN_CALL as an intermediate step before onAudioStreamCreate applies the requested
     * mode. The caller skips this step when MODE_IN_CALL is the requested mode.
     */
    private static void resetAudioModeBeforeSwitchingAudioMode() {
        AudioManager maybeAudioManager = getAudioManager();
        if (maybeAudioManager == null) {
            ManagedLog.e(LOG_TAG, "resetAudioModeBeforeSwitchingAudioMode() No AudioManager.");
            return;
        }

        ManagedLog.i(LOG_TAG, "::resetAudioModeBeforeSwitchingAudioMode() before audioMode is %s", maybeAudioManager.getMode());
        ManagedLog.i(LOG_TAG, "resetAudioModeBeforeSwitchingAudioMode() Resetting audio mode to MODE_IN_CALL before applying actual audio mode...");
        setAudioMode(SipTypes.AudioManagerMode.MODE_IN_CALL);

        ManagedLog.i(LOG_TAG, "::resetAudioModeBeforeSwitchingAudioMode() after audioMode is %s", maybeAudioManager.getMode());
    }

    /**
     * Reports EXTERNAL only when the speakerphone is on. Otherwise, and when no AudioManager is
     * available, it reports INTERNAL, whatever other output device is in use.
     */
    public static SipTypes.SpeakerRoute getCurrentSpeakerRoute() {
        // default value is INTERNAL
        SipTypes.SpeakerRoute speakerRoute = SipTypes.SpeakerRoute.INTERNAL;

        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            ManagedLog.w(LOG_TAG, "getCurrentSpeakerRoute() audioManager is null, returning default speaker route");
        } else {
            if (audioManager.isSpeakerphoneOn()) {
                speakerRoute = SipTypes.SpeakerRoute.EXTERNAL;
            }
            ManagedLog.v(LOG_TAG, "getCurrentSpeakerRoute() " + speakerRoute);
        }

        return speakerRoute;
    }

    /**
     * Any route change requested while a legacy call is active is skipped unless force is set.
     * Route values other than INTERNAL and EXTERNAL are ignored.
     */
    public static void changeSpeakerRoute(final SipTypes.SpeakerRoute speakerRoute, final boolean force) {
        if (LegacyCallHandler.isLegacyCallActive() && !force) {
            ManagedLog.v(LOG_TAG, "onChangeSpeakerRoute() legacy call is active, SKIPPED setting SpeakerRoute to " + speakerRoute);
            return;
        }

        ManagedLog.v(LOG_TAG, "onChangeSpeakerRoute() Setting SpeakerRoute to " + speakerRoute + ", force = " + force);
        switch (speakerRoute) {
            case INTERNAL: {
                setSpeakerRoute(false);
                break;
            }
            case EXTERNAL: {
                setSpeakerRoute(true);
                break;
            }
            default: {
                // Do nothing.
                break;

            }
        }
    }

    /**
     * The callback entry point never forces the change, so it always defers to an active legacy
     * call.
     */
    public static void onChangeSpeakerRoute(final SipTypes.SpeakerRoute speakerRoute) {
        changeSpeakerRoute(speakerRoute, false);
    }

    /**
     * Sets the speakerphone and reads it back, trying up to MAX_SPEAKERPHONE_RETRY times and
     * sleeping on the calling thread between tries. For example, success on the third try leaves i
     * = 2 after two 50 ms sleeps. An interrupt is only printed and the loop goes on.
     */
    private static void setSpeakerRoute(boolean on) {
        boolean success = false;
        int i;

        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            for (i = 0; i < MAX_SPEAKERPHONE_RETRY; ++i) {
                audioManager.setSpeakerphoneOn(on);

                if (audioManager.isSpeakerphoneOn() == on) {
                    success = true;
                    break;
                }

                try {
                    Thread.sleep(SPEAKERPHONE_RETRY_INTERVAL_IN_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!success) {
                ManagedLog.e(LOG_TAG, "setSpeakerRoute() Setting SpeakerPhone to " + on + " failed after " + MAX_SPEAKERPHONE_RETRY + " retries.");
            } else if (i > 0) {
                ManagedLog.v(LOG_TAG, "setSpeakerRoute() Setting SpeakerPhone to " + on + " succeeded after " + MAX_SPEAKERPHONE_RETRY + " retries.");
            }
        } else {
            ManagedLog.e(LOG_TAG, "setSpeakerRoute() No AudioManager.");
        }
    }

    /**
     * Prepares the call environment in this order: optional tone, optional detour through
     * MODE_IN_CALL, the requested mode, microphone unmute, music mute and focus request. Then it
     * marks the state PREPARED. While a legacy call is active, nothing is done and the status
     * stays UNPREPARED, so a later destroy is a no-op.
     */
    public static void onAudioStreamCreate(SipTypes.AudioManagerMode audioManagerMode) {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            ManagedLog.e(LOG_TAG, "onAudioStreamCreate() No AudioManager.");
        } else {
            if (LegacyCallHandler.isLegacyCallActive()) {
                ManagedLog.i(LOG_TAG, "onAudioStreamCreate() [AUDIO_MONITORING] legacy call is active, " +
                        "SKIPPED preparing the call environment");
            } else {
                ManagedLog.i(LOG_TAG, "onAudioStreamCreate() [AUDIO_MONITORING] " +
                        "Preparing call environment... audioMode is " + audioManagerModeToString(audioManager.getMode()));

                // A second create without a destroy in between only warns, so the music mute and
                // focus request are not repeated.
                if (callEnvironmentStatus != CallEnvironmentStatus.UNPREPARED) {
                    ManagedLog.w(LOG_TAG, "onAudioStreamCreate() call environment is already prepared.");
                } else {
                    // Generate tone and perform settings on AudioMode (if required)
                    if (ApplicationBase.getDeviceInfo().getGenerateToneBeforeSwitchingAudioMode()) {
                        generateTone();
                    }
                    // Reset the audio mode first if the device requires it,
                    // unless MODE_IN_CALL is requested anyway.
                    if (ApplicationBase.getDeviceInfo().getResetAudioModeBeforeSwitchingAudioMode()
                            && audioManagerMode != SipTypes.AudioManagerMode.MODE_IN_CALL) {
                        resetAudioModeBeforeSwitchingAudioMode();
                    }

                    // The mode is set before the microphone and stream changes. Without an
                    // AudioManager, setAudioMode prints a trace but the rest still runs here,
                    // because the null case was ruled out above.
                    setAudioMode(audioManagerMode);
                    audioManager.setMicrophoneMute(false);

                    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                    CurrentMediaSettings currentMediaSettings = new CurrentMediaSettings(settingsAccessor);
                    // Mute the music stream for the time of the call
                    final int audioStreamInt = currentMediaSettings.getAudioStream().toInt();
                    // When the call itself plays on STREAM_MUSIC, muting that stream would silence
                    // the call, so it stays unmuted.
                    if (audioStreamInt != AudioManager.STREAM_MUSIC) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }

                    requestAudioFocus(audioStreamInt);

                    callEnvironmentStatus = CallEnvironmentStatus.PREPARED;
                    // A freshly prepared environment makes any mode reset deferred by an earlier
                    // legacy-call destroy obsolete.
                    audioManagerModeRequiresReset = false;
                    ManagedLog.i(LOG_TAG, "onAudioStreamCreate() [AUDIO_MONITORING] " +
                            "Prepared call environment. AudioMode is " + audioManagerModeToString(audioManager.getMode()));
                }
            }
        }
    }

    /**
     * Tears down only a PREPARED environment. While a legacy call is active, the state returns to
     * UNPREPARED but the music mute and audio focus are kept. Only a later mode reset is flagged.
     */
    public static void onAudioStreamDestroy() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            ManagedLog.e(LOG_TAG, "onAudioStreamDestroy() No AudioManager.");
        } else {
            ManagedLog.i(LOG_TAG, "onAudioStreamDestroy() [AUDIO_MONITORING] " +
                    "Tearing down call environment... audioMode is " + audioManagerModeToString(audioManager.getMode()));

            // Only a PREPARED environment is torn down, so repeated destroys, or a destroy after a
            // skipped create, only warn.
            if (callEnvironmentStatus != CallEnvironmentStatus.PREPARED) {
                ManagedLog.w(LOG_TAG, "onAudioStreamCreate() call environment is not prepared.");
            } else {
                if (LegacyCallHandler.isLegacyCallActive()) {
                    ManagedLog.i(LOG_TAG, "onAudioStreamDestroy() [AUDIO_MONITORING] legacy call is active, " +
                            "SKIPPED changing audio mode etc.");
                    audioManagerModeRequiresReset = true;
                    callEnvironmentStatus = CallEnvironmentStatus.UNPREPARED;
                } else {
                    ManagedLog.i(LOG_TAG, "onAudioStreamDestroy() [AUDIO_MONITORING] Resetting AudioManagerMode...");
                    // Restores MODE_NORMAL and clears the deferred-reset flag before the
                    // microphone and stream are restored.
                    resetAudioManagerMode();

                    resetMicrophone();

                    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                    CurrentMediaSettings currentMediaSettings = new CurrentMediaSettings(settingsAccessor);

                    final int audioStreamInt = currentMediaSettings.getAudioStream().toInt();
                    // Uses the same condition as onAudioStreamCreate, so music is unmuted only
                    // when create muted it.
                    if (audioStreamInt != AudioManager.STREAM_MUSIC) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }

                    // Releases the focus that onAudioStreamCreate requested for the same stream
                    // setting.
                    abandonAudioFocus(audioStreamInt);

                    callEnvironmentStatus = CallEnvironmentStatus.UNPREPARED;
                    ManagedLog.i(LOG_TAG, "onAudioStreamDestroy() [AUDIO_MONITORING] " +
                            "Teared down call environment... audioMode is " + audioManagerModeToString(audioManager.getMode()));
                }
            }
        }
    }

    /**
     * Mutes and then unmutes the microphone, so it always ends up unmuted, whatever its state was
     * before.
     */
    public static void resetMicrophone() {
        ManagedLog.i(LOG_TAG, "resetMicrophone() [AUDIO_MONITORING] Resetting the microphone...");

        AudioManager audioMan = getAudioManager();
        if (audioMan == null) {
            ManagedLog.e(LOG_TAG, "resetMicrophone() No AudioManager.");
        } else {
            audioMan.setMicrophoneMute(true);
            audioMan.setMicrophoneMute(false);
        }
    }

    /**
     * Returns the cached manager, or fetches it from the application context. Exceptions are
     * caught and logged. A failed fetch leaves the cache null, so each later call tries again and
     * callers must handle a null result.
     */
    private static AudioManager getAudioManager() {
        if (audioManager != null) {
            return audioManager;
        }

        try {
            ManagedLog.d(LOG_TAG, "getAudioManager() Will retrieve system's AudioManager");
            audioManager = (AudioManager) ApplicationBase.getContext().getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            ManagedLog.e(LOG_TAG, "getAudioManager() Could not retrieve audio manager: " + e.getMessage());
        }

        if (audioManager == null) {
            ManagedLog.e(LOG_TAG, "getAudioManager() Could not retrieve audio manager.");
        }

        return audioManager;
    }

    /**
     * Focus changes are only logged. Losing focus neither pauses, ducks nor mutes the call audio.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        ManagedLog.i(LOG_TAG, "onAudioFocusChange() " + audioFocusChangeToString(focusChange));
    }

    /**
     * Reconnects the native sound device only if at least one call is talking. The loop stops at
     * the first talking call. An exception while reading the call status is caught before any call
     * is found, so then nothing is reconnected.
     */
    public static void onHeadsetPlugEvent() {
        ManagedLog.i(LOG_TAG, "onHeadsetPlugEvent()");

        boolean hasTalkingCalls = false;
        try {
            CallStatus callStatus = GlobalClassAccess.getSipService().getCurrentSipStatus().getCallStatus();
            for (CallData callData : callStatus.getData()) {
                if (callData.isTalking()) {
                    hasTalkingCalls = true;
                    break;
                }
            }
        } catch (Exception e) {
            ManagedLog.w(LOG_TAG, "onHeadsetPlugEvent() Could not retrieve overall call state: "
                    + e.getMessage());
        }

        if (hasTalkingCalls) {
            ManagedLog.i(LOG_TAG, "onHeadsetPlugEvent() Reconnecting sound device because there are " +
                    "talking calls...");
            reconnectSoundDevice();
        }
    }

    /**
     * Checks only for a wired headset through isWiredHeadsetOn, and returns false when no
     * AudioManager is available.
     */
    public static boolean isHeadsetPlugged() {
        boolean headsetIsPlugged = false;
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            ManagedLog.w(LOG_TAG, "isHeadsetPlugged() No AudioManager. Assuming Headset is unplugged.");
        } else {
            headsetIsPlugged = audioManager.isWiredHeadsetOn();
        }
        return headsetIsPlugged;
    }

    /**
     * PREPARED is set only by onAudioStreamCreate, and UNPREPARED by onAudioStreamDestroy,
     * initialize and dispose.
     */
    private enum CallEnvironmentStatus {
        UNPREPARED, PREPARED;
    }
}
