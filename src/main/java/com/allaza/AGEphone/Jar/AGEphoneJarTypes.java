package com.allaza.AGEphone.Jar;

import android.os.Parcel;
import android.os.Parcelable;

import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * This class contains the general AGEphone types.
 */
public class AGEphoneJarTypes
{
    /**
     * CallStatusChangeType status defines the possible types of status change for a call.
     */
    public enum CallStatusChangeType
    {
        // All call status change types.
        CALL_INCOMING(0),
        /**
         * Each int must stay unique, because fromInt returns the first entry whose value matches.
         */
        CALL_OUTGOING_PLACED(1),
        CALL_ESTABLISHED(2),
        CALL_DISCONNECTED(3),
        CALL_PUT_ON_HOLD(4),
        CALL_GOT_REPLACED(5),
        ;

        private final int m_value;
        private static final String LOG_TAG = "CallStatusChangeType";
        /**
         * Unknown ints and unknown names both map here, so bad input reads as a disconnected call
         * rather than failing.
         */
        public static final CallStatusChangeType DEFAULT_VALUE = CALL_DISCONNECTED;

        // Private enum constructor.
        private CallStatusChangeType(int value)
        {
            this.m_value = value;
        }

        public int toInt()
        {
            return m_value;
        }
        public static int toInt(CallStatusChangeType data)
        {
            // A null argument throws NullPointerException here; there is no default for null.
            return data.toInt();
        }

