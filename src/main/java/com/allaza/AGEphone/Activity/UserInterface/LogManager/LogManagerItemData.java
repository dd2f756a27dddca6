/*
 * Holds one log row: the file name, a size text such as "12 KB", and a checked flag. The name and
 * size are fixed; only the checked flag changes, and the list adapter and the row's view share the
 * same object. Being Parcelable, a list of these can be put into a Bundle, as with the
 * confirmation dialog's arguments.
 */
package com.allaza.AGEphone.Activity.UserInterface.LogManager;

import android.os.Parcel;
import android.os.Parcelable;

public class LogManagerItemData implements Parcelable
{
    private final String name;
    private final String size;
    private boolean isChecked = false;

    /**
     * Placeholder with empty strings, used by a row view until it is initialized with real data.
     */
    public LogManagerItemData()
    {
        name = "";
        size = "";
        isChecked = false;
    }

    public LogManagerItemData(final String name, final String size, final boolean isChecked)
    {
        this.name = name;
        this.size = size;
        this.isChecked = isChecked;
    }

    public String getName()
    {
        return name;
    }

    public String getSize()
    {
        return size;
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    public void setChecked(final boolean isChecked)
    {
        this.isChecked = isChecked;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here (name, size, flag) must match the read order in createFromParcel,
        // because Parcel values are read back strictly in sequence.
        dest.writeString(name);
        dest.writeString(size);
        // The flag is written as an int; createFromParcel treats any non-zero value as checked.
        dest.writeInt(isChecked ? 1 : 0);
    }

    /**
     * Parcelable requires this static CREATOR so that getParcelableArrayList can rebuild the
     * items.
     */
    public static final Parcelable.Creator<LogManagerItemData> CREATOR = new Parcelable.Creator<LogManagerItemData>()
    {
        public LogManagerItemData createFromParcel(Parcel in)
        {
            String name = in.readString();
            String size = in.readString();
            boolean isChecked = (in.readInt() != 0);

            return new LogManagerItemData(name, size, isChecked);
        }

        public LogManagerItemData[] newArray(int size)
        {
            return new LogManagerItemData[size];
        }
    };
}
