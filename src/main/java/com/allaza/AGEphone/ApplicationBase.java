/*
 * Sets up the process-wide application object for a phone app that runs in two processes, one
 * whose name ends in ".Activity" and one whose name ends in ".Service". onCreate finds the current
 * process type, reads package and version data into static fields, loads the subclass's profile
 * and module classes, and starts logging, error handling and upgrade tracking. Heavier resources
 * are reference-counted: users register and unregister, the first registration runs startUsage,
 * and once the last user leaves, stopUsage runs either at once or after a short delay. Everything
 * else reads this static state through static getters that depend on the instance set in the
 * constructor.
 */
package com.allaza.AGEphone;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.Eula;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.ServiceConnector;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;
import com.allaza.AGEphone.Helper.BuildInfo;
import com.allaza.AGEphone.Helper.CrashlyticsHelper;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InterProcessLocking;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.LocationUpdater;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.InAppPurchase.PurchaseConnector;
import com.allaza.AGEphone.Messaging.InAppMessagingSystem;
import com.allaza.AGEphone.Service.ServiceLibraryEventHandler;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceBroadcastReceiver;
import com.allaza.AGEphone.Service.Wear.WearManager;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Concrete subclasses choose the profile, the module classes and the error policy; all shared
 * state sits in static fields, so each process holds one copy.
 */
public abstract class ApplicationBase extends MultiDexApplication implements GlobalClassAccess.GlobalClassCreator {

    /**
     * Set by the constructor before onCreate runs; getContext, getApplicationPackageName and the
     * usage callbacks all go through it, so calling them before the application object exists
     * throws a NullPointerException.
     */
    private static ApplicationBase instance = null;

    // define the type of the current process

    private static ProcessType processType;

    /**
     * Stays null until gatherApplicationInformation has matched this process's pid during
     * onCreate.
     */
    public static ProcessType getProcessType() {
        return processType;
    }

    // constructor

    public ApplicationBase(String internalApplicationName) {
        // Must be assigned first, because gatherApplicationInformation calls
        // getApplicationPackageName, which reads this field.
        instance = this;
        ApplicationBase.internalApplicationName = internalApplicationName;
    }

    // application life cycle callbacks

    @Override
    public void onCreate() {
        // initialize string access first, the following steps depend on it
        StringFormatter.initialize(this);

        // Runs before the profile is loaded and before logging starts, since it sets processType
        // and the version fields that the later steps read.
        gatherApplicationInformation();
        // The profile must be loaded before isDebug and the useXxx flags are read here and in
        // startUsage.
        AGEphoneProfile profile = getApplicationProfile();
        AGEphoneProfile.loadProfile(profile);

        CrashlyticsHelper.startIfAvailable(this);
        // In debug profiles a missing location permission fails startup with a RuntimeException
        // instead of surfacing later.
        if (AGEphoneProfile.isDebug()) {
            this.checkPermissions();
        }

        String applicationName;
        // If the generated R class for the string resource cannot be loaded, the name is looked up
        // by its resource key instead.
        try {
            applicationName = StringFormatter.getString(R.string.app_name);
        } catch (NoClassDefFoundError e) {
            applicationName = StringFormatter.getStringByKey("app_name");
        }

        // Any processType other than ACTIVITY, including null, labels the log as "Service".
        ManagedLog.initLog(applicationName, ((processType == ProcessType.ACTIVITY) ? "Activity" : "Service"));
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Application startup");
        // Logs the static field filled by gatherApplicationInformation, which falls back to
        // "Phone" when empty, not the local value computed above.
        ManagedLog.d(LOG_TAG, "applicationName: %s", ApplicationBase.applicationName);
        ManagedLog.d(LOG_TAG, "internalApplicationName: %s", internalApplicationName);
        ManagedLog.d(LOG_TAG, "packageName: %s", getPackageName());

        // These replace the default classes held in the static fields.
        activityClass = this.getActivityClass();
        // From here on, the name getters and createNewServiceLibraryEventHandler use the
        // subclass's classes; before this point they return the base classes.
        serviceClass = this.getServiceClass();
        activityStarterClass = this.getActivityStarterClass();
        activityBroadcastReceiverClass = this.getActivityBroadcastReceiverClass();
        serviceBroadcastReceiverClass = this.getServiceBroadcastReceiverClass();
        serviceLibraryEventHandlerClass = this.getServiceLibraryEventHandlerClass();

        // The subclass fills the builder before ErrorManager.initializeBasics takes it, so every
        // rule it adds is in place from the start.
        ErrorManager.ErrorPolicyBuilder errorPolicy = new ErrorManager.ErrorPolicyBuilder();
        setupErrorPolicy(errorPolicy);

        InAppMessagingSystem.initialize();

        // first execution when first service or activity instance is started
        ErrorManager.initializeBasics(errorPolicy);
        // Held statically and returned by getDeviceInfo; it stays null if that getter is called
        // before onCreate reaches this line.
        deviceInfo = new DeviceInfo();
        deviceInfo.printToLog();
        // Uses the versionCode read from the package info, or 0 if that lookup failed.
        BuildInfo.initializeBasics(internalApplicationName, versionCode);
        UpgradeManager.initialize(this);

        // execution in both service and activity process possible
        BuildInfo.initializeDetailsPossiblyUsingRelationsToOtherComponents(this);
        ErrorManager.initializeDetailsPossiblyUsingRelationsToOtherComponents();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);

