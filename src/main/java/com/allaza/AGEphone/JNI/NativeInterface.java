package com.allaza.AGEphone.JNI;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.Activity.UserInterface.AnsweringMachineRecorderView;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.SipService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Static bridge to the native SIP manager. The public wrappers turn Java enums into ints through
 * toInt() and turn null strings into empty strings before calling the native methods.
 */
public class NativeInterface
{
    private static final String LOG_TAG = "NativeInterface";

    /**
     * Set by initialize() and cleared by dispose(). It holds the service that was passed in, so
     * dispose() releases that reference.
     */
    private static Context context;

    // Load the native libraries; the SQLCipher libraries are only needed by profiles that use them
    static
    {
        // Load order matters: gnustl_shared comes first and sipmanager last, so each library is
        // loaded after the ones listed before it.
        try
        {
            System.loadLibrary("gnustl_shared");
            if (AGEphoneProfile.usesSqlCipher())
            {
                System.loadLibrary("sqlcipher_android");
                System.loadLibrary("database_sqlcipher");
            }
            System.loadLibrary("sipmanager");
        }
        catch (UnsatisfiedLinkError e)
        {
            // A failed load is only printed. The class still initialises, and the first native
            // call then fails with UnsatisfiedLinkError instead of this block.
            e.printStackTrace();
        }
    }

    public static void initialize(SipService sipService)
    {
        context = sipService;
    }

    public static void dispose()
    {
        context = null;
    }

    /**
     * Never returns null. A missing asset manager or an IOException gives a zero-length array, so
     * the native side always receives an array.
     */
    private static byte[] loadAssetIntoBuffer(AssetManager assetManager, String assetName)
    {
        byte[] result = new byte[0];

        if (assetManager == null)
        {
            ManagedLog.w(LOG_TAG, "loadAssetIntoBuffer() Could not load asset " + assetName + " (no asset manager), using dummy asset");
        }
        else
        {
            try
            {
                // openFd only opens assets that are stored uncompressed. For any other asset it
                // throws, and the method falls back to the empty buffer.
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
                byte[] assetBuffer = new byte[(int)assetFileDescriptor.getLength()];
                InputStream inputStream = assetFileDescriptor.createInputStream();
                inputStream.read(assetBuffer);
                assetFileDescriptor.close();
                result = assetBuffer;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ManagedLog.w(LOG_TAG, "loadAssetIntoBuffer() Could not load asset " + assetName + ", using dummy asset");
            }
        }

        return result;
    }

    public static int sipManagerCreate(ManagedLog.LogLevel managedLogLevel, String applicationName)
    {
        // This is this class's package written with slashes, the form JNI class lookups use. It is
        // a literal, not taken from the class, so moving the class leaves it unchanged.
        return nativeSipManagerCreate(managedLogLevel.toInt(), "com/allaza/AGEphone/JNI", applicationName);
    }

    public static void sipManagerDestroy()
    {
        nativeSipManagerDestroy();
    }

