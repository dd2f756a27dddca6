/*
 * Handles the intents that start or reach the main activity, acting on their string extra
 * "reason". Only the "placeCall" reason does anything; the other known reasons are accepted with
 * no action. handleNewIntent can also schedule a tab to open once layout loading completes, and it
 * checks the screen lock at the end. handlePlaceCallIntent picks how to dial using the current
 * dialing rules. If that choice cannot be made yet and the service is not connected, it reruns
 * itself with the same intent once the service connects.
 */
package com.allaza.AGEphone.Activity;

import android.content.Intent;

import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;

import java.security.InvalidParameterException;

public class ActivityCustomStartHandler {
	
	private static final String LOG_TAG = "ActivityCustomStartHandler";
	
	/**
	 * This always returns false because nothing here sets isLayoutLoadingHandled.
	 */
	public static boolean handleActivityStart(final AGEphone agephone, Intent intent) {
		boolean isLayoutLoadingHandled = false;
		
		String reason = intent.getStringExtra("reason");
		if (reason != null) {
			if (reason.equals("incomingCall")) {
				//no code for incoming call
			} else if (reason.equals("placeCall")) {
				handlePlaceCallIntent(agephone, intent);
			} else if (reason.equals("missedCallNotification")) {
			} else if (reason.equals("errorNotification")) {
			}
		}
		
		return isLayoutLoadingHandled;
	}
	
	public static void handleNewIntent(final AGEphone agephone, Intent intent) {
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] handleNewIntent()");
		
		String reason = intent.getStringExtra("reason");
		
		if(intent.hasExtra("tabToShow")) {
			try {
				
				CustomTabHost.TabType tabTypeToShowTemp;
				try {
					// An unknown or missing tab name falls back to DIALPAD after reporting an
					// ERROR, so the view-opening callback is still registered.
					tabTypeToShowTemp = CustomTabHost.TabType.safeValueOf(intent.getStringExtra("tabToShow"));
				} catch(Exception e) {
					ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid tab to show is used");
					tabTypeToShowTemp = CustomTabHost.TabType.DIALPAD;
				}
				
				final CustomTabHost.TabType tabTypeToShow = tabTypeToShowTemp;
				// If the intent has no "subViewToShow" extra, sub-view id 0 is used.
				final int subViewIdToShow = intent.getIntExtra("subViewToShow", 0);
				
				// Opening the view is deferred until layout loading completes, because the tab
				// host may not exist yet when the intent arrives.
				UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
					@Override
					public void handleLayoutLoadingCompleted() {
						UserInterface.openView(tabTypeToShow, subViewIdToShow);
					}
				});
				
				
			} catch (InvalidParameterException e) {
				
			}
		}
		
		if (reason != null) {
			if (reason.equals("incomingCall")) {
				//no code for incoming call
			} else if (reason.equals("placeCall")) {
				handlePlaceCallIntent(agephone, intent);
			} else if (reason.equals("missedCallNotification")) {
			} else if (reason.equals("errorNotification")) {
			}
		}
		
		// The screen lock is checked after every new intent, including those without a reason.
		ScreenlockManager.checkScreenLock();
	}
	
	private static void handlePlaceCallIntent(final AGEphone agephone, Intent intent) {
		String phoneNumber = intent.getStringExtra("phoneNumber");
		
		boolean hideAfterCall = intent.getBooleanExtra("hideAfterCall", false);
		boolean onlyDialIfNoCall = intent.getBooleanExtra("onlyDialIfNoCall", false);
		String applicationId = intent.getStringExtra("applicationId");
		
		// With "onlyDialIfNoCall", any existing conversation aborts the call silently, apart from
		// a debug log.
		if(onlyDialIfNoCall) {
			if(GlobalClassAccess.getConversationManager().getConversationCount() > 0) {
				ManagedLog.d(LOG_TAG, "cannot place call because other call is already active");
				
				return;
			}
		}
		
		// This is an output parameter: determineDialBehaviorForCall sets it when it cannot choose
		// a behavior yet.
		ReturnParameters.BooleanReturnParameter cannotDecideRightNow = new ReturnParameters.BooleanReturnParameter(false);
		
		CurrentDialingRules.CurrentDialingRule.DialBehavior dialBehavior = CallManager.determineDialBehaviorForCall(phoneNumber, true, ApplicationBase.getSettingsAccessor(), cannotDecideRightNow);
		
		// The whole handler is rerun on connect, so the no-call check and the dial-behavior choice
		// are evaluated again with the same intent.
		if(cannotDecideRightNow.isTrue() && !GlobalClassAccess.getServiceConnector().isServiceConnected()) {
			ManagedLog.i(LOG_TAG, "Service is currently not connected, waiting to place the call...");
			final AGEphone agephoneFinalParameter = agephone;
			final Intent intentFinalParameter = intent;
			
			GlobalClassAccess.getServiceConnector().addServiceConnectedCallback(new ServiceConnector.ServiceConnectedCallback() {
				@Override
				public void handleServiceConnected() {
					ManagedLog.i(LOG_TAG, "Service connected, continuing to place call...");
					handlePlaceCallIntent(agephoneFinalParameter, intentFinalParameter);
				}
			});
			
			return;
		}
		
		switch(dialBehavior) {
			case AGEPHONE:
				// Dialing in the app goes through the activity's inner class
				// CallPrivilegedHandler, built with the original intent. Any other behavior value
				// does nothing.
				agephone.new CallPrivilegedHandler(intent);
				break;
			case DEVICE_DIALER:
				GlobalClassAccess.getCallManager().makeCallWithDeviceDialer(phoneNumber);
				break;
			case ASK:
				GlobalClassAccess.getCallManager().showDialogForChooseApplicationToDial(phoneNumber, applicationId);
				break;
			default:
				break;
		}
	}
}
