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
import android.os.Build;
import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.GCM.CommonUtilities;
import com.allaza.AGEphone.Helper.ObjectMap;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import java.util.HashMap;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentCodecSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentMediaSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentSipSettings;
import com.allaza.AGEphone.Activity.SipSettings.SipCodecSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.NetworkConnection;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import java.util.LinkedList;
import java.util.List;
import android.text.TextUtils;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.ContactRewriteMethod;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.ContactRewriteType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.HoldType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.KeepAliveType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.PrivacyType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.PushNotificationType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.SpeakerRoute;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.TransportType;
import com.allaza.AGEphone.ApplicationBase.ApplicationUserInterface;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.JNI.PrioritizedAudioRecord;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsResultCollection;
import java.security.InvalidParameterException;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import android.media.AudioManager;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.SipStatus.AccountData;
import com.allaza.AGEphone.Activity.SipStatus.AccountStatus;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ReturnParameters;

/**
 * Serves as the SipServiceInterface that GlobalClassAccess hands to other components and as an
 * ApplicationUserInterface that ApplicationBase is told about on create and destroy. Native events
 * reach this class through handleEvent, and commands from other components arrive through
 * receiveIntent, so most state changes start in one of these two methods.
 */
public class SipService extends Service implements GlobalClassAccess.SipServiceInterface, ApplicationBase.ApplicationUserInterface {

    /**
     * Same text as the literal "SipService" tag that most methods further down pass to ManagedLog,
     * so one log filter covers both.
     */
    private static final String LOG_TAG = "SipService";
    public static final String DEBUG_DATABASE_NAME = "DebugDatabase.db";

    /**
     * Created and initialized in onCreate, disposed in destroy and set to null in dispose;
     * SettingChangesFinishedHandler checks it for null before use because dispose clears it.
     */
    private ServiceConnectivityManager serviceConnectivityManager;

