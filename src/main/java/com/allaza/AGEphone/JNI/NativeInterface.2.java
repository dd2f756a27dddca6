package com.allaza.AGEphone.JNI;

import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyNotifications;

/**
 * Static bridge between the app and the native SIP manager. Each wrapper logs, replaces null
 * strings where it chooses to, and returns the native result code unchanged. The callbacks further
 * down turn native events into broadcast intents.
 */
public class NativeInterface {
    /**
     * Shared by every callback that broadcasts directly. While it is null, those callbacks still
     * log and still bracket their work, but the event is dropped, not queued.
     */
    private static Context context;

    /**
     * Sets and applies the microphone and speaker volume.
     *
     * @param volumeMicrophone     microphone volume.
     * @param volumeSpeaker        speaker volume.
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @hide
     */
    public static int sipManagerSoundSetAndApplyVolume(final float volumeMicrophone, final float volumeSpeaker, final String referenceIdentifier)
    {
        ManagedLog.d("NativeInterface", "sipManagerSoundSetAndApplyVolume(" + volumeMicrophone + ", " + volumeSpeaker + ")");
        // A null reference identifier becomes "" so the native call never receives null. The two
        // volumes are passed through as given, with no range check here.
        return nativeSipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, (referenceIdentifier==null)?"":referenceIdentifier);
    }

    /**
     * Sets the preferred output route of the speaker.
     *
     * @param speakerRoute  preferred output route.
     * @return              result code of the native call.
     * @hide
     */
    public static int sipManagerSoundSetUserPreferredSpeakerRoute(final SipTypes.SpeakerRoute speakerRoute, final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundSetUserPreferredSpeakerRoute(" + speakerRoute + ")");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        // speakerRoute is dereferenced here, so a null route throws NullPointerException before
        // any native call is made.
        return nativeSipManagerSoundSetUserPreferredSpeakerRoute(speakerRoute.toInt(), referenceIdentifierString);
    }

    /**
     * Initiates reconnect of the sound drivers.
     *
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundDisconnectSoundDevice
     */
    public static int sipManagerSoundReconnectSoundDevice(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundReconnectSoundDevice()");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        return nativeSipManagerSoundReconnectSoundDevice(referenceIdentifierString);
    }

    /**
     * Initiates disconnect of the sound drivers.
     *
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundReconnectSoundDevice
     */
    public static int sipManagerSoundDisconnectSoundDevice(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundDisconnectSoundDevice()");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        return nativeSipManagerSoundDisconnectSoundDevice(referenceIdentifierString);
    }

    /**
     * Connects the sound driver if required.
     *
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundDisconnectSoundDevice
     */
    public static int sipManagerSoundConnectSoundDeviceIfRequired(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundConnectSoundDeviceIfRequired()");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        return nativeSipManagerSoundConnectSoundDeviceIfRequired(referenceIdentifierString);
    }

    /**
     * Starts the recording of a wave file.
     *
     * @param fileName              Full path and file name
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundStopRecordingWaveFile
     */
    public static int sipManagerSoundStartRecordingWaveFile(final String fileName, final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStartRecordingWaveFile()");
        // A null file name becomes the bare name "default.wav", not a full path. Where that file
        // ends up is decided on the native side.
        final String fileNameString = (fileName==null)?"default.wav":fileName;
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;

        return nativeSipManagerSoundStartRecordingWaveFile(fileNameString, referenceIdentifierString);
    }

    /**
     * Stops the recording of a wave file.
     *
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @hide
     * @see sipManagerSoundStartRecordingWaveFile
     */
    public static int sipManagerSoundStopRecordingWaveFile(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStopRecordingWaveFile()");
        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        return nativeSipManagerSoundStopRecordingWaveFile(referenceIdentifierString);
    }

    /**
     * Starts the playing of a wave file.
     *
     * @param fileName             Full path and file name
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @see sipManagerSoundStopPlayingWaveFile
     * @hide
     */
    public static int sipManagerSoundStartPlayingWaveFile(final String fileName, final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStartPlayingWaveFile()");
        // This uses the same "default.wav" fallback as recording, so a null name plays the file
        // that a null-named recording wrote.
        final String fileNameString = (fileName==null)?"default.wav":fileName;
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;

        return nativeSipManagerSoundStartPlayingWaveFile(fileNameString, referenceIdentifierString);
    }

    /**
     * Stops the playing of a wave file.
     *
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundStartPlayingWaveFile
     */
    public static int sipManagerSoundStopPlayingWaveFile(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStopPlayingWaveFile()");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        return nativeSipManagerSoundStopPlayingWaveFile(referenceIdentifierString);
    }

    /**
     * Plays a ring-tone.
     * @param ringtoneName          Name of the ring-tone to play, "DefaultRingTone0" if null.
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundStopPlayingRingtone
	 */
    public static int sipManagerSoundStartPlayingRingtone(final String ringtoneName, final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStartPlayingRingtone()");
        // A null ringtone name falls back to "DefaultRingTone0". The other string fallbacks in
        // this class are "" or "default.wav".
        final String ringtoneNameString = (ringtoneName==null)?"DefaultRingTone0":ringtoneName;
        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        return nativeSipManagerSoundStartPlayingRingtone(ringtoneNameString, referenceIdentifierString);
    }

    /**
     * Stops the playing of a ring-tone already playing.
     *
     * @param referenceIdentifier   The reference identifier that will be used in a later event to identify the response for this request.
     * @return                      result code of the native call.
     * @hide
     * @see sipManagerSoundStartPlayingRingtone
     */
    public static int sipManagerSoundStopPlayingRingtone(final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundStopPlayingRingtone()");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
        return nativeSipManagerSoundStopPlayingRingtone(referenceIdentifierString);
    }

    /**
     * Converts a wave file to ogg file.
     *
     * @param fileName                      Full path and file name
     * @param deleteWaveFileAfterConversion Deletion flag for wave file after conversion
     * @param referenceIdentifier           The reference identifier that will be used in a later event to identify the response for this request.
     * @return                              result code of the native call.
     * @hide
     */
    public static int sipManagerSoundConvertWaveFileToOggFile(final String fileName, final boolean deleteWaveFileAfterConversion, final String referenceIdentifier)
    {
        ManagedLog.v("nativeSipManager", "sipManagerSoundConvertWaveFileToOggFile()");
        // Unlike recording and playback, a null file name here becomes "" and not "default.wav".
        // Converting the default recording therefore needs its name passed explicitly.
        final String fileNameString = (fileName==null)?"":fileName;
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;

        return nativeSipManagerSoundConvertWaveFileToOggFile(fileNameString, deleteWaveFileAfterConversion, referenceIdentifierString);
    }

    /**
     * Request to start monitoring a park slot.
     *
     * @param accountId            Account id
     * @param slotId               Slot number
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @see sipManagerParkSlotStopMonitoring
     * @hide
     */
    public static int sipManagerParkSlotStartMonitoring(int accountId, String slotId, String referenceIdentifier)
    {
        // Only the reference identifier is replaced when null. accountId and slotId reach the
        // native call unchanged, with null included.
        ManagedLog.d("NativeInterface", "sipManagerParkSlotStartMonitoring(%d, %s)", accountId, slotId);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        return nativeSipManagerParkSlotStartMonitoring(accountId,slotId, referenceIdentifierString);
    }

    /**
     * Request to stop monitoring a park slot.
     *
     * @param slotId               Slot number
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @see sipManagerParkSlotStartMonitoring
     * @hide
     */
    public static int sipManagerParkSlotStopMonitoring(String slotId, String referenceIdentifier)
    {
        ManagedLog.d("NativeInterface", "sipManagerParkSlotStopMonitoring(%s)", slotId);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        // slotId is passed through unchanged, null included. Only the reference identifier gets
        // the "" fallback.
        return nativeSipManagerParkSlotStopMonitoring(slotId, referenceIdentifierString);
    }

    /**
     * Request to park a call.
     *
     * @param callId               Call number
     * @param slotId               Slot number
     * @param parkNumber           Park number
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @hide
     */
    public static int sipManagerParkSlotPark(int callId, String slotId, String parkNumber, String referenceIdentifier)
    {
        ManagedLog.d("NativeInterface", "sipManagerParkSlotPark(callId = %d, slotId = %s, parkNumber = %s)", callId, slotId, parkNumber);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        // slotId and parkNumber are passed through unchanged. Only the reference identifier gets
        // the "" fallback.
        return nativeSipManagerParkSlotPark(callId, slotId, parkNumber, referenceIdentifierString);
    }

    /**
     * Request to pick up (unpark) a parked call.
     *
     * @param slotId               Slot number
     * @param unparkNumber         Unpark number
     * @param referenceIdentifier  The reference identifier that will be used in a later event to identify the response for this request.
     * @return                     result code of the native call.
     * @hide
     */
    public static int sipManagerParkSlotUnpark(String slotId, String unparkNumber, String referenceIdentifier)
    {
        ManagedLog.d("NativeInterface", "sipManagerParkSlotUnpark(slotId = %s, unparkNumber = %s)", slotId, unparkNumber);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
        // slotId and unparkNumber are passed through unchanged. Only the reference identifier gets
        // the "" fallback.
        return nativeSipManagerParkSlotUnpark(slotId, unparkNumber, referenceIdentifierString);
    }

    /**
     * Set the ringing behavior for all incoming calls with a SIP header field that matches the given regular expression.
     *
     * @param headerName         Name of the SIP header field
     * @param regularExpression  Regular expression the header field is matched against
     * @param ringtone           Ring-tone to use
     * @param ringingBehavior    Ringing behavior, system default if null
     * @return                   result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetRingingBehaviorBasedOnSipHeaderForExpression(final String headerName, final String regularExpression, final String ringtone, SipTypes.RingingBehavior ringingBehavior)
    {
        // Null strings become "" before the native call. The header name, expression and ringtone
        // are never checked for content.
        final String headerNameInternal = (headerName == null) ? "" : headerName;
        final String regularExpressionInternal = (regularExpression == null) ? "" : regularExpression;
        final String ringtoneInternal = (ringtone == null) ? "" : ringtone;

        // Switching on a null enum throws NullPointerException in Java, so null is mapped to
        // SYSTEM_DEFAULT before the switch.
        if (ringingBehavior == null)
        {
            ringingBehavior = SipTypes.RingingBehavior.SYSTEM_DEFAULT;
        }

        // These stay DEFAULT_VALUE for any enum constant the switch does not list. The popup
        // behavior is never changed in this method.
        SipTypes.NativeRingingBehavior nativeRingingBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativePopupBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;//always the default value

        // The caller's single choice is split into separate ring and vibration settings. For
        // example, NO_RINGTONE gives ring DISABLED and vibration SYSTEM_DEFAULT, and
        // NO_VIBRATION_AND_NO_RINGTONE gives DISABLED for both. The same table appears in the
        // phone-number variant below, and the two must stay in step.
        switch (ringingBehavior)
        {
            case SYSTEM_DEFAULT:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                break;
            case NO_RINGTONE:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                break;
            case NO_VIBRATION:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                break;
            case NO_VIBRATION_AND_NO_RINGTONE:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                break;
            default:
                break;
        }

        return nativeCallingRulesSetRingingBehaviorBasedOnSipHeaderForExpression(headerNameInternal, regularExpressionInternal, ringtoneInternal, nativeRingingBehavior.toInt(), nativeVibrationBehavior.toInt(), nativePopupBehavior.toInt());
    }

    /**
     * Set the ringing behavior for all incoming calls if the caller-ID matches the given regular expression.
     *
     * @param regularExpression  Regular expression the caller-ID is matched against
     * @param ringtone           Ring-tone to use
     * @param ringingBehavior    Ringing behavior, system default if null
     * @return                   result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(String regularExpression, String ringtone, SipTypes.RingingBehavior ringingBehavior)
    {
        final String regularExpressionInternal = (regularExpression == null) ? "" : regularExpression;
        final String ringtoneInternal = (ringtone == null) ? "" : ringtone;

        // Java cannot switch on a null enum, so null is replaced with SYSTEM_DEFAULT first, as in
        // the header-based variant.
        if (ringingBehavior == null)
        {
            ringingBehavior = SipTypes.RingingBehavior.SYSTEM_DEFAULT;
        }

        SipTypes.NativeRingingBehavior nativeRingingBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativePopupBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;

        // This must match the mapping in the header-based variant. An unlisted constant leaves
        // ring, vibration and popup at DEFAULT_VALUE.
        switch (ringingBehavior)
        {
            case SYSTEM_DEFAULT:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                break;
            case NO_RINGTONE:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                break;
            case NO_VIBRATION:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.SYSTEM_DEFAULT;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                break;
            case NO_VIBRATION_AND_NO_RINGTONE:
                nativeRingingBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DISABLED;
                break;
            default:
                break;
        }

        return nativeCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(regularExpressionInternal, ringtoneInternal,  nativeRingingBehavior.toInt(), nativeVibrationBehavior.toInt(), nativePopupBehavior.toInt());
    }

    /**
     * Sets the auto-answer mode for incoming calls whose caller-ID matches the given regular expression.
     *
     * @param deelxRegularExpression   A regular expression based on which the call will be auto-answered.
     * @param autoAnswerMode           The auto-answer mode.
     * @param executeOnRingingTimeout  Whether to auto-answer on ringing timeout.
     * @return                         result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetAutoAnswerModeForExpression(String deelxRegularExpression, SipTypes.AutoAnswerMode autoAnswerMode, boolean executeOnRingingTimeout)
    {
        // autoAnswerMode is dereferenced before anything is logged, so null throws
        // NullPointerException. The expression is passed on unchanged, null included.
        final int autoAnswerModeAsInt = autoAnswerMode.toInt();
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetAutoAnswerForExpression(%s, %s (%d), %b)", deelxRegularExpression, autoAnswerMode, autoAnswerModeAsInt, executeOnRingingTimeout);
        return nativeCallingRulesSetAutoAnswerForExpression(deelxRegularExpression, autoAnswerModeAsInt, executeOnRingingTimeout);
    }

    /**
     * Sets a token to be prepended to the called party name for all outgoing calls if the called party name matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which the token will be added to the called party name.
     * @param token                   A token to be put before the called party name.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetPrependPrefixRuleForOutgoing(String deelxRegularExpression, String token)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetPrependPrefixForOutgoing(%s, %s)", deelxRegularExpression, token);
        // None of the string-rule setters below replace null. The expression and tokens reach
        // native code exactly as given.
        return nativeCallingRulesSetPrependPrefixRuleForOutgoing(deelxRegularExpression, token);
    }

    /**
     * Sets a token to be prepended to the caller-ID of all incoming calls if the caller-ID matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which the token will be added to the caller-ID.
     * @param token                   A token to be put before caller ID.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetPrependPrefixRuleForIncoming(String deelxRegularExpression, String token)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesPrependPrefixForIncoming(%s, %s)", deelxRegularExpression, token);
        return nativeCallingRulesSetPrependPrefixRuleForIncoming(deelxRegularExpression, token);
    }

    /**
     * Sets a token to be appended to the called party name for all outgoing calls if the called party name matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which the token will be added to the called party name.
     * @param token                   A token to be put after the called party name.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetAppendSuffixRuleForOutgoing(String deelxRegularExpression, String token)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetAppendSuffixRuleForOutgoing(%s, %s)", deelxRegularExpression, token);
        return nativeCallingRulesSetAppendSuffixRuleForOutgoing(deelxRegularExpression, token);
    }

    /**
     * Sets a token to be appended to the caller-ID of all incoming calls if the caller-ID matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which the token will be added to the caller-ID.
     * @param token                   A token to be put after caller ID.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetAppendSuffixRuleForIncoming(String deelxRegularExpression, String token)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetAppendSuffixRuleForIncoming(%s, %s)", deelxRegularExpression, token);
        return nativeCallingRulesSetAppendSuffixRuleForIncoming(deelxRegularExpression, token);
    }

    /**
     * Replaces all occurrences of a given pattern with another pattern in the called party name for all outgoing calls.
     *
     * @param deelxRegularExpression  A regular expression based on which all occurrences of the token will be replaced by another token in the called party name.
     * @param searchToken             A token to be searched for and replaced in the called party name.
     * @param replaceToken            A token to be replaced within called party name.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetReplaceStringRuleForOutgoing(String deelxRegularExpression, String searchToken, String replaceToken)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetReplaceStringRuleForOutgoing(%s, %s, %s)", deelxRegularExpression, searchToken, replaceToken);
        // The replace rules hand the expression, search token and replace token to native code
        // unchanged. All-versus-first replacement is chosen only by which native method is called.
        return nativeCallingRulesSetReplaceStringRuleForOutgoing(deelxRegularExpression, searchToken, replaceToken);
    }

    /**
     * Replaces all occurrences of a given pattern with another pattern in the caller-ID for all incoming calls if the caller-ID matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which all occurrences of the token will be replaced by another token in the caller-ID.
     * @param searchToken             A token to be searched for and replaced in the caller-ID.
     * @param replaceToken            A token to be replaced within caller ID.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetReplaceStringRuleForIncoming(String deelxRegularExpression, String searchToken, String replaceToken)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetReplaceStringRuleForIncoming(%s, %s, %s)", deelxRegularExpression, searchToken, replaceToken);
        return nativeCallingRulesSetReplaceStringRuleForIncoming(deelxRegularExpression, searchToken, replaceToken);
    }

    /**
     * Replaces first occurrence of a given pattern with another pattern in the called party name for all outgoing calls.
     *
     * @param deelxRegularExpression  A regular expression based on which the first occurrence of the token will be replaced by another token in the called party name.
     * @param searchToken             A token to be searched for and replaced in the called party name.
     * @param replaceToken            A token to be replaced within called party name.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetReplaceFirstStringRuleForOutgoing(String deelxRegularExpression, String searchToken, String replaceToken)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetReplaceFirstStringRuleForOutgoing(%s, %s, %s)", deelxRegularExpression, searchToken, replaceToken);
        return nativeCallingRulesSetReplaceFirstStringRuleForOutgoing(deelxRegularExpression, searchToken, replaceToken);
    }

    /**
     * Replaces first occurrence of a given pattern with another pattern in the caller-ID for all incoming calls if the caller-ID matches the regular expression.
     *
     * @param deelxRegularExpression  A regular expression based on which the first occurrence of the token will be replaced by another token in the caller-ID.
     * @param searchToken             A token to be searched for and replaced in the caller-ID.
     * @param replaceToken            A token to be replaced within caller ID.
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesSetReplaceFirstStringRuleForIncoming(String deelxRegularExpression, String searchToken, String replaceToken)
    {
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetReplaceFirstStringRuleForIncoming(%s, %s, %s)", deelxRegularExpression, searchToken, replaceToken);
        return nativeCallingRulesSetReplaceFirstStringRuleForIncoming(deelxRegularExpression, searchToken, replaceToken);
    }

    /**
     * Creates new rules from given xml.
     *
     * @param xmlString               A string in xml format
     * @return                        result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesInitWithXml(String xmlString)
    {
        // The XML string is passed through unchanged and is not parsed or checked here.
        return nativeCallingRulesInitWithXml(xmlString);
    }

    /**
     * Clears all calling rules for incoming.
     *
     * @return result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesClearIncomingCallingRules()
    {
        return nativeCallingRulesClearIncomingCallingRules();
    }

    /**
     * Dumps the defined rules.
     *
     * @return result code of the native call.
     *
     * @hide
     */
    public static int sipManagerCallingRulesDump()
    {
        return nativeCallingRulesDump();
    }

    /**
     * The level and text are discarded, so native log output never reaches ManagedLog.
     */
    static void onLogMessage(int level, String ageLog)
    {
        // native log messages are ignored
    }

    static void onError(int statusCode, int logLevel, String statusMessage, String userMessage, String fullMessage)
    {
        // Every callback opens with interactionEntry and ends with interactionExit. There is no
        // finally block, so an exception thrown between the two leaves the entry without its exit.
        // New callbacks should keep the same bracketing.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Native error message received (%s)", fullMessage);

        ManagedLog.e("NativeInterface", String.format("onError: statusCode %d, logLevel: %d, statusMessage %s, fullMessage %s", statusCode, logLevel, statusMessage, fullMessage));
        // userMessage fills two arguments here. statusMessage goes to the log only and is not part
        // of the intent.
        ErrorIntent errorIntent = new ErrorIntent(statusCode, logLevel, ReachabilityAccessor.LogType.LOG_TYPE_SIP_MANAGER_ERROR, userMessage, userMessage, fullMessage);
        // This goes through sendIntent, not context.sendBroadcast, so the null check on context
        // seen in the other callbacks does not apply here.
        sendIntent(errorIntent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    public static void onReadyStatusChanged(int readyStatus)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Ready status changed (%d)", readyStatus);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onReadyStatusChanged() readyStatus %d", readyStatus));

        Intent readyStatusChangedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
        // Receivers must read the status under the "readyState" key, so renaming it changes what
        // they receive.
        readyStatusChangedIntent.putExtra("readyState", readyStatus);
        // If context is not set, the ready-status event is lost, though the log line above is
        // still written.
        if (context != null)
        {
            context.sendBroadcast(readyStatusChangedIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    static void onNativeCrash()
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Detected a crashs on the native side. Trying to clean up SipService...");

        // This never changes in this method, so destroy always receives false and the SipManager
        // is kept.
        boolean shouldCloseSipManager = false;
        // The crash notification goes out before cleanup, and only when the third-party interface
        // is enabled.
        if(AGEphoneProfile.useThirdPartyInterface())
        {
            Intent intent = ThirdPartyNotifications.createOnCrashIntent();
            ManagedLog.v("NativeInterface","onNativeCrash() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
            // A null context skips only the notification. The SipService cleanup below still runs.
            if (context != null)
            {
                context.sendBroadcast(intent);
            }
        }

        //clean up the SipService without destroying the SipManager
        GlobalClassAccess.getSipService().destroy(shouldCloseSipManager);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    static void onRecordingWaveFileStatusChanged(boolean start)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onRecordingWaveFileStatusChanged (%b)", start);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onRecordingWaveFileStatusChanged() start = %b",start));

        Intent recordingWaveFileStatusIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED);
        // The boolean is true when recording starts and false when it stops. Receivers read it
        // under "recordingWaveFileStatus".
        recordingWaveFileStatusIntent.putExtra("recordingWaveFileStatus", start);
        if (context != null)
        {
            context.sendBroadcast(recordingWaveFileStatusIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    static void onPlayingWaveFileStatusChanged(boolean start)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onPlayingWaveFileStatusChanged (%b)", start);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onPlayingWaveFileStatusChanged() start = %b",start));

        Intent playingWaveFileStatusIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED);
        // The boolean is true when playback starts and false when it stops. Receivers read it
        // under "playingWaveFileStatus".
        playingWaveFileStatusIntent.putExtra("playingWaveFileStatus", start);
        if (context != null)
        {
            context.sendBroadcast(playingWaveFileStatusIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * This reports the result of an earlier start request. The reference identifier is echoed back
     * so the caller can match this result to its own request.
     */
    static void onStartResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage, String fullMessage)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "SipManager Start result: %s", statusMessage);

        ManagedLog.i("NativeInterface", String.format("onStartResult: reference_identifier %s, result %s", referenceIdentifier, statusMessage));

        Intent startResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT);
        startResultIntent.putExtra("statusCode", statusCode);
        startResultIntent.putExtra("statusMessage", statusMessage);
        startResultIntent.putExtra("userMessage", userMessage);
        startResultIntent.putExtra("fullMessage", fullMessage);
        startResultIntent.putExtra("referenceIdentifier", referenceIdentifier);
        // Among the events in this class, only the start result sets this flag.
        startResultIntent.putExtra("distributeIntentIfLibraryIsOffline", true);
        sendIntent(startResultIntent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }
}
