package com.allaza.AGEphone.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.allaza.AGEphone.Keys;
import com.google.android.gms.wearable.DataMap;

/**
 * This class contains information about a single call.
 */
public class IncommingCallInfo {

    /**
     * The callers name.
     */
    private final String name;

    /**
     * The unique id of the call.
     */
    private final int callId;

    /**
     * The callers profile picture as byte array.
     */
    private byte[] picture;

    /**
     * Constructor to create a new instance of this class.
     *
     * @param name the name of the caller.
     * @param callId the id of the call.
     * @param picture the bitmap representation as byte array.
     */
    private IncommingCallInfo(String name, int callId, byte[] picture) {
        // Only the name must be non-null. The picture may be any array, including null.
        if (name == null) throw new NullPointerException(toString());
        this.name = name;
        this.callId = callId;
        // The array is kept as given, not copied. Changes to it by the caller show up in
        // getPicture.
        this.picture = picture;
    }

    /**
     * Creates a new IncommingCallInfo by a given data map.
     *
     * @param data the data containing at least the name, id and the byte array of the picture.
     *
     * @return a new instance of this class.
     */
    static IncommingCallInfo create(DataMap data) {
        // A missing NAME entry makes the constructor throw. The id and picture are read without a
        // check.
        return new IncommingCallInfo(data.getString(Keys.CallKey.NAME.name()), data.getInt(Keys.CallKey.CALL_ID.name()), data.getByteArray(Keys.CallKey.PICTURE.name()));
    }

    /**
     * Getter for the name of the caller.
     *
     * @return the name of the caller.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the id of this call.
     *
     * @return the id of this call.
     */
    public int getCallId() {
        return callId;
    }

    /**
     * Getter for the callers picture.
     *
     * @return the callers profile picture.
     */
    public Bitmap getPicture() {
        // Decodes a new Bitmap on every call, so callers that use it repeatedly should keep the
        // result. Null when the phone sent no picture or the bytes cannot be decoded.
        return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    /**
     * The picture bytes are left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IncommingCallInfo{");
        sb.append("name='").append(name).append('\'');
        sb.append(", callId=").append(callId);
        sb.append('}');
        return sb.toString();
    }
}