    public static int sipManagerStart(String applicationName, boolean enableLogFile, int sipPort, int rtpPortToUse, String[] stunUrls, String[] codecPriorityList, int codecSettingGeneralQuality, int codecSettingGeneralSpeed, int codecSettingSpeexLatency, String publicAddress, String publicMediaAddress, String boundAddress, String boundMediaAddress, boolean useSymmetricMediaResponse, SipTypes.DtmfType dtmfType, boolean useVoiceActivityDetection, int globalPtime, int jitter_size, SipTypes.EchoCancellationType echoCancellationType, int echoCancellationTailLength, boolean addRtpmapForStaticPt, boolean enableUserAgentSipHeader, String userAgentSipHeader, boolean disableSoundDeviceForSpeakerRouting, boolean playKnockingSound, boolean allowOptions, boolean allowSub, boolean allowNotify, boolean autoDeclineCallsIfThereIsAlreadyACall, boolean autoRecordAllCalls, boolean allowSendonlyForHold, int diffserv, int mediaDiffserv, int delayForFurther1xxInMs, int maxSupportedSampleRateByAudioManager, int ringingTimeoutInSeconds, SipTypes.ParkManagerPluginOperationMode parkManagerPluginOperationMode, SipTypes.BusyToneStyle busyToneStyle, SipTypes.SecureVoipType secureVoipTypeChosenByUser, SipTypes.RecorderType recorderType, String externalFilePath, String internalFilePath, String commandIdentifier)
    {
        // stunUrls must not be null, because this log line reads its length before anything else
        // runs.
        ManagedLog.i(LOG_TAG, String.format("sipManagerStart: sipPort %d, use stun %s, useSymmetricResponse %s, sipQosDscpValue %d, mediaQosDscpValue %d, boundAddress %s, boundMediaAddress %s, parkManagerPluginOperationMode %s", sipPort, Boolean.toString(stunUrls.length > 0), useSymmetricMediaResponse, diffserv, mediaDiffserv, boundAddress, boundMediaAddress, parkManagerPluginOperationMode));
        // The external file folder is created before the native start, which receives this path.
        FileUtils.createFolderIfItDoesNotExist(externalFilePath);

        // Null becomes an empty string here and in every wrapper below, so the native side always
        // receives a String object for the identifier.
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // Read out secure VoIP type and pass it as boolean and int to native layer
        boolean useRtpSecure = false;
        ZrtpInfoProvider.ZrtpPluginType zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.NONE;
        // Splits the single user choice into the two native inputs. Only SRTP turns on
        // useRtpSecure, and the ZRTP variants select a plugin with SRTP off.
        switch (secureVoipTypeChosenByUser)
        {
            case NONE:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.NONE;
                break;

            case SRTP:
                useRtpSecure = true;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.NONE;
                break;

            case ETHON:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.ETHON;
                break;

            case ZRTPCPP:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.ZRTPCPP;
                break;

            case MOCK:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.MOCK;
                break;

            // An enum value not listed here keeps the initial values: no SRTP and no ZRTP plugin.
            default:
                break;
        }

        // Arguments are positional and do not follow this method's parameter order. useRtpSecure
        // is inserted after playKnockingSound, and ringingTimeoutInSeconds comes after
        // recorderType. Many neighbours are int or boolean, so a swap would still compile.
        return nativeSipManagerStart(enableLogFile, sipPort, rtpPortToUse, stunUrls, codecPriorityList, codecSettingGeneralQuality, codecSettingGeneralSpeed, codecSettingSpeexLatency, publicAddress, publicMediaAddress, boundAddress, boundMediaAddress, useSymmetricMediaResponse, dtmfType.toInt(), useVoiceActivityDetection, globalPtime, jitter_size, echoCancellationType.toInt(), echoCancellationTailLength, addRtpmapForStaticPt, enableUserAgentSipHeader, userAgentSipHeader, disableSoundDeviceForSpeakerRouting, playKnockingSound, useRtpSecure, allowOptions, allowSub, allowNotify, autoDeclineCallsIfThereIsAlreadyACall, autoRecordAllCalls, allowSendonlyForHold, diffserv, mediaDiffserv, delayForFurther1xxInMs, maxSupportedSampleRateByAudioManager, parkManagerPluginOperationMode.toInt(), busyToneStyle.toInt(), zrtpPluginType.toInt(), recorderType.toInt(), ringingTimeoutInSeconds, externalFilePath, internalFilePath, commandIdentifier);
    }

    public static int sipManagerStop(String commandIdentifier)
    {
        ManagedLog.i(LOG_TAG, "sipManagerStop()");

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerStop(commandIdentifier);
    }

    public static int sipManagerUpdateIpAddress(String commandIdentifier)
    {
        ManagedLog.i(LOG_TAG, "sipManagerUpdateIpAddress()");

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerUpdateIpAddress(commandIdentifier);
    }

