/*
 * Runs the app's main Android activity. It builds and tears down the shared managers registered in
 * GlobalClassAccess, routes start and call intents, and coordinates exit with the background
 * service. onCreate builds basic components on the main thread, an AsyncTask does background
 * setup, and then a self-reposting Runnable finishes setup over four main-loop turns. That setup
 * ends by connecting the service, whose connected callback calls onStartupCompleted. Work that
 * needs a fully started app is queued as StartupCompletedCallback and run at that point;
 * CallPrivilegedHandler uses this to place calls from tel, sip and similar intents. Exit sends a
 * stop command, waits for onCommandStopResult, and finishExit then walks the remaining lifecycle
 * states so conductOnDestroy and disposeInstance release everything.
 */
package com.allaza.AGEphone.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.allaza.AGEphone.Activity.ApplicationStatus.ApplicationStatus;
import com.allaza.AGEphone.Activity.BaseActivityClasses.ActivityState;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsView;
import com.allaza.AGEphone.Activity.UserInterface.Theme.BackgroundSetting;
import com.allaza.AGEphone.Activity.UserInterface.UserInteractionListener;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.InterstitialManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Activity.SipSettings.PreferencesBasedSettings.DataHolder;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ErrorManager.KnownIssueType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.LogStatisticsTimer;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.SoundWizard;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.InAppPurchase.PurchaseConnector;
import com.allaza.AGEphone.InAppPurchase.TransferTrialItem;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.LegacyCallHandler;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Service.Wear.WearManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AGEphone extends BaseActivityClasses.BaseFragmentActivity implements GlobalClassAccess.MainActivityInterface, ApplicationBase.ApplicationUserInterface, ActivityBroadcastReceiver.OnCommandStopResultListener
{
    // region Definitions
    public static final String ACTION_CUSTOM_START_ACTIVITY = ApplicationBase.getApplicationPackageName() + ".ACTION.START_ACTIVITY";
    /**
     * The same suffix that ACTION_CUSTOM_START_ACTIVITY appends to the package name; onCreate and
     * onNewIntent compare actions only against the full prefixed constant.
     */
    public static final String ACTION_CUSTOM_START_ACTIVITY_SUFFIX = ".ACTION.START_ACTIVITY";
    public static final String ACTION_CUSTOM_EXIT_ACTIVITY = ApplicationBase.getApplicationPackageName() + ".ACTION.EXIT_ACTIVITY";
    /**
     * onCreate and onNewIntent accept this action and ACTION_VIEW alike; either one hands the
     * intent to a new CallPrivilegedHandler.
     */
    private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    private static final String LOG_TAG = "MainActivity";
    /**
     * Bundle key under which onSaveInstanceState stores getIntent();
     * restoreInstanceStateForOnCreate puts it back with setIntent before onCreate reads
     * getIntent().
     */
    private static final String IDENTIFIER_SAVED_STATE_START_ACTIVITY_INTENT = "ageet:startActivityIntent";
    /**
     * Written only while an orientation-driven recreate is pending. It is read once on restore and
     * then removed from the bundle, so it cannot make a later restore skip the orientation check.
     */
    private static final String IDENTIFIER_SAVED_STATE_IS_RESTARTING_FOR_ORIENTATION_CHANGE = "ageet:isRestartingForOrientationChange";
    /**
     * String extra read in step four of initialization. It must be the name of a
     * CustomTabHost.TabType constant; an unknown name is reported and replaced by the profile's
     * default tab.
     */
    public static final String IDENTIFIER_TAB_TYPE_TO_SHOW = "tabToShow";
    /**
     * Int extra naming the sub view to open inside that tab; when it is absent, step four passes
     * 0.
     */
    public static final String IDENTIFIER_SUBVIEWID_TO_SHOW = "subViewToShow";
    /**
     * Holds the same string that processCallPrivilegedIntent looks up when the intent carries no
     * data URI.
     */
    public static final String IDENTIFIER_PHONENUMBER = "phoneNumber";
    /**
     * Read by processCallPrivilegedIntent and passed unchanged as the last argument of
     * CallManager.call.
     */
    public static final String IDENTIFIER_APPLICATION_ID = "applicationId";
    /**
     * When true and the call was placed, CallPrivilegedHandler moves the task to the back after a
     * failed dial result or a disconnect.
     */
    public static final String IDENTIFIER_HIDE_AFTER_CALL = "hideAfterCall";
    public static final String IDENTIFIER_ACTIVITY_ONLY = "activityOnly";
    public static final String IDENTIFIER_REASON = "reason";
    public static final String START_ACTIVITY_REASON_INCOMING_CALL = "incomingCall";
    public static final String START_ACTIVITY_REASON_MISSED_CALL_NOTIFICATION = "missedCallNotification";
    public static final String START_ACTIVITY_REASON_ERROR_NOTIFICATION = "errorNotification";
    public static final String START_ACTIVITY_REASON_PLACE_CALL = "placeCall";
    /**
     * When true, CallPrivilegedHandler skips the call if the conversation manager already counts
     * one or more conversations.
     */
    public static final String IDENTIFIER_ONLY_DIAL_IF_NO_CALL = "onlyDialIfNoCall";
    /**
     * Poll step and upper bound for disposeInstance's wait on InitializationManager. With 100 ms
     * per sleep and a 5000 ms limit, the loop sleeps at most 50 times before disposing anyway.
     */
    private static final int WAIT_FOR_INITIALIZATION_TO_FINISH_INTERVAL = 100;
    private static final int WAIT_FOR_INITIALIZATION_TO_FINISH_TIMEOUT = 5000;

    // Use weak reference to view so it will not be strongly referenced from here
    private WeakReference<View> contentView = new WeakReference<>(null);

    /**
     * The activity's own lifecycle tracking, advanced by onCreate, onStart, onResume, onPause,
     * conductOnStop and conductOnDestroy. finishExit, onStop and onDestroy switch on it, so stop
     * and destroy work that finishExit has already done is not repeated by the later system
     * callbacks.
     */
    private ActivityState activityState = ActivityState.CONSTRUCTED;

    /**
     * Set in onStartupCompleted and cleared in conductOnDestroy. It decides whether
     * addStartupCompletedCallback runs a callback at once or queues it.
     */
    private boolean hasStartupCompleted = false;

    /**
     * Starts true, so disposeInstance does nothing until initializeBasicComponents has built
     * something to release. disposeInstance sets it back to true at its end, so a second call
     * returns at once.
     */
    private boolean isDisposed = true;

    /**
     * Notified from dispatchTouchEvent after every touch event; a Set keeps one entry per
     * listener, and disposeInstance empties it.
     */
    private Set<UserInteractionListener> userInteractionListeners = new HashSet<>();
    /**
     * Emptied by resetInstance before each initialization and again by disposeInstance;
     * handleLibraryRestarted drops the listeners whose onLibraryRestarted returns true.
     */
    private Set<LibraryRestartListener> libraryRestartListeners = new HashSet<>();
    // LOAD -----------------------------------------------
    private AsyncTask<Void, Void, Boolean> loadingTask;
    // ----------------------------------------------------

    // Variable is used to recognize if the activity is initialized (loaded) or not and if so still needs to disposed
    public boolean isInitialized = false;

    /**
     * Created when the object is constructed, so it posts to the constructing thread's looper,
     * which for an activity is the main thread. disposeInstance nulls it; after that getHandler
     * returns null and finishInitializationOnMainThread reports a bug instead of posting.
     */
    private Handler generalHandler = new Handler();

    // Remember the start-up activity intent
    private Intent activatingIntent = new Intent("");

    // timer to get automatic status log
    private LogStatisticsTimer logStatisticsTimer = new LogStatisticsTimer();
    // endregion

    // region Data
    // managers
    public  static AudioManager audioManager;
    /**
     * Replaced with a fresh instance on every setContentView call and disposed in disposeInstance.
     */
    public BackgroundSetting backgroundSetting;

    /**
     * The protected constructor can set this to false. Such an instance neither registers itself
     * in GlobalClassAccess in onCreate nor unregisters in conductOnDestroy.
     */
    private boolean useForGlobalClassAccess = true;

    // managers
    private ApplicationSettings applicationSettings;
    // endregion

    // region UI
    private ApplicationStatus activityApplicationStatus;
    /**
     * Both status objects are created in initializeBasicComponents; handleLibraryRestarted reloads
     * the application status and resets the SIP status.
     */
    private SipStatus activitySipStatus;
    // endregion

    // region Activity specific data
    private boolean wasCreated = false;
    /**
     * Orientation taken from the resource configuration in onCreate, after any orientation-driven
     * restart has already happened.
     */
    private int currentOrientation;
    /**
     * True from exit() until finishExit runs, and also during an orientation-driven recreate.
     * onResume clears it when the user comes back first, and onCommandStopResult finishes only
     * while it is still true.
     */
    private boolean isExitting = false;
    /**
     * Set by onResume when the activity resumes while an exit is pending; onCommandStopResult then
     * restarts the SipManager instead of finishing.
     */
    private boolean wasRestartedDuringExit = false;
    /**
     * Set just before an orientation-driven recreate() and carried through the saved-state bundle,
     * so the next onCreate skips the orientation check exactly once.
     */
    private boolean isRestartingForOrientationChange = false;
    // endregion

    // registered receiver
    private ActivityBroadcastReceiver activityBroadcastReceiver = null;

    /**
     * Callbacks waiting for onStartupCompleted, held by strong reference and emptied after they
     * are run once.
     */
    private List<StartupCompletedCallback> startupCompletedCallbacks = new LinkedList<AGEphone.StartupCompletedCallback>();
    /**
     * Soft references, so this list does not keep callbacks alive on its own. References that were
     * cleared are skipped when informing and dropped when removing.
     */
    private List<SoftReference<ShutdownCallback>> shutdownCallbacks = new LinkedList<SoftReference<ShutdownCallback>>();
    // endregion

    // region Init
    protected AGEphone(boolean useForGlobalClassAccess)
    {
        // Subclasses pass false to get an activity that stays out of GlobalClassAccess
        // registration.
        this.useForGlobalClassAccess = useForGlobalClassAccess;
    }

    // Use public default constructor for regular usage
    public AGEphone()
    {
    }

    /**
     * Called from onCreate just before InitializationManager.startInitialization. It clears state
     * that may be left on this object, so the new run starts uninitialized, with no loading task
     * and no restart listeners.
     */
    private void resetInstance()
    {
        isInitialized = false;
        loadingTask = null;
        libraryRestartListeners.clear();
    }
    // endregion

    // region Save instance state
    protected void restoreInstanceStateForOnCreate(Bundle savedInstanceState)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] restoreInstanceStateForOnCreate()");

        // Restore the intent saved by onSaveInstanceState. On an orientation-driven recreate this
        // is the original start intent, because that onCreate returned before swapping in an empty
        // placeholder.
        Intent intent = savedInstanceState.getParcelable(IDENTIFIER_SAVED_STATE_START_ACTIVITY_INTENT);
        if (intent != null)
        {
            setIntent(intent);
        }
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] restoreInstanceStateForOnCreate() Restored Intent:%s", getIntent());
        // A missing key reads as false, so only a bundle written during a pending orientation
        // restart skips the check. The key is removed afterwards so the flag cannot carry into
        // another restore.
        isRestartingForOrientationChange = savedInstanceState.getBoolean(IDENTIFIER_SAVED_STATE_IS_RESTARTING_FOR_ORIENTATION_CHANGE);
        savedInstanceState.remove(IDENTIFIER_SAVED_STATE_IS_RESTARTING_FOR_ORIENTATION_CHANGE);
    }
    // endregion

    // region Activity Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Stays true until onDestroy or conductOnDestroy and is reported through wasCreated().
        wasCreated = true;
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity was created");

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate(%s)", savedInstanceState);
        if (savedInstanceState != null)
        {
            // restore instance state
            restoreInstanceStateForOnCreate(savedInstanceState);
        }

        ApplicationBase.applicationUserGotActivated(this);

        // A new instance is not mid-exit. With both flags false, onCommandStopResult does nothing
        // for this instance until exit() runs.
        isExitting = false;
        wasRestartedDuringExit = false;

        // Dropping the support library's saved fragment state makes super.onCreate start with no
        // fragments restored from the previous instance.
        if (savedInstanceState != null)
        {
            /* Ensure we don't have old fragments hanging around */
            savedInstanceState.remove("android:support:fragments");
        }

        if (AGEphoneProfile.isDebug())
        {
            FragmentManager.enableDebugLogging(true);
        }

        // Reaching onCreate while this same object is still the registered main activity means
        // conductOnDestroy never unregistered it; that is treated as fatal.
        if (GlobalClassAccess.getMainActivity() == this)
        {
            throw new RuntimeException("old state was not cleaned up properly");
        }
        if (useForGlobalClassAccess)
        {
            // Register the current instance of the MainActivity so everyone can access it
            GlobalClassAccess.setMainActivity(this);
        }

        activityState = ActivityState.CREATED;

        Runtime.getRuntime().gc();

        AGEphoneProfile.apply();

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onCreate");

        printOsAndVersionInfoToLog();

        // super.onCreate runs after the profile is applied and after a saved bundle has had its
        // fragment state stripped.
        super.onCreate(savedInstanceState);

        // A mismatched process type is only logged in release builds; debug builds throw.
        if (ApplicationBase.getProcessType() != ApplicationBase.ProcessType.ACTIVITY)
        {
            ManagedLog.e(LOG_TAG, "Activity process data was not loaded properly!");
            if (AGEphoneProfile.isDebug())
            {
                throw new RuntimeException("Activity process data was not loaded properly!");
            }
        }

        // Trace: the first onCreate asks UserInterface whether the orientation must change. On
        // true it sets the flag and calls recreate(), and onSaveInstanceState writes the flag. The
        // next onCreate restores it as true, skips the check and clears it, so the check runs once
        // per launch instead of looping.
        if (isRestartingForOrientationChange)
        {
            ManagedLog.dTagged(LOG_TAG, "LIFECYCLE", "Restarted because of orientation change, skipping orientation checks");
            isRestartingForOrientationChange = false;
        }
        else
        {
            boolean activityWillRestart = UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting();
            if (activityWillRestart)
            {
                ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Initial orientation change is requested, will restart now...");
                isExitting = true;
                isRestartingForOrientationChange = true;
                // The rest of onCreate, including component setup and the loading task, is skipped
                // here; the recreated instance runs onCreate again and does that work.
                recreate();
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
                return;
            }
        }

        // Settings are created after the orientation decision, so an instance that is about to be
        // recreated never builds them.
        applicationSettings = new ApplicationSettings(getApplicationContext());
        applicationSettings.initialize();

        // requestWindowFeature must run before any content view is set, which is why it comes
        // ahead of every layout change below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentOrientation = getResources().getConfiguration().orientation;
        // Lets this window turn the screen on when it is shown, for example when it is opened for
        // an incoming call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        UserInterface.retrieveDisplayDimensions(this);

        resetInstance();
        // If startInitialization returns false, the code calls disposeInstance once and tries
        // again, ignoring the second result. disposeInstance returns at once unless basic
        // components were built since the last dispose.
        boolean initializationResult = InitializationManager.startInitialization();
        if (!initializationResult)
        {
            disposeInstance();
            InitializationManager.startInitialization();
        }

        // The call manager, dialog manager, receiver helpers and status objects must exist before
        // the loading task and the later main-thread steps use them.
        initializeBasicComponents();

        // save the intent for later and reset the current intent
        activatingIntent = getIntent();
        // The start intent is kept in activatingIntent and replaced by an empty one. Later
        // getIntent calls, onStart's log and onSaveInstanceState therefore no longer see the
        // original request.
        setIntent(new Intent(""));

        // A launch from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. Replacing the intent
        // with an empty one keeps an old call or custom start request from being replayed.
        boolean fromHistory = (activatingIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (fromHistory)
        {
            // skip intent processing if it was launched from history
            activatingIntent = new Intent("");
        }

        String action = activatingIntent.getAction();
        boolean isLayoutLoadingHandled = false;
        if (ACTION_CUSTOM_START_ACTIVITY.equals(action))
        {
            // The custom start handler may load its own layout; its return value tells whether the
            // loading screen below is still needed.
            isLayoutLoadingHandled = ActivityCustomStartHandler.handleActivityStart(this, activatingIntent);
        }
        else if (ACTION_CALL_PRIVILEGED.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            // The handler registers itself as a startup callback in its constructor, so creating
            // it is enough; the call is placed only after startup completes.
            new CallPrivilegedHandler(activatingIntent);
        }

        if (!isLayoutLoadingHandled)
        {
            // Set view to loading screen
            UserInterface.changeVisibleLayout(R.layout.loading_screen);
        }

        // ----------------------------------------------------------------------------------
        // Start task to load configuration data
        loadingTask = new AsyncTask<Void, Void, Boolean>()
        {
            /* This method will be executed in UI Thread */
            @Override
            protected void onPreExecute()
            {
            }

            /* BLOCKING task method, this handler will be executed in a background thread */
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // Runs on the AsyncTask worker thread, so only work that does not touch views
                // belongs in initializeComponentsOnBackgroundThread.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity loading thread started");

                initializeComponentsOnBackgroundThread();

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
                // Always true, so onPostExecute's null check passes whenever the task was not
                // cancelled.
                return true;
            }

            /* This handler will be called in main thread after doInBackground() as finished */
            @Override
            protected void onPostExecute(Boolean param)
            {
                // Back on the main thread, where the remaining steps are spread over several
                // looper turns by finishInitializationOnMainThread.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity loading thread completed");
                // Update GUI
                if (param != null)
                {
                    finishInitializationOnMainThread();
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
            }

            @Override
            protected void onCancelled()
            {
                // AsyncTask calls this instead of onPostExecute once conductOnDestroy has
                // cancelled the task. cancelInitialization has no work; rollback is done by
                // conductOnDestroy through InitializationManager.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity loading thread cancelled");
                cancelInitialization();
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
            }
        }.execute((Void[]) null);
        // ----------------------------------------------------------------------------------

        if (AGEphoneProfile.isDebug())
        {
            // Start log timer
            logStatisticsTimer.start();
        }

        // Closes the monitoring entry opened at the top of onCreate; the Wear notification below
        // runs outside it.
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);

        try
        {
            // Tells the Wear side that the app started, with the auto-answer mode parsed by
            // safeValueOf and the ringing timeout in seconds. If a setting cannot be read, a
            // warning is reported and no start message is sent.
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            String readyModeString = settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.READY_MODE);
            SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(readyModeString);

            int waitTime = settingsAccessor.readGlobalIntValue(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS);
            WearManager.getInstance().sendStartApp(autoAnswerMode, waitTime);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorEventType.WARNING, LOG_TAG, e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only wraps the framework callback in interaction monitoring.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Configuration changed");
        super.onConfigurationChanged(newConfig);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onSaveInstanceState()");
        // After a full onCreate, getIntent() here is the empty placeholder; during an orientation
        // restart it is still the original start intent, which the next instance restores.
        outState.putParcelable(IDENTIFIER_SAVED_STATE_START_ACTIVITY_INTENT, getIntent());
        if (isRestartingForOrientationChange)
        {
            // The flag is written only when set, because restore reads a missing key as false.
            outState.putBoolean(IDENTIFIER_SAVED_STATE_IS_RESTARTING_FOR_ORIENTATION_CHANGE, true);
        }
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onSaveInstanceState() Saved Intent:%s", getIntent());
    }
    // endregion

    // region Initialization
    private void initializeBasicComponents()
    {
        // initialize objects that will be constructed immediately in the main thread

        ActivityBroadcastReceiver.initialize(this);
        // Runs on the main thread before anything is posted or started in the background, along
        // with the other basic initializers below.
        LegacyCallHandler.initialize(getApplicationContext(), null, false);
        DialogManager.initialize();
        ErrorManager.initializeOld();
        UserInterface.initialize(this);

        activitySipStatus = new SipStatus();
        activityApplicationStatus = new ApplicationStatus(DataHolder.Activity);

        // The call manager exists before the loading task starts. The conversation, account and
        // park managers and the service connector are added in later stages.
        GlobalClassAccess.setCallManager(ApplicationBase.getGlobalClassCreator().createCallManager());

        // From here on disposeInstance will actually release resources instead of returning at
        // once.
        isDisposed = false;
    }

    private void initializeComponentsOnBackgroundThread()
    {
        // initialize objects that will be constructed asynchronously in a background thread

        ManagedLog.i(LOG_TAG, "initialize");

        // Written to the static field from the worker thread; conductOnDestroy sets it back to
        // null.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ActivityResultManager.initialize();

        // The conversation manager is registered in the background stage, so it is available only
        // after doInBackground has returned.
        GlobalClassAccess.setConversationManager(ApplicationBase.getGlobalClassCreator().createConversationManager());
    }

    private void finishInitializationOnMainThread()
    {
        // initialize objects that will be constructed asynchronously in the main thread

        final Handler generalHandler = this.generalHandler;
        // generalHandler is null only after disposeInstance. In that case setup stops here and
        // isInitialized stays false.
        if (generalHandler == null)
        {
            ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "No general handler.");
        }
        else
        {
            // Trace: each run raises step and does one stage, then reposts itself so other
            // main-thread work can run between stages. Runs 1 to 3 repost. Run 4 calls step4 and
            // falls into the default branch, which returns without reposting, so the chain ends.
            generalHandler.post(new Runnable()
            {
                // Lives in the anonymous Runnable, so each finishInitializationOnMainThread call
                // starts its own count from zero.
                private int step = 0;

                @Override
                public void run()
                {
                    step++;
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Finishing activity initialization (%d)", step);
                    switch (step)
                    {
                        case 1:
                            step1();
                            break;
                        case 2:
                            step2();
                            break;
                        case 3:
                            step3();
                            break;
                        case 4:
                            step4();
                            ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Initialization finished");
                            // fall through
                        default:
                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
                            return;
                    }

                    // Post current runnable to be executed again by main thread
                    generalHandler.post(this);
                    // Every run that reposts closes its monitoring entry here; the final run
                    // closes it in the default branch instead.
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
                }

                // The same receiver is registered twice, once with the regular filter and once
                // with the shutdown filter. Only senders holding the activity-process permission
                // reach it, and a null scheduler delivers to the main thread.
                private void step1()
                {
                    // finish initialization process (register receiver)

                    // register receiver
                    activityBroadcastReceiver = new ActivityBroadcastReceiver();
                    IntentFilter activityBroadcastReceiverIntentFilter = ActivityBroadcastReceiver.createIntentFilter();
                    IntentFilter shutdownIntentFilter = new IntentFilter(ThirdPartyInterface.INTENT_ACTION_EXTERNAL_SHUTDOWN_REQUEST);
                    // Priority 1 places this receiver ahead of receivers with the default priority
                    // 0 when the shutdown request arrives as an ordered broadcast.
                    shutdownIntentFilter.setPriority(1);

                    registerReceiver(activityBroadcastReceiver,
                            activityBroadcastReceiverIntentFilter,
                            MessagingSystem.PERMISSION_ACTIVITY_PROCESS_ACCESS,
                            null);

                    registerReceiver(activityBroadcastReceiver,
                            shutdownIntentFilter,
                            MessagingSystem.PERMISSION_ACTIVITY_PROCESS_ACCESS,
                            null);

                    // The transfer listener is attached only when purchasing is usable;
                    // disposeInstance detaches the same listener under the same condition.
                    if (PurchaseConnector.isAvailableForUse())
                    {
                        PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();
                        if (purchaseConnector != null)
                        {
                            purchaseConnector.addTransferPurchaseItemChangeListener(AGEphoneProfile.getTransferAvailabilityListener());
                            TransferTrialItem.initialize(purchaseConnector);
                        }
                        else
                        {
                            ErrorManager.handleKnownError(KnownIssueType.NO_PURCHASE_CONNECTOR_DURING_AGEPHONE_INITIALIZATION, ErrorEventType.BUG, LOG_TAG, "No purchase connector");
                        }
                    }
                }

                // UI finalization runs in its own looper turn, after the receiver is registered
                // and before the account and park managers exist.
                private void step2()
                {
                    // finish UI initialization
                    UserInterface.finalize(AGEphone.this);
                }

                // The account and park managers must exist before the stored profile is activated
                // and before step4 opens views and connects the service.
                private void step3()
                {
                    // initialize further objects

                    GlobalClassAccess.setAccountManager(ApplicationBase.getGlobalClassCreator().createAccountManager());
                    GlobalClassAccess.setParkManager(ApplicationBase.getGlobalClassCreator().createParkManager());

                    if (AGEphoneProfile.isDebug())
                    {
                        // Inform user about debug version
                        DialogManager.showMessageBox(
                                StringFormatter.getString(R.string.debug_version_warning_title),
                                StringFormatter.getString(R.string.debug_version_warning_text),
                                StringFormatter.getString(R.string.return_string));
                    }

                    int currentprofileIndex = SettingsProfileRepository.getCurrentProfileIndex();
                    // An index of -1 means there is no current profile, and activation is skipped.
                    if (currentprofileIndex != -1)
                    {
                        SettingsProfileRepository.activateProfile(currentprofileIndex, false);
                    }

                    ScreenlockManager.initialize(AGEphone.this);
                }

                // From here on isInitialized is true, so key handling, screen-lock resume and call
                // intents stop taking the uninitialized paths.
                private void step4()
                {
                    // finish initialization (activate UI and start service)

                    loadingTask = null; // task has finished, so reset it
                    isInitialized = true;

                    // The interstitial manager is set up only when the profile both shows ads and
                    // uses in-app purchase; onDestroy disposes it in every case.
                    if (AGEphoneProfile.showAds())
                    {
                        // initialize interstitial manager
                        if (AGEphoneProfile.useInAppPurchase())
                        {
                            InterstitialManager.getInstance().initialize();
                        }
                    }

                    UserInterface.onStartupCompleted();

                    // Activate tab indicated by activating intent
                    if (activatingIntent != null && ACTION_CUSTOM_START_ACTIVITY.equals(activatingIntent.getAction()))
                    {
                        ManagedLog.d(LOG_TAG, "Activity start was triggered by application component");
                        // Example: an extra of SETTINGS opens that tab. An extra such as foo makes
                        // valueOf throw; the error is reported and the default tab is used.
                        CustomTabHost.TabType tabTypeToShow = null;
                        try
                        {
                            String tabTypeToShowString = activatingIntent.getStringExtra(IDENTIFIER_TAB_TYPE_TO_SHOW);
                            if (tabTypeToShowString != null)
                            {
                                tabTypeToShow = CustomTabHost.TabType.valueOf(tabTypeToShowString);
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Invalid tab to show is used");
                        }
                        if (tabTypeToShow == null)
                        {
                            tabTypeToShow = AGEphoneProfile.getDefaultTabType();
                        }

                        // The sub view id defaults to 0 when the intent carries none.
                        int subViewIdToShow = activatingIntent.getIntExtra(IDENTIFIER_SUBVIEWID_TO_SHOW, 0);
                        UserInterface.openView(tabTypeToShow, subViewIdToShow);
                    }
                    else
                    {
                        ManagedLog.i(LOG_TAG, "Activity start was triggered by user");
                        // Starts that did not come from an app component, including launches from
                        // recents that were blanked in onCreate, always open the default tab.
                        UserInterface.openView(AGEphoneProfile.getDefaultTabType());
                    }

                    // The service connector is created last. It learns whether a legacy call is
                    // already active before any call can be placed through it.
                    ServiceConnector serviceConnector = ApplicationBase.getGlobalClassCreator().createServiceConnector();
                    GlobalClassAccess.setServiceConnector(serviceConnector);
                    serviceConnector.setRealCallIsActive(LegacyCallHandler.isLegacyCallActive());
                    // Startup completes only once the service connects, so queued
                    // StartupCompletedCallbacks and the first-start or upgrade flows wait for it.
                    GlobalClassAccess.getServiceConnector().addServiceConnectedCallback(new ServiceConnector.ServiceConnectedCallback()
                    {
                        @Override
                        public void handleServiceConnected()
                        {
                            onStartupCompleted();
                        }
                    });
                    // Marks every InitializationElementType finished, which lets disposeInstance
                    // stop waiting for initialization.
                    InitializationManager.finishInitialization(InitializationManager.InitializationElementType.values());
                }
            });
        }
    }
    // endregion

    @Override
    public void processCallPrivilegedIntent()
    {
        // Uses whatever intent the activity holds now; after onCreate that is the empty
        // placeholder unless setIntent replaced it.
        processCallPrivilegedIntent(getIntent());
    }

    protected void onStartupCompleted()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStartupCompleted()");
        // The flag is set before the callbacks run, so a callback added while they run executes at
        // once instead of being queued and then cleared.
        hasStartupCompleted = true;
        informStartupCompletedCallbacks();

        // Exactly one flow runs: first start, then upgrade or downgrade, otherwise the optional
        // sound wizard. The screen-lock check follows in every case.
        if (UpgradeManager.isFirstProgramStart())
        {
            // Application was started first time, do initial user interaction
            FirstApplicationStartUserInteractionFlowController.choreographInitialUserInteractionOnFirstApplicationStart(this);
        }
        else if (UpgradeManager.isUpgrade() || UpgradeManager.isDowngrade())
        {
            // Upgrade or downgrade to new application version, do upgrade user interaction
            UpgradeApplicationStartUserInteractionFlowController.choreographInitialUserInteractionOnUpgradeApplicationStart(this);
        }
        else
        {
            // Regular start
            if (AGEphoneProfile.useSoundWizard())
            {
                SoundWizard soundWizard = new SoundWizard();
                soundWizard.checkStateAndStartIfApplicable(this);
            }
        }

        ScreenlockManager.checkScreenLock();
    }

    private void cancelInitialization()
    {
    }

    // region Control
    @Override
    public void onStart()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity starts");
        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onStart() Intent.action() = " + getIntent().getAction());

        // onStart only records the state; it never advances past STARTED.
        activityState = ActivityState.STARTED;

        super.onStart();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "New intent received");
        ManagedLog.i(LOG_TAG, "LIFECYCLE", "onNewIntent() Intent.action = " + intent.getAction());
        // A relaunch from recents is ignored completely, and super.onNewIntent is not called for
        // it.
        final boolean skipIntentProcessing = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (skipIntentProcessing)
        {
            // skip intent processing if it was launched from history
            ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "was launched from history, skipping...");
        }
        else
        {
            super.onNewIntent(intent);

            String action = intent.getAction();
            if (ACTION_CUSTOM_START_ACTIVITY.equals(action))
            {
                // Before startup completes, the intent is captured in a callback and handled by
                // ActivityCustomStartHandler once the service has connected.
                if (hasStartupCompleted())
                {
                    // AGEphone was started let it open tab
                    ActivityCustomStartHandler.handleNewIntent(AGEphone.this, intent);
                }
                else
                {
                    // AGEphone has not finished starting up yet, postpone handling
                    final Intent newIntent = intent; // Create final local variable for use in inner class
                    // Each postponed intent gets its own callback, so several early intents are
                    // each handled in arrival order.
                    ManagedLog.i(LOG_TAG, "[LIFECYCLE] onNewIntent() adding StartupCompletedCallback");
                    addStartupCompletedCallback(new StartupCompletedCallback()
                    {
                        @Override
                        public void onActivityStartupCompleted()
                        {
                            ManagedLog.i(LOG_TAG, "[LIFECYCLE] onActivityStartupCompleted()");
                            ActivityCustomStartHandler.handleNewIntent(AGEphone.this, newIntent);
                        }
                    });
                }
            }
            else if (ACTION_CALL_PRIVILEGED.equals(action) || Intent.ACTION_VIEW.equals(action))
            {
                // Same routing as in onCreate; the handler waits for startup and account readiness
                // by itself.
                new CallPrivilegedHandler(intent);
            }
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
        }
    }

    @Override
    public void onResume()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity resumes");
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onResume()");

        // Trace: exit() sends the stop command and sets isExitting. If the user comes back before
        // the result, this turns isExitting into wasRestartedDuringExit, and onCommandStopResult
        // then restarts the SipManager instead of finishing.
        if (isExitting)
        {
            isExitting = false;
            wasRestartedDuringExit = true;
        }

        System.gc();

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onResume");
        activityState = ActivityState.RUNNING;

        super.onResume();

        // Before initialization finishes, only the state and super call run; the screen lock is
        // not touched.
        if (!isInitialized)
        {
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
            return;
        }

        ScreenlockManager.onResume();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    @Override
    public void exit(boolean forceExit)
    {
        // Plain exit stops the service as well as the activity.
        exit(forceExit, false);
    }

    @Override
    public void exit(boolean forceExit, boolean activityOnly)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] exit()");

        // On the settings tab, the open sub view may veto the exit. A missing sub view is reported
        // and the exit goes ahead.
        if (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS)
        {
            FragmentSettings.SettingsViewInterface settingsView = UserInterface.getSettingsView();
            SettingsView.SettingsSubViewInterface settingsSubView = settingsView.getCurrentSettingSubView();
            if (settingsSubView == null)
            {
                ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorEventType.BUG, LOG_TAG, "No settings sub view");
            }
            else
            {
                // Example: onViewClose returns false. With forceExit false, exit stops here; with
                // forceExit true, it continues and the veto is ignored.
                if (!settingsSubView.onViewClose(SettingsSubView.CloseViewSpecialReason.APPLICATION_EXIT) && !forceExit)
                {
                    // Settings wants to abort closing current activity
                    return;
                }
            }
        }

        // Move activity away from top of the stack
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] exit() Hiding AGEphone Activity...");
        // moveTaskToBack(true) hides the task whether or not this activity is the task's root, so
        // the user leaves at once while the stop is pending.
        moveTaskToBack(true);

        // Stop SipManager, exiting will be conducted onCommandStopResult()
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] exit() AGEphone will send SipManagerStop command and wait for result...");
        isExitting = true;
        wasRestartedDuringExit = false;
        boolean finish = true;
        if (!activityOnly)
        {
            // When the stop command is sent, finishing waits for onCommandStopResult. When
            // activityOnly is set, no command is sent and finishing happens right away.
            if (GlobalClassAccess.getServiceConnector().sendSipManagerCommandStop())
            {
                finish = false;
            }
        }
        if (finish)
        {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] exit() Could not send stop command to service. (Probably service is not running). Will exit right NOW...");
            // Reached either for an activity-only exit or when the stop command could not be sent.
            finishExit(activityOnly);
        }
    }

    /**
     * Does the final shutdown in a posted Runnable: stops the service unless activityOnly is set,
     * calls finish(), and then runs any stop and destroy steps still pending for the current
     * state.
     */
    private void finishExit(final boolean activityOnly)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] finishExit() Exiting...");
        // Cleared before posting, so a later onResume does not mark a restart and a later
        // onCommandStopResult finds both flags false and does nothing.
        isExitting = false;
        // The Handler binds to the calling thread's looper. Posting defers the shutdown until the
        // current callback has returned.
        Handler finishHandler = new Handler();
        finishHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!activityOnly)
                {
                    // The service is stopped by the component name the connector reports, not by a
                    // fixed class.
                    ComponentName serviceComponentName = GlobalClassAccess.getServiceConnector().getServiceComponentName();
                    ManagedLog.i(LOG_TAG, "[LIFECYCLE] finishExit() serviceComponentName = " + serviceComponentName);
                    final Intent serviceStopIntent = new Intent();
                    serviceStopIntent.setComponent(serviceComponentName);
                    stopService(serviceStopIntent);
                }

                ManagedLog.i(LOG_TAG, "[LIFECYCLE] finishExit() Finishing activity...");
                finish();

                ManagedLog.v(LOG_TAG, "[LIFECYCLE] finishExit() -> %b", isFinishing());

                // Process future lifecycle events directly
                switch (activityState)
                {
                    // Trace from RUNNING: a warning is logged, the state becomes PAUSED, and the
                    // code falls into conductOnStop (STOPPED) and then conductOnDestroy
                    // (DESTROYED). The system's later onStop and onDestroy find DESTROYED and only
                    // log.
                    case CONSTRUCTED:
                    case CREATED:
                    case STARTED:
                    case RUNNING:
                        ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "Activity is in wrong state (%s)", activityState);
                        activityState = ActivityState.PAUSED;
                        // fall through
                    case PAUSED:
                        conductOnStop();
                        // fall through
                    case STOPPED:
                        conductOnDestroy();
                        break;
                    case DESTROYED:
                        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Activity is already destroyed");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onCommandStopResult()
    {
        // Only a stop result that arrives while an exit is still pending leads to finishExit, with
        // the service stopped as well.
        if (isExitting)
        {
            // Stop SipService and exit finally
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCommandStopResult() SipManager was stopped. Stopping SipService and exiting Activity...");
            finishExit(false);
        }
        else if (wasRestartedDuringExit)
        {
            // Exit was aborted. Leave SipService alive and start SipManager again
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCommandStopResult() SipManager was stopped. However Activity has resumed in the meantime. Will restart SipManager.");
            // The flag is cleared first, so a second stop result does not trigger another restart.
            wasRestartedDuringExit = false;
            GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart();
        }
    }

    @Override
    public void onPause()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity pauses");
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onPause()");

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onPause");
        // Sets PAUSED, the only state from which onStop runs conductOnStop.
        activityState = ActivityState.PAUSED;

        // Close the screen lock
        ScreenlockManager.onPause();

        // Pending settings edits are applied only when the activity is merely leaving the
        // foreground, not when it is finishing.
        if (!super.isFinishing())
        {
            // Only if the activity is not finishing save changes in the settings
            if (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS)
            {
                FragmentSettings.SettingsViewInterface settingsView = UserInterface.getSettingsView();
                SettingsView.SettingsSubViewInterface settingsSubView = settingsView.getCurrentSettingSubView();
                if (settingsSubView == null)
                {
                    ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorEventType.BUG, LOG_TAG, "No settings sub view");
                }
                else
                {
                    // Only sub views that report changes are asked to apply them, so an unchanged
                    // view writes nothing.
                    if (settingsSubView.hasChanges())
                    {
                        settingsSubView.applyChanges();
                    }
                }
            }
        }

        super.onPause();

        System.gc();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    @Override
    public void onStop()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity stops");
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStop()");

        // Only PAUSED goes through conductOnStop. Earlier states are logged and jump straight to
        // STOPPED, which still lets onDestroy run conductOnDestroy later.
        switch (activityState)
        {
            case CONSTRUCTED:
            case CREATED:
            case STARTED:
            case RUNNING:
                ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "Activity is in wrong state (%s)", activityState);
                activityState = ActivityState.STOPPED;
                break;
            case PAUSED:
                conductOnStop();
                break;
            case STOPPED:
                ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Activity is already stopped");
                break;
            case DESTROYED:
                ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Activity is already destroyed");
                break;
            default:
                break;
        }

        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onStop");
        super.onStop();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    /**
     * The stop stage is just a state change; resources are released only in conductOnDestroy.
     */
    private void conductOnStop()
    {
        activityState = ActivityState.STOPPED;
    }

    /**
     * Every content view change records the view weakly and re-applies the background theme from
     * settings before the view is installed.
     */
    @Override
    public void setContentView(View view)
    {
        contentView = new WeakReference<View>(view);
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try
        {
            // A new BackgroundSetting is built on every call, and the field keeps only the latest
            // one.
            backgroundSetting = new BackgroundSetting();
            backgroundSetting.initialize();

            String backgroundType = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_BACKGROUND_TYPE));
            int themeId = backgroundSetting.getResourceIdForBackgroundTypeName(backgroundType);
            // A resource id of -1 means the stored background type has no theme, and the current
            // theme is kept.
            if (themeId != -1)
            {
                setTheme(themeId);
            }
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Can not read setting from storage");
        }
        // The theme is set before super installs the view, so the new view is inflated with it.
        super.setContentView(view);
    }

    @Override
    public void onDestroy()
    {
        wasCreated = false;
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity gets destroyed");
        ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "onDestroy");

        // The interstitial manager is disposed on every destroy, whatever the state.
        InterstitialManager.getInstance().dispose();

        // conductOnDestroy runs here only from STOPPED. Earlier states are only marked DESTROYED
        // with a warning, and DESTROYED means finishExit already did the work.
        switch (activityState)
        {
            case CONSTRUCTED:
            case CREATED:
            case STARTED:
            case RUNNING:
            case PAUSED:
                ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "Activity is in wrong state (%s)", activityState);
                activityState = ActivityState.DESTROYED;
                break;
            case STOPPED:
                // because GlobalClassAccess has to be reset and properly prepared for use
                conductOnDestroy();
                break;
            case DESTROYED:
                ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "Activity is already destroyed");
                break;
            default:
                break;
        }

        // The Wear side is told the app stopped on every destroy, after the state handling.
        WearManager.getInstance().sendStopApp();
        super.onDestroy();
        // The application is told after super.onDestroy, matching the activation call near the top
        // of onCreate.
        ApplicationBase.applicationUserGotDeactivated(this);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }

    /**
     * Releases everything that onCreate and the staged initialization built. It runs once per
     * instance, either from onDestroy in STOPPED or from finishExit. It rolls back unfinished
     * initialization, disposes the managers, detaches drawables from the view tree and unregisters
     * the main activity.
     */
    private void conductOnDestroy()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] conductOnDestroy()");

        wasCreated = false;
        activityState = ActivityState.DESTROYED;

        // The timer is started only in debug builds, but stop is called whenever the timer object
        // still exists.
        if (logStatisticsTimer != null)
        {
            // Stop timer to logging free CPU
            logStatisticsTimer.stop();
        }

        hasStartupCompleted = false;

        // If setup is still running, the loading task is cancelled without interrupting its
        // thread, so AsyncTask calls onCancelled instead of onPostExecute. The
        // InitializationManager state is then rolled back.
        if (!isInitialized)
        {
            // Initialization did not finish yet, so roll it back
            if (loadingTask != null)
            {
                loadingTask.cancel(false);
            }

            InitializationManager.rollbackInitialization();
        }

        // The weak reference is read into a local strong reference here. This keeps the old view
        // reachable for the unbind pass after disposeInstance clears the field and the content
        // view is replaced.
        View contentView = this.contentView.get();

        // Set small content view to make old View garbage collectible
        super.setContentView(new View(AGEphone.this));

        // Free up resources from use
        disposeInstance();
        // The static audio manager is released here, not in disposeInstance.
        audioManager = null;

        // Free up GUI elements from use
        if (super.getWindow() != null)
        {
            // The decor view is unbound first; this also reaches the content view when it is still
            // attached.
            unbindDrawables(super.getWindow().getDecorView());
        }

        if (contentView != null)
        {
            // Each findViewById may return null, for example for a view that is not inflated or
            // was already removed by an earlier unbind; unbindDrawables ignores null.
            unbindDrawables(contentView);
            unbindDrawables(contentView.findViewById(R.id.MainLayout));
            unbindDrawables(contentView.findViewById(R.id.ViewContacts));
            unbindDrawables(contentView.findViewById(R.id.LoadingScreen));
            unbindDrawables(contentView.findViewById(R.id.IncomingCallScreen));
            unbindDrawables(contentView.findViewById(R.id.InAppPurchaseMainView));
            unbindDrawables(contentView.findViewById(R.id.DialogQuitActivityConfirmation));
            unbindDrawables(contentView.findViewById(R.id.DialogContextMenuConversation));
            unbindDrawables(contentView.findViewById(R.id.ProgressLayerProgressIndicator));
            unbindDrawables(contentView.findViewById(R.id.TopAnimatorView));
            unbindDrawables(contentView.findViewById(R.id.ConversationStatusView));
            unbindDrawables(contentView.findViewById(R.id.AccountStatusView));
            unbindDrawables(contentView.findViewById(R.id.ViewSettings));
            unbindDrawables(contentView.findViewById(R.id.ViewHistory));
            unbindDrawables(contentView.findViewById(R.id.SettingsBaseView));
            unbindDrawables(contentView.findViewById(R.id.SettingsSipView));
            unbindDrawables(contentView.findViewById(R.id.QuickSettingsView));
            unbindDrawables(contentView.findViewById(R.id.SettingsNetworkView));
            unbindDrawables(contentView.findViewById(R.id.SettingsMediaView));
            unbindDrawables(contentView.findViewById(R.id.SettingsGeneralView));
            unbindDrawables(contentView.findViewById(R.id.SettingsEditAccountView));
            unbindDrawables(contentView.findViewById(R.id.SettingsDialingRulesView));
            unbindDrawables(contentView.findViewById(R.id.SettingsDetailsView));
            unbindDrawables(contentView.findViewById(R.id.SettingsCodecPropertiesView));
            unbindDrawables(contentView.findViewById(R.id.SettingsCodecPrioritiesView));
            unbindDrawables(contentView.findViewById(R.id.ScreenLockView));
            unbindDrawables(contentView.findViewById(R.id.ReachabilityLogView));
            unbindDrawables(contentView.findViewById(R.id.CallHistoryView));
            unbindDrawables(contentView.findViewById(R.id.ViewDial));
        }

        System.gc();

        if (AGEphoneProfile.isDebug())
        {
            if (logStatisticsTimer != null)
            {
                // In debug builds a memory snapshot is logged before the timer is dropped.
                logStatisticsTimer.logMemoryUsage("Stop: ");
            }
        }
        logStatisticsTimer = null;

        // UpgradeManager is reinitialized after everything else is disposed, ready for the next
        // start.
        UpgradeManager.reinitialize(this);

        // This must pair with the registration in onCreate, otherwise the next onCreate finds
        // itself still registered and throws.
        if (useForGlobalClassAccess)
        {
            // Unregister the current instance of the MainActivity
            GlobalClassAccess.unsetMainActivity();
        }
    }

    /**
     * Walks the tree depth-first. It detaches background callbacks, clears the children before
     * removing them, and nulls backgrounds and image drawables, so the views hold no drawable
     * references.
     */
    @SuppressLint("NewApi")
    private void unbindDrawables(View view)
    {
        if (view != null)
        {
            if (view.getBackground() != null)
            {
                // Removing the drawable's callback stops it from referring back to this view.
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup)
            {
                // Children are unbound before removeAllViews because they would no longer be
                // reachable from this group after removal.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {

                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // Some ViewGroups, for example AdapterView, throw on removeAllViews; the exception
                // is swallowed so the rest of the walk continues.
                try
                {
                    ((ViewGroup) view).removeAllViews();
                }
                catch (Exception exception)
                {
                }

            }
            try
            {
                // setBackground exists from API 16 on; older devices use the earlier
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16)
                {
                    view.setBackgroundDrawable(null);
                }
                else
                {
                    view.setBackground(null);
                }
            }
            catch (Exception ex)
            {
            }

            try
            {
                // The cast throws ClassCastException for any view that is not an ImageView, and
                // the catch below swallows it, so this block acts as a type check.
                ImageView v = (ImageView) view;

                v.setImageDrawable(null);

                if (Build.VERSION.SDK_INT < 16)
                {
                    v.setBackgroundDrawable(null);
                }
                else
                {
                    v.setBackground(null);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Releases the managers, receivers and listeners. It first waits, for at most 5000 ms, for
     * InitializationManager to stop reporting STILL_INITIALIZING. It returns at once when already
     * disposed, and the wait blocks the calling thread.
     */
    public void disposeInstance()
    {
        if (isDisposed)
        {
            return;
        }

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] disposeInstance()");

        boolean waitForInitializationToFinish;
        int timeWaited = 0;

        do
        {
            // Trace: each pass asks to start disposing. STILL_INITIALIZING sleeps 100 ms and tries
            // again; any other result ends the loop. After 50 such sleeps timeWaited reaches 5000
            // and disposal goes ahead anyway.
            InitializationManager.StartDisposingResult startDisposingResult = InitializationManager.startDisposing();
            waitForInitializationToFinish = startDisposingResult == InitializationManager.StartDisposingResult.STILL_INITIALIZING;
            if (waitForInitializationToFinish)
            {
                // Keep looping and waiting for the initialization to finish
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] disposeInstance() Waiting for initialization to finish...");
                try
                {
                    Thread.sleep(WAIT_FOR_INITIALIZATION_TO_FINISH_INTERVAL);
                    timeWaited += WAIT_FOR_INITIALIZATION_TO_FINISH_INTERVAL;
                }
                catch (InterruptedException e)
                {
                    // An interrupt jumps timeWaited to the limit, so the loop ends after this
                    // pass.
                    timeWaited = WAIT_FOR_INITIALIZATION_TO_FINISH_TIMEOUT;
                    e.printStackTrace();
                }
            }
        } while (waitForInitializationToFinish && timeWaited < WAIT_FOR_INITIALIZATION_TO_FINISH_TIMEOUT);

        // Shutdown callbacks run while the managers are still registered, so a callback can still
        // reach them through GlobalClassAccess.
        informShutdownCallbacks();

        ScreenlockManager.dispose();

        UserInterface.dispose();
        backgroundSetting.dispose();

        // After this, GlobalClassAccess getters for these managers no longer return this
        // activity's instances.
        GlobalClassAccess.unsetConversationManager();
        GlobalClassAccess.unsetCallManager();
        GlobalClassAccess.unsetAccountManager();
        GlobalClassAccess.unsetParkManager();
        GlobalClassAccess.unsetServiceConnector();

        // The receiver was registered with two filters in step1, but one unregister call removes
        // both registrations.
        if (activityBroadcastReceiver != null)
        {
            unregisterReceiver(activityBroadcastReceiver);
            activityBroadcastReceiver = null;
        }

        ActivityResultManager.dispose();
        ErrorManager.disposeOld();
        DialogManager.dispose();
        ActivityBroadcastReceiver.dispose();
        LegacyCallHandler.dispose();
        // finishDisposing comes after every component has been released, closing the phase that
        // startDisposing opened.
        InitializationManager.finishDisposing();

        if (generalHandler != null)
        {
            // removeCallbacksAndMessages(null) drops everything still queued on the handler,
            // including any initialization step that has not run yet.
            generalHandler.removeCallbacksAndMessages(null);
        }

        if (PurchaseConnector.isAvailableForUse())
        {
            PurchaseConnector purchaseConnector = ApplicationBase.getPurchaseConnector();
            if (purchaseConnector != null)
            {
                purchaseConnector.removeTransferPurchaseItemChangeListener(AGEphoneProfile.getTransferAvailabilityListener());
            }
            else
            {
                ErrorManager.handleKnownError(KnownIssueType.NO_PURCHASE_CONNECTOR_DURING_AGEPHONE_DISPOSING, ErrorEventType.BUG, LOG_TAG, "No purchase connector");
            }
        }

        // Clears only the WeakReference; conductOnDestroy still holds its own local reference for
        // the unbind pass.
        contentView.clear();

        userInteractionListeners.clear();
        libraryRestartListeners.clear();

        loadingTask = null;

        applicationSettings = null;

        // With the handler and activatingIntent nulled, getHandler and getActivatingIntent return
        // null until a new onCreate.
        generalHandler = null;
        activatingIntent = null;

        // Setting isInitialized false makes key events and call intents take their uninitialized
        // paths again.
        isDisposed = true;
        isInitialized = false;
    }
    // endregion

    // region Helper
    @Override
    public void handleLibraryRestarted()
    {
        Iterator<LibraryRestartListener> iterator;

        // First pass: every listener clears its old state before the status objects and managers
        // are reset.
        iterator = libraryRestartListeners.iterator();
        while (iterator.hasNext())
        {
            LibraryRestartListener listener = iterator.next();
            listener.onLibraryRestartCleanupOldState();
        }

        if (AGEphoneProfile.isDebug())
        {
            // In debug builds the dial view's status text is cleared on restart.
            UserInterface.getDialView().setStatusText("");
        }

        // reload ApplicationStatus
        activityApplicationStatus.reload();

        // The managers reset in the same order every time: conversation, then call, then SIP
        // status.
        GlobalClassAccess.getConversationManager().handleLibraryReset();
        GlobalClassAccess.getCallManager().handleLibraryReset();
        activitySipStatus.reset();

        // Second pass: listeners returning true from onLibraryRestarted are collected and removed
        // after the loop, which avoids changing the set while iterating it.
        if (!libraryRestartListeners.isEmpty())
        {
            Set<LibraryRestartListener> listenersToRemove = new HashSet<>();
            iterator = libraryRestartListeners.iterator();
            while (iterator.hasNext())
            {
                LibraryRestartListener listener = iterator.next();
                if (listener.onLibraryRestarted())
                {
                    listenersToRemove.add(listener);
                }
            }
            libraryRestartListeners.removeAll(listenersToRemove);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Activity result received");

        // Request codes 4, 8 and 9 end here and are not forwarded; every other code goes to
        // ActivityResultManager.
        switch (requestCode)
        {
            case 4:
                // fall through
            case 8:
                // fall through
            case 9:
                break;
            default:
                // forward all requests to inquiring objects
                ActivityResultManager.handleActivityResult(requestCode, resultCode, data);
                break;
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
    }
    // endregion

    // region Key Event
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // Until step4 sets isInitialized, keys get the default handling and the screen lock is not
        // checked.
        if (!isInitialized)
        {
            return super.onKeyLongPress(keyCode, event);
        }

        // While the screen lock is on, the event is consumed, so neither the framework nor the
        // views see it.
        if (ScreenlockManager.isScreenLocked())
        {
            ManagedLog.i(LOG_TAG, "[SCREEN_LOCK] onKeyLongPress() Ignored key event because screeen locked");
            // Consume event, do nothing
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!isInitialized)
        {
            return super.onKeyDown(keyCode, event);
        }

        if (ScreenlockManager.isScreenLocked())
        {
            ManagedLog.i(LOG_TAG, "[SCREEN_LOCK] onKeyDown() Ignored key event because screeen locked");
            // Consume event, do nothing
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (!isInitialized)
        {
            return super.onKeyUp(keyCode, event);
        }
        if (ScreenlockManager.isScreenLocked())
        {
            ManagedLog.i(LOG_TAG, "[SCREEN_LOCK] onKeyUp() Ignored key event because screeen locked");
            // Consume event, do nothing
            return true;
        }
        // A back key release counts only when its press was tracked and the event was not
        // cancelled; everything else falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
        {
            return handleBackButtonPressed();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * handle a back button press event. Closes current view or settings sub view
     *
     * @return always true, the back button press is consumed
     */
    protected boolean handleBackButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Back button was pressed");
        // result is never changed, so the press is always consumed.
        boolean result = true;

        // The current view gets the first chance. Otherwise the app returns to the default tab,
        // and on that tab it hides the task.
        if (!UserInterface.handleBackButtonPressed())
        {
            CustomTabHost.TabType defaultTabType = AGEphoneProfile.getDefaultTabType();

            if (UserInterface.getCurrentTabType() != defaultTabType)
            {
                UserInterface.openView(defaultTabType);
            }
            else
            {
                // Hide activity
                moveTaskToBack(true);
            }
        }
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
        return result;
    }

    /**
     * Process a intent to this activity which requests to call a person.
     *
     * @return true if a call was placed
     */
    boolean processCallPrivilegedIntent(Intent intent)
    {
        // Pulls a number from a tel, callto or sip URI, from this app's own scheme, or from the
        // phoneNumber extra, puts it in the dial field and asks the call manager to call it. The
        // result is true only when CallManager.call accepted the call.
        ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent");
        boolean wasCallPlaced = false;
        boolean continueOperation = true;
        // Both checks run. Each prints a stack trace of a new Error without throwing and stops the
        // remaining steps.
        if (!isInitialized)
        {
            new Error("[CALL_INTENT] Not initialized").printStackTrace();
            continueOperation = false;
        }
        if (intent == null)
        {
            new Error("[CALL_INTENT] Intent was null!").printStackTrace();
            continueOperation = false;
        }

        String phoneNumber = null;
        if (continueOperation)
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() uri %s", uri.toString());
                String scheme = uri.getScheme();
                String applicationScheme = StringFormatter.getString(R.string.application_scheme);

                // Example: tel:030/1234 has the scheme-specific part 030/1234, and removing every
                // slash gives the number 0301234.
                if (scheme.equals("tel") || scheme.equals("callto") || scheme.equals("sip"))
                {
                    phoneNumber = uri.getSchemeSpecificPart().replaceAll("/", "");
                }
                else if (scheme.equals("agephone") || scheme.equals(applicationScheme))
                {
                    ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() calls agephone scheme");
                    String path = uri.getPath();
                    ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() path : %s", path);
                    // An opaque URI such as agephone:0301234 has no path, so its scheme-specific
                    // part 0301234 becomes the number for the default account.
                    if (TextUtils.isEmpty(path))
                    {
                        ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() path is null");
                        // Call default account with given number
                        phoneNumber = uri.getSchemeSpecificPart().replaceAll("/", "");
                    }
                    else if (path.equals("/wakeup"))
                    {
                        ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() path is wakeup");

                        String view = uri.getQueryParameter("view");
                        ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() view : %s", view);

                    }
                }
            }
            else if (intent.hasExtra("phoneNumber"))
            {
                // Used only when the intent carries no data URI at all.
                phoneNumber = intent.getStringExtra("phoneNumber");
            }
            else
            {
                ManagedLog.d(LOG_TAG, "processCallPrivilegedIntent() intent does not contain any phone number");
            }
        }

        if (continueOperation)
        {
            // A null or empty number is a warning and leaves the intent's action unchanged.
            if (phoneNumber != null && phoneNumber.length() > 0)
            {
                String applicationId = intent.getStringExtra(IDENTIFIER_APPLICATION_ID);
                ManagedLog.d(LOG_TAG, "[CALL_INTENT] AGEphone.processCallPrivilegedIntent() received intent to call " + phoneNumber);

                // Set the number to the dial field so the connected call screen will
                // pick up the correct number
                UserInterface.getDialView().setDialNumber(phoneNumber);

                // Place the call
                if (GlobalClassAccess.getCallManager().call(phoneNumber, true, null, applicationId))
                {
                    // A false return from call is reported as an error and leaves wasCallPlaced
                    // false.
                    wasCallPlaced = true;
                }
                else
                {
                    ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Cannot make a call in the current program situation");
                }
            }
            else
            {
                ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "No phone number in intent");
                continueOperation = false;
            }
        }

        // The intent is changed in place. Its action is rewritten whenever a number was found and
        // a call was attempted, whether or not the call manager accepted it.
        if (continueOperation)
        {
            // set our custom intent action to avoid duplicate processing by callers using android.intent.action.VIEW
            intent.setAction("this.intent.has.already.been.processed");
        }

        return wasCallPlaced;

    }
    // endregion

    // region MainActivityInterface implementation
    @Override
    public Context getDisplayContext()
    {
        // The activity itself is the context used for display.
        return this;
    }

    @Override
    public boolean isInstantiated()
    {
        // Always true for this class.
        return true;

    }

    @Override
    public boolean wasCreated()
    {
        return wasCreated;
    }

    @Override
    public AGEphone getActivity()
    {
        return this;
    }

    public Handler getHandler()
    {
        // Null after disposeInstance.
        return generalHandler;
    }
    // endregion

    // region ApplicationUserInterface implementation
    @Override
    public void addUserInteractionListener(UserInteractionListener userInteractionListener)
    {
        userInteractionListeners.add(userInteractionListener);
    }

    @Override
    public void removeUserInteractionListener(UserInteractionListener userInteractionListener)
    {
        userInteractionListeners.remove(userInteractionListener);
    }

    @Override
    public void addLibraryRestartListener(LibraryRestartListener listener)
    {
        // The Set already ignores duplicates, so a listener added twice is stored once.
        if (!libraryRestartListeners.contains(listener))
        {
            libraryRestartListeners.add(listener);
        }
    }

    @Override
    public void removeLibraryRestartListener(LibraryRestartListener listener)
    {
        libraryRestartListeners.remove(listener);
    }
    // endregion

    // region UserInteractionListener implementation
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The dispatch result comes from super. Listeners are told about every event, including
        // moves and releases, after the views have handled it.
        boolean result = super.dispatchTouchEvent(ev);
        for (UserInteractionListener userInteractionListener : userInteractionListeners)
        {
            userInteractionListener.onUserInteraction();
        }
        return result;
    }

    @Override
    public ApplicationSettings getApplicationSettings()
    {
        // Null until onCreate creates the settings, and again after disposeInstance.
        return applicationSettings;
    }
    // endregion

    // region Context Menu
    // Option menu implementations redirect all calls to the
    // UserInterface class, so each view can decide on its
    // own to use the menu or not

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // super fills in the default entries first, then the current view adds its own.
        UserInterface.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return UserInterface.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        UserInterface.onContextMenuClosed(menu);
    }
    // endregion

    // region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Always true, so the menu can be shown; its entries are built in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Options menu opened");
        // The menu is emptied and rebuilt each time it opens, so it matches the current view.
        menu.clear();
        boolean result = UserInterface.onCreateOptionsMenu(menu);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
        // Short-circuit: if UserInterface returns false, super is not called and false is
        // returned, so the menu is not shown.
        return result && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = UserInterface.onOptionsItemSelected(item);
        // Short-circuit: super sees the item only when UserInterface returned true.
        return result && super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        UserInterface.onOptionsMenuClosed(menu);
        super.onOptionsMenuClosed(menu);
    }
    // endregion
    /**
     * Bring AGEphone on top of the stack again.
     */
    @Override
    public void bringToFront()
    {
        // With no current tab, the dialpad is used.
        CustomTabHost.TabType tabType = UserInterface.getCurrentTabType();
        if (tabType == null)
        {
            tabType = CustomTabHost.TabType.DIALPAD;
        }
        Intent startActivityIntent = ApplicationBase.retrieveIntentToStartMainActivity(tabType);

        Context context = ApplicationBase.getContext();
        // The start goes through the application context from ApplicationBase, not through this
        // activity.
        context.startActivity(startActivityIntent);
    }

    @Override
    public boolean hasStartupCompleted()
    {
        return hasStartupCompleted;
    }

    @Override
    public void addStartupCompletedCallback(StartupCompletedCallback callback)
    {
        // After startup the callback runs at once on the calling thread and is never stored.
        if (hasStartupCompleted)
        {
            // Startup was already completed, so execute callback immediately
            callback.onActivityStartupCompleted();
        }
        else
        {
            startupCompletedCallbacks.add(callback);
        }
    }

    @Override
    public boolean containsStartupCompletedCallback(StartupCompletedCallback callback)
    {
        // Compares by identity, unlike removeStartupCompletedCallback, which relies on List.remove
        // and its equals-based match.
        for (StartupCompletedCallback callbackReferenceToCheck : startupCompletedCallbacks)
        {
            if (callback == callbackReferenceToCheck)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeStartupCompletedCallback(StartupCompletedCallback callback)
    {
        // List.remove takes out only the first matching entry.
        startupCompletedCallbacks.remove(callback);
    }

    private void informStartupCompletedCallbacks()
    {
        // Create local copy of callbacks to avoid problems with adding another callback while iterating callback list
        List<StartupCompletedCallback> callbacksToInform = new LinkedList<StartupCompletedCallback>(startupCompletedCallbacks);

        // Null entries are skipped. The list is cleared afterwards, so each queued callback runs
        // once.
        for (StartupCompletedCallback callback : callbacksToInform)
        {
            if (callback != null)
            {
                callback.onActivityStartupCompleted();
            }
        }
        startupCompletedCallbacks.clear();
    }

    @Override
    public void addShutdownCallback(ShutdownCallback callback)
    {
        // Wrapped in a SoftReference, so the list alone does not keep the callback reachable.
        shutdownCallbacks.add(new SoftReference<AGEphone.ShutdownCallback>(callback));
    }

    @Override
    public void removeShutdownCallback(ShutdownCallback callbackToRemove)
    {
        // Removal matches by identity and also prunes every reference that was already cleared.
        Set<SoftReference<ShutdownCallback>> referencesToRemove = new HashSet<SoftReference<ShutdownCallback>>();
        for (SoftReference<ShutdownCallback> reference : shutdownCallbacks)
        {
            ShutdownCallback callback = reference.get();
            if (callback == null || callback == callbackToRemove)
            {
                referencesToRemove.add(reference);
            }
        }
        shutdownCallbacks.removeAll(referencesToRemove);
    }

    private void informShutdownCallbacks()
    {
        // Create local copy of callbacks to avoid problems with adding another callback while iterating callback list
        List<SoftReference<ShutdownCallback>> callbacksToInform = new LinkedList<SoftReference<ShutdownCallback>>(shutdownCallbacks);

        for (SoftReference<ShutdownCallback> shutdownReference : callbacksToInform)
        {
            // A callback that was already collected is skipped silently.
            ShutdownCallback callback = shutdownReference.get();
            if (callback != null)
            {
                callback.onActivityShutdown();
            }
        }
        // Emptied after informing, so each registered callback gets one shutdown notice.
        shutdownCallbacks.clear();
    }

    // region Getters and Setters
    @Override
    public SipStatus getActivitySipStatus()
    {
        return activitySipStatus;
    }

    @Override
    public ApplicationStatus getActivityApplicationStatus()
    {
        return activityApplicationStatus;
    }

    protected Intent getActivatingIntent()
    {
        // Null after disposeInstance.
        return activatingIntent;
    }

    public BackgroundSetting getBackgroundSetting()
    {
        return backgroundSetting;
    }
    // endregion

    private void printOsAndVersionInfoToLog()
    {
        // Logs only the application version.
        String message = "";
        message += "Application version : " + ApplicationBase.getVersion();

        ManagedLog.i(LOG_TAG, message);
    }

    @Override
    public boolean isValid()
    {
        // Always true for this class.
        return true;
    }

    @Override
    public void onGlobalAccessActivation()
    {
    }

    @Override
    public void onGlobalAccessDeactivation()
    {
    }

    @Override
    public Dialog showMessageBox(String title, String message, String leftButtonText,
            DialogInterface.OnClickListener leftButtonOnClickListener, String centerButtonText,
            DialogInterface.OnClickListener centerButtonOnClickListener, String rightButtonText,
            DialogInterface.OnClickListener rightButtonOnClickListener)
    {
        // Delegates straight to DialogManager and returns the dialog it creates.
        return DialogManager.showMessageBox(title, message, leftButtonText, leftButtonOnClickListener, centerButtonText, centerButtonOnClickListener, rightButtonText,
                rightButtonOnClickListener);
    }

    @Override
    public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
    {
        // Handle postponed function calls
        for (Pair<String, Object[]> entry : mockFunctionData)
        {
            // Get the current entry
            String functionName = entry.first;
            Object[] functionParameters = entry.second;
            ManagedLog.v(LOG_TAG, "handling postponed function (%s)", functionName);
            // Replays queued calls by function name, in list order, casting each element of the
            // parameter array to the type the named method takes.
            if (functionName.equals("addStartupCompletedCallback"))
            {
                StartupCompletedCallback callback = (StartupCompletedCallback) functionParameters[0];
                addStartupCompletedCallback(callback);
            }
            else if (functionName.equals("removeStartupCompletedCallback"))
            {
                StartupCompletedCallback callback = (StartupCompletedCallback) functionParameters[0];
                removeStartupCompletedCallback(callback);
            }
            else if (functionName.equals("addShutdownCallback"))
            {
                ShutdownCallback callback = (ShutdownCallback) functionParameters[0];
                addShutdownCallback(callback);
            }
            else if (functionName.equals("removeShutdownCallback"))
            {
                ShutdownCallback callback = (ShutdownCallback) functionParameters[0];
                removeShutdownCallback(callback);
            }
            else if (functionName.equals("showMessageBox"))
            {
                // showMessageBox needs eight parameters in order: title, message, then text and
                // listener for the left, center and right buttons. A shorter array throws
                // ArrayIndexOutOfBoundsException.
                String title = (String) functionParameters[0];
                String message = (String) functionParameters[1];
                String leftButtonText = (String) functionParameters[2];
                DialogInterface.OnClickListener leftButtonOnClickListener = (DialogInterface.OnClickListener) functionParameters[3];
                String centerButtonText = (String) functionParameters[4];
                DialogInterface.OnClickListener centerButtonOnClickListener = (DialogInterface.OnClickListener) functionParameters[5];
                String rightButtonText = (String) functionParameters[6];
                DialogInterface.OnClickListener rightButtonOnClickListener = (DialogInterface.OnClickListener) functionParameters[7];
                DialogManager.showMessageBox(title, message, leftButtonText, leftButtonOnClickListener, centerButtonText, centerButtonOnClickListener, rightButtonText,
                        rightButtonOnClickListener);
            }
            else
            {
                // An unknown name is logged and skipped; later entries are still replayed.
                ManagedLog.debugPrint("", "unhandled mock function (%s)", functionName);
            }
        }
    }

    /**
     * Start an activity for result safely, that is no exception will be raised if no activity is found for the intent
     *
     * @param intent
     *            An intent containing the action either with setAction or as part of constructor
     * @param requestCode
     *            Request code passed to startActivityForResult
     */
    public void startSafeActivityForResult(Intent intent, int requestCode)
    {
        // A null intent is logged and ignored instead of being passed on.
        if (intent == null)
        {
            ManagedLog.e(LOG_TAG, "startSafeActivityForResult() Invalid argument.");
            return;
        }
        try
        {
            // ActivityNotFoundException is caught and logged; any other exception still
            // propagates.
            startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            ManagedLog.e(LOG_TAG, "startSafeActivityForResult() could not find activity for " + intent);
        }
    }

    // region Implementation Classes
    public class CallPrivilegedHandler implements StartupCompletedCallback, AccountManager.ReadyStateChangedListener, ActivityBroadcastReceiver.CustomServiceEventHandler
    {
        /**
         * This handler's own copy of the intent, independent of the activity's activatingIntent
         * field, which disposeInstance nulls.
         */
        private Intent activatingIntent;

        /**
         * Registration happens in the constructor. It runs immediately if startup has already
         * completed, so a call intent arriving late is placed at once.
         */
        public CallPrivilegedHandler(Intent activatingIntent)
        {
            this.activatingIntent = activatingIntent;
            ManagedLog.iTagged(LOG_TAG, "CALL_INTENT", "AGEphone was started via CALL_PRIVILEGED intent, postponing execution till AGEphone is completely started up");
            addStartupCompletedCallback(this);
        }

        @Override
        public void onActivityStartupCompleted()
        {
            ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "conducting postponed CALL_PRIVILEGED intent");

            // READY calls now. DISABLED gives up. NOT_READY and TRYING wait by registering for
            // ready-state changes.
            switch (GlobalClassAccess.getAccountManager().getReadyState())
            {
                case READY:
                    placeCall();
                    break;
                case DISABLED:
                    ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "not ready, cannot conduct CALL_PRIVILEGED intent");
                    break;
                case NOT_READY:
                case TRYING:
                    ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "we are not ready yet, postponing till we are ready");
                    GlobalClassAccess.getAccountManager().addReadyStateChangedListener(this);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onReadyStateChanged(SipServiceState.ReadyState readyState)
        {
            // Example: TRYING, then READY. The TRYING notice returns false, and the READY notice
            // places the call and returns true. NOT_READY and unknown states also return true, but
            // place no call.
            boolean result = false;
            ManagedLog.dTagged(LOG_TAG, "CALL_INTENT", "CALL_PRIVILEGED reacting to ready state change (%s)", readyState);
            switch (readyState)
            {
                case READY:
                    placeCall();
                    result = true;
                    break;
                case NOT_READY:
                    ManagedLog.iTagged(LOG_TAG, "CALL_INTENT", "CALL_PRIVILEGED failed because we are not ready");
                    result = true;
                    break;
                case DISABLED:
                case TRYING:
                    break;

                default:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Checks, in order, an active real call, the onlyDialIfNoCall rule and the dial attempt
         * itself. Only a successful dial with hideAfterCall set arranges for the app to hide
         * later.
         */
        private void placeCall()
        {
            ManagedLog.d(LOG_TAG, "placeCall");

            boolean hideAfterCall = activatingIntent.getBooleanExtra(AGEphone.IDENTIFIER_HIDE_AFTER_CALL, false);
            boolean onlyDialIfNoCall = activatingIntent.getBooleanExtra(AGEphone.IDENTIFIER_ONLY_DIAL_IF_NO_CALL, false);
            // While a real call is active, nothing is dialed and the intent is left untouched.
            if (GlobalClassAccess.getServiceConnector().getRealCallIsActive())
            {
                // Can not place second call if real call already activated
                ManagedLog.d(LOG_TAG, "cannot make call because real call is active");
            }
            else if (onlyDialIfNoCall && GlobalClassAccess.getConversationManager().getConversationCount() > 0)
            {
                // Can not place call if there is already a conversation
                ManagedLog.d(LOG_TAG, "cannot make call because there already is another call");
            }
            else if (AGEphone.this.processCallPrivilegedIntent(activatingIntent))
            {
                // If the call was placed successfully, hide AGEphone after call
                if (hideAfterCall)
                {
                    // The handler then waits for dial and disconnect events from the service.
                    ActivityBroadcastReceiver.addCustomIntentHandler(this);
                }
            }
        }

        @Override
        public boolean handleServiceEvent(ServiceEventIntent intent)
        {
            // Example: a dial result with status 0 keeps the handler registered until the call
            // disconnects. A non-zero or unreadable status hides the app and removes the handler
            // at once.
            boolean removeIntentHandler = false;
            switch (intent.getEventType())
            {
                case EVENT_CMD_ON_CALL_DIAL_RESULT:
                    try
                    {
                        int statusCode = MessagingSystem.getStatusCode(intent);
                        if (statusCode != 0)
                        {
                            hideAGEphoneAfterCall();
                            removeIntentHandler = true;
                        }
                    }
                    catch (InvalidParameterException e)
                    {
                        ManagedLog.w(LOG_TAG, "Could not read call dial status code, assuming call placement failed");
                        hideAGEphoneAfterCall();
                        removeIntentHandler = true;
                    }
                    break;
                case EVENT_ON_CALL_DISCONNECTED:
                    hideAGEphoneAfterCall();
                    removeIntentHandler = true;
                    break;
                default:
                    break;
            }
            if (removeIntentHandler)
            {
                ActivityBroadcastReceiver.removeCustomIntentHandler(this);
            }
            // Returns false in every case, whether or not the handler removed itself.
            return false;
        }

        /**
         * Hides the whole task, as exit() and the back button do.
         */
        private void hideAGEphoneAfterCall()
        {
            // Hide the activity
            moveTaskToBack(true);
        }

    }

    /**
     * Called from disposeInstance before the managers are unset from GlobalClassAccess.
     */
    public static interface ShutdownCallback
    {
        void onActivityShutdown();
    }

    /**
     * Called once, either when startup completes or, after that, straight from
     * addStartupCompletedCallback.
     */
    public static interface StartupCompletedCallback
    {
        void onActivityStartupCompleted();
    }

    /**
     * Used in two phases by handleLibraryRestarted. The cleanup call comes before the managers
     * reset, and the restarted call comes after; returning true from onLibraryRestarted
     * unregisters the listener.
     */
    public interface LibraryRestartListener
    {
        void onLibraryRestartCleanupOldState();

        boolean onLibraryRestarted();
    }

    // endregion
}
