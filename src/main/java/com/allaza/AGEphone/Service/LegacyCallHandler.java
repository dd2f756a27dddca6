/*
 * Reacts to the phone's ordinary (network) call states by ending or holding the app's VoIP calls
 * and moving audio out of their way, then restoring audio when the network call is over. The
 * static initialize builds the single shared instance, fetches the TelephonyManager and, if asked,
 * registers the instance as call-state listener; dispose unregisters and clears it. Each state
 * change goes from onCallStateChanged to handlePhoneStateInstance, which sends IDLE, RINGING and
 * OFFHOOK to their handlers. The RINGING and OFFHOOK handlers read the user's chosen reaction from
 * settings and act through SipService and ServiceAudioManager. The static getCallState and
 * isLegacyCallActive let other code ask whether a network call is in progress, falling back to
 * idle when there is no instance.
 */
package com.allaza.AGEphone.Service;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.lang.reflect.Method;

/**
 * Handles the handling of {@link TelephonyManager#CALL_STATE_OFFHOOK},
 * {@link TelephonyManager#CALL_STATE_RINGING} and {@link TelephonyManager#CALL_STATE_IDLE} states
 */
public class LegacyCallHandler extends PhoneStateListener {

    private static final String LOG_TAG = "LegacyCallHandler";

    /**
     * Set by initialize and cleared by dispose; the static queries and onCallStateChanged all go
     * through this field, so they only ever see the most recently initialized handler.
     */
    private static LegacyCallHandler instance = null;

    private TelephonyManager telephonyManager = null;
    private SipService sipService = null;
    /**
     * True only when this instance registered itself with TelephonyManager; disposeInstance
     * unregisters only in that case, so a handler created with listen false never touches the
     * listener registration.
     */
    boolean listen = false;

    /**
     * Leaves every field empty; the object does nothing useful until initializeInstance fills it,
     * which initialize does right after construction.
     */
    public LegacyCallHandler() {
        sipService = null;
        telephonyManager = null;
        listen = false;

        listen = false;
    }

    /**
     * Overwrites any earlier instance without disposing it, so call dispose first when
     * re-initializing or the earlier object keeps its listener registration.
     */
    public static void initialize(Context context, SipService sipService, boolean listen) {
        instance = new LegacyCallHandler();
        instance.initializeInstance(context, sipService, listen);

    }

    /**
     * Does nothing when no instance exists, so calling it twice in a row has no further effect.
     */
    public static void dispose() {
        if( instance != null ) {
            instance.disposeInstance();
            instance = null;
        }
    }

    /**
     * Throws NullPointerException for a null context, or when the system returns no
     * TelephonyManager; a null sipService is accepted, and the handlers then log and skip every
     * VoIP action while still changing audio.
     */
    private void initializeInstance(Context context, SipService sipService, boolean listen) {
        ManagedLog.v(LOG_TAG, "initializeInstance()");

        //Parameter validation
        if( context == null )
        {
            throw new NullPointerException();
        }


        this.sipService = sipService;
        this.listen = listen;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if( telephonyManager == null )
        {
            throw new NullPointerException();
        }

        // LISTEN_CALL_STATE makes the system call onCallStateChanged on this object for each call
        // state change.
        if( this.listen )
            telephonyManager.listen(this, LegacyCallHandler.LISTEN_CALL_STATE);
    }

    /**
     * To be called on shutdown. Deregisters PhoneStateListener.
     */
    public void disposeInstance() {
        ManagedLog.v(LOG_TAG, "disposeInstance()");


        //Deregister PhoneStateListener and cleanup
        if( telephonyManager != null && listen )
        {
            // LISTEN_NONE removes this object's registration so no further state callbacks arrive.
            telephonyManager.listen(this, LegacyCallHandler.LISTEN_NONE);
        }

        // With these cleared, getCallState on a still-set instance reports idle and the handlers
        // log instead of acting, which covers disposeInstance being called directly without
        // dispose.
        sipService = null;
        telephonyManager = null;
        listen = false;
    }

