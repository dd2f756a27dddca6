/*
 * Watches Android network, Wi-Fi signal and headset broadcasts and turns IP address changes into
 * SIP service actions. On each network broadcast it takes a new snapshot of the connections and
 * shifts the previous one into the last fields. onConnectivityChanged then compares the texts
 * built from the last and current snapshots, first for preferred networks and then for all
 * networks, and dispatches to one of the changed, recovered, lost or non-preferred handlers. With
 * calls in progress these handlers try a handover, either an in-place IP update or a 32-second
 * timer whose expiry forces a restart, and they defer profile switches until the last call ends;
 * without calls they switch profile or restart the SIP manager. The expected call order is the
 * constructor, then initialize to register for broadcasts and load the alert sound, then dispose.
 */
package com.allaza.AGEphone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver.CustomServiceEventHandler;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor.LogType;
import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings.PreferredNetworkDescription;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.HandlerBasedTimer;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkConnection;
import com.allaza.AGEphone.Helper.NetworkProfileInteraction;
import com.allaza.AGEphone.Helper.OnHandlerBasedTimerUpdatedListener;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.ErrorIntent.ErrorType;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.SipManagerRestartCommandQueue.RestartReason;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as a runtime receiver in initialize, and also the listener for its own handover
 * timer, so both broadcast handling and timer expiry end up in this instance.
 */