    /**
     * Every sound is loaded up front and handed to the native layer in one call. A missing asset
     * becomes an empty buffer rather than an error.
     */
    public static int sipManagerInitSoundSystem(AssetManager assetManager, int audioEngine, int audioSource, int audioSourceForOpenSl, int audioStream, int audioManagerMode, int encoding, int frameLengthInMs, String externalFilePath)
    {
        // Each of these is loaded through loadAssetIntoBuffer, so it can only be read if openFd
        // can open it.
        byte[] ringtoneDefaultByteBuffer = loadAssetIntoBuffer(assetManager, "default_ringtone_0.wav.mp3");
        byte[] ringtoneExtensionByteBuffer = loadAssetIntoBuffer(assetManager, "default_ringtone_1.wav.mp3");
        byte[] ringbacktoneByteBuffer = loadAssetIntoBuffer(assetManager, "ringback_tone.wav.mp3");
        byte[] progresstoneByteBuffer = loadAssetIntoBuffer(assetManager, "progress_tone.wav.mp3");
        byte[] busytoneByteBuffer = loadAssetIntoBuffer(assetManager, "busy_tone.wav.mp3");
        byte[] hanguptoneByteBuffer = loadAssetIntoBuffer(assetManager, "hangup_tone.wav.mp3");
        byte[] localHoldMusicByteBuffer = loadAssetIntoBuffer(assetManager, "hold_music.wav.mp3");
        // Local and remote hold music are the same array object, not two copies.
        byte[] remoteHoldMusicByteBuffer = localHoldMusicByteBuffer;
        byte[] knockingByteBuffer = loadAssetIntoBuffer(assetManager, "knocking.wav.mp3");
        byte[] zrtpSecureByteBuffer = loadAssetIntoBuffer(assetManager, "zrtp_secure.wav.mp3");
        byte[] zrtpNotSecureByteBuffer = loadAssetIntoBuffer(assetManager, "zrtp_not_secure.wav.mp3");

        // Check if a custom announce.wav file exists
        String customAnsweringmachineFile = FileUtils.appendToPath(externalFilePath, "answering_machine_announce.wav");
        // A custom announcement file in the external folder takes precedence over the localized
        // default asset. It is read straight from disk, not through the asset manager.
        boolean playAnsweringMachineCustomAnnounce = FileUtils.doesFileExist(customAnsweringmachineFile);
        byte[] answeringMachineDefaultAnnounceBuffer;
        if (playAnsweringMachineCustomAnnounce == true)
        {
            // Load the custom announce.wav file into the byte buffer
            answeringMachineDefaultAnnounceBuffer = FileUtils.readFileIntoBuffer(customAnsweringmachineFile);
        }
        else
        {
            // Load the currently used default announce.wav file into the byte buffer
            String localizedDefaultAnnounceFileName = AnsweringMachineRecorderView.getLocalizedDefaultAnsweringMachineAnnounceFileName();
            // The default is chosen per locale, so the asset name varies. An unknown name ends in
            // an empty buffer.
            answeringMachineDefaultAnnounceBuffer = loadAssetIntoBuffer(assetManager, localizedDefaultAnnounceFileName);
        }

        byte[] answeringMachineBeepBuffer = loadAssetIntoBuffer(assetManager, "answering_machine_beep.wav.mp3");
        byte[] announceDefaultAnnounceBuffer = loadAssetIntoBuffer(assetManager, "announce_before_hangup_announce.wav.mp3");


        // The order of these buffers must match the native parameter order. All of them are byte
        // arrays, so a swap compiles and only plays the wrong sound.
        return nativeSipManagerInitSoundSystem(audioEngine, audioSource, audioSourceForOpenSl, audioStream, audioManagerMode, encoding, frameLengthInMs, ringtoneDefaultByteBuffer, ringtoneExtensionByteBuffer, ringbacktoneByteBuffer, progresstoneByteBuffer, busytoneByteBuffer, hanguptoneByteBuffer, localHoldMusicByteBuffer, remoteHoldMusicByteBuffer, knockingByteBuffer, zrtpSecureByteBuffer, zrtpNotSecureByteBuffer, answeringMachineDefaultAnnounceBuffer, answeringMachineBeepBuffer, announceDefaultAnnounceBuffer);
    }

