/*
 * Reacts to operating-system broadcasts, choosing its behaviour by whether the main activity is
 * instantiated. When the activity is not instantiated, only a system shutdown is acted on: the
 * service is stopped through an explicit component intent. When the activity is instantiated, a
 * phone-state change pushes the current legacy call state to the service connector, and a shutdown
 * makes the main activity exit. Any other action is only logged as a warning, and interaction
 * monitoring brackets every receive.
 */
package com.allaza.AGEphone.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.LegacyCallHandler;

public class ActivityPublicBroadcastReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "ActivityPublicBroadcastReceiver";

    public void onReceive(Context context, Intent intent)
    {
        // The entry and exit calls wrap both branches, so each dispatch is recorded between them;
        // an exception thrown inside a handler would skip the exit call.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Received intent");

        if (GlobalClassAccess.getMainActivity().isInstantiated() == false)
        {
            handleIntentWithActivityNotRunning(context, intent);
        }
        else
        {
            handleNonServiceIntent(context, intent);
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
    }

    private void handleIntentWithActivityNotRunning(Context context, Intent intent)
    {
        ManagedLog.i(LOG_TAG, "handleIntentWithActivityNotRunning()");
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SHUTDOWN))
        {
            // Android is shutting down, we need to stop the service
            ManagedLog.i(LOG_TAG, "Activity received android.intent.action.ACTION_SHUTDOWN");
            // With no activity instantiated, nothing else handles the shutdown here, so the
            // service is stopped directly.
            stopService(context);
        }
        else
        {
            ManagedLog.w(LOG_TAG, "Received unknown non service intent (%s)!", intent.getAction());
        }

    }

    private void handleNonServiceIntent(Context context, Intent intent)
    {
        ManagedLog.i(LOG_TAG, "handleNonServiceIntent()");
        String action = intent.getAction();

        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            // The call state changed, we just forward it to the service
            ManagedLog.i(LOG_TAG, "Activity received android.intent.action.PHONE_STATE");
            // The intent's extras are not read; the call state is queried afresh from
            // LegacyCallHandler, and only that boolean reaches the service connector.
            GlobalClassAccess.getServiceConnector().setRealCallIsActive(LegacyCallHandler.isLegacyCallActive());
        }
        else if (action.equals(Intent.ACTION_SHUTDOWN))
        {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] Activity received android.intent.action.ACTION_SHUTDOWN");
            // Unlike the branch for a non-instantiated activity, the service is not stopped here;
            // the shutdown is passed to the main activity's exit.
            GlobalClassAccess.getMainActivity().exit(true);
        }
        else
        {
            ManagedLog.w(LOG_TAG, "Received unknown non service intent (%s)!", intent.getAction());
        }
    }


    private void stopService(Context context)
    {
        ManagedLog.i(LOG_TAG, "stopService()");

        // Stop the service with an intent
        ComponentName componentName = new ComponentName(context.getPackageName(), ApplicationBase.getServiceClassName());
        // The intent carries only the component, built from the package name and the service class
        // name supplied by ApplicationBase, so stopService addresses that exact class without
        // needing an action.
        Intent serviceStopIntent = new Intent();
        serviceStopIntent.setComponent(componentName);

        context.stopService(serviceStopIntent);
    }


}
