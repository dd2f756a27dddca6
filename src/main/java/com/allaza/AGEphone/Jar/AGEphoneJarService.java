/*
 * Exposes a small call-control API through a bound Binder interface. onBind hands out
 * serviceBinder, whose methods read state from the SipService superclass and check preconditions.
 * They then delegate to the superclass's dial, accept or hang-up calls and report each outcome as
 * an enum result code. The binder keeps no state of its own; every method works on the SIP state
 * held by the superclass.
 */
package com.allaza.AGEphone.Jar;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceState;

public class AGEphoneJarService extends SipService {
    private static final String LOG_TAG = "AGEphoneJarService";

    @Override
    public IBinder onBind(Intent intent) {
        // Entry and exit are recorded back to back, logging the bind as an OS-sourced interaction
        // with no work done between them.
        InteractionMonitoring.interactionEntry("AGEphoneJarService", InteractionMonitoring.InteractionSource.OS, "Service gets bound");
        InteractionMonitoring.interactionExit("AGEphoneJarService", InteractionMonitoring.InteractionSource.OS);

        return this.serviceBinder;
    }

    /**
     * Calling through AGEphoneJarService.super lets this anonymous stub reach the SipService
     * methods of the enclosing service.
     */
    public AGEphoneJarServiceBinderInterface.Stub serviceBinder = new AGEphoneJarServiceBinderInterface.Stub() {
        // Returns only the ready state; the overall call state is logged but not returned.
        @Override public SipServiceState.ReadyState getReadyState() throws android.os.RemoteException {
            ManagedLog.i(LOG_TAG, "getReadyState()");
            SipServiceState sipManagerState = AGEphoneJarService.super.getSipServiceState();
            ManagedLog.v(LOG_TAG, "ReadyState: %s, OverallCallState: %s", sipManagerState.getReadyState(), sipManagerState.getOverallCallState());
            return sipManagerState.getReadyState();
        }

        @Override public AGEphoneJarTypes.CallDialResultType callDial(String phoneNumberToCall) throws RemoteException {
            ManagedLog.i(LOG_TAG, "callDial(%s)", phoneNumberToCall);
            SipServiceState sipManagerState = AGEphoneJarService.super.getSipServiceState();
            ManagedLog.v(LOG_TAG, "ReadyState: %s, OverallCallState: %s", sipManagerState.getReadyState(), sipManagerState.getOverallCallState());

            // Dialing is refused while any call exists; for example, a ringing or connected call
            // yields COMMAND_RESULT_ERROR_INVALID_CALL_STATE before anything is dialed.
            if(sipManagerState.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                return AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_ERROR_INVALID_CALL_STATE;
            }

            // The three remaining arguments are passed as empty strings, and a false return is
            // reported as an invalid program state rather than as a call-state error.
            boolean result = AGEphoneJarService.super.sipManagerCallDial(phoneNumberToCall, "", "", "");
            if(result == false) {
                return AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE;
            }
            return AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_ACCEPTED;
        }

        @Override public AGEphoneJarTypes.CallAcceptResultType callAccept() throws RemoteException {
            ManagedLog.i(LOG_TAG, "callAccept()");
            SipServiceState sipManagerState = AGEphoneJarService.super.getSipServiceState();
            ManagedLog.v(LOG_TAG, "ReadyState: %s, OverallCallState: %s", sipManagerState.getReadyState(), sipManagerState.getOverallCallState());

            // -1 means no SIP account is set up
            if(AGEphoneJarService.super.getSipAccountId() == -1) {
                return AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE;
            }

            //noinspection SimplifiableIfStatement
            if(sipManagerState.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                return AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_ERROR_NO_CALL;
            }

            SipStatus currentSipStatus = AGEphoneJarService.super.getCurrentSipStatus();
            if(currentSipStatus.getCallStatus().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING) {
                return AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_ERROR_NO_CALL;
            }

            // Takes the id of the call returned by getNextIncomingCall(null); that call is
            // accepted with an OK response code.
            int nextRingingCallId = currentSipStatus.getCallStatus().getNextIncomingCall(null).getCallId();

            boolean result =  AGEphoneJarService.super.sipManagerCallAcceptWithResponseCodeOk(nextRingingCallId, false, "");
            if(result == false) {
                return AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE;
            }
            return AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_ACCEPTED;

        }

        @Override public AGEphoneJarTypes.CallHangupResultType callHangup() throws RemoteException {
            ManagedLog.i(LOG_TAG, "callHangup()");
            SipServiceState sipManagerState = AGEphoneJarService.super.getSipServiceState();
            ManagedLog.v(LOG_TAG, "ReadyState: %s, OverallCallState: %s", sipManagerState.getReadyState(), sipManagerState.getOverallCallState());

            // -1 means no SIP account is set up
            if(AGEphoneJarService.super.getSipAccountId() == -1) {
                return AGEphoneJarTypes.CallHangupResultType.COMMAND_RESULT_ERROR_INVALID_PROGRAM_STATE;
            }

            //noinspection SimplifiableIfStatement
            if(sipManagerState.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                return AGEphoneJarTypes.CallHangupResultType.COMMAND_RESULT_ERROR_NO_CALL;
            }

            SipStatus currentSipStatus = AGEphoneJarService.super.getCurrentSipStatus();
            if(currentSipStatus.getCallStatus().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE) {
                return AGEphoneJarTypes.CallHangupResultType.COMMAND_RESULT_ERROR_NO_CALL;
            }

            // Ends every call rather than a single one; nothing from this call is checked, so the
            // command is reported accepted once the checks above pass.
            AGEphoneJarService.super.sipCallHangupAll("");
            return AGEphoneJarTypes.CallHangupResultType.COMMAND_RESULT_ACCEPTED;
        }
    };

    @Override
    public void onCreate() {
        // Fails fast with a RuntimeException, before the base onCreate runs, if the service is
        // hosted by any other Application class.
        if(!(getApplication() instanceof AGEphoneJarApplication)) {
            throw new RuntimeException("The application object has to subclass AGEphoneJarApplication!");
        }

        super.onCreate();
    }
}
