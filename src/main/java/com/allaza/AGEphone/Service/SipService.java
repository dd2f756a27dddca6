package com.allaza.AGEphone.Service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AlarmManagerBasedTimer;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkProfileInteraction;
import com.allaza.AGEphone.Helper.ParkState;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Helper.VibrationTimer;
import com.allaza.AGEphone.Helper.WakelockForCriticalOperation;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.JNI.NativeSoundListener;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.DebugLogger.PowerLogBroadcastReceiver;
import com.allaza.AGEphone.Service.Helper.FileStorageSupervisor;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyNotifications;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface {

    private static final String LOG_TAG = "SipService";
    public static final String DEBUG_DATABASE_NAME = "DebugDatabase.db";

    private ServiceConnectivityManager serviceConnectivityManager;

    // setting paths whose changes are handled specially.
    private IndexedPath settingPathCurrentProfile;
    private IndexedPath settingPathVolumeMicrophone;
    private IndexedPath settingPathVolumeSpeaker;

    /**
     * Implementation of ServiceBinderInterface
     */
    public ServiceBinderInterface.Stub serviceBinder = new ServiceBinderInterface.Stub() {

        /**
         * Part of ServiceBinderInterface
         * @return Current SipStatus
         */
        @Override
        public SipStatus getSipStatus() throws RemoteException {
            // The binder returns lastSipStatus, not currentSipStatus. Binder calls arrive on
            // binder threads, not the main thread.
            return lastSipStatus;
        }

        /**
         * Implementation of ServiceBinderInterface
         * @return The current park state of the park manager.
         * @throws RemoteException
         */
        @Override
        public ParkState getParkState() throws RemoteException {
            return GlobalClassAccess.getParkManager().getParkState();
        }

        /**
         * Implementation of ServiceBinderInterface
         * @return The ready state of the service.
         * @throws RemoteException
         */
        @Override
        public SipServiceState.ReadyState getReadyState () throws RemoteException  {
            // sipServiceState is created in onCreate, so this is only valid after onCreate has
            // run.
            return sipServiceState.getReadyState();
        }

        /**
         * Implementation of ServiceBinderInterface
         * @return Whether a Ringtone is played at the moment.
         * @throws RemoteException
         */
        @Override
        public boolean isPlayingRingtone () throws RemoteException {
            return NativeSoundListener.isPlayingRingtone();
        }
    };

    public SipStatus currentSipStatus;
    public SipStatus lastSipStatus;

    // key to store and restore the startup attempts counter from shared preferences.
    private static final String SHARED_PREFERENCES_KEY = "SipService";
    private static final String SHARED_PREFERENCES_STARTUP_ATTEMPTS_KEY = "StartupAttempt";
    /**
     * One attempt allowed. The counter is kept in shared preferences under the keys above, so it
     * survives a process restart.
     */
    private static final int STARTUP_ATTEMPTS_LIMIT = 1;
    private static final String STARTUP_ATTEMPTS_LOG_TAG = "StartupAttemptLimit";

    /**
     * Variable that stores whether library has been started.
     */
    private boolean isServiceStarted = false;

    /**
     * Code used to construct wakelock identifier for SipAccount reregister wakelock.
     */
    private static final String WAKELOCK_ID_FORMAT_FOR_ACCOUNT_REREGISTER = "WakeLockForAccountReregister@%s";

    /**
     * Duration in seconds of the wakelock held while an account is reregistered.
     */
    public static final int WAKELOCK_DURATION_IN_SEC_FOR_ACCOUNT_REREGISTER = 60;

    /**
     * Helper object that implements the SipServiceState of the AGEphoneService
     */
    private SipServiceState sipServiceState = null;

    /**
     * Helper object that administrates Commands, that might need to be reported to the GUI when restart is finished.
     */
    protected SipManagerRestartCommandQueue restartCommandQueue = new SipManagerRestartCommandQueue();

    public String pendingAccountReferenceIdentifier;
    public static final int VIBRATION_INTERVAL = 2000;

    private VibrationTimer vibrationTimer;

    private PowerLogBroadcastReceiver powerReceiver = null;

    //Timer that is used to periodically run the keep alive command
    private AlarmManagerBasedTimer keepAliveTimer;

    //Timers to reregister accounts.
    private Map<Integer, AlarmManagerBasedTimer> timerForAccountReregister = new ConcurrentHashMap<Integer, AlarmManagerBasedTimer>();

    private WakelockForCriticalOperation permanentWakeLock;
    private WifiManager.WifiLock permanentWifiLock;

    private SipServiceBroadcastReceiver serviceBroadcastReceiver = null;

    protected int sipAccountId = -1;

    /**
     * True for the public constructor, which the OS uses. Only the protected constructor can turn
     * it off.
     */
    private boolean useForGlobalClassAccess = true;

    // informs the registered custom service event handlers about service events.
    private CallbackHandlerCollection.CustomIntentHandlerCollection<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent> customEventHandlerCollection = new CallbackHandlerCollection.CustomIntentHandlerCollection<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent>(new CallbackHandlerCollection.CustomIntentHandlerCollectionUser<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent>() {
        @Override
        public boolean informListener(ActivityBroadcastReceiver.CustomServiceEventHandler listener, ServiceEventIntent intent) {
            // The handler's return value is passed back to the collection unchanged.
            return listener.handleServiceEvent(intent);
        }
    });

    public SipService() { }
    protected SipService(boolean useForGlobalClassAccess) {
        this.useForGlobalClassAccess = useForGlobalClassAccess;
    }

    /**
     * @return The Binder that allows the communication from client-processes to the service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service gets bound");
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);

        return serviceBinder;
    }

    @Override
    public void onCreate() {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service gets created");

        // Applied before every other step of onCreate, including the uncaught-exception handler
        // and log-level choice that query AGEphoneProfile.
        AGEphoneProfile.apply();

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onCreate");

        // notify ApplicationBase about activation of this object.
        ApplicationBase.applicationUserGotActivated(this);

        super.onCreate();

        FileStorageSupervisor.initialize(this);

        restartCommandQueue.initialize();

        // Replaces the default handler for every thread in the process. It only logs and, with the
        // third-party interface, broadcasts a crash intent. It does not rethrow or end the process
        // itself.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler () {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ManagedLog.e(LOG_TAG, "Uncaught Exception in thread '" + t.getName() + "' : " + e);
                e.printStackTrace();

                if (AGEphoneProfile.useThirdPartyInterface()){
                    Intent intent = ThirdPartyNotifications.createOnCrashIntent();
                    ManagedLog.v(LOG_TAG , "onNativeCrash() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
                    sendBroadcast(intent);
                }
            }
        });

        //Register the service's broadcast receiver
        serviceBroadcastReceiver = new SipServiceBroadcastReceiver();

        // iterate over all intentFilters for this receiver.
        for ( IntentFilter intentFilter : SipServiceBroadcastReceiver.createIntentFilters() ) {
            // Broadcasts reach this receiver only from senders holding the service-process
            // permission. Each filter from createIntentFilters is registered separately.
            registerReceiver(serviceBroadcastReceiver, intentFilter, MessagingSystem.PERMISSION_SERVICE_PROCESS_ACCESS, null);
        }

        // Only one SipService may be registered globally at a time. A second onCreate while
        // another is registered aborts. The check runs even when useForGlobalClassAccess is false,
        // so such an instance also needs the slot to be free. destroy() clears the slot only for
        // instances that set it.
        if ( GlobalClassAccess.getSipService().isValid() ) {
            throw new RuntimeException();
        }

        // Instances built with useForGlobalClassAccess false run fully but never become the global
        // SipService.
        if (this.useForGlobalClassAccess) {
            GlobalClassAccess.setSipService(this);
        }

        // Paired with finishInitialization below. Everything in between belongs to the
        // initialization phase.
        InitializationManager.startInitialization();

        LegacyCallHandler.initialize(this, this, true);
        currentSipStatus = new SipStatus();
        lastSipStatus = new SipStatus();

        ContactAccessor.initialize(this);

        sipServiceState = new SipServiceState(this);

        NotificationManager.initialize(this);

        vibrationTimer = new VibrationTimer(this, VIBRATION_INTERVAL);

        ServiceAudioManager.initialize(this);
        // initialize Helper class that listens for control-commands from the OS to play the Ringtone.
        NativeSoundListener.initialize();

        NativeInterface.initialize(this);
        // Created after NativeInterface.initialize and disposed early in destroy(), before native
        // teardown.
        serviceConnectivityManager = new ServiceConnectivityManager(this);
        serviceConnectivityManager.initialize();

        GlobalClassAccess.setParkManager(ApplicationBase.getGlobalClassCreator().createParkManager());
        // The park manager is set before this point, so the binder's getParkState can use it once
        // initialization is finished.
        InitializationManager.finishInitialization();

        // get paths for observing global setting changes.
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try {
            settingPathVolumeMicrophone = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE);
            settingPathVolumeSpeaker = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER);
            settingPathCurrentProfile = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
        }
        catch (Exceptions.SettingBaseException e) {
            // On failure, the paths above that were not yet read stay null.
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
        // registers the listener that observes setting-changes. needs to be created after paths are created.
        startListeningForDatabaseChanges();

        ManagedLog.LogLevel logLevel = (AGEphoneProfile.logMutex()) ?
                ManagedLog.LogLevel.MUTEX :
                AGEphoneProfile.getLogLevel();
        // The native SIP manager is created only after all helpers, global paths and listeners are
        // set up. With mutex logging enabled, the MUTEX level replaces the profile's log level.
        NativeInterface.sipManagerCreate(logLevel, StringFormatter.getString(R.string.app_name));

        NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
    }

    /**
     * Start a permanent Wakelock, depending on the current setting in AGEphoneService.
     */
    private void startPermanentWakelock() {

        try {
            //Wakelock is used in background so the service doesn't sleep when the screen locks.
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            boolean shouldStartWakelock = settingsAccessor.readGlobalBooleanValue(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK);

            if (shouldStartWakelock) {
                // If a permanent Wakelock exists, don't create a new one.
                if (permanentWakeLock == null) {
                    try {
                        // create the permanent wakelock object.
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWakelock() Creating permanent Wakelock...");
                        // The name identifies this lock in the WakelockForCriticalOperation
                        // registry. A second creation under it raises
                        // WakelockAlreadyExistsException.
                        permanentWakeLock = WakelockForCriticalOperation.createWakelockForCriticalOperation("SipServicePermanentWakeLock");
                    } catch (WakelockForCriticalOperation.WakelockAlreadyExistsException e) {
                        ManagedLog.e(LOG_TAG, "[WAKELOCK] startPermanentWakelock() Could not create WakelockForCriticalOperation: " + e.getMessage());
                        // The wakelock is left uncreated and unacquired. permanentWakeLock stays
                        // null, so a later call tries again.
                        return;
                    }

                    // and acquire it.
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWakelock() Acquiring permanent Wakelock...");
                    permanentWakeLock.acquire();
                    ManagedLog.i(LOG_TAG, "[WAKELOCK] startPermanentWakelock() permanent Wakelock acquired.");
                } else {
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWakelock() permanent Wakelock was already acquired!");
                }
            } else {
                //The wakeLock is not acquired as setting is set to false.
                ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWakelock() NOT acquiring permanent Wakelock...");
                // With the setting off, an existing lock is also released, so repeated calls
                // follow the current setting in both directions.
                stopPermanentWakelock();
            }

        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Stop the permanent Wakelock, as it is not needed any longer, if ever.
     */
    private void stopPermanentWakelock() {
        if (permanentWakeLock != null) {
            // Here we release the permanent Wakelock.
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWakelock() Releasing permanent Wakelock...");
            permanentWakeLock.release();
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWakelock() Destroying permanent Wakelock...");
            // The lock is released, then destroyed through the registry by id, so a new lock with
            // the same name can be created later.
            WakelockForCriticalOperation.releaseAndDestroyWakelock(permanentWakeLock.getId());
            // Reference to permanentWakeLock is deleted to allow the garbage collector to delete it.
            permanentWakeLock = null;
        } else {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWakelock() There is no permanent Wakelock.");
        }
    }

    /**
     * Wifi lock is used in background so the service acquires the radio in order to keep the same Wifi connection open.
     * Wifi lock is only activated if the setting and the preferred network settings call for it.
     */
    private void startPermanentWifilock() {

        try {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Checking if permanent Wifilock is desired...");
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            boolean shouldStartWifiLock = settingsAccessor.readGlobalBooleanValue(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK);
            boolean canUseWifilock = false;

            //Check the state of the mobile connection.
            ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo connectionInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean preferredUseMobileNetwork = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK);
            boolean preferredUseWifiNetwork = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK);
            boolean preferredRegisterOnlyOnMatch = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK);

            // Wifilock eligibility. If there is no mobile network or it is unavailable, preferring
            // Wifi is enough. If mobile is available, the profile must prefer Wifi, not prefer
            // mobile, and register only on a match. For example, mobile available with Wifi and
            // mobile both preferred gives no lock.
            if ( (connectionInfo == null) || (!connectionInfo.isAvailable()) ) {

                // user prefers Wifi:
                if ( preferredUseWifiNetwork ) {
                    canUseWifilock = true;
                }
            }
            else {

                if ( (!preferredUseMobileNetwork)
                    && (preferredUseWifiNetwork)
                    && (preferredRegisterOnlyOnMatch) ) {
                    canUseWifilock = true;
                }
            }


            if (shouldStartWifiLock) {
                ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() User setting is to use permanent wifilock.");
                if (canUseWifilock) {
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Current connection supports wifilock, will acquire permanent wifilock...");

                    if (permanentWifiLock == null){
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Creating permanent Wifilock...");
                        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                        // WIFI_MODE_FULL keeps the Wifi radio associated and active while the lock
                        // is held.
                        permanentWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AGEphoneServiceWifiLock");
                    }
                    else {
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() permanent Wifilock is already created!");
                    }

                    // WifiLock is reference counted by default, so acquiring it twice would need
                    // two releases. Checking isHeld keeps a single hold, which lets one release in
                    // stopPermanentWifilock free it.
                    if(!permanentWifiLock.isHeld()){

                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Acquiring permanent Wifilock...");
                        permanentWifiLock.acquire();
                    }
                    else {
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() permanent Wifilock is already acquired!");
                    }

                } else {
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Current connection does NOT supports wifilock, will NOT acquire wifilock.");
                    // Conditions no longer allow a wifilock, so one held from an earlier call is
                    // dropped.
                    stopPermanentWifilock();
                }
            } else {
                ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() User setting is NOT to use background wifilock. NOT acquiring permanent Wifilock.");
                stopPermanentWifilock();
            }

        } catch (SettingsAccessor.NoCurrentProfileException e) {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Could not start permanent Wifilock: " + e.getMessage());
        }
        catch (Exceptions.SettingBaseException e) {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Could not start permanent Wifilock: " + e.getMessage());
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
      }

    private void stopPermanentWifilock() {
        if (permanentWifiLock != null) {
            // Releasing a reference-counted WifiLock that is not held throws a RuntimeException,
            // hence the isHeld check.
            if(permanentWifiLock.isHeld()){
                // Here we release the permanent Wifilock.
                ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWifilock() Releasing permanent Wifilock...");
                permanentWifiLock.release();
            }else {
                ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWifilock() Permanent Wifilock was not acquired.");
            }
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWifilock() Removing permanent Wifilock...");
            permanentWifiLock = null;

        } else {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWifilock() There is no permanent Wifilock.");
        }

    }

    /**
     * Called when service is disposed by OS.
     */
    @Override
    public void onDestroy() {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service gets destroyed");

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE","onDestroy()");

        boolean shouldStopNative = true;
        // Native teardown is always included when the OS destroys the service. Cleanup runs before
        // super.onDestroy and the deactivation notice.
        destroy(shouldStopNative);

        super.onDestroy();

        // notify ApplicationBase about disposal of this object.
        ApplicationBase.applicationUserGotDeactivated(this, true);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        // Ends the whole process after teardown, so all static helpers disposed in destroy() start
        // fresh on the next create. Nothing may be placed after this call.
        System.exit(0);
    }

    @Override
    public void destroy(boolean shouldStopNative) {
        // Cleared first so that anything called during teardown sees the service as not started.
        isServiceStarted = false;

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "destroy()");

        // stops observing setting changes.
        stopListeningForDatabaseChanges();

        //Unregister the service's broadcast receiver
        if (serviceBroadcastReceiver != null) {
            unregisterReceiver(serviceBroadcastReceiver);
            serviceBroadcastReceiver = null;
        }

        if( powerReceiver != null ){
            unregisterReceiver(powerReceiver);
        }

        if (serviceConnectivityManager != null) {
            serviceConnectivityManager.dispose();
        }

        restartCommandQueue.dispose();

        customEventHandlerCollection.clear();

        InitializationManager.startDisposing();

        // Callers may pass false to keep the native SIP manager alive while Java-side state is
        // disposed.
        if (shouldStopNative) {
            // run sipManagerDestroy wrapped in interactionMonitoring-Framework, because this method might be called
            // from the onDestroy-callback of the Service.
            boolean interactionEntryWasSet = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
            NativeInterface.sipManagerDestroy();
            if (interactionEntryWasSet) {
                InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
            }
        }
        // The vibration timer is created unconditionally in onCreate, so it is stopped here
        // without a null check.
        vibrationTimer.stop();
        //Wakelock is stopped as service and library are now disposed.
        ManagedLog.v(LOG_TAG, "[WAKELOCK] destroy() Stopping permanent wakelock and wifilock...");
        stopPermanentWakelock();
        stopPermanentWifilock();

        NotificationManager.dispose();

        ServiceAudioManager.dispose(this);
        LegacyCallHandler.dispose();

        // deinitialize Helper class that listens for control-commands from the OS for Ringtone-control.
        NativeSoundListener.dispose();
        NativeInterface.dispose();
        dispose();

        // Mirrors the registration in onCreate. The park manager is unset unconditionally, since
        // onCreate always sets it.
        if (this.useForGlobalClassAccess) {
            GlobalClassAccess.unsetSipService();
        }
        GlobalClassAccess.unsetParkManager();

        // reset number of failed startup-attempts to make further startup-attempts possible
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] destroy() Clearing startup attempts...");
        // Resets the counter that is checked against STARTUP_ATTEMPTS_LIMIT. Without this, the
        // next start could be refused after a clean shutdown.
        clearStartupAttempts();

        if (AGEphoneProfile.useThirdPartyInterface() || AGEphoneProfile.isThirdPartyInterfaceSpecifiedInManifest() || AGEphoneProfile.isDebug()){
            ThirdPartyInterface.disposeThirdPartyInterface(this);
        }

        InitializationManager.finishDisposing();

        ManagedLog.i(LOG_TAG , "Service Destroyed");

        //Clean up the pending unanswered commands
        unansweredCommandHandler.disposeUnansweredCommands();
    }

    /**
     * Observes changes from SettingsAccessor.
     */
    private SettingsAccessor.GlobalSettingChangeListener globalSettingChangeListener = new SettingsAccessor.GlobalSettingChangeListener() {
        @Override
        public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldValue, GlobalSettingsDatabaseEntry newValue, int changeSetId) {

            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] onGlobalSettingChanged()");

            IndexedPath changedSettingPath = newValue.getPath();

            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] volume microphone path: " +  SipService.this.settingPathVolumeMicrophone.getPathAsString());
            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] volume speaker path: " +  SipService.this.settingPathVolumeSpeaker.getPathAsString());

            // volume changes only need the volumes to be reset, all other changes restart the library
            if (SipService.this.settingPathVolumeMicrophone.equals(changedSettingPath) || SipService.this.settingPathVolumeSpeaker.equals(changedSettingPath)) {
                ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] will reset volume because setting " + changedSettingPath.getPathAsString() + " changed.");
                SipService.this.settingChangesFinishedHandler.resetVolumesOnSettingChangesFinished = true;
            }
            else {
                ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] will restart library because setting " + changedSettingPath.getPathAsString() + " changed.");
                SipService.this.settingChangesFinishedHandler.restartLibraryOnSettingChangesFinished = true;
            }

            // check if the current profile changed, if so we must register / deregister the listeners for changes on the new current profile.

            if (SipService.this.settingPathCurrentProfile.equals(changedSettingPath)) {
                stopListeningForDatabaseChanges();
                startListeningForDatabaseChanges();
            }
        }
    };

    /**
     * Observes changes from SettingsAccessor.
     */
    private SettingsAccessor.ProfileSettingChangeListener profileSettingChangeListener = new SettingsAccessor.ProfileSettingChangeListener() {
        @Override
        public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, ProfileSettingsDatabaseEntry oldValue, ProfileSettingsDatabaseEntry newValue, int changeSetId) {
            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] onProfileSettingChanged()");
            // Any change to the current profile's settings restarts the library. There is no
            // volume special case here.
            SipService.this.settingChangesFinishedHandler.restartLibraryOnSettingChangesFinished = true;
        }
    };

    /**
     * Performs actions once setting changes have been committed.
     */
    private SettingChangesFinishedHandler settingChangesFinishedHandler = new SettingChangesFinishedHandler();


    /**
     * Handle Commands, that were stored to be reported to the GUI.
     */
    private UnansweredCommandHandler unansweredCommandHandler = new UnansweredCommandHandler();
}
