/*
 * Configures the stub application by overriding the ApplicationBase hooks. It names the concrete
 * activity, service, starter, broadcast receiver and event-handler classes to use, supplies
 * AGEphoneProfileStub as the profile, and sets an error policy.
 */
package com.allaza.AGEphone;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Service.ServiceLibraryEventHandler;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceBroadcastReceiver;

public class ApplicationStub extends ApplicationBase {
	
	public ApplicationStub() {
		// This name is passed to the ApplicationBase constructor.
		super("AGEphoneLibrary");
	}
	
	@Override
	protected AGEphoneProfile getApplicationProfile() {
		// A new profile object is created on each call, and its data comes from
		// AGEphoneProfileStub.getProfileData.
		return new AGEphoneProfileStub();
	}
	
	
	/**
	 * Each class hook returns the base library class itself, so this stub adds no subclasses of
	 * its own.
	 */
	@Override
	protected Class<? extends AGEphone> getActivityClass() {
		return AGEphone.class;
	}
	
	@Override
	protected Class<? extends SipService> getServiceClass() {
		return SipService.class;
	}
	
	@Override
	protected Class<? extends Starter> getActivityStarterClass() {
		return Starter.class;
	}
	
	@Override
	protected Class<? extends SipServiceBroadcastReceiver> getServiceBroadcastReceiverClass() {
		return SipServiceBroadcastReceiver.class;
	}
	
	@Override
	protected Class<? extends ServiceLibraryEventHandler> getServiceLibraryEventHandlerClass() {
		return ServiceLibraryEventHandler.class;
	}
	
	@Override
	protected Class<? extends ActivityBroadcastReceiver> getActivityBroadcastReceiverClass() {
		return ActivityBroadcastReceiver.class;
	}
	
	@Override
	protected void setupErrorPolicy(ErrorManager.ErrorPolicyBuilder errorPolicyBuilder) {
		// All four event types (BUG, CRITICAL_ERROR, ERROR, WARNING) get the same two procedures:
		// an information dialog and a log output.
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.LOG_OUTPUT);
		
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);
		
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);
		
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
		errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.LOG_OUTPUT);
	}
}
