/*
 * Broadcast receiver that reads the autostart setting and, when it is on, either starts the SIP
 * service by explicit component or, if the version has expired, opens the Starter activity to
 * inform the user once. The work is bracketed by activating and deactivating this object as an
 * application user. It runs on a new thread while an upgrade, downgrade or first start has not yet
 * been handled, and otherwise directly inside onReceive.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.VersionExpiration;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

public class StartupServiceCreator extends BroadcastReceiver implements ApplicationBase.ApplicationUserInterface
{
    private final static String LOG_TAG = "StartupServiceCreator";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // In the pending-upgrade case onReceive returns at once and the check runs later on its
        // own thread; in both branches activation and deactivation happen on the thread that runs
        // the check, each deactivation after the check returns.
        if(UpgradeManager.isUpOrDowngradeOrFirstStart() && !UpgradeManager.wasUpgradeHandled(context))
        {
            // start service in new thread

            new Thread()
            {
                @Override
                public void run()
                {
                    ApplicationBase.applicationUserGotActivated(StartupServiceCreator.this);

                    checkAndStartService(context);

                    ApplicationBase.applicationUserGotDeactivated(StartupServiceCreator.this);
                }
            }.start();
        }
        else
        {
            ApplicationBase.applicationUserGotActivated(StartupServiceCreator.this);

            // start service in same thread
            checkAndStartService(context);

            ApplicationBase.applicationUserGotDeactivated(StartupServiceCreator.this);
        }
    }

    private void checkAndStartService(Context context)
    {
        // A failed settings read is reported as a warning and leaves autostart off, so nothing is
        // started.
        boolean autostartServiceOnBoot = false;
        try
        {
            autostartServiceOnBoot = ApplicationBase.getSettingsAccessor().readGlobalBooleanValue(SettingPaths.GlobalSettingPath.GENERAL_AUTOSTART_SERVICE_ON_BOOT);
        }
        catch(Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }

        if(autostartServiceOnBoot)
        {
            if(VersionExpiration.hasVersionExpired(context))
            {
                ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Version expired, canceling automatic service startup");

                if(!VersionExpiration.hasUserBeenInformedOfVersionExpiration(context))
                {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName(ApplicationBase.getApplicationPackageName(), Starter.class.getName());
                    intent.setComponent(cn);
                    // The context here comes from a broadcast receiver, not an activity, so
                    // starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }
            }
            else
            {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(context.getPackageName(), ApplicationBase.getServiceClassName());
                // startService returns null when no matching service is found, and that case is
                // logged as a failed start.
                ComponentName compName = context.startService(intent.setComponent(cn));
                if(compName == null)
                {
                    ManagedLog.eTagged(LOG_TAG, "LIFECYCLE", "Error starting SipService on startup");
                }
                else
                {
                    ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "SipService started");
                }
            }
        }
    }
}
