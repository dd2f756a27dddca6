/*
 * Drives repeated device vibration from a HandlerBasedTimer, governed by the global incoming-call
 * vibration setting. start() stores a VibrateMode and starts the timer. On each timer callback,
 * onHandlerBasedTimerUpdated vibrates for ON, does nothing for OFF, and for SETTING reads the
 * stored setting, which may in turn defer to the system ringer mode. Each vibration lasts half the
 * timer interval. stop() halts the timer, resets the mode and cancels any vibration still running,
 * so start and stop are meant to bracket the period in which vibration should repeat.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

/**
 * Registers itself as the timer's listener, so all vibration decisions happen inside timer
 * callbacks rather than in start().
 */
public class VibrationTimer implements OnHandlerBasedTimerUpdatedListener {
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = "VibrationTimer";

    /**
     * Changed only by start() and stop(), never by timer callbacks, so it reflects what the caller
     * asked for rather than whether the device is vibrating right now.
     */
    private boolean isRunning;
    private HandlerBasedTimer timer;
    /**
     * Used both as the timer period and, halved, as the vibration length. For example, 2000 gives
     * 1000 ms of vibration followed by about 1000 ms of pause per cycle.
     */
    private int interval;

    /**
     * Chosen in start() and read on every timer callback; reset to SETTING by stop().
     */
    private VibrateMode vibrateMode;

