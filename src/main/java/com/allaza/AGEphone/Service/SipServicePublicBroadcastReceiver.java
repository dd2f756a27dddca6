/*
 * Handles broadcasts from the operating system. A date or time change is handled here directly by
 * rechecking the age restrictions of stored files, whether or not the SIP service exists. Every
 * other intent goes to the running SipService, or is logged and dropped when the service is not
 * valid.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.Helper.FileStorageSupervisor;

/**
 * Receives system broadcasts for the SIP service and forwards them to the running SipService.
 */
public class SipServicePublicBroadcastReceiver extends BroadcastReceiver implements ApplicationBase.ApplicationUserInterface {

    /**
     * log tag
     */
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SipServicePublicBroadcastReceiver";

    /**
     * A public no-argument constructor lets the Android framework create the receiver when it is
     * declared in the manifest.
     */
    public SipServicePublicBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Intent received: %s", String.valueOf(intent.getAction()));
        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onReceive (%s)", String.valueOf(intent.getAction()));

        // Date and time change intents are consumed here and never reach the SipService.
        if (!checkForAndHandleDateChangedIntent(intent)) {
            GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
            if (!sipService.isValid()) {
                ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "SipService is not running, cannot handle intent (%s)!", intent.getAction());
            } else {
                sipService.receiveIntent(intent);
            }
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    /**
     * Returns true only for ACTION_DATE_CHANGED or ACTION_TIME_CHANGED, after running the file age
     * check. Any other action returns false without side effects.
     */
    private boolean checkForAndHandleDateChangedIntent(Intent intent) {
        boolean handled = false;

        // date and time changes are handled here directly, even if the SIP service is not running
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {

            ManagedLog.d(LOG_TAG, "receiveDateChangedIntent() received %s", intent.getAction());

            // recheck the age restrictions of stored files while registered as application user
            ApplicationBase.applicationUserGotActivated(this);
            // The check runs between the activation and deactivation calls, with this receiver
            // registered as the application user through ApplicationUserInterface.
            FileStorageSupervisor.checkAgeRestrictions();
            ApplicationBase.applicationUserGotDeactivated(this);

            handled = true;
        }

        return handled;
    }
}
