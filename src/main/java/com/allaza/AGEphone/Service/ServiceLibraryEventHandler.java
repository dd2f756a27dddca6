/*
 * Receives broadcasts from the SIP manager library that are sent explicitly to this class and
 * passes each one to the running SipService. Every event is framed by interaction monitoring entry
 * and exit calls. When no valid service instance is available, the event is only logged and
 * dropped.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Receives the events of the SIP manager library (sent explicitly to this class by NativeInterface
 * and by the restart command queue) and hands them to the running SipService.
 */
public class ServiceLibraryEventHandler extends BroadcastReceiver {

    /**
     * log tag
     */
    private static final String LOG_TAG = "ServiceLibraryEventHandler";

    /**
     * An Android receiver declared in the manifest is created through a public no-argument
     * constructor.
     */
    public ServiceLibraryEventHandler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The entry call here and the exit call at the end always both run, whether or not the
        // service takes the event.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.MULTIPLE_POSSIBLE, "Event received: %s", String.valueOf(intent.getAction()));
        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onReceive (%s)", String.valueOf(intent.getAction()));

        GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
        // The event is not queued, so events that arrive while the service is not running are
        // lost.
        if (!sipService.isValid()) {
            ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "SipService is not running, cannot handle event (%s)!", intent.getAction());
        } else {
            // addressed to this class only to reach it: handed on (and broadcast on) to all receivers
            sipService.handleEvent(new Intent(intent).setComponent(null));
        }

        // Closes the monitoring entry opened at the start of onReceive.
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.MULTIPLE_POSSIBLE);
    }
}
