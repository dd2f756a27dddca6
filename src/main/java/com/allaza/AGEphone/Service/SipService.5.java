package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.VibrationTimer;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.MessagingSystem;

import java.security.InvalidParameterException;

/**
 * Bridges intents to NativeInterface calls on the SIP manager. Integer extras that are absent read
 * as -100, and a handler that finds a required value at -100 only logs and makes no native call.
 * Handlers pass referenceIdentifier through unchecked, so it is null when the intent lacks it.
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface {
    protected int sipAccountId = -1;

    private VibrationTimer vibrationTimer;

    public void sipManagerCallUnhold(Intent intent) {
        // getIntExtra returns -100 when the key is absent. A caller that really sends -100 as an
        // id is treated as having sent nothing.
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: hanging up failed, missing parameter"));
        } else {
            writeToast(String.format("Service: resuming call %d from hold...", callId));
            NativeInterface.sipManagerCallUnhold(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallHoldAllExcept(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: holding all calls except %d", callId));
            NativeInterface.sipManagerCallHoldAllExcept(callId, referenceIdentifier);
        }
    }

    public void sipManagerConferenceRecordingStart(Intent intent) {
        int conferenceId = intent.getIntExtra("conferenceId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (conferenceId == -100) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: starting conference recording for %d", conferenceId));
            NativeInterface.sipManagerConferenceRecordingStart(conferenceId, referenceIdentifier);
        }
    }

    public void sipManagerConferenceRecordingPause(Intent intent) {
        int conferenceId = intent.getIntExtra("conferenceId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (conferenceId == -100) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: pausing conference recording for %d", conferenceId));
            NativeInterface.sipManagerConferenceRecordingPause(conferenceId, referenceIdentifier);
        }
    }

    public void sipManagerCallAcceptWithResponseCodeOk(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        boolean holdOnConnect = intent.getBooleanExtra("holdOnConnect", false);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        // The boolean result of the overload is dropped on this intent path.
        sipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, referenceIdentifier);
    }

    /**
     * Returns true only when the native accept call was issued. It says nothing about whether the
     * native side then accepted the call.
     */
    public boolean sipManagerCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String referenceIdentifier) {
        boolean result = false;

        // Runs before the parameter check, so vibration stops even when the accept is abandoned
        // for a missing callId.
        vibrationTimer.stop();

        if (callId == -100) {
            writeToast(String.format("Service: accepting call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: accepting call %d ...", callId));
            NativeInterface.sipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, referenceIdentifier);
            result = true;
        }

        return result;
    }

    public void sipManagerCallRejectWithResponseCodeBusy(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: rejecting call with busy response failed, missing parameter"));
        } else {
            writeToast(String.format("Service: rejecting call %d with busy response ...", callId));
            NativeInterface.sipManagerCallRejectWithResponseCodeBusy(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallRejectWithResponseCodeDecline(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: rejecting call with decline response failed, missing parameter"));
        } else {
            writeToast(String.format("Service: rejecting call %d with decline response ...", callId));
            NativeInterface.sipManagerCallRejectWithResponseCodeDecline(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallIgnore(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: ignoring call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: ignoring call %d...", callId));
            NativeInterface.sipManagerCallIgnore(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallAnswerWithResponseCodeCustom(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        // Both callId and responseCode are required. A custom response code of -100 cannot be sent
        // through this path.
        int responseCode = intent.getIntExtra("responseCode", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if ((callId == -100) || (responseCode == -100)) {
            writeToast(String.format("Service: answering call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: answering call %d with %d...", callId, responseCode));
            NativeInterface.sipManagerCallAnswerWithResponseCodeCustom(callId, responseCode, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToAnsweringMachine(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: connecting call to answering machine failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to answering machine", callId));
            NativeInterface.sipManagerCallConnectToAnsweringMachine(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToAnnounce(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: connecting call to announce failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to announce", callId));
            NativeInterface.sipManagerCallConnectToAnnounce(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToOperator(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: connecting call to operator failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to operator", callId));
            NativeInterface.sipManagerCallConnectToOperator(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToScript(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        // scriptId is not checked. When absent it reaches the native call as null and appears as
        // "null" in the log text.
        String scriptId = intent.getStringExtra("scriptId");
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: connecting call to script failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to script %s", callId, scriptId));
            NativeInterface.sipManagerCallConnectToScript(callId, scriptId, referenceIdentifier);
        }
    }

    public void sipManagerCallSendDtmf(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String digits = intent.getStringExtra("digits");
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        // digits must be present, but an empty string passes the check and is sent as is.
        if ((callId == -100) || (digits == null)) {
            writeToast(String.format("Service: answering call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: sending dtmf (%s) on call id %d...", digits, callId));
            NativeInterface.sipManagerCallSendDTMF(callId, digits, referenceIdentifier);
        }
    }

    public void sipManagerCallTransfer(Intent intent) {
        try {
            // These getters report a missing key by throwing InvalidParameterException, so one
            // absent value skips the whole transfer.
            int callIdSource = MessagingSystem.getInt(intent, "callIdSource");
            int callIdTarget = MessagingSystem.getInt(intent, "callIdTarget");
            String referenceIdentifier = MessagingSystem.getString(intent, "referenceIdentifier");

            ManagedLog.d("SipService", "Transferring call id %d to call id %d", callIdSource, callIdTarget);
            NativeInterface.nativeSipManagerCallTransfer(callIdSource, callIdTarget, referenceIdentifier);
        } catch (InvalidParameterException e) {
            ManagedLog.e("SipService", "Transferring call failed, missing parameter");
        }
    }

    public void sipManagerCallBlindTransfer(Intent intent) {
        try {
            // Uses the service's current account rather than one from the intent. The field starts
            // at -1, not the -100 marker tested below.
            int accountId = sipAccountId;

            int callIdSource = MessagingSystem.getInt(intent, "callIdSource");
            // Read with getStringExtra rather than MessagingSystem, so a missing address shows up
            // as null here instead of an exception.
            String calledAddress = intent.getStringExtra("calledAddress");
            String referenceIdentifier = MessagingSystem.getString(intent, "referenceIdentifier");

            // Either condition alone stops the transfer. Only a log entry is written, not a toast.
            if ((accountId == -100) || (calledAddress == null)) {
                ManagedLog.eTagged("SipService", "CALL", "sipCallBlindTransfer() Service: calling failed, missing parameters");
            } else {
                ManagedLog.d("SipService", "sipCallBlindTransfer() Transferring call id %d to call id %s", callIdSource, calledAddress);
                NativeInterface.nativeSipManagerCallBlindTransfer(callIdSource, calledAddress, accountId, referenceIdentifier);
            }
        } catch (InvalidParameterException e) {
            ManagedLog.e("SipService", "sipCallBlindTransfer() Transferring call failed, missing parameter");
        }
    }

    public void sipManagerZrtpVerifyRemoteEndpoint(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: sipManagerZrtpVerifyRemoteEndpoint() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpVerifyRemoteEndpoint(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpUnverifyRemoteEndpoint(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: sipManagerZrtpUnverifyRemoteEndpoint() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpUnverifyRemoteEndpoint(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpEnrollToPbx(Intent intent) {
        int callId = intent.getIntExtra("callId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == -100) {
            writeToast(String.format("Service: sipManagerZrtpEnrollToPbx() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpEnrollToPbx(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpUnenrollFromPbx(Intent intent) {
        // The id comes from the "zrtpEnrolledPbxId" key, not "callId".
        int enrolledPbxId = intent.getIntExtra("zrtpEnrolledPbxId", -100);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (enrolledPbxId == -100) {
            writeToast(String.format("Service: sipManagerZrtpEnrollToPbx() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpEnrollToPbx(enrolledPbxId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpGetListOfEnrolledPbxs(Intent intent) {
        // No parameter is required. The identifier is forwarded even when null.
        String identifier = intent.getStringExtra("referenceIdentifier");
        NativeInterface.sipManagerZrtpGetListOfEnrolledPbxs(identifier);
    }

    public void sipManagerParkSlotPark(Intent intent) {
        try {
            // All four values must be present. Any missing key throws, the catch below logs it,
            // and nothing is parked.
            int callId = MessagingSystem.getInt(intent, "callId");
            String parkSlotIdentifier = MessagingSystem.getString(intent, "parkSlotId");
            String parkParkSpecialNumber = MessagingSystem.getString(intent, "parkParkSpecialNumber");
            String referenceIdentifier = MessagingSystem.getString(intent, "referenceIdentifier");

            ManagedLog.d("SipService", "sipParkCall(%d, %s, %s, %s)", callId, parkSlotIdentifier, parkParkSpecialNumber, referenceIdentifier);
            NativeInterface.sipManagerParkSlotPark(callId, parkSlotIdentifier, parkParkSpecialNumber, referenceIdentifier);
        } catch (InvalidParameterException e) {
            ManagedLog.e("SipService", "sipParkCall() failed, missing parameter");
        }
    }

    public void sipManagerParkSlotUnpark(Intent intent) {
        try {
            // Unpark takes no callId. Slot, special number and reference identifier are all
            // required.
            String parkSlotIdentifier = MessagingSystem.getString(intent, "parkSlotId");
            String parkUnparkSpecialNumber = MessagingSystem.getString(intent, "parkUnparkSpecialNumber");
            String referenceIdentifier = MessagingSystem.getString(intent, "referenceIdentifier");

            ManagedLog.d("SipService", "sipParkUnpark(%s, %s, %s)", parkSlotIdentifier, parkUnparkSpecialNumber, referenceIdentifier);
            NativeInterface.sipManagerParkSlotUnpark(parkSlotIdentifier, parkUnparkSpecialNumber, referenceIdentifier);
        } catch (InvalidParameterException e) {
            ManagedLog.e("SipService", "sipParkUnpark() failed, missing parameter");
        }
    }

    public void sipManagerAutoAnswerMode(Intent intent) {
        // mode is null when the extra is absent, and it is handed to safeValueOf without a check.
        final String mode = intent.getStringExtra("autoAnswerModeReadyModeStatus");
        SipTypes.AutoAnswerMode answerMode = SipTypes.AutoAnswerMode.safeValueOf(mode);

        // The second argument is always an empty string from this path.
        updateCallingRuleAndReadyMode(answerMode, "");
    }

    public void sendKeepAlive() {
        ManagedLog.v("SipService", "[KEEP_ALIVE] sendKeepAlive() Sending keep alive...");

        // Takes no account or call id; the native side chooses what to refresh.
        NativeInterface.sipManagerAccountSendKeepAlive();
    }

    // Only logs the message; no toast is shown.
    public void writeToast(String message) {
        ManagedLog.d("SipService", message);
    }

}
