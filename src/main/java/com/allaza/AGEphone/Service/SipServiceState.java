/*
 * Keeps the SIP service's ready state and overall call state, each paired with the value it
 * replaced, and refreshes a status notification through a wrapper when one of them changes.
 * setReadyState records the new ready state, polls the call state from the global SIP service
 * through updateOverallCallState, and then asks updateServiceStateNotificationIfRequired whether
 * to refresh; setOverallCallState takes the same refresh path on its own. The decision compares
 * current and earlier values in getUpdateType and is filtered by the two notification profile
 * flags, which are read again on every refresh. The wrapper gets its data back through the two
 * getters of the data provider interface.
 */
package com.allaza.AGEphone.Service;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Tracks the ready state and the overall call state, each with an earlier value it held,
 * and decides from them whether the notification is refreshed. The notification wrapper is
 * only created when a notification profile flag is on.
 */
public class SipServiceState implements ServiceStateNotificationWrapper.ServiceStateNotificationDataProvider
{
    private final static String LOG_TAG = "SipServiceState";

    /**
     * Ready state that can be put into a parcel and mapped to and from fixed integers; the
     * integers come from the constructor argument, not from ordinal(), so reordering the constants
     * does not change them.
     */
    public enum ReadyState implements Parcelable
    {
        NOT_READY(0),
        TRYING(1),
        READY(2),
        DISABLED(3);

        private final static String LOG_TAG = "ReadyState";

        private final int intValue;

        public static final ReadyState DEFAULT_VALUE = ReadyState.NOT_READY;
        
        private ReadyState(int value)
        {
            intValue = value;
        }

        public int toInt()
        {
            return toInt(this);
        }

        public static int toInt(ReadyState data)
        {
            return data.intValue;
        }