        // The base onCreate is called last, after all static state has been prepared.
        super.onCreate();
    }

    /**
     * Releases the resources set up in onCreate by ErrorManager and InAppMessagingSystem.
     */
    public void onDestroy() {
        ErrorManager.dispose();
        InAppMessagingSystem.dispose();
    }

    // we need this to support multidex (when classes are in more than one dex file)
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before onCreate, so that classes stored in secondary dex
        // files can be loaded during startup.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // abstract methods that's implementation describes the assignment between the core library modules depending
    // on the (concrete / diverse) classes being present within the current implementation

    protected abstract AGEphoneProfile getApplicationProfile();

    /**
     * Each of these returns the concrete class that replaces a base default in onCreate; the class
     * must be the base class itself or one of its subclasses.
     */
    protected abstract Class<? extends AGEphone> getActivityClass();
    protected abstract Class<? extends SipService> getServiceClass();
    protected abstract Class<? extends Starter> getActivityStarterClass();
    protected abstract Class<? extends ActivityBroadcastReceiver> getActivityBroadcastReceiverClass();
    protected abstract Class<? extends SipServiceBroadcastReceiver> getServiceBroadcastReceiverClass();
    protected abstract Class<? extends ServiceLibraryEventHandler> getServiceLibraryEventHandlerClass();

    /**
     * Called once in onCreate with an empty builder, before the error manager is initialized.
     */
    protected abstract void setupErrorPolicy(ErrorManager.ErrorPolicyBuilder builder);

    // description of the current application (no matter whether it is an activity or service process)

    private void gatherApplicationInformation() {
        // get current process type

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for the one whose pid equals this process's pid, so the
        // process type comes from the process name given in the manifest.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process: processes) {
            // For package "a.b", the process named "a.b.Activity" gives ACTIVITY, "a.b.Service"
            // gives SERVICE, and any other name, such as plain "a.b", aborts startup with a
            // RuntimeException.
            if (process.pid == myPid) {
                // name.Activity or name.Service was declared within AndroidManifest.xml
                String appPackageName = getApplicationPackageName();
                if (process.processName.equals(appPackageName + ".Activity")) {
                    processType = ProcessType.ACTIVITY;
                } else if (process.processName.equals(appPackageName + ".Service")) {
                    processType = ProcessType.SERVICE;
                } else {
                    throw new RuntimeException(String.format("invalid process setup (%s)", process.processName));
                }
            }
        }

        // get package information

        final PackageManager manager2 = this.getPackageManager();
        try {
            // GET_ACTIVITIES only adds the activity list; the version fields and applicationInfo
            // are read from the same result.
            PackageInfo info = manager2.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);

            // version of the application

            version = info.versionName;
            // Also stored for BuildInfo and the upgrade checks; it stays 0 if the package lookup
            // fails.
            versionCode = info.versionCode;

            try {
                // Formats the version into the localized "version" string, or falls back to
                // "Version <name>" when the resource class is unavailable.
                localizedVersionName = StringFormatter.getString(R.string.version, version);
            } catch (NoClassDefFoundError e) {
                localizedVersionName = String.format("Version %1$s", version);
            }

            try {
                applicationName = StringFormatter.getString(R.string.app_name);
            } catch (NoClassDefFoundError e) {
                applicationName = StringFormatter.getStringByKey("app_name");
            }

            // An empty or missing resource value is replaced by "Phone", so the external path
            // below always has a directory name.
            if (applicationName == null || applicationName.length() == 0) {
                applicationName = DEFAULT_APPLICATION_NAME;
            }

            // The external directory is the SD-card path with the application name appended, for
            // example <sdcard>/Phone when the fallback name is used.
            defaultExternalFilePath = FileUtils.appendToPath(FileUtils.getSdCardPath(), applicationName);

            // get path to save files from this application globally

            internalFilePath = "./";
            // "./" is kept as a relative fallback when getFilesDir throws, and the failure is
            // logged.
            try {
                internalFilePath = getFilesDir().getAbsolutePath();
            } catch (Exception e) {
                ManagedLog.e(LOG_TAG, "Could not retrieve internal file path: " + e.getMessage());
            }

            // get application label

            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null) {
                // The label is resolved from the manifest's label resource id through
                // StringFormatter, not from the package manager.
                label = StringFormatter.getString(info.applicationInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version and label fields stay null here and get the
            // "-" placeholder below.
            e.printStackTrace();
        }

        // verify gather information

        if (version == null)  { version = "-"; }
        // Version, localized version name and label are never null after this point; each is set
        // to "-" when it could not be read.
        if (localizedVersionName == null) { localizedVersionName = "-"; }
        if (label == null) { label = "-"; }
    }

    private static String version;
    /**
     * Zero until gatherApplicationInformation succeeds; it is read by BuildInfo.initializeBasics.
     */
    private static int versionCode = 0;

    private static String localizedVersionName;

    private static String label;

    private static String applicationName;
    /**
     * Used when the app_name resource resolves to null or an empty string.
     */
    private static final String DEFAULT_APPLICATION_NAME = "Phone";

    /**
     * Passed in by the subclass constructor; createUserAgentString puts it before the version.
     */
    private static String internalApplicationName;

    private static String internalFilePath;
    private static String defaultExternalFilePath;

    // Installation ID data (handled like the first application start, will be deleted after reinstallation)

    private static String installationId = null;
    /**
     * Name of the private SharedPreferences file that holds the installation ID.
     */
    public static final String SHARED_PREFERENCES_IDENTIFIER = "ApplicationData";
    private static final String IDENTIFIER_INSTALLATION_ID = "installationId";

    /**
     * Reads the stored ID, or creates and stores a random UUID the first time, so the ID stays the
     * same across restarts until the app data is cleared. It is called lazily by
     * getInstallationId.
     */
    private static void loadInstallationId() {
        ManagedLog.d(LOG_TAG, "[BACKUP] loadInstallationId() Loading installation ID...");
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences data = getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
        String id = data.getString(IDENTIFIER_INSTALLATION_ID, null);
        if (id == null) {
            ManagedLog.d(LOG_TAG, "[BACKUP] loadInstallationId() Generating new installation ID...");
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = data.edit();
            editor.putString(IDENTIFIER_INSTALLATION_ID, id);
            // commit writes the value synchronously, so the ID is stored before the backup agent
            // is notified below.
            editor.commit();
            // Tells the backup agent that the preferences changed, so a backup can pick up the new
            // ID.
            AGEphoneBackupAgent.onDataChanged();
        }
        installationId = id;
    }

    // global functionality usable within all application levels (prefer this approach in comparison with subclasses
    // based on convenience and uniformity)

    private static DeviceInfo deviceInfo;
    private static SettingsAccessor settingsAccessor;
    private static PurchaseConnector purchaseConnector;

    // interact with modules within the application (using common names)

    private static Class<? extends AGEphone> activityClass = AGEphone.class;
    private static Class<? extends SipService> serviceClass = SipService.class;

    private static Class<? extends Eula> activityEulaClass = Eula.class;
    private static Class<? extends Starter> activityStarterClass = Starter.class;

    private static Class<? extends ActivityBroadcastReceiver> activityBroadcastReceiverClass = ActivityBroadcastReceiver.class;
    private static Class<? extends SipServiceBroadcastReceiver> serviceBroadcastReceiverClass = SipServiceBroadcastReceiver.class;
    private static Class<? extends ServiceLibraryEventHandler> serviceLibraryEventHandlerClass = ServiceLibraryEventHandler.class;

    // access local class names

    public static String getActivityClassName() { return activityClass.getName(); }
    public static String getServiceClassName() { return serviceClass.getName(); }

    public static String getActivityEulaClassName() { return activityEulaClass.getName(); }
    public static String getActivityStarterClassName() { return activityStarterClass.getName(); }

    public static String getActivityBroadcastReceiverClassName() { return activityBroadcastReceiverClass.getName(); }
    public static String getServiceBroadcastReceiverClassName() { return serviceBroadcastReceiverClass.getName(); }
    public static String getServiceLibraryEventHandlerClassName() { return serviceLibraryEventHandlerClass.getName(); }

    /**
     * Creates a new handler from the configured class by reflection, which needs an accessible
     * no-argument constructor; otherwise the declared exceptions are thrown.
     */
    public static ServiceLibraryEventHandler createNewServiceLibraryEventHandler() throws InstantiationException, IllegalAccessException {
        return serviceLibraryEventHandlerClass.newInstance();
    }

    // application state data

    public static final String CRITICAL_SECTION_APPLICATION_STARTUP_WITH_UPGRADE = "ApplicationStartupUpgrade";

    // interact with global data

    public static final int AGEPHONE_VERSION_CODE_1_3 = 13000;

    /**
     * Works only after the constructor has set instance.
     */
    public static String getApplicationPackageName() {
        return instance.getPackageName();
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static String getInternalApplicationName() {
        return internalApplicationName;
    }

    public static String getInternalFilePath() {
        return internalFilePath;
    }

    public static String getDefaultExternalFilePath() {
        return defaultExternalFilePath;
    }

    public static String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getLocalizedVersionName() {
        return localizedVersionName;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * The first call loads or creates the ID from the preferences; later calls return the cached
     * value.
     */
    public static String getInstallationId() {
        if (installationId == null) {
            loadInstallationId();
        }
        return installationId;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The normal path returns the accessor created by startUsage. If no user registered first, it
     * registers an anonymous user to run startUsage now and reports the access as a known bug.
     */
    public static SettingsAccessor getSettingsAccessor() {
        if (settingsAccessor != null) {
            return settingsAccessor;
        }
        // This only starts usage when the user set was empty and usage was not already active;
        // otherwise startUsage is not called here and the field may still be null on return.
        applicationUserGotActivated(new ApplicationUserInterface() {
        });
        ErrorManager.handleKnownError(ErrorManager.KnownIssueType.INVALID_ACCESS_OF_SETTINGSACCESSOR,
                ErrorManager.ErrorEventType.BUG, LOG_TAG, "Application usage was not started properly");
        return settingsAccessor;
    }

    public static PurchaseConnector getPurchaseConnector() {
        return purchaseConnector;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static GlobalClassAccess.GlobalClassCreator getGlobalClassCreator() {
        return instance;
    }

    // objects access and manipulation

    public CallManager createCallManager() {
        return new CallManager();
    }

    public ConversationManager createConversationManager() {
        return new ConversationManager();
    }

    public ParkManager createParkManager() {
        return new ParkManager();
    }

    public AccountManager createAccountManager() {
        return new AccountManager();
    }

    public ServiceConnector createServiceConnector() {
        // The connector receives the application itself as its Context.
        return new ServiceConnector(this);
    }

    // general functionality

    public static void applicationUserGotActivated(ApplicationUserInterface applicationUser) {
        ManagedLog.d(LOG_TAG, "Application user got activated (%s)", String.valueOf(applicationUser));
        synchronized (applicationStartOrStopUsageMutex) {
            // don't left this phase without usage of "if (applicationUsers.isEmpty() && !applicationIsInUse) { instance.startUsage(); }"
            boolean applicationIsStartingToGetUsed = applicationUsers.isEmpty();
            applicationUsers.add(applicationUser);
            if (applicationIsStartingToGetUsed && !applicationIsInUse) {
                // Clears any pending delayed stop before loading again. startUsage takes the same
                // mutex, which is allowed because Java monitors are reentrant.
                applicationStopUsageHandler.removeCallbacks(applicationStopUsageRunnable);
                instance.startUsage();
            }
        }
    }

    public static void applicationUserGotDeactivated(ApplicationUserInterface applicationUser) {
        applicationUserGotDeactivated(applicationUser, false);
    }

    /**
     * Usage stops only when this user was actually in the set, the set is now empty, and usage is
     * active. Removing an unknown user or removing one twice does nothing.
     */
    public static void applicationUserGotDeactivated(ApplicationUserInterface applicationUser, boolean stopApplicationUsageImmediatelyIfNoOtherUsersArePresent) {
        ManagedLog.d(LOG_TAG, "Application user got deactivated (%s, %b)", String.valueOf(applicationUser), stopApplicationUsageImmediatelyIfNoOtherUsersArePresent);
        synchronized (applicationStartOrStopUsageMutex) {
            if (applicationUsers.remove(applicationUser) && applicationUsers.isEmpty() && applicationIsInUse) {
                if (stopApplicationUsageImmediatelyIfNoOtherUsersArePresent) {
                    // don't left this phase without usage of "applicationStopUsageHandler.removeCallbacks(applicationStopUsageRunnable); instance.stopUsage();"
                    ManagedLog.d(LOG_TAG, "Application objects are not used anymore");
                    // The pending delayed stop is removed first, so the runnable does not run
                    // later against usage that may have been restarted in the meantime.
                    applicationStopUsageHandler.removeCallbacks(applicationStopUsageRunnable);
                    instance.stopUsage();
                } else {
                    ManagedLog.d(LOG_TAG, "Application objects are currently not used anymore, deletion is postponed slightly...");
                    // Removing and then re-posting restarts the countdown: if users leave at 0 ms
                    // and again at 3000 ms, the stop is tried at 8000 ms, not at 5000 ms.
                    applicationStopUsageHandler.removeCallbacks(applicationStopUsageRunnable);
                    applicationStopUsageHandler.postDelayed(applicationStopUsageRunnable, STOP_APPLICATION_USAGE_DELAY_IN_MS);
                }
            }
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info and returns false when no context exists
     * yet.
     */
    public static boolean isDebuggable() {
        boolean debuggeable = false;
        Context instance = getContext();
        if (instance == null) {
            ManagedLog.d(LOG_TAG, "isDebuggable() No context, assuming false.");
        } else {
            debuggeable = (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggeable;
    }

    /**
     * Membership uses the users' equals and hashCode: activating the same object twice stores it
     * once, so a single deactivation removes it.
     */
    private static Set<ApplicationUserInterface> applicationUsers = new HashSet<ApplicationUserInterface>();
    /**
     * True between a completed startUsage and stopUsage; it is read and written only while the
     * mutex is held.
     */
    private static boolean applicationIsInUse = false;

    /**
     * Loads the shared resources in dependency order while holding the usage mutex; a second call
     * while loaded returns at once.
     */
    private void startUsage() {
        ManagedLog.d(LOG_TAG, "Starting to use application base object");
        synchronized (applicationStartOrStopUsageMutex) {
            ManagedLog.d(LOG_TAG, "Loading application base usage data");

            // The flag is set before loading, so a nested call made during the load returns here
            // instead of loading twice.
            if (applicationIsInUse) {
                ManagedLog.d(LOG_TAG, "Already loaded");
                return;
            }
            applicationIsInUse = true;

            boolean criticalSectionIsInUse = false;
            try {
                // On a first start, upgrade or downgrade that has not been handled yet, the
                // environment is prepared inside a lock shared by both processes, so only one
                // process runs this at a time.
                if (UpgradeManager.isUpOrDowngradeOrFirstStart() && !UpgradeManager.wasUpgradeHandled(this)) {
                    criticalSectionIsInUse = true;
                    // require exclusive execution to be able to clean-up and prepare the application environment for the new application version
                    InterProcessLocking.enterCriticalSection(CRITICAL_SECTION_APPLICATION_STARTUP_WITH_UPGRADE, false, true, 5000);
                    // clean-up if upgrade was started (or is still in progress) and was not successfully finished previously
                    if (UpgradeManager.isUpgradeInProgress(this)) {
                        // An in-progress marker left by an earlier run that never reached
                        // upgradeSituationWasHandled means the database may be half-migrated, so
                        // it is deleted and rebuilt.
                        ManagedLog.w(LOG_TAG, "Upgrade situation apparently was started but not completed, will clear database to avoid conflicts");
                        SettingsAccessor.deleteDatabaseIfExists(this);
                    }
                    // flag upgrade as started
                    UpgradeManager.upgradeSituationWasStarted(this);
                }

                // Any earlier accessor is disposed before it is replaced, so its resources are
                // released first.
                if (settingsAccessor != null) {
                    settingsAccessor.dispose(this);
                    settingsAccessor = null;
                }
                // Order matters: the template repository is initialized, then the settings
                // accessor, and the template repository is finished only once the settings exist.
                settingsAccessor = new SettingsAccessor(this);

                SettingsTemplateRepository.initializeRepository();

                settingsAccessor.initialize(this);

                SettingsTemplateRepository.finishInitialization(this);

                ContactAccessor.initialize(this);
                // Call history and reachability data are loaded only when the profile enables
                // them.
                if (AGEphoneProfile.useCallHistory()) {
                    CallHistoryAccessor.initialize(this);
                }
                if (AGEphoneProfile.useEventLog()) {
                    ReachabilityAccessor.initialize(this);
                }
                // The settings profiles and text sizes are loaded only in the activity process;
                // stopUsage disposes them under the same check.
                if (processType == ProcessType.ACTIVITY) {
                    ManagedLog.dTagged(LOG_TAG, "LIFECYCLE", "loading activity process data");
                    SettingsProfileRepository.initializeRepository(this, settingsAccessor);
                    TextSizeManager.initialize();
                }
                if (AGEphoneProfile.useLocationService()) {
                    // The location starts at the device locale only in the activity process, and
                    // only on a first start, a downgrade, or an upgrade from a version code below
                    // 13000; for example, a last version of 12500 qualifies but 13000 does not.
                    if (processType == ProcessType.ACTIVITY
                            && (UpgradeManager.isFirstProgramStart()
                            || UpgradeManager.isDowngrade()
                            || (UpgradeManager.isUpgrade() && UpgradeManager.getLastVersion() < AGEPHONE_VERSION_CODE_1_3))) {
                        LocationUpdater.setInitialLocationToDeviceLocale();
                    }
                    // The instance is not kept here; stopUsage releases it through
                    // LocationUpdater.disposeExistingInstances.
                    new LocationUpdater(this);
                }
                // Stays null when purchases are unavailable; callers of getPurchaseConnector
                // receive that null.
                if (PurchaseConnector.isAvailableForUse()) {
                    purchaseConnector = new PurchaseConnector();
                }

                // Runs only after every step above has succeeded, so an exception leaves the
                // upgrade marked as started and the next start clears the database.
                if (UpgradeManager.isUpOrDowngradeOrFirstStart() && !UpgradeManager.wasUpgradeHandled(this)) {
                    // make the upgrade situation handled
                    UpgradeManager.upgradeSituationWasHandled(this);
                }

                WearManager.getInstance().startConnectionIfApplicable(this);

            } finally {
                // The finally block releases the cross-process lock only when this call entered
                // it, even if a step above threw.
                if (criticalSectionIsInUse) {
                    InterProcessLocking.leaveCriticalSection(CRITICAL_SECTION_APPLICATION_STARTUP_WITH_UPGRADE);
                }
            }
        }
        ManagedLog.d(LOG_TAG, "Loading application base usage data completed");
    }
    /**
     * Delay used when the last user leaves without asking for an immediate stop.
     */
    private static final int STOP_APPLICATION_USAGE_DELAY_IN_MS = 5000;
    /**
     * new Handler() binds to the Looper of the thread that initializes this class, so the delayed
     * stop runs on that thread.
     */
    private static Handler applicationStopUsageHandler = new Handler();
    private static Runnable applicationStopUsageRunnable = new Runnable() {
        @Override
        public void run() {
            ManagedLog.d(LOG_TAG, "Postponed stop of application usage");
            synchronized (applicationStartOrStopUsageMutex) {
                // check if application is still used (even if all users got unloaded the application could be started
                // just after the delay has passed)
                if (applicationUsers.isEmpty() && applicationIsInUse) {
                    instance.stopUsage();
                } else {
                    ManagedLog.d(LOG_TAG, "Cannot stop application usage");
                    if (!applicationUsers.isEmpty()) {
                        ManagedLog.d(LOG_TAG, "Application is still in use");
                    }
                    if (!applicationIsInUse) {
                        ManagedLog.d(LOG_TAG, "Application usage was already stopped");
                    }
                }
            }
        }
    };
    /**
     * Guards applicationUsers and applicationIsInUse for activation, deactivation, the delayed
     * runnable, startUsage and stopUsage.
     */
    private static Object applicationStartOrStopUsageMutex = new Object();

    /**
     * Releases the resources from startUsage roughly in reverse order, so the settings accessor
     * goes last after the modules that used it.
     */
    private void stopUsage() {
        ManagedLog.d(LOG_TAG, "Stopping to use application base object");
        // don't left this phase without usage of "if (!applicationIsInUse) { ManagedLog.d(LOG_TAG, "Already disposed"); return; } applicationIsInUse = false;"
        synchronized (applicationStartOrStopUsageMutex) {
            ManagedLog.d(LOG_TAG, "Disposing application base usage data");

            // A repeated stop, for example when a delayed runnable fires after an immediate stop,
            // ends here without disposing anything.
            if (!applicationIsInUse) {
                ManagedLog.d(LOG_TAG, "Already disposed");
                return;
            }

            WearManager.getInstance().stopConnectionIfConnected();

            // The availability check mirrors the one in startUsage, so the connector is destroyed
            // only when it could have been created.
            if (PurchaseConnector.isAvailableForUse()) {
                purchaseConnector.destroy();
                purchaseConnector = null;
            }
            LocationUpdater.disposeExistingInstances();
            if (processType == ProcessType.ACTIVITY) {
                SettingsProfileRepository.disposeRepository();
                TextSizeManager.dispose();
            }
            if (AGEphoneProfile.useEventLog()) {
                ReachabilityAccessor.dispose();
            }
            CallHistoryAccessor.dispose();
            ContactAccessor.dispose();

            SettingsTemplateRepository.disposeRepository();
            if (settingsAccessor != null) {
                settingsAccessor.dispose(this);
                settingsAccessor = null;
            }

            // Cleared only after all disposal, so a later activation sees the application as
            // unused and loads it again.
            applicationIsInUse = false;
        }
        ManagedLog.d(LOG_TAG, "Disposing of application base usage data completed");
    }

    /**
     * The process roles, each paired with a fixed integer, 0 for ACTIVITY and 1 for SERVICE.
     */
    public enum ProcessType {
        ACTIVITY(0), SERVICE(1);

        // define relation to numeric type

        private final int intValue;

        ProcessType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        /**
         * Static form of toInt; passing null throws a NullPointerException.
         */
        public static int toInt(ProcessType data) {
            return data.intValue;
        }
    }

    /**
     * Marker type for the objects counted by the usage methods; it has no members, so identity
     * comes from each implementation's equals and hashCode.
     */
    public static interface ApplicationUserInterface {

    }

    private static final String LOG_TAG = "ApplicationBase";

    // interaction with activity

    public static void startMainActivity(String reason) {
        // Uses the profile's default tab, sub-view 0 and the given reason.
        startMainActivity(AGEphoneProfile.getDefaultTabType(), 0, reason);
    }

    public static void startMainActivity() {
        startMainActivity(AGEphoneProfile.getDefaultTabType(), 0, "");
    }

    public static void startMainActivity(CustomTabHost.TabType tabTypeToShow) {
        startMainActivity(tabTypeToShow, 0, "");
    }

    public static void startMainActivity(CustomTabHost.TabType tabTypeToShow, int subViewToShow) {
        startMainActivity(tabTypeToShow, subViewToShow, "");
    }

    /**
     * Starts the activity from the application context, which works because the intent carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startMainActivity(CustomTabHost.TabType tabTypeToShow, int subViewToShow, String reason) {
        Intent startIntent = retrieveIntentToStartMainActivity(tabTypeToShow, subViewToShow, reason);
        Context context = getContext();
        context.startActivity(startIntent);
    }

    public static Intent retrieveIntentToStartMainActivity(String reason) {
        return retrieveIntentToStartMainActivity(AGEphoneProfile.getDefaultTabType(), 0, reason);
    }

    public static Intent retrieveIntentToStartMainActivity() {
        return retrieveIntentToStartMainActivity(AGEphoneProfile.getDefaultTabType(), 0, "");
    }

    public static Intent retrieveIntentToStartMainActivity(CustomTabHost.TabType tabToShow) {
        return retrieveIntentToStartMainActivity(tabToShow, 0, "");
    }

    public static Intent retrieveIntentToStartMainActivity(CustomTabHost.TabType tabToShow, int subViewToShow) {
        return retrieveIntentToStartMainActivity(tabToShow, subViewToShow, "");
    }

    /**
     * Builds an explicit intent for the configured main activity class, with the custom start
     * action and the tab, sub-view and reason as extras.
     */
    public static Intent retrieveIntentToStartMainActivity(CustomTabHost.TabType tabToShow, int subViewToShow, String reason) {
        ManagedLog.v(LOG_TAG, "[LIFECYCLE] retrieveIntentToStartActivity()");

        Intent startIntent = new Intent();
        // specify the activity as destination
        startIntent.setAction(AGEphone.ACTION_CUSTOM_START_ACTIVITY);
        // NEW_TASK is required when an activity is started from a non-activity context; CLEAR_TOP
        // brings an existing instance to the front and closes the activities above it.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The component uses the class name set in onCreate, so the subclass's activity is
        // targeted rather than the base AGEphone class.
        ComponentName componentName = new ComponentName(getApplicationPackageName(), getActivityClassName());
        startIntent.setComponent(componentName);
        // add tabToShow parameters as starter data to the intent
        startIntent.putExtra("tabToShow", tabToShow.toString());
        startIntent.putExtra("subViewToShow", subViewToShow);
        startIntent.putExtra("reason", reason);
        return startIntent;
    }

    /**
     * Returns true for debuggable builds and when the installer name is unknown; otherwise it
     * returns true only if the installer is the Google Play Store package.
     */
    public static boolean wasInstalledFromGooglePlay() {
        boolean installedFromGooglePlayStore = true;

        if (!isDebuggable()) {
            Context context = ApplicationBase.getContext();
            final PackageManager pm = context.getPackageManager();
            String installationSource = pm.getInstallerPackageName(context.getPackageName());

            ManagedLog.d(LOG_TAG, "checkWasInstalledFromGooglePlay() installationSource: " + installationSource);
            if (installationSource == null) {
                ManagedLog.d(LOG_TAG, "checkWasInstalledFromGooglePlay() could not get package name");
            } else if (!installationSource.equals("com.android.vending")) {
                installedFromGooglePlayStore = false;
            }
        }

        return installedFromGooglePlayStore;
    }

    /**
     * Fails fast when the profile turns on location services but neither the coarse nor the fine
     * location permission is granted.
     */
    public void checkPermissions() {
        if (AGEphoneProfile.useLocationService()) {
            if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                throw new RuntimeException("Profile flag USE_LOCATION_SERVICE requires usage of ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission within the manifest");
            }
        }
    }

    /**
     * checkCallingOrSelfPermission also covers calls from this app's own process, which is the
     * case during onCreate.
     */
    public boolean isPermissionGranted(final String permission) {
        final int result = super.checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For an internal name "X" and version "2.1" the result has the form "X/2.1 (Android
     * <release>; <product>; no-push)".
     */
    public static String createUserAgentString() {
        String applicationNameAndVersion = String.format("%s/%s", getInternalApplicationName(), ApplicationBase.getVersion());
        String systemAndDevice = String.format("Android %s; %s; %s", Build.VERSION.RELEASE, Build.PRODUCT, "no-push");
        return String.format("%s (%s)", applicationNameAndVersion, systemAndDevice);
    }

}