    public static int sipManagerAccountSendKeepAlive()
    {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] sipManagerAccountSendKeepAlive()");
        return nativeSipManagerAccountSendKeepAlive();
    }

    public static int sipManagerAccountSendKeepAliveForAllAccountsIfTimeout(int timeout)
    {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] sipManagerAccountSendKeepAliveForAllAccountsIfTimeout() timeout:" + timeout);
        return nativeSipManagerAccountSendKeepAliveForAllAccountsIfTimeout(timeout);
    }

    /**
     * customSipHeadersForRegister must not be null, because its size is read before the loop. An
     * empty map sends a count of 0 and two empty arrays.
     */
    public static int sipManagerAccountAdd(String domain, String realm, String proxy, String registrar, String userId, String displayName, String authenticationId, String password, String turnUrl, String turnUserId, String turnOAuth2BearerToken, String turnOAuth2MacKey, String pushNotificationAppId, String pushNotificationToken, boolean registerOnAdd, int registrationExpires, boolean useSessionTimers, int sessionTimersExpiresInSeconds, SipTypes.HoldType holdType, SipTypes.TransportType transportType, SipTypes.ContactRewriteType contactRewriteType, SipTypes.ContactRewriteMethod contactRewriteMethod, SipTypes.PrivacyType privacyType, SipTypes.PushNotificationType pushNotificationType, boolean randomizeUserIdForInContact, boolean sendOnlyInvalidResponseToVideoCall, boolean modifyFakeSdpWithBandwidthInfo, boolean allowMultipleStreamsInSdp, boolean enableRfc5626Outbound, boolean enableIce, boolean enableTurn, boolean useExtensionDigitCount, int extensionDigitCount, String externalAddressPrefix, int keepAliveInterval, Map<String, String> customSipHeadersForRegister, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // Keys and values travel as two parallel arrays. Index i of both comes from the same map
        // entry.
        String[] customSipHeadersForRegisterKeys = new String[customSipHeadersForRegister.size()];
        String[] customSipHeadersForRegisterValues = new String[customSipHeadersForRegister.size()];
        int counter = 0;
        // The header order is the map's iteration order. Use an ordered map if the order in the
        // REGISTER matters.
        for (Map.Entry<String, String> entry : customSipHeadersForRegister.entrySet())
        {
            customSipHeadersForRegisterKeys[counter] = entry.getKey();
            customSipHeadersForRegisterValues[counter] = entry.getValue();
            counter++;
        }

        // A disabled extension digit count is sent as -1. For example, useExtensionDigitCount
        // false with a count of 4 passes -1, and true with 4 passes 4.
        return nativeSipManagerAccountAdd(domain, realm, proxy, registrar, userId, displayName, authenticationId, password, turnUrl, turnUserId, turnOAuth2BearerToken, turnOAuth2MacKey, pushNotificationAppId, pushNotificationToken, registerOnAdd, registrationExpires, useSessionTimers, sessionTimersExpiresInSeconds, holdType.toInt(), transportType.toInt(), contactRewriteType.toInt(), contactRewriteMethod.toInt(), privacyType.toInt(), pushNotificationType.toInt(), randomizeUserIdForInContact, sendOnlyInvalidResponseToVideoCall, modifyFakeSdpWithBandwidthInfo, allowMultipleStreamsInSdp, enableRfc5626Outbound, enableIce, enableTurn, useExtensionDigitCount ? extensionDigitCount : -1, externalAddressPrefix, keepAliveInterval, customSipHeadersForRegister.size(), customSipHeadersForRegisterKeys, customSipHeadersForRegisterValues, commandIdentifier);
    }

    public static int sipManagerAccountRemove(int accountId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerAccountRemove(accountId, commandIdentifier);
    }

    /**
     * Subject and call data are optional, and null becomes an empty string. sipAddressToDial is
     * passed on as given.
     */
    public static int sipManagerCallDial(int accountId, String sipAddressToDial, String optionalSubjectOfCall, String optionalCallData, String commandIdentifier)
    {
        if (optionalSubjectOfCall == null)
        {
            optionalSubjectOfCall = "";
        }

        if (optionalCallData == null)
        {
            optionalCallData = "";
        }

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallDial(accountId, sipAddressToDial, optionalSubjectOfCall, optionalCallData, commandIdentifier);
    }

    public static int sipManagerCallHangup(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHangup(sipCallId, commandIdentifier);
    }

    public static int sipManagerCallHangupAll(String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHangupAll(commandIdentifier);
    }

    /**
     * Only commandIdentifier is normalised here; targetUri is passed on as given.
     */
    public static int sipManagerCallRedirect(int sipCallId, String targetUri, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRedirect(sipCallId, targetUri, commandIdentifier);
    }

    public static int sipManagerCallHold(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHold(sipCallId, commandIdentifier);
    }

    public static int sipManagerCallUnhold(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallUnhold(sipCallId, commandIdentifier);
    }

    public static int sipManagerCallHoldAllExcept(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHoldAllExcept(sipCallId, commandIdentifier);
    }

    /**
     * holdOnConnect is passed through together with the accept.
     */
    public static int sipManagerCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, commandIdentifier);
    }

    public static int sipManagerCallRejectWithResponseCodeBusy(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRejectWithResponseCodeBusy(callId, commandIdentifier);
    }

    public static int sipManagerCallRejectWithResponseCodeDecline(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRejectWithResponseCodeDecline(callId, commandIdentifier);
    }

    public static int sipManagerCallIgnore(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallIgnore(callId, commandIdentifier);
    }

    /**
     * The response code goes to the native side as given, with no range check here.
     */
    public static int sipManagerCallAnswerWithResponseCodeCustom(int callId, int responseCode, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallAnswerWithResponseCodeCustom(callId, responseCode, commandIdentifier);
    }

    public static int sipManagerCallConnectToAnsweringMachine(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToAnsweringMachine(callId, commandIdentifier);
    }

    public static int sipManagerCallConnectToAnnounce(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToAnnounce(callId, commandIdentifier);
    }

    public static int sipManagerCallConnectToOperator(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToOperator(callId, commandIdentifier);
    }

    /**
     * A null scriptId becomes an empty string, like the identifier.
     */
    public static int sipManagerCallConnectToScript(int callId, String scriptId, String commandIdentifier)
    {
        if (scriptId == null)
        {
            scriptId = "";
        }

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToScript(callId, scriptId, commandIdentifier);
    }


    /**
     * dtmfToSend is not normalised, so null reaches the native side unchanged.
     */
    public static int sipManagerCallSendDTMF(int sipCallId, String dtmfToSend, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallSendDTMF(sipCallId, dtmfToSend, commandIdentifier);
    }

    /**
     * Both conference ids go through unchanged. Which one survives the merge is decided on the
     * native side.
     */
    public static int sipManagerConferenceMergeConferences(int conferenceId1, int conferenceId2, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceMergeConferences(conferenceId1, conferenceId2, commandIdentifier);
    }

    public static int sipManagerConferenceSplitCallFromConference(int callIdToSplit, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceSplitCallFromConference(callIdToSplit, commandIdentifier);
    }

    public static int sipManagerConferenceHangup(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceHangup(sipConferenceId, commandIdentifier);
    }

    public static int sipManagerConferenceMute(int sipConferenceId, boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceMute(sipConferenceId, mute, commandIdentifier);
    }

    public static int sipManagerConferenceSilence(int sipConferenceId, boolean silence, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceSilence(sipConferenceId, silence, commandIdentifier);
    }

    public static int sipManagerConferenceRecordingStart(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingStart(sipConferenceId, commandIdentifier);
    }

    public static int sipManagerConferenceRecordingPause(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingPause(sipConferenceId, commandIdentifier);
    }

    public static int sipManagerConferenceRecordingMute(int sipConferenceId, boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingMute(sipConferenceId, mute, commandIdentifier);
    }

    /**
     * A null fileName becomes an empty string. loopCount is passed on without a range check.
     */
    public static int sipManagerConferenceStreamingStart(int sipConferenceId, String fileName, int loopCount, String commandIdentifier)
    {
        if (fileName == null)
        {
            fileName = "";
        }

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceStreamingStart(sipConferenceId, fileName, loopCount, commandIdentifier);
    }

    public static int sipManagerConferenceStreamingStop(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceStreamingStop(sipConferenceId, commandIdentifier);
    }

    public static int sipManagerZrtpVerifyRemoteEndpoint(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpVerifyRemoteEndpoint(sipCallId, commandIdentifier);
    }

    public static int sipManagerZrtpUnverifyRemoteEndpoint(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpUnverifyRemoteEndpoint(sipCallId, commandIdentifier);
    }

    public static int sipManagerZrtpEnrollToPbx(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpEnrollToPbx(sipCallId, commandIdentifier);
    }

    public static int sipManagerZrtpUnenrollFromPbx(int pbxId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpUnenrollFromPbx(pbxId, commandIdentifier);
    }

    public static int sipManagerZrtpGetListOfEnrolledPbxs(String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpGetListOfEnrolledPbxs(commandIdentifier);
    }

    public static int sipManagerSoundSetActiveCallForSound(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundSetActiveCallForSound(sipCallId, commandIdentifier);
    }

    public static int sipManagerSoundSetRingingSilent(boolean silent, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundSetRingingSilent(silent, commandIdentifier);
    }

    public static int sipManagerSoundMuteAllFurtherSoundEffects(boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundMuteAllFurtherSoundEffects(mute, commandIdentifier);
    }

}