public class ServiceConnectivityManager extends BroadcastReceiver
        implements OnHandlerBasedTimerUpdatedListener {
    private static final String LOG_TAG = "ServiceConnectivityManager";
    /**
     * Length of the handover window, 32 seconds, that lost connectivity gets to recover during a
     * call before the SIP manager is restarted.
     */
    private static final int HANDOVER_TIMEOUT_IN_MS = 32000;

    /**
     * Created in the constructor and never replaced; started when the preferred network is lost
     * during a call and stopped when it recovers.
     */
    private HandlerBasedTimer handoverTimer = null;
    /**
     * True from a loss during a call until recovery or timer expiry.
     * onIpAddressForDesiredNetworkTypeRecovered reads it to choose between an in-place update and
     * a full restart.
     */
    private boolean isHandoverPeriod = false;
    /**
     * Snapshot from the latest enumeration. updateIpAddresses moves it into lastAddresses before
     * enumerating again, so the two always hold consecutive snapshots.
     */
    private List<NetworkConnection> currentAddresses = new LinkedList<NetworkConnection>();
    private List<NetworkConnection> lastAddresses = new LinkedList<NetworkConnection>();
    /**
     * The four text fields are derived from the two snapshots and are rebuilt together whenever
     * the snapshots or the preferred network description change. onConnectivityChanged decides
     * only by comparing these strings.
     */
    private String lastAddressesText = "";
    private String currentAddressesText = "";
    private String lastPreferredNetworkAddressesText = "";
    private String currentPreferredNetworkAddressesText = "";
    /**
     * Starts as a default description, so the constructor filters with it until
     * updatePreferredNetworkDescription supplies another.
     */
    private PreferredNetworkDescription preferredNetworkDescription = new PreferredNetworkDescription();
    private Context context = null;
    private SoundPool soundPool = null;
    /**
     * Stays -1 until initialize loads the alert sound into the pool.
     */
    private int beepId = -1;
    /**
     * Volatile because it is set here and cleared by a delayed Runnable. While true, further
     * weak-signal beeps are skipped.
     */
    private volatile boolean isWaitingForAlertInterval = false;
    /**
     * Signal strength is bucketed into 5 levels, 0 to 4. Levels at or below RSSI_LEVEL_ALERT,
     * which are 0 and 1, count as weak. After a beep, further beeps wait 5000 ms.
     */
    private static final int RSSI_LEVELS = 5;
    private static final int RSSI_LEVEL_ALERT = 1;
    private static final float RSSI_ALERT_VOLUME = 1.0f;
    private static final int RSSI_ALERT_INTERVAL = 5000;

    /**
     * Installed only while a profile switch waits for calls to end. It fires on each
     * call-disconnected event but acts only once the total busy call count reaches zero, then
     * unregisters itself so the switch runs once per registration.
     */
    private CustomServiceEventHandler callDisconnectedSwitchAccountToPreferredNetworkEventHandler = new ActivityBroadcastReceiver.CustomServiceEventHandler() {
        @Override
        public boolean handleServiceEvent(ServiceEventIntent intent) {
            // Handle on call disconnected or LAST call disconnected event
            if (intent.getEventType() == MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED) {
                // The count is read after the disconnect. With two calls, the first disconnect
                // leaves 1 and nothing happens; the second leaves 0 and triggers the switch.
                int totalBusyCallCount = GlobalClassAccess.getSipService()
                        .getCurrentSipStatus().getCallStatus()
                        .getTotalBusyCallCount();
                if (totalBusyCallCount == 0) {
                    ManagedLog
                            .i(LOG_TAG,
                                    "Last call disconnected, will try to switch profile now according to preferred network settings");
                    NetworkProfileInteraction
                            .switchProfileToMatchingPreferredNetworkIfApplicable();

                    // remove the call disconnected event listener
                    GlobalClassAccess.getSipService().removeCustomEventHandler(this);
                }
            }

            // Do not consider this event as fully handled to allow event propagation to the activity.
            return false;
        }
    };

    /**
     * In the shown code only booleanToConnectivityStatus produces these values.
     */
    private static enum ConnectivityStatus {
        UNKNOWN,
        NOT_CONNECTED,
        CONNECTED
    }

    /**
     * Maps true to NOT_CONNECTED and false to CONNECTED, so UNKNOWN is never returned.
     */
    public static ConnectivityStatus booleanToConnectivityStatus(boolean notConnected) {
        ConnectivityStatus connected = ConnectivityStatus.UNKNOWN;
        connected = notConnected ? ConnectivityStatus.NOT_CONNECTED : ConnectivityStatus.CONNECTED;
        return connected;
    }

    /**
     * Builds the first snapshot and points both lastAddresses and currentAddresses at the same
     * list, so the last and current texts are equal. The first onConnectivityChanged therefore
     * reports no change unless the snapshots differ by then.
     */
    public ServiceConnectivityManager(Context context) {
        this.context = context;
        this.handoverTimer = new HandlerBasedTimer(HANDOVER_TIMEOUT_IN_MS);
        this.handoverTimer.setOnHandlerBasedTimerListener(this);
        this.isHandoverPeriod = false;
        currentAddresses = NetworkConnection.enumerateNetworkConnections();
        lastAddresses = currentAddresses;
        lastAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsAsLocalizedString(lastAddresses);
        currentAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsAsLocalizedString(currentAddresses);
        lastPreferredNetworkAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(lastAddresses,
                        preferredNetworkDescription);
        currentPreferredNetworkAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(currentAddresses,
                        preferredNetworkDescription);

        // If there is no network connected, we mark this as lost
        if (currentAddresses.size() == 0) {
            onIpAddressForDesiredNetworkTypeLost();
        }
    }

    /**
     * Must run before dispose, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that was never registered.
     */
    public void initialize() {
        ManagedLog.v(LOG_TAG, "initialize()");
        IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        connectivityIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connectivityIntentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        connectivityIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        connectivityIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        connectivityIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        connectivityIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        this.context.registerReceiver(this, connectivityIntentFilter);
        // One concurrent stream on the system stream. load is asynchronous, so beepId is only an
        // ID here, and a play before loading finishes returns 0.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        beepId = soundPool.load(context, R.raw.alert_connectivity, 1);
    }

    /**
     * Unregisters first so no broadcast can reach a released SoundPool. Nulling the pool makes
     * playAlertIfRssiLevelLower log and skip instead of playing.
     */
    public void dispose() {
        ManagedLog.v(LOG_TAG, "dispose()");
        this.context.unregisterReceiver(this);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * An equal description does nothing. A different one refilters the existing last and current
     * snapshots without enumerating again. So if a connection in the last snapshot was preferred
     * and is no longer, the preferred texts can differ and onConnectivityChanged acts on it,
     * unless preventRestart is true.
     */
    public void updatePreferredNetworkDescription(
            PreferredNetworkDescription preferredNetworkDescription, boolean preventRestart) {
        if (!this.preferredNetworkDescription.equals(preferredNetworkDescription)) {
            this.preferredNetworkDescription = preferredNetworkDescription;
            lastPreferredNetworkAddressesText = NetworkConnection
                    .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(
                            lastAddresses, this.preferredNetworkDescription);
            currentPreferredNetworkAddressesText = NetworkConnection
                    .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(
                            currentAddresses, this.preferredNetworkDescription);

            ManagedLog.v(LOG_TAG, "updatePreferredNetworkDescription() preferredNetworkDescription: "
                    + this.preferredNetworkDescription.toString());
            ManagedLog.v(LOG_TAG, "preventRestart = " + preventRestart);
            ManagedLog.v(LOG_TAG, "lastPreferredNetworkAddresses = " +
                    lastPreferredNetworkAddressesText);
            ManagedLog.v(LOG_TAG, "currentPreferredNetworkAddresses = " +
                    currentPreferredNetworkAddressesText);

            // On change of preferred network settings, re-evaluate the connectivity unless
            // a restart is to be prevented
            if (!preventRestart) {
                onConnectivityChanged();
            }


        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceivedLogic(context, intent);
    }

    /**
     * Synchronized on this instance so two calls to this method never interleave. It is
     * package-private so code in the same package can feed intents in directly. The six Wi-Fi
     * actions and the connectivity action refresh the snapshots and then re-evaluate connectivity;
     * RSSI and headset intents do neither.
     */
    synchronized void onReceivedLogic(Context context, Intent intent) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS,
                "Received intent");

        String debugLog = "";
        boolean handleIpAddressChangedEvent = false;

        String action = intent.getAction();
        // A null action is only logged. The interaction exit further down sits inside the else
        // branch, so this path skips it.
        if (action == null) {
            ManagedLog.w(LOG_TAG, "Received invalid intent action");
        }
        else {
            ManagedLog.i(LOG_TAG, "onReceive() Action = " + action);
            // Outside debug mode this header is the only content of debugLog, since every detail
            // append below is guarded by isDebug.
            debugLog = "onReceive() Intent Details:\n\nAction = " + action + "\n";

            // Log wifi/supplicant related intents and handle them
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) ||
                    action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION) ||
                    action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (AGEphoneProfile.isDebug()) {
                    debugLog += getWifiIntentString(intent);
                }
                // The snapshots must be refreshed before onConnectivityChanged runs, because that
                // method only compares the stored texts.
                updateIpAddresses();
                logImportantWifiEvents(intent);
                handleIpAddressChangedEvent = true;
            }
            // Log connectivity (connected, disconnected) related intents and handle them
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (AGEphoneProfile.isDebug()) {
                    debugLog += getConnectivityIntentStringForDebugging(intent);
                }
                updateIpAddresses();
                logImportantConnectivityEvents(intent);
                handleIpAddressChangedEvent = true;
            }
            else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                onChangedRssiLevel(intent);
            }
            else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra reads as 0 and is logged as plugged out.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    ManagedLog.i(LOG_TAG, "HEADSET PLUGGED OUT");
                }
                else {
                    ManagedLog.i(LOG_TAG, "HEADSET PLUGGED IN");
                }
                // Headset events only notify the audio manager; they never touch the address
                // snapshots.
                ServiceAudioManager.onHeadsetPlugEvent();
            }

            if (handleIpAddressChangedEvent) {
                if (AGEphoneProfile.isDebug()) {
                    // Add Wifi connection details
                    debugLog += NetworkConnection.getWifiInformationText(context);

                    if (currentAddresses.size() > 0) {
                        debugLog += "\n\nIP Addresses:\n";
                        debugLog += NetworkConnection
                                .getIpAddressesOfAllConnectionsAsLocalizedString(currentAddresses);
                    }
                    else {
                        debugLog += "\n\nNo IP Addresses!";
                    }

                    // Reachability logging of the full debug text happens only when debug mode and
                    // the event log are both enabled.
                    if (AGEphoneProfile.useEventLog()) {
                        ReachabilityAccessor
                                .addToReachabilityLog(
                                        LogType.LOG_TYPE_NETWORK,
                                        LOG_TAG,
                                        "onIpAddressChanged()",
                                        LOG_TAG,
                                        debugLog,
                                        new Date());
                    }
                }
                ManagedLog.i(LOG_TAG, debugLog);
                // Only reached for the Wi-Fi and connectivity actions, which set
                // handleIpAddressChangedEvent.
                onConnectivityChanged();
            }


            InteractionMonitoring.interactionExit(LOG_TAG,
                    InteractionSource.OS);
        }
    }

    /**
     * Preferred-network changes take priority over changes on other networks, and the two empty
     * checks pick the handler. For example, last preferred text empty and current holding one
     * address means Recovered; two different non-empty texts mean Changed; an empty current text
     * means Lost. Equal preferred texts with different all-connection texts mean
     * NotDesiredChanged.
     */
    private void onConnectivityChanged() {
        // Have IP address among interesting connections (according to the selected network type)
        // changed?
        if (!lastPreferredNetworkAddressesText.equals(currentPreferredNetworkAddressesText)) {
            ManagedLog
                    .i(LOG_TAG,
                            "onConnectivityChanged() IP address among preferred network connections changed.");
            if (!currentPreferredNetworkAddressesText.isEmpty()) {
                // we have either gained connectivity for the new preferred network
                // (lastPreferredNetworkAddressesText is empty) or
                // our IP address for the new preferred network changed
                if (!lastPreferredNetworkAddressesText.isEmpty()) {
                    onIpAddressForDesiredNetworkTypeChanged();
                }
                else {
                    onIpAddressForDesiredNetworkTypeRecovered();
                }
            }
            else {
                // we have lost the connection to the preferred network
                onIpAddressForDesiredNetworkTypeLost();
            }
        }
        else if (!lastAddressesText.equals(currentAddressesText)) {
            ManagedLog
                    .i(LOG_TAG, "onConnectivityChanged() IP address for non preferred network connection changed.");
            onIpAddressForNotDesiredNetworkTypeChanged();
        }
        else {
            ManagedLog
                    .i(LOG_TAG, "onConnectivityChanged() No IP address change since last time.");
        }

    }

    /**
     * Shifts the current snapshot into last, enumerates anew and rebuilds all four texts with the
     * current preferred network description. Each call moves the comparison window forward by one
     * snapshot.
     */
    private void updateIpAddresses() {
        String debugLog = "updateIpAddresses()" + "\n";
        lastAddresses = currentAddresses;
        currentAddresses = NetworkConnection.enumerateNetworkConnections();
        lastAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsAsLocalizedString(lastAddresses);
        currentAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsAsLocalizedString(currentAddresses);
        lastPreferredNetworkAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(lastAddresses,
                        preferredNetworkDescription);
        currentPreferredNetworkAddressesText = NetworkConnection
                .getIpAddressesOfAllConnectionsOfPreferredNetworksAsLocalizedString(currentAddresses,
                        preferredNetworkDescription);

        debugLog += "lastAddresses = " + lastAddressesText + "\n";
        debugLog += "currentAddresses = " + currentAddressesText + "\n";
        debugLog += "lastPreferredNetworkAddresses = " + lastPreferredNetworkAddressesText + "\n";
        debugLog += "currentPreferredNetworkAddresses = " +
                currentPreferredNetworkAddressesText + "\n";
        ManagedLog.i(LOG_TAG, debugLog);
    }

    /**
     * A missing RSSI extra defaults to 0 dBm, which calculateSignalLevel maps to the top level, 4,
     * so it never alerts. The log prints the level over RSSI_LEVELS - 1, for example 1/4.
     */
    private void onChangedRssiLevel(Intent intent) {
        int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
        int rssiLevel = WifiManager.calculateSignalLevel(newRssi, RSSI_LEVELS);
        if (rssiLevel <= RSSI_LEVEL_ALERT) {
            ManagedLog.i(LOG_TAG,
                    "onChangedRssiLevel() Signal strength is weak (RSSI Level = %d/%d)",
                    rssiLevel,
                    RSSI_LEVELS - 1);
            if (AGEphoneProfile.enableAlertIfRssiLevelLower()) {
                playAlertIfRssiLevelLower();
            }
        }
    }

    /**
     * A beep needs four things: no beep in the last 5 seconds, a valid SIP service, at least one
     * busy call not filtered out, and a live sound pool.
     */
    private void playAlertIfRssiLevelLower() {
        if (isWaitingForAlertInterval) {
            ManagedLog
                    .i(LOG_TAG,
                            "onChangedRssiLevel() Waiting for alert interval now.");
        }
        else {
            GlobalClassAccess.SipServiceInterface sipService = GlobalClassAccess.getSipService();
            if (!sipService.isValid()) {
                ManagedLog
                        .w(LOG_TAG,
                                "onChangedRssiLevel() Was invalid sip service state.");
            }
            else if (sipService.getCurrentSipStatus().getCallStatus()
                    .getBusyCallCountWithoutFilteredCalls() < 1) {
                // play beep only if we are having a call
                ManagedLog.i(LOG_TAG,
                        "onChangedRssiLevel() Call count is zero.");
            }
            else if (soundPool == null) {
                ManagedLog
                        .w(LOG_TAG,
                                "onChangedRssiLevel() sound pool is null.");
            }
            else {
                ManagedLog.i(LOG_TAG,
                        "onChangedRssiLevel() RSSI Level is lower. play beep.");
                // Left and right volume at full, priority 1, no loop and normal playback rate. A
                // return value of 0 means playback was not started.
                int id = soundPool.play(beepId, RSSI_ALERT_VOLUME, RSSI_ALERT_VOLUME, 1, 0, 1.0f);
                if (id == 0) {
                    ManagedLog.w(LOG_TAG,
                            "onChangedRssiLevel() Failed to play beep.");
                }
                // The interval starts even if the beep failed, so failed attempts are also limited
                // to one per 5000 ms.
                isWaitingForAlertInterval = true;
                // The Handler binds to the calling thread's Looper. Broadcasts from a receiver
                // registered without a handler arrive on the main thread, which has one.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ManagedLog.i(LOG_TAG,
                                "onChangedRssiLevel() Alert interval has passed.");
                        isWaitingForAlertInterval = false;
                    }
                }, RSSI_ALERT_INTERVAL);
            }
        }
    }

    /**
     * The IP-changed broadcast goes out before the call check, so it is sent on both the call and
     * no-call paths.
     */
    private void onIpAddressForDesiredNetworkTypeChanged() {
        // Put event into log
        if (AGEphoneProfile.useEventLog()) {
            String message = StringFormatter
                    .getString(R.string.ip_address_for_desired_network_type_changed);
            ReachabilityAccessor
                    .addToReachabilityLog(LogType.LOG_TYPE_NETWORK,
                            LOG_TAG,
                            "onIpAddressChanged()",
                            LOG_TAG,
                            message,
                            new Date());
        }

        // Broadcast the IP address change so that the status can be adapted
        Intent ipAddressChangedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_IP_ADDRESS_CHANGED);
        ApplicationBase.getContext()
                .sendBroadcast(ipAddressChangedIntent);


        int totalBusyCallCount = GlobalClassAccess.getSipService()
                .getCurrentSipStatus().getCallStatus()
                .getTotalBusyCallCount();

        // During a call the SIP manager gets the new address in place, so the call is kept. Any
        // profile switch is deferred until the last call disconnects.
        if (totalBusyCallCount > 0) { // is there an ongoing call?
            // Handover: User is on a call. We keep the call and try a handover

            ManagedLog.i(LOG_TAG,
                    "onIpAddressForDesiredNetworkTypeChanged() [HANDOVER] There is an ongoing call, will try to update SipManager for handover instead of restarting it...");
            GlobalClassAccess.getSipService().sipManagerUpdateIpAddress();

            switchAccountAccordingToPreferredNetworkSettingsAfterCallsDisconnectedIfApplicable();
        }
        else {
            ManagedLog
                    .i(LOG_TAG,
                            "onIpAddressForDesiredNetworkTypeChanged() There is no ongoing call. Restarting...");
            // A true result means the profile switch performs the restart itself, so no second
            // restart is issued.
            if (NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable()) {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeChanged() Profile changed, restart will happen as part of the profile switch");
            }
            else {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeChanged() Profile does not change, manually restarting...");
                String commandIdentifier = "onIpAddressForDesiredNetworkTypeChanged";
                GlobalClassAccess.getSipService().sipManagerRestart(commandIdentifier,
                        RestartReason.NETWORK_STATE_CHANGED);
            }
        }
    }

    /**
     * Registers the call-disconnected handler only when a profile with a matching preferred
     * network exists; otherwise calls end with no profile switch.
     */
    private void switchAccountAccordingToPreferredNetworkSettingsAfterCallsDisconnectedIfApplicable() {
        if (NetworkProfileInteraction.canSwitchToProfileWithMatchingPreferredNetwork()) {
            ManagedLog
                    .i(LOG_TAG, "Will switch to different profile after the call");
            GlobalClassAccess.getSipService()
                    .addCustomEventHandler(
                            callDisconnectedSwitchAccountToPreferredNetworkEventHandler);
        }
    }

    /**
     * Reports the loss as an error and broadcasts a DISABLED ready state. With calls it opens the
     * handover window; without calls it switches profile or restarts. The broadcast is skipped
     * when context is null.
     */
    private void onIpAddressForDesiredNetworkTypeLost() {
        // Inform core error handling logic about this event
        ErrorIntent errorMessage = new ErrorIntent(
                ErrorType.IP_ADDRESS_FOR_DESIRED_NETWORK_TYPE_LOST,
                0,
                ManagedLog.LogLevel.ERROR.toInt(),
                LogType.LOG_TYPE_NETWORK);
        GlobalClassAccess.getSipService().handleEvent(errorMessage);

        // Broadcast the disabled ready state so that the status can be adapted
        Intent readyStatusChangedIntent = new ServiceEventIntent(EventType.EVENT_ON_READY_STATUS_CHANGED);
        readyStatusChangedIntent.putExtra("readyState",
                SipServiceState.ReadyState.DISABLED.toInt());
        if (context != null) {
            context.sendBroadcast(readyStatusChangedIntent);
        }

        int totalBusyCallCount = GlobalClassAccess.getSipService()
                .getCurrentSipStatus().getCallStatus()
                .getTotalBusyCallCount();
        if (totalBusyCallCount > 0) {
            // Handover: User is on a call. We keep the call and start the handover timer.
            ManagedLog
                    .i(LOG_TAG,
                            "onIpAddressForDesiredNetworkTypeLost() [HANDOVER] There is an ongoing call, will try to conduct handover instead of shutdown. Starting handover timer...");

            // The flag is set before the timer starts so that Recovered, if it arrives within 32
            // seconds, sees an active handover period.
            this.isHandoverPeriod = true;
            this.handoverTimer.start();
            switchAccountAccordingToPreferredNetworkSettingsAfterCallsDisconnectedIfApplicable();
        }
        else {
            // No ongoing call => normal restart
            ManagedLog
                    .i(LOG_TAG,
                            "onIpAddressForDesiredNetworkTypeLost() There is no ongoing call. Restarting..");
            if (NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable()) {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeLost() Profile changed, restart will happen as part of the profile switch");
            }
            else {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeLost() Profile does not change, manually restarting...");
                String commandIdentifier = "onIpAddressForDesiredNetworkTypeLost";
                GlobalClassAccess.getSipService().sipManagerRestart(commandIdentifier,
                        RestartReason.NETWORK_STATE_CHANGED);
            }
        }
    }

    private void onIpAddressForDesiredNetworkTypeRecovered() {
        // We stop the handover timer as we do not need it anymore
        this.handoverTimer.stop();

        // The flag is captured before it is cleared because the branch below depends on its
        // earlier value. A recovery after the timer already expired finds it false and takes the
        // full restart path.
        boolean wasHandoverPeriod = this.isHandoverPeriod;
        this.isHandoverPeriod = false;

        // Put event into log
        if (AGEphoneProfile.useEventLog()) {
            String message = StringFormatter
                    .getString(R.string.ip_address_for_desired_network_type_recovered);
            ReachabilityAccessor
                    .addToReachabilityLog(LogType.LOG_TYPE_NETWORK,
                            LOG_TAG,
                            "onIpAddressChanged()",
                            LOG_TAG,
                            message,
                            new Date());
        }

        // The handover branch only updates the SIP manager and sends no IP-changed broadcast. The
        // restart branch sends one.
        if (wasHandoverPeriod) {
            // [HANDOVER] connectivity recovered within the handover period, so the SipManager
            // is updated instead of restarted
            ManagedLog
                    .i(LOG_TAG,
                            "onIpAddressForDesiredNetworkTypeRecovered() [HANDOVER] Handover period is active. Updating the SipManager...");
            GlobalClassAccess.getSipService().sipManagerUpdateIpAddress();
        }
        else {
            // The handover period is not active, so we use the default mechanism for our
            // IP address change (with a complete restart).
            ManagedLog.i(LOG_TAG,
                    "onIpAddressForDesiredNetworkTypeRecovered() Handover period is inactive. Restarting...");

            // Broadcast the IP address change so that the status can be adapted
            Intent ipAddressChangedIntent = new ServiceEventIntent(EventType.EVENT_ON_IP_ADDRESS_CHANGED);

            ApplicationBase.getContext().sendBroadcast(ipAddressChangedIntent);
            if (NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable()) {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeRecovered() Profile changed, restart will happen as part of the profile switch");
            }
            else {
                ManagedLog
                        .i(LOG_TAG,
                                "onIpAddressForDesiredNetworkTypeRecovered() Profile does not change, manually restarting...");
                String commandIdentifier = "onIpAddressChanged";
                GlobalClassAccess.getSipService().sipManagerRestart(commandIdentifier,
                        RestartReason.NETWORK_STATE_CHANGED);
            }
        }
    }

    /**
     * Changes on networks outside the preferred set never restart the SIP manager here; at most
     * they switch profile, right away or after the last call.
     */
    private void onIpAddressForNotDesiredNetworkTypeChanged() {
        if (AGEphoneProfile.useEventLog()) {
            String message = StringFormatter
                    .getString(R.string.ip_address_for_non_desired_network_type_changed);
            ReachabilityAccessor
                    .addToReachabilityLog(LogType.LOG_TYPE_NETWORK,
                            LOG_TAG,
                            "onIpAddressChanged()",
                            LOG_TAG,
                            message,
                            new Date());
        }

        // Switch account according to preferred network settings, after the calls if there are any
        int totalBusyCallCount = GlobalClassAccess.getSipService()
                .getCurrentSipStatus().getCallStatus()
                .getTotalBusyCallCount();
        if (totalBusyCallCount > 0) {
            switchAccountAccordingToPreferredNetworkSettingsAfterCallsDisconnectedIfApplicable();
        }
        else {
            NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable();
        }
    }

    /**
     * Runs when the 32-second handover window passes without recovery. Clearing the flag makes any
     * later recovery take the full restart path.
     */
    @Override
    public void onHandlerBasedTimerUpdated(HandlerBasedTimer timer) {
        // Our handover period timed out, so turn off handover mode.
        this.isHandoverPeriod = false;

        ManagedLog
                .i(LOG_TAG,
                        "onHandlerBasedTimerUpdated() [HANDOVER] Handover period timed out. Restarting...");
        String commandIdentifier = "onHandoverTimeout";
        GlobalClassAccess.getSipService().sipManagerRestart(commandIdentifier,
                RestartReason.NETWORK_STATE_CHANGED);
    }

    // Intent Logging Methods

    public static void logImportantWifiEvents(Intent intent) {
    }

    public static void logImportantConnectivityEvents(Intent intent) {
    }

    // Returns a string that describes a connectivity intent for debugging purpose
    public static String getConnectivityIntentStringForDebugging(Intent intent) {
        String intentString = "";

        intentString += "\n\nExtraInfo = " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO) + "\n";
        intentString += "isFailover = " + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) + "\n";
        intentString += "noConnectivity = " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) + "\n";
        intentString += "reason = " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

        String networkInfoString = networkInfoToString(networkInfo);
        String otherNetworkInfoString = networkInfoToString(otherNetworkInfo);

        // Add network infos to string
        if (networkInfoString.length() > 0) {
            intentString += "\n\nNetworkInfo:\n";
            intentString += networkInfoString;
        }
        if (otherNetworkInfoString.length() > 0) {
            intentString += "\n\nOther NetworkInfo:\n";
            intentString += otherNetworkInfoString;
        }

        return intentString;
    }

    // Returns a string that describes a Wifi intent for debugging purpose
    public static String getWifiIntentString(Intent intent) {
        String intentString = "";

        // Add properties
        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
        if (bssid != null) {
            intentString += "\n\nBSSID = " + bssid + "\n";
        }

        // -1 marks an absent extra for the three int fields, so a field whose value is exactly -1
        // is left out as if absent.
        int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
        if (newRssi != -1) {
            intentString += "New RSSI = " + newRssi + "\n";
        }

        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        if (wifiState != -1) {
            intentString += "Wifi State = " + wifiStateToString(wifiState) + "\n";
        }

        int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
        if (previousWifiState != -1) {
            intentString += "Previous Wifi State = " + wifiStateToString(previousWifiState) + "\n";
        }

        // Supplicant connected, state and error are always appended: absent values print as false
        // or null.
        boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        intentString += "Supplicant connected = " + isConnected + "\n";

        SupplicantState newWifiState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        intentString += "Supplicant State = " + newWifiState + "\n";

        SupplicantState supplicantErrorState = intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
        intentString += "Supplicant Error = " + supplicantErrorState;

        // Add network info
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        String networkInfoString = networkInfoToString(networkInfo);

        if (networkInfoString.length() > 0) {
            intentString += "\n\nNetworkInfo:\n";
            intentString += networkInfoString;
        }

        return intentString;
    }

    /**
     * Values outside the five WifiManager constants, for example 7, fall through to
     * WIFI_STATE_INVALID.
     */
    public static String wifiStateToString(int wifiState) {
        String stateText = "WIFI_STATE_INVALID";

        switch (wifiState) {
            case WifiManager.WIFI_STATE_UNKNOWN:
                stateText = "WIFI_STATE_UNKNOWN";
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                stateText = "WIFI_STATE_DISABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                stateText = "WIFI_STATE_ENABLED";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                stateText = "WIFI_STATE_DISABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                stateText = "WIFI_STATE_ENABLING";
                break;
        }

        return stateText;
    }

    /**
     * Returns an empty string for null, which callers test with length() to leave out the whole
     * NetworkInfo heading.
     */
    public static String networkInfoToString(NetworkInfo networkInfo) {
        String networkInfoString = "";

        if (networkInfo != null) {
            networkInfoString += "TypeName = " + networkInfo.getTypeName() + "\n";
            networkInfoString += "SubtypeName = " + networkInfo.getSubtypeName() + "\n";
            networkInfoString += "State = " + networkInfo.getState() + "\n";
            networkInfoString += "DetailedState = " + networkInfo.getDetailedState() + "\n";
            networkInfoString += "ExtraInfo = " + networkInfo.getExtraInfo() + "\n";
            networkInfoString += "Reason = " + networkInfo.getReason() + "\n";
            networkInfoString += "isAvaiable = " + networkInfo.isAvailable() + "\n";
            networkInfoString += "isConnected = " + networkInfo.isConnected() + "\n";
            networkInfoString += "isConnectedOrConnecting = " +
                    networkInfo.isConnectedOrConnecting() + "\n";
            networkInfoString += "isFailover = " + networkInfo.isFailover() + "\n";
            networkInfoString += "isRoaming = " + networkInfo.isRoaming() + "\n";
        }

        return networkInfoString;
    }
}