        /**
         * Searches all constants in turn; an unknown integer, for example fromInt(7), is logged
         * and mapped to NOT_READY instead of failing.
         */
        public static ReadyState fromInt(int value)
        {
            for(ReadyState data : values())
            {
                if(value == data.intValue)
                {
                    return data;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Enum valueOf throws for an unknown name and for null; both are caught, so a caller
         * always receives a constant, NOT_READY when the name did not match.
         */
        public static ReadyState safeValueOf(String value)
        {
            ReadyState returnValue = DEFAULT_VALUE;

            try
            {
                returnValue = valueOf(value);
            }
            catch(Exception e)
            {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }

            return returnValue;
        }

        @Override
        public int describeContents()
        {
            return 1;
        }

        /**
         * Writes the constant's name as a serializable String; CREATOR reads it back through
         * safeValueOf, so a name that matches no constant is restored as NOT_READY.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeSerializable(this.toString());
        }

        public static final Parcelable.Creator<ReadyState> CREATOR = new Parcelable.Creator<ReadyState>()
        {
            @Override
            public ReadyState createFromParcel(Parcel in)
            {
                return safeValueOf((String)in.readSerializable());
            }

            @Override
            public ReadyState[] newArray(int size)
            {
                return new ReadyState[size];
            }
        };
    }

    /**
     * Each current value has a last value holding what it replaced; both pairs start equal, and
     * getUpdateType treats an unequal pair as a change.
     */
    private ReadyState currentReadyState = ReadyState.NOT_READY;
    private ReadyState lastReadyState = ReadyState.NOT_READY;

    private CallStatus.OverallCallState currentOverallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
    private CallStatus.OverallCallState lastOverallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;

    private ServiceStateNotificationWrapper serviceStateNotificationWrapper = null;

    /**
     * Creates the wrapper when either flag is on, but posts an initial notification only for the
     * service state flag; with only the call flag on, nothing is shown until a call leaves idle.
     */
    public SipServiceState(Context context)
    {
        currentReadyState = ReadyState.NOT_READY;
        lastReadyState = ReadyState.NOT_READY;

        currentOverallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
        lastOverallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;

        if(AGEphoneProfile.useServiceStateNotification() || AGEphoneProfile.useCallStateNotification())
        {
            serviceStateNotificationWrapper = new ServiceStateNotificationWrapper(context, 3);

            if(AGEphoneProfile.useServiceStateNotification())
            {
                serviceStateNotificationWrapper.updateNotification(this);
            }
        }
    }

    public void dispose()
    {
        if(serviceStateNotificationWrapper != null)
        {
            serviceStateNotificationWrapper.dispose();
        }
    }

    @Override
    public ReadyState getReadyState()
    {
        return currentReadyState;
    }

    @Override
    public CallStatus.OverallCallState getOverallCallState()
    {
        return currentOverallCallState;
    }

    /**
     * Returns the wrapper's notification directly, so it needs the wrapper to exist, that is, one
     * of the two notification flags was on at construction.
     */
    public Notification getServiceStateNotification()
    {
        return serviceStateNotificationWrapper.getNotification();
    }

    private enum UpdateType
    {
        NOT_REQUIRED,
        READY_STATE,
        OVERALL_CALL_STATE
    }

    private boolean readyStateDidChange()
    {
        return currentReadyState != lastReadyState;
    }

    private boolean overallCallStateDidChange()
    {
        return currentOverallCallState != lastOverallCallState;
    }

    /**
     * A call state change takes priority. A ready state change counts only while idle, so it
     * cannot replace call information during a call. Each check compares the current value with
     * an earlier one; a ready state change first resets the earlier call state to the current one.
     */
    private UpdateType getUpdateType()
    {
        UpdateType updateType = UpdateType.NOT_REQUIRED;

        if(overallCallStateDidChange())
        {
            updateType = UpdateType.OVERALL_CALL_STATE;
        }
        else if(readyStateDidChange())
        {
            if(currentOverallCallState == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
            {
                updateType = UpdateType.READY_STATE;
            }
        }

        ManagedLog.v(LOG_TAG, "[SIP_SERVICE_STATE] getUpdateType() updateType: " + updateType);

        return updateType;
    }

    /**
     * Does nothing when the value is unchanged, so a repeated report neither logs nor refreshes.
     */
    public void setReadyState(ReadyState newReadyState)
    {
        if(newReadyState != currentReadyState)
        {
            lastReadyState = currentReadyState;
            currentReadyState = newReadyState;

            ManagedLog.v(LOG_TAG, "[SIP_SERVICE_STATE] setReadyState() last: " + lastReadyState + ", current: " + currentReadyState);

            // Equalizing the call state pair first stops an older call state difference from
            // taking priority in getUpdateType; without it the ready change would be handled as a
            // call state update, and with the service flag on but the call flag off nothing would
            // be refreshed.
            lastOverallCallState = currentOverallCallState;
            updateOverallCallState();
            // Example: the state becomes READY during a call and the polled call state is
            // unchanged; the call pair is equal and the ready pair differs, but the call is not
            // idle, so no refresh happens.
            updateServiceStateNotificationIfRequired();
        }
    }

    private void setOverallCallState(CallStatus.OverallCallState newOverallCallState)
    {
        if(newOverallCallState != currentOverallCallState)
        {
            lastOverallCallState = currentOverallCallState;
            currentOverallCallState = newOverallCallState;

            ManagedLog.v(LOG_TAG, "[SIP_SERVICE_STATE] setOverallCallState() last: " + lastOverallCallState + ", current: " + currentOverallCallState);

            updateServiceStateNotificationIfRequired();
        }
    }

    /**
     * Falls back to IDLE when the SIP service is not valid, has no current status, or that status
     * has no call status, so a missing service reads as no call.
     */
    public void updateOverallCallState()
    {
        CallStatus.OverallCallState newOverallCallState = CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;

        CallStatus callStatus = null;

        GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
        if(sipService.isValid())
        {
            if(sipService.getCurrentSipStatus() != null)
            {
                callStatus = sipService.getCurrentSipStatus().getCallStatus();
            }
        }

        if(callStatus != null)
        {
            newOverallCallState = callStatus.getOverallCallState();
        }

        setOverallCallState(newOverallCallState);
    }

    private void updateServiceStateNotificationIfRequired()
    {
        // No wrapper means neither flag was on at construction, so there is nothing to refresh.
        if(serviceStateNotificationWrapper == null)
        {
            return;
        }

        switch(getUpdateType())
        {
            case READY_STATE:
            {
                if(AGEphoneProfile.useServiceStateNotification())
                {
                    serviceStateNotificationWrapper.updateNotification(this);
                }

                break;
            }

            case OVERALL_CALL_STATE:
            {
                if(AGEphoneProfile.useCallStateNotification())
                {
                    // With only the call flag on, only non-idle states are pushed: going from IDLE
                    // into a call refreshes, while going back to IDLE does not.
                    if(AGEphoneProfile.useServiceStateNotification() || currentOverallCallState != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
                    {
                        serviceStateNotificationWrapper.updateNotification(this);
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }
}
