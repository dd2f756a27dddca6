/*
 * Maps the numeric and named forms of the auto answer modes to enum constants, falling back to
 * NONE for unknown input. It also finds a mode's position in the ready_mode string resource array
 * for selection widgets.
 */
package com.allaza.AGEphone;

import android.content.Context;
import android.util.Log;

/**
 * These are the auto answer modes which are used to determine what to do with incoming calls.
 */
public enum AutoAnswerMode {
    NONE(-1),
    ACCEPT(0),
    HOLD(1),
    DECLINE(2),
    BUSY(3),
    BUSY_EVERYWHERE(4),
    IGNORE(5),
    ANSWERING_MACHINE(6),
    CONNECT_TO_SCRIPT(7),
    MANUAL(8),
    SILENT(9),
    ANNOUNCE(10);

    public static final AutoAnswerMode DEFAULT_VALUE = AutoAnswerMode.NONE;

    private static final String LOG_TAG = "AutoAnswerMode";

    private final int intValue;

    private AutoAnswerMode(int intValue) {
        this.intValue = intValue;
    }

    public int toInt() {
        return this.intValue;
    }

    /**
     * Linear search on the stored number: fromInt(3) gives BUSY, while an unlisted value such as
     * 42 gives NONE.
     */
    public static AutoAnswerMode fromInt(int val) {
        for (AutoAnswerMode mode : AutoAnswerMode.values()) {
            if (val == mode.intValue) {
                return mode;
            }
        }
        return DEFAULT_VALUE;
    }

    /**
     * The name match is exact and case-sensitive, so a null or unknown name such as "hold" leaves
     * the NONE default.
     */
    public static AutoAnswerMode safeValueOf(String value) {
        AutoAnswerMode result = DEFAULT_VALUE;
        for (AutoAnswerMode mode : AutoAnswerMode.values()) {
            if (mode.name().equals(value)) {
                result = mode;
                break;
            }
        }
        return result;
    }

    public static int getSelectIndex(Context context, AutoAnswerMode mode, int defaultIndex){
        // Load modes from ressources
        String[] modes = context.getResources().getStringArray(R.array.ready_mode);
        // A negative defaultIndex, or one above the array length, is rejected with 0 rather than
        // being returned later.
        if (modes.length < defaultIndex || defaultIndex < 0) {
            Log.w(LOG_TAG, "defaultIndex is out of range: defaultIndex = " + defaultIndex + ", modes.length = " + modes.length);
            return 0;
        }

        // Search the mode array for a mode with the same name
        int index = 0;
        for (String setting : modes) {
            if (setting.equals(mode.name())) {
                return index;
            }
            index++;
        }
        Log.w(LOG_TAG, "AutoAnswerMode not handled, using default.");
        // Reached only when no entry equals the mode's name, so the caller's defaultIndex is used.
        return defaultIndex;

    }
}
