/*
 * Host stand-in (Robolectric shadow), not part of the app: the native SIP manager (libsipmanager.so,
 * a whole SIP and media engine) can't be had here. This shadow implements NativeInterface's native
 * methods with a plain SIP manager model: accounts, calls, park slots and calling rules, kept in
 * memory. Each command returns 0 at once and answers later, on the main looper, with the result and
 * event callbacks the Java side expects, built from the command's own arguments. The remote party is
 * outside the device: simulateIncomingCall() and simulateRemoteHangup() stand for it.
 */
package com.allaza.AGEphone.JNI;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Replaces the native methods of the class named by NATIVE_INTERFACE with a model of accounts,
 * calls, park slots and calling rules kept in static fields, which reset() clears. Commands return
 * 0 (account add returns 1 before start) and post their result and state callbacks on a
 * main-looper Handler, so the Java side sees them only when the looper runs. Callbacks are found
 * by reflection, by name and argument count, and each call event ends with a 73-element snapshot
 * of all live calls. Dialed and unparked calls are always answered; incoming ones come only from
 * simulateIncomingCall or the remote-party command.
 */
@Implements(className = ShadowNativeInterface.NATIVE_INTERFACE)
public class ShadowNativeInterface {

    // named, not linked, so the test class path builds while the bridge is still out of the main build
    static final String NATIVE_INTERFACE = "com.allaza.AGEphone.JNI.NativeInterface";
    private static final String SOUND = "com.allaza.AGEphone.JNI.NativeSoundListener";
    private static final String AUDIO_STREAM = "com.allaza.AGEphone.JNI.NativeAudioStreamListener";
    private static final String RING_TONE = "com.allaza.AGEphone.JNI.NativeRingToneListener";

    // call states, roles and disconnect types of the call snapshot
    private static final int CALLING = 1, INCOMING = 2, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = 6;
    private static final int SELF = 1, PARTNER = 2;
    // a registration that gets no answer times out after 64 * T1 (RFC 3261, timer F)
    private static final long REGISTRATION_TIMEOUT_MILLIS = 32000;
    // park slot states
    private static final int SLOT_EMPTY = 1, SLOT_OCCUPIED = 2;
    // auto answer modes (SipTypes.AutoAnswerMode.toInt())
    private static final int ACCEPT = 0, HOLD = 1, DECLINE = 2, BUSY = 3, BUSY_EVERYWHERE = 4, IGNORE = 5,
            ANSWERING_MACHINE = 6, SILENT = 9, ANNOUNCE = 10;

    private static class Account {
        int id;
        int status; // the registrar's last answer, 0 while none came
        String uri;
        String domain;
    }

    private static class Call {
        int id, role, accountId, state, lastState, lastStatus = 0, operationType, disconnectType;
        long startedAt = System.currentTimeMillis(), connectedAt, recordingSince;
        long recordingDuration;
        boolean hold, recording, wasRecorded, streaming, wasConnectedToAnsweringMachine, wasAutoDeclined;
        String dialedNumber = "", localInfo = "", remoteInfo = "", recordingFileName = "", customData = "", subject = "";
    }

    private static class Rule {
        String expression;
        String ringtone;
        int autoAnswerMode;
        boolean onRingingTimeout;
    }

    private static Handler handler;
    private static boolean started;
    private static int ringingTimeoutInSeconds;
    private static String recordingPath = "";
    private static byte[] answeringMachineAnnounce = new byte[0];
    private static int nextAccountId;
    private static int nextCallId;
    private static final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private static final List<Call> calls = new ArrayList<Call>();
    private static final List<Rule> incomingRules = new ArrayList<Rule>();
    private static final Map<String, String> parkSlots = new LinkedHashMap<String, String>(); // slot -> parked number or ""
    private static final Map<String, Call> parkedCalls = new LinkedHashMap<String, Call>();

    // the host's remote party commands in this process: "call NUMBER"; "cancel" and "hangup" end the newest call
    static {
        host.Device.remoteParty = new host.Device.RemoteParty() {
            @Override
            public void command(String[] words) {
                if (words[0].equals("call") && words.length > 1) {
                    simulateIncomingCall(words[1]);
                } else if (!words[0].equals("call") && !calls.isEmpty()) {
                    simulateRemoteHangup(calls.get(calls.size() - 1).id);
                }
            }
        };
    }

