/*
 * Turns power, battery, screen, USB storage and shutdown broadcasts into localized entries in the
 * reachability log, each stamped with the time of receipt. The constructor refuses to build the
 * receiver in a debug build that has the event log off, and onReceive checks the event-log setting
 * again, reporting a bug instead of logging when it is off. Handling is bracketed by
 * InteractionMonitoring entry and exit records with the OS as source.
 */
package com.allaza.AGEphone.Service.DebugLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Date;

// This code logs:
//  * power connected and disconnected,
//  * battery low and okay,
//  * screen on and off,
//  * usb connected and disconnected,
//  * shutdown
public class PowerLogBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "POWER";

	
	public PowerLogBroadcastReceiver() {
		// In debug builds this receiver must only be used together with the event log.
		if (AGEphoneProfile.isDebug() && !AGEphoneProfile.useEventLog()) {
			// Throwing here means the receiver cannot be created at all in that configuration, so
			// that instance never reaches onReceive.
			throw new RuntimeException();
		}
	}
	
	
	@Override
	public void onReceive(Context _Context, Intent _Intent) {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "onReceive() Action = " + _Intent.getAction());
		
		if (AGEphoneProfile.useEventLog()) {
			// Message describing the received event
			String str = "";
			String action = _Intent.getAction();
			// Actions are matched by exact string comparison; an action not in this chain leaves
			// the message empty.
			if (action.compareTo(Intent.ACTION_POWER_CONNECTED) == 0) {
				str = StringFormatter.getString(R.string.power_connected);
			} else if (action.compareTo(Intent.ACTION_POWER_DISCONNECTED) == 0) {
				str = StringFormatter.getString(R.string.power_disconnected);
			} else if (action.compareTo(Intent.ACTION_BATTERY_LOW) == 0) {
				str = StringFormatter.getString(R.string.power_battery_low);
			} else if (action.compareTo(Intent.ACTION_BATTERY_OKAY) == 0) {
				str = StringFormatter.getString(R.string.power_battery_okay);
			} else if (action.compareTo(Intent.ACTION_SCREEN_ON) == 0) {
				str = StringFormatter.getString(R.string.power_screen_on);
			} else if (action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {
				str = StringFormatter.getString(R.string.power_screen_off);
			// UMS intents are only handled below API 14.
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && action.compareTo(Intent.ACTION_UMS_CONNECTED) == 0) {
				str = StringFormatter.getString(R.string.power_ums_connected);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && action.compareTo(Intent.ACTION_UMS_DISCONNECTED) == 0) {
				str = StringFormatter.getString(R.string.power_ums_disconnected);
			} else if (action.compareTo(Intent.ACTION_SHUTDOWN) == 0) {
				str = StringFormatter.getString(R.string.power_shutdown);
			}
			
			// An empty message means the action was not recognised, or was a USB storage action on
			// API 14 or later, and nothing is logged.
			if (str.length() > 0) {
				// The entry records the receiver's class name, the method, the tag and the current
				// time alongside the message.
				ReachabilityAccessor.addToReachabilityLog(ReachabilityAccessor.LogType.LOG_TYPE_POWER, getClass().getName(), "onReceive()",  LOG_TAG, str, new Date());
			}
		}
		else {
			// Application is listening to power related intents but is not using the event log
			ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Application is listening to power related intents but is not using the event log");
		}
		
		// Reached from both branches, so the exit record follows the entry whichever branch ran.
		InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
	}
	
    
}