    private Vibrator vibrator;
    private AudioManager audioManager;

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // INITLIZE
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public VibrationTimer(Context context, int interval) {
        this.isRunning = false;
        // Starts in SETTING, so a callback arriving before any start() call would consult the user
        // setting.
        this.vibrateMode = VibrateMode.DEFAULT_VALUE;
        this.interval = interval;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The timer gets the same interval that vibrate() halves, keeping each vibration shorter
        // than one timer period.
        timer = new HandlerBasedTimer(this.interval);
        timer.setOnHandlerBasedTimerListener(this);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC
    // ////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 최초로 vibrate를 실행하는 용도.
     */
    public void start() {
        // Uses SETTING, so the user's setting decides whether each tick vibrates.
        start(VibrateMode.DEFAULT_VALUE);
    }

    /**
     * Start the timer.
     *
     * @param vibrateMode
     */
    public void start(VibrateMode vibrateMode) {
        this.isRunning = true;
        // The mode is stored before the timer starts so that any callback the timer makes reads
        // the new mode.
        this.vibrateMode = vibrateMode;
        timer.start();

        ManagedLog.i(LOG_TAG, "[VIBRATE] vibrateMode:" + this.vibrateMode);
    }

    /**
     * Stop the timer.
     */
    public void stop() {
        this.isRunning = false;
        // Resetting the mode here means a late callback after stop() follows the settings path,
        // not a previous ON.
        this.vibrateMode = VibrateMode.DEFAULT_VALUE;
        timer.stop();
        // Stopping the timer does not end a vibration already started, which can still have up to
        // interval/2 ms left, so it is cancelled explicitly.
        vibrator.cancel();
    }

    public boolean isRunning() {
        return isRunning;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void vibrateBasedOnUserSettings() {
        // Get value from settings
        String vibrateOnIncomingCall;
        try {
            // Read again on every tick, so a change to the setting takes effect on the next timer
            // callback.
            vibrateOnIncomingCall = ApplicationBase.getSettingsAccessor().readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_VIBRATION_ON_INCOMING_CALL);
        } catch (SettingBaseException e) {
            e.printStackTrace();
            // If the setting cannot be read, the setting enum's default string is used and matched
            // below like a stored value.
            vibrateOnIncomingCall = SipGeneralSettings.VibrateOnIncomingCall.DEFAULT_VALUE.toString();
        }

        // Compares string forms. A null or unrecognized value matches none of the branches, so the
        // code only logs a warning and leaves any running vibration untouched.
        if (SipGeneralSettings.VibrateOnIncomingCall.SYSTEM.toString().equals(vibrateOnIncomingCall)) {
            vibrateBasedOnSystem();
        } else if (SipGeneralSettings.VibrateOnIncomingCall.ON.toString().equals(vibrateOnIncomingCall)) {
            vibrate();
        } else if (SipGeneralSettings.VibrateOnIncomingCall.OFF.toString().equals(vibrateOnIncomingCall)) {
            cancelVibrate();
        } else {
            ManagedLog.w(LOG_TAG, "vibrateBasedOnUserSettings() unknown value (%s)", vibrateOnIncomingCall);
        }
    }

    private void vibrateBasedOnSystem() {
        // SYSTEM mode follows the phone's ringer. Only RINGER_MODE_VIBRATE vibrates directly; the
        // normal and silent modes fall into the else branch.
        int ringerMode = audioManager.getRingerMode();
        ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() overallVibrationBehavior = SYSTEM_DEFAULT, ringerMode = " + ringerMode);

        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() ringerMode is RINGER_MODE_VIBRATE - will vibrate");
            vibrate();
        } else {
            ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() ringerMode is NOT RINGER_MODE_VIBRATE");

            // NOTE:
            // * API level 16 (Build.VERSION_CODES.JELLY_BEAN) deprecates "shouldVibrate()"

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() SDK is < 16, checking shouldVibrate()");

                // Only on API levels below 16 does the AudioManager get a say; on newer levels the
                // else branch always cancels.
                if (audioManager.shouldVibrate(AudioManager.VIBRATE_SETTING_OFF)) {
                    ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() shouldVibrate() is TRUE - will vibrate");
                    vibrate();
                } else {
                    ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() shouldVibrate() is FALSE - will not vibrate");
                    cancelVibrate();
                }
            } else {
                ManagedLog.i(LOG_TAG, "vibrateBasedOnSystem() SDK is >= 16. Should not check shouldVibrate(). Will not vibrate.");
                // On API 16 and later, a ringer mode other than vibrate never vibrates.
                cancelVibrate();
            }
        }
    }

    /**
     * vibrate the device using an Android specific Vibrate mechanism.
     */
    private void vibrate() {
        // Integer division truncates, so an interval of 1 yields a 0 ms vibration.
        vibrator.vibrate(this.interval / 2);
    }

    private void cancelVibrate() {
        // Also used for the OFF setting, so a vibration started on an earlier tick stops when the
        // setting turns off.
        vibrator.cancel();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // IMPLEMENTS [OnHandlerBasedTimerUpdatedListener]
    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onHandlerBasedTimerUpdated(HandlerBasedTimer timer) {
        // SETTING and any other value both take the settings path. OFF neither vibrates nor
        // cancels, so it only stops future ticks from vibrating.
        switch (vibrateMode) {
            case ON:
                vibrate();
                break;
            case SETTING:
                vibrateBasedOnUserSettings();
                break;
            case OFF:
                break;
            default:
                vibrateBasedOnUserSettings();
                break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // INTERNAL CLASS
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public enum VibrateMode {
        /**
         * The int codes are -1, 0 and 1; fromInt() and toInt() convert between these codes and the
         * constants.
         */
        SETTING(-1),
        OFF(0),
        ON(1);

        // ////////////////////////////////////////////////////////////////////////////////////////
        // VARIABLES
        // ////////////////////////////////////////////////////////////////////////////////////////
        private static final String LOG_TAG = "VibrateMode";

        /**
         * SETTING is the fallback used by the timer, by stop(), and by fromInt() and safeValueOf()
         * on bad input.
         */
        public static final VibrateMode DEFAULT_VALUE = VibrateMode.SETTING;

        private final int intValue;

        // ////////////////////////////////////////////////////////////////////////////////////////
        // INITIALIZE
        // ////////////////////////////////////////////////////////////////////////////////////////

        VibrateMode(int intValue) {
            this.intValue = intValue;
        }

        // ////////////////////////////////////////////////////////////////////////////////////////
        // PUBLIC
        // ////////////////////////////////////////////////////////////////////////////////////////
        public int toInt() {
            // Delegates to the static overload, which reads the stored code; SETTING.toInt() is
            // -1.
            return this.toInt(this);
        }

        public static int toInt(VibrateMode data) {
            return data.intValue;
        }

        public static VibrateMode fromInt(int intValue) {
            // Searches the constants in declaration order. fromInt(0) returns OFF, while
            // fromInt(5) matches nothing, logs a warning and returns SETTING.
            for (VibrateMode data : VibrateMode.values()) {
                if (intValue == data.toInt()) {
                    return data;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static VibrateMode safeValueOf(String s) {
            // Regular valueOf() would throw on unknown values. Here we make sure we do not crash and use the
            // default value instead:
            VibrateMode result = DEFAULT_VALUE;
            try {
                // valueOf is case-sensitive and rejects null, so "ON" gives ON, while "on" or null
                // throws, is caught here, and leaves SETTING.
                result = valueOf(s);
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + s + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }
}