    @Resetter
    public static void reset() {
        handler = null;
        started = false;
        nextAccountId = 0;
        nextCallId = 0;
        accounts.clear();
        calls.clear();
        incomingRules.clear();
        parkSlots.clear();
        parkedCalls.clear();
        SipRegistrarStandIn.reset();
    }

    // ---------------------------------------------------------------------------------------------
    // the remote party (tests and the start)

    /**
     * A call from the given number reaches the first account. Returns the new call's id, or -1 when
     * no account is registered.
     */
    public static int simulateIncomingCall(final String number) {
        if (accounts.isEmpty()) {
            return -1;
        }
        Account account = accounts.values().iterator().next();
        final Call call = newCall(1, account, number, "");
        call.remoteInfo = "\"" + number + "\" <sip:" + number + "@" + account.domain + ">";
        post(new Runnable() {
            @Override
            public void run() {
                incoming(call);
            }
        });
        return call.id;
    }

    /**
     * The remote party of the call hangs up: a ringing call is cancelled by its caller, an
     * established one ends.
     */
    public static void simulateRemoteHangup(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(callId);
                if (call != null) {
                    invokeOn(SOUND, "onStopRingTone");
                    disconnect(call, call.state == INCOMING ? 487 : 200, PARTNER);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // lifecycle

    @Implementation
    protected static int nativeSipManagerStart(boolean b1, int i1, int i2, String[] sa1, String[] sa2, int i3, int i4, int i5,
            String s1, String s2, String s3, String s4, boolean b2, int i6, boolean b3, int i7, int i8, int i9, int i10,
            boolean b4, boolean b5, String s5, boolean b6, boolean b7, boolean b8, boolean b9, boolean b10, boolean b11,
            boolean b12, boolean b13, boolean b14, int i11, int i12, int i13, int i14, int i15, int i16, int i17, int i18,
            int ringingTimeout, String externalFilePath, String internalFilePath, final String ref) {
        started = true;
        ringingTimeoutInSeconds = ringingTimeout;
        recordingPath = externalFilePath;
        fire("onReadyStatusChanged", 1);
        fire("onStartResult", ref, 0, "OK", "", "");
        return 0;
    }

    /** The sounds that the engine plays: it keeps the answering machine's announcement (the app's own or the default). */
    @Implementation
    protected static int nativeSipManagerInitSoundSystem(int i1, int i2, int i3, int i4, int i5, int i6, int i7,
            byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10,
            byte[] b11, byte[] announce, byte[] beep, byte[] b14) {
        answeringMachineAnnounce = announce;
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerStop(String ref) {
        started = false;
        accounts.clear();
        calls.clear();
        fire("onStopResult", ref, 0, "OK", "", "");
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // accounts

    @Implementation
    protected static int nativeSipManagerAccountAdd(String domain, String realm, String proxy, String registrar, String userId,
            String displayName, String authId, String password, String turnUrl, String turnUser, String turnToken, String turnKey,
            String pushAppId, String pushToken, boolean registerOnAdd, int registrationExpires, boolean b2, int i2, int i3, int i4,
            int i5, int i6, int i7, int i8, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7, boolean b8, boolean b9,
            int i9, String s1, int i10, int i11, String[] headerKeys, String[] headerValues, String ref) {
        if (!started) {
            return 1;
        }
        final Account account = new Account();
        account.id = nextAccountId++;
        account.domain = domain;
        account.uri = "sip:" + userId + "@" + domain;
        accounts.put(account.id, account);

        fire("onAccountAddResult", ref, 0, "OK", "", "", account.id, registerOnAdd);
        if (!registerOnAdd) {
            fire("onReadyStatusChanged", 2);
            return 0;
        }
        fireWithAccounts("onAccountRegistrationPending", account.id);
        if (SipRegistrarStandIn.serves(domain)) {
            registered(account, SipRegistrarStandIn.register(authId.isEmpty() ? userId : authId, password));
        } else {
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accounts.get(account.id) == account) {
                        registered(account, 408);
                    }
                }
            }, REGISTRATION_TIMEOUT_MILLIS);
        }
        return 0;
    }

    /** The registration's answer: registered and ready, or an error with no retry of its own. */
    private static void registered(Account account, int status) {
        account.status = status;
        if (status == 200) {
            fireWithAccounts("onAccountRegistrationSuccessful", account.id);
            fire("onReadyStatusChanged", 2);
        } else {
            fireWithAccounts("onAccountUnregister", account.id, true, 0);
            fire("onReadyStatusChanged", 0);
        }
    }

