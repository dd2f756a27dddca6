package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Receive application specific intents triggered by user activating notifications
 */
public class NotificationActivationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NotificationActivationReceiver";

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * To be called from outside the class context.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Tolerates a null intent by logging it and returning.
        if( intent == null )
        {
            ManagedLog.w(LOG_TAG, "onReceive() Received Intent is null");
            return;
        }

        // The constant is the receiver of equals(), so a null action matches neither branch. A
        // null action is ignored, like any unknown action.
        String action = intent.getAction();

        ManagedLog.d(LOG_TAG, "onReceive() IntentAction:" + action );

        // Received an intent for the missed call notification ?
        if( NotificationManager.ACTION_HANDLE_MISSED_CALL_NOTIFICATION_ACTIVATION.equals(action))
        {
            this.handleMissedCallNotificationActivated(context, intent);
        }
        else if( NotificationManager.ACTION_HANDLE_ERROR_NOTIFICATION_ACTIVATION.equals(action) )
        {
            this.handleErrorNotificationActivated(context, intent);
        }
    }

    /**
     * Implements what should happen if missed call notification is activated
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    protected void handleMissedCallNotificationActivated(Context context, Intent intent) {
        // Subclasses that override this receive both the context and the intent; this
        // implementation uses neither.
        ManagedLog.v(LOG_TAG, "[NOTIFICATION] handleMissedCallNotificationActivated() missed call notification activated intent received");
        NotificationManager.handleMissedCallNotificationActivated();
    }

    /**
     * Implements the behavior if the error notification is clicked
     * @param context
     * @param intent
     */
    protected void handleErrorNotificationActivated(Context context, Intent intent)
    {
        // As with the missed-call handler, the context and intent are passed on for overriding
        // subclasses only.
        ManagedLog.v(LOG_TAG, "[NOTIFICATION] handleGeneralIntents() error notification activated intent received");
        NotificationManager.handleErrorNotificationActivated();
    }
}
