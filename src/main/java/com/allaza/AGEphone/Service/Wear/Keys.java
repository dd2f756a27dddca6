/*
 * Names shared by the phone and the watch for DataMap keys and message actions. Each enum's name()
 * is used as a key string, so renaming a constant changes the wire format on both sides.
 * RemoteActions also turns an incoming action string back into a constant without throwing.
 */
package com.allaza.AGEphone.Service.Wear;

import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Keys and actions used in messages exchanged with the wear device.
 */
class Keys
{
    /**
     * Key under which every outgoing and incoming message stores its RemoteActions name.
     */
    public static String ACTION = "ACTION";

    private Keys()
    {
        // Throwing here stops instantiation even through reflection; the class only holds
        // constants.
        throw new AssertionError();
    }

    enum SettingKey
    {
        MODE,
        WAIT_TIME
    }

    enum HangupKey
    {
        CALL_ID,
        NAME,
    }

    enum CallKey
    {
        CALL_ID,
        NAME,
        PICTURE
    }

    enum Status
    {
        SUCCESS,
        FAILED
    }

    enum IgnoreKey
    {
        CALL_ID
    }

    enum DenialKey
    {
        CALL_ID
    }

    public enum CallAcceptKey
    {
        CALL_ID
    }

    /**
     * Action names carried under ACTION; NONE stands for an action that is missing or not
     * recognised.
     */
    enum RemoteActions
    {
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

        private final static String LOG_TAG = RemoteActions.class.getSimpleName();

        public static final RemoteActions DEFAULT_VALUE = NONE;
        public static RemoteActions safeValueOf(String name)
        {
            // Starts at NONE so any failure below leaves the default in place.
            RemoteActions valueOfResult = DEFAULT_VALUE;

            try
            {
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null; catching Exception covers both, so a message
                // without ACTION decodes to NONE.
                valueOfResult = RemoteActions.valueOf(name);
            }
            catch (Exception e)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + name + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return valueOfResult;
        }
    }

}