        // Returns the entry with the given int value, or the default value if there is none.
        public static CallStatusChangeType fromInt(int intValue)
        {
            // A linear scan over the declared entries. For example, 2 gives CALL_ESTABLISHED,
            // while 7 is logged and gives CALL_DISCONNECTED.
            for (CallStatusChangeType type : CallStatusChangeType.values())
            {
                if (intValue == type.m_value)
                {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Returns the entry with the given name, or the default value if there is none.
        public static CallStatusChangeType safeValueOf(String serializedEnum)
        {
            // Preset so that any failure below leaves the default in place.
            CallStatusChangeType deserializedEnum = DEFAULT_VALUE;
            try
            {
                // valueOf needs the exact, case-sensitive constant name. An unknown name throws
                // IllegalArgumentException and null throws NullPointerException, and the catch
                // below turns both into the default. Renaming a constant breaks any name that was
                // already stored or sent.
                deserializedEnum = CallStatusChangeType.valueOf(serializedEnum);
            }
            catch (Exception ex)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + serializedEnum + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return deserializedEnum;
        }
    }

    /**
     * CallAcceptResultType contains the result of a CallAccept-request.
     */
    public enum CallAcceptResultType implements Parcelable
    {
        // CallAccept request has results
        COMMAND_RESULT_ACCEPTED(0),
        /**
         * Same rules as CallStatusChangeType: the ints must be unique, and the names are what
         * travel in a Parcel.
         */
        COMMAND_RESULT_ERROR_NO_CALL(1),
        COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE(2),
        COMMAND_RESULT_UNKNOWN_ERROR(3),
        ;

        private final int m_value;
        private static final String LOG_TAG = "CallAcceptResultType";
        /**
         * Unknown ints, unknown names and unreadable parcels all become this value.
         */
        public static final CallAcceptResultType DEFAULT_VALUE = COMMAND_RESULT_UNKNOWN_ERROR;

        // Private enum constructor.
        private CallAcceptResultType(int value)
        {
            this.m_value = value;
        }

        public int toInt()
        {
            return m_value;
        }
        public static int toInt(CallAcceptResultType data)
        {
            return data.toInt();
        }

        // Returns the entry with the given int value, or the default value if there is none.
        public static CallAcceptResultType fromInt(int intValue)
        {
            for (CallAcceptResultType type : CallAcceptResultType.values())
            {
                if (intValue == type.m_value)
                {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Returns the entry with the given name, or the default value if there is none.
        public static CallAcceptResultType safeValueOf(String serializedEnum)
        {
            CallAcceptResultType deserializedEnum = DEFAULT_VALUE;
            try
            {
                // Unknown or null names fall back to COMMAND_RESULT_UNKNOWN_ERROR instead of
                // throwing.
                deserializedEnum = CallAcceptResultType.valueOf(serializedEnum);
            }
            catch (Exception ex)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + serializedEnum + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return deserializedEnum;
        }

        //
        // Make this class Parcelable.
        //

        @Override
        public int describeContents()
        {
            return 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the constant name, not the int, because toString is not overridden.
            // Reordering or renumbering entries keeps parcels compatible, but renaming one does
            // not.
            dest.writeSerializable(this.toString());
        }

        /**
         * Generates instances of this class from the Parcel.
         */
        public static final Parcelable.Creator<CallAcceptResultType> CREATOR = new Parcelable.Creator<CallAcceptResultType>()
        {
            @Override
            public CallAcceptResultType createFromParcel(Parcel source)
            {
                // Must read exactly the single String written by writeToParcel, in the same
                // position.
                String serializedString = (String) source.readSerializable();
                // An unrecognised name gives COMMAND_RESULT_UNKNOWN_ERROR instead of an exception
                // on the receiving side.
                CallAcceptResultType deserializedEnum = CallAcceptResultType.safeValueOf(serializedString);
                return deserializedEnum;
            }

            @Override
            public CallAcceptResultType[] newArray(int size)
            {
                return new CallAcceptResultType[size];
            }
        };
    }

    /**
     * CallHangupResultType contains the result of a CallHangup-request.
     */
    public enum CallHangupResultType implements Parcelable
    {
        // CallHangup request has results
        COMMAND_RESULT_ACCEPTED(0),
        /**
         * Same rules as CallAcceptResultType: the ints must be unique and the names are what get
         * parcelled.
         */
        COMMAND_RESULT_ERROR_NO_CALL(1),
        COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE(2),
        COMMAND_RESULT_UNKNOWN_ERROR(3),
        ;

        private final int m_value;
        private static final String LOG_TAG = "CallHangupResultType";
        public static final CallHangupResultType DEFAULT_VALUE = COMMAND_RESULT_UNKNOWN_ERROR;

        // Private enum constructor.
        private CallHangupResultType(int value)
        {
            this.m_value = value;
        }

        public int toInt()
        {
            return m_value;
        }
        public static int toInt(CallHangupResultType data)
        {
            return data.toInt();
        }

        // Returns the entry with the given int value, or the default value if there is none.
        public static CallHangupResultType fromInt(int intValue)
        {
            for (CallHangupResultType type : CallHangupResultType.values())
            {
                if (intValue == type.m_value)
                {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Returns the entry with the given name, or the default value if there is none.
        public static CallHangupResultType safeValueOf(String serializedEnum)
        {
            CallHangupResultType deserializedEnum = DEFAULT_VALUE;
            try
            {
                deserializedEnum = CallHangupResultType.valueOf(serializedEnum);
            }
            catch (Exception ex)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + serializedEnum + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return deserializedEnum;
        }

        //
        // Make this class Parcelable.
        //

        @Override
        public int describeContents()
        {
            return 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the constant name, so renaming an entry breaks parcels between the two sides.
            dest.writeSerializable(this.toString());
        }

        /**
         * Generates instances of this class from the Parcel.
         */
        public static final Parcelable.Creator<CallHangupResultType> CREATOR = new Parcelable.Creator<CallHangupResultType>()
        {
            @Override
            public CallHangupResultType createFromParcel(Parcel source)
            {
                // Must match the single String written by writeToParcel.
                String serializedString = (String) source.readSerializable();
                CallHangupResultType deserializedEnum = CallHangupResultType.safeValueOf(serializedString);
                return deserializedEnum;
            }

            @Override
            public CallHangupResultType[] newArray(int size)
            {
                return new CallHangupResultType[size];
            }
        };
    }

    /**
     * CallDialResultType contains the result of a CallDial-request.
     */
    public enum CallDialResultType implements Parcelable
    {
        // CallDial request has results
        COMMAND_RESULT_ACCEPTED(0),
        /**
         * This enum uses ERROR_INVALID_CALL_STATE at 1 where the other result enums use
         * ERROR_NO_CALL. Keep the ints unique.
         */
        COMMAND_RESULT_ERROR_INVALID_CALL_STATE(1),
        COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE(2),
        COMMAND_RESULT_UNKNOWN_ERROR(3),
        ;

        private final int m_value;
        private static final String LOG_TAG = "CallDialResultType";
        public static final CallDialResultType DEFAULT_VALUE = COMMAND_RESULT_UNKNOWN_ERROR;

        // Private enum constructor.
        private CallDialResultType(int value)
        {
            this.m_value = value;
        }

        public int toInt()
        {
            return m_value;
        }
        public static int toInt(CallDialResultType data)
        {
            return data.toInt();
        }

        // Returns the entry with the given int value, or the default value if there is none.
        public static CallDialResultType fromInt(int intValue)
        {
            for (CallDialResultType type : CallDialResultType.values())
            {
                if (intValue == type.m_value)
                {
                    return type;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        // Returns the entry with the given name, or the default value if there is none.
        public static CallDialResultType safeValueOf(String serializedEnum)
        {
            CallDialResultType deserializedEnum = DEFAULT_VALUE;
            try
            {
                deserializedEnum = CallDialResultType.valueOf(serializedEnum);
            }
            catch (Exception ex)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + serializedEnum + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return deserializedEnum;
        }

        //
        // Make this class Parcelable.
        //

        @Override
        public int describeContents()
        {
            return 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Writes the constant name, so renaming an entry breaks parcels between the two sides.
            dest.writeSerializable(this.toString());
        }

        /**
         * Generates instances of this class from the Parcel.
         */
        public static final Parcelable.Creator<CallDialResultType> CREATOR = new Parcelable.Creator<CallDialResultType>()
        {
            @Override
            public CallDialResultType createFromParcel(Parcel source)
            {
                String serializedString = (String) source.readSerializable();
                // An unrecognised name becomes COMMAND_RESULT_UNKNOWN_ERROR.
                CallDialResultType deserializedEnum = CallDialResultType.safeValueOf(serializedString);
                return deserializedEnum;
            }

            @Override
            public CallDialResultType[] newArray(int size)
            {
                return new CallDialResultType[size];
            }
        };
    }
}
