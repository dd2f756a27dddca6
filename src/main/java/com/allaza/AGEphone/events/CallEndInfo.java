package com.allaza.AGEphone.events;

import com.allaza.AGEphone.Keys;
import com.google.android.gms.wearable.DataMap;

/**
 * This class contains information about a ended call.
 */
public class CallEndInfo {

    /**
     * The callers name.
     */
    private final String name;

    /**
     * The id of the call.
     */
    private final int callId;

    /**
     * Create a new instance of a ended call.
     *
     * @param name the name of the caller. The name might be a phone number as well.
     * @param id the id of the call.
     */
    private CallEndInfo(String name, int id) {
        // A null name is rejected here, so equals and hashCode can call name methods without a
        // null check.
        if (name == null) throw new NullPointerException();
        this.name = name;
        this.callId = id;
    }

    /**
     * Getter for the callers name.
     *
     * @return the name of the caller.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the calls id.
     *
     * @return the id of the call.
     */
    public int getCallId() {
        return callId;
    }

    /**
     * Create a instance of this class by a given data map.
     *
     * @param data the data map containing at least the name of the caller and the id of this call.
     *
     * @return a new instance of this class.
     */
    public static CallEndInfo create(DataMap data) {
        // The data map must hold the name under the HANGUP name key. Without it, the constructor
        // throws NullPointerException.
        return new CallEndInfo(data.getString(Keys.HangupKey.NAME.name()), data.getInt(Keys.HangupKey.CALL_ID.name()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallEndInfo that = (CallEndInfo) o;

        // Two instances are equal only when both call id and name match.
        return callId == that.callId && name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Example: for name "a" (hash 97) and callId 5, the result is 31 * 97 + 5 = 3012.
        int result = name.hashCode();
        result = 31 * result + callId;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CallEndInfo{");
        sb.append("name='").append(name).append('\'');
        sb.append(", callId=").append(callId);
        sb.append('}');
        return sb.toString();
    }
}
