package com.allaza.AGEphone.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;

/**
 * Acts only while the main activity is not instantiated; when it is running this receiver ignores
 * every intent.
 */
public class ActivityInactiveBroadcastReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "ActivityInactiveBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (GlobalClassAccess.getMainActivity().isInstantiated() == false)
        {
            handleIntentWithActivityNotRunning(context, intent);
        }
    }

    private void handleIntentWithActivityNotRunning(Context context, Intent intent)
    {
        boolean intentWasHandled = false;

        if (ServiceEventIntent.isServiceEventIntent(intent))
        {
            MessagingTypes.EventType eventType = (MessagingTypes.EventType) intent.getSerializableExtra("eventType");
            // Only incoming calls among the SIP notifications are handled here.
            MessagingTypes.EventCategory eventCategory = MessagingTypes.mappingEventTypeToEventCategory.get(eventType);

            if (eventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION)
            {
                if (eventType == MessagingTypes.EventType.EVENT_ON_CALL_INCOMING)
                {
                    // The activity is not running, so start it here to receive the call
                    ComponentName componentName = new ComponentName(context.getPackageName(), ApplicationBase.getActivityClassName());
                    Intent startIntent = ApplicationBase.retrieveIntentToStartMainActivity("incomingCall");
                    // The explicit component makes the start intent open the class named by
                    // ApplicationBase, whatever action it carries.
                    startIntent.setComponent(componentName);

                    // Get the call status to evaluate the phone number
                    CallStatus callStatus = CallStatus.readFromIntent(intent);
                    int callId = MessagingSystem.getInt(intent, "callId");
                    String phoneNumber = callStatus.getData(callId).getMainRemoteInfo();
                    startIntent.putExtra("phoneNumber", phoneNumber);

                    // Returns immediately, the activity is started asynchronously
                    context.startActivity(startIntent);

                    // Resend the intent directly to the activity so it can process it
                    context.sendBroadcast(intent.setComponent(componentName));

                    // Only incoming calls are handled; every other SIP notification falls through
                    // to the error log below.
                    intentWasHandled = true;
                }
            }
        }
        else
        {
            // Intents that are no service events: the custom start and the shutdown request.
            if (intent.getAction().equals(AGEphone.ACTION_CUSTOM_START_ACTIVITY))
            {
                ComponentName componentName = new ComponentName(context.getPackageName(), ApplicationBase.getActivityClassName());
                // A receiver context is not an activity, so starting one needs NEW_TASK.
                // setFlags replaces any flags the intent already had.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(componentName);
                context.startActivity(intent);

                intentWasHandled = true;
            }
            else if (intent.getAction().equals(ThirdPartyInterface.INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST))
            {
                // Ignore this we receive it in the service as well -> should be handled there!
                ManagedLog.i(LOG_TAG, "Received external shutdown request, activity is not running, service will handle request separately");
                // Returning here skips the "could not handle" error log below.
                return;
            }

        }

        if (intentWasHandled == false)
        {
            ManagedLog.e(LOG_TAG, "Activity is not running, could not handle intent (%s)!", intent.getAction());
        }

    }

}
