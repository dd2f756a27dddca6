/*
 * Holds the string keys for intent extras and data maps, taken from enum constant names, plus the
 * remote action names with a fallback parser.
 */
package com.allaza.AGEphone;

import android.util.Log;

public class Keys {
    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private Keys() {
        throw new AssertionError();
    }

    public static String ACTION = "ACTION";

    public enum RemoteActions {
        NONE,
        CALL_ACCEPT,
        DENIAL,
        CALL,
        HANGUP,
        OPEN_SETTINGS,
        UPDATE_SETTING,
        REQUEST_SETTING,
        START_APP,
        STOP_APP;

        // Fixed value
        public static final RemoteActions DEFAULT_VALUE = NONE;

        // Local values
        private static final String LOG_TAG = "RemoteActions";

        /**
         * Enum.valueOf throws on an unknown name or on null; either case is logged and NONE is
         * returned, so safeValueOf("REBOOT") gives NONE.
         */
        public static RemoteActions safeValueOf(String value) {
            RemoteActions result = DEFAULT_VALUE;
            try {
                result = RemoteActions.valueOf(value);
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return result;
        }
    }

    /**
     * Constants here are sent by name(), so renaming one changes the key on the wire.
     */
    public enum SettingKey {
        MODE,
        WAIT_TIME
    }

    public enum HangupKey{
        CALL_ID,
        NAME
    }

    public enum CallKey{
        CALL_ID,
        PICTURE,
        NAME
    }

    public enum IgnoreKey{
        CALL_ID
    }

    public enum DenialKey{
        CALL_ID
    }

    public enum CallAcceptKey{
        CALL_ID
    }
}
