/*
 * Connects Java code and a native SIP manager library. The sipManager wrappers replace null
 * identifiers with defaults, turn enums into ints and maps into parallel arrays, call the matching
 * native method and return its int result code. The on... callbacks wrap their work in
 * InteractionMonitoring entry and exit, pack the reported values into an intent and pass it to
 * sendIntent, which addresses it to the service library event handler. A few callbacks broadcast
 * through the context field instead; initialize sets that field and dispose clears it. Call-state
 * callbacks share CallStatus.writeToIntent and build its rate and profile id arrays locally.
 */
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
import android.content.Intent;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyNotifications;
import com.allaza.AGEphone.Activity.SipStatus.AccountStatus;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.RateCompare.RateCalculator;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Activity.SipStatus.SipParkStatus;
import android.content.ComponentName;

/**
 * Every member is static, so the context field and the loaded libraries are shared by all callers
 * in the process. The suppression covers the String.format calls whose only use is as a ManagedLog
 * argument.
 */
@SuppressWarnings("RedundantStringFormatCall")
public class NativeInterface
{
    /**
     * Used by the asset loader and by the create, start, stop, IP update and keep-alive wrappers.
     * Most callbacks pass the literal "NativeInterface" instead, and the sound wrappers log under
     * "nativeSipManager", so filtering the log by this tag alone misses those lines.
     */
    private static final String LOG_TAG = "NativeInterface";

    /**
     * Set by initialize and cleared by dispose. onReadyStatusChanged, the recording and playing
     * status callbacks and the third-party crash notice broadcast through it and skip the
     * broadcast while it is null. sendIntent does not use this field; it reads
     * ApplicationBase.getContext, so most events keep flowing after dispose. Because the field is
     * static, it keeps the service object reachable until dispose runs.
     */
    private static Context context;

    // Load the native libraries; the SQLCipher libraries are only needed by profiles that use them
    static
    {
        // A single try covers every load, so the first library that fails stops all later ones.
        // For example, if sqlcipher_android fails, database_sqlcipher and sipmanager are not
        // loaded either. The error is caught, so class initialization still completes, and the
        // problem shows up later as an UnsatisfiedLinkError from the first native method that is
        // called.
        try
        {
            // Loaded first and unconditionally. The profile-dependent loads and sipmanager run
            // only if this load returned normally.
            System.loadLibrary("gnustl_shared");
            // The profile check is read once, while the class initializes. Changing the profile
            // afterwards does not change which libraries are in the process.
            if (AGEphoneProfile.usesSqlCipher())
            {
                System.loadLibrary("sqlcipher_android");
                System.loadLibrary("database_sqlcipher");
            }
            // Last in the sequence, so any earlier failure leaves it unloaded as well.
            System.loadLibrary("sipmanager");
        }
        catch (UnsatisfiedLinkError e)
        {
            // Only the stack trace goes to standard error. Nothing is written through ManagedLog
            // and nothing is rethrown, so callers cannot see at this point that a library is
            // missing.
            e.printStackTrace();
        }
    }

    /**
     * Stores the given service as the broadcast context for the callbacks that call
     * context.sendBroadcast directly. A second call replaces the first service. It does not touch
     * the native layer.
     */
    public static void initialize(SipService sipService)
    {
        context = sipService;
    }

    /**
     * Clears the shared context. Later ready-status, recording and playing callbacks then drop
     * their broadcasts instead of using a stopped service, while events sent through sendIntent
     * continue because that path reads the application context.
     */
    public static void dispose()
    {
        context = null;
    }

    /**
     * Reads a whole asset into a new array sized from its file descriptor length. If there is no
     * asset manager, or opening or reading raises an IOException, it logs a warning and returns a
     * zero-length array. sipManagerInitSoundSystem therefore gets a non-null buffer for each tone
     * whenever this method returns normally.
     */
    private static byte[] loadAssetIntoBuffer(AssetManager assetManager, String assetName)
    {
        // Starts out empty, so every failure path returns a zero-length array rather than null.
        byte[] result = new byte[0];

        // With no asset manager, nothing is opened. The warning names the asset so that a silent
        // tone can be traced back to this case.
        if (assetManager == null)
        {
            ManagedLog.w(LOG_TAG, "loadAssetIntoBuffer() Could not load asset " + assetName + " (no asset manager), using dummy asset");
        }
        else
        {
            try
            {
                // openFd works only on assets stored uncompressed in the package. A compressed
                // asset makes it throw an IOException, which the catch below turns into the empty
                // buffer.
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
                // The descriptor length is a long narrowed to int. For example, an asset of 48000
                // bytes gives byte[48000], so the buffer matches the asset size exactly.
                byte[] assetBuffer = new byte[(int)assetFileDescriptor.getLength()];
                InputStream inputStream = assetFileDescriptor.createInputStream();
                inputStream.read(assetBuffer);
                // result is replaced only after the read and the close have both returned. An
                // IOException anywhere in this block therefore still yields the empty array from
                // above.
                assetFileDescriptor.close();
                result = assetBuffer;
            }
            catch (IOException e)
            {
                // The caller receives an empty array whatever went wrong, so only this log line
                // and the stack trace tell which asset could not be loaded.
                e.printStackTrace();
                ManagedLog.w(LOG_TAG, "loadAssetIntoBuffer() Could not load asset " + assetName + ", using dummy asset");
            }
        }

        return result;
    }

    /**
     * Converts the managed log level to its native int and passes a fixed package path string
     * together with the application name. The native int result is returned unchanged, with no
     * logging of it here.
     */
    public static int sipManagerCreate(ManagedLog.LogLevel managedLogLevel, String applicationName)
    {
        return nativeSipManagerCreate(managedLogLevel.toInt(), "com/allaza/AGEphone/JNI", applicationName);
    }

    /**
     * Returns nothing, so callers get no result code for teardown. Nothing here resets the context
     * field; dispose does that separately.
     */
    public static void sipManagerDestroy()
    {
        nativeSipManagerDestroy();
    }

    /**
     * Logs a summary and makes sure the external folder exists. It then maps the user's secure
     * VoIP choice onto an SRTP flag plus a ZRTP plugin type and forwards everything by position to
     * nativeSipManagerStart. The six enum arguments are converted with toInt or a switch, so a
     * null in any of them throws NullPointerException before the native call.
     */
    public static int sipManagerStart(String applicationName, boolean enableLogFile, int sipPort, int rtpPortToUse, String[] stunUrls, String[] codecPriorityList, int codecSettingGeneralQuality, int codecSettingGeneralSpeed, int codecSettingSpeexLatency, String publicAddress, String publicMediaAddress, String boundAddress, String boundMediaAddress, boolean useSymmetricMediaResponse, SipTypes.DtmfType dtmfType, boolean useVoiceActivityDetection, int globalPtime, int jitter_size, SipTypes.EchoCancellationType echoCancellationType, int echoCancellationTailLength, boolean addRtpmapForStaticPt, boolean enableUserAgentSipHeader, String userAgentSipHeader, boolean disableSoundDeviceForSpeakerRouting, boolean playKnockingSound, boolean allowOptions, boolean allowSub, boolean allowNotify, boolean autoDeclineCallsIfThereIsAlreadyACall, boolean autoRecordAllCalls, boolean allowSendonlyForHold, int diffserv, int mediaDiffserv, int delayForFurther1xxInMs, int maxSupportedSampleRateByAudioManager, int ringingTimeoutInSeconds, SipTypes.ParkManagerPluginOperationMode parkManagerPluginOperationMode, SipTypes.BusyToneStyle busyToneStyle, SipTypes.SecureVoipType secureVoipTypeChosenByUser, SipTypes.RecorderType recorderType, String externalFilePath, String internalFilePath, String commandIdentifier)
    {
        // stunUrls.length > 0 is logged as whether STUN is used. A null stunUrls array therefore
        // throws NullPointerException here, before the folder is created or native code is
        // reached.
        ManagedLog.i(LOG_TAG, String.format("sipManagerStart: sipPort %d, use stun %s, useSymmetricResponse %s, sipQosDscpValue %d, mediaQosDscpValue %d, boundAddress %s, boundMediaAddress %s, parkManagerPluginOperationMode %s", sipPort, Boolean.toString(stunUrls.length > 0), useSymmetricMediaResponse, diffserv, mediaDiffserv, boundAddress, boundMediaAddress, parkManagerPluginOperationMode));
        // The folder step runs on every start, before the native call, so the path exists by the
        // time the native layer receives externalFilePath.
        FileUtils.createFolderIfItDoesNotExist(externalFilePath);

        // A null command identifier becomes the empty string. Every wrapper in this class that
        // takes an identifier does the same before crossing into native code.
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // Read out secure VoIP type and pass it as boolean and int to native layer
        boolean useRtpSecure = false;
        // These defaults are kept only when no case below matches. Each listed case assigns both
        // values explicitly.
        ZrtpInfoProvider.ZrtpPluginType zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.NONE;
        // A null secureVoipTypeChosenByUser throws NullPointerException at this switch. Traced:
        // SRTP gives useRtpSecure=true with plugin NONE, and ETHON gives useRtpSecure=false with
        // plugin ETHON. SRTP is the only choice that sets the flag, and each ZRTP-style choice
        // selects its own plugin.
        switch (secureVoipTypeChosenByUser)
        {
            case NONE:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.NONE;
                break;

            // SRTP is handled purely by the boolean flag. The ZRTP plugin stays NONE, so SRTP and
            // a ZRTP plugin are never enabled together by this switch.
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

            // MOCK selects the mock ZRTP plugin with SRTP off, the same shape as the other plugin
            // choices.
            case MOCK:
                useRtpSecure = false;
                zrtpPluginType = ZrtpInfoProvider.ZrtpPluginType.MOCK;
                break;

            // A constant not listed above keeps the defaults: no SRTP and plugin NONE.
            default:
                break;
        }

        // Forty-three arguments are bound by position. Their order and types must match the native
        // declaration exactly: useRtpSecure sits between playKnockingSound and allowOptions, and
        // zrtpPluginType sits between busyToneStyle and recorderType. Swapping two same-typed
        // neighbours still compiles but silently changes the native configuration.
        return nativeSipManagerStart(enableLogFile, sipPort, rtpPortToUse, stunUrls, codecPriorityList, codecSettingGeneralQuality, codecSettingGeneralSpeed, codecSettingSpeexLatency, publicAddress, publicMediaAddress, boundAddress, boundMediaAddress, useSymmetricMediaResponse, dtmfType.toInt(), useVoiceActivityDetection, globalPtime, jitter_size, echoCancellationType.toInt(), echoCancellationTailLength, addRtpmapForStaticPt, enableUserAgentSipHeader, userAgentSipHeader, disableSoundDeviceForSpeakerRouting, playKnockingSound, useRtpSecure, allowOptions, allowSub, allowNotify, autoDeclineCallsIfThereIsAlreadyACall, autoRecordAllCalls, allowSendonlyForHold, diffserv, mediaDiffserv, delayForFurther1xxInMs, maxSupportedSampleRateByAudioManager, parkManagerPluginOperationMode.toInt(), busyToneStyle.toInt(), zrtpPluginType.toInt(), recorderType.toInt(), ringingTimeoutInSeconds, externalFilePath, internalFilePath, commandIdentifier);
    }

    /**
     * Logs the request, replaces a null identifier and returns the native code immediately. The
     * stop outcome is reported separately, through onStopResult.
     */
    public static int sipManagerStop(String commandIdentifier)
    {
        ManagedLog.i(LOG_TAG, "sipManagerStop()");

        // Same empty-string substitution as in sipManagerStart.
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerStop(commandIdentifier);
    }

    /**
     * Same pattern as sipManagerStop: log, substitute a null identifier, return the native code.
     * The outcome arrives later through onUpdateIpAddressResult.
     */
    public static int sipManagerUpdateIpAddress(String commandIdentifier)
    {
        ManagedLog.i(LOG_TAG, "sipManagerUpdateIpAddress()");

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // The identifier is the only argument, so the native side decides which address to use.
        return nativeSipManagerUpdateIpAddress(commandIdentifier);
    }

    /**
     * Loads every tone and announcement into memory, then passes seven audio ints and fourteen
     * byte arrays by position to the native sound setup. Assets that cannot be read arrive as
     * empty arrays, so the native call still runs when the asset manager is null. The
     * answering-machine announcement is the one buffer that can come from the file system instead
     * of the assets.
     */
    public static int sipManagerInitSoundSystem(AssetManager assetManager, int audioEngine, int audioSource, int audioSourceForOpenSl, int audioStream, int audioManagerMode, int encoding, int frameLengthInMs, String externalFilePath)
    {
        // The two ringtone buffers come first in the native argument list. A missing asset here
        // gives an empty ringtone buffer rather than an exception.
        byte[] ringtoneDefaultByteBuffer = loadAssetIntoBuffer(assetManager, "default_ringtone_0.wav.mp3");
        byte[] ringtoneExtensionByteBuffer = loadAssetIntoBuffer(assetManager, "default_ringtone_1.wav.mp3");
        byte[] ringbacktoneByteBuffer = loadAssetIntoBuffer(assetManager, "ringback_tone.wav.mp3");
        byte[] progresstoneByteBuffer = loadAssetIntoBuffer(assetManager, "progress_tone.wav.mp3");
        byte[] busytoneByteBuffer = loadAssetIntoBuffer(assetManager, "busy_tone.wav.mp3");
        byte[] hanguptoneByteBuffer = loadAssetIntoBuffer(assetManager, "hangup_tone.wav.mp3");
        byte[] localHoldMusicByteBuffer = loadAssetIntoBuffer(assetManager, "hold_music.wav.mp3");
        // Remote hold music reuses the local buffer. The same array object is passed twice, so
        // there is only one read and no separate asset.
        byte[] remoteHoldMusicByteBuffer = localHoldMusicByteBuffer;
        byte[] knockingByteBuffer = loadAssetIntoBuffer(assetManager, "knocking.wav.mp3");
        byte[] zrtpSecureByteBuffer = loadAssetIntoBuffer(assetManager, "zrtp_secure.wav.mp3");
        byte[] zrtpNotSecureByteBuffer = loadAssetIntoBuffer(assetManager, "zrtp_not_secure.wav.mp3");

        // Check if a custom announce.wav file exists
        String customAnsweringmachineFile = FileUtils.appendToPath(externalFilePath, "answering_machine_announce.wav");
        // Whether a file exists at externalFilePath/answering_machine_announce.wav alone decides
        // the source. When it exists, it replaces the localized default entirely.
        boolean playAnsweringMachineCustomAnnounce = FileUtils.doesFileExist(customAnsweringmachineFile);
        byte[] answeringMachineDefaultAnnounceBuffer;
        // Compares the boolean directly; true selects the custom file and anything else the asset.
        if (playAnsweringMachineCustomAnnounce == true)
        {
            // Load the custom announce.wav file into the byte buffer
            answeringMachineDefaultAnnounceBuffer = FileUtils.readFileIntoBuffer(customAnsweringmachineFile);
        }
        else
        {
            // Load the currently used default announce.wav file into the byte buffer
            String localizedDefaultAnnounceFileName = AnsweringMachineRecorderView.getLocalizedDefaultAnsweringMachineAnnounceFileName();
            // Reached only without a custom file. The asset name comes from the view's localized
            // lookup, and an unreadable asset yields an empty buffer like the other tones.
            answeringMachineDefaultAnnounceBuffer = loadAssetIntoBuffer(assetManager, localizedDefaultAnnounceFileName);
        }

        // The beep and the pre-hangup announcement always come from assets, even when a custom
        // announcement file is present.
        byte[] answeringMachineBeepBuffer = loadAssetIntoBuffer(assetManager, "answering_machine_beep.wav.mp3");
        byte[] announceDefaultAnnounceBuffer = loadAssetIntoBuffer(assetManager, "announce_before_hangup_announce.wav.mp3");


        // The argument order is the seven ints, then ringtones, ringback, progress, busy, hangup,
        // both hold buffers, knocking, both ZRTP tones and the three announcement buffers. The
        // native signature has exactly seven int and fourteen byte[] parameters, so the counts
        // must stay in step.
        return nativeSipManagerInitSoundSystem(audioEngine, audioSource, audioSourceForOpenSl, audioStream, audioManagerMode, encoding, frameLengthInMs, ringtoneDefaultByteBuffer, ringtoneExtensionByteBuffer, ringbacktoneByteBuffer, progresstoneByteBuffer, busytoneByteBuffer, hanguptoneByteBuffer, localHoldMusicByteBuffer, remoteHoldMusicByteBuffer, knockingByteBuffer, zrtpSecureByteBuffer, zrtpNotSecureByteBuffer, answeringMachineDefaultAnnounceBuffer, answeringMachineBeepBuffer, announceDefaultAnnounceBuffer);
    }

