/*
 * Immutable pair of an auto-answer mode and a wait time. Two instances are equal when both fields
 * match, and the hash code is built from the same two fields, so instances can serve as map keys
 * or be compared to detect a changed setting.
 */
package com.allaza.AGEphone.Service.Wear;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;

public class AutoAnswerSettingsData
{
    private final static String LOG_TAG = AutoAnswerSettingsData.class.getSimpleName();

    private final SipTypes.AutoAnswerMode mode;
    private final int waitTime;

    /**
     * Package-private, so only classes in this package create instances; mode is stored as given,
     * null included.
     */
    AutoAnswerSettingsData(SipTypes.AutoAnswerMode mode, int waitTime)
    {
        this.mode = mode;
        this.waitTime = waitTime;
    }

    public SipTypes.AutoAnswerMode getMode()
    {
        return mode;
    }

    public int getModeInt()
    {
        // Delegates to the mode's own int encoding; a null mode throws NullPointerException here.
        return mode.toInt();
    }

    public int getWaitTime()
    {
        return waitTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AutoAnswerSettingsData that = (AutoAnswerSettingsData) o;

        // Mode is compared by reference, and wait time by value.
        return waitTime == that.waitTime && mode == that.mode;

    }

    @Override
    public int hashCode()
    {
        // A null mode contributes 0, so with mode hash h and waitTime 5 the result is 31*h + 5, or
        // just 5 when mode is null.
        int result = mode != null ? mode.hashCode() : 0;
        result = 31 * result + waitTime;
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AutoAnswerSettingsData{");
        sb.append("mode=").append(mode);
        sb.append(", waitTime=").append(waitTime);
        sb.append('}');
        return sb.toString();
    }

}
