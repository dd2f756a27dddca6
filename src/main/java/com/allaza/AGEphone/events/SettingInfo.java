/*
 * Carries the auto-answer mode and wait time that listeners receive on setting updates and app
 * start. Both factories pass the mode as an int to the private constructor, which turns it back
 * into an AutoAnswerMode with fromInt.
 */
package com.allaza.AGEphone.events;

import com.allaza.AGEphone.AutoAnswerMode;
import com.allaza.AGEphone.Keys;
import com.google.android.gms.wearable.DataMap;

public class SettingInfo {

    private final AutoAnswerMode mode;
    private final int waitTime;

    private SettingInfo(int mode, int waitTime) {
        this.mode = AutoAnswerMode.fromInt(mode);
        this.waitTime = waitTime;
    }

    public AutoAnswerMode getMode() {
        return mode;
    }

    public int getWaitTime() {
        return waitTime;
    }

    /**
     * Missing keys fall back to a mode int of 0 and a wait time of 0 instead of failing.
     */
    public static SettingInfo create(DataMap data) {
        return new SettingInfo(data.getInt(Keys.SettingKey.MODE.name(), 0), data.getInt(Keys.SettingKey.WAIT_TIME.name(), 0));
    }

    public static SettingInfo create(AutoAnswerMode mode, int waitTime) {
        // The mode must not be null, since toInt is called on it before construction.
        return new SettingInfo(mode.toInt(), waitTime);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SettingInfo{");
        sb.append("mode=").append(mode);
        sb.append(", waitTime=").append(waitTime);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SettingInfo that = (SettingInfo) o;

        // Two settings are equal only when both the wait time and the mode match.
        return waitTime == that.waitTime && mode == that.mode;

    }

    @Override
    public int hashCode() {
        int result = mode.hashCode();
        result = 31 * result + waitTime;
        return result;
    }
}