    /**
     * Takes no identifier and does no substitution. The returned int is its only result in this
     * class. The [WAKELOCK] marker groups this line with the other keep-alive log lines.
     */
    public static int sipManagerAccountSendKeepAlive()
    {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] sipManagerAccountSendKeepAlive()");
        // Calls the native method directly. That method is also public, so it can be reached
        // without this log line.
        return nativeSipManagerAccountSendKeepAlive();
    }

    /**
     * Passes the timeout unchanged after logging it. Any checking of its value or unit happens on
     * the native side.
     */
    public static int sipManagerAccountSendKeepAliveForAllAccountsIfTimeout(int timeout)
    {
        ManagedLog.i(LOG_TAG, "[WAKELOCK] sipManagerAccountSendKeepAliveForAllAccountsIfTimeout() timeout:" + timeout);
        return nativeSipManagerAccountSendKeepAliveForAllAccountsIfTimeout(timeout);
    }

    /**
     * Flattens the custom REGISTER headers into two parallel arrays plus a count, folds the
     * extension digit switch into one int, converts six enums with toInt and forwards all 38
     * arguments by position. A null header map or a null enum throws NullPointerException before
     * native code is reached.
     */
    public static int sipManagerAccountAdd(String domain, String realm, String proxy, String registrar, String userId, String displayName, String authenticationId, String password, String turnUrl, String turnUserId, String turnOAuth2BearerToken, String turnOAuth2MacKey, String pushNotificationAppId, String pushNotificationToken, boolean registerOnAdd, int registrationExpires, boolean useSessionTimers, int sessionTimersExpiresInSeconds, SipTypes.HoldType holdType, SipTypes.TransportType transportType, SipTypes.ContactRewriteType contactRewriteType, SipTypes.ContactRewriteMethod contactRewriteMethod, SipTypes.PrivacyType privacyType, SipTypes.PushNotificationType pushNotificationType, boolean randomizeUserIdForInContact, boolean sendOnlyInvalidResponseToVideoCall, boolean modifyFakeSdpWithBandwidthInfo, boolean allowMultipleStreamsInSdp, boolean enableRfc5626Outbound, boolean enableIce, boolean enableTurn, boolean useExtensionDigitCount, int extensionDigitCount, String externalAddressPrefix, int keepAliveInterval, Map<String, String> customSipHeadersForRegister, String commandIdentifier)
    {
        // Same empty-string rule for the identifier as the other command wrappers.
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // Both arrays take their size from the same map, so index i of the keys and index i of the
        // values always belong to one entry. A null map throws NullPointerException at this size()
        // call.
        String[] customSipHeadersForRegisterKeys = new String[customSipHeadersForRegister.size()];
        String[] customSipHeadersForRegisterValues = new String[customSipHeadersForRegister.size()];
        int counter = 0;
        // Entries are copied in the map's iteration order. For a LinkedHashMap holding X-A=1 and
        // X-B=2, the arrays become [X-A, X-B] and [1, 2], and counter ends at 2. A HashMap gives
        // no fixed order, but each key still stays paired with its value.
        for (Map.Entry<String, String> entry : customSipHeadersForRegister.entrySet())
        {
            customSipHeadersForRegisterKeys[counter] = entry.getKey();
            customSipHeadersForRegisterValues[counter] = entry.getValue();
            counter++;
        }

        // When useExtensionDigitCount is false, -1 is sent whatever extensionDigitCount holds;
        // when it is true with 4, the value 4 is sent. The map size is passed again next to the
        // arrays and always equals their length.
        return nativeSipManagerAccountAdd(domain, realm, proxy, registrar, userId, displayName, authenticationId, password, turnUrl, turnUserId, turnOAuth2BearerToken, turnOAuth2MacKey, pushNotificationAppId, pushNotificationToken, registerOnAdd, registrationExpires, useSessionTimers, sessionTimersExpiresInSeconds, holdType.toInt(), transportType.toInt(), contactRewriteType.toInt(), contactRewriteMethod.toInt(), privacyType.toInt(), pushNotificationType.toInt(), randomizeUserIdForInContact, sendOnlyInvalidResponseToVideoCall, modifyFakeSdpWithBandwidthInfo, allowMultipleStreamsInSdp, enableRfc5626Outbound, enableIce, enableTurn, useExtensionDigitCount ? extensionDigitCount : -1, externalAddressPrefix, keepAliveInterval, customSipHeadersForRegister.size(), customSipHeadersForRegisterKeys, customSipHeadersForRegisterValues, commandIdentifier);
    }

    /**
     * Removes an account by its native id. Only the identifier is substituted; accountId is passed
     * as given.
     */
    public static int sipManagerAccountRemove(int accountId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerAccountRemove(accountId, commandIdentifier);
    }

    /**
     * Places a call on the given account. The subject, call data and identifier become empty
     * strings when null, but sipAddressToDial is passed through unchanged, null included.
     */
    public static int sipManagerCallDial(int accountId, String sipAddressToDial, String optionalSubjectOfCall, String optionalCallData, String commandIdentifier)
    {
        // The optional subject is sent as an empty string rather than null, so the native side
        // receives text in every case.
        if (optionalSubjectOfCall == null)
        {
            optionalSubjectOfCall = "";
        }

        // The optional call data follows the same rule as the subject.
        if (optionalCallData == null)
        {
            optionalCallData = "";
        }

        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        // The arguments keep their order: account, target, subject, call data, identifier.
        return nativeSipManagerCallDial(accountId, sipAddressToDial, optionalSubjectOfCall, optionalCallData, commandIdentifier);
    }

    /**
     * Hangs up one call by id. The result is reported separately, through onCallHangupResult.
     */
    public static int sipManagerCallHangup(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHangup(sipCallId, commandIdentifier);
    }

    /**
     * Ends all calls. It needs no call id, only the identifier for the later
     * onCallHangupAllResult.
     */
    public static int sipManagerCallHangupAll(String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHangupAll(commandIdentifier);
    }

    /**
     * Redirects a call. targetUri is passed unchanged, null included; only the identifier is
     * replaced when null.
     */
    public static int sipManagerCallRedirect(int sipCallId, String targetUri, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRedirect(sipCallId, targetUri, commandIdentifier);
    }

    /**
     * Puts one call on hold. The later hold state arrives through onCallHoldResult and onCallHold.
     */
    public static int sipManagerCallHold(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHold(sipCallId, commandIdentifier);
    }

    /**
     * Reverse of sipManagerCallHold, with the same identifier handling and result reporting
     * through onCallUnholdResult.
     */
    public static int sipManagerCallUnhold(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallUnhold(sipCallId, commandIdentifier);
    }

    /**
     * Holds every call except the given one. Completion is announced by
     * onCallHoldAllExceptComplete, whose intent carries no extras.
     */
    public static int sipManagerCallHoldAllExcept(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallHoldAllExcept(sipCallId, commandIdentifier);
    }

    /**
     * holdOnConnect is passed in the boolean slot between the call id and the identifier. The
     * outcome is reported by onCallAcceptWithResponseCodeOkResult.
     */
    public static int sipManagerCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, commandIdentifier);
    }

    /**
     * Rejects with the busy response. The result comes back through
     * onCallRejectWithResponseCodeBusyResult with the same identifier string.
     */
    public static int sipManagerCallRejectWithResponseCodeBusy(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRejectWithResponseCodeBusy(callId, commandIdentifier);
    }

    /**
     * Same shape as the busy rejection, but reported through
     * onCallRejectWithResponseCodeDeclineResult.
     */
    public static int sipManagerCallRejectWithResponseCodeDecline(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallRejectWithResponseCodeDecline(callId, commandIdentifier);
    }

    /**
     * Ignores an incoming call. The result callback onCallIgnoreResult maps its own parameter
     * names onto the common extra keys.
     */
    public static int sipManagerCallIgnore(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallIgnore(callId, commandIdentifier);
    }

    /**
     * responseCode is forwarded without range checking. Any int, for example 486, reaches the
     * native side as is.
     */
    public static int sipManagerCallAnswerWithResponseCodeCustom(int callId, int responseCode, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallAnswerWithResponseCodeCustom(callId, responseCode, commandIdentifier);
    }

    /**
     * Hands the call to the answering machine, whose announcement buffer was chosen in
     * sipManagerInitSoundSystem.
     */
    public static int sipManagerCallConnectToAnsweringMachine(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToAnsweringMachine(callId, commandIdentifier);
    }

    /**
     * Connects the call to the announcement loaded in sipManagerInitSoundSystem. The result comes
     * back through onCallConnectToAnnounceResult.
     */
    public static int sipManagerCallConnectToAnnounce(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToAnnounce(callId, commandIdentifier);
    }

    /**
     * Result reported through onCallConnectToOperatorResult.
     */
    public static int sipManagerCallConnectToOperator(int callId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerCallConnectToOperator(callId, commandIdentifier);
    }

    /**
     * A null scriptId becomes the empty string in the same way as the identifier, so the native
     * side always receives text for both.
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
     * dtmfToSend is passed unchanged, null included. The digits are not checked here.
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
     * Merges two conferences given by id, with the first id as the first native argument. Only the
     * identifier is substituted.
     */
    public static int sipManagerConferenceMergeConferences(int conferenceId1, int conferenceId2, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceMergeConferences(conferenceId1, conferenceId2, commandIdentifier);
    }

    /**
     * Takes a call id, not a conference id, and detaches that call from its conference.
     */
    public static int sipManagerConferenceSplitCallFromConference(int callIdToSplit, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceSplitCallFromConference(callIdToSplit, commandIdentifier);
    }

    /**
     * Ends a whole conference by its id.
     */
    public static int sipManagerConferenceHangup(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceHangup(sipConferenceId, commandIdentifier);
    }

    /**
     * mute=true mutes and false unmutes; the same wrapper serves both directions.
     */
    public static int sipManagerConferenceMute(int sipConferenceId, boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceMute(sipConferenceId, mute, commandIdentifier);
    }

    /**
     * Same two-way boolean pattern as conference mute.
     */
    public static int sipManagerConferenceSilence(int sipConferenceId, boolean silence, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceSilence(sipConferenceId, silence, commandIdentifier);
    }

    /**
     * Starts recording a conference. Later changes arrive through onConferenceRecording with the
     * isRecording extra.
     */
    public static int sipManagerConferenceRecordingStart(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingStart(sipConferenceId, commandIdentifier);
    }

    /**
     * Pauses recording without a boolean, unlike sipManagerConferenceRecordingMute.
     */
    public static int sipManagerConferenceRecordingPause(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingPause(sipConferenceId, commandIdentifier);
    }

    /**
     * Mutes or unmutes the recording, as opposed to the conference audio.
     */
    public static int sipManagerConferenceRecordingMute(int sipConferenceId, boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceRecordingMute(sipConferenceId, mute, commandIdentifier);
    }

    /**
     * A null fileName becomes the empty string. loopCount is passed unchanged, so zero or negative
     * values reach the native side as given.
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

    /**
     * Later streaming state arrives through onConferenceStreaming with the isStreaming extra.
     */
    public static int sipManagerConferenceStreamingStop(int sipConferenceId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerConferenceStreamingStop(sipConferenceId, commandIdentifier);
    }

    /**
     * Targets the ZRTP endpoint of one call. The result is reported by
     * onZrtpVerifyRemoteEndpointResult.
     */
    public static int sipManagerZrtpVerifyRemoteEndpoint(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpVerifyRemoteEndpoint(sipCallId, commandIdentifier);
    }

    /**
     * Counterpart of the verify wrapper, reported by onZrtpUnverifyRemoteEndpointResult.
     */
    public static int sipManagerZrtpUnverifyRemoteEndpoint(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpUnverifyRemoteEndpoint(sipCallId, commandIdentifier);
    }

    /**
     * Enrolls through a call id. The result is reported by OnZrtpEnrollToPbxResult, whose name
     * starts with an upper-case O.
     */
    public static int sipManagerZrtpEnrollToPbx(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpEnrollToPbx(sipCallId, commandIdentifier);
    }

    /**
     * Takes a PBX id, not a call id. The result callback stores that id under the callId extra.
     */
    public static int sipManagerZrtpUnenrollFromPbx(int pbxId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpUnenrollFromPbx(pbxId, commandIdentifier);
    }

    /**
     * Requests the enrolled list. The ids and names arrive through
     * OnZrtpGetListOfEnrolledPbxsResult.
     */
    public static int sipManagerZrtpGetListOfEnrolledPbxs(String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerZrtpGetListOfEnrolledPbxs(commandIdentifier);
    }

    /**
     * Chooses which call the sound system serves. Only the identifier is substituted.
     */
    public static int sipManagerSoundSetActiveCallForSound(int sipCallId, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundSetActiveCallForSound(sipCallId, commandIdentifier);
    }

    /**
     * silent=true silences ringing and false restores it.
     */
    public static int sipManagerSoundSetRingingSilent(boolean silent, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundSetRingingSilent(silent, commandIdentifier);
    }

    /**
     * Affects later sound effects. The same boolean switches muting on and off.
     */
    public static int sipManagerSoundMuteAllFurtherSoundEffects(boolean mute, String commandIdentifier)
    {
        if (commandIdentifier == null)
        {
            commandIdentifier = "";
        }

        return nativeSipManagerSoundMuteAllFurtherSoundEffects(mute, commandIdentifier);
    }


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
        // Logs both volumes and replaces a null identifier inline with the empty string. Volumes
        // are forwarded as given, microphone first and speaker second, with no range check.
        ManagedLog.d("NativeInterface", "sipManagerSoundSetAndApplyVolume(" + volumeMicrophone + ", " + volumeSpeaker + ")");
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
        // A null speakerRoute is still logged, since string concatenation accepts null, but then
        // throws NullPointerException at toInt below.
        ManagedLog.v("nativeSipManager", "sipManagerSoundSetUserPreferredSpeakerRoute(" + speakerRoute + ")");
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;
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
        // Logs, substitutes a null identifier and returns the native code. The matching disconnect
        // uses the same pattern.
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
        // Counterpart of the reconnect wrapper, with the same null handling.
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
        // Unlike reconnect, the name says it connects only if needed, and that decision is left to
        // the native side.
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
        // A null file name falls back to the bare name default.wav, which has no directory part.
        // The identifier falls back to the empty string as usual.
        final String fileNameString = (fileName==null)?"default.wav":fileName;
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;

        // Arguments are passed in file name, identifier order. The result arrives through
        // onSoundStartRecordingWaveFileResult together with the file name.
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
        // Takes no file name, so the native side decides which recording to stop.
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
        // Same default.wav fallback as the recording wrapper, so a null name plays that bare file
        // name.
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
        // Result reported through onSoundStopPlayingWaveFileResult.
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
        // A null name becomes DefaultRingTone0, so the native call always names some ringtone.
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
        // Result reported through onSoundStopPlayingRingtoneResult.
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
        // Here a null file name becomes the empty string, not default.wav as in the record and
        // play wrappers.
        final String fileNameString = (fileName==null)?"":fileName;
        final String referenceIdentifierString = (referenceIdentifier==null)?"":referenceIdentifier;

        // The deletion flag goes into the boolean slot between file name and identifier. The file
        // name comes back through onSoundConvertWaveFileToOggFileResult.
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
        // Logs through ManagedLog's format overload. slotId is passed unchanged, null included;
        // only the identifier is substituted.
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
        // Takes no account id, unlike start monitoring. slotId is forwarded unchanged.
        ManagedLog.d("NativeInterface", "sipManagerParkSlotStopMonitoring(%s)", slotId);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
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
        // Forwards callId, slotId and parkNumber unchanged after logging them. The result is
        // reported through onParkSlotParkResult.
        ManagedLog.d("NativeInterface", "sipManagerParkSlotPark(callId = %d, slotId = %s, parkNumber = %s)", callId, slotId, parkNumber);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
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
        // slotId and unparkNumber are passed as given. The result is reported through
        // onParkSlotUnparkResult.
        ManagedLog.d("NativeInterface", "sipManagerParkSlotUnpark(slotId = %s, unparkNumber = %s)", slotId, unparkNumber);

        final String referenceIdentifierString = (referenceIdentifier == null) ? "" : referenceIdentifier;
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
        // The three strings become empty when null, so a null header name yields a rule with an
        // empty header name rather than an exception.
        final String headerNameInternal = (headerName == null) ? "" : headerName;
        final String regularExpressionInternal = (regularExpression == null) ? "" : regularExpression;
        final String ringtoneInternal = (ringtone == null) ? "" : ringtone;

        // A null behavior counts as SYSTEM_DEFAULT, so the switch below never sees null.
        if (ringingBehavior == null)
        {
            ringingBehavior = SipTypes.RingingBehavior.SYSTEM_DEFAULT;
        }

        // These defaults survive only for a behavior without a case. The popup value is never
        // changed by the switch.
        SipTypes.NativeRingingBehavior nativeRingingBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativePopupBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;//always the default value

        // The user-facing behavior splits into separate ringing and vibration values. Traced:
        // NO_VIBRATION gives ringing SYSTEM_DEFAULT and vibration DISABLED, and
        // NO_VIBRATION_AND_NO_RINGTONE disables both.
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
            // An unlisted behavior leaves both values at DEFAULT_VALUE, which differs from
            // SYSTEM_DEFAULT.
            default:
                break;
        }

        // Passed in order: header name, expression, ringtone, then the ringing, vibration and
        // popup ints.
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
        // Same null-to-empty rule as the SIP-header variant, without a header name.
        final String regularExpressionInternal = (regularExpression == null) ? "" : regularExpression;
        final String ringtoneInternal = (ringtone == null) ? "" : ringtone;

        // A null behavior is treated as SYSTEM_DEFAULT, as in the header rule above.
        if (ringingBehavior == null)
        {
            ringingBehavior = SipTypes.RingingBehavior.SYSTEM_DEFAULT;
        }

        SipTypes.NativeRingingBehavior nativeRingingBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativeVibrationBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;
        SipTypes.NativeRingingBehavior nativePopupBehavior = SipTypes.NativeRingingBehavior.DEFAULT_VALUE;

        // Same mapping as the header rule. Traced: NO_RINGTONE gives ringing DISABLED with
        // vibration SYSTEM_DEFAULT.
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

        // The expression comes first, then the ringtone, then the three behavior ints; the popup
        // value is always DEFAULT_VALUE.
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
        // The mode is converted once and reused for the log and the native call. A null mode
        // throws NullPointerException before anything is logged, and the expression is forwarded
        // unchanged, null included.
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
        // Both strings pass through unchanged, null included. No identifier is involved, so the
        // returned int is the only outcome.
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetPrependPrefixForOutgoing(%s, %s)", deelxRegularExpression, token);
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
        // Same as the outgoing prepend rule, but for incoming caller IDs.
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
        // Same pass-through as the prepend rules.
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
        // Incoming counterpart of the outgoing suffix rule, also without null substitution.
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
        // All three strings reach the native side as given.
        ManagedLog.d("NativeInterface", "sipManagerCallingRulesSetReplaceStringRuleForOutgoing(%s, %s, %s)", deelxRegularExpression, searchToken, replaceToken);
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
        // Incoming counterpart of the outgoing replace rule.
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
        // Same arguments as the replace-all rule; the native method is chosen by name.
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
        // Incoming counterpart of the first-occurrence replace rule.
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
        // The XML text is forwarded unchanged, null included, and is not parsed on the Java side.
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
        // No argument and no logging; only incoming rules are named.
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
        // Returns only the native code. Any output the dump produces is handled on the native
        // side.
        return nativeCallingRulesDump();
    }

    /**
     * The only callback with no InteractionMonitoring entry or exit, so native log traffic leaves
     * no interaction record.
     */
    static void onLogMessage(int level, String ageLog)
    {
        // native log messages are ignored
    }

    /**
     * Wraps a native error report in an ErrorIntent tagged with the SIP manager error log type and
     * sends it through sendIntent.
     */
    static void onError(int statusCode, int logLevel, String statusMessage, String userMessage, String fullMessage)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Native error message received (%s)", fullMessage);

        // statusMessage and logLevel appear here for the log. Only this line records
        // statusMessage.
        ManagedLog.e("NativeInterface", String.format("onError: statusCode %d, logLevel: %d, statusMessage %s, fullMessage %s", statusCode, logLevel, statusMessage, fullMessage));
        // userMessage fills two consecutive ErrorIntent arguments, after the status code, log
        // level and log type and before fullMessage.
        ErrorIntent errorIntent = new ErrorIntent(statusCode, logLevel, ReachabilityAccessor.LogType.LOG_TYPE_SIP_MANAGER_ERROR, userMessage, userMessage, fullMessage);
        // Goes through sendIntent, so it is still delivered after dispose has cleared the context
        // field.
        sendIntent(errorIntent);

        // Closes the interaction opened at the top of this method.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Public, unlike most callbacks. It broadcasts through the context field and sets no component
     * here, so nothing is sent while the context is null.
     */
    public static void onReadyStatusChanged(int readyStatus)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Ready status changed (%d)", readyStatus);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onReadyStatusChanged() readyStatus %d", readyStatus));

        Intent readyStatusChangedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
        // The extra key is readyState and carries the raw native int.
        readyStatusChangedIntent.putExtra("readyState", readyStatus);
        // After dispose, or before initialize, the event is dropped without a log line.
        if (context != null)
        {
            context.sendBroadcast(readyStatusChangedIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Reacts to a native crash by optionally telling a third party and then tearing down the
     * service object.
     */
    static void onNativeCrash()
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Detected a crashs on the native side. Trying to clean up SipService...");

        // Never changed in this method; this false value is the argument given to destroy below.
        boolean shouldCloseSipManager = false;
        // Runs only for profiles with the third-party interface. The broadcast uses the context
        // field, so it is skipped after dispose, while the destroy call below runs regardless.
        if(AGEphoneProfile.useThirdPartyInterface())
        {
            Intent intent = ThirdPartyNotifications.createOnCrashIntent();
            // Logs the action before the null check, so the line is written even when no broadcast
            // follows.
            ManagedLog.v("NativeInterface","onNativeCrash() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
            if (context != null)
            {
                context.sendBroadcast(intent);
            }
        }

        //clean up the SipService without destroying the SipManager
        GlobalClassAccess.getSipService().destroy(shouldCloseSipManager);

        // Reached after destroy returns, so monitoring exits even though the service was torn
        // down.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Same context-based broadcast as onReadyStatusChanged. start=true means recording began and
     * false means it ended.
     */
    static void onRecordingWaveFileStatusChanged(boolean start)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onRecordingWaveFileStatusChanged (%b)", start);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onRecordingWaveFileStatusChanged() start = %b",start));

        Intent recordingWaveFileStatusIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_RECORDING_WAVE_FILE_STATUS_CHANGED);
        // The boolean is stored under recordingWaveFileStatus.
        recordingWaveFileStatusIntent.putExtra("recordingWaveFileStatus", start);
        if (context != null)
        {
            context.sendBroadcast(recordingWaveFileStatusIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Playing counterpart of the recording status callback, with the same null-context rule.
     */
    static void onPlayingWaveFileStatusChanged(boolean start)
    {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onPlayingWaveFileStatusChanged (%b)", start);

        ManagedLog.i("NativeInterface", String.format("[SIP_SERVICE_STATE] onPlayingWaveFileStatusChanged() start = %b",start));

        Intent playingWaveFileStatusIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PLAYING_WAVE_FILE_STATUS_CHANGED);
        // The boolean is stored under playingWaveFileStatus.
        playingWaveFileStatusIntent.putExtra("playingWaveFileStatus", start);
        if (context != null)
        {
            context.sendBroadcast(playingWaveFileStatusIntent);
        }

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Reports the outcome of sipManagerStart. The four status fields and the identifier use the
     * common extra keys shared by the result callbacks.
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
        // One of five events in this class that set distributeIntentIfLibraryIsOffline to true;
        // the others are stop, account add, registration successful and unregister.
        startResultIntent.putExtra("distributeIntentIfLibraryIsOffline", true);
        sendIntent(startResultIntent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }


	/************************************************************************************************************************************************************************************
	 * Callbacks
	 ************************************************************************************************************************************************************************************/

	static void onStopResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage)
	{
		// Reports the outcome of sipManagerStop with the same extras as the start result.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "SipManager Stop result: %s", statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onStopResult: reference_identifier %s, result %s", referenceIdentifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		// Flagged like the start result, so the receiver can tell from the intent that it belongs
		// to the offline-delivery group.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		
		// A verbose line just before the send, for locating this event in the log.
		ManagedLog.v("NativeInterface", "Sending Intent EVENT_CMD_ON_STOP_RESULT...");
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same extras as the stop result but without the offline-delivery flag.
	 */
	static void onUpdateIpAddressResult(String referenceIdentifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "SipManager UpdateIpAddress result: %s",
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onUpdateIpAddressResult: reference_identifier %s, result %s", referenceIdentifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_UPDATE_IP_ADDRESS_RESULT);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Adds accountId and the willRegister flag, stored under accountWillRegister rather than the
	 * parameter's name.
	 */
	static void onAccountAddResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int accountId, boolean willRegister)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account add result: %d, %s", accountId,
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onAccountAddResult: reference_identifier %s, account_id: %d, result %s, willRegister %b", referenceIdentifier, accountId,
						statusMessage, willRegister));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT);
		intent.putExtra("accountId", accountId);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("accountWillRegister", willRegister);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		// Account add results carry the offline-delivery flag, while remove results do not.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Like the add result but with accountId only and no registration flag or offline-delivery
	 * flag.
	 */
	static void onAccountRemoveResult(String referenceIdentifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int accountId)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account remove result: %d, %s", accountId,
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onAccountRemoveResult: reference_identifier %s, account_id: %d, result %s", referenceIdentifier, accountId, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT);
		intent.putExtra("accountId", accountId);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", referenceIdentifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * The event's account id goes under accountId. The per-account arrays are written by
	 * AccountStatus.writeToIntent together with accountCount.
	 */
	static void onAccountRegistrationPending(int account_id, int accountCount, int[] accountIds, int[] expires, int[] status,
			int[] registrationLastError, boolean[] isDefault, boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri,
			String[] statusText, String[] onlineStatusText, String[] serverHeader)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account registration pending: accountId: %d",
				account_id);

		ManagedLog.i("NativeInterface", String.format("onAccountRegistrationPending: account_id: %d", account_id));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_PENDING);
		intent.putExtra("accountId", account_id);
		// writeToIntent takes the arrays in its own order: isDefault and accountUri come before
		// hasRegistration, expires and status. Positions must be kept when editing this call.
		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
	
	/**
	 * Unlike the pending event, nothing is written through ManagedLog here; only the monitoring
	 * entry records it.
	 */
	static void onAccountRegistrationSuccessful(int accountId, int accountCount, int[] accountIds, int[] expires, int[] status,
			int[] registrationLastError, boolean[] isDefault, boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri,
			String[] statusText, String[] onlineStatusText, String[] serverHeader)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Account registration successful: accountId: %d",
				accountId);

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL);
		intent.putExtra("accountId", accountId);
		// The successful registration carries the offline-delivery flag, while the pending event
		// does not.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);
		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Adds isError and registerRetryInterval to the common account status extras.
	 */
	static void onAccountUnregister(int accountId, boolean isError, int registerRetryInterval, int accountCount,
			int[] accountIds, int[] expires, int[] status, int[] registrationLastError, boolean[] isDefault,
			boolean[] hasRegistration, boolean[] onlineStatus, String[] accountUri, String[] statusText,
			String[] onlineStatusText, String[] serverHeader)
	{
		// Builds its text by concatenation instead of a format string, so the numbers are embedded
		// directly.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
				"Account unregistration: accountId:" + accountId + ", registerRetryInterval:" + registerRetryInterval);

		Intent intent = new ServiceEventIntent(
				MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER);
		intent.putExtra("accountId", accountId);
		intent.putExtra("isError", isError);
		intent.putExtra("registerRetryInterval", registerRetryInterval);
		// Unregister events are in the offline-delivery group.
		intent.putExtra("distributeIntentIfLibraryIsOffline", true);

		AccountStatus.writeToIntent(intent, accountCount, accountIds, isDefault, accountUri, hasRegistration, expires, status,
				registrationLastError, statusText, onlineStatus, onlineStatusText);

		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Reports a dial outcome with the new callId and the five common result extras.
	 */
	static void onCallDialResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call dial result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallDialResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id,
				statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_DIAL_RESULT);
		// The id is stored under callId even though the parameter is named call_id.
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same extras as the dial result; callId names the call that was hung up.
	 */
	static void onCallHangupResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hangup result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallHangupResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * No call id is involved, so the intent has only the status fields and the identifier.
	 */
	static void onCallHangupAllResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hangup all result: message: %s",
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallHangupAllResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same extras as the hangup result, for a redirect.
	 */
	static void onCallRedirectResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call redirect result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallRedirectResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_REDIRECT_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * The [HOLD] log marker is shared with the unhold result.
	 */
	static void onCallHoldResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hold result: callId: %d, message: %s", call_id,
				statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("[HOLD] onCallHoldResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_HOLD_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Mirror of the hold result, sent as the unhold result event.
	 */
	static void onCallUnholdResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call unhold result: callId: %d, message: %s",
				call_id,  statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("[HOLD] onCallUnholdResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_UNHOLD_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
	
	/**
	 * Records entry and exit only. No intent is built and nothing goes to ManagedLog, so listeners
	 * see completion only through onCallHoldAllExceptComplete.
	 */
	static void onCallHoldAllExceptResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call hold all except result: callId: %d, message: %s",
				call_id, statusMessage);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Transfer outcome with callId and the common result extras.
	 */
	static void onCallTransferResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call transfer result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallTransferResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_TRANSFER_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Blind transfer outcome with the same extras as the regular transfer result.
	 */
	static void onCallBlindTransferResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
				"Call blind transfer result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallBlindTransferResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Reports a DTMF send outcome for one call.
	 */
	static void onCallSendDtmfResult(String reference_identifier, int statusCode, String statusMessage, String userMessage,
			String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * ZRTP verification outcome, keyed by the call it was requested for.
	 */
	static void onZrtpVerifyRemoteEndpointResult(String reference_identifier, int statusCode, String statusMessage,
			String userMessage, String fullMessage, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onZrtpVerifyRemoteEndpointResult: callId: %d, message: %s",
				call_id, statusMessage);

		ManagedLog.i("NativeInterface",
				String.format("onZrtpVerifyRemoteEndpointResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));

		Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT);
		intent.putExtra("callId", call_id);
		intent.putExtra("statusCode", statusCode);
		intent.putExtra("statusMessage", statusMessage);
		intent.putExtra("userMessage", userMessage);
		intent.putExtra("fullMessage", fullMessage);
		intent.putExtra("referenceIdentifier", reference_identifier);
		sendIntent(intent);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}


    /**
     * Same extras as the verify result, sent as the unverify result event.
     */
    static void onZrtpUnverifyRemoteEndpointResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int call_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s", call_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT);
        intent.putExtra("callId", call_id);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }
    /**
     * Reports an enrollment outcome with the call id under callId.
     */
    static void OnZrtpEnrollToPbxResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int call_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: callId: %d, message: %s", call_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, call_id: %d, result %s", reference_identifier, call_id, statusMessage));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT);
        intent.putExtra("callId", call_id);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The PBX id is stored under the callId extra, so receivers read it with that key.
     */
    static void OnZrtpUnenrollFromPbxResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int pbx_id) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: pbx_id: %d, message: %s", pbx_id, statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, pbx_id: %d, result %s", reference_identifier, pbx_id, statusMessage));

        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT);
        intent.putExtra("callId", pbx_id);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Sends the enrolled ids and names as two parallel arrays under zrtpEnrolledPbxIds and
     * zrtpEnrolledPbxNames, with no callId.
     */
    static void OnZrtpGetListOfEnrolledPbxsResult(String reference_identifier, int statusCode, String statusMessage, String userMessage, String fullMessage, int pbx_ids[], String[] pbx_names) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call send dtmf result: essage: %s", statusMessage);
        ManagedLog.i("NativeInterface", String.format("onCallSendDtmfResult: reference_identifier %s, result %s", reference_identifier, statusMessage));

        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT);
        // The arrays are put as they are, in the order reported, with index i of each describing
        // one PBX.
        intent.putExtra("zrtpEnrolledPbxIds", pbx_ids);
        intent.putExtra("zrtpEnrolledPbxNames", pbx_names);
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("userMessage", userMessage);
        intent.putExtra("fullMessage", fullMessage);
        intent.putExtra("referenceIdentifier", reference_identifier);
        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Only logs and records monitoring; no intent is sent. onSoundSetAndApplyVolumeResult further
     * down is the variant that broadcasts.
     */
    static void onSetAndApplyVolumeResult(int statusCode, String statusMessage, String userMessage, String fullMessage) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Set and apply volume result: message: %s", statusMessage);
        ManagedLog.i("NativeInterface", String.format("onSetAndApplyVolumeResult: result %s", statusMessage));
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Reports a new incoming call together with a snapshot of every call. Index i of each array
     * describes the same call, and callCount sizes the arrays created locally. Only the arrays
     * passed on below reach the intent.
     */
    static void onCallIncoming(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call incoming: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallIncoming: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_INCOMING);

        // callId names the call this event is about; the arrays describe all calls.
        intent.putExtra("callId", callId);

        // Both rate arrays are new and therefore all 0.0f. A negative callCount throws
        // NegativeArraySizeException here.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        // One copy of the current profile id per call, read from settings at this moment.
        String [] profileIds = createProfileIdArray(callCount);

        // The order follows writeToIntent, not this callback. The two rate arrays follow
        // recordingDuration, and profileIds follows lastStatusText.
        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Same snapshot handling as onCallIncoming, sent as the outgoing-placed event.
     */
    static void onCallOutgoingPlaced(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call outgoing placed: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallOutgoingPlaced: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_OUTGOING_PLACED);

        intent.putExtra("callId", callId);

        // Zero rates for every call, as for incoming calls; only onCallDisconnected fills a rate.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        // Profile ids are taken from settings at event time, not from the call.
        String [] profileIds = createProfileIdArray(callCount);

        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Same snapshot packing again, sent as the connecting event.
     */
    static void onCallConnecting(int callId,
                               int totalBusyCallCount,
                               int busyCallCountWithoutFilteredCalls,
                               int nextCallIdInSequence,
                               int overallCallState,
                               int overallVibrationBehavior,
                               int callCount,
                               int[] callIds,
                               int[] replaces,
                               int[] replacedBy,
                               int[] conferenceIds,
                               int[] role,
                               int[] accountId,
                               int[] state,
                               int[] lastState,
                               int[] lastStatus,
                               int[] mediaStatus,
                               int[] mediaDirection,
                               int[] conferenceSlot,
                               int[] privacyType,
                               int[] filterType,
                               int[] operationType,
                               int[] vibrationBehavior,
                               int[] popupBehavior,
                               int[] replaceType,
                               int[] disconnectType,
                               long[] callStartedTimestamp,
                               long[] connectDuration,
                               long[] totalDuration,
                               long[] recordingDuration,
                               boolean[] isOutgoing,
                               boolean[] isIncoming,
                               boolean[] isBusy,
                               boolean[] isRinging,
                               boolean[] isDialing,
                               boolean[] isTalking,
                               boolean[] isHold,
                               boolean[] isRemoteHold,
                               boolean[] isLocalHold,
                               boolean[] isRecording,
                               boolean[] wasRecorded,
                               boolean[] isStreaming,
                               boolean[] isMute,
                               boolean[] isSilent,
                               boolean[] wasConnectedToAnsweringMachine,
                               boolean[] wasAutoDeclined,
                               String[] sipCallId,
                               String[] stateText,
                               String[] lastStatusText,
                               String[] dialedNumber,
                               String[] localInfo,
                               String[] localContact,
                               String[] localPPreferredIdentity,
                               String[] localPAssociatedUri,
                               String[] localPCalledPartyId,
                               String[] remoteInfo,
                               String[] remoteContact,
                               String[] remotePAssertedIdentity,
                               String[] recordingFileName,
                               String[] callInfo,
                               String[] alertInfo,
                               String[] subject,
                               String[] customData,
                               int[] zrtpSecurityLevel,
                               int[] zrtpSecureSince,
                               boolean[] zrtpPluginIsActive,
                               boolean[] zrtpShortAuthenticationStringIsConfirmed,
                               String[] zrtpPeerClientId,
                               String[] zrtpShortAuthenticationString,
                               String[] zrtpHashName,
                               String[] zrtpCipherName,
                               String[] zrtpAuthName,
                               String[] zrtpShortAuthenticationStringName,
                               String[] zrtpPublicKeyExchangeName) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connecting: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallConnecting: call_id: %d", callId));
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_CONNECTING);

        intent.putExtra("callId", callId);

        // Rates stay zero; the arrays exist only because writeToIntent requires them.
        float[] legacyType = new float[callCount];
        float[] voipType = new float[callCount];
        String [] profileIds = createProfileIdArray(callCount);

        CallStatus.writeToIntent(intent,
                        totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
                        callCount, callIds, conferenceIds, role, accountId,
                        state, lastState, lastStatus, mediaStatus, mediaDirection,
                        conferenceSlot, privacyType, filterType, operationType,
                        replaceType, disconnectType, callStartedTimestamp,
                        connectDuration, totalDuration, recordingDuration,
                        legacyType, voipType, isOutgoing, isIncoming,
                        isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold,
                        isRecording, wasRecorded, isStreaming, isMute, isSilent,
                        wasConnectedToAnsweringMachine, wasAutoDeclined,
                        sipCallId, stateText, lastStatusText, profileIds,
                        dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId,
                        remoteInfo, remoteContact, remotePAssertedIdentity, recordingFileName,
                                customData,
                        zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
                        zrtpPeerClientId,
                        zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

        sendIntent(intent);
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Creates an array whose entries all hold the current ProfileUniqueIdentifier.
     *
     * @param callCount Size of the desired array
     * @return Array that contains the current ProfileUniqueIdentifier.
     */
    static String[] createProfileIdArray(int callCount) {
        // Every slot receives the same string, read once per call. Traced: callCount 3 gives three
        // copies of the current id, and callCount 0 gives an empty array while the id is still
        // read and logged.
        String[] profileIds = new String[callCount];
        // A settings read on every call-state event, so a profile switch shows up in the next
        // event.
        ProfileUniqueIdentifier profileUniqueId = ApplicationBase.getSettingsAccessor().readCurrentProfileUniqueId();
        ManagedLog.v("NativeInterface", "createProfileIdArray() currentProfileId = " + profileUniqueId);

        // The loop stops at callCount, which also sizes the array.
        for (int i = 0; i < callCount; i++ ) {
            profileIds[i] = profileUniqueId.toString();
        }

        return profileIds;
    }


    /**
     * Reports an established call with the shared snapshot; the rates stay zero here.
     */
    static void onCallEstablished(int callId, int busyCallCountTotal, int busyCallCount, int nextCallIdInSequence, int overallCallState, int vibrationBehavior, int callStatusCount, int[] callStatus_call_id, int[] callStatus_replaces, int[] callStatus_replaced_by, int[] callStatus_conference_id, int[] callStatus_role, int[] callStatus_account_id, int[] callStatus_state, int[] callStatus_last_state, int[] callStatus_last_status, int[] callStatus_media_status, int[] callStatus_media_dir, int[] callStatus_conf_slot, int[] callStatus_privacy_type, int[] callStatus_filter_type, int[] callStatus_operation_type, int[] callStatus_vibrate_behaviour, int[] callStatus_popup_behaviour, int[] callStatus_replace_type, int[] callStatus_disconnect_type, long[] callStatus_call_start_time_millis, long[] callStatus_connect_duration, long[] callStatus_total_duration, long[] callStatus_recording_duration, boolean[] callStatus_outgoing, boolean[] callStatus_incoming, boolean[] callStatus_isBusy, boolean[] callStatus_isRinging, boolean[] callStatus_isDialing, boolean[] callStatus_isTalking, boolean[] callStatus_isHold, boolean[] callStatus_remoteHold, boolean[] callStatus_localHold, boolean[] callStatus_isRecording, boolean[] callStatus_wasRecorded, boolean[] callStatus_isStreaming, boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote, boolean[] callStatus_wasConnectedToAnsweringMachine, boolean[] callStatus_wasAutoDeclined, String[] callStatus_id_sip, String[] callStatus_state_text, String[] callStatus_last_status_text, String[] callStatus_calledNumber, String[] callStatus_localInfo, String[] callStatus_localContact, String[] callStatus_localPPreferredIdentity, String[] callStatus_localPAssociatedUri, String[] callStatus_localCalledPartyId, String[] callStatus_remoteInfo, String[] callStatus_remoteContact, String[] callStatus_remotePAssertedIdentity, String[] callStatus_recordingFileName, String[] callStatus_callInfo, String[] callStatus_alertInfo, String[] callStatus_subject, String[] callStatus_customData, int[] callStatus_zrtpSecurityLevel, int[] callStatus_zrtpSecureSince, boolean[] callStatus_zrtpPluginIsActive, boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed, String[] callStatus_zrtpPeerClientId, String[] callStatus_zrtpShortAuthenticationString, String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName, String[] callStatus_zrtpAuthName, String[] callStatus_zrtpShortAuthenticationStringName, String[] callStatus_zrtpPublicKeyExchangeName) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call established: callId: %d", callId);
        ManagedLog.i("NativeInterface", String.format("onCallEstablished: call_id: %d", callId));

        // Create new intent with call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_ESTABLISHED);
        // The established call's id, separate from the per-call arrays.
        intent.putExtra("callId", callId);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        // The paired zero-filled VoIP rates, of the same length as the legacy array above.
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId, callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity, callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince, callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed, callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString, callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName, callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        // Exit is recorded after sendIntent returns, so the monitoring span includes the
        // broadcast.
        InteractionMonitoring.interactionExit("NativeInterface",
                InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Reports a call that ended. Unlike the other call-state callbacks, it computes legacy and
     * VoIP costs for the ended call and writes them into that call's slot of the rate arrays.
     */
    static void onCallDisconnected(int callId, int busyCallCountTotal, int busyCallCount,
                                   int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                                   int callStatusCount, int[] callStatus_call_id,
                                   int[] callStatus_replaces, int[] callStatus_replaced_by,
                                   int[] callStatus_conference_id, int[] callStatus_role,
                                   int[] callStatus_account_id, int[] callStatus_state,
                                   int[] callStatus_last_state, int[] callStatus_last_status,
                                   int[] callStatus_media_status, int[] callStatus_media_dir,
                                   int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                                   int[] callStatus_filter_type, int[] callStatus_operation_type,
                                   int[] callStatus_vibrate_behaviour,
                                   int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                                   int[] callStatus_disconnect_type,
                                   long[] callStatus_call_start_time_millis,
                                   long[] callStatus_connect_duration,
                                   long[] callStatus_total_duration,
                                   long[] callStatus_recording_duration, 
                                   boolean[] callStatus_outgoing, boolean[] callStatus_incoming, 
                                   boolean[] callStatus_isBusy,
                                   boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                                   boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                                   boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                                   boolean[] callStatus_isRecording,
                                   boolean[] callStatus_wasRecorded,
                                   boolean[] callStatus_isStreaming, 
                                   boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote, 
                                   boolean[] callStatus_wasConnectedToAnsweringMachine, 
                                   boolean[] callStatus_wasAutoDeclined, 
                                   String[] callStatus_id_sip,
                                   String[] callStatus_state_text,
                                   String[] callStatus_last_status_text,
                                   String[] callStatus_calledNumber,
                                   String[] callStatus_localInfo, String[] callStatus_localContact,
                                   String[] callStatus_localPPreferredIdentity,
                                   String[] callStatus_localPAssociatedUri,
                                   String[] callStatus_localCalledPartyId,
                                   String[] callStatus_remoteInfo,
                                   String[] callStatus_remoteContact,
                                   String[] callStatus_remotePAssertedIdentity,
                                   String[] callStatus_recordingFileName,
                                   String[] callStatus_callInfo,
                                   String[] callStatus_alertInfo,
                                   String[] callStatus_subject,
                                   String[] callStatus_customData,
                                   int[] callStatus_zrtpSecurityLevel,
                                   int[] callStatus_zrtpSecureSince,
                                   boolean[] callStatus_zrtpPluginIsActive,
                                   boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                                   String[] callStatus_zrtpPeerClientId,
                                   String[] callStatus_zrtpShortAuthenticationString,
                                   String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                                   String[] callStatus_zrtpAuthName,
                                   String[] callStatus_zrtpShortAuthenticationStringName,
                                   String[] callStatus_zrtpPublicKeyExchangeName) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call disconnected: callId: %d", callId);
        // Also logs the busy count without filtered calls.
        ManagedLog.i("NativeInterface", String.format("onCallDisconnected(): call_id: %d busyCallCountWithoutFilteredCalls: %d", callId, busyCallCount));

        // Create new intent with call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED);
        // callId names the ended call; its row in the arrays is found below.
        intent.putExtra("callId", callId);

        // Create rate arrays; only the entry of the disconnected call is filled
        float[] callStatus_legacyRate = new float[callStatusCount];
        // Entries other than the ended call stay 0.0f.
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Find the index of the call that ended (the last match wins)
        int callIndexThatEnded = -1;
        // Scans the whole call-id array without breaking, so the last match wins. Traced: ids [5,
        // 7, 5] with callId 5 give index 2.
        for(int i=0; i < callStatus_call_id.length; i++) {
            if(callStatus_call_id[i] == callId) {
                callIndexThatEnded = i;
            }
        }
        // With no match the index stays -1, the cost step is skipped and both rate arrays remain
        // all zero.
        if(callIndexThatEnded >= 0) {
            // Whether the ended call was outgoing is one input to the rate comparison.
            final boolean outgoingCallThatEnded = callStatus_outgoing[callIndexThatEnded];
            // The number used for rating is the user part of remoteInfo, not the dialed number
            // array.
            final ParsedSipUri calledNumber = new ParsedSipUri(
                    callStatus_remoteInfo[callIndexThatEnded]);
            // The connect duration in milliseconds drives the charge calculation.
            final long dialConnectMillis = callStatus_connect_duration[callIndexThatEnded];
            // isTalking and last_status_text are only logged below; last_status is passed to the
            // calculator.
            final boolean isTalking = callStatus_isTalking[callIndexThatEnded];
            final String last_status_text = callStatus_last_status_text[callIndexThatEnded];
            final int last_status = callStatus_last_status[callIndexThatEnded];

            // Read the carrier plan of the current profile, falling back to none
            SipGeneralSettings.CarrierPlan carrierPlan;
            // Any settings failure leads to carrier plan NONE, so rating still runs.
            try {
                // Reads the carrier plan string of the current profile; safeValueOf turns it into
                // the enum.
                carrierPlan = SipGeneralSettings.CarrierPlan.safeValueOf(ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_CARRIER_PLAN));
            } catch (SettingsAccessor.NoCurrentProfileException e) {
                // No current profile, for example during a profile switch, falls back to NONE.
                carrierPlan = SipGeneralSettings.CarrierPlan.NONE;
            } catch (Exceptions.SettingBaseException e) {
                // Setting errors fall back the same way as a missing profile.
                carrierPlan = SipGeneralSettings.CarrierPlan.NONE;
            }

            // Arguments in order: plan, direction, called user id, connect milliseconds, last
            // status code.
            RateCalculator.RateComparisonResult rateResult = RateCalculator.compareRatesForCall(carrierPlan,
                    outgoingCallThatEnded, calledNumber.getUserId(),
                    dialConnectMillis, last_status);
            
            ManagedLog.d("NativeInterface", "[Savings] onCallDisconnected() carrier: " + carrierPlan);
            ManagedLog.d("NativeInterface", "[Savings] isTalking: " + isTalking);
            ManagedLog.d("NativeInterface", "[Savings] currentLastStatusText: " + last_status_text);
            ManagedLog.d("NativeInterface", "[Savings] currentLastStatus" + last_status);
            
            // The first carrier rate becomes the legacy cost and the second becomes the VoIP cost.
            final float callCost = rateResult.getFirstCarrierRate();
            final float voipCost = rateResult.getSecondCarrierRate();
            // Save callCost, voipCost back to the call status data
            callStatus_legacyRate[callIndexThatEnded] = callCost;
            // Traced: ids [4, 9] with callId 9 give legacyRate [0, callCost] and voipRate [0,
            // voipCost].
            callStatus_voipRate[callIndexThatEnded] = voipCost;
        }

        // Write all call stats (including rates) to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis, callStatus_connect_duration,
                callStatus_total_duration, callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        ManagedLog.logIntent("NativeInterface", "onCallDisconnected()", intent);
        // The whole intent is logged right before sending, including the computed rates.
        sendIntent(intent);

        // Exit follows the send, as in the other callbacks.
        InteractionMonitoring.interactionExit("NativeInterface",
                InteractionMonitoring.InteractionSource.NATIVE);
    }


    /**
     * Sends the call hold state.
     *
     * @param callId identifier of the call
     * @param hold   true if the call is on hold, false if the call is off hold
     */
    static void onCallHold(int callId, boolean hold, int busyCallCountTotal, int busyCallCount,
                           int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                           int callStatusCount, int[] callStatus_call_id,
                           int[] callStatus_replaces, int[] callStatus_replaced_by,
                           int[] callStatus_conference_id, int[] callStatus_role,
                           int[] callStatus_account_id, int[] callStatus_state,
                           int[] callStatus_last_state, int[] callStatus_last_status,
                           int[] callStatus_media_status, int[] callStatus_media_dir,
                           int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                           int[] callStatus_filter_type, int[] callStatus_operation_type,
                           int[] callStatus_vibrate_behaviour,
                           int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                           int[] callStatus_disconnect_type,
                           long[] callStatus_call_start_time_millis,
                           long[] callStatus_connect_duration,
                           long[] callStatus_total_duration,
                           long[] callStatus_recording_duration,
                           boolean[] callStatus_outgoing, boolean[] callStatus_incoming,
                           boolean[] callStatus_isBusy,
                           boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                           boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                           boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                           boolean[] callStatus_isRecording,
                           boolean[] callStatus_wasRecorded,
                           boolean[] callStatus_isStreaming,
                           boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote,
                           boolean[] callStatus_wasConnectedToAnsweringMachine,
                           boolean[] callStatus_wasAutoDeclined,
                           String[] callStatus_id_sip,
                           String[] callStatus_state_text,
                           String[] callStatus_last_status_text,
                           String[] callStatus_calledNumber,
                           String[] callStatus_localInfo, String[] callStatus_localContact,
                           String[] callStatus_localPPreferredIdentity,
                           String[] callStatus_localPAssociatedUri,
                           String[] callStatus_localCalledPartyId,
                           String[] callStatus_remoteInfo,
                           String[] callStatus_remoteContact,
                           String[] callStatus_remotePAssertedIdentity,
                           String[] callStatus_recordingFileName,
                           String[] callStatus_callInfo,
                           String[] callStatus_alertInfo,
                           String[] callStatus_subject,
                           String[] callStatus_customData,
                           int[] callStatus_zrtpSecurityLevel,
                           int[] callStatus_zrtpSecureSince,
                           boolean[] callStatus_zrtpPluginIsActive,
                           boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                           String[] callStatus_zrtpPeerClientId,
                           String[] callStatus_zrtpShortAuthenticationString,
                           String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                           String[] callStatus_zrtpAuthName,
                           String[] callStatus_zrtpShortAuthenticationStringName,
                           String[] callStatus_zrtpPublicKeyExchangeName) {
        // Handles both hold and unhold; the boolean says which one.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call hold or unhold: callId: %d, hold: %b", callId, hold);
        ManagedLog.i("NativeInterface", String.format("onCallHold: call_id: %d, hold: %s", callId, (hold ? "true" : "false")));

        // Create new intent with given call id
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_HOLD);
        intent.putExtra("callId", callId);
        // isHold holds the new state, next to the per-call isHold array written below.
        intent.putExtra("isHold", hold);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        // Zero-filled VoIP rates, paired with the legacy array above.
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        // Closes the hold interaction after the broadcast.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * success appears only in the monitoring text. The intent carries no extras, so receivers
     * cannot read the outcome from it.
     */
    static void onCallHoldAllExceptComplete(boolean success) {
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call hold all except completed: success: %b", success);
        ManagedLog.i("NativeInterface", "[HOLD_ALL_EXCEPT] onCallHoldAllExceptComplete()");

        // Create new intent without extras
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE);

        // Send the intent
        sendIntent(intent);

        // Exit after an extras-free broadcast.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Used to notify the UI when a call was replaced with another
     *
     * @param callIdOld old call identifier
     * @param callIdNew new call identifier
     */
    static void onCallReplaced(int callIdOld, int callIdNew, int busyCallCountTotal,
                               int busyCallCount, int nextCallIdInSequence, int overallCallState, int vibrationBehavior,
                               int callStatusCount, int[] callStatus_call_id,
                               int[] callStatus_replaces, int[] callStatus_replaced_by,
                               int[] callStatus_conference_id, int[] callStatus_role,
                               int[] callStatus_account_id, int[] callStatus_state,
                               int[] callStatus_last_state, int[] callStatus_last_status,
                               int[] callStatus_media_status, int[] callStatus_media_dir,
                               int[] callStatus_conf_slot, int[] callStatus_privacy_type,
                               int[] callStatus_filter_type, int[] callStatus_operation_type,
                               int[] callStatus_vibrate_behaviour,
                               int[] callStatus_popup_behaviour, int[] callStatus_replace_type,
                               int[] callStatus_disconnect_type,
                               long[] callStatus_call_start_time_millis,
                               long[] callStatus_connect_duration,
                               long[] callStatus_total_duration,
                               long[] callStatus_recording_duration,
                               boolean[] callStatus_outgoing, boolean[] callStatus_incoming,
                               boolean[] callStatus_isBusy,
                               boolean[] callStatus_isRinging, boolean[] callStatus_isDialing,
                               boolean[] callStatus_isTalking, boolean[] callStatus_isHold,
                               boolean[] callStatus_remoteHold, boolean[] callStatus_localHold,
                               boolean[] callStatus_isRecording,
                               boolean[] callStatus_wasRecorded,
                               boolean[] callStatus_isStreaming,
                               boolean[] callStatus_muteLocal, boolean[] callStatus_muteRemote,
                               boolean[] callStatus_wasConnectedToAnsweringMachine,
                               boolean[] callStatus_wasAutoDeclined,
                               String[] callStatus_id_sip,
                               String[] callStatus_state_text,
                               String[] callStatus_last_status_text,
                               String[] callStatus_calledNumber,
                               String[] callStatus_localInfo, String[] callStatus_localContact,
                               String[] callStatus_localPPreferredIdentity,
                               String[] callStatus_localPAssociatedUri,
                               String[] callStatus_localCalledPartyId,
                               String[] callStatus_remoteInfo,
                               String[] callStatus_remoteContact,
                               String[] callStatus_remotePAssertedIdentity,
                               String[] callStatus_recordingFileName,
                               String[] callStatus_callInfo,
                               String[] callStatus_alertInfo,
                               String[] callStatus_subject,
                               String[] callStatus_customData,
                               int[] callStatus_zrtpSecurityLevel,
                               int[] callStatus_zrtpSecureSince,
                               boolean[] callStatus_zrtpPluginIsActive,
                               boolean[] callStatus_zrtpShortAuthenticationStringIsConfirmed,
                               String[] callStatus_zrtpPeerClientId,
                               String[] callStatus_zrtpShortAuthenticationString,
                               String[] callStatus_zrtpHashName, String[] callStatus_zrtpCipherName,
                               String[] callStatus_zrtpAuthName,
                               String[] callStatus_zrtpShortAuthenticationStringName,
                               String[] callStatus_zrtpPublicKeyExchangeName) {
        // Logs the old and new ids that identify the replacement.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE,
                "Call replaced: oldCallId: %d, newCallId: %d", callIdOld, callIdNew);
        ManagedLog.i("NativeInterface", String.format("onCallReplaced: call_id_old: %d, call_id_new: %d", callIdOld, callIdNew));

        // Create new intent with old and new call ids; callId carries the old one
        Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_CALL_REPLACED);
        // callId carries the old id, so receivers keyed on callId match the call being replaced;
        // callIdNew names its successor.
        intent.putExtra("callId", callIdOld);
        intent.putExtra("callIdOld", callIdOld);
        intent.putExtra("callIdNew", callIdNew);

        // Create rate arrays; they stay zero here
        float[] callStatus_legacyRate = new float[callStatusCount];
        // Zero-filled VoIP rates, paired with the legacy array above.
        float[] callStatus_voipRate = new float[callStatusCount];

        // Create profileIds array
        String[] callStatus_profileIds = createProfileIdArray(callStatusCount);

        // Write all call stats to the intent
        CallStatus.writeToIntent(intent,
                busyCallCountTotal, busyCallCount, nextCallIdInSequence,
                overallCallState, callStatusCount, callStatus_call_id,
                callStatus_conference_id, callStatus_role, callStatus_account_id,
                callStatus_state, callStatus_last_state, callStatus_last_status,
                callStatus_media_status, callStatus_media_dir, callStatus_conf_slot,
                callStatus_privacy_type, callStatus_filter_type, callStatus_operation_type,
                callStatus_replace_type, callStatus_disconnect_type,
                callStatus_call_start_time_millis,
                callStatus_connect_duration, callStatus_total_duration,
                callStatus_recording_duration,
                callStatus_legacyRate, callStatus_voipRate,
                callStatus_outgoing, callStatus_incoming, callStatus_isBusy,
                callStatus_isRinging, callStatus_isDialing, callStatus_isTalking,
                callStatus_isHold, callStatus_remoteHold, callStatus_localHold,
                callStatus_isRecording, callStatus_wasRecorded, callStatus_isStreaming,
                callStatus_muteLocal, callStatus_muteRemote, callStatus_wasConnectedToAnsweringMachine,
                callStatus_wasAutoDeclined,
                callStatus_id_sip, callStatus_state_text,
                callStatus_last_status_text, callStatus_profileIds,
                callStatus_calledNumber,
                callStatus_localInfo, callStatus_localContact,
                callStatus_localPPreferredIdentity, callStatus_localPAssociatedUri,
                callStatus_localCalledPartyId,
                callStatus_remoteInfo, callStatus_remoteContact,
                callStatus_remotePAssertedIdentity,
                callStatus_recordingFileName, callStatus_customData,
                callStatus_zrtpSecurityLevel, callStatus_zrtpSecureSince,
                callStatus_zrtpPluginIsActive,
                callStatus_zrtpShortAuthenticationStringIsConfirmed,
                callStatus_zrtpPeerClientId,
                callStatus_zrtpShortAuthenticationString,
                callStatus_zrtpHashName, callStatus_zrtpCipherName,
                callStatus_zrtpAuthName, callStatus_zrtpShortAuthenticationStringName,
                callStatus_zrtpPublicKeyExchangeName);

        // Send the intent
        sendIntent(intent);

        // Exit after the replaced event is sent.
        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }


	// *******************************************************
	// region call states
	
	static void onCallWasConnectedToAnsweringMachine(final int event_call_id, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                                     final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                                     final int p_number_of_available_call_slots,
                                                     final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                                     final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                                     final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                                     final int[] p_VibrationBehaviour, final int[] p_PopupBehaviour,
                                                     final int[] p_ReplaceType, final int[] p_DisconnectType,
                                                     final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                                     final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_WasConnectedToAnsweringMaschine, final boolean[] p_WasAutoDeclined,
                                                     final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                                     final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId,
                                                     final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                                     final String[] p_RecordingFileName,
                                                     final String[] p_CallInfo, final String[] p_AlertInfo,
                                                     final String[] p_Subject, final String[] p_CustomData,
                                                     final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                                     final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		// Reports that a call went to the answering machine and attaches the full snapshot.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call was connected to answering machine: callId: %d", event_call_id);

		ManagedLog.i("NativeInterface", String.format("onCallWasConnectedToAnsweringMachine: call_id: %d", event_call_id));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE);
        // The event's call id, separate from the per-call arrays.
        i.putExtra("callId", event_call_id);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		// The slot count sizes the profile id array just as it sizes the rate arrays.
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

        // The slot count is passed as writeToIntent's call count, so all synthesized arrays match
        // the native arrays in length.
        CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
                p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
                p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
                p_MediaStatus, p_MediaDirection,
                p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
                p_ReplaceType, p_DisconnectType,
                p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
                p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
                p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_WasConnectedToAnsweringMaschine, p_WasAutoDeclined,
                p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
                p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
                p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
                p_RecordingFileName,
                p_CustomData,
                p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
                p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		// Sent through sendIntent, so it is independent of the context field.
		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	static void onCallWasConnectedToAnnounce(final int event_call_id, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                             final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                             final int p_number_of_available_call_slots,
                                             final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                             final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                             final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                             final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
                                             final int[] p_ReplaceType, final int[] p_DisconnectType,
                                             final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                             final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_WasConnectedToAnsweringMaschine, final boolean[] p_WasAutoDeclined,
                                             final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                             final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId,
                                             final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                             final String[] p_RecordingFileName,
                                             final String[] p_CallInfo, final String[] p_AlertInfo,
                                             final String[] p_Subject, final String[] p_CustomData,
                                             final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                             final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		// Announcement counterpart of the answering-machine event, with the same snapshot packing.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call was connected to announce: callId: %d", event_call_id);

		ManagedLog.i("NativeInterface", String.format("onCallWasConnectedToAnnounce: call_id: %d", event_call_id));

        Intent i = new ServiceEventIntent(EventType.EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE);
        // Same callId extra as the answering-machine event.
        i.putExtra("callId", event_call_id);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
        final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
        final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		// One current profile id per slot.
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		// Same argument order as the answering-machine call above.
		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls, next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
                p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
                p_MediaStatus, p_MediaDirection,
                p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
                p_ReplaceType, p_DisconnectType,
                p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
                p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
                p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_WasConnectedToAnsweringMaschine, p_WasAutoDeclined,
                p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
                p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
                p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
                p_RecordingFileName,
                p_CustomData,
                p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
                p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************
	// region conference states
	
	static void onConferenceRecording(final int conference_id, final boolean recording, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
                                      final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
                                      final int p_number_of_available_call_slots,
                                      final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
                                      final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
                                      final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
                                      final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
                                      final int[] p_ReplaceType, final int[] p_DisconnectType,
                                      final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
                                      final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_wasConnectedToAnsweringMachine, final boolean[] p_WasAutoDeclined,
                                      final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
                                      final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId, final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
                                      final String[] p_RecordingFileName,
                                      final String[] p_CallInfo, final String[] p_AlertInfo,
                                      final String[] p_Subject, final String[] p_CustomData,
                                      final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
                                      final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		// Conference recording state change. The intent names the conference rather than a call.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Conference recording: conferenceId: %d, isRecording: %b", conference_id, recording);

		ManagedLog.i("NativeInterface", String.format("onConferenceRecording: conferenceId: %d, isRecording: %b", conference_id, recording));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CONFERENCE_RECORDING);
		// conferenceId and isRecording take the place of callId for this event.
		i.putExtra("conferenceId", conference_id);
		i.putExtra("isRecording", recording);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		// Rates and profile ids are built here because the conference event does not report them.
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
				p_MediaStatus, p_MediaDirection,
				p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
				p_ReplaceType, p_DisconnectType,
				p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
				p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
				p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_wasConnectedToAnsweringMachine, p_WasAutoDeclined,
				p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
				p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
				p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
				p_RecordingFileName,
				p_CustomData,
				p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
				p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		// Sent like the other call-state snapshots.
		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);}

	/**
	 * Streaming counterpart of onConferenceRecording, with conferenceId and isStreaming extras.
	 */
	static void onConferenceStreaming(final int conference_id, final boolean streaming, final int p_total_number_of_busy_calls, final int p_total_number_of_busy_calls_without_filtered_calls,
									  final int next_call_id_in_sequence, final int overall_call_state, final int overall_vibration_behaviour,
									  final int p_number_of_available_call_slots,
									  final int[] p_CallId, final int[] p_Replaces, final int[] p_ReplacedBy,
									  final int[] p_ConferenceId, final int[] p_Role, final int[] p_AccountId, final int[] p_State, final int[] p_LastCallState, final int[] p_LastStatusCode,
									  final int[] p_MediaStatus, final int[] p_MediaDirection, final int[] p_ConferenceSlot, final int[] p_PrivacyType, final int[] p_FilterType, final int[] p_OperationType,
									  final int[] p_vibration_behaviour, final int[] p_PopupBehaviour,
									  final int[] p_ReplaceType, final int[] p_DisconnectType,
									  final long[] p_CallStartedTimestamp, final long[] p_ConnectDuration, final long[] p_TotalDuration, final long[] p_RecordingDuration,
									  final boolean[] p_IsOutgoing, final boolean[] p_IsIncoming, final boolean[] p_IsBusy, final boolean[] p_IsRinging, final boolean[] p_IsDialing, final boolean[] p_IsTalking, final boolean[] p_IsHold, final boolean[] p_IsRemoteHold, final boolean[] p_IsLocalHold, final boolean[] p_IsRecording, final boolean[] p_WasRecorded, final boolean[] p_IsStreaming, final boolean[] p_IsMute, final boolean[] p_IsSilent, final boolean[] p_wasConnectedToAnsweringMachine, final boolean[] p_WasAutoDeclined,
									  final String[] p_SipCallId, final String[] p_StateText, final String[] p_StatusText, final String[] p_DialedNumber,
									  final String[] p_LocalInfo, final String[] p_LocalContact, final String[] p_LocalPPreferredIdentity, final String[] p_LocalPAssociatedUri, final String[] p_LocalPCalledPartyId, final String[] p_RemoteInfo, final String[] p_RemoteContact, final String[] p_RemotePAssertedIdentity,
									  final String[] p_RecordingFileName,
									  final String[] p_CallInfo, final String[] p_AlertInfo,
									  final String[] p_Subject, final String[] p_CustomData,
									  final int[] p_ZrtpSecurityLevel, final int[] p_ZrtpSecureSince, final boolean[] p_ZrtpPluginIsActive, final boolean[] p_ZrtpShortAuthenticationStringIsConfirmed,
									  final String[] p_ZrtpPeerClientId, final String[] p_ZrtpShortAuthenticationString, final String[] p_ZrtpHashName, final String[] p_ZrtpCipherName, final String[] p_ZrtpAuthName, final String[] p_ZrtpShortAuthenticationStringName, final String[] p_ZrtpPublicKeyExchangeName)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Conference streaming: conferenceId: %d, isStreaming: %b", conference_id, streaming);

		ManagedLog.i("NativeInterface", String.format("onConferenceStreaming: conferenceId: %d, isStreaming: %b", conference_id, streaming));

		Intent i = new ServiceEventIntent(EventType.EVENT_ON_CONFERENCE_STREAMING);
		i.putExtra("conferenceId", conference_id);
		// isStreaming carries the new state.
		i.putExtra("isStreaming", streaming);

		// The native callback reports no call rates, so zeroed arrays of the call count are passed on.
		final float[] p_RxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		final float[] p_TxInboundKiloBitsPerSecond = new float[p_number_of_available_call_slots];
		// One profile id per slot, as in the other snapshots.
		final String[] p_ProfileId = createProfileIdArray(p_number_of_available_call_slots);

		CallStatus.writeToIntent(i, p_total_number_of_busy_calls, p_total_number_of_busy_calls_without_filtered_calls,
				next_call_id_in_sequence, overall_call_state,
				p_number_of_available_call_slots,
				p_CallId, p_ConferenceId,
				p_Role, p_AccountId, p_State, p_LastCallState, p_LastStatusCode,
				p_MediaStatus, p_MediaDirection,
				p_ConferenceSlot, p_PrivacyType, p_FilterType, p_OperationType,
				p_ReplaceType, p_DisconnectType,
				p_CallStartedTimestamp, p_ConnectDuration, p_TotalDuration, p_RecordingDuration,
				p_RxInboundKiloBitsPerSecond, p_TxInboundKiloBitsPerSecond,
				p_IsOutgoing, p_IsIncoming, p_IsBusy, p_IsRinging, p_IsDialing, p_IsTalking, p_IsHold, p_IsRemoteHold, p_IsLocalHold, p_IsRecording, p_WasRecorded, p_IsStreaming, p_IsMute, p_IsSilent, p_wasConnectedToAnsweringMachine, p_WasAutoDeclined,
				p_SipCallId, p_StateText, p_StatusText, p_ProfileId, p_DialedNumber,
				p_LocalInfo, p_LocalContact, p_LocalPPreferredIdentity, p_LocalPAssociatedUri, p_LocalPCalledPartyId,
				p_RemoteInfo, p_RemoteContact, p_RemotePAssertedIdentity,
				p_RecordingFileName,
				p_CustomData,
				p_ZrtpSecurityLevel, p_ZrtpSecureSince, p_ZrtpPluginIsActive, p_ZrtpShortAuthenticationStringIsConfirmed,
				p_ZrtpPeerClientId, p_ZrtpShortAuthenticationString, p_ZrtpHashName, p_ZrtpCipherName, p_ZrtpAuthName, p_ZrtpShortAuthenticationStringName, p_ZrtpPublicKeyExchangeName);

		// Sent through sendIntent, like the recording event.
		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************
	// region commands
	
	static void onCallAcceptWithResponseCodeOkResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		// Reports the outcome of accepting a call with the common five result extras plus callId.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call accept with response code ok result: callId: %d, message: %s", call_id, statusMessage);

		// This log prints the numeric statusCode rather than the message.
		ManagedLog.i("NativeInterface", String.format("onCallAcceptWithResponseCodeOkResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}
	
	/**
	 * Busy rejection result, with the same extras as the accept result.
	 */
	static void onCallRejectWithResponseCodeBusyResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call reject with response code busy result: callId: %d, message: %s", call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallRejectWithResponseCodeBusyResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Decline rejection result, shaped like the busy one.
	 */
	static void onCallRejectWithResponseCodeDeclineResult(final String reference_identifier, final int statusCode, final String statusMessage, final String userMessage, final String fullMessage, final int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call reject with response code decline result: callId: %d, message: %s", call_id, statusMessage);

		ManagedLog.i("NativeInterface", String.format("onCallRejectWithResponseCodeDeclineResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, statusCode));

		Intent i = new ServiceEventIntent(EventType.EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT);
        i.putExtra("callId", call_id);
		i.putExtra("statusCode", statusCode);
		i.putExtra("statusMessage", statusMessage);
		i.putExtra("userMessage", userMessage);
		i.putExtra("fullMessage", fullMessage);
		i.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(i);

		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	// endregion
	// *******************************************************


	// ###### CALL RELATED ######

	static void onCallIgnoreResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		// Its parameter names differ from the other result callbacks. result becomes statusCode,
		// result_description statusMessage, fullDescription userMessage and detailedDescription
		// fullMessage.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call ignore result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallIgnoreResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_IGNORE_RESULT);
		eventIntent.putExtra("callId", call_id);
		// The mapping onto the common keys lets receivers handle all result events the same way.
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same parameter mapping as onCallIgnoreResult, for a custom response code.
	 */
	static void onCallAnswerWithResponseCodeCustomResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call answer with custom response code result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallAnswerWithResponseCodeCustomResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Answering-machine connect result, with the same mapping of result fields.
	 */
	static void onCallConnectToAnsweringMachineResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to answering machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToAnsweringMachineResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Announce connect result, with the same mapping of result fields.
	 */
	static void onCallConnectToAnnounceResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to announce result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToAnnounceResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Operator connect result, with the same mapping of result fields.
	 */
	static void onCallConnectToOperatorResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to operator machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToOperatorResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Script connect result, with the same mapping of result fields.
	 */
	static void onCallConnectToScriptResult(String reference_identifier, int result, String result_description, String fullDescription, String detailedDescription, int call_id)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Call connect to script machine result: callId: %d, message: %s", call_id, result_description);

		ManagedLog.i("NativeInterface", String.format("onCallConnectToScriptResult: reference_identifier %s, call_id: %d, result %d", reference_identifier, call_id, result));

		Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT);
		eventIntent.putExtra("callId", call_id);
		eventIntent.putExtra("statusCode", result);
		eventIntent.putExtra("statusMessage", result_description);
		eventIntent.putExtra("userMessage", fullDescription);
		eventIntent.putExtra("fullMessage", detailedDescription);
		eventIntent.putExtra("referenceIdentifier", reference_identifier);

		sendIntent(eventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * The slot is stored under parkSlotId instead of a call id. code, message, fullDescription and
	 * detailedDescription map onto the common status keys.
	 */
	static void onParkSlotParkResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park call result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotParkResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		Intent parkResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_PARK_RESULT);
		parkResultIntent.putExtra("parkSlotId", currentParkSlot);
		parkResultIntent.putExtra("statusCode", code);
		parkResultIntent.putExtra("statusMessage", message);
		parkResultIntent.putExtra("userMessage", fullDescription);
		parkResultIntent.putExtra("fullMessage", detailedDescription);
		parkResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(parkResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * callId appears only in the log; the intent is keyed by parkSlotId like the park result.
	 */
	static void onParkSlotUnparkResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot, int callId)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Unpark result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotUnparkResult: referenceIdentifier %s, slotId: %s, callId: %d, result %d", referenceIdentifier, currentParkSlot, callId, code));

		Intent parkResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_UNPARK_RESULT);
		parkResultIntent.putExtra("parkSlotId", currentParkSlot);
		parkResultIntent.putExtra("statusCode", code);
		parkResultIntent.putExtra("statusMessage", message);
		parkResultIntent.putExtra("userMessage", fullDescription);
		parkResultIntent.putExtra("fullMessage", detailedDescription);
		parkResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(parkResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Start-monitoring outcome for one slot, with the same keys as the park result.
	 */
	static void onParkSlotStartMonitoringResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot start monitoring result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotStartMonitoringSlotResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		Intent monitoringResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_START_MONITORING_RESULT);
		monitoringResultIntent.putExtra("parkSlotId", currentParkSlot);
		monitoringResultIntent.putExtra("statusCode", code);
		monitoringResultIntent.putExtra("statusMessage", message);
		monitoringResultIntent.putExtra("userMessage", fullDescription);
		monitoringResultIntent.putExtra("fullMessage", detailedDescription);
		monitoringResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(monitoringResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Stop-monitoring outcome, shaped like the start result.
	 */
	static void onParkSlotStopMonitoringResult(String referenceIdentifier, int code, String message, String fullDescription, String detailedDescription, String currentParkSlot)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot stop monitoring result: slotId: %s, message: %s", currentParkSlot, message);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotStopMonitoringSlotResult: referenceIdentifier %s, slotId: %s, result %d", referenceIdentifier, currentParkSlot, code));

		Intent monitoringResultIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_PARK_SLOT_STOP_MONITORING_RESULT);
		monitoringResultIntent.putExtra("parkSlotId", currentParkSlot);
		monitoringResultIntent.putExtra("statusCode", code);
		monitoringResultIntent.putExtra("statusMessage", message);
		monitoringResultIntent.putExtra("userMessage", fullDescription);
		monitoringResultIntent.putExtra("fullMessage", detailedDescription);
		monitoringResultIntent.putExtra("referenceIdentifier", referenceIdentifier);

		sendIntent(monitoringResultIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Public callback. The slot goes under parkSlotId, and the per-extension arrays go to
	 * SipParkStatus.writeToIntent together with extensionCount.
	 */
	public static void onParkSlotMonitoringStarted(String currentParkSlot, int extensionCount, String slotIds[], int status[], String extensions[])
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot monitoring started: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnSlotMonitoringStarted: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STARTED);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		// slotIds, status and extensions are parallel arrays of extensionCount entries, written in
		// that order.
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Same packing as the monitoring-started event, sent as the stopped event.
	 */
	public static void onParkSlotMonitoringStopped(String currentParkSlot, int extensionCount, String[] slotIds, int[] status, String[] extensions)
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park slot monitoring stopped: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnParkSlotMonitoringStopped: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_SLOT_MONITORING_STOPPED);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Periodic status with the same park arrays as the start and stop events.
	 */
	public static void onParkStatusUpdate(String currentParkSlot, int extensionCount, String[] slotIds, int[] status, String extensions[])
	{
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "Park status update: slotId: %s", currentParkSlot);

		ManagedLog.i("NativeInterface", String.format("OnParkStatusUpdate: slotId: %s", currentParkSlot));

		Intent slotStatusUpdateIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_PARK_STATUS_UPDATE);
		slotStatusUpdateIntent.putExtra("parkSlotId", currentParkSlot);
		SipParkStatus.writeToIntent(slotStatusUpdateIntent, extensionCount, slotIds, status, extensions);

		sendIntent(slotStatusUpdateIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}

	/**
	 * Carries a ZRTP protocol event code for one call together with the full call snapshot.
	 */
	static void onZrtpProtocolEvent(

		int callId,
		int zrtpProtocolEvent,

		int totalBusyCallCount,
		int busyCallCountWithoutFilteredCalls, // the total busy call count without filtered calls
		int nextCallIdInSequence,
		int overallCallState,
		int overallVibrationBehavior,

		int callCount,

		int[] callIds,

		int[] replaces,
		int[] replacedBy,
		int[] conferenceIds,

		int[] role,
		int[] accountId,
		int[] state,
		int[] lastState,
		int[] lastStatus,

		int[] mediaStatus,
		int[] mediaDirection,

		int[] conferenceSlot,

		int[] privacyType,
		int[] filterType,
		int[] operationType,

		int[] vibrationBehavior,
		int[] popupBehavior,

		int[] replaceType,
		int[] disconnectType,

		long[] callStartedTimestamp,
		long[] connectDuration,
		long[] totalDuration,
		long[] recordingDuration,

		boolean[] isOutgoing,
		boolean[] isIncoming,
		boolean[] isBusy,
		boolean[] isRinging,
		boolean[] isDialing,
		boolean[] isTalking,
		boolean[] isHold,
		boolean[] isRemoteHold,
		boolean[] isLocalHold,
		boolean[] isRecording,
		boolean[] wasRecorded,
		boolean[] isStreaming,
		boolean[] isMute,
		boolean[] isSilent,
		boolean[] wasConnectedToAnsweringMachine,
		boolean[] wasAutoDeclined,

		String[] sipCallId,

		String[] stateText,
		String[] lastStatusText,

		String[] dialedNumber,
		String[] localInfo,
		String[] localContact,
		String[] localPPreferredIdentity,
		String[] localPAssociatedUri,
		String[] localPCalledPartyId,
		String[] remoteInfo,
		String[] remoteContact,
		String[] remotePAssertedIdentity,
		String[] recordingFileName,

		String[] callInfo,
		String[] alertInfo,
		String[] subject,

		String[] customData,

		int[] zrtpSecurityLevel,
		int[] zrtpSecureSince,
		boolean[] zrtpPluginIsActive,
		boolean[] zrtpShortAuthenticationStringIsConfirmed,
		String[] zrtpPeerClientId,
		String[] zrtpShortAuthenticationString,
		String[] zrtpHashName,
		String[] zrtpCipherName,
		String[] zrtpAuthName,
		String[] zrtpShortAuthenticationStringName,
		String[] zrtpPublicKeyExchangeName
	)
	{
		// fromInt is used only to name the event in the text; the intent stores the raw int.
		InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "ZRTP protocol event: callId: %d, event: %s", callId, ZrtpInfoProvider.ZrtpProtocolEvent.fromInt(zrtpProtocolEvent));
		ManagedLog.i("NativeInterface", String.format("onZrtpProtocolEvent: call_id: %d, zrtpProtocolEvent: %s", callId, ZrtpInfoProvider.ZrtpProtocolEvent.fromInt(zrtpProtocolEvent)));

		Intent zrtpProtocolEventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ZRTP_PROTOCOL_EVENT);
		zrtpProtocolEventIntent.putExtra("callId", callId);
		// The raw native event int goes under zrtpProtocolEvent, so receivers convert it
		// themselves.
		zrtpProtocolEventIntent.putExtra("zrtpProtocolEvent", zrtpProtocolEvent);

		// call rates and profile ids are not delivered by the native side here, so empty arrays are passed on
		float[] callRateLegacy = new float[callCount];
		float[] callRateVoip = new float[callCount];
		// One current profile id per call.
		String[] profileId = createProfileIdArray(callCount);

		// Uses the same writeToIntent order as the other snapshots; the rate arrays stay zero.
		CallStatus.writeToIntent(zrtpProtocolEventIntent,
			totalBusyCallCount, busyCallCountWithoutFilteredCalls, nextCallIdInSequence, overallCallState,
			callCount, callIds, conferenceIds, role, accountId, state, lastState, lastStatus, mediaStatus, mediaDirection, conferenceSlot, privacyType, filterType, operationType, replaceType, disconnectType,
			callStartedTimestamp, connectDuration, totalDuration, recordingDuration, callRateLegacy, callRateVoip,
			isOutgoing, isIncoming, isBusy, isRinging, isDialing, isTalking, isHold, isRemoteHold, isLocalHold, isRecording, wasRecorded, isStreaming, isMute, isSilent,
			wasConnectedToAnsweringMachine, wasAutoDeclined, sipCallId, stateText, lastStatusText,
			profileId,
			dialedNumber, localInfo, localContact, localPPreferredIdentity, localPAssociatedUri, localPCalledPartyId, remoteInfo, remoteContact,
			remotePAssertedIdentity, recordingFileName, customData, zrtpSecurityLevel, zrtpSecureSince, zrtpPluginIsActive, zrtpShortAuthenticationStringIsConfirmed,
			zrtpPeerClientId, zrtpShortAuthenticationString, zrtpHashName, zrtpCipherName, zrtpAuthName, zrtpShortAuthenticationStringName, zrtpPublicKeyExchangeName);

		// Sent through sendIntent, independent of the context field.
		sendIntent(zrtpProtocolEventIntent);
		InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
	}


    // --- Events ---

    // Called from native code when a ZRTP security event occurs.
    static void onZrtpSecurityEvent(
            int call_id,
            int event_int,
            int perf_total_busy_call_count,
            int perf_busy_call_count_without_filtered_calls,
            int next_call_id,
            int state_overall,
            int call_overall_vibration_behavior,
            int call_count,
            int[] call_id_array,
            int[] replaces_call_id_array,
            int[] replaced_by_call_id_array,
            int[] conf_id_array,
            int[] role_array,
            int[] acc_id_array,
            int[] state_int_array,
            int[] last_state_int_array,
            int[] last_status_code_int_array,
            int[] media_status_int_array,
            int[] media_dir_int_array,
            int[] conf_slot_int_array,
            int[] privacy_type_int_array,
            int[] filter_type_int_array,
            int[] operation_type_int_array,
            int[] vibration_behavior_int_array,
            int[] popup_behavior_int_array,
            int[] replace_type_int_array,
            int[] disconnect_type_int_array,
            long[] call_started_timestamp_long_array,
            long[] connect_duration_long_array,
            long[] total_duration_long_array,
            long[] recording_duration_long_array,
            boolean[] is_outgoing_bool_array,
            boolean[] is_incoming_bool_array,
            boolean[] is_busy_bool_array,
            boolean[] is_ringing_bool_array,
            boolean[] is_dialing_bool_array,
            boolean[] is_talking_bool_array,
            boolean[] is_hold_bool_array,
            boolean[] is_hold_by_remote_bool_array,
            boolean[] is_hold_by_local_bool_array,
            boolean[] is_recording_bool_array,
            boolean[] was_recorded_bool_array,
            boolean[] is_streaming_bool_array,
            boolean[] is_mute_bool_array,
            boolean[] is_silent_bool_array,
            boolean[] was_connected_to_answering_machine_bool_array,
            boolean[] was_auto_declined_bool_array,
            String[] sip_call_id_string_array,
            String[] state_text_string_array,
            String[] last_status_text_string_array,
            String[] dialed_number_string_array,
            String[] local_info_string_array,
            String[] local_contact_string_array,
            String[] local_p_preferred_identity_string_array,
            String[] local_p_associated_uri_string_array,
            String[] local_p_called_party_id_string_array,
            String[] remote_info_string_array,
            String[] remote_contact_string_array,
            String[] remote_p_asserted_identity_string_array,
            String[] recording_file_name_string_array,
            String[] call_info_string_array,
            String[] alert_info_string_array,
            String[] subject_string_array,
            String[] custom_data_string_array,
            int[] security_level,
            int[] time_stamp,
            boolean[] plugin_status,
            boolean[] is_sas_confirmed,
            String[] peer_client_id,
            String[] sas,
            String[] hash_algo_name,
            String[] cipher_algo_name,
            String[] auth_algo_name,
            String[] sas_algo_name,
            String[] pk_algo_name) {

        // Mark the entry of the native call context for interaction monitoring.
        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "ZRTP security event: callId: %d, event: %s", call_id, ZrtpInfoProvider.ZrtpSecurityEvent.fromInt(event_int));

        // The enum name is used only in the log line.
        ManagedLog.i("NativeInterface", String.format("onZrtpSecurityEvent: call_id: %d, zrtpSecurityEvent: %s", call_id, ZrtpInfoProvider.ZrtpSecurityEvent.fromInt(event_int)));

        // Prepare an event intent of the matching type.
        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ZRTP_SECURITY_EVENT);

        // Add ZRTP info from the method's parameter list.
        intent.putExtra("callId", call_id);
        // Like the protocol event, the raw int is stored under zrtpSecurityEvent.
        intent.putExtra("zrtpSecurityEvent", event_int);

        // Call rates and profile IDs are not passed from native code but are still required by CallStatus.writeToIntent(...).
        final float[] call_rate_legacy_float_array = new float[call_count];
        // Zero-filled VoIP rates, paired with the legacy array above.
        final float[] call_rate_voip_float_array = new float[call_count];
        // The profile ids come from settings at event time.
        final String[] profile_id_string_array = createProfileIdArray(call_count);

        // Add the common set of data about the current call states to the intent.
        CallStatus.writeToIntent(
                intent,
                perf_total_busy_call_count,
                perf_busy_call_count_without_filtered_calls,
                next_call_id,
                state_overall,
                call_count,
                call_id_array,
                conf_id_array,
                role_array,
                acc_id_array,
                state_int_array,
                last_state_int_array,
                last_status_code_int_array,
                media_status_int_array,
                media_dir_int_array,
                conf_slot_int_array,
                privacy_type_int_array,
                filter_type_int_array,
                operation_type_int_array,
                replace_type_int_array,
                disconnect_type_int_array,
                call_started_timestamp_long_array,
                connect_duration_long_array,
                total_duration_long_array,
                recording_duration_long_array,
                /* not transferred */ call_rate_legacy_float_array,
                /* not transferred */ call_rate_voip_float_array,
                is_outgoing_bool_array,
                is_incoming_bool_array,
                is_busy_bool_array,
                is_ringing_bool_array,
                is_dialing_bool_array,
                is_talking_bool_array,
                is_hold_bool_array,
                is_hold_by_remote_bool_array,
                is_hold_by_local_bool_array,
                is_recording_bool_array,
                was_recorded_bool_array,
                is_streaming_bool_array,
                is_mute_bool_array,
                is_silent_bool_array,
                was_connected_to_answering_machine_bool_array,
                was_auto_declined_bool_array,
                sip_call_id_string_array,
                state_text_string_array,
                last_status_text_string_array,
                /* not transferred */ profile_id_string_array,
                dialed_number_string_array,
                local_info_string_array,
                local_contact_string_array,
                local_p_preferred_identity_string_array,
                local_p_associated_uri_string_array,
                local_p_called_party_id_string_array,
                remote_info_string_array,
                remote_contact_string_array,
                remote_p_asserted_identity_string_array,
                recording_file_name_string_array,
                custom_data_string_array,
                security_level,
                time_stamp,
                plugin_status,
                is_sas_confirmed,
                peer_client_id,
                sas,
                hash_algo_name,
                cipher_algo_name,
                auth_algo_name,
                sas_algo_name,
                pk_algo_name);

        // Sent like the other snapshots.
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The broadcasting volume result. The three native strings map to statusMessage, userMessage
     * and fullMessage in that order.
     */
    static void onSoundSetAndApplyVolumeResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundSetAndApplyVolumeResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        // Unlike onSetAndApplyVolumeResult, this variant does send an intent.
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Same mapping of the result strings as the volume result, plus the file name under fileName.
     */
    static void onSoundStartRecordingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartRecordingWaveFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        // The file name lets the receiver tell which recording the result belongs to.
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Stop result with the common extras only.
     */
    static void onSoundStopRecordingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopRecordingWaveFileResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Playing counterpart of the recording-start result, with fileName.
     */
    static void onSoundStartPlayingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartPlayingWaveFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Stop-playing result with the common extras only.
     */
    static void onSoundStopPlayingWaveFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopPlayingWaveFileResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The ringtone name arrives as file_name and is stored under fileName.
     */
    static void onSoundStartPlayingRingtoneResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStartPlayingRingtoneResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * Stop-ringtone result without a file name.
     */
    static void onSoundStopPlayingRingtoneResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundStopPlayingRingtoneResult: referenceIdentifier: %s, message: %s", reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    /**
     * The conversion result carries the file name, like the playing and recording starts.
     */
    static void onSoundConvertWaveFileToOggFileResult(String reference_identifier, int status_int, String status_string_without_code, String status_message, String status_string, String file_name) {

        InteractionMonitoring.interactionEntry("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE, "onSoundConvertWaveFileToOggFileResult: fileName: %s, referenceIdentifier: %s, message: %s", file_name, reference_identifier, status_string_without_code);

        final Intent intent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_SOUND_CONVERT_WAVE_FILE_TO_OGG_FILE_RESULT);
        intent.putExtra("referenceIdentifier", reference_identifier);
        intent.putExtra("statusCode", status_int);
        intent.putExtra("statusMessage", status_string_without_code);
        intent.putExtra("userMessage", status_message);
        intent.putExtra("fullMessage", status_string);
        intent.putExtra("fileName", file_name);
        sendIntent(intent);

        InteractionMonitoring.interactionExit("NativeInterface", InteractionMonitoring.InteractionSource.NATIVE);
    }

    // Broadcasts an event intent to the service library event handler.
    private static void sendIntent(final Intent intent) {

        // Get the application context.
        final Context app_context = ApplicationBase.getContext();
        // Without an application context the event is logged as a warning and dropped; nothing is
        // queued for later.
        if (app_context == null) {
            ManagedLog.w("NativeInterface", "sendIntent() Application context is null.");
        } else {
            // The action string is logged before the component is set.
            ManagedLog.e("NativeInterface", "Sending message to ServiceLibraryEventHandler (%s)", String.valueOf(intent.getAction()));

            // Create a component name based on the package name and the event handler class name.
            final ComponentName component_name = new ComponentName(
                    app_context.getPackageName(),
                    ApplicationBase.getServiceLibraryEventHandlerClassName());

            // Address the intent explicitly to the event handler.
            intent.setComponent(component_name);

            // Finally, send the intent to the receiver.
            app_context.sendBroadcast(intent);
        }
    }

    // --- Calling rules ---

    private static native int nativeCallingRulesClearIncomingCallingRules();

    /**
     * Calling-rule natives return an int code, and the wrappers pass it through unchanged.
     */
    private static native int nativeCallingRulesDump();

    /**
     * Receives the incoming-suffix wrapper's expression and token in that order.
     */
    private static native int nativeCallingRulesSetAppendSuffixRuleForIncoming(
            String lookupCallerPattern_param,
            String suffix_param);

    /**
     * Receives the incoming-prefix wrapper's expression and token in that order.
     */
    private static native int nativeCallingRulesSetPrependPrefixRuleForIncoming(
            String lookupCallerPattern_param,
            String prefix_param);

    /**
     * Receives the expression, the ringtone, then the three behavior ints from the phone-number
     * rule wrapper.
     */
    private static native int nativeCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
            String destinationNumberExpression_param,
            String sourceNumberPattern_param,
            int ringingBehavior_param,
            int vibrationBehavior_param,
            int popupBehavior_param);

    /**
     * Six arguments from the SIP-header wrapper: header name, expression, ringtone, then ringing,
     * vibration and popup ints.
     */
    private static native int nativeCallingRulesSetRingingBehaviorBasedOnSipHeaderForExpression(
            String destinationNumberExpression_param,
            String headerName_param,
            String headerValue_param,
            int ringingBehavior_param,
            int vibrationBehavior_param,
            int popupBehavior_param);

    /**
     * The wrapper puts the mode's toInt value in the int slot and executeOnRingingTimeout in the
     * boolean slot.
     */
    private static native int nativeCallingRulesSetAutoAnswerForExpression(
            String destinationNumberExpression_param,
            int autoAnswerRingDuration_param,
            boolean hideIncomingCall_param);

    /**
     * Receives the outgoing-suffix wrapper's expression and token.
     */
    private static native int nativeCallingRulesSetAppendSuffixRuleForOutgoing(
            String destinationNumberExpression_param,
            String suffix_param);

    /**
     * Receives the outgoing-prefix wrapper's expression and token.
     */
    private static native int nativeCallingRulesSetPrependPrefixRuleForOutgoing(
            String destinationNumberExpression_param,
            String prefix_param);

    /**
     * Three strings from the incoming replace wrapper: expression, search token, replace token.
     */
    private static native int nativeCallingRulesSetReplaceStringRuleForIncoming(
            String destinationNumberExpression_param,
            String lookupCallerPattern_param,
            String replacementString_param);

    /**
     * Three strings from the outgoing replace wrapper, in the same order.
     */
    private static native int nativeCallingRulesSetReplaceStringRuleForOutgoing(
            String destinationNumberExpression_param,
            String lookupCallerPattern_param,
            String replacementString_param);

    /**
     * Three strings from the incoming first-occurrence wrapper.
     */
    private static native int nativeCallingRulesSetReplaceFirstStringRuleForIncoming(
            String lookupCallerPattern_param,
            String firstOccurrenceMask_param,
            String replacementString_param);

    /**
     * Three strings from the outgoing first-occurrence wrapper.
     */
    private static native int nativeCallingRulesSetReplaceFirstStringRuleForOutgoing(
            String destinationNumberExpression_param,
            String firstOccurrenceMask_param,
            String replacementString_param);

    /**
     * Receives the XML text unchanged.
     */
    private static native int nativeCallingRulesInitWithXml(String xml_param);

    // --- SIP manager ---

    private static native int nativeSipManagerAccountAdd(String name_param,
            String sip_user_name_param,
            String sip_password_param,
            String sip_domain_param,
            String sip_outbound_proxy_param,
            String stun_server_param,
            String sip_device_name_param,
            String srtp_method_param,
            String presence_server_param,
            String subscription_message_param,
            String keep_alive_message_param,
            String expiry_period_param,
            String voicemail_param,
            String voicemail_number_param,
            boolean is_presence_subscription_active_param,
            int polling_rate_param,
            boolean keep_alive_message_param_1,
            int expiry_param,
            int verify_timeout_param,
            int verify_polling_rate_param,
            int retry_after_failure_time_param,
            int call_info_param,
            int stun_refresh_rate_param,
            int stun_retry_time_param,
            boolean append_rport_param,
            boolean has_secure_voice_mail_param,
            boolean is_c_o_subscription_active_param,
            boolean enable_plugins_for_account_param,
            boolean imin_status_param,
            boolean is_handled_by_public_ip_adress_param,
            boolean is_supported_param,
            int sip_transport_layer_param,
            String string_option_param,
            int int_option_1_param,
            int int_option_2_param,
            String[] custom_header_key_array_param,
            String[] custom_header_value_array_param,
            String user_agent_text_to_override_global_str_param);

    /**
     * Account id first, then the identifier, as the remove wrapper passes them.
     */
    private static native int nativeSipManagerAccountRemove(int
                                                                    accountId,
                                                            String reference_identifier);

    /**
     * Public, so callers can reach it without the wrapper's log line.
     */
    public static native int nativeSipManagerAccountSendKeepAlive();
    
    /**
     * Receives the timeout from the wrapper unchanged.
     */
    private static native int nativeSipManagerAccountSendKeepAliveForAllAccountsIfTimeout(int
                                                                                                  deltaInMilliseconds);

    /**
     * Public and without a wrapper in this class, so callers supply the identifier themselves and
     * no null substitution happens. The ringing timeout sits between target and identifier.
     */
    public static native int nativeSipManagerCallBlindTransfer(int
                                                                       callId,
                                                               String target,
                                                               int ringingTimeoutInSeconds,
                                                               String reference_identifier);

    /**
     * Public with no wrapper. It takes two call ids and an identifier, passed by the caller.
     */
    public static native int nativeSipManagerCallTransfer(int
                                                                  call_id_to_transfer_param,
                                                          int call_id_to_send_call_notify_info_to_param,
                                                          String reference_identifier);

    /**
     * Call id, then identifier.
     */
    private static native int nativeSipManagerCallConnectToAnnounce(int callId,
                                                                    String reference_identifier);

    private static native int nativeSipManagerCallConnectToAnsweringMachine(int
                                                                                    callId,
                                                                            String reference_identifier);

    private static native int nativeSipManagerCallConnectToOperator(int
                                                                            callId,
                                                                    String reference_identifier);

    /**
     * The wrapper fills the middle string with scriptId, or the empty string when scriptId is
     * null.
     */
    private static native int nativeSipManagerCallConnectToScript(int
                                                                          callId,
                                                                  String script_filename,
                                                                  String reference_identifier);

    /**
     * Five arguments in the dial wrapper's order: account, target, subject, call data, identifier.
     */
    private static native int nativeSipManagerCallDial(int selectedAccountId,
                                                       String destinationUrl,
                                                       String displayName,
                                                       String customData,
                                                       String reference_identifier);

    private static native int nativeSipManagerCallHangup(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerCallHangupAll(String reference_identifier);

    private static native int nativeSipManagerCallHold(int callId,
                                                       String reference_identifier);

    private static native int nativeSipManagerCallHoldAllExcept(int
                                                                        callId,
                                                                String reference_identifier);

    private static native int nativeSipManagerCallIgnore(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerCallRedirect(int callId,
                                                           String redirectUrl,
                                                           String reference_identifier);

    private static native int nativeSipManagerCallRejectWithResponseCodeBusy(int
                                                                                     callId,
                                                                             String reference_identifier);

    private static native int nativeSipManagerCallRejectWithResponseCodeDecline(int
                                                                                        callId,
                                                                                String reference_identifier);

    /**
     * The boolean slot receives holdOnConnect from the accept wrapper.
     */
    private static native int nativeSipManagerCallAcceptWithResponseCodeOk(int
                                                                                   callId,
                                                                           boolean with_video,
                                                                           String reference_identifier);

    /**
     * The int slot receives the custom response code unchanged.
     */
    private static native int nativeSipManagerCallAnswerWithResponseCodeCustom(int
                                                                                       callId,
                                                                               int custom_reponse_code,
                                                                               String reference_identifier);

    private static native int nativeSipManagerCallSendDTMF(int callId,
                                                           String realDTMFString,
                                                           String reference_identifier);

    private static native int nativeSipManagerCallUnhold(int callId,
                                                         String reference_identifier);

    private static native int nativeSipManagerConferenceHangup(int
                                                                       conferenceId,
                                                               String reference_identifier);

    /**
     * The first conference id, then the second, then the identifier.
     */
    private static native int nativeSipManagerConferenceMergeConferences(int
                                                                                conferenceId,
                                                                        int merge_conf_ID_param,
                                                                        String reference_identifier);

    private static native int nativeSipManagerConferenceMute(int conferenceId,
                                                             boolean new_mute_state_param,
                                                             String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingMute(int
                                                                              conferenceId,
                                                                      boolean new_mute_state_param,
                                                                      String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingPause(int
                                                                               conferenceId,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceRecordingStart(int
                                                                               conferenceId,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceSilence(int
                                                                        conferenceId,
                                                                boolean new_silence_state_param,
                                                                String reference_identifier);

    private static native int nativeSipManagerConferenceSplitCallFromConference(int
                                                                                       callId,
                                                                               String reference_identifier);

    /**
     * The string slot receives fileName and the int slot receives loopCount from the streaming
     * wrapper.
     */
    private static native int nativeSipManagerConferenceStreamingStart(int
                                                                               conferenceId,
                                                                       String destination_host_and_port_for_streaming_param,
                                                                       int fps_param,
                                                                       String reference_identifier);

    private static native int nativeSipManagerConferenceStreamingStop(int
                                                                              conferenceId,
                                                                      String reference_identifier);

    /**
     * Receives the native log level int, the fixed package path string and the application name.
     */
    private static native int nativeSipManagerCreate(int loggingLevel,
                                                     String expertInfoFilename,
                                                     String reference_identifier);

    /**
     * Returns void, so teardown reports no code.
     */
    private static native void nativeSipManagerDestroy();

    /**
     * Seven ints followed by fourteen byte arrays, the same counts and order that
     * sipManagerInitSoundSystem passes.
     */
    private static native int nativeSipManagerInitSoundSystem(int sampleRate_param,
                                                              int noOfChannels_param,
                                                              int outputFrequency_param,
                                                              int ADPCMCompression_param,
                                                              int StreamCount_param,
                                                              int SamplingRate_param,
                                                              int PlaybackFormat_param,
                                                              byte[] ringTone1_param,
                                                              byte[] ringTone2_param,
                                                              byte[] ringTone3_param,
                                                              byte[] ringTone4_param,
                                                              byte[] ringTone5_param,
                                                              byte[] ringTone6_param,
                                                              byte[] ringTone7_param,
                                                              byte[] ringTone8_param,
                                                              byte[] ringTone9_param,
                                                              byte[] ringTone10_param,
                                                              byte[] ringback_tone1_param,
                                                              byte[] ringback_tone2_param,
                                                              byte[] ringback_tone3_param,
                                                              byte[] ringback_tone4_param);

    /**
     * Receives callId, slotId, parkNumber and the identifier in that order.
     */
    private static native int nativeSipManagerParkSlotPark(int callId,
                                                           String park_id_to_use_param,
                                                           String optional_inform_ringtone_or_null_param,
                                                           String reference_identifier);

    /**
     * Receives slotId, unparkNumber and the identifier.
     */
    private static native int nativeSipManagerParkSlotUnpark(String
                                                                     park_id_to_use_param,
                                                             String target_param,
                                                             String reference_identifier);

    /**
     * Account id first, then the slot, then the identifier.
     */
    private static native int nativeSipManagerParkSlotStartMonitoring(int
                                                                              accountId,
                                                                      String park_id_to_monitor_param,
                                                                      String reference_identifier);

    /**
     * The slot comes first, then the identifier.
     */
    private static native int nativeSipManagerParkSlotStopMonitoring(String
                                                                             park_id_to_stop_monitoring_or_empty_for_all_param,
                                                                     String reference_identifier);

    private static native int nativeSipManagerSoundConnectSoundDeviceIfRequired(String
                                                                                        reference_identifier);

    /**
     * The boolean slot receives deleteWaveFileAfterConversion from the wrapper.
     */
    private static native int nativeSipManagerSoundConvertWaveFileToOggFile(String
                                                                                    full_name_with_path_to_source_wave_file_param,
                                                                            boolean keep_source_file_param,
                                                                            String reference_identifier);

    private static native int nativeSipManagerSoundDisconnectSoundDevice(String
                                                                                 reference_identifier);

    private static native int nativeSipManagerSoundMuteAllFurtherSoundEffects(boolean
                                                                                      new_mute_state_param,
                                                                              String reference_identifier);

    private static native int nativeSipManagerSoundReconnectSoundDevice(String
                                                                                reference_identifier);

    private static native int nativeSipManagerSoundSetActiveCallForSound(int
                                                                                callId,
                                                                        String reference_identifier);

    /**
     * The first float receives the microphone volume and the second the speaker volume.
     */
    private static native int nativeSipManagerSoundSetAndApplyVolume(float
                                                                             master_volume_param,
                                                                     float local_input_volume_param,
                                                                     String reference_identifier);

    private static native int nativeSipManagerSoundSetRingingSilent(boolean
                                                                            new_mute_state_param,
                                                                    String reference_identifier);

    /**
     * Receives the speaker route's toInt value.
     */
    private static native int nativeSipManagerSoundSetUserPreferredSpeakerRoute(int
                                                                                        new_user_preferred_speaker_route_param,
                                                                                String reference_identifier);

    /**
     * Receives the ringtone name, DefaultRingTone0 when the caller gave null.
     */
    private static native int nativeSipManagerSoundStartPlayingRingtone(String
                                                                                full_name_with_path_to_source_wave_file_param,
                                                                        String reference_identifier);

    private static native int nativeSipManagerSoundStartPlayingWaveFile(String
                                                                                full_name_with_path_to_source_wave_file_param,
                                                                        String reference_identifier);

    /**
     * Receives the file name, default.wav when the caller gave null.
     */
    private static native int nativeSipManagerSoundStartRecordingWaveFile(String
                                                                                  full_name_with_path_to_wave_file_to_save_to_param,
                                                                          String reference_identifier);

    private static native int nativeSipManagerSoundStopPlayingRingtone(String reference_identifier);

    private static native int nativeSipManagerSoundStopPlayingWaveFile(String reference_identifier);

    private static native int nativeSipManagerSoundStopRecordingWaveFile(String reference_identifier);

    /**
     * Forty-three positional arguments: nine booleans in one run between the user agent string and
     * the nine trailing ints, and three strings at the end. Any edit must keep types and positions
     * in step with sipManagerStart.
     */
    private static native int nativeSipManagerStart(boolean bool_setting_1_param,
                                                    int int_setting_1_param,
                                                    int int_setting_2_param,
                                                    String[] string_array_setting_1_param,
                                                    String[] string_array_setting_2_param,
                                                    int int_setting_3_param,
                                                    int int_setting_4_param,
                                                    int int_setting_5_param,
                                                    String string_setting_1_param,
                                                    String string_setting_2_param,
                                                    String string_setting_3_param,
                                                    String string_setting_4_param,
                                                    boolean bool_setting_2_param,
                                                    int int_setting_6_param,
                                                    boolean bool_setting_3_param,
                                                    int int_setting_7_param,
                                                    int int_setting_8_param,
                                                    int int_setting_9_param,
                                                    int int_setting_10_param,
                                                    boolean bool_setting_4_param,
                                                    boolean bool_setting_5_param,
                                                    String string_setting_5_param,
                                                    boolean bool_setting_6_param,
                                                    boolean bool_setting_7_param,
                                                    boolean bool_setting_8_param,
                                                    boolean bool_setting_9_param,
                                                    boolean bool_setting_10_param,
                                                    boolean bool_setting_11_param,
                                                    boolean bool_setting_12_param,
                                                    boolean bool_setting_13_param,
                                                    boolean bool_setting_14_param,
                                                    int int_setting_11_param,
                                                    int int_setting_12_param,
                                                    int int_setting_13_param,
                                                    int int_setting_14_param,
                                                    int int_setting_15_param,
                                                    int int_setting_16_param,
                                                    int int_setting_17_param,
                                                    int int_setting_18_param,
                                                    int int_setting_19_param,
                                                    String string_setting_6_param,
                                                    String string_setting_7_param,
                                                    String string_setting_8_param);

    /**
     * Stop takes only the identifier.
     */
    private static native int nativeSipManagerStop(String reference_identifier);

    private static native int nativeSipManagerUpdateIpAddress(String reference_identifier);
    
    /**
     * Public without a wrapper check, so a null identifier reaches native code if a caller passes
     * one directly.
     */
    public static native int nativeSipManagerZrtpEnrollToPbx(int callId, String reference_identifier);

    /**
     * Public; the list arrives through OnZrtpGetListOfEnrolledPbxsResult.
     */
    public static native int nativeSipManagerZrtpGetListOfEnrolledPbxs(String reference_identifier);

    /**
     * Public. The wrapper passes a PBX id in this int slot.
     */
    public static native int nativeSipManagerZrtpUnenrollFromPbx(int callId, String reference_identifier);

    /**
     * Public; the unverify wrapper supplies a non-null identifier.
     */
    public static native int nativeSipManagerZrtpUnverifyRemoteEndpoint(int callId, String reference_identifier);

    /**
     * Public; the verify wrapper supplies a non-null identifier.
     */
    public static native int nativeSipManagerZrtpVerifyRemoteEndpoint(int callId, String reference_identifier);
}