    /**
     * Wrapper for {@link TelephonyManager#getCallState()} which validates the object and returns
     * {@link TelephonyManager#CALL_STATE_IDLE} by default
     * @return The current call state or {@link TelephonyManager#CALL_STATE_IDLE} if
     * there is no instance or TelephonyManager
     */
    public static int getCallState() {
        // Idle is the fallback, so with no instance or no TelephonyManager every caller sees no
        // network call in progress.
        int result = TelephonyManager.CALL_STATE_IDLE;

        if( instance == null )
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] getCallState() No instance.");
        }
        else if( instance.telephonyManager == null )
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] getCallState() No TelephonyManager.");
        }
        else
        {
            result = instance.telephonyManager.getCallState();
        }

        return result;
    }

    public static boolean isLegacyCallActive() {
        // Both RINGING and OFFHOOK count as active; only IDLE gives false, and so does a missing
        // instance because getCallState then defaults to idle.
        return ((LegacyCallHandler.getCallState() == TelephonyManager.CALL_STATE_IDLE) ? (false) : (true));
    }

    /**
     * Receive state from {@link android.telephony.TelephonyManager#listen(android.telephony.PhoneStateListener, int)} method and
     * forward it to the non-static part of this class
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // The callback works on the static instance rather than on this, so events arriving after
        // dispose cleared the instance are logged and otherwise ignored.
        if( instance == null )
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] handlePhoneStateIntent() No instance.");
            super.onCallStateChanged(state, incomingNumber);
            return;
        }

        instance.handlePhoneStateInstance(state, incomingNumber);
        super.onCallStateChanged(state, incomingNumber);
    }

    /**
     * Contains actual implementation of {@link LegacyCallHandler#onCallStateChanged(int, String)}
     * @param state
     * @param incomingNumber
     */
    private void handlePhoneStateInstance(int state, String incomingNumber) {
        ManagedLog.d(LOG_TAG, String.format("[PHONE_STATE] [AUDIO_MONITORING] handlePhoneStateInstance() Handling state : %s, audioManagerMode: %s...",callStateToString(state), ServiceAudioManager.audioManagerModeToString(ServiceAudioManager.getAudioManagerMode())));

        if( telephonyManager == null )
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] handlePhoneStateInstance() No TelephonyManager.");
            return;
        }

        // Any other state value matches no case and only produces the two log lines.
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                onLegacyCallEnded();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                onLegacyCallRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                onLegacyCallStarted();
                break;
        }

        ManagedLog.d(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] handlePhoneStateInstance() Handled state : %s, audioManagerMode: %s",callStateToString(state), ServiceAudioManager.audioManagerModeToString(ServiceAudioManager.getAudioManagerMode()));
    }


    private static String callStateToString(int callStateInt) {
        String callStateString;
        switch (callStateInt)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                callStateString = "CALL_STATE_IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callStateString = "CALL_STATE_RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStateString = "CALL_STATE_OFFHOOK";
                break;
            default:
                // Keeps the raw number in the text, so an unexpected value of 7 is logged as
                // "Unknown CallState (7)".
                callStateString = "Unknown CallState (" + callStateInt + ")";
                break;
        }
        return callStateString;
    }

    private void onLegacyCallRinging() {
        // Starts from the default so that a settings read failure still leads to a defined action
        // in the switch below.
        SipGeneralSettings.CallHandlingOnLegacyCallRinging userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallRinging.DEFAULT_VALUE;

        try
        {
            //Read user's preference
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            String settingsValue = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_RINGING));
            userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallRinging.safeValueOf(settingsValue);
        }
        catch(Exceptions.SettingBaseException ex)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex);

            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() SettingBaseException occured, assuming " + SipGeneralSettings.CallHandlingOnLegacyCallRinging.DEFAULT_VALUE);

            userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallRinging.DEFAULT_VALUE;
        }

        //Perform configured action
        switch(userSettingValue)
        {
            // Leaves VoIP calls and audio untouched; the network call rings alongside them.
            case NONE:
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() User's preference is NONE.");
                break;
            case HANGUP_LEGACY_CALL:
            {
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() User's preference is HANGUP_LEGACY_CALL.");
                // The network call is ended only when the overall VoIP call state is not idle, so
                // without VoIP activity the phone keeps ringing normally.
                if(sipService == null)
                {
                    ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() No SipService.");
                    break;

                }

                //Only hangup if there's at least one VoIP call
                if(sipService.getCurrentSipStatus().getCallStatus().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
                    this.hangupLegacyCall();

            }
            break;

            case HANGUP_VOIP_CALL:

                // Order matters: the sound device is freed before anything else, effects are muted
                // so no VoIP tones play during the network call, and only then are the VoIP calls
                // ended.
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() User's preference is HANGUP_VOIP_CALL.");
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Will disconnect sound device if there are any busy VoIP calls...");

                //Disconnect sound device if there are busy calls
                //This method performs checks for busy calls
                this.disconnectSoundDeviceIfThereAreBusyCalls();

                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Muting all further sound effects during legacy call...");
                //Mute all sound effects during legacy call
           		ServiceAudioManager.muteAllFurtherSoundEffects(true);

                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Hanging up all VoIP calls...");

                //Hang up calls
                this.hangupAllVoipCallsDuringLegacyCall();

            break;

            // Same audio preparation as HANGUP_VOIP_CALL, but the VoIP calls are held instead of
            // ended where possible.
            case HOLD_VOIP_CALL:
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() User's preference is HOLD_VOIP_CALL.");
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Will disconnect sound device if there are any busy VoIP calls...");

            //Disconnect sound device if there are busy calls
            //This method performs checks for busy calls
            this.disconnectSoundDeviceIfThereAreBusyCalls();

            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Muting all further sound effects during legacy call...");
            //Mute all sound effects during legacy call
            ServiceAudioManager.muteAllFurtherSoundEffects(true);

            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallRinging() Holding all VoIP calls...");

            //Hold calls
            this.holdAllVoipCallsDuringLegacyCall();

            break;
        }
    }

    /**
     * Reads its own setting, separate from the ringing one, so the reaction on pickup can differ
     * from the reaction on ringing.
     */
    private void onLegacyCallStarted() {
        SipGeneralSettings.CallHandlingOnLegacyCallConnected userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallConnected.DEFAULT_VALUE;

        try
        {
            //Read user's preference
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            String settingsValue = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_CALL_HANDLING_ON_LEGACY_CALL_CONNECTED));
            userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallConnected.safeValueOf(settingsValue);
        }
        catch(Exceptions.SettingBaseException ex)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex);
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() SettingBaseException occured, assuming " + SipGeneralSettings.CallHandlingOnLegacyCallConnected.DEFAULT_VALUE);

            userSettingValue = SipGeneralSettings.CallHandlingOnLegacyCallConnected.DEFAULT_VALUE;
        }

        //Disconnect sound device if there are busy calls
        //This method performs checks for busy calls
        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() Will disconnect sound device if there are any busy VoIP calls...");
        // This audio preparation runs for every setting value, before the switch; only the call
        // actions below depend on the user's choice.
        this.disconnectSoundDeviceIfThereAreBusyCalls();

        //Route audio to internal speaker
        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() Trying to change speaker route to internal...");
        ServiceAudioManager.changeSpeakerRoute(SipTypes.SpeakerRoute.INTERNAL, true);

        //Reset microphone mute state
        {
            ManagedLog.i(LOG_TAG,"[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() Trying to reset the microphone...");
            // Clears any VoIP microphone mute state so the network call starts from a reset
            // microphone.
            ServiceAudioManager.resetMicrophone();
        }

        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() Muting all further sound effects during legacy call...");
        //Mute all sound effects during legacy call
        ServiceAudioManager.muteAllFurtherSoundEffects(true);

        //Perform configured action
        switch(userSettingValue)
        {
            case HANGUP_VOIP_CALL:

                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() User's preference is HANGUP_VOIP_CALL.");
                this.hangupAllVoipCallsDuringLegacyCall();
                break;
            case HOLD_VOIP_CALL:

                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallStarted() User's preference is HOLD_VOIP_CALL.");
                this.holdAllVoipCallsDuringLegacyCall();
                break;
            // Any other setting value gets only the audio preparation above, leaving VoIP calls as
            // they are.
            default:
                break;
        }

    }

    /**
     * Undoes the RINGING/OFFHOOK preparation; IDLE also arrives when a ringing network call ends
     * without being answered, so this runs even if OFFHOOK never came.
     */
    private void onLegacyCallEnded() {
        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallEnded() Unmuting all further sound effects after legacy call...");
        //Unmute all sound effects after legacy call
        ServiceAudioManager.muteAllFurtherSoundEffects(false);

        //If there are busy calls, restore the last known state
        if(this.thereAreBusyVoipCalls())
        {
            // The sound device is reconnected before per-call sound is restored, so the restored
            // calls have a device to play through.
            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallEnded() There are busy VoIP calls. Will reconnect sound device after legacy call...");
            this.reconnectSoundDeviceAfterLegacyCall();

            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallEnded() Restoring audio for held VoIP calls...");
            this.restoreAudioForHeldVoipCallsAfterLegacyCall();
        }
        else
        {
            // With no busy VoIP calls nothing needs audio back, so only the audio manager mode is
            // reset, and only if ServiceAudioManager decides it is needed.
            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallEnded() There are no busy VoIP calls. Will NOT reconnect sound device after legacy call.");
            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] onLegacyCallEnded() There are no busy VoIP calls. Resetting audioManagerMode if required...");
            ServiceAudioManager.resetAudioManagerModeIfRequired();
        }
    }

    /**
     * Gives false when SipService is missing, so every caller treats that case as "no busy calls"
     * and skips device handling.
     */
    private boolean thereAreBusyVoipCalls() {
        boolean result = false;

        if(sipService == null)
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] thereAreBusyVoipCalls() No SipService");
        }
        else if(sipService.currentSipStatus.getCallStatus().getTotalBusyCallCount() > 0)
        {
            result = true;
        }

        return(result);
    }

    /**
     * Lets callers run it unconditionally; with no busy VoIP calls the sound device is left alone.
     */
    private void disconnectSoundDeviceIfThereAreBusyCalls() {
        if(this.thereAreBusyVoipCalls())
        {
            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] disconnectSoundDeviceIfThereAreBusyCalls() There are busy VoIP call(s), will disconnect sound device...");
            ServiceAudioManager.disconnectSoundDevice();
        }
        else
        {
            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] disconnectSoundDeviceIfThereAreBusyCalls() There are no busy VoIP calls, will not disconnect sound device.");
        }
    }

    /**
     * Ends the network call through reflection: getITelephony, declared on the TelephonyManager
     * runtime class, is made accessible and invoked, then endCall is looked up as a public method
     * on the returned object. Any exception on that path (missing method, denied access, a null
     * return) is caught and logged, and the network call then keeps ringing.
     */
    private void hangupLegacyCall() {
        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupLegacyCall() Hanging up legacy call...");
        if(telephonyManager == null)
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupLegacyCall() No TelephonyManager");
        }
        else
        {
            try
            {
                Class<?> c = Class.forName(telephonyManager.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(telephonyManager);

                boolean result = (Boolean) telephonyService.getClass().getMethod("endCall").invoke(telephonyService);

                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupLegacyCall() Hung up call result: %b", result);
            }
            catch (Exception e)
            {
                ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupLegacyCall() Error: " + e.getMessage());
            }
        }
    }

    private void hangupAllVoipCallsDuringLegacyCall() {
        int callCount = 0;

        if(sipService == null)
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupAllVoipCallsDuringLegacyCall() No SipService");
        }
        else
        {
            // Ringing calls are rejected with a busy response and busy calls are hung up; calls in
            // any other state are skipped.
            for(CallDataProvider call : sipService.currentSipStatus.getCallStatus().getData())
            {
                if(call.isRinging())
                {
                    ManagedLog.iTagged(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupAllVoipCallsDuringLegacyCall()", "There is an ongoing RINGING VoIP call, rejecting with busy...");
                    Intent busyEvent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY);

                    busyEvent.putExtra("callId", call.getCallId());
                    busyEvent.putExtra("referenceIdentifier", "");

                    sipService.sipManagerCallRejectWithResponseCodeBusy(busyEvent);
                }
                else if(call.isBusy())
                {
                    //There is an ongoing VoIP call. Hang up...
                    ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupAllVoipCallsDuringLegacyCall() There is an ongoing VoIP call, hanging up...");
                    Intent hangupCommand = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP);

                    hangupCommand.putExtra("callId", call.getCallId());
                    hangupCommand.putExtra("referenceIdentifier", "");

                    sipService.sipManagerCallHangup(hangupCommand);
                }

                // Counts every call in the list, not just those acted on; one ringing, one busy
                // and one in another state give 3.
                callCount++;
            }

            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] hangupAllVoipCallsDuringLegacyCall() There were %d VoIP calls at time of legacy call interrupt.", callCount);
        }
    }

    private void holdAllVoipCallsDuringLegacyCall()
    {
        int callCount = 0;
        if(sipService == null)
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] holdAllVoipCallsDuringLegacyCall() No SipService");
        }
        else
        {
            for(CallDataProvider call : sipService.currentSipStatus.getCallStatus().getData())
            {
                // Dialing or ringing calls cannot be held, so they are hung up one by one;
                // everything else is left for the single hold command after the loop.
                if(call.isDialing() || call.isRinging())
                {
                    //There is an ongoing VoIP call, that call is either dialing, or ringing
                    //We can not hold it, but hang up instead
                    ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] holdAllVoipCallsDuringLegacyCall() Hanging up a VoIP call because it is not yet connected...");
                    Intent hangupCommand = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP);

                    hangupCommand.putExtra("callId", call.getCallId());
                    hangupCommand.putExtra("referenceIdentifier", "");

                    sipService.sipManagerCallHangup(hangupCommand);

                }
                callCount++;
            }

            // One command holds the remaining calls at once; HOLD_ALL_ID in place of a single call
            // id selects that behaviour, so no per-call hold is sent.
            Intent holdCommand = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT);
            holdCommand.putExtra("callId", SipTypes.HOLD_ALL_ID);
            holdCommand.putExtra("referenceIdentifier", "");

            sipService.sipManagerCallHoldAllExcept(holdCommand);

            ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] holdAllVoipCallsDuringLegacyCall() There were %d VoIP calls at time of legacy call interrupt.", callCount);
        }
    }

    private void restoreAudioForHeldVoipCallsAfterLegacyCall() {


        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] restoreAudioForHeldVoipCallsAfterLegacyCall() Unmuting ONGOING sound effects for VoIP calls after legacy call has ended...");

        if(sipService == null)
        {
            ManagedLog.e(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] restoreAudioForHeldVoipCallsAfterLegacyCall() No SipService");
        }
        else
        {
            Intent command = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND);
            // Passes the constant SIP_MANAGER_UNMUTE_SOUND_FOR_ALL_CALLS where a single call id
            // would go, so one command covers all calls held or muted during the network call.
            command.putExtra("callId", SipTypes.SIP_MANAGER_UNMUTE_SOUND_FOR_ALL_CALLS);

            sipService.sipManagerSoundSetActiveCallForSound(command);
        }
    }

    private void reconnectSoundDeviceAfterLegacyCall() {
        ManagedLog.i(LOG_TAG, "[PHONE_STATE] [AUDIO_MONITORING] reconnectSoundDeviceAfterLegacyCall() Re-connecting sound device after legacy call has ended...");
        // ServiceAudioManager decides whether a connection is actually required, so calling this
        // when the device is still connected is allowed.
        ServiceAudioManager.connectSoundDeviceIfRequired();
    }
}