    @Implementation
    protected static int nativeSipManagerAccountRemove(int accountId, String ref) {
        fire("onAccountRemoveResult", ref, 0, "OK", "", "", accountId);
        if (accounts.containsKey(accountId)) {
            accounts.get(accountId).status = 0;
        }
        fireWithAccounts("onAccountUnregister", accountId, false, 0);
        accounts.remove(accountId);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // calls

    @Implementation
    protected static int nativeSipManagerCallDial(int accountId, String destinationUrl, String displayName, String customData,
            String ref) {
        Account account = accounts.get(accountId);
        if (account == null) {
            fire("onCallDialResult", ref, 1, "Unknown account", "", "", -1);
            return 0;
        }
        String number = destinationUrl.startsWith("sip:") ? destinationUrl.substring(4).split("@")[0] : destinationUrl;
        final Call call = newCall(0, account, number, customData);
        call.remoteInfo = "<sip:" + number + "@" + account.domain + ">";
        call.subject = displayName;
        call.state = CALLING;
        fireCall("onCallOutgoingPlaced", call);
        fire("onCallDialResult", ref, 0, "OK", "", "", call.id);
        // the remote party answers
        changeState(call, CONNECTING, "onCallConnecting");
        establish(call);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallHangup(int callId, String ref) {
        fire("onCallHangupResult", ref, 0, "OK", "", "", callId);
        disconnectLater(callId, hangupStatus(find(callId)), SELF);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallHangupAll(String ref) {
        fire("onCallHangupAllResult", ref, 0, "OK", "", "");
        for (Call call : new ArrayList<Call>(calls)) {
            disconnectLater(call.id, hangupStatus(call), SELF);
        }
        return 0;
    }

    /** A hung up call that is established ends with 200; one not yet established (ringing, say) is declined, 603. */
    private static int hangupStatus(Call call) {
        return call == null || call.state == CONFIRMED ? 200 : 603;
    }

    @Implementation
    protected static int nativeSipManagerCallRedirect(int callId, String redirectUrl, String ref) {
        fire("onCallRedirectResult", ref, 0, "OK", "", "", callId);
        stopRingTone();
        disconnectLater(callId, 302, SELF);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String ref) {
        fire("onCallAcceptWithResponseCodeOkResult", ref, 0, "OK", "", "", callId);
        stopRingTone();
        Call call = find(callId);
        if (call != null) {
            changeState(call, CONNECTING, "onCallConnecting");
            establish(call);
            if (holdOnConnect) {
                setHold(call, true);
            }
        }
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallRejectWithResponseCodeBusy(int callId, String ref) {
        fire("onCallRejectWithResponseCodeBusyResult", ref, 0, "OK", "", "", callId);
        stopRingTone();
        disconnectLater(callId, 486, SELF);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallRejectWithResponseCodeDecline(int callId, String ref) {
        fire("onCallRejectWithResponseCodeDeclineResult", ref, 0, "OK", "", "", callId);
        stopRingTone();
        disconnectLater(callId, 603, SELF);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallIgnore(int callId, String ref) {
        fire("onCallIgnoreResult", ref, 0, "OK", "", "", callId);
        stopRingTone();
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallAnswerWithResponseCodeCustom(int callId, int responseCode, String ref) {
        fire("onCallAnswerWithResponseCodeCustomResult", ref, 0, "OK", "", "", callId);
        if (responseCode >= 300) {
            stopRingTone();
            disconnectLater(callId, responseCode, SELF);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallConnectToAnsweringMachine(int callId, String ref) {
        fire("onCallConnectToAnsweringMachineResult", ref, 0, "OK", "", "", callId);
        connectToMachine(callId, "onCallWasConnectedToAnsweringMachine");
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallConnectToAnnounce(int callId, String ref) {
        fire("onCallConnectToAnnounceResult", ref, 0, "OK", "", "", callId);
        connectToMachine(callId, "onCallWasConnectedToAnnounce");
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallConnectToOperator(int callId, String ref) {
        fire("onCallConnectToOperatorResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallConnectToScript(int callId, String scriptFileName, String ref) {
        fire("onCallConnectToScriptResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallSendDTMF(int callId, String dtmf, String ref) {
        fire("onCallSendDtmfResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // hold, transfer

    @Implementation
    protected static int nativeSipManagerCallHold(int callId, String ref) {
        fire("onCallHoldResult", ref, 0, "OK", "", "", callId);
        holdLater(callId, true);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallUnhold(int callId, String ref) {
        fire("onCallUnholdResult", ref, 0, "OK", "", "", callId);
        holdLater(callId, false);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerCallHoldAllExcept(final int callId, String ref) {
        fire("onCallHoldAllExceptResult", ref, 0, "OK", "", "", callId);
        post(new Runnable() {
            @Override
            public void run() {
                for (Call call : new ArrayList<Call>(calls)) {
                    if (call.state == CONFIRMED && call.hold != (call.id != callId)) {
                        setHoldNow(call, call.id != callId);
                    }
                }
            }
        });
        fire("onCallHoldAllExceptComplete", true);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerCallTransfer(int callIdSource, int callIdTarget, String ref) {
        // attended: the source's party (REFER with Replaces) takes the target's call over, whose party
        // ends it with us; the transfer done, we end the source's call
        fire("onCallTransferResult", ref, 0, "OK", "", "", callIdSource);
        disconnectLater(callIdTarget, 200, PARTNER);
        disconnectLater(callIdSource, 200, SELF);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerCallBlindTransfer(int callId, String target, int ringingTimeout, String ref) {
        fire("onCallBlindTransferResult", ref, 0, "OK", "", "", callId);
        disconnectLater(callId, 200, SELF);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // park slots

    @Implementation
    protected static int nativeSipManagerParkSlotStartMonitoring(int accountId, String slot, String ref) {
        parkSlots.put(slot, "");
        fire("onParkSlotStartMonitoringResult", ref, 0, "OK", "", "", slot);
        fireWithSlots("onParkSlotMonitoringStarted", slot);
        fireWithSlots("onParkStatusUpdate", slot);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerParkSlotStopMonitoring(String slot, String ref) {
        fire("onParkSlotStopMonitoringResult", ref, 0, "OK", "", "", slot);
        fireWithSlots("onParkSlotMonitoringStopped", slot);
        if (slot.isEmpty()) {
            parkSlots.clear();
        } else {
            parkSlots.remove(slot);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerParkSlotPark(final int callId, final String slot, String parkNumber, String ref) {
        fire("onParkSlotParkResult", ref, 0, "OK", "", "", slot);
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(callId);
                if (call != null) {
                    parkedCalls.put(slot, call);
                    parkSlots.put(slot, call.dialedNumber);
                    disconnect(call, 200, SELF);
                }
            }
        });
        fireWithSlots("onParkStatusUpdate", slot);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerParkSlotUnpark(final String slot, String unparkNumber, String ref) {
        Call parked = parkedCalls.remove(slot);
        Account account = (parked == null) ? null : accounts.get(parked.accountId);
        if (account == null) {
            fire("onParkSlotUnparkResult", ref, 1, "Slot is empty", "", "", slot, -1);
            return 0;
        }
        Call call = newCall(0, account, parked.dialedNumber, "");
        call.remoteInfo = parked.remoteInfo;
        call.state = CALLING;
        fire("onParkSlotUnparkResult", ref, 0, "OK", "", "", slot, call.id);
        fireCall("onCallOutgoingPlaced", call);
        changeState(call, CONNECTING, "onCallConnecting");
        establish(call);
        parkSlots.put(slot, "");
        fireWithSlots("onParkStatusUpdate", slot);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // conference recording and streaming

    @Implementation
    protected static int nativeSipManagerConferenceRecordingStart(final int conferenceId, String ref) {
        recordLater(conferenceId, true);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerConferenceRecordingPause(final int conferenceId, String ref) {
        recordLater(conferenceId, false);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // sound and wave files

    @Implementation
    protected static int nativeSipManagerSoundSetAndApplyVolume(float microphone, float speaker, String ref) {
        fire("onSoundSetAndApplyVolumeResult", ref, 0, "OK", "", "");
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundSetUserPreferredSpeakerRoute(final int route, String ref) {
        post(new Runnable() {
            @Override
            public void run() {
                invokeOn(SOUND, "onChangeSpeakerRoute", route);
            }
        });
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundStartRecordingWaveFile(String fileName, String ref) {
        // a bare file name goes to the recording folder, as a call's recording does
        recordingWaveFile = fileName.contains("/") ? fileName : recordingPath + "/" + fileName;
        recordingWaveFileSince = System.currentTimeMillis();
        fire("onSoundStartRecordingWaveFileResult", ref, 0, "OK", "", "", fileName);
        fire("onRecordingWaveFileStatusChanged", true);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundStopRecordingWaveFile(String ref) {
        if (recordingWaveFile != null) {
            writeSilence(recordingWaveFile, System.currentTimeMillis() - recordingWaveFileSince);
            recordingWaveFile = null;
        }
        fire("onSoundStopRecordingWaveFileResult", ref, 0, "OK", "", "");
        fire("onRecordingWaveFileStatusChanged", false);
        return 0;
    }

    private static String recordingWaveFile;
    private static long recordingWaveFileSince;

    @Implementation
    protected static int nativeSipManagerSoundStartPlayingWaveFile(String fileName, String ref) {
        fire("onSoundStartPlayingWaveFileResult", ref, 0, "OK", "", "", fileName);
        fire("onPlayingWaveFileStatusChanged", true);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundStopPlayingWaveFile(String ref) {
        fire("onSoundStopPlayingWaveFileResult", ref, 0, "OK", "", "");
        fire("onPlayingWaveFileStatusChanged", false);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundStartPlayingRingtone(String ringtone, String ref) {
        fire("onSoundStartPlayingRingtoneResult", ref, 0, "OK", "", "", ringtone);
        fire("onPlayingWaveFileStatusChanged", true);
        return 0;
    }

    @Implementation
    protected static int nativeSipManagerSoundStopPlayingRingtone(String ref) {
        fire("onSoundStopPlayingRingtoneResult", ref, 0, "OK", "", "");
        fire("onPlayingWaveFileStatusChanged", false);
        return 0;
    }

    /** This stand-in has no OGG encoder: the recording stays a wave file under its own name. */
    @Implementation
    protected static int nativeSipManagerSoundConvertWaveFileToOggFile(String fileName, boolean keepSource, String ref) {
        fire("onSoundConvertWaveFileToOggFileResult", ref, 0, "OK", "", "", fileName);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // calling rules

    @Implementation
    protected static int nativeCallingRulesClearIncomingCallingRules() {
        incomingRules.clear();
        return 0;
    }

    @Implementation
    protected static int nativeCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(String expression, String ringtone,
            int ringing, int vibration, int popup) {
        Rule rule = new Rule();
        rule.expression = expression;
        rule.ringtone = ringtone;
        rule.autoAnswerMode = -1;
        incomingRules.add(rule);
        return 0;
    }

    @Implementation
    protected static int nativeCallingRulesSetAutoAnswerForExpression(String expression, int autoAnswerMode, boolean onRingingTimeout) {
        Rule rule = new Rule();
        rule.expression = expression;
        rule.autoAnswerMode = autoAnswerMode;
        rule.onRingingTimeout = onRingingTimeout;
        incomingRules.add(rule);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // ZRTP

    @Implementation
    public static int nativeSipManagerZrtpVerifyRemoteEndpoint(int callId, String ref) {
        fire("onZrtpVerifyRemoteEndpointResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerZrtpUnverifyRemoteEndpoint(int callId, String ref) {
        fire("onZrtpUnverifyRemoteEndpointResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerZrtpEnrollToPbx(int callId, String ref) {
        fire("OnZrtpEnrollToPbxResult", ref, 0, "OK", "", "", callId);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerZrtpUnenrollFromPbx(int pbxId, String ref) {
        fire("OnZrtpUnenrollFromPbxResult", ref, 0, "OK", "", "", pbxId);
        return 0;
    }

    @Implementation
    public static int nativeSipManagerZrtpGetListOfEnrolledPbxs(String ref) {
        fire("OnZrtpGetListOfEnrolledPbxsResult", ref, 0, "OK", "", "", new int[0], new String[0]);
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // the model

    private static Call newCall(int role, Account account, String number, String customData) {
        Call call = new Call();
        call.id = nextCallId++;
        call.role = role;
        call.accountId = account.id;
        call.dialedNumber = number;
        call.localInfo = "<" + account.uri + ">";
        call.customData = (customData == null) ? "" : customData;
        calls.add(call);
        return call;
    }

    private static Call find(int callId) {
        for (Call call : calls) {
            if (call.id == callId) {
                return call;
            }
        }
        return null;
    }

    /** Rings, or applies the auto answer rule that matches the caller (the last one added wins). */
    private static void incoming(final Call call) {
        String ringtone = null;
        Rule autoAnswer = null;
        for (Rule rule : incomingRules) {
            if (call.dialedNumber.matches(rule.expression)) {
                if (rule.autoAnswerMode < 0) {
                    ringtone = rule.ringtone;
                } else {
                    autoAnswer = rule;
                }
            }
        }
        final int mode = (autoAnswer == null) ? -1 : autoAnswer.autoAnswerMode;
        boolean immediate = (autoAnswer != null) && !autoAnswer.onRingingTimeout;
        call.operationType = immediate ? 1 : 0;
        call.state = INCOMING;
        fireCallNow("onCallIncoming", call, new Object[0]);
        if (immediate) {
            answerByRule(call, mode);
            return;
        }
        if (mode != SILENT && mode != IGNORE) {
            String contactRingtone = (String) invokeOn(RING_TONE, "onGetRingToneForRemoteInfoUserId", call.dialedNumber);
            invokeOn(SOUND, "onPlayRingTone", (contactRingtone != null && !contactRingtone.isEmpty()) ? contactRingtone
                    : (ringtone == null) ? "" : ringtone);
        }
        if (autoAnswer != null) {
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (call.state == INCOMING && calls.contains(call)) {
                        call.operationType = 1;
                        invokeOn(SOUND, "onStopRingTone");
                        answerByRule(call, mode);
                    }
                }
            }, ringingTimeoutInSeconds * 1000L);
        }
    }

    private static void answerByRule(Call call, int mode) {
        switch (mode) {
            case ACCEPT:
            case HOLD:
                changeState(call, CONNECTING, "onCallConnecting");
                establish(call);
                if (mode == HOLD) {
                    setHold(call, true);
                }
                break;
            case DECLINE:
            case BUSY:
            case BUSY_EVERYWHERE:
                call.wasAutoDeclined = true;
                disconnectLater(call.id, (mode == DECLINE) ? 603 : (mode == BUSY) ? 486 : 600, SELF);
                break;
            case ANSWERING_MACHINE:
                connectToMachine(call.id, "onCallWasConnectedToAnsweringMachine");
                break;
            case ANNOUNCE:
                connectToMachine(call.id, "onCallWasConnectedToAnnounce");
                break;
            default:
                break;
        }
    }

    private static void establish(final Call call) {
        post(new Runnable() {
            @Override
            public void run() {
                if (calls.contains(call)) {
                    boolean firstCall = true;
                    for (Call other : calls) {
                        firstCall &= (other == call) || (other.state != CONFIRMED);
                    }
                    if (firstCall) {
                        invokeOn(AUDIO_STREAM, "onAudioStreamCreate", 3);
                    }
                    call.connectedAt = System.currentTimeMillis();
                    setState(call, CONFIRMED);
                    fireCallNow("onCallEstablished", call, new Object[0]);
                }
            }
        });
    }

    private static void connectToMachine(final int callId, final String callback) {
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(callId);
                if (call != null) {
                    if (call.state != CONFIRMED) {
                        call.connectedAt = System.currentTimeMillis();
                        setState(call, CONFIRMED);
                    }
                    call.wasConnectedToAnsweringMachine = true;
                    if (callback.endsWith("AnsweringMachine")) {
                        System.out.println("host: the caller hears the answering machine's announcement ("
                                + host.HostMediaPlayer.wavMillis(answeringMachineAnnounce) / 1000.0 + " s)");
                    }
                    startRecording(call);
                    fireCallNow(callback, call, new Object[0]);
                }
            }
        });
    }

    private static void recordLater(final int conferenceId, final boolean start) {
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(conferenceId);
                if (call != null) {
                    if (start) {
                        startRecording(call);
                    } else {
                        stopRecording(call);
                    }
                    fireCallNow("onConferenceRecording", call, new Object[] {start});
                }
            }
        });
    }

    private static void startRecording(Call call) {
        if (call.recordingFileName.isEmpty()) {
            call.recordingFileName = recordingPath + "/Recording_" + call.startedAt + "_" + call.id + ".wav";
        }
        call.recording = true;
        call.wasRecorded = true;
        call.recordingSince = System.currentTimeMillis();
    }

    private static void stopRecording(Call call) {
        if (call.recording) {
            call.recording = false;
            call.recordingDuration += System.currentTimeMillis() - call.recordingSince;
            writeSilence(call.recordingFileName, call.recordingDuration);
        }
    }

    /** The recorder's output: a wave file (8 kHz, 16 bit, mono) of silence as long as the recording. */
    private static void writeSilence(String fileName, long durationMs) {
        int dataLength = (int) (durationMs * 16);
        byte[] header = new byte[44];
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(header);
            out.write(new byte[dataLength]);
        } catch (IOException e) {
            // no place to record to: the call goes on without a recording file
        }
    }

    private static void changeState(final Call call, final int state, final String callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (calls.contains(call)) {
                    setState(call, state);
                    fireCallNow(callback, call, new Object[0]);
                }
            }
        });
    }

    private static void setState(Call call, int state) {
        call.lastState = call.state;
        call.state = state;
    }

    private static void holdLater(final int callId, final boolean hold) {
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(callId);
                if (call != null) {
                    setHoldNow(call, hold);
                }
            }
        });
    }

    private static void setHold(final Call call, final boolean hold) {
        holdLater(call.id, hold);
    }

    private static void setHoldNow(Call call, boolean hold) {
        call.hold = hold;
        fireCallNow("onCallHold", call, new Object[] {hold});
    }

    private static void stopRingTone() {
        post(new Runnable() {
            @Override
            public void run() {
                invokeOn(SOUND, "onStopRingTone");
            }
        });
    }

    private static void disconnectLater(final int callId, final int status, final int disconnectType) {
        post(new Runnable() {
            @Override
            public void run() {
                Call call = find(callId);
                if (call != null) {
                    disconnect(call, status, disconnectType);
                }
            }
        });
    }

    /** The call is in the disconnected event's snapshot with state 6, and in no later one. */
    private static void disconnect(Call call, int status, int disconnectType) {
        stopRecording(call);
        call.lastStatus = status;
        call.disconnectType = disconnectType;
        call.hold = false;
        setState(call, DISCONNECTED);
        fireCallNow("onCallDisconnected", call, new Object[0]);
        calls.remove(call);
        if (calls.isEmpty()) {
            invokeOn(AUDIO_STREAM, "onAudioStreamDestroy");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // callbacks: posted on the main looper, as the native threads' callbacks arrive

    private static Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void post(Runnable runnable) {
        handler().post(runnable);
    }

    private static void fire(final String callback, final Object... args) {
        post(new Runnable() {
            @Override
            public void run() {
                invoke(callback, args);
            }
        });
    }

    private static void fireCall(final String callback, final Call call) {
        post(new Runnable() {
            @Override
            public void run() {
                fireCallNow(callback, call, new Object[0]);
            }
        });
    }

    /** Calls the callback with (callId, extra..., snapshot of all calls). */
    private static void fireCallNow(String callback, Call call, Object[] extra) {
        Object[] args = new Object[1 + extra.length + 73];
        args[0] = call.id;
        System.arraycopy(extra, 0, args, 1, extra.length);
        System.arraycopy(snapshot(), 0, args, 1 + extra.length, 73);
        invoke(callback, args);
    }

    private static Object[] snapshot() {
        int n = calls.size();
        int[][] ints = new int[21][n];
        long[][] longs = new long[4][n];
        boolean[][] flags = new boolean[16][n];
        String[][] strings = new String[17][n];
        int busy = 0;
        boolean talking = false, dialing = false, ringing = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            Call c = calls.get(i);
            boolean isBusy = c.state > 0 && c.state < DISCONNECTED;
            boolean isDialing = c.role == 0 && (c.state == CALLING || c.state == 3 || c.state == CONNECTING);
            boolean isRinging = c.state == INCOMING;
            boolean isTalking = c.state == CONFIRMED; // held or not: hold is reported on its own
            busy += isBusy ? 1 : 0;
            talking |= c.state == CONFIRMED;
            dialing |= isDialing;
            ringing |= isRinging;
            int[] intValues = {c.id, -1, -1, c.id, c.role, c.accountId, c.state, c.lastState, c.lastStatus, 0, 0, 0, 0, 0,
                    c.operationType, 0, 0, 0, c.disconnectType};
            for (int k = 0; k < 19; k++) {
                ints[k][i] = intValues[k];
            }
            longs[0][i] = c.startedAt;
            longs[1][i] = (c.connectedAt == 0) ? 0 : now - c.connectedAt;
            longs[2][i] = now - c.startedAt;
            longs[3][i] = c.recordingDuration + (c.recording ? now - c.recordingSince : 0);
            boolean[] flagValues = {c.role == 0, c.role == 1, isBusy, isRinging, isDialing, isTalking, c.hold, false, c.hold,
                    c.recording, c.wasRecorded, c.streaming, false, false, c.wasConnectedToAnsweringMachine, c.wasAutoDeclined};
            for (int k = 0; k < 16; k++) {
                flags[k][i] = flagValues[k];
            }
            String[] stringValues = {"call-" + c.id, "", reasonPhrase(c.lastStatus), c.dialedNumber,
                    c.localInfo, c.localInfo, "", "", "", c.remoteInfo, c.remoteInfo, "", c.recordingFileName, "", "", c.subject,
                    c.customData};
            for (int k = 0; k < 17; k++) {
                strings[k][i] = stringValues[k];
            }
        }
        int overall = ringing ? 3 : dialing ? 2 : talking ? 1 : 0;
        Object[] s = new Object[73];
        int k = 0;
        s[k++] = busy;
        s[k++] = busy;
        s[k++] = nextCallId;
        s[k++] = overall;
        s[k++] = 0;
        s[k++] = n;
        for (int j = 0; j < 19; j++) {
            s[k++] = ints[j];
        }
        for (int j = 0; j < 4; j++) {
            s[k++] = longs[j];
        }
        for (int j = 0; j < 16; j++) {
            s[k++] = flags[j];
        }
        for (int j = 0; j < 17; j++) {
            s[k++] = strings[j];
        }
        // ZRTP: pending, not secure, plug-in off
        s[k++] = ints[19];
        s[k++] = ints[20];
        s[k++] = new boolean[n];
        s[k++] = new boolean[n];
        for (int j = 0; j < 7; j++) {
            s[k++] = blank(n);
        }
        return s;
    }

    /** SIP's reason phrase (RFC 3261) for the status codes that this stand-in and its remote parties answer with */
    private static String reasonPhrase(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Moved Temporarily";
            case 403: return "Forbidden";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            default: return "";
        }
    }

    private static String[] blank(int n) {
        String[] result = new String[n];
        java.util.Arrays.fill(result, "");
        return result;
    }

    /** Calls the account callback with (accountId, extra..., status of all accounts, this one included). */
    private static void fireWithAccounts(final String callback, final int accountId, final Object... extra) {
        List<Account> list = new ArrayList<Account>(accounts.values());
        int n = list.size();
        int[] ids = new int[n], expires = new int[n], status = new int[n], lastError = new int[n];
        boolean[] isDefault = new boolean[n], hasRegistration = new boolean[n], online = new boolean[n];
        String[] uris = new String[n], statusText = new String[n], onlineText = blank(n), serverHeader = blank(n);
        for (int i = 0; i < n; i++) {
            Account account = list.get(i);
            ids[i] = account.id;
            hasRegistration[i] = account.status == 200;
            expires[i] = hasRegistration[i] ? 3600 : 0;
            status[i] = account.status;
            lastError[i] = hasRegistration[i] ? 0 : account.status;
            isDefault[i] = i == 0;
            online[i] = hasRegistration[i];
            uris[i] = account.uri;
            statusText[i] = reasonPhrase(account.status);
        }
        Object[] args = new Object[1 + extra.length + 12];
        args[0] = accountId;
        System.arraycopy(extra, 0, args, 1, extra.length);
        System.arraycopy(new Object[] {n, ids, expires, status, lastError, isDefault, hasRegistration, online, uris, statusText,
                onlineText, serverHeader}, 0, args, 1 + extra.length, 12);
        fire(callback, args);
    }

    /** Calls the park callback with (slot, status of all monitored slots) as they are when it runs. */
    private static void fireWithSlots(final String callback, final String slot) {
        post(new Runnable() {
            @Override
            public void run() {
                int n = parkSlots.size();
                String[] ids = parkSlots.keySet().toArray(new String[n]);
                String[] numbers = parkSlots.values().toArray(new String[n]);
                int[] states = new int[n];
                for (int i = 0; i < n; i++) {
                    states[i] = numbers[i].isEmpty() ? SLOT_EMPTY : SLOT_OCCUPIED;
                }
                invoke(callback, slot, n, ids, states, numbers);
            }
        });
    }

    private static void invoke(String callback, Object... args) {
        invokeOn(NATIVE_INTERFACE, callback, args);
    }

    private static Object invokeOn(String className, String name, Object... args) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(name, e.getCause());
        }
        throw new IllegalStateException("no " + name + " with " + args.length + " arguments in " + className);
    }
}