    // setting paths whose changes are handled specially.
    private IndexedPath settingPathCurrentProfile;
    /**
     * Resolved once in onCreate together with the current-profile path.
     * globalSettingChangeListener compares each changed path against these two to choose a volume
     * reset over a library restart, and initSoundSystemAndAddAccount and
     * SettingChangesFinishedHandler read the stored volumes through them.
     */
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
            // Returns lastSipStatus rather than currentSipStatus: handleEvent updates
            // lastSipStatus only after the event was handed to NotificationManager, so a bound
            // client sees a state that matches the events already dispatched.
            return lastSipStatus;
        }

        /**
         * Implementation of ServiceBinderInterface
         * @return The current park state of the park manager.
         * @throws RemoteException
         */
        @Override
        public ParkState getParkState() throws RemoteException {
            // Looked up through GlobalClassAccess on every call instead of being cached, because
            // onCreate installs the park manager and destroy unsets it.
            return GlobalClassAccess.getParkManager().getParkState();
        }

        /**
         * Implementation of ServiceBinderInterface
         * @return The ready state of the service.
         * @throws RemoteException
         */
        @Override
        public SipServiceState.ReadyState getReadyState () throws RemoteException  {
            // Delegates to the SipServiceState built in onCreate, whose ready state receiveIntent
            // updates from EVENT_ON_READY_STATUS_CHANGED broadcasts.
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

    /**
     * Updated at the start of handleEvent, before the event's side effects run, so code inside
     * handleEvent, such as the busy check for incoming calls, already sees the new call. Created
     * in onCreate and set to null in dispose.
     */
    public SipStatus currentSipStatus;
    /**
     * Updated at the end of handleEvent, after dispatch, and returned to bound clients by the
     * binder; during one handleEvent call it therefore trails currentSipStatus by that event.
     */
    public SipStatus lastSipStatus;

    // key to store and restore the startup attempts counter from shared preferences.
    private static final String SHARED_PREFERENCES_KEY = "SipService";
    /**
     * Preference file name and key under which addStartupAttempt, clearStartupAttempts and
     * didStartupAttemptsExceedLimit keep the attempt counter; those methods spell out the same
     * strings literally.
     */
    private static final String SHARED_PREFERENCES_STARTUP_ATTEMPTS_KEY = "StartupAttempt";
    /**
     * didStartupAttemptsExceedLimit compares against a local constant of the same value with a
     * strict greater-than, so the stored count must reach 2 before a start is refused.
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
    /**
     * Interval handed to the VibrationTimer that onCreate creates.
     */
    public static final int VIBRATION_INTERVAL = 2000;

    /**
     * Started for the first manually answered incoming call in handleEvent and stopped on accept,
     * on connecting, on disconnect and in destroy; dispose sets it to null, which is why destroy
     * stops it before calling dispose.
     */
    private VibrationTimer vibrationTimer;

    /**
     * Created and registered in onStartCommand only when the event log is enabled; destroy
     * unregisters it when it is non-null and dispose drops the reference.
     */
    private PowerLogBroadcastReceiver powerReceiver = null;

    //Timer that is used to periodically run the keep alive command
    private AlarmManagerBasedTimer keepAliveTimer;

    //Timers to reregister accounts.
    private Map<Integer, AlarmManagerBasedTimer> timerForAccountReregister = new ConcurrentHashMap<Integer, AlarmManagerBasedTimer>();

    /**
     * Null means no permanent wakelock is held: startPermanentWakelock creates and acquires it
     * once, stopPermanentWakelock releases it, removes it from the registry and nulls the field.
     */
    private WakelockForCriticalOperation permanentWakeLock;
    /**
     * Created lazily by startPermanentWifilock and reused across acquire calls;
     * stopPermanentWifilock releases it if held and drops the reference, so the next start creates
     * a new WifiLock.
     */
    private WifiManager.WifiLock permanentWifiLock;

    /**
     * Registered in onCreate for every filter returned by
     * SipServiceBroadcastReceiver.createIntentFilters and unregistered once in destroy, which
     * nulls it so a second destroy skips the unregister.
     */
    private SipServiceBroadcastReceiver serviceBroadcastReceiver = null;

    /**
     * Native id of the current SIP account, -1 meaning none. sipManagerStart and
     * initSoundSystemAndAddAccount reset it, handleEvent sets it on
     * EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL and resets it on a remove result for the same id.
     * Dialing and blind transfer read it as the account to use.
     */
    protected int sipAccountId = -1;

    /**
     * When false, as set through the protected constructor, onCreate and destroy neither register
     * nor unregister this instance in GlobalClassAccess; the check in onCreate that no valid
     * service is already registered still runs.
     */
    private boolean useForGlobalClassAccess = true;

    // informs the registered custom service event handlers about service events.
    private CallbackHandlerCollection.CustomIntentHandlerCollection<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent> customEventHandlerCollection = new CallbackHandlerCollection.CustomIntentHandlerCollection<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent>(new CallbackHandlerCollection.CustomIntentHandlerCollectionUser<ActivityBroadcastReceiver.CustomServiceEventHandler, ServiceEventIntent>() {
        @Override
        public boolean informListener(ActivityBroadcastReceiver.CustomServiceEventHandler listener, ServiceEventIntent intent) {
            // The handler's return value is what lets it cancel an event: handleEvent skips
            // NotificationManager dispatch when informListeners reports true.
            return listener.handleServiceEvent(intent);
        }
    });

    /**
     * No-argument constructor used when the platform instantiates the service;
     * useForGlobalClassAccess keeps its default of true.
     */
    public SipService() { }
    /**
     * Lets a subclass create an instance that does not occupy the GlobalClassAccess slot.
     */
    protected SipService(boolean useForGlobalClassAccess) {
        this.useForGlobalClassAccess = useForGlobalClassAccess;
    }

    /**
     * @return The Binder that allows the communication from client-processes to the service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Only brackets the bind with interaction monitoring; every client receives the same
        // binder object, which dispose later sets to null.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service gets bound");
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);

        return serviceBinder;
    }

    @Override
    public void onCreate() {
        // Order matters in onCreate: profile, logging and storage first, then the global
        // registration, then the helper singletons between startInitialization and
        // finishInitialization, then the setting listeners, and only then the native manager is
        // created. Starting the library happens later, through the restart queue that
        // onStartCommand feeds.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service gets created");

        // Runs before anything else in onCreate reads AGEphoneProfile flags, such as
        // useThirdPartyInterface in the exception handler and logMutex for the native log level.
        AGEphoneProfile.apply();

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onCreate");

        // notify ApplicationBase about activation of this object.
        ApplicationBase.applicationUserGotActivated(this);

        super.onCreate();

        // FileStorageSupervisor is used again in handleEvent, which checks storage limits after
        // calls that went to the answering machine.
        FileStorageSupervisor.initialize(this);

        // Initialized before onStartCommand can queue the first FULL_RESTART command.
        restartCommandQueue.initialize();

        // Replaces the default handler for every thread in the process. It logs and, with the
        // third-party interface, broadcasts a crash intent. It then hands the exception on to the
        // handler that was installed before.
        final Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler () {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ManagedLog.e(LOG_TAG, "Uncaught Exception in thread '" + t.getName() + "' : " + e);
                e.printStackTrace();

                // The crash broadcast is sent only when the third-party interface is in use;
                // logging happens in every case.
                if (AGEphoneProfile.useThirdPartyInterface()){
                    Intent intent = ThirdPartyNotifications.createOnCrashIntent();
                    ManagedLog.v(LOG_TAG , "onNativeCrash() [ThirdPartyNotification] SendIntentAction : " + intent.getAction());
                    sendBroadcast(intent);
                }

                // Chaining keeps whatever handler was installed before this one, so its behaviour
                // still applies after the logging; with no previous handler the exception ends
                // here.
                if (previousUncaughtExceptionHandler != null) {
                    previousUncaughtExceptionHandler.uncaughtException(t, e);
                }
            }
        });

        //Register the service's broadcast receiver
        serviceBroadcastReceiver = new SipServiceBroadcastReceiver();

        // iterate over all intentFilters for this receiver.
        for ( IntentFilter intentFilter : SipServiceBroadcastReceiver.createIntentFilters() ) {
            // The permission string is the broadcast permission, so only senders holding it reach
            // the receiver; all filters share the one receiver object.
            registerReceiver(serviceBroadcastReceiver, intentFilter, MessagingSystem.PERMISSION_SERVICE_PROCESS_ACCESS, null);
        }

        // Creating a second instance while one is already registered in GlobalClassAccess aborts
        // with a RuntimeException, so two services never share the global slot.
        if ( GlobalClassAccess.getSipService().isValid() ) {
            throw new RuntimeException();
        }

        if (this.useForGlobalClassAccess) {
            // Registered before the helpers below are initialized; destroy unsets it only under
            // the same flag.
            GlobalClassAccess.setSipService(this);
        }

        // startInitialization and finishInitialization bracket the helper setup; destroy mirrors
        // them with startDisposing and finishDisposing.
        InitializationManager.startInitialization();

        // LegacyCallHandler is asked in handleEvent whether a legacy call is active when deciding
        // to reject an incoming call as busy.
        LegacyCallHandler.initialize(this, this, true);
        // Both snapshots exist before NativeInterface is initialized below, so handleEvent has
        // somewhere to write status once native events arrive.
        currentSipStatus = new SipStatus();
        lastSipStatus = new SipStatus();

        ContactAccessor.initialize(this);

        // handleEvent asks this SipServiceState to recompute the overall call state after every
        // call-specific notification, and receiveIntent stores ready-state changes in it.
        sipServiceState = new SipServiceState(this);

        NotificationManager.initialize(this);

        vibrationTimer = new VibrationTimer(this, VIBRATION_INTERVAL);

        ServiceAudioManager.initialize(this);
        // initialize Helper class that listens for control-commands from the OS to play the Ringtone.
        NativeSoundListener.initialize();

        // NativeInterface is initialized before ServiceConnectivityManager and before
        // sipManagerCreate further down; destroy disposes it only after sipManagerDestroy.
        NativeInterface.initialize(this);
        serviceConnectivityManager = new ServiceConnectivityManager(this);
        serviceConnectivityManager.initialize();

        // The park manager comes from the global class creator; sipManagerStart and the
        // registration branch of handleEvent check isValid before using it.
        GlobalClassAccess.setParkManager(ApplicationBase.getGlobalClassCreator().createParkManager());
        InitializationManager.finishInitialization();

        // get paths for observing global setting changes.
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // If the paths cannot be resolved the error is reported as CRITICAL_ERROR and onCreate
        // continues, leaving the corresponding fields null.
        try {
            settingPathVolumeMicrophone = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE);
            settingPathVolumeSpeaker = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER);
            settingPathCurrentProfile = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
        }
        catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
        // registers the listener that observes setting-changes. needs to be created after paths are created.
        startListeningForDatabaseChanges();

        // logMutex overrides the configured level with MUTEX; otherwise the profile's log level is
        // passed to the native manager.
        ManagedLog.LogLevel logLevel = (AGEphoneProfile.logMutex()) ?
                ManagedLog.LogLevel.MUTEX :
                AGEphoneProfile.getLogLevel();
        // Creates the native SIP manager labelled with the application name; starting it is the
        // separate step done in sipManagerStart.
        NativeInterface.sipManagerCreate(logLevel, StringFormatter.getString(R.string.app_name));

        NetworkProfileInteraction.switchProfileToMatchingPreferredNetworkIfApplicable();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
    }

    /**
     * Start a permanent Wakelock, depending on the current setting in AGEphoneService.
     */
    private void startPermanentWakelock() {

        // GENERAL_USE_WAKE_LOCK is read on every call, so each successful start applies the
        // current value: off releases an existing lock, on creates one if none exists.
        try {
            //Wakelock is used in background so the service doesn't sleep when the screen locks.
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            boolean shouldStartWakelock = settingsAccessor.readGlobalBooleanValue(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK);

            if (shouldStartWakelock) {
                // If a permanent Wakelock exists, don't create a new one.
                if (permanentWakeLock == null) {
                    // WakelockAlreadyExistsException means a lock with this name is already
                    // registered; the method then returns with the field still null and nothing
                    // acquired.
                    try {
                        // create the permanent wakelock object.
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWakelock() Creating permanent Wakelock...");
                        permanentWakeLock = WakelockForCriticalOperation.createWakelockForCriticalOperation("SipServicePermanentWakeLock");
                    } catch (WakelockForCriticalOperation.WakelockAlreadyExistsException e) {
                        ManagedLog.e(LOG_TAG, "[WAKELOCK] startPermanentWakelock() Could not create WakelockForCriticalOperation: " + e.getMessage());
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
            // The lock is both released and removed from the WakelockForCriticalOperation registry
            // by its id, then the field is nulled so the next start creates a fresh one under the
            // same name.
            permanentWakeLock.release();
            ManagedLog.v(LOG_TAG, "[WAKELOCK] stopPermanentWakelock() Destroying permanent Wakelock...");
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
            // canUseWifilock depends on the mobile radio state and three profile preferences and
            // is combined with the user setting further down.
            boolean canUseWifilock = false;

            //Check the state of the mobile connection.
            ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null when the device has no mobile network type, which the
            // check below treats like an unavailable mobile connection.
            NetworkInfo connectionInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean preferredUseMobileNetwork = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK);
            boolean preferredUseWifiNetwork = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK);
            boolean preferredRegisterOnlyOnMatch = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK);

            // Without a usable mobile connection the lock is allowed when the profile prefers
            // Wi-Fi. With mobile available it is allowed only for mobile off, Wi-Fi on and
            // register-only-in-preferred on; for example mobile on and Wi-Fi on gives no lock and
            // stops an existing one.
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


            // Both the user setting and canUseWifilock must hold; otherwise stopPermanentWifilock
            // releases any lock kept from an earlier start.
            if (shouldStartWifiLock) {
                ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() User setting is to use permanent wifilock.");
                if (canUseWifilock) {
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Current connection supports wifilock, will acquire permanent wifilock...");

                    if (permanentWifiLock == null){
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Creating permanent Wifilock...");
                        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                        // WIFI_MODE_FULL keeps the Wi-Fi radio active while held; the tag names
                        // the lock in the platform's lock accounting.
                        permanentWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AGEphoneServiceWifiLock");
                    }
                    else {
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() permanent Wifilock is already created!");
                    }

                    // A WifiLock is reference counted by default, so acquiring it again while held
                    // would need two releases; the isHeld check keeps one acquire per lock.
                    if(!permanentWifiLock.isHeld()){

                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Acquiring permanent Wifilock...");
                        permanentWifiLock.acquire();
                    }
                    else {
                        ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() permanent Wifilock is already acquired!");
                    }

                } else {
                    ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Current connection does NOT supports wifilock, will NOT acquire wifilock.");
                    stopPermanentWifilock();
                }
            } else {
                ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() User setting is NOT to use background wifilock. NOT acquiring permanent Wifilock.");
                stopPermanentWifilock();
            }

        } catch (SettingsAccessor.NoCurrentProfileException e) {
            // A missing current profile is only logged, whereas other setting errors are also
            // passed to ErrorManager.
            ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Could not start permanent Wifilock: " + e.getMessage());
        }
        catch (Exceptions.SettingBaseException e) {
            ManagedLog.v(LOG_TAG, "[WAKELOCK] startPermanentWifilock() Could not start permanent Wifilock: " + e.getMessage());
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
      }

    private void stopPermanentWifilock() {
        // The lock is released only when held, but the reference is dropped in both cases, so
        // startPermanentWifilock creates a new WifiLock next time.
        if (permanentWifiLock != null) {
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
        // destroy(true) also stops the native manager; other callers of the public destroy can
        // pass false to keep it running.
        destroy(shouldStopNative);

        // super.onDestroy runs after this class's own teardown is complete.
        super.onDestroy();

        // notify ApplicationBase about disposal of this object.
        ApplicationBase.applicationUserGotDeactivated(this, true);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        // Ends the process once teardown is done, so static helpers and native library state do
        // not carry over to a later service instance.
        System.exit(0);
    }

    @Override
    public void destroy(boolean shouldStopNative) {
        // Cleared first so that a later onStartCommand on this instance counts a startup attempt
        // and queues a full restart again.
        isServiceStarted = false;

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "destroy()");

        // stops observing setting changes.
        stopListeningForDatabaseChanges();

        //Unregister the service's broadcast receiver
        if (serviceBroadcastReceiver != null) {
            unregisterReceiver(serviceBroadcastReceiver);
            serviceBroadcastReceiver = null;
        }

        // This receiver only exists when onStartCommand registered it; dispose drops the reference
        // afterwards.
        if( powerReceiver != null ){
            unregisterReceiver(powerReceiver);
        }

        if (serviceConnectivityManager != null) {
            serviceConnectivityManager.dispose();
        }

        restartCommandQueue.dispose();

        // With the custom handlers cleared, events raised during the teardown below go to
        // NotificationManager without being offered for cancellation.
        customEventHandlerCollection.clear();

        InitializationManager.startDisposing();

        // The native manager is destroyed only when shouldStopNative is set; the surrounding
        // toggle allows wrapped interaction during the call and sets it back to false only when
        // the setter reported true.
        if (shouldStopNative) {
            // run sipManagerDestroy wrapped in interactionMonitoring-Framework, because this method might be called
            // from the onDestroy-callback of the Service.
            boolean interactionEntryWasSet = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
            NativeInterface.sipManagerDestroy();
            if (interactionEntryWasSet) {
                InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
            }
        }
        // Stopped here because dispose, called further down, sets vibrationTimer to null.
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
        // NativeInterface is disposed only after every native call in destroy, including
        // sipManagerDestroy and the audio teardown.
        NativeInterface.dispose();
        // dispose nulls fields and disposes sipServiceState, so it follows every step that still
        // uses them.
        dispose();

        if (this.useForGlobalClassAccess) {
            GlobalClassAccess.unsetSipService();
        }
        // The park manager is unset regardless of useForGlobalClassAccess, since onCreate installs
        // it unconditionally.
        GlobalClassAccess.unsetParkManager();

        // reset number of failed startup-attempts to make further startup-attempts possible
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] destroy() Clearing startup attempts...");
        clearStartupAttempts();

        // Uses the same condition as onStartCommand, which prepares the third-party interface, so
        // whatever was prepared there is disposed here.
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

            // Only the path of the new value is compared; the change type and old value play no
            // part.
            IndexedPath changedSettingPath = newValue.getPath();

            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] volume microphone path: " +  SipService.this.settingPathVolumeMicrophone.getPathAsString());
            ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] volume speaker path: " +  SipService.this.settingPathVolumeSpeaker.getPathAsString());

            // volume changes only need the volumes to be reset, all other changes restart the library
            if (SipService.this.settingPathVolumeMicrophone.equals(changedSettingPath) || SipService.this.settingPathVolumeSpeaker.equals(changedSettingPath)) {
                ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] will reset volume because setting " + changedSettingPath.getPathAsString() + " changed.");
                // Setting the flag only records the need; SettingChangesFinishedHandler acts once
                // the change set is committed, so several changed settings in one commit lead to a
                // single restart.
                SipService.this.settingChangesFinishedHandler.resetVolumesOnSettingChangesFinished = true;
            }
            else {
                ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] will restart library because setting " + changedSettingPath.getPathAsString() + " changed.");
                // Any other global setting, the current-profile path included, schedules a library
                // restart.
                SipService.this.settingChangesFinishedHandler.restartLibraryOnSettingChangesFinished = true;
            }

            // check if the current profile changed, if so we must register / deregister the listeners for changes on the new current profile.

            if (SipService.this.settingPathCurrentProfile.equals(changedSettingPath)) {
                // The profile-specific listener is bound to a profile id, so after a profile
                // switch all three listeners are unregistered and registered again for the new id.
                // Flags already set survive, since settingChangesFinishedHandler is the same
                // object.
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
            // Every profile setting change schedules a restart; unlike global settings there is no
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


	
	
	

	
	


	
	/**
	 * Clears the startup counter, as destroy does once more after calling this. With serviceBinder
	 * nulled, a later onBind returns null.
	 */
	private void dispose() {
		clearStartupAttempts();

		vibrationTimer = null;
		serviceBinder = null;

		currentSipStatus = null;
		lastSipStatus = null;

		pendingAccountReferenceIdentifier = null;
		powerReceiver = null;

		serviceConnectivityManager = null;
		permanentWakeLock = null;
		permanentWifiLock = null;

		// sipServiceState is disposed before its reference is dropped.
		sipServiceState.dispose();
		sipServiceState = null;
	}

	@Override
	public void onRebind(Intent i) {
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Service gets rebound");
		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);
		
		super.onRebind(i);
	}

	@Override
	public boolean onUnbind(Intent i) {
		// Only interaction monitoring; unbinding is left to the base class, whose result is
		// returned unchanged.
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Service gets unbound");
		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);

		return super.onUnbind(i);		
	}

	//Will be called if startService is used as primary start method
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on every start command, including the recreation the platform performs because of
		// START_STICKY; isServiceStarted limits the start logic to the first command after
		// creation or destroy.
		InteractionMonitoring.interactionEntry("SipService",
				InteractionMonitoring.InteractionSource.OS, "Start command received");

		ManagedLog.dTagged("SipService", "LIFECYCLE", "onStartCommand");
		
		// With the event log enabled, each start command creates and registers a
		// PowerLogBroadcastReceiver for power, battery, screen and shutdown broadcasts.
		if (AGEphoneProfile.useEventLog()) {
			powerReceiver = new PowerLogBroadcastReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			filter.addAction(Intent.ACTION_BATTERY_OKAY);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			// The USB mass storage actions are added only below API level 14.
			if (Build.VERSION.SDK_INT < 14) {
				filter.addAction(Intent.ACTION_UMS_CONNECTED);
				filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
			}

			filter.addAction(Intent.ACTION_SHUTDOWN);

			registerReceiver(powerReceiver, filter);
		}

		if (!isServiceStarted) {
			ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Adding startup attempts...");
			// The counter is raised before the check and cleared again right after the restart is
			// queued, so it stays raised only if the process dies in between. Example: a stored 0
			// becomes 1, not above the limit 1, so the restart is queued and the counter reset; a
			// stored 1 becomes 2 and the start is refused.
			addStartupAttempt();

			if (didStartupAttemptsExceedLimit()) {
				ManagedLog.w("SipService",
						"[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Startup attempts exceeded limit, will not try to initialize.");

				// A refused start still informs listeners: the same intent is sent as TRYING and
				// then, with the extra overwritten, as NOT_READY, followed by START_FINISHED
				// flagged for distribution while the library is offline.
				Intent onReadyStatusChangedIntent = new ServiceEventIntent(
						MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
				onReadyStatusChangedIntent.putExtra("readyState",
						SipServiceState.ReadyState.TRYING.toInt());
				handleEvent(onReadyStatusChangedIntent);

				onReadyStatusChangedIntent.putExtra("readyState",
						SipServiceState.ReadyState.NOT_READY.toInt());
				handleEvent(onReadyStatusChangedIntent);

				Intent onStartedIntent = new ServiceEventIntent(
						MessagingTypes.EventType.EVENT_SIP_MANAGER_START_FINISHED);
				onStartedIntent.putExtra(
						"distributeIntentIfLibraryIsOffline",
						true);
				handleEvent(onStartedIntent);
			} else {
				String referenceIdentifier = "onStartCommand";
				// The library is not started directly; a FULL_RESTART is queued with the reference
				// "onStartCommand" and no setting overrides.
				restartCommandQueue.addRestartCommandToQueue(
						SipManagerRestartCommand.Type.FULL_RESTART,
						SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED,
						referenceIdentifier, null, null);

				ManagedLog.i("SipService", "sip service initialized");
				
				ManagedLog.i("SipService",
						"[LIFECYCLE] [STARTUP_ATTEMPTS] onStartCommand() Clearing startup attempts...");
				clearStartupAttempts();
			}

			// Set in both branches, so a refused start is not retried by later start commands
			// until destroy clears the flag.
			isServiceStarted = true;
		}

		// third party related
		if (AGEphoneProfile.useThirdPartyInterface()
				|| AGEphoneProfile.isThirdPartyInterfaceSpecifiedInManifest()
				|| AGEphoneProfile.isDebug()) {
			// Prepared on every start command, not only the first one.
			ThirdPartyInterface.prepareThirdPartyInterface(this);
		}

		InteractionMonitoring.interactionExit("SipService",
				InteractionMonitoring.InteractionSource.OS);

		// START_STICKY asks the platform to recreate the service after its process is killed,
		// which leads back into this method.
		return START_STICKY;
	}

	@Override
	public void receiveIntent(Intent intent) {
		String action = intent.getAction();
		
		ManagedLog.d("SipService", "receiveIntent action: %s", action);

		if(ActivityCommandIntent.isActivityCommandIntent(intent)) {
			ActivityCommandIntent activityCommandIntent = new ActivityCommandIntent(intent);
			
			MessagingTypes.CommandType commandType = activityCommandIntent.getCommandType();
			
			ManagedLog.i("SipService", "Service received %s", commandType.toString());
			
			// Monitoring starts before the command runs, so a confirmation that arrives during the
			// command still finds its entry in unansweredCommandHandler.
			unansweredCommandHandler.startCommandMonitoringIfApplicable(activityCommandIntent);
			
			// Command types without a case here, such as a start or account-add command, are
			// ignored without a log entry.
			switch(commandType) {
				case COMMAND_SIP_MANAGER_CALL_DIAL:
					sipManagerCallDial(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HANGUP:
					sipManagerCallHangup(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HANGUP_ALL:
					sipManagerCallHangupAll(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REDIRECT:
					sipManagerCallRedirect(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HOLD:
					sipManagerCallHold(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_UNHOLD:
					sipManagerCallUnhold(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT:
					sipManagerCallHoldAllExcept(intent);
					break;
				case COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_START:
					sipManagerConferenceRecordingStart(intent);
					break;
				case COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_PAUSE:
					sipManagerConferenceRecordingPause(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK:
					sipManagerCallAcceptWithResponseCodeOk(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY:
					sipManagerCallRejectWithResponseCodeBusy(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE:
					sipManagerCallRejectWithResponseCodeDecline(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_IGNORE:
					sipManagerCallIgnore(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM:
					sipManagerCallAnswerWithResponseCodeCustom(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE:
					sipManagerCallConnectToAnsweringMachine(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE:
					sipManagerCallConnectToAnnounce(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR:
					sipManagerCallConnectToOperator(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT:
					sipManagerCallConnectToScript(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_SEND_DTMF:
					sipManagerCallSendDtmf(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_TRANSFER:
					sipManagerCallTransfer(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER:
					sipManagerCallBlindTransfer(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT:
					sipManagerZrtpVerifyRemoteEndpoint(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT:
					sipManagerZrtpUnverifyRemoteEndpoint(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX:
					sipManagerZrtpEnrollToPbx(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX:
					sipManagerZrtpUnenrollFromPbx(intent);
					break;
				case COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS:
					sipManagerZrtpGetListOfEnrolledPbxs(intent);
					break;
				case COMMAND_SIP_MANAGER_PARK_SLOT_PARK:
					sipManagerParkSlotPark(intent);
					break;
				case COMMAND_SIP_MANAGER_PARK_SLOT_UNPARK:
					sipManagerParkSlotUnpark(intent);
					break;
				case COMMAND_SIP_MANAGER_CALL_ANSWER_AUTO_ANSWER_MODE:
					sipManagerAutoAnswerMode(intent);
					break;
				case COMMAND_SIP_MANAGER_STOP:
					ManagedLog.v("SipService", "Received COMMAND_SIP_MANAGER_STOP");
					String stopReferenceIdentifier = intent.getStringExtra("referenceIdentifier");
					// A stop is queued as SHUTDOWN_ONLY rather than run directly, which keeps it
					// in order with any pending restarts.
					restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.SHUTDOWN_ONLY, SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED, stopReferenceIdentifier, null, null);
					break;
				case COMMAND_SIP_MANAGER_RESTART:
					// The reason travels as an enum name; a missing name, or one for which valueOf
					// throws IllegalArgumentException, becomes REASON_NOT_SPECIFIED.
					// sipManagerRestartBecauseSettingsDidChange sends "SETTINGS_CHANGED" this way.
					String restartReasonString = intent.getStringExtra("restartReason");
					SipManagerRestartCommandQueue.RestartReason restartReason = null;
					
					if(restartReasonString != null) {
						try {
							restartReason = SipManagerRestartCommandQueue.RestartReason.valueOf(restartReasonString);
						}
						catch(IllegalArgumentException e) {
							restartReason = null;
						}
					}
					
					if(restartReason == null) {
						restartReason = SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED;
					}
					
					HashMap<SettingPaths.GlobalSettingPath,Object> restartGlobalSettingOverrides = null;
					// Overrides arrive as serialized maps; entries are copied into typed maps by
					// casting each key to the setting-path enum. Each map stays null when its
					// extra is absent.
					HashMap<?,?> restartGlobalSettingOverridesTemp = (HashMap<?,?>)intent.getSerializableExtra("globalSettingOverrides");
					
					if(restartGlobalSettingOverridesTemp != null) {
						restartGlobalSettingOverrides = new HashMap<SettingPaths.GlobalSettingPath,Object>();
						
						for(Map.Entry<?,?> currentEntry : restartGlobalSettingOverridesTemp.entrySet()) {
							restartGlobalSettingOverrides.put((SettingPaths.GlobalSettingPath)currentEntry.getKey(), currentEntry.getValue());
						}
					}
					
					HashMap<SettingPaths.ProfileSettingPath,Object> restartProfileSettingOverrides = null;
					HashMap<?,?> restartProfileSettingOverridesTemp = (HashMap<?,?>)intent.getSerializableExtra("profileSettingOverrides");
					
					if(restartProfileSettingOverridesTemp != null) {
						restartProfileSettingOverrides = new HashMap<SettingPaths.ProfileSettingPath,Object>();
						
						for(Map.Entry<?,?> currentEntry : restartProfileSettingOverridesTemp.entrySet()) {
							restartProfileSettingOverrides.put((SettingPaths.ProfileSettingPath)currentEntry.getKey(), currentEntry.getValue());
						}
					}
					
					// The ObjectMap wrappers are built in both cases; initSoundSystemAndAddAccount
					// takes ObjectMaps of these types and reads seven audio entries from the
					// global one.
					ObjectMap<SettingPaths.GlobalSettingPath> globalSettingoverrides = new ObjectMap<SettingPaths.GlobalSettingPath>(restartGlobalSettingOverrides);
					ObjectMap<SettingPaths.ProfileSettingPath> profileSettingoverrides = new ObjectMap<SettingPaths.ProfileSettingPath>(restartProfileSettingOverrides);

					ManagedLog.v("SipService", "Received COMMAND_SIP_RESTART");
					String referenceIdentifier = intent.getStringExtra("referenceIdentifier");
					restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.FULL_RESTART, restartReason, referenceIdentifier, globalSettingoverrides, profileSettingoverrides);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND:
					sipManagerSoundSetActiveCallForSound(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_USER_PREFERRED_SPEAKER_ROUTE:
					sipManagerSoundSetUserPreferredSpeakerRoute(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME:
					sipManagerSoundSetAndApplyVolume(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE:
					sipManagerSoundStartRecordingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE:
					sipManagerSoundStopRecordingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE:
					sipManagerSoundStartPlayingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE:
					sipManagerSoundStopPlayingWaveFile(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE:
					sipManagerSoundStartPlayingRingtone(intent);
					break;
				case COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE:
					sipManagerSoundStopPlayingRingtone(intent);
					break;
			}
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED));
			
			// The ready state arrives as an int and is converted with ReadyState.fromInt before
			// being stored in sipServiceState.
			int readyStateInt = MessagingSystem.getInt(intent, "readyState");
			sipServiceState.setReadyState(SipServiceState.ReadyState.fromInt(readyStateInt));
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_START_RESULT));
			
			onSipManagerStartResult(intent);
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT));
			
			onSipManagerStopResult(intent);
		}
		else if (action.equals(MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT))) {
			ManagedLog.i("SipService", "Service received " + MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_ADD_RESULT));
			
			onAccountAddResult(intent);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
			ManagedLog.i("SipService","Service received android.net.conn.CONNECTIVITY_CHANGE");
			
			// Connectivity changes matter only while READY or TRYING, and then only on failover,
			// where the Wi-Fi lock is dropped and re-evaluated against the new mobile state and
			// the profile preferences.
			switch(this.getSipServiceState().getReadyState()) {
				case READY:
				case TRYING:
					boolean isFailover = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_IS_FAILOVER, false);
					
					if(isFailover == true) {
						ManagedLog.v("SipService",
								"[WAKELOCK] receiveIntent() Restarting permanent Wifilock because of WIFI failover...");
						
						stopPermanentWifilock();
						startPermanentWifilock();
					}
			}
        }
		else {
			ManagedLog.w("SipService", "Unknown Intent received : %s", intent.getAction());
		}
	}

	public void receiveRPC(String command) {
		ManagedLog.d("SipService", "receiveRPC");

		// writeToast only logs, so an RPC has no effect besides a debug log line.
		writeToast("Service: RPC received : " + command);
	}

	@Override
	public void sipManagerUpdateIpAddress() {
		ManagedLog.d("SipService", "sipManagerUpdateIpAddress() Updating SipManager IP address...");

		String referenceIdentifier = "";
		NativeInterface.sipManagerUpdateIpAddress(referenceIdentifier);
	}

	@Override
	public void sipManagerRestart(String referenceIdentifier, SipManagerRestartCommandQueue.RestartReason restartReason) {
		// Only queues the restart; the push registration below runs immediately, before the queued
		// restart has completed.
		restartCommandQueue.addRestartCommandToQueue(SipManagerRestartCommand.Type.FULL_RESTART, restartReason, referenceIdentifier, null, null);

		// re-register for push messages if remote wakeup is enabled
		CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());
		
		if(currentAccountSettings.getUseRemoteWakeup()) {
			CommonUtilities util = new CommonUtilities();
			util.register(this.getApplicationContext());
		}
	}

	@Override
	public boolean sipManagerStop(String referenceIdentifier) {
		// A null reference is replaced by an empty string before logging and the native call.
		if(referenceIdentifier == null) {
			referenceIdentifier = "";
		}
		
		ManagedLog.i("SipService", "sipManagerStop() [LIFECYCLE] Stopping SipManager (commandIdentifier = %s)...",
				referenceIdentifier);
		
		ManagedLog.v("SipService", "[WAKELOCK] sipManagerStop() Stopping permanent wakelock and wifilock...");
		// Keep-alive timer and locks are released before the native stop, so they are gone whether
		// or not the stop succeeds.
		stopOsTimerBasedKeepAliveIfAvailable();
		stopPermanentWakelock();
		stopPermanentWifilock();
		
		boolean interactionWasLocked = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
		
		int errorCode = NativeInterface.sipManagerStop(referenceIdentifier);
		
		if(interactionWasLocked) {
			InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
		}
		
		// A nonzero native error goes to the restart queue; the return value is true in every
		// case.
		if (errorCode != 0) {
			ManagedLog.w("SipService", "sipManagerStop() NativeInterface.sipManagerStop() error " + errorCode);
			
			writeToast("Service: exiting SIP failed...");
			
			restartCommandQueue.onSipManagerStopError(errorCode);
		} else {
			interactionWasLocked = InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(true);
			
			// report the library as offline
			NativeInterface.onReadyStatusChanged(0);
			
			if(interactionWasLocked) {
				InteractionMonitoring.setWetherWrappedInteractionIsCurrentlyAllowed(false);
			}
		}
		
		ManagedLog.i("SipService", "sipManagerStop() Done!");

		return true;
	}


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
        ManagedLog.i("SipService", "[LIFECYCLE] sipManagerStart() restartForWaveRecording = " + restartForWaveRecording);
        // The account id is cleared up front; handleEvent sets it again when a registration
        // succeeds.
        sipAccountId = -1;
        GlobalClassAccess.ParkManagerInterface parkManagerInterface = GlobalClassAccess.getParkManager();
        // The park manager first drops state from the previous library run and is then told the
        // library restarted.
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

            // Starting is abandoned when the profile is locked outside its preferred network or no
            // network connection exists: an error intent is raised, the ready state becomes
            // DISABLED through onSipManagerStartError(true) and the queue is told, all without a
            // native call.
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
                // DESIRED_NETWORK_UNAVAILABLE marks this network failure for the queue; it never
                // comes from the native call below.
                restartCommandQueue.onSipManagerStartError(SipManagerRestartCommand.DESIRED_NETWORK_UNAVAILABLE);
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

        // STUN servers are collected in the order primary, secondary; a server is skipped when its
        // switch is off or its address is empty. Example: both switches on, primary empty,
        // secondary set gives a one-element list.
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
        // Wave recording forces the 16 kHz sample rate regardless of the media setting.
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
        // use3gSettings is false here, so the Wi-Fi jitter buffer size and the Wi-Fi codec list
        // are the ones passed to the native start.
        if (use3gSettings) {
            jitterBufferSize = currentMediaSettings.getJitterBufferSizeThreeG();
            codecsInUse = currentCodecSettings.get3GCodecsInUse();
        } else {
            jitterBufferSize = currentMediaSettings.getJitterBufferSize();
            codecsInUse = currentCodecSettings.getWifiCodecsInUse();
        }
        // Positional codec parameters: index 0 general quality, 1 Speex quality, 2 Speex
        // complexity, passed in that order to the native start.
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
        // An unreadable park mode falls back to NONE; only errors other than a missing profile are
        // reported to ErrorManager.
        try {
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

        // The writeable file path is passed here, while initSoundSystemAndAddAccount reads
        // getFilePath and falls back to the application default.
        String externalFilePath = currentGeneralSettings.getWriteableFilePath();

        // Without a profile the codec list is cut down to GSM only and OPTIONS, SUBSCRIBE and
        // NOTIFY are allowed regardless of the SIP settings.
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

        // Public and bound addresses are passed empty for both signalling and media.
        String publicAddress = "";
        String publicMediaAddress = "";
        String boundAddress = "";
        String boundMediaAddress = "";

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
            // The error code is included in the text that writeToast logs.
            writeToast(String.format("Service: initializing SIP failed (%d)", Integer.valueOf(error)));

            ManagedLog.i("SipService", "sipManagerStart() [LIFECYCLE] start failed");
            // Invalid operation: the SIP manager is already running
            if(error == SipTypes.SIP_MANAGER_ERROR_CODE_EINVALIDOP) {
                ManagedLog.i("SipService", "sipManagerStart() ended with error EINVALIDOP (already running -> nothing to do)");
            } else {
                onSipManagerStartError(false);
            }
            // Every nonzero code reaches the queue, including EINVALIDOP.
            restartCommandQueue.onSipManagerStartError(error);
        }

        return true;
    }


	
	@Override
	public void sipManagerAccountAdd() {
		ManagedLog.i("SipService", "sipManagerAccountAdd() Adding account for current profile...");
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			// All account, keep-alive and network-preference paths are resolved into one map and
			// read with a single query, so the values come from one read of the current profile.
			Map<ProfileSettingPath, IndexedPath> indexedPaths = SettingsPath.getIndexedPaths(
				settingsAccessor,
				ProfileSettingPath.ACCOUNT_DOMAIN,
				ProfileSettingPath.ACCOUNT_PROXY,
				ProfileSettingPath.ACCOUNT_REGISTRAR,
				ProfileSettingPath.ACCOUNT_USER_ID,
				ProfileSettingPath.ACCOUNT_DISPLAY_NAME,
				ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID,
				ProfileSettingPath.ACCOUNT_PASSWORD,
				ProfileSettingPath.ACCOUNT_DO_REGISTER,
				ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES,
				ProfileSettingPath.ACCOUNT_USE_SESSION_EXPIRES,
				ProfileSettingPath.ACCOUNT_SESSION_EXPIRES,
				ProfileSettingPath.ACCOUNT_HOLD_TYPE,
				ProfileSettingPath.ACCOUNT_TRANSPORT_TYPE,
				ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_TYPE,
				ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_METHOD,
				ProfileSettingPath.ACCOUNT_PRIVACY_TYPE,
				ProfileSettingPath.ACCOUNT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER,
				ProfileSettingPath.ACCOUNT_DECLINE_CALL_IF_CALL_HAS_VIDEO,
				ProfileSettingPath.ACCOUNT_ENABLE_BANDWIDTH_INFO_IN_SDP_MEDIA,
				ProfileSettingPath.ACCOUNT_ENABLE_MULTIPLE_STREAMS_IN_SDP_MEDIA,
				ProfileSettingPath.ACCOUNT_ENABLE_RFC_5626_OUTBOUND,
				ProfileSettingPath.ACCOUNT_USE_EXTENSION_DIGIT_COUNT,
				ProfileSettingPath.ACCOUNT_EXTENSION_DIGIT_COUNT,
				ProfileSettingPath.ACCOUNT_EXTERNAL_ADDRESS_PREFIX,
				ProfileSettingPath.ACCOUNT_USE_REMOTE_WAKEUP,
				ProfileSettingPath.ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS,
				ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK,
				ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK,
				ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI,
				ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE,
				ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI,
				ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE);
			
			CurrentProfileSettingsResultCollection settingsCollection = CurrentProfileSettingsQueryForValueCollection.queryCurrentProfileSettings(ApplicationBase.getSettingsAccessor(), indexedPaths);
			
			String internalAccountDomain = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DOMAIN));
			String internalAccountProxy = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PROXY));
			String internalAccountRegistrar = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_REGISTRAR));
			String internalAccountUserId = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USER_ID));
			String internalAccountDisplayName = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DISPLAY_NAME));
			String internalAccountAuthenticationId = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
			String internalAccountPasswordString = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PASSWORD));
			boolean internalAccountDoRegister = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DO_REGISTER));
			int internalAccountRegistrationExpires = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_REGISTER_EXPIRES));
			boolean internalAccountUseSessionExpires = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USE_SESSION_EXPIRES));
			int internalAccountSessionExpires = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_SESSION_EXPIRES));
			// Enum-valued settings are stored as strings and converted with safeValueOf.
			HoldType internalAccountHoldType = SipTypes.HoldType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_HOLD_TYPE)));
			TransportType internalTransportType = SipTypes.TransportType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_TRANSPORT_TYPE)));
			ContactRewriteType internalContactRewriteType = SipTypes.ContactRewriteType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_TYPE)));
			ContactRewriteMethod internalContactRewriteMethod = SipTypes.ContactRewriteMethod.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_CONTACT_REWRITE_METHOD)));
			PrivacyType internalPrivacyType = SipTypes.PrivacyType.safeValueOf(settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_PRIVACY_TYPE)));
			boolean internalEnableRandomUserInfoInContactHeader = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER));
			boolean internalDeclineCallIfCallHasVideo = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_DECLINE_CALL_IF_CALL_HAS_VIDEO));
			boolean internalEnableBandwidthInfoInSdpMedia = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_BANDWIDTH_INFO_IN_SDP_MEDIA));
			boolean internalEnableMultipleStreamsInSdpMedia = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_MULTIPLE_STREAMS_IN_SDP_MEDIA));
			boolean internalEnableRfc5626Outbound = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_ENABLE_RFC_5626_OUTBOUND));
			boolean internalUseExtensionDigitCount = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_USE_EXTENSION_DIGIT_COUNT));
			int internalExtensionDigitCount = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_EXTENSION_DIGIT_COUNT));
			String internalExternalAddressPrefix = settingsCollection.getStringValue(indexedPaths.get(ProfileSettingPath.ACCOUNT_EXTERNAL_ADDRESS_PREFIX));
			
			// decide which keep alive setting (mobile or wifi) to use based on the current connection type
			boolean internalKeepAlive;
			int internalKeepAliveInterval;
			
			// Mobile keep-alive settings apply only when the profile allows mobile and the device
			// is on a mobile network right now; in every other case the Wi-Fi settings apply.
			boolean preferredNetworkIncludesMobileConnection = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK));
			boolean currentNetworkIsMobileNetwork = false;
			if (preferredNetworkIncludesMobileConnection) {
				currentNetworkIsMobileNetwork = NetworkConnection.uses3gNetwork();
			}
			
			if (currentNetworkIsMobileNetwork) {
				internalKeepAlive = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE));
				internalKeepAliveInterval = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE));
			} else {
				internalKeepAlive = settingsCollection.getBooleanValue(indexedPaths.get(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI));
				internalKeepAliveInterval = settingsCollection.getIntValue(indexedPaths.get(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI));
			}
			
			String keepAliveTypeString = settingsAccessor.readGlobalStringValue(GlobalSettingPath.NETWORK_KEEP_ALIVE_TYPE);
			KeepAliveType keepAliveType = SipTypes.KeepAliveType.safeValueOf(keepAliveTypeString);
			
			// The native interval is 0 when keep-alive is off. When it is on but the global type
			// is not APPLICATION_TIMER, the native interval is raised to 3600, and for OS_TIMER
			// startOsTimerBasedKeepAliveIfAvailable sends keep-alives instead. Example: Wi-Fi
			// keep-alive on with interval 30 passes 30 for APPLICATION_TIMER and 3600 for
			// OS_TIMER.
			if (!internalKeepAlive) {
				internalKeepAliveInterval = 0;
			} else if (keepAliveType != KeepAliveType.APPLICATION_TIMER) {
				ManagedLog.v("SipService", "Will use AlarmManager based keep alive, thus setting native keep_alive_interval to max value (3600)");
				internalKeepAliveInterval = 3600;
			}
			
			// Realm and reference identifier are passed empty.
			String internalAccountRealm = "";
			String internalAccountReferenceIdentifier = ""; 
			
			// read custom sip headers
			CurrentSipSettings sipSettings = new CurrentSipSettings(settingsAccessor);
			final Map<String,String> customSipHeaders = sipSettings.getCustomSipHeadersForRegister();
			
			try {
				// The user prefix is prepended only when both it and the id are non-empty; for
				// example prefix 9 and user id 100 give 9100. A failed read is reported and the
				// account is added without prefixes.
				IndexedPath userPrefixPath = settingsAccessor.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_PREFIX);
				String userPrefix = settingsAccessor.readCurrentProfileStringValue(userPrefixPath);
				
				ManagedLog.d("SipService", "sipManagerAccountAdd() userPrefix : " + userPrefix);
				
				// prepend the configured user prefix to the user id
				if(!TextUtils.isEmpty(internalAccountUserId) && !TextUtils.isEmpty(userPrefix)) {
					internalAccountUserId = userPrefix + internalAccountUserId;
				}
				
				// and to the authentication id
				if(!TextUtils.isEmpty(internalAccountAuthenticationId) && !TextUtils.isEmpty(userPrefix)) {
					internalAccountAuthenticationId = userPrefix + internalAccountAuthenticationId;
				}
			} catch (SettingBaseException exception) {
				ErrorManager.handleException(ErrorEventType.ERROR, "SipService", exception);
			}
			
			// push notification data, disabled
			String internalPushAppId = "";
			String internalPushToken = "";
			PushNotificationType internalPushType = PushNotificationType.DISABLED;
			
			CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(settingsAccessor);
			String internalUseTurnServerDomain = currentNetworkSettings.getTurnDomain();
			String internalUseTurnServerRealm = currentNetworkSettings.getTurnRealm();
			String internalUseTurnServerUser = currentNetworkSettings.getTurnUser();
			String internalUseTurnServerPassword = currentNetworkSettings.getTurnPassword();
			boolean internalUseTurnServer = currentNetworkSettings.getUseTurn();
			boolean internalUseIce = currentNetworkSettings.getUseIce();
			
			int result = NativeInterface.sipManagerAccountAdd(
				internalAccountDomain,
				internalAccountRealm,
				internalAccountProxy,
				internalAccountRegistrar,
				internalAccountUserId,
				internalAccountDisplayName,
				internalAccountAuthenticationId,
				internalAccountPasswordString,
				internalUseTurnServerDomain,
				internalUseTurnServerRealm,
				internalUseTurnServerUser,
				internalUseTurnServerPassword,
				internalPushAppId,
				internalPushToken,
				internalAccountDoRegister,
				internalAccountRegistrationExpires,
				internalAccountUseSessionExpires,
				internalAccountSessionExpires,
				internalAccountHoldType,
				internalTransportType,
				internalContactRewriteType,
				internalContactRewriteMethod,
				internalPrivacyType,
				internalPushType,
				internalEnableRandomUserInfoInContactHeader,
				internalDeclineCallIfCallHasVideo,
				internalEnableBandwidthInfoInSdpMedia,
				internalEnableMultipleStreamsInSdpMedia,
				internalEnableRfc5626Outbound,
				internalUseIce,
				internalUseTurnServer,
				internalUseExtensionDigitCount,
				internalExtensionDigitCount,
				internalExternalAddressPrefix,
				internalKeepAliveInterval,
				customSipHeaders,
				internalAccountReferenceIdentifier);
			
			// A nonzero result ends the add in the queue now; a zero result waits for
			// EVENT_CMD_ON_ACCOUNT_ADD_RESULT, which onAccountAddResult handles.
			if (result != 0) {
				restartCommandQueue.onAccountAddError(result);
			}
		} catch (SettingBaseException exception) {
			ErrorManager.handleException(ErrorEventType.ERROR, "SipService", exception);
			// UNKNOWN_ERROR marks a failure to read the settings, as opposed to a result code
			// returned by the native layer.
			restartCommandQueue.onAccountAddError(SipManagerRestartCommand.UNKNOWN_ERROR);
		}
	}
	
	@Override
	public void sipManagerAccountRemove() {
		// Removes whatever id sipAccountId holds at the moment, which is -1 when no registration
		// has succeeded since the last reset.
		ManagedLog.i("SipService", "sipManagerAccountRemove() Removing account " + sipAccountId + "...");
		
		String internalReferenceIdentifier = "";
		NativeInterface.sipManagerAccountRemove(sipAccountId, internalReferenceIdentifier);
	}
	
	/**
	 * The customData extra is forwarded as the reference message id.
	 */
	public void sipManagerCallDial(Intent intent) {
		String calledAddress = intent.getStringExtra("calledAddress");
		String subject = intent.getStringExtra("subject");
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String referenceMessageId = intent.getStringExtra("customData");
		
		sipManagerCallDial(calledAddress, subject, referenceMessageId, refferenceIdentifier);
	}
		
	/**
	 * Returns true only when the native dial was issued; the dial's outcome arrives later as an
	 * event.
	 */
	public boolean sipManagerCallDial(String calledAddress, String subject, String referenceMessageId, String refferenceIdentifier) {
		boolean result = false;
		
		int accountId = this.sipAccountId;
				
		if (accountId == -100) {
			ManagedLog.eTagged("SipService", "CALL", "Service: calling failed, no account available");
		} else if (calledAddress == null) {
			ManagedLog.eTagged("SipService", "CALL", "sipManagerCallDial() Service: calling failed, missing parameters");
		} else {
			// reconnect the sound device before dialing
			ManagedLog.d("SipService", "[AUDIO_MONITORING] sipManagerCallDial() Connecting sound device if it was disconnected...");
			ServiceAudioManager.connectSoundDeviceIfRequired();
			
			ManagedLog.iTagged("SipService", "CALL", "sipManagerCallDial() Service: calling %s...", calledAddress);
			NativeInterface.sipManagerCallDial(accountId, calledAddress, subject, referenceMessageId, refferenceIdentifier);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * MessagingSystem.getInt throws InvalidParameterException for a missing callId; here it is
	 * rethrown unchecked, unlike the call commands below, which only log a missing id.
	 */
	public void sipManagerSoundSetActiveCallForSound(Intent intent) {
		int callId;
		
		try {
			callId = MessagingSystem.getInt(intent, "callId");
		} catch (InvalidParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		NativeInterface.sipManagerSoundSetActiveCallForSound(callId, refferenceIdentifier);
	}
	
	public void sipManagerSoundSetUserPreferredSpeakerRoute(Intent intent) {
		// INTERNAL is only the initial value; a missing extra throws before the native call is
		// reached.
		SpeakerRoute speakerRoute = SpeakerRoute.INTERNAL;
		
		try {
			int temp_SpeakerRoute = MessagingSystem.getInt(intent, "speakerRoute");
			speakerRoute = SpeakerRoute.fromInt(temp_SpeakerRoute);
		} catch (InvalidParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		NativeInterface.sipManagerSoundSetUserPreferredSpeakerRoute(speakerRoute, refferenceIdentifier);
	}
	
	public void sipManagerSoundSetAndApplyVolume(Intent intent) {
		float volumeMicrophone;
		float volumeSpeaker;
		try {
			volumeMicrophone = MessagingSystem.getFloat(intent, "volumeMicrophone");
			volumeSpeaker = MessagingSystem.getFloat(intent, "volumeSpeaker");
		} catch (InvalidParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, refferenceIdentifier);
	}
	
	/**
	 * Shared by the intent path, initSoundSystemAndAddAccount and the volume reset after setting
	 * changes.
	 */
	public void sipManagerSoundSetAndApplyVolume(float volumeMicrophone, float volumeSpeaker, String refferenceIdentifier) {
		NativeInterface.sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, refferenceIdentifier);
	}
	
	public void sipManagerSoundStartRecordingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		
		// The recording state in PrioritizedAudioRecord is reset before the native recording
		// starts.
		PrioritizedAudioRecord.resetStartedRecording();
		NativeInterface.sipManagerSoundStartRecordingWaveFile(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopRecordingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopRecordingWaveFile(refferenceIdentifier);
	}
	
	public void sipManagerSoundStartPlayingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		NativeInterface.sipManagerSoundStartPlayingWaveFile(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopPlayingWaveFile(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopPlayingWaveFile(refferenceIdentifier);
	}
	
	public void sipManagerSoundStartPlayingRingtone(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		String fileName = intent.getStringExtra("fileName");
		NativeInterface.sipManagerSoundStartPlayingRingtone(fileName, refferenceIdentifier);
	}
	
	public void sipManagerSoundStopPlayingRingtone(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		NativeInterface.sipManagerSoundStopPlayingRingtone(refferenceIdentifier);
	}
	
	public void sipManagerCallHangup(Intent intent) {
		// getIntExtra returns MessagingTypes.INVALID_INT when callId is missing, which the check
		// below treats as a missing parameter; the other call commands use the same sentinel.
		int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		if (callId == MessagingTypes.INVALID_INT) {
			writeToast(String.format("Service: hanging up failed, missing parameter"));
		} else {
			writeToast(String.format("Service: hanging up call %d...", callId));
			NativeInterface.sipManagerCallHangup(callId, refferenceIdentifier);
		}
	}
	
		
	public void sipManagerCallHangupAll(Intent intent) {
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		sipCallHangupAll(refferenceIdentifier);
	}
	
	/**
	 * Also callable directly with just a reference, since hanging up all calls needs no call id.
	 */
	public void sipCallHangupAll(String refferenceIdentifier) {
		writeToast(String.format("Service: hanging up all calls..."));
		NativeInterface.sipManagerCallHangupAll(refferenceIdentifier);
	}
	
	public void sipManagerCallRedirect(Intent intent) {
		int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
		String calledAddress = intent.getStringExtra("calledAddress");
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		// Both the call id and the target address are required before the native redirect is
		// issued.
		if ((callId == MessagingTypes.INVALID_INT) || (calledAddress == null)) {
			ManagedLog.eTagged("SipService", "CALL", "Service: sipCallRedirect failed, missing parameters");
		} else {
			writeToast(String.format("Service: redirecting call %d to %s...", callId, calledAddress));
			NativeInterface.sipManagerCallRedirect(callId, calledAddress, refferenceIdentifier);
		}
	}
	
	public void sipManagerCallHold(Intent intent) {
		int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
		String refferenceIdentifier = intent.getStringExtra("referenceIdentifier");
		
		if (callId == MessagingTypes.INVALID_INT) {
			writeToast(String.format("Service: hanging up failed, missing parameter"));
		} else {
			writeToast(String.format("Service: putting call %d on hold...", callId));
			NativeInterface.sipManagerCallHold(callId, refferenceIdentifier);
		}
	}


    public void sipManagerCallUnhold(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: hanging up failed, missing parameter"));
        } else {
            writeToast(String.format("Service: resuming call %d from hold...", callId));
            NativeInterface.sipManagerCallUnhold(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallHoldAllExcept(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: holding all calls except %d", callId));
            NativeInterface.sipManagerCallHoldAllExcept(callId, referenceIdentifier);
        }
    }

    public void sipManagerConferenceRecordingStart(Intent intent) {
        int conferenceId = intent.getIntExtra("conferenceId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (conferenceId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: starting conference recording for %d", conferenceId));
            NativeInterface.sipManagerConferenceRecordingStart(conferenceId, referenceIdentifier);
        }
    }

    public void sipManagerConferenceRecordingPause(Intent intent) {
        int conferenceId = intent.getIntExtra("conferenceId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (conferenceId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: missing parameter"));
        } else {
            writeToast(String.format("Service: pausing conference recording for %d", conferenceId));
            NativeInterface.sipManagerConferenceRecordingPause(conferenceId, referenceIdentifier);
        }
    }

    public void sipManagerCallAcceptWithResponseCodeOk(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        // holdOnConnect defaults to false when the extra is absent.
        boolean holdOnConnect = intent.getBooleanExtra("holdOnConnect", false);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        sipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, referenceIdentifier);
    }

    public boolean sipManagerCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String referenceIdentifier) {
        boolean result = false;

        // Vibration stops before the call id is validated, so even an accept request with a
        // missing id silences it.
        vibrationTimer.stop();

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: accepting call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: accepting call %d ...", callId));
            NativeInterface.sipManagerCallAcceptWithResponseCodeOk(callId, holdOnConnect, referenceIdentifier);
            result = true;
        }

        return result;
    }

    public void sipManagerCallRejectWithResponseCodeBusy(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: rejecting call with busy response failed, missing parameter"));
        } else {
            writeToast(String.format("Service: rejecting call %d with busy response ...", callId));
            NativeInterface.sipManagerCallRejectWithResponseCodeBusy(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallRejectWithResponseCodeDecline(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: rejecting call with decline response failed, missing parameter"));
        } else {
            writeToast(String.format("Service: rejecting call %d with decline response ...", callId));
            NativeInterface.sipManagerCallRejectWithResponseCodeDecline(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallIgnore(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: ignoring call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: ignoring call %d...", callId));
            NativeInterface.sipManagerCallIgnore(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallAnswerWithResponseCodeCustom(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        int responseCode = intent.getIntExtra("responseCode", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        // Both the call id and the response code must be present.
        if ((callId == MessagingTypes.INVALID_INT) || (responseCode == MessagingTypes.INVALID_INT)) {
            writeToast(String.format("Service: answering call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: answering call %d with %d...", callId, responseCode));
            NativeInterface.sipManagerCallAnswerWithResponseCodeCustom(callId, responseCode, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToAnsweringMachine(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: connecting call to answering machine failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to answering machine", callId));
            NativeInterface.sipManagerCallConnectToAnsweringMachine(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToAnnounce(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: connecting call to announce failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to announce", callId));
            NativeInterface.sipManagerCallConnectToAnnounce(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToOperator(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: connecting call to operator failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to operator", callId));
            NativeInterface.sipManagerCallConnectToOperator(callId, referenceIdentifier);
        }
    }

    public void sipManagerCallConnectToScript(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        // The script id is not checked and may be null when it reaches the native call.
        String scriptId = intent.getStringExtra("scriptId");
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: connecting call to script failed, missing parameter"));
        } else {
            writeToast(String.format("Service: connecting call %d to script %s", callId, scriptId));
            NativeInterface.sipManagerCallConnectToScript(callId, scriptId, referenceIdentifier);
        }
    }

    public void sipManagerCallSendDtmf(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String digits = intent.getStringExtra("digits");
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        // A call id and a non-null digit string are both required.
        if ((callId == MessagingTypes.INVALID_INT) || (digits == null)) {
            writeToast(String.format("Service: answering call failed, missing parameter"));
        } else {
            writeToast(String.format("Service: sending dtmf (%s) on call id %d...", digits, callId));
            NativeInterface.sipManagerCallSendDTMF(callId, digits, referenceIdentifier);
        }
    }

    public void sipManagerCallTransfer(Intent intent) {
        // MessagingSystem getters throw InvalidParameterException for missing extras; it is caught
        // and logged, so an incomplete transfer command is dropped.
        try {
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
            int accountId = sipAccountId;

            int callIdSource = MessagingSystem.getInt(intent, "callIdSource");
            // The target address is read with getStringExtra, so a missing one is caught by the
            // null check below rather than by the exception.
            String calledAddress = intent.getStringExtra("calledAddress");
            String referenceIdentifier = MessagingSystem.getString(intent, "referenceIdentifier");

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
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: sipManagerZrtpVerifyRemoteEndpoint() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpVerifyRemoteEndpoint(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpUnverifyRemoteEndpoint(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: sipManagerZrtpUnverifyRemoteEndpoint() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpUnverifyRemoteEndpoint(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpEnrollToPbx(Intent intent) {
        int callId = intent.getIntExtra("callId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (callId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: sipManagerZrtpEnrollToPbx() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpEnrollToPbx(callId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpUnenrollFromPbx(Intent intent) {
        // Unenrolling identifies the PBX by the zrtpEnrolledPbxId extra, not by a call id.
        int enrolledPbxId = intent.getIntExtra("zrtpEnrolledPbxId", MessagingTypes.INVALID_INT);
        String referenceIdentifier = intent.getStringExtra("referenceIdentifier");

        if (enrolledPbxId == MessagingTypes.INVALID_INT) {
            writeToast(String.format("Service: sipManagerZrtpUnenrollFromPbx() missing parameter"));
        } else {
            NativeInterface.sipManagerZrtpUnenrollFromPbx(enrolledPbxId, referenceIdentifier);
        }
    }

    public void sipManagerZrtpGetListOfEnrolledPbxs(Intent intent) {
        String identifier = intent.getStringExtra("referenceIdentifier");
        // Needs nothing but the reference identifier, so no parameter is validated.
        NativeInterface.sipManagerZrtpGetListOfEnrolledPbxs(identifier);
    }

    public void sipManagerParkSlotPark(Intent intent) {
        // All four extras are required; any missing one drops the command with an error log.
        try {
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
        final String mode = intent.getStringExtra("autoAnswerModeReadyModeStatus");
        // The mode string is converted with safeValueOf; the empty ringtone argument means no
        // catch-all ringtone rule is added when the rules are rebuilt.
        SipTypes.AutoAnswerMode answerMode = SipTypes.AutoAnswerMode.safeValueOf(mode);

        updateCallingRuleAndReadyMode(answerMode, "");
    }

    public void sendKeepAlive() {
        ManagedLog.v("SipService", "[KEEP_ALIVE] sendKeepAlive() Sending keep alive...");

        // Called from the repeating alarm that startOsTimerBasedKeepAliveIfAvailable sets up.
        NativeInterface.sipManagerAccountSendKeepAlive();
    }

    // Only logs the message; no toast is shown.
    public void writeToast(String message) {
        ManagedLog.d("SipService", message);
    }



  @Override
  public void handleEvent(final Intent intent) {
    // handleEvent runs in phases: update currentSipStatus, clear confirmed commands, run side
    // effects per group, offer ServiceEventIntents to custom handlers, dispatch to
    // NotificationManager, update lastSipStatus and finally advance the restart queue for
    // registration events.
    MessagingTypes.EventType eventType =
        (MessagingTypes.EventType) intent.getSerializableExtra("eventType");
    MessagingTypes.EventGroup eventGroup =
        MessagingTypes.mappingEventTypeToEventGroup.get(eventType);
    MessagingTypes.EventCategory eventCategory =
        MessagingTypes.mappingEventTypeToEventCategory.get(eventType);

    ManagedLog.logIntent("SipService", "handleEventByInstance()", intent);

    // cancelDispatch stays false and is passed unchanged to NotificationManager; cancellation by
    // custom handlers goes through cancelEvent instead.
    boolean cancelDispatch = false;
    if (eventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION) {
      switch (eventGroup) {
        case ACCOUNT_SPECIFIC:
          currentSipStatus.updateAccountStatus(intent);
          break;
        case CALL_SPECIFIC:
          currentSipStatus.updateCallStatus(intent);
          sipServiceState.updateOverallCallState();
          break;
        case PARK_SPECIFIC:
          currentSipStatus.updateParkStatus(intent);
          break;
      }
    }

    switch (eventCategory) {
      case SIP_COMMAND_CONFIRMATION:
        // A command confirmation removes the oldest matching entry from the unanswered-command
        // watchdog.
        unansweredCommandHandler.handleAnsweredCommand(intent);
        break;
    }

    switch (eventGroup) {
      case ACCOUNT_SPECIFIC:
        // Only registration success and remove results change sipAccountId here.
        if (eventType
                == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL
            || eventType == MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT) {
          int accountId = MessagingSystem.getInt(intent, "accountId");

          if (eventType
              == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL) {
            sipAccountId = accountId;

            // Register the park slots once the account is registered
            GlobalClassAccess.ParkManagerInterface parkManagerInterface =
                GlobalClassAccess.getParkManager();
            if (parkManagerInterface.isValid()) {
              // Park slots are registered on every successful registration, not only the first
              // after a restart.
              parkManagerInterface.getParkManager().registerSipParkSlots();
            }
          }

          // A remove result resets sipAccountId only when it names the same id, so a result for
          // another account keeps the current id.
          if (eventType
                  == MessagingTypes.EventType.EVENT_CMD_ON_ACCOUNT_REMOVE_RESULT
              && sipAccountId == accountId) {
            sipAccountId = -1;
          }
        }
        break;
      case CALL_SPECIFIC:
        switch (eventType) {
          case EVENT_ON_CALL_INCOMING:
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallIncoming()");

            final int callId = MessagingSystem.getCallId(intent);

            // currentSipStatus already contains the new call, so it is part of busyCallCount.
            // Example with maximumActiveConversation 1: one existing call gives a count of 2 and a
            // busy rejection, no existing call gives 1 and the call continues.
            if (shouldRejectIncomingCallBecauseBusy(
                currentSipStatus.getCallStatus().getBusyCallCountWithoutFilteredCalls(),
                LegacyCallHandler.isLegacyCallActive())) {
              NativeInterface.sipManagerCallRejectWithResponseCodeBusy(callId, "");
              // The break leaves only the inner switch; the event is still dispatched and recorded
              // in lastSipStatus below.
              break;
            }

            // Send a provisional response only for manually answered calls
            SipTypes.OperationType operationType = SipTypes.OperationType.DEFAULT_VALUE;
            // If the call data cannot be read, the operation type stays DEFAULT_VALUE, which is
            // treated as not manual.
            try {
              operationType = currentSipStatus.getCallData(callId).getOperationType();
            } catch (Exception e) {
              // getCallData could throw an exception if the call does no longer exist here
              e.printStackTrace();
            }

            if (operationType == SipTypes.OperationType.MANUAL) {
              NativeInterface.sipManagerCallAnswerWithResponseCodeCustom(callId, 180, "");

              // Will vibrate only for the first incoming call
              int totalValidCalls =
                  currentSipStatus.getCallStatus().getBusyCallCountWithoutFilteredCalls();
              // Vibration starts only when this is the only busy call, using the vibrate flag of
              // the contact found by the caller's user id.
              if (totalValidCalls <= 1) {
                ContactDataProvider contactDataProvider =
                    ContactAccessor.loadContactInfoByPhoneNumber(
                        currentSipStatus.getCallData(callId).getRemoteInfo().getUserId());
                vibrationTimer.start(contactDataProvider.getVibrate());
              }
            } else // auto or null
            {
              ManagedLog.i(
                  "SipService",
                  "Call OperationType is NOT manual, will not send provisional response");
            }
            break;
          case EVENT_ON_CALL_OUTGOING_PLACED:
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallOutgoingPlaced()");
            break;
          case EVENT_ON_CALL_CONNECTING:
            ManagedLog.d(
                "SipService", "[AUDIO_MONITORING] OnCallConnecting() Stopping vibration...");
            vibrationTimer.stop();
            ManagedLog.d(
                "SipService",
                "[AUDIO_MONITORING] OnCallConnecting() Connecting sound device if it was disconnected...");
            ServiceAudioManager.connectSoundDeviceIfRequired();
            break;
          case EVENT_ON_CALL_WAS_CONNECTED_TO_ANSWERING_MACHINE:
            ManagedLog.d("SipService", "OnCallWasConnectedToAnsweringMachine()");
            break;
          case EVENT_ON_CALL_WAS_CONNECTED_TO_ANNOUNCE:
            ManagedLog.d("SipService", "OnCallWasConnectedToAnnounce()");
            break;
          case EVENT_ON_CALL_DISCONNECTED:
            final int callId2 = MessagingSystem.getCallId(intent);
            ManagedLog.d("SipService", "[AUDIO_MONITORING] OnCallDisconnected()");

            vibrationTimer.stop();

            try {
              // getData throws InvalidParameterException for an unknown call id, caught below; an
              // entry that exists but is not valid only produces a warning.
              CallDataProvider callData = currentSipStatus.getCallStatus().getData(callId2);
              if (callData.isValid()) {
                // Save disconnected call to history
                if (AGEphoneProfile.useCallHistory()) {
                  // A recording is converted to OGG before the history entry is written, and only
                  // when it has a file name, a positive duration and the recorder type is
                  // PCM_WAVE.
                  if (callData.getRecordingFileName().length() > 0
                      && callData.getRecordingDuration() > 0
                      && new CurrentMediaSettings(ApplicationBase.getSettingsAccessor())
                              .getRecorderType()
                          == SipTypes.RecorderType.PCM_WAVE) {
                    ManagedLog.i(
                        "SipService",
                        "OnCallDisconnected() RecorderType was PCM_WAVE. Will convert to OGG now...");
                    NativeInterface.sipManagerSoundConvertWaveFileToOggFile(
                        callData.getRecordingFileName(), true, callData.getSipCallId());
                  }
                  CallHistoryAccessor.addToHistory(callData);
                }
              } else {
                ErrorManager.handleError(
                    ErrorManager.ErrorEventType.WARNING,
                    "SipService",
                    "Disconnected call does not have valid call data, unable to create"
                        + " history entry");
              }

              // Check the file storage size restrictions if the call was connected to the
              // answering machine
              if (callData.wasConnectedToAnsweringMachine()) {
                // Storage limits are checked only after calls that went to the answering machine.
                FileStorageSupervisor.checkSizeRestrictions();
              }
            } catch (InvalidParameterException e) {
              ErrorManager.handleError(
                  ErrorManager.ErrorEventType.ERROR,
                  "SipService",
                  "Error while creating history entry for disconnected call");
            }

            break;
          case EVENT_ON_CONFERENCE_RECORDING:
            ManagedLog.d("SipService", "onConferenceRecording()");
            break;
          case EVENT_ON_CONFERENCE_STREAMING:
            ManagedLog.d("SipService", "onConferenceStreaming()");
            break;
        }
        break;
      case PARK_SPECIFIC:
        switch (eventType) {
          case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
          case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
          case EVENT_ON_PARK_STATUS_UPDATE:
            String slotIdentifier;
            // A missing parkSlotId returns from handleEvent at once, so this event is neither
            // dispatched nor recorded in lastSipStatus.
            try {
              // This parameter may be missing
              slotIdentifier = MessagingSystem.getString(intent, "parkSlotId");
            } catch (InvalidParameterException e) {
              ErrorManager.handleError(
                  ErrorManager.ErrorEventType.ERROR,
                  "SipService",
                  "handling park status update callback failed, missing parameter");
              return;
            }

            switch (eventType) {
              case EVENT_ON_PARK_SLOT_MONITORING_STARTED:
                // Each park callback receives the slot id and the park status that
                // currentSipStatus already updated at the start of handleEvent.
                GlobalClassAccess.getParkManager()
                    .onSipParkSlotMonitoringStarted(
                        slotIdentifier, currentSipStatus.getParkStatus());
                break;
              case EVENT_ON_PARK_SLOT_MONITORING_STOPPED:
                GlobalClassAccess.getParkManager()
                    .onSipParkSlotMonitoringStopped(
                        slotIdentifier, currentSipStatus.getParkStatus());
                break;
              case EVENT_ON_PARK_STATUS_UPDATE:
                GlobalClassAccess.getParkManager()
                    .onSipParkStatusUpdate(slotIdentifier, currentSipStatus.getParkStatus());
                break;
            }
            break;
        }
        break;
    }

    // Custom event handlers may cancel a ServiceEventIntent before it gets dispatched.
    boolean cancelEvent = false;
    // Only ServiceEventIntents are offered to custom handlers, and only while at least one is
    // registered; a true result from informListeners cancels dispatch.
    if (!customEventHandlerCollection.isEmpty()) {
      if (ServiceEventIntent.isServiceEventIntent(intent)) {
        ServiceEventIntent eventIntent = new ServiceEventIntent(intent);
        if (customEventHandlerCollection.informListeners(eventIntent)) {
          ManagedLog.i("SipService", "handleEventByInstance() event was cancelled by custom event handlers");
          cancelEvent = true;
        }
      }
    }
    if (!cancelEvent) {
      NotificationManager.handleEvent(intent, this, cancelDispatch);
    } else {
      ManagedLog.i("SipService", "handleEventByInstance() event was cancelled");
    }

    // lastSipStatus is updated even when dispatch was cancelled, so the binder reflects every
    // notification that reaches this point.
    if (eventCategory == MessagingTypes.EventCategory.SIP_NOTIFICATION) {
      switch (eventGroup) {
        case ACCOUNT_SPECIFIC:
          lastSipStatus.updateAccountStatus(intent);
          break;
        case CALL_SPECIFIC:
          lastSipStatus.updateCallStatus(intent);
          break;
        case PARK_SPECIFIC:
          lastSipStatus.updateParkStatus(intent);
          break;
      }
    }

    // Restart-queue and reregister handling runs last, after the event has been dispatched.
    if (eventType == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL) {
      ManagedLog.i(
          "SipService",
          "Service received "
              + MessagingTypes.eventTypeToActionString(
                  MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL));
      onAccountRegistrationSuccessful(intent);
    } else if (eventType
        == MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER) {
      ManagedLog.i(
          "SipService",
          "Service received "
              + MessagingTypes.eventTypeToActionString(
                  MessagingTypes.EventType.EVENT_ON_ACCOUNT_UNREGISTER));
      onAccountUnregister(intent);
    }
  }

  @Override
  public SipStatus getCurrentSipStatus() {
    return currentSipStatus;
  }

  @Override
  public SipStatus getLastSipStatus() {
    return lastSipStatus;
  }

  @Override
  public SipServiceState getSipServiceState() {
    return sipServiceState;
  }

  /**
   * Checks a set of values which determine whether an incoming call should be rejected automatically
   * (busy) or not.
   *
   * @param busyCallCount Value obtained using CallStatus.getBusyCallCountWithoutFilteredCalls()
   * @param legacyCallIsActive Value obtained from LegacyCallHandler.isLegacyCallActive()
   * @return True if the incoming call should be immediately rejected with a busy signaling
   */
  public static boolean shouldRejectIncomingCallBecauseBusy(
      int busyCallCount, boolean legacyCallIsActive) {
    // Rejects when the busy count exceeds the profile maximum or a legacy call is active. Example:
    // with a maximum of 2, counts 2 and 3 give false and true.
    return (busyCallCount > AGEphoneProfile.maximumActiveConversation() || legacyCallIsActive);
  }

  private void sipManagerRestartBecauseSettingsDidChange() {
    ManagedLog.v("SipService", "[SETTINGS_UPDATED_RESTART] Restarting because changeset id is new");

    // Request a library restart via broadcast, distributed even if the library is offline.
    ActivityCommandIntent activityCommand =
        new ActivityCommandIntent(
            MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
    activityCommand.putExtra("distributeIntentIfLibraryIsOffline", true);

    // The reason is sent as the enum name, which the COMMAND_SIP_MANAGER_RESTART case of
    // receiveIntent parses back with valueOf.
    activityCommand.putExtra("restartReason", SipManagerRestartCommandQueue.RestartReason.SETTINGS_CHANGED.name());
    sendBroadcast(activityCommand);
  }

  private void startListeningForDatabaseChanges() {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
    // The global listener and the finished listener are registered on each call; the profile
    // listener only when a valid profile is current, and then for that profile's id.
    settingsAccessor.registerGeneralGlobalSettingChangeListener(globalSettingChangeListener);

    // The profile-specific listener is only registered for a valid profile
    ProfileUniqueIdentifier currentProfileUniqueId =
        settingsAccessor.readCurrentProfileUniqueId();
    if (currentProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
      settingsAccessor.registerProfileSpecificProfileSettingChangeListener(
          currentProfileUniqueId, profileSettingChangeListener);
    }

    settingsAccessor.registerSettingChangesFinishedListener(settingChangesFinishedHandler);
  }

  private void stopListeningForDatabaseChanges() {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

    // Unregisters all three listeners whichever were registered, so stop and start can be paired
    // without tracking which were added.
    settingsAccessor.unregisterGlobalSettingChangeListener(globalSettingChangeListener);
    settingsAccessor.unregisterProfileSettingChangeListener(profileSettingChangeListener);
    settingsAccessor.unregisterSettingChangesFinishedListener(settingChangesFinishedHandler);
  }

  private void updateCallingRuleAndReadyMode(
      SipTypes.AutoAnswerMode readyMode, String defaultRingtoneUri) {
    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

    // Incoming rules are cleared first, so each call rebuilds them instead of adding to the
    // previous set.
    NativeInterface.sipManagerCallingRulesClearIncomingCallingRules();

    // A non-empty default ringtone becomes a catch-all rule for every number, added before the
    // dialing rules.
    if (!TextUtils.isEmpty(defaultRingtoneUri)) {
      NativeInterface.sipManagerCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
          ".*",
          defaultRingtoneUri,
          SipTypes.RingingBehavior.SYSTEM_DEFAULT);
    }

    CurrentDialingRules dialingRules = new CurrentDialingRules(settingsAccessor);

    // Rules are added in reverse order of the list.
    for (int i = dialingRules.getDialingRuleCount() - 1; i >= 0; --i) {
      // Each dialing rule contributes a ringtone rule for its condition expression and, unless its
      // auto-answer mode is NONE, an auto-answer rule for the same expression.
      CurrentDialingRules.CurrentDialingRule currentDialingRule = dialingRules.getDialingRule(i);
      String conditionRegEx = currentDialingRule.conditionToRegularExpression();

      NativeInterface.sipManagerCallingRulesSetRingingBehaviorBasedOnPhoneNumberForExpression(
          conditionRegEx,
          currentDialingRule.getRingtoneUri(),
          SipTypes.RingingBehavior.SYSTEM_DEFAULT);

      if (currentDialingRule.getAutoAnswerMode() != SipTypes.AutoAnswerMode.NONE) {
        NativeInterface.sipManagerCallingRulesSetAutoAnswerModeForExpression(
            conditionRegEx, currentDialingRule.getAutoAnswerMode(), false);
      }
    }

    // If ready mode is enabled, enable auto answer for all incoming calls.
    if (readyMode != SipTypes.AutoAnswerMode.NONE) {
      CurrentGeneralSettings generalSettings = new CurrentGeneralSettings(settingsAccessor);

      boolean shouldAutoAnswer = false;
      // The ready-mode rule's boolean is true only for a nonzero ringing timeout; a timeout of 0
      // passes false.
      if (generalSettings.getRingingTimeoutInSeconds() != 0) {
        shouldAutoAnswer = true;
      }

      NativeInterface.sipManagerCallingRulesSetAutoAnswerModeForExpression(
          ".*",
          readyMode,
          shouldAutoAnswer);
    }

    // The rules are dumped once rebuilding is complete.
    NativeInterface.sipManagerCallingRulesDump();
  }

  private void onSipManagerStartResult(Intent intent) {
    String statusMessage = intent.getStringExtra("statusMessage");
    ManagedLog.i("SipService", "onSipManagerStartResult() [LIFECYCLE] result " + statusMessage);

    // A missing statusCode defaults to -1 and is then handled as a failed start.
    int startResultCode = intent.getIntExtra("statusCode", -1);

    // The queue receives every result code before any local handling.
    restartCommandQueue.onSipManagerStartResult(startResultCode);

    if (startResultCode != 0) {
      ManagedLog.e(
          "SipService",
          "onSipManagerStartResult() [LIFECYCLE] Could not start SipManager. Result code: "
              + startResultCode);

      // EINVALIDOP: the SipManager is already running
      if (startResultCode == SipTypes.SIP_MANAGER_ERROR_CODE_EINVALIDOP) {
        ManagedLog.i(
            "SipService",
            "onSipManagerStartResult() result was EINVALIDOP (already running -> nothing to do)");
      } else {
        // Every nonzero code except EINVALIDOP is handled as a start error.
        onSipManagerStartError(false);
      }
    } else {
      // Start the wakelock and the wifilock if enabled and restart the keep alive only if sip
      // manager fully started
      ManagedLog.i(
          "SipService",
          "[WAKELOCK] onSipManagerStartResult() Starting background Wakelock and Wifilock if required...");
      // Locks and the alarm-based keep-alive start only after a confirmed successful start; stop,
      // start errors and destroy release them again.
      startPermanentWakelock();
      startPermanentWifilock();
      startOsTimerBasedKeepAliveIfAvailable();

      ManagedLog.i("SipService", "onSipManagerStartResult() [LIFECYCLE] Done!");
    }
  }


	private void startOsTimerBasedKeepAliveIfAvailable()
	{
		ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable()");

		// Any earlier timer is cancelled first, so repeated successful starts never leave two
		// repeating alarms.
		stopOsTimerBasedKeepAliveIfAvailable();


		try
		{
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			SipTypes.KeepAliveType keepAliveType = SipTypes.KeepAliveType.safeValueOf(
					settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.NETWORK_KEEP_ALIVE_TYPE));
			ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() keepAliveType:" + keepAliveType);

			// Only the OS_TIMER type uses this alarm; sipManagerAccountAdd has already set the
			// native interval for the other types.
			if (keepAliveType == SipTypes.KeepAliveType.OS_TIMER)
			{
				ProfileUniqueIdentifier profileId = settingsAccessor.readCurrentProfileUniqueId();
				ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() currentProfileId:" + profileId);

				// Without a valid current profile no timer is created.
				if (!profileId.equals(ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID))
				{
					boolean preferredNetworkIncludesMobileConnection = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK);
					boolean useMobileSettings = false;
					ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() preferredNetworkIncludesMobileConnection: %b", preferredNetworkIncludesMobileConnection);

						// Mobile settings are chosen as in sipManagerAccountAdd: only when the
						// profile allows mobile and the device uses a mobile network.
						if (preferredNetworkIncludesMobileConnection)
						useMobileSettings = NetworkConnection.uses3gNetwork();

                    ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() useMobileSettings:" + useMobileSettings);
					boolean useKeepAlive;
					int keepAliveIntervalInSec;

					if (useMobileSettings)
					{
						useKeepAlive = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE);
						keepAliveIntervalInSec = settingsAccessor.readProfileIntValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE);
					}
					else
					{
						useKeepAlive = settingsAccessor.readProfileBooleanValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI);
						keepAliveIntervalInSec = settingsAccessor.readProfileIntValue(profileId, SettingPaths.ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI);
					}

					ManagedLog.i("SipService", "startOsTimerBasedKeepAliveIfAvailable() useKeepAlive:" + useKeepAlive);

					if (useKeepAlive)
					{
						// Seconds are converted to milliseconds, e.g. 30 gives 30000; the first
						// alarm is set for the current time and then repeats at that interval.
						final int keepAliveIntervalInMillis = keepAliveIntervalInSec * 1000;

                        keepAliveTimer = AlarmManagerBasedTimer.setRepeatingTimer(
								"KeepAlive",
								System.currentTimeMillis(),
								keepAliveIntervalInMillis,
								new AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener() {
									@Override
									public void onTimeoutByAlarmManagerBasedTimer() {
										sendKeepAlive();
									}
								});
					}
				}
			}
		}
		catch (Exceptions.SettingBaseException settingBaseException)
		{
			// Setting errors are only logged; no timer remains in that case, since the old one was
			// cancelled at the start.
			ManagedLog.w("SipService", "startOsTimerBasedKeepAliveIfAvailable() Occurred SettingBaseException message:" + settingBaseException.getMessage());
		}
	}

	private void stopOsTimerBasedKeepAliveIfAvailable()
	{
		ManagedLog.i("SipService", "stopOsTimerBasedKeepAliveIfAvailable()");

        // A second call finds the field null and does nothing.
        if (keepAliveTimer != null)
        {
            keepAliveTimer.cancel();
			keepAliveTimer = null;
        }
	}

	/**
	 * Initializes the audio system and adds the account.
	 */
	@Override
	public boolean initSoundSystemAndAddAccount(boolean restartForWaveRecording, ObjectMap<SettingPaths.GlobalSettingPath> restartGlobalSettingOverrides, ObjectMap<SettingPaths.ProfileSettingPath> restartProfileSettingOverrides)
	{
		ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Successfully started SipManager.");
		
		int result;

		// initialize the sound system
		ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Initializing Android Audio System...");
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		CurrentMediaSettings currentMediaSettings = new CurrentMediaSettings(settingsAccessor);

		// Seven audio parameters are read as ints from the media settings, and each may be
		// replaced by a restart override below.
		int audioEngine = currentMediaSettings.getAudioEngine().toInt();
		int audioManagerMode = currentMediaSettings.getAudioManagerMode().toInt();
		int audioSource = currentMediaSettings.getAudioSource().toInt();
		int audioSourceForOpenSl = currentMediaSettings.getAudioSourceForOpenSl().toInt();
		int audioStream = currentMediaSettings.getAudioStream().toInt();
		int encoding = currentMediaSettings.getAudioEncoding().toInt();
		int frameLengthInMs = currentMediaSettings.getFrameLengthInMs();

        String externalFilePath = new CurrentGeneralSettings(settingsAccessor).getFilePath();

        // A null or empty file path falls back to the application default.
        if (externalFilePath == null || externalFilePath.length() == 0)
        {
            ManagedLog.w("SipService", "initSoundSystemAndAddAccount() externalFilePath was not specified, using default.");
            externalFilePath = ApplicationBase.getDefaultExternalFilePath();
        }

		// Each stored value is passed as the fallback to getIntegerValue, so the override map is
		// consulted key by key; overrides come from restarts sent with globalSettingOverrides.
		audioEngine = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENGINE, audioEngine);
		audioManagerMode = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE, audioManagerMode);
		audioSource = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_SOURCE, audioSource);
		audioSourceForOpenSl = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL, audioSourceForOpenSl);
		audioStream = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_STREAM, audioStream);
		encoding = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_AUDIO_ENCODING, encoding);
		frameLengthInMs = restartGlobalSettingOverrides.getIntegerValue(SettingPaths.GlobalSettingPath.MEDIA_FRAME_LENGTH_IN_MS, frameLengthInMs);

		// Initializes the native sound system with the application's AssetManager and the resolved
		// values.
		result = NativeInterface.sipManagerInitSoundSystem(
			getAssets(),
			audioEngine,
			audioSource,
			audioSourceForOpenSl,
			audioStream,
			audioManagerMode,
			encoding,
			frameLengthInMs,
			externalFilePath);

		// On failure the account is not added: an error intent is raised, the ready state becomes
		// NOT_READY and the queue learns that no account-add result will follow.
		if (result != 0)
		{
			ManagedLog.e("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Could not initialize sound system. Result code: " + result);

			// show error as notification
			String notificationMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_notification);
			String popupMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_popup);
			String logMessage = StringFormatter.getString(R.string.could_not_initialize_sound_system_log, Integer.valueOf(result));

			ErrorIntent errorIntent = new ErrorIntent(
				result,
				ManagedLog.LogLevel.ERROR,
				ReachabilityAccessor.LogType.LOG_TYPE_SOUND,
				notificationMessage,
				popupMessage,
				logMessage);

			handleEvent(errorIntent);

			// notify the restart queue that the sound system was not correctly initialized
			onSipManagerStartError(false);
			// This code tells the restart queue that no account-add result will follow, so the
			// queue does not wait for one.
			restartCommandQueue.onAccountAddError(SipManagerRestartCommand.COULD_NOT_INITIALIZE_SOUND_SYSTEM);
		}
		else
		{
            ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adjusting initial volume...");

            // Full volume, 1.0, is used for both values when the settings cannot be read.
            float volumeMicrophone = 1.0f;
            float volumeSpeaker = 1.0f;
            try
            {
                GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
                queryCollection.addGlobalSettingQueryForValue(settingPathVolumeMicrophone);
                queryCollection.addGlobalSettingQueryForValue(settingPathVolumeSpeaker);

                GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);

                volumeMicrophone = resultCollection.getFloatValue(settingPathVolumeMicrophone);
                volumeSpeaker = resultCollection.getFloatValue(settingPathVolumeSpeaker);
            }
            catch (Exceptions.SettingBaseException  settingBaseException)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, "SipService", settingBaseException);
            }

			sipManagerSoundSetAndApplyVolume(volumeMicrophone, volumeSpeaker, "");

			boolean accountWasAdded = false;

			// Three cases skip adding the account: no profile, a restart for wave recording, or a
			// disabled account; ringer and calling-rule setup runs only in the last branch.
			if(settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
			{
				ManagedLog.e("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] No setting profile in use, will not add a SIP Account");
			}
			else if(restartForWaveRecording)
			{
				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Will NOT add SIP Account because library was restarted for Wave Recording");
			}
			else
			{
				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding SIP Account...");

				sipAccountId = -1;
				
				try
				{
					IndexedPath isEnablePath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_IS_ENABLE);
					boolean isEnable = settingsAccessor.readCurrentProfileBooleanValue(isEnablePath);
					ManagedLog.d("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] isEnable : " + isEnable);
					
					// sipManagerAccountAdd reports its own failures to the queue, so
					// accountWasAdded only decides whether NO_ACCOUNT_ADDED must be reported
					// below.
					if (isEnable)
					{
						// now add the account
                        sipManagerAccountAdd();
						accountWasAdded = true;
					}
				}
				catch (SettingsAccessor.NoCurrentProfileException noCurrentProfileException)
				{
					// no current profile: nothing to add
				}
				catch (Exceptions.SettingBaseException settingBaseException)
				{
					// we shouldn't get any exception here
					ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", settingBaseException);
				}

				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Applying RingerMode dependent settings...");
				
				// set Ringing to silent if RingerMode does not explicitly allow ringing
				if (ServiceAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				{
					ManagedLog.i("SipService", "[AUDIO] setting ringing to silent");
					NativeInterface.sipManagerSoundSetRingingSilent(true, "");
				}

				ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Initializing CallingRules...");

				// The system default ringtone is the fallback when the profile's ringtone URI
				// cannot be read.
				String ringtoneUriString = RingTonePlayer.getDefaultRingtoneInfo().getUri().toString();
				try
				{
					ringtoneUriString = settingsAccessor.readCurrentProfileStringValue(
							settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING));
				}
				catch (Exceptions.SettingBaseException settingBaseException)
				{
					ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, "SipService", settingBaseException);
				}

				SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.NONE;
				// Any failure while reading READY_MODE leaves NONE, so no catch-all auto-answer
				// rule is added.
				try {
					GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
					queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));

					GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);

					autoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(resultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE)));
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}
				updateCallingRuleAndReadyMode(autoAnswerMode, ringtoneUriString);
			}
						
			if (!accountWasAdded)
			{
				// as no account was added, the restart process is complete, so we can go on with the next one.
				// otherwise, we would stay in the restart, waiting for a result from the account_add command
				ManagedLog.w("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] No account was added.");
				// This code covers every path where no account was added: no profile, a restart
				// for wave recording, a disabled account, or a failed settings read.
				restartCommandQueue.onAccountAddError(SipManagerRestartCommand.NO_ACCOUNT_ADDED);
			}

			// extract user prefix and add it as an incoming and outgoing calling rule
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding User Prefix");
			try {
				IndexedPath userPrefixPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_PREFIX);
				String userPrefix = settingsAccessor.readCurrentProfileStringValue(userPrefixPath);
                ManagedLog.d("SipService", "initSoundSystemAndAddAccount() userPrefix : " + userPrefix);

				// An empty prefix adds no rules. With prefix 9, the incoming rule replaces the
				// pattern ^9 by an empty string and the outgoing rule prepends 9;
				// sipManagerAccountAdd applies the same prefix to the account ids.
				if (!TextUtils.isEmpty(userPrefix)) {
					NativeInterface.sipManagerCallingRulesSetReplaceFirstStringRuleForIncoming(".*", "^" + userPrefix, "");
					NativeInterface.sipManagerCallingRulesSetPrependPrefixRuleForOutgoing(".*", userPrefix);
				}
			} catch (SettingsAccessor.NoCurrentProfileException noCurrentProfileException) {
                // no current profile: no user prefix to add
			} catch (Exceptions.SettingBaseException settingBaseException) {
				// we shouldn't get any exception here
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", settingBaseException);
			}

			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Adding calling rules for current profile.");
            Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = settingsAccessor.readProfileDefinitions();
			ProfileUniqueIdentifier currentProfileId = settingsAccessor.readCurrentProfileUniqueId();
			// Template-specific calling rules are added for the current profile's template; a
			// missing definition or template is reported as ObjectNotAccessibleException.
			if (currentProfileId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
			{
                ProfileDefinition profileDefinition = profileDefinitions.get(currentProfileId);

				try {
                    if (profileDefinition == null)
						throw new ObjectNotAccessibleException("profileDefinition");

					SettingsTemplate settingsTemplate = SettingsTemplateRepository.getTemplate(profileDefinition.getTemplateId());
					if (settingsTemplate == null)
						throw new ObjectNotAccessibleException("settingsTemplate");

					settingsTemplate.initializeTemplateSpecificCallingRules();
				} catch (ObjectNotAccessibleException objectNotAccessibleException) {
					ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", objectNotAccessibleException);
				}
			}

			// fire the EventType EVENT_SOUND_SYSTEM_WAS_INITIALIZED, so other components can do their restart tasks that require a initialized sound system
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Firing EVENT_SOUND_SYSTEM_WAS_INITIALIZED...");
			Intent libraryRestartFinishedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_SOUND_SYSTEM_WAS_INITIALIZED);
			// Fired only when the sound system started, after account and calling-rule setup.
			handleEvent(libraryRestartFinishedIntent);
			
			ManagedLog.i("SipService", "initSoundSystemAndAddAccount() [LIFECYCLE] Done!");
		}

        // Returns true on both branches; failures are reported through the queue.
        return true;
	}


	/**
	 * The function which is called in case of an error during start.
	 */
	private void onSipManagerStartError(boolean doesNotStartBecauseOfNetworkLimitations)
	{
		ManagedLog.i("SipService", "onSipManagerStartError() [LIFECYCLE] Unlocking Settings...");

		ManagedLog.v("SipService", "[WAKELOCK] onSipManagerStartError() Stopping permanent wakelock and wifilock...");
		// Locks left from an earlier successful start are released here, since they are acquired
		// only after a successful start result.
		stopPermanentWakelock();
		stopPermanentWifilock();

		// send ready status change intent
		Intent readyStatusChangedIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);
		// DISABLED marks a start blocked by network limitations, NOT_READY every other start
		// failure; the unlock flag accompanies both.
		if (doesNotStartBecauseOfNetworkLimitations) {
			readyStatusChangedIntent.putExtra("readyState", SipServiceState.ReadyState.DISABLED.toInt());
		} else {
			readyStatusChangedIntent.putExtra("readyState", SipServiceState.ReadyState.NOT_READY.toInt());
		}
		readyStatusChangedIntent.putExtra("unlockButtonsThatCauseLibraryRestart", true);
		handleEvent(readyStatusChangedIntent);
	}

	private void onSipManagerStopResult(Intent intent)
	{
		String result = intent.getStringExtra("statusMessage");

        // loop over the reregister timers
        for(int accountId : timerForAccountReregister.keySet())
		{
            // Every pending reregister timer is cancelled on a stop result, whatever its code, and
            // the map is cleared afterwards.
            AlarmManagerBasedTimer timer = timerForAccountReregister.get(accountId);
			timer.cancel();
        }

        timerForAccountReregister.clear();

		// A missing statusCode defaults to -1 before it goes to the queue.
		int resultCode = intent.getIntExtra("statusCode", -1);
		ManagedLog.i("SipService", "onSipManagerStopResult() [LIFECYCLE] result = %s", result);
		restartCommandQueue.onSipManagerStopResult(resultCode);
	}

	private void onAccountAddResult(Intent intent)
	{
		String result = intent.getStringExtra("statusMessage");
		int resultCode = intent.getIntExtra("statusCode", -1);
		// willRegister defaults to true, so a result without the extra keeps the restart waiting
		// for a registration outcome.
		boolean willRegister = intent.getBooleanExtra("accountWillRegister", true);
		ManagedLog.i("SipService", "onAccountAddResult() [LIFECYCLE] result = %s, willRegister = %b", result, willRegister);
		
		if (resultCode != 0)
		{
			restartCommandQueue.onAccountAddError(resultCode);
		}
		else
		{
			// A zero result with willRegister set is finished later by
			// onAccountRegistrationSuccessful with 0, or by onAccountUnregister with REGISTRATION_ERROR.
			if (!willRegister)
			{
				// we only dequeue this command when all initial registrations are done or failed
				// until then we are waiting for the registration result
				// if no registration was started we can safely dequeue this command
				ManagedLog.v("SipService", "[RESTART_COMMAND_QUEUE] sipManagerAccountAdd() account will not register, so this is the end of the restart cycle.");
				// Passes the zero result so the queue ends the restart cycle without waiting for a
				// registration.
				restartCommandQueue.onAccountAddResult(resultCode);
			}
		}
	}

    private void onAccountRegistrationSuccessful(Intent intent)
    {
		boolean enableAlarmManagerForReregister = AGEphoneProfile.enableAlarmManagerForReregister();
		ManagedLog.i("SipService", "onAccountRegistrationSuccessful() [LIFECYCLE][WAKELOCK] enableAlarmManagerForReregister:%b",
				enableAlarmManagerForReregister);

		// The queue is told 0 on every registration-successful event, including re-registrations
		// outside a restart.
		restartCommandQueue.onAccountAddResult(0);

		if (enableAlarmManagerForReregister)
		{
			// schedule a reregister timer for each account when its registration expires
			AccountData[] accountDatas = AccountStatus.readFromIntent(intent);

			// Each account's timer fires when its reported expiry in seconds runs out; an expiry
			// of 0 or less only cancels an existing timer.
			for(AccountData accountData : accountDatas)
			{
				int expire = accountData.getExpires();
				setTimerForAccountReregister(accountData.getAccountId(), expire);
			}
		}
    }

    private void onAccountUnregister(Intent intent)
    {
        // A missing "isError" extra counts as an error, so the queue receives REGISTRATION_ERROR.
        boolean isError = intent.getBooleanExtra("isError", true);
		boolean enableAlarmManagerForReregister = AGEphoneProfile.enableAlarmManagerForReregister();
		ManagedLog.i("SipService", "onAccountUnregister() [LIFECYCLE][WAKELOCK] isError:%b, enableAlarmManagerForReregister:%b",
				isError, enableAlarmManagerForReregister);

		// Only an erroneous unregister affects the queue and the timers; a normal one is just
		// logged.
		if (isError)
        {
			restartCommandQueue.onAccountAddResult(SipManagerRestartCommand.REGISTRATION_ERROR);

			if (enableAlarmManagerForReregister)
			{
				// schedule a reregister timer for each account after the retry interval
				int registerRetryInterval = intent.getIntExtra("registerRetryInterval", 0);
				AccountData[] accountDatas = AccountStatus.readFromIntent(intent);

				for(AccountData accountData : accountDatas)
				{
					// A missing registerRetryInterval reads as 0, which cancels the account's
					// timer without scheduling a new one.
					setTimerForAccountReregister(accountData.getAccountId(), registerRetryInterval);
				}
			}
        }
    }





    // Method to create the timer to start a reregistration with a specific trigger time
    private void setTimerForAccountReregister(final int accountId, int triggerInSec)
    {
        ManagedLog.i("SipService","setTimerForAccountReregister() [WAKELOCK] accountId:%s, triggerInSec:%s", accountId ,triggerInSec);
        // check if timer for specified account id already exists
        AlarmManagerBasedTimer alarmManagerTimer = timerForAccountReregister.get(accountId);
        // Any existing timer for the account is cancelled first, whether or not a new one is
        // scheduled below.
        if(alarmManagerTimer != null)
        {
            // cancel existing timer
            ManagedLog.i("SipService","setTimerForAccountReregister() [WAKELOCK] Cancel old timer.");
            alarmManagerTimer.cancel();
        }

        // create unique wakelock name for specified account id
        final String wakelockForAccountReregister = String.format("WakeLockForAccountReregister@%s", accountId);
        // if triggered in seconds set timeout receiver for account reregister
        if (triggerInSec > 0) {
            // calculate ms for next register
            int nextTriggerInMilliSeconds = triggerInSec * 1000; //time in milliseconds
            // One-shot alarm at now plus the delay, named per account; for example 600 seconds
            // sets it 600000 ms ahead. When it fires, a short wakelock is taken and the native
            // side is asked to send keep-alives to accounts whose timeout has passed, given the
            // same seconds.
            alarmManagerTimer = AlarmManagerBasedTimer.setTimer("AccountReregister"+accountId, System.currentTimeMillis() + nextTriggerInMilliSeconds, new AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener() {
                @Override
                public void onTimeoutByAlarmManagerBasedTimer() {
                    startWakelockForAccountReregister(wakelockForAccountReregister);
                    NativeInterface.sipManagerAccountSendKeepAliveForAllAccountsIfTimeout(triggerInSec);
                }
            });
            // save timer with account id key for later identification
            timerForAccountReregister.put(accountId, alarmManagerTimer);
        }
        // Removes any wakelock still registered under this account's name.
        WakelockForCriticalOperation.releaseAndDestroyWakelock(wakelockForAccountReregister);
    }

    // Method to create and start wakelock to do sip reregister
    private void startWakelockForAccountReregister(final String wakelockName)
    {
        try
        {
            WakelockForCriticalOperation wakelock = WakelockForCriticalOperation
                                                    .createWakelockForCriticalOperation(wakelockName);
            // if wakelock could be acquired
            // release wakelock after 60ms
            wakelock.acquire();
            // The release is posted to the main looper 60 ms later; the lock name is the only
            // handle needed, since release goes through the registry.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    WakelockForCriticalOperation.releaseAndDestroyWakelock(wakelockName);
                }
            }, 60);
        } catch (WakelockForCriticalOperation.WakelockAlreadyExistsException e)
        {
            // If a lock with this name already exists nothing is acquired, and the caller still
            // sends the keep-alive.
            ManagedLog.w("SipService","startWakelockForAccountReregister() [WAKELOCK] Failed to wakelock acquire for account reregistration.");
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // SipServiceInterface Implementation
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isValid()
    {
        // Returns true for a running service; GlobalClassAccess callers check this before use.
        return true;
    }

    /**
     * The running service ignores mock data.
     */
    @Override
    public void handleMockFunctionData(List<Pair<String,Object[]>> dataSet)
    {
        // nothing to do
    }

    @Override
    public SipService getService()
    {
        return this;
    }

    public int getSipAccountId()
    {
        return sipAccountId ;
    }

    @Override
    public void onGlobalAccessActivation()
    {
        // nothing to do
    }

    @Override
    public void onGlobalAccessDeactivation()
    {
        // nothing to do
    }

    @Override
    public void addCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler)
    {
        customEventHandlerCollection.addListener(customIntentHandler);
    }

    @Override
    public void removeCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler) {
        customEventHandlerCollection.removeListener(customIntentHandler);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Startup attempts
    ////////////////////////////////////////////////////////////////////////////

    private void addStartupAttempt() {
        ManagedLog.vTagged("SipService", "StartupAttemptLimit", "adding startup attempt...");
        // Read, increment and write of the counter; commit writes synchronously, so the raised
        // count is stored before the start is attempted and survives a crash during it.
        SharedPreferences sharedPreferences = getSharedPreferences("SipService", DeviceInfo.getModeForSharedPreferences());
        int startupAttempt = sharedPreferences.getInt("StartupAttempt", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("StartupAttempt", startupAttempt + 1);
        editor.commit();
    }

    private void clearStartupAttempts()
    {
        SipService.clearStartupAttempts(this);
    }

    public static void clearStartupAttempts(Context context) {
        ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] clearStartupAttempts() Clearing startup attempts...");
        int sharedPreferencesMode = DeviceInfo.getModeForSharedPreferences();
        // Without a context nothing is written and the error is logged.
        if (context == null) {
            ManagedLog.e("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] clearStartupAttempts() No valid context.");
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SipService", sharedPreferencesMode);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("StartupAttempt", 0);
            editor.commit();
        }
    }

    private boolean didStartupAttemptsExceedLimit()
    {
        return SipService.didStartupAttemptsExceedLimit(this);
    }

    public static boolean didStartupAttemptsExceedLimit(Context context) {
        int sharedPreferencesMode = DeviceInfo.getModeForSharedPreferences();
        if (context == null) {
            ManagedLog.e("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] didStartupAttemptsExceedLimit() No valid context.");
            // Without a context the limit counts as not exceeded, so starting is allowed.
            return false;
        }

        final int LIMIT_FOR_STARTUP_ATTEMPTS = 1;

        SharedPreferences sharedPreferences = context.getSharedPreferences("SipService", sharedPreferencesMode);
        int startupAttempts = sharedPreferences.getInt("StartupAttempt", 0);
        // Strict comparison with 1: a count of 1 is allowed and 2 is refused.
        boolean didExceedLimit = startupAttempts > LIMIT_FOR_STARTUP_ATTEMPTS;
        ManagedLog.i("SipService", "[LIFECYCLE] [STARTUP_ATTEMPTS] didStartupAttemptsExceedLimit() startupAttempts = " + startupAttempts
                                   + ", limit = " + LIMIT_FOR_STARTUP_ATTEMPTS + ", didExceedLimit = " + didExceedLimit);
        return didExceedLimit;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Verifying command execution (for commands requiring restart of service if unanswered)
    ////////////////////////////////////////////////////////////////////////////

    private class UnansweredCommandHandler implements Runnable {
        /**
         * Ten seconds is both the delay before each check and the age at which an entry counts as
         * unanswered.
         */
        private static final long MAXIMUM_ANSWER_DELAY_IN_MS = 10 * 1000;

        // key = commandType, value = list of creation times (as ms) of commands
        private Map<MessagingTypes.CommandType, LinkedList<Long>> mappingUnansweredCommandToCreationTime = new HashMap<MessagingTypes.CommandType, LinkedList<Long>>();
        /**
         * new Handler() binds to the looper of the thread that constructs the service, so run
         * executes on that thread.
         */
        private Handler handler = new Handler();

        public void disposeUnansweredCommands() {
            mappingUnansweredCommandToCreationTime.clear();
            // Drops all entries and pending checks, so no process kill can follow disposal.
            handler.removeCallbacks(this);
        }

        public void startCommandMonitoringIfApplicable(ActivityCommandIntent commandIntent) {
            MessagingTypes.CommandType commandType = commandIntent.getCommandType();

            // Only hangup, hangup-all, redirect, busy-reject and decline-reject commands are
            // watched.
            if (!isCommandTypeMonitored(commandType))
                return;

            LinkedList<Long> commandList = mappingUnansweredCommandToCreationTime.get(commandType);
            if (commandList == null) {
                commandList = new LinkedList<Long>();
                mappingUnansweredCommandToCreationTime.put(commandType, commandList);
            }

            long currentTime = System.currentTimeMillis();
            // Creation times are appended in order, and each watched command posts its own check
            // 10 seconds later.
            commandList.addLast(currentTime);

            ManagedLog.v("SipService", "[COMMAND_MONITORING] starting to monitor confirmation of command (%s)", commandType.toString());

            handler.postDelayed(this, MAXIMUM_ANSWER_DELAY_IN_MS);
        }

        public void handleAnsweredCommand(Intent incomingEventIntent) {
            MessagingTypes.EventType eventType = (MessagingTypes.EventType) incomingEventIntent.getSerializableExtra("eventType");
            MessagingTypes.CommandType commandType = retrieveCommandTypeForCommandResultEvent(eventType);
            if (commandType == null) {
                ManagedLog.w("SipService", "[COMMAND_MONITORING] we received an event as command confirmation that is not handled by us (eventType: %s)", String.valueOf(eventType));
                return;
            }
            if (!isCommandTypeMonitored(commandType))
                return;

            LinkedList<Long> commandList = mappingUnansweredCommandToCreationTime.get(commandType);
            if (commandList == null) {
                ManagedLog.w("SipService", "[COMMAND_MONITORING] we received an event as command confirmation which was not added before (eventType: %s, commandType:%s)", eventType.toString(),
                                                                   commandType.toString());
                return;
            }

            ManagedLog.v("SipService",
                    "[COMMAND_MONITORING] monitored command confirmation received (eventType: %s, commandType:%s)", eventType.toString(), commandType.toString());
            // A confirmation removes the oldest entry for its type. Example: hangups at 0 s and 2
            // s with one confirmation at 1 s leave the 2 s entry; the check at 10 s finds it 8 s
            // old and passes, the one at 12 s finds it 10 s old and kills the process.
            Long removedCreationTime = commandList.poll();
            if (removedCreationTime == null)
                ManagedLog.w("SipService", "[COMMAND_MONITORING] the list was empty");
        }

        @Override
        public void run() {
            ManagedLog.v("SipService", "[COMMAND_MONITORING] checking for missing command confirmations...");
            long currentTime = System.currentTimeMillis();

            for (Map.Entry<MessagingTypes.CommandType, LinkedList<Long>> commandEntry : mappingUnansweredCommandToCreationTime.entrySet()) {
                for (long creationTime : commandEntry.getValue()) {
                    // The first entry at least 10 seconds old ends the scan: its command type is
                    // removed and the process killed.
                    if (currentTime - creationTime >= MAXIMUM_ANSWER_DELAY_IN_MS) {
                        ManagedLog.w("SipService", "[COMMAND_MONITORING] command %s was not confirmed!", commandEntry.getKey().toString());
                        mappingUnansweredCommandToCreationTime.remove(commandEntry.getKey());
                        handleUnansweredCommand();
                        return;
                    }
                }
            }

            ManagedLog.vTagged("SipService", "COMMAND_MONITORING", "... everything is ok");
        }

        private boolean isCommandTypeMonitored(MessagingTypes.CommandType commandType) {
            switch(commandType) {
                case COMMAND_SIP_MANAGER_CALL_HANGUP:
                case COMMAND_SIP_MANAGER_CALL_HANGUP_ALL:
                case COMMAND_SIP_MANAGER_CALL_REDIRECT:
                case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY:
                case COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Maps result events back to their command types; events without a mapping return null,
         * which handleAnsweredCommand logs and ignores.
         */
        private MessagingTypes.CommandType retrieveCommandTypeForCommandResultEvent(MessagingTypes.EventType eventType) {
            switch (eventType) {
                case EVENT_CMD_ON_START_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_START;
                case EVENT_CMD_ON_STOP_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_STOP;
                case EVENT_CMD_ON_RESTART_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART;

                case EVENT_CMD_ON_ACCOUNT_ADD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ACCOUNT_ADD;

                case EVENT_CMD_ON_CALL_DIAL_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_DIAL;
                case EVENT_CMD_ON_CALL_HANGUP_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP;
                case EVENT_CMD_ON_CALL_HANGUP_ALL_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP_ALL;
                case EVENT_CMD_ON_CALL_REDIRECT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REDIRECT;
                case EVENT_CMD_ON_CALL_SEND_DTMF_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_SEND_DTMF;
                case EVENT_CMD_ON_CALL_ACCEPT_WITH_RESPONSE_CODE_OK_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK;
                case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_BUSY_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY;
                case EVENT_CMD_ON_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE;
                case EVENT_CMD_ON_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM;
                case EVENT_CMD_ON_CALL_IGNORE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_IGNORE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_ANSWERING_MACHINE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_ANNOUNCE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE;
                case EVENT_CMD_ON_CALL_CONNECT_TO_OPERATOR_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR;
                case EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT;

                case EVENT_CMD_ON_CALL_HOLD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD;
                case EVENT_CMD_ON_CALL_HOLD_ALL_EXCEPT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT;
                case EVENT_CMD_ON_CALL_UNHOLD_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_UNHOLD;
                case EVENT_CMD_ON_CALL_TRANSFER_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_TRANSFER;
                case EVENT_CMD_ON_CALL_BLIND_TRANSFER_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER;

                case EVENT_CMD_ON_ZRTP_VERIFY_REMOTE_ENDPOINT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT;
                case EVENT_CMD_ON_ZRTP_UNVERIFY_REMOTE_ENDPOINT_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT;
                case EVENT_CMD_ON_ZRTP_ENROLL_TO_PBX_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX;
                case EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX;
                case EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS;

                case EVENT_CMD_ON_SOUND_SET_AND_APPLY_VOLUME_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME;
                case EVENT_CMD_ON_SOUND_START_PLAYING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_START_PLAYING_RINGTONE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE;
                case EVENT_CMD_ON_SOUND_START_RECORDING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE;
                case EVENT_CMD_ON_SOUND_STOP_PLAYING_RINGTONE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE;
                case EVENT_CMD_ON_SOUND_STOP_RECORDING_WAVE_FILE_RESULT:
                    return MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE;

                default:
                    return null;
            }
        }

        private void handleUnansweredCommand() {
            ManagedLog.w("SipService", "[COMMAND_MONITORING] [TIMEOUT] Restarting service by killing process.");
            // ensure we do not call this again
            handler.removeCallbacks(this);
            mappingUnansweredCommandToCreationTime.clear();
            // Killing the own process ends the service; with START_STICKY the platform may create
            // it again, which the log calls a restart.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Setting handling
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handler class called by settings accessor for finished setting changes.
     * <p/>
     * Executes the corresponding action handling at the end of the transactions.
     */
    private class SettingChangesFinishedHandler implements SettingsAccessor.SettingChangesFinishedListener {

        /**
         * Set by the setting listeners during a change set and consumed here once it is committed;
         * the restart flag is cleared after acting, the volume flag before.
         */
        private boolean restartLibraryOnSettingChangesFinished = false;
        private boolean resetVolumesOnSettingChangesFinished = false;

        @Override
        public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter shouldRemainRegistered)
        {
            // Setting the return parameter to true keeps this listener registered for later
            // commits.
            shouldRemainRegistered.set(true);

            if(restartLibraryOnSettingChangesFinished)
            {
                // The connectivity preference is updated before the restart broadcast, and skipped
                // once dispose has cleared the connectivity manager.
                if (serviceConnectivityManager != null) {
                    SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                    CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(settingsAccessor);

                    CurrentNetworkSettings.PreferredNetworkDescription networkPreferences;
                    // Locked profiles keep their preferred network description; unlocked ones
                    // widen it to ANY.
                    if (NetworkProfileInteraction.isCurrentProfileLockingUsageOutsidePreferredNetwork()) {
                        networkPreferences = currentNetworkSettings.getPreferredNetworkDescription();
                    } else {
                        networkPreferences = CurrentNetworkSettings.PreferredNetworkDescription.ANY;
                    }

                    serviceConnectivityManager.updatePreferredNetworkDescription(networkPreferences, true);
                }

                // restart the sip manager
                sipManagerRestartBecauseSettingsDidChange();

                restartLibraryOnSettingChangesFinished = false;
            }


            if (resetVolumesOnSettingChangesFinished) {
                // The flag is cleared before reading, so a failed read is reported once and not
                // retried at the next commit.
                resetVolumesOnSettingChangesFinished = false;

                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

                try {
                    float microphoneVolume = settingsAccessor.readGlobalFloatValue(settingPathVolumeMicrophone);
                    float speakerVolume = settingsAccessor.readGlobalFloatValue(settingPathVolumeSpeaker);

                    sipManagerSoundSetAndApplyVolume(microphoneVolume, speakerVolume, "");

                } catch (Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SipService", e);
                }
            }

        }

    }
}
