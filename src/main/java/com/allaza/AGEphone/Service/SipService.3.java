package com.allaza.AGEphone.Service;

import android.app.Service;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentCodecSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentMediaSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentSipSettings;
import com.allaza.AGEphone.Activity.SipSettings.SipCodecSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkConnection;
import com.allaza.AGEphone.Helper.NetworkProfileInteraction;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.LinkedList;
import java.util.List;

/**
 * Service that reads the current settings, builds the configuration for the native SIP stack and
 * starts it through NativeInterface.
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface
{
    // tracks the preferred network the service may use
    private ServiceConnectivityManager serviceConnectivityManager;

    // ID of the SIP account (-1 if none)
    protected int sipAccountId = -1;

    /**
     * Receives the error code of every failed start attempt, including the network check failure
     * (-1003) and the "already running" code.
     */
    protected SipManagerRestartCommandQueue restartCommandQueue = new SipManagerRestartCommandQueue();

    /**
     * Starts the SIP manager service
     *
     * @param restartForWaveRecording true, if the SIP manager is started for wave recording
     * @param overrideNetworkLockIfApplicable true, to skip the restriction to the preferred network
     */
    @Override
    public boolean sipManagerStart(
            boolean restartForWaveRecording,
            boolean overrideNetworkLockIfApplicable,
            String commandIdentifier
    ) {
        // commandIdentifier is only handed to the native start call; a successful start does not
        // notify restartCommandQueue here.
        ManagedLog.i("SipService", "[LIFECYCLE] sipManagerStart() restartForWaveRecording = " + restartForWaveRecording);
        // Reset before the stack restarts, so no account ID from the previous stack instance
        // survives.
        sipAccountId = -1;
        GlobalClassAccess.ParkManagerInterface parkManagerInterface = GlobalClassAccess.getParkManager();
        // Park manager state is dropped only when a park manager is available; old state is
        // cleaned up before it is told about the restart.
        if (parkManagerInterface.isValid()) {
            ParkManager parkManager = parkManagerInterface.getParkManager();
            parkManager.onLibraryRestartCleanupOldState();
            parkManager.onLibraryRestarted();
        }

        // This method initializes the SIP stack

        // read settings
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(settingsAccessor);

        // network connections
        if(restartForWaveRecording) {
            ManagedLog.iTagged("SipService", "LIFECYCLE", "sipManagerStart() Starting SipManager for Wave Recording without checking DesiredNetworkConnectionType!");
        } else if(overrideNetworkLockIfApplicable) {
            ManagedLog.iTagged("SipService", "LIFECYCLE", "sipManagerStart() Overriding check/restriction for preferred network");
            this.serviceConnectivityManager.updatePreferredNetworkDescription(CurrentNetworkSettings.PreferredNetworkDescription.ANY, true);
        } else {

            // check if it makes sense to start the stack
            if(NetworkProfileInteraction.isCurrentProfileInPreferredNetwork()) {
                this.serviceConnectivityManager.updatePreferredNetworkDescription(currentNetworkSettings.getPreferredNetworkDescription(), true);
            } else {
                this.serviceConnectivityManager.updatePreferredNetworkDescription(CurrentNetworkSettings.PreferredNetworkDescription.ANY, true);
            }

            // Start is refused when the profile is locked outside its preferred network or when no
            // network connection exists at all.
            if(NetworkProfileInteraction.isCurrentProfileUsageLockedBecauseOutsidePreferredNetwork()
                    || NetworkConnection.enumerateNetworkConnections().isEmpty()) {
                ManagedLog.wTagged("SipService", "NETWORK_PROFILE_INTERACTION", "sipManagerStart() [LIFECYCLE] No network interface matching the user's preferences was found");
                String notification = StringFormatter.getString(R.string.desired_network_type_unavailable_notification);
                String popup = StringFormatter.getString(R.string.desired_network_type_unavailable_popup);
                String log = StringFormatter.getString(R.string.desired_network_type_unavailable_log, "");

                ErrorIntent errorIntent = new ErrorIntent(0, ManagedLog.LogLevel.ERROR,
                        ReachabilityAccessor.LogType.LOG_TYPE_NETWORK, notification, popup, log
                );

                handleEvent(errorIntent);
                onSipManagerStartError(true);
                // -1003 marks this network failure for the queue; it never comes from the native
                // call below.
                restartCommandQueue.onSipManagerStartError(-1003);
                // Returns true even though the stack was not started; the failure is reported
                // through the error intent and the queue.
                return true;
            }
        }

        // STUN servers
        List<String> stunServers = new LinkedList<String>();

        ManagedLog.d("SipService", String.format(
                "sipManagerStart() [LIFECYCLE] useStun:%s, usePrimaryStun:%s, primaryStun:%s, useSecondaryStun:%s, secondaryStun:%s",
                Boolean.toString(currentNetworkSettings.getUseStun()),
                Boolean.toString(currentNetworkSettings.getUsePrimaryStunServer()),
                currentNetworkSettings.getPrimaryStunServer(),
                Boolean.toString(currentNetworkSettings.getUseSecondaryStunServer()),
                currentNetworkSettings.getSecondaryStunServer()
        ));

        // With STUN disabled the server array is empty; otherwise the primary comes first, then
        // the secondary, and empty host strings are skipped.
        if (currentNetworkSettings.getUseStun()) {

            if (currentNetworkSettings.getUsePrimaryStunServer() && (currentNetworkSettings.getPrimaryStunServer().length() > 0))
                stunServers.add(currentNetworkSettings.getPrimaryStunServer());

            if (currentNetworkSettings.getUseSecondaryStunServer() && (currentNetworkSettings.getSecondaryStunServer().length() > 0))
                stunServers.add(currentNetworkSettings.getSecondaryStunServer());
        }

        // Call Settings
        CurrentMediaSettings currentMediaSettings = new CurrentMediaSettings(settingsAccessor);
        SipTypes.DtmfType dtmfType = currentMediaSettings.getDtmfType();
        boolean useVoiceActivityDetection = currentMediaSettings.getUseVoiceActivityDetection();
        int pTime = currentMediaSettings.getPTime();
        boolean addRtpmapForStaticPt = currentMediaSettings.getAddRtpmapForStaticPayloadType();
        SipTypes.EchoCancellationType echoCancellationType = currentMediaSettings.getEchoCancellationType();
        int echoCancellationTailLength = currentMediaSettings.getEchoCancellationTailLength();
        boolean disableSoundDeviceForSpeakerRouting = currentMediaSettings.getDisableSoundDeviceForSpeakerRouting();
        boolean playKnockingSound = currentMediaSettings.getPlayKnockingSound();
        int sampleRate = currentMediaSettings.getSampleRate().toInt();
        // A wave recording restart always uses 16 kHz, whatever sample rate the settings hold.
        if (restartForWaveRecording) {
            ManagedLog.i("SipService", "sipManagerStart() [LIFECYCLE] Starting SipManager for Wave Recording, sample rate will be forced to 16 KHz");
            sampleRate = SipTypes.SampleRate.RATE_16_KHZ.toInt();
        }
        SipTypes.BusyToneStyle busyToneStyle = currentMediaSettings.getBusyToneStyle();
        SipTypes.SecureVoipType secureVoipType = currentMediaSettings.getSecureVoipType();
        SipTypes.RecorderType recorderType = currentMediaSettings.getRecorderType();
        boolean allowSendonlyForHold =  currentMediaSettings.getAllowSendonlyForHold();

        // Codecs
        CurrentCodecSettings currentCodecSettings = new CurrentCodecSettings(settingsAccessor);

        boolean use3gSettings = false;
        int jitterBufferSize;
        List<String> codecsInUse;
        if (use3gSettings) {
            jitterBufferSize = currentMediaSettings.getJitterBufferSizeThreeG();
            codecsInUse = currentCodecSettings.get3GCodecsInUse();
        } else {
            jitterBufferSize = currentMediaSettings.getJitterBufferSize();
            codecsInUse = currentCodecSettings.getWifiCodecsInUse();
        }
        // The order matters: the entries are passed positionally as general quality, Speex
        // quality, Speex complexity.
        int[] codecSettings = new int[3];    // array with settings for codec dependent parameters
        codecSettings[0] = currentCodecSettings.getCodecSettingGeneralCodecQuality();
        codecSettings[1] = currentCodecSettings.getCodecSettingSpeexQuality();
        codecSettings[2] = currentCodecSettings.getCodecSettingSpeexComplexity();

        CurrentSipSettings currentSipSettings = new CurrentSipSettings(settingsAccessor);
        int sipPort = currentSipSettings.getSipPort();

        // Add Advanced Settings
        boolean useRport = currentSipSettings.getUseRport();
        boolean enableSipHeaderUserAgent = currentSipSettings.getEnableSipUserAgent();
        int tsx1xxRetransDelay = currentSipSettings.getTsx1xxRetransDelay();
        boolean enableSipHeaderAllowOptions = currentSipSettings.getEnableSipHeaderAllowOptions();
        boolean enableSipHeaderAllowSubscribe = currentSipSettings.getEnableSipHeaderAllowSubscribe();
        boolean enableSipHeaderAllowNotify = currentSipSettings.getEnableSipHeaderAllowNotify();
        boolean autoDeclineCallsIfThereIsAlreadyACall = currentSipSettings.getAutoDeclineCallsIfThereIsAlreadyACall();
        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(settingsAccessor);
        int maxSimultaeneousCalls = currentGeneralSettings.getMaxSimultaeneousCalls();
        boolean autoRecordAllCalls = currentGeneralSettings.getAutoRecordAllCalls();

        SipTypes.ParkManagerPluginOperationMode parkManagerPluginOperationMode;
        try {
            // A missing profile silently falls back to NONE; any other settings error is reported
            // first and then also falls back to NONE.
            parkManagerPluginOperationMode = SipTypes.ParkManagerPluginOperationMode.safeValueOf(
                    settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.PARK_OPERATION_MODE)
            );
        } catch(SettingsAccessor.NoCurrentProfileException e) {
            parkManagerPluginOperationMode = SipTypes.ParkManagerPluginOperationMode.NONE;
        } catch(Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", e);
            parkManagerPluginOperationMode = SipTypes.ParkManagerPluginOperationMode.NONE;
        }

        String userAgent = ApplicationBase.createUserAgentString();
        int sipQosDscpValue = 0;
        int mediaQosDscpValue = 0;
        int ringingTimeoutInSeconds = currentGeneralSettings.getRingingTimeoutInSeconds();

        String externalFilePath = currentGeneralSettings.getWriteableFilePath();

        // Without a settings profile the codec list is replaced by GSM alone, and OPTIONS,
        // SUBSCRIBE and NOTIFY are allowed regardless of the stored settings.
        if(settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            ManagedLog.i("SipService", "sipManagerStart() [LIFECYCLE] No setting profile in use");

            // only GSM
            codecsInUse.clear();
            codecsInUse.add( SipCodecSettings.Codec.GSM.getInternalIdentifier() );

            // allow OPTIONS
            enableSipHeaderAllowOptions = true;

            // allow SUBSCRIBE
            enableSipHeaderAllowSubscribe = true;

            // allow NOTIFY
            enableSipHeaderAllowNotify = true;
        }

        String publicAddress = "";
        String publicMediaAddress = "";
        String boundAddress = "";
        String boundMediaAddress = "";

        // toArray with a zero-length array returns a new array of exactly the list size, so an
        // empty list gives an empty array.
        String[] stunServersArray = stunServers.toArray(new String[0]);
        String[] codecStringIdentifiers = codecsInUse.toArray(new String[0]);

        // start the SIP stack
        int error = NativeInterface.sipManagerStart(
                ApplicationBase.getApplicationName(),
                AGEphoneProfile.isDebug(),
                sipPort,
                maxSimultaeneousCalls,
                stunServersArray,
                codecStringIdentifiers,
                codecSettings[0], codecSettings[1], codecSettings[2],
                publicAddress,
                publicMediaAddress,
                boundAddress,
                boundMediaAddress,
                useRport,
                dtmfType,
                useVoiceActivityDetection,
                pTime,
                jitterBufferSize,
                echoCancellationType,
                echoCancellationTailLength,
                addRtpmapForStaticPt,
                enableSipHeaderUserAgent,
                userAgent,
                disableSoundDeviceForSpeakerRouting,
                playKnockingSound,
                enableSipHeaderAllowOptions,
                enableSipHeaderAllowSubscribe,
                enableSipHeaderAllowNotify,
                autoDeclineCallsIfThereIsAlreadyACall,
                autoRecordAllCalls,
                allowSendonlyForHold,
                sipQosDscpValue,
                mediaQosDscpValue,
                tsx1xxRetransDelay,
                sampleRate,
                ringingTimeoutInSeconds,
                parkManagerPluginOperationMode,
                busyToneStyle,
                secureVoipType,
                recorderType,
                externalFilePath,
                ApplicationBase.getInternalFilePath(),
                commandIdentifier
        );

        // check if an error was raised
        if (error != 0) {
            writeToast(String.format("Service: initializing SIP failed (%d)", Integer.valueOf(error)));

            ManagedLog.i("SipService", "sipManagerStart() [LIFECYCLE] start failed");
            // 70013: invalid operation, the SIP manager is already running
            if(error == 70013) {
                ManagedLog.i("SipService", "sipManagerStart() ended with error EINVALIDOP (already running -> nothing to do)");
            } else {
                // The "already running" case skips this handler, so the running stack is not
                // treated as failed.
                onSipManagerStartError(false);
            }
            // Every nonzero code reaches the queue, including 70013.
            restartCommandQueue.onSipManagerStartError(error);
        }

        // The return value is always true; success or failure shows only through the error
        // handlers and restartCommandQueue.
        return true;
    }

}
