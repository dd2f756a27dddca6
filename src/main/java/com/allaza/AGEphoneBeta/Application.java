/*
 * Plugs the beta variant into ApplicationBase. It passes the variant name to the base constructor,
 * returns the beta profile and the beta activity class, and returns the shared base classes for
 * the service, starter, broadcast receivers and library event handler. It also fills the error
 * policy builder with per-severity procedures that differ between debug and release builds.
 */
package com.allaza.AGEphoneBeta;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Service.ServiceLibraryEventHandler;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceBroadcastReceiver;

public class Application extends ApplicationBase {

    /**
     * The name string is handed to ApplicationBase unchanged.
     */
    public Application() {
        super("AGEphoneBeta");
    }

    /**
     * A new profile object is created on each call.
     */
    @Override
    protected AGEphoneProfile getApplicationProfile() {
        return new AGEphoneBetaAppliedProfile();
    }

    @Override
    protected Class<? extends AGEphone> getActivityClass() {
        return AGEphoneBetaActivity.class;
    }

    /**
     * This method and the four after it return the base classes themselves, since the beta variant
     * has no subclasses of its own for them.
     */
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

    /**
     * Each addErrorProcedure call attaches one more procedure to an event type, so one event type
     * can trigger several procedures.
     */
    @Override
    protected void setupErrorPolicy(ErrorManager.ErrorPolicyBuilder errorPolicyBuilder) {
        // In debug builds every event type shows an information dialog and logs with a stack
        // trace; only BUG and CRITICAL_ERROR also send a Crashlytics report with the log.
        if (AGEphoneProfile.isDebug()) {
            // debug policy
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.LOG_OUTPUT_WITH_STACKTRACE);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG_TRIVIAL, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG_TRIVIAL, ErrorManager.ErrorProcedure.LOG_OUTPUT_WITH_STACKTRACE);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT_WITH_STACKTRACE);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT_WITH_STACKTRACE);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.INFORMATION_DIALOG);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.LOG_OUTPUT_WITH_STACKTRACE);
        } else {
            // Release builds show no dialogs and log without stack traces; BUG and CRITICAL_ERROR
            // still send a Crashlytics report with the log.
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.LOG_OUTPUT);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG_TRIVIAL, ErrorManager.ErrorProcedure.LOG_OUTPUT);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);
            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);

            errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.LOG_OUTPUT);
        }
    }
}
