/*
 * Gives process-wide static access to seven application objects: the main activity, the SIP
 * service, the account, call, conversation and park managers, and the service connector. Each
 * getter returns the registered real object, or the mock for its type when none is registered.
 * Each mock answers queries with fixed defaults and appends most commands to a queue kept per mock
 * instance. A set method activates the real object, puts it in the map and replays the queue of
 * the mock it replaces, oldest entry first. An unset method removes the real object and
 * deactivates it, so the getters return the mock again.
 */
package com.allaza.AGEphone.Helper;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ApplicationSettings;
import com.allaza.AGEphone.Activity.ApplicationStatus.ApplicationStatus;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.ServiceConnector;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipParkStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.Activity.UserInterface.UserInteractionListener;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Service.SipManagerRestartCommandQueue;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GlobalClassAccess
{
    /**
     * Tag that the static helpers pass to ManagedLog and ErrorManager. MainActivityMock declares
     * its own tag, so stub lines from it can be told apart from lines written here.
     */
    private static final String LOG_TAG = "GlobalClassAccess";

    /**
     * Queue of recorded calls, keyed by the mock instance that received them. Each element pairs
     * an identifier string with the argument array of that call, in call order. A list is created
     * on a mock's first recorded call and is dropped only when a real object replaces that mock.
     * Calls recorded after an unset therefore collect under the same mock instance and wait for
     * the next set of that type.
     */
    private static Map<GlobalClassMockInterface, List<Pair<String, Object[]>>> mockFunctionData = new HashMap<GlobalClassMockInterface, List<Pair<String, Object[]>>>();

    /**
     * Records a call that had no arguments. An empty array is stored rather than null, so a
     * consumer can read the argument count of every entry the same way.
     */
    private static void addGlobalClassMockFunctionData(GlobalClassMockInterface mockObject, String functionIdentifier)
    {
        addGlobalClassMockFunctionData(mockObject, functionIdentifier, new Object[0]);
    }

    /**
     * Appends one call to the list of the given mock. The varargs array is stored as passed, with
     * primitives boxed. For example, exit(true, false) becomes the pair (exit, [Boolean true,
     * Boolean false]). Passing several explicit nulls, as the restart commands do, stores an array
     * of that many null elements.
     */
    private static void addGlobalClassMockFunctionData(GlobalClassMockInterface mockObject, String functionIdentifier, Object... data)
    {
        List<Pair<String, Object[]>> functionData = mockFunctionData.get(mockObject);

        // The list is created lazily, so a mock that never records a call has no key in the map
        // and the lookup during registration returns null for it.
        if (functionData == null) {
            // LinkedList keeps insertion order. A real object's handleMockFunctionData therefore
            // receives the calls in the order the mock got them.
            functionData = new LinkedList<Pair<String, Object[]>>();
            mockFunctionData.put(mockObject, functionData);
        }

        functionData.add(new Pair<String, Object[]>(functionIdentifier, data));
    }

    /**
     * Real objects currently registered, by type. A missing key means the getters fall back to the
     * mock for that type. Entries are added only by startToUseRealGlobalClass and removed only by
     * stopToUseRealGlobalClass.
     */
    private final static Map<GlobalClassType, GlobalClassInterface> globalRealClasses = new HashMap<GlobalClassType, GlobalClassInterface>();
    /**
     * One mock per type, created in the static block and never replaced. Because the instance
     * stays the same, queued calls for a type always collect under one key, including across
     * repeated set and unset cycles.
     */
    private final static Map<GlobalClassType, GlobalClassInterface> globalMockClasses = new HashMap<GlobalClassType, GlobalClassInterface>();
    /**
     * The class that a real object must be an instance of to be accepted for each type. Only
     * checkGlobalClassType reads this map.
     */
    private final static Map<GlobalClassType, Class<? extends GlobalClassInterface>> globalBaseClassInformation = new HashMap<GlobalClassType, Class<? extends GlobalClassInterface>>();

    /**
     * Fills the mock map and the base-class map for every GlobalClassType constant. getGlobalClass
     * therefore finds a mock for each of the seven types before any set method has run. A constant
     * added to the enum needs a matching pair of puts here.
     */
    static
    {
        globalMockClasses.put(GlobalClassType.MAIN_ACTIVITY, new MainActivityMock());
        globalBaseClassInformation.put(GlobalClassType.MAIN_ACTIVITY, AGEphone.class);

        globalMockClasses.put(GlobalClassType.SIP_SERVICE, new SipServiceMock());
        globalBaseClassInformation.put(GlobalClassType.SIP_SERVICE, SipService.class);

        globalMockClasses.put(GlobalClassType.ACCOUNT_MANAGER, new AccountManagerMock());
        globalBaseClassInformation.put(GlobalClassType.ACCOUNT_MANAGER, AccountManager.class);

        globalMockClasses.put(GlobalClassType.CALL_MANAGER, new CallManagerMock());
        globalBaseClassInformation.put(GlobalClassType.CALL_MANAGER, CallManager.class);

        globalMockClasses.put(GlobalClassType.CONVERSATION_MANAGER, new ConversationManagerMock());
        globalBaseClassInformation.put(GlobalClassType.CONVERSATION_MANAGER, ConversationManager.class);

        globalMockClasses.put(GlobalClassType.PARK_MANAGER, new ParkManagerMock());
        globalBaseClassInformation.put(GlobalClassType.PARK_MANAGER, ParkManager.class);

        globalMockClasses.put(GlobalClassType.SERVICE_CONNECTOR, new ServiceConnectorMock());
        globalBaseClassInformation.put(GlobalClassType.SERVICE_CONNECTOR, ServiceConnector.class);
    }

    /**
     * Private key shared by the three maps. Each constant is paired in the static block with one
     * mock instance and one base class.
     */
    private enum GlobalClassType
    {
        MAIN_ACTIVITY,
        SIP_SERVICE,
        ACCOUNT_MANAGER,
        CALL_MANAGER,
        CONVERSATION_MANAGER,
        PARK_MANAGER,
        SERVICE_CONNECTOR
    }

    /**
     * Contract for both real objects and mocks. isValid separates a live real object from a mock,
     * and every mock in this class returns false from it. The two activation hooks mark the start
     * and end of a real object's registration. handleMockFunctionData delivers the calls a mock
     * queued before the real object arrived.
     */
    public interface GlobalClassInterface
    {
        /**
         * startToUseRealGlobalClass asks this of the object being replaced. True leads to
         * deactivating it, and false leads to replaying its queue.
         */
        boolean isValid();

        /**
         * onGlobalAccessActivation runs on a real object just before it is put in the map.
         * onGlobalAccessDeactivation runs just after it has been removed.
         */
        void onGlobalAccessActivation();
        void onGlobalAccessDeactivation();

        /**
         * Receives the list in recording order. Entries with the same identifier but different
         * array lengths come from different overloads, such as exit with one or with two booleans.
         */
        void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData);
    }

    /**
     * Marker for mock objects. The queue's key type and addGlobalClassMockFunctionData's parameter
     * type both require it, so only mocks can record calls.
     */
    public interface GlobalClassMockInterface
    {
    }

    /**
     * Returns true when realGlobalClass is an instance of the class registered for the type.
     * Otherwise it reports a BUG event through ErrorManager and returns false. A null object also
     * fails, because Class.isInstance returns false for null.
     */
    private static boolean checkGlobalClassType(GlobalClassType globalClassType, GlobalClassInterface realGlobalClass)
    {
        boolean result = false;

        // Each of the seven constants has an entry from the static block, so this lookup yields a
        // class for every current type.
        Class<? extends GlobalClassInterface> baseClassInformation = globalBaseClassInformation.get(globalClassType);

        if (baseClassInformation.isInstance(realGlobalClass)) {
            result = true;
        }
        else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Invalid class reference for provided class type (%s)", globalClassType);
        }

        return result;
    }

    /**
     * Resolves the object that callers talk to: the registered real object if there is one, else
     * the mock for the type. While no real object is registered, every call writes an info line
     * through ManagedLog. Frequent getter calls before registration therefore produce one line
     * each.
     */
    private static GlobalClassInterface getGlobalClass(GlobalClassType globalClassType)
    {
        GlobalClassInterface result = globalRealClasses.get(globalClassType);

        if (result == null) {
            ManagedLog.i(LOG_TAG, "Real object not available at the moment, using placeholder (%s)", globalClassType);
            result = globalMockClasses.get(globalClassType);

            // Reached only for a type with no mock entry. The static block gives one to every
            // current constant, so this matters only if a constant is added without registering a
            // mock, in which case null is returned.
            if (result == null) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Mock data not accessible");
            }
        }

        return result;
    }

    /**
     * Puts a real object in place of whatever currently serves the type. The current object is
     * looked up before the put, so it is still the former object that decides between deactivation
     * and replay. The new object is activated before it enters the map and before it receives any
     * replayed calls.
     */
    private static void startToUseRealGlobalClass(GlobalClassType globalClassType, GlobalClassInterface realGlobalClass)
    {
        // Reports through ErrorManager when the object is not an instance of the base class
        // registered for this type.
        checkGlobalClassType(globalClassType, realGlobalClass);

        // Not null for the seven types, because getGlobalClass falls back to the mock. The isValid
        // call below can therefore be made without a null check.
        GlobalClassInterface formerGlobalClassInUse = getGlobalClass(globalClassType);

        // A valid former object is a registered real object. It is removed and given its
        // deactivation hook before the new object is activated, so the old and new hooks do not
        // overlap.
        if (formerGlobalClassInUse.isValid()) {
            stopToUseRealGlobalClass(globalClassType);
        }

        // The hook runs before the put, so getters do not yet return the new object while it runs.
        realGlobalClass.onGlobalAccessActivation();
        globalRealClasses.put(globalClassType, realGlobalClass);

        // A former object that reports invalid is treated as the mock whose queue must be handed
        // over. Example: with no CallManager set, acceptCall(7) and then hangUpCall() leave
        // [(acceptCall, [7]), (hangUpCall, [])] under CallManagerMock. setCallManager then passes
        // that list to the new manager in that order and removes it.
        if (!formerGlobalClassInUse.isValid()) {
            // Looks up the list by the former object. Only objects passed as mocks to
            // addGlobalClassMockFunctionData are keys, so any other former object yields null and
            // nothing is replayed.
            List<Pair<String, Object[]>> functionData = mockFunctionData.get(formerGlobalClassInUse);

            if (functionData != null) {
                realGlobalClass.handleMockFunctionData(functionData);
                // Removing the entry after the replay keeps the same calls from reaching a later
                // real object. The mock starts a new list on its next recorded call.
                mockFunctionData.remove(formerGlobalClassInUse);
            }
        }
    }

    /**
     * Unregisters the real object for a type and calls its deactivation hook, after which the mock
     * answers the getters. When nothing is registered, it only reports the known issue
     * GLOBAL_CLASS_ACCESS_REFERENCE_ALREADY_UNSET through ErrorManager.
     */
    private static void stopToUseRealGlobalClass(GlobalClassType globalClassType)
    {
        // remove both looks up and unregisters in one step. A null result means no real object was
        // registered for the type.
        GlobalClassInterface currentGlobalClassInUse = globalRealClasses.remove(globalClassType);

        if (currentGlobalClassInUse == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.GLOBAL_CLASS_ACCESS_REFERENCE_ALREADY_UNSET, ErrorManager.ErrorEventType.BUG, LOG_TAG, "Global object is currently not in use (%s)", globalClassType);
        }
        else {
            // The hook runs after the removal, so during it the getters already return the mock.
            // Commands issued from inside the hook are queued for the next registration of this
            // type.
            currentGlobalClassInUse.onGlobalAccessDeactivation();
            globalRealClasses.remove(globalClassType);
        }
    }

    // AGEphone

    public interface MainActivityInterface extends GlobalClassInterface
    {
        /**
         * Commands and queries for the main activity. MainActivityMock queues the void commands,
         * except startActivity, and answers every query with false or null.
         */
        void processCallPrivilegedIntent();
        void exit(boolean forceExit);
        void exit(boolean forceExit, boolean activityOnly);

        void handleLibraryRestarted();

        boolean isInstantiated();
        boolean wasCreated();

        void bringToFront();

        boolean hasStartupCompleted();

        /**
         * The mock returns null from getDisplayContext, getActivity and both status getters.
         * Callers that can run before setMainActivity need to handle null from each of them.
         */
        Context getDisplayContext();
        AGEphone getActivity();
        SipStatus getActivitySipStatus();
        ApplicationStatus getActivityApplicationStatus();

        /**
         * The add and remove methods for callbacks and listeners are queued by the mock, holding
         * the object itself, and reach the activity when it is registered.
         */
        void addStartupCompletedCallback(AGEphone.StartupCompletedCallback callback);

        boolean containsStartupCompletedCallback(AGEphone.StartupCompletedCallback callback);

        void removeStartupCompletedCallback(AGEphone.StartupCompletedCallback callback);

        void addShutdownCallback(AGEphone.ShutdownCallback callback);

        void removeShutdownCallback(AGEphone.ShutdownCallback callback);

        void addUserInteractionListener(UserInteractionListener userInteractionListener);

        void removeUserInteractionListener(UserInteractionListener userInteractionListener);

        void addLibraryRestartListener(AGEphone.LibraryRestartListener listener);

        void removeLibraryRestartListener(AGEphone.LibraryRestartListener listener);

        ApplicationSettings getApplicationSettings();

        /**
         * The mock does not queue this call. It starts the activity at once through the
         * application context.
         */
        void startActivity(Intent intent);

        /**
         * Three-button dialog with one label and one click listener per button. The mock queues
         * all eight arguments and returns null instead of a Dialog.
         */
        Dialog showMessageBox(String title, String message,
                              String leftButton, DialogInterface.OnClickListener whenLeftClicked,
                              String centerButton, DialogInterface.OnClickListener whenCenterClicked,
                              String rightButton, DialogInterface.OnClickListener whenRightClicked);
    }

    /**
     * Mock for the main activity. Each method writes a STUB line through ManagedLog.e, except
     * isValid, which uses ManagedLog.v. Commands are queued, queries return false or null, and
     * startActivity is forwarded to the application context.
     */
    public static class MainActivityMock implements MainActivityInterface, GlobalClassMockInterface
    {
        /**
         * Own tag, so STUB lines from this mock can be told apart from lines of the static
         * helpers.
         */
        private static final String LOG_TAG = "MainActivityMock";

        /**
         * Only logs. A mock has nothing to activate or deactivate.
         */
        @Override
        public void onGlobalAccessActivation()
        {
            ManagedLog.e(LOG_TAG, "onGlobalAccessActivation() This is just a STUB!");
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
            ManagedLog.e(LOG_TAG, "onGlobalAccessDeactivation() This is just a STUB!");
        }

        /**
         * Returning false marks this object as the mock, so startToUseRealGlobalClass replays its
         * queue instead of deactivating it. Registration asks this, so the line is written at
         * verbose level.
         */
        @Override
        public boolean isValid()
        {
            ManagedLog.v(LOG_TAG, "isValid() This instance is MainActivityMock");
            return false;
        }

        /**
         * A mock never receives replayed data itself, so this only logs.
         */
        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
            ManagedLog.e(LOG_TAG, "handleMockFunctionData() This is just a STUB!");
        }

        /**
         * Queued with no arguments, so the activity sees an empty array for this entry.
         */
        @Override
        public void processCallPrivilegedIntent()
        {
            ManagedLog.e(LOG_TAG, "processCallPrivilegedIntent() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "processCallPrivilegedIntent");
        }

        /**
         * Both exit overloads queue under the identifier exit. The one-argument form stores
         * [forceExit] and the two-argument form stores [forceExit, activityOnly]. For example,
         * exit(true) followed by exit(false, true) queues [true] and then [false, true], and a
         * consumer tells them apart by array length.
         */
        @Override
        public void exit(boolean forceExit)
        {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] exit() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "exit", forceExit);
        }

        @Override
        public void exit(boolean forceExit, boolean activityOnly)
        {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] exit() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "exit", forceExit, activityOnly);
        }

        @Override
        public void handleLibraryRestarted()
        {
            ManagedLog.e(LOG_TAG, "handleLibraryRestarted() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "handleLibraryRestarted");
        }

        /**
         * isInstantiated, wasCreated and hasStartupCompleted all return false, so callers see an
         * activity that has not started.
         */
        @Override
        public boolean isInstantiated()
        {
            ManagedLog.e(LOG_TAG, "isInstantiated() This is just a STUB!");
            return false;
        }

        @Override
        public boolean wasCreated()
        {
            ManagedLog.e(LOG_TAG, "wasCreated() This is just a STUB!");
            return false;
        }

        @Override
        public void bringToFront()
        {
            ManagedLog.e(LOG_TAG, "bringToFront() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "bringToFront");
        }

        @Override
        public boolean hasStartupCompleted()
        {
            ManagedLog.e(LOG_TAG, "hasStartupCompleted() This is just a STUB!");
            return false;
        }

        /**
         * A null context means nothing can be inflated or shown from the mock, which is why
         * showMessageBox only queues its request.
         */
        @Override
        public Context getDisplayContext()
        {
            ManagedLog.e(LOG_TAG, "getDisplayContext() This is just a STUB!");
            return null;
        }

        @Override
        public AGEphone getActivity()
        {
            ManagedLog.e(LOG_TAG, "getActivity() This is just a STUB!");
            return null;
        }

        @Override
        public SipStatus getActivitySipStatus()
        {
            ManagedLog.e(LOG_TAG, "getActivitySipStatus() This is just a STUB!");
            return null;
        }

        @Override
        public ApplicationStatus getActivityApplicationStatus()
        {
            ManagedLog.e(LOG_TAG, "getActivityApplicationStatus() This is just a STUB!");
            return null;
        }

        /**
         * Stores the callback object itself, so the queue keeps it strongly reachable until
         * replay. CallManagerMock wraps its listeners in SoftReference instead.
         */
        @Override
        public void addStartupCompletedCallback(AGEphone.StartupCompletedCallback callback)
        {
            ManagedLog.e(LOG_TAG, "addStartupCompletedCallback() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "addStartupCompletedCallback", callback);
        }

        /**
         * Returns false even right after addStartupCompletedCallback queued the same callback,
         * because the queue is not consulted.
         */
        @Override
        public boolean containsStartupCompletedCallback(AGEphone.StartupCompletedCallback callback)
        {
            ManagedLog.e(LOG_TAG, "containsStartupCompletedCallback() This is just a STUB!");
            return false;
        }

        /**
         * A removal is queued as its own entry and does not take out the earlier add. The queue
         * can therefore hold an add and a later remove of the same callback, in that order.
         */
        @Override
        public void removeStartupCompletedCallback(AGEphone.StartupCompletedCallback callback)
        {
            ManagedLog.e(LOG_TAG, "removeStartupCompletedCallback() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "removeStartupCompletedCallback", callback);
        }

        @Override
        public void addShutdownCallback(AGEphone.ShutdownCallback callback)
        {
            ManagedLog.e(LOG_TAG, "addShutdownCallback() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "addShutdownCallback", callback);
        }

        @Override
        public void removeShutdownCallback(AGEphone.ShutdownCallback callback)
        {
            ManagedLog.e(LOG_TAG, "removeShutdownCallback() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "removeShutdownCallback", callback);
        }

        @Override
        public void addUserInteractionListener(UserInteractionListener userInteractionListener)
        {
            ManagedLog.e(LOG_TAG, "addUserInteractionListener() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "addUserInteractionListener", userInteractionListener);
        }

        @Override
        public void removeUserInteractionListener(UserInteractionListener userInteractionListener)
        {
            ManagedLog.e(LOG_TAG, "removeUserInteractionListener() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "removeUserInteractionListener", userInteractionListener);
        }

        @Override
        public void addLibraryRestartListener(AGEphone.LibraryRestartListener listener)
        {
            ManagedLog.e(LOG_TAG, "addLibraryRestartListener() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "addLibraryRestartListener", listener);
        }

        @Override
        public void removeLibraryRestartListener(AGEphone.LibraryRestartListener listener)
        {
            ManagedLog.e(LOG_TAG, "removeLibraryRestartListener() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "removeLibraryRestartListener", listener);
        }

        @Override
        public ApplicationSettings getApplicationSettings()
        {
            ManagedLog.e(LOG_TAG, "getApplicationSettings() This is just a STUB!");
            return null;
        }

        /**
         * Unlike the other commands, this one takes effect immediately through
         * ApplicationBase.getContext() instead of waiting for a real activity.
         */
        @Override
        public void startActivity(Intent intent)
        {
            ManagedLog.e(LOG_TAG, "startActivity() This is just a STUB!");
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
            // Context such as the application context, and otherwise refuses the start with an
            // exception. The flag is added to the caller's own Intent object, so the caller sees
            // it afterwards.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationBase.getContext().startActivity(intent);
        }

        /**
         * Queues the title, the message and the three label and listener pairs in parameter order,
         * eight elements in all. The null return means callers must not dereference the result
         * before a main activity is registered.
         */
        @Override
        public Dialog showMessageBox(String title, String message, String leftButton, DialogInterface.OnClickListener whenLeftClicked, String centerButton, DialogInterface.OnClickListener whenCenterClicked, String rightButton, DialogInterface.OnClickListener whenRightClicked)
        {
            ManagedLog.e(LOG_TAG, "showMessageBox() This is just a STUB!");
            addGlobalClassMockFunctionData(this, "showMessageBox", title, message, leftButton, whenLeftClicked, centerButton, whenCenterClicked, rightButton, whenRightClicked);
            return null;
        }
    }

    /**
     * Registers the activity as MAIN_ACTIVITY. If MainActivityMock queued calls, the activity
     * receives them through handleMockFunctionData right after onGlobalAccessActivation.
     */
    public static void setMainActivity(AGEphone mainActivity)
    {
        startToUseRealGlobalClass(GlobalClassType.MAIN_ACTIVITY, mainActivity);
    }

    /**
     * Afterwards getMainActivity returns MainActivityMock again, which resumes queueing.
     */
    public static void unsetMainActivity()
    {
        stopToUseRealGlobalClass(GlobalClassType.MAIN_ACTIVITY);
    }

    /**
     * The cast relies on both the mock and the registered object implementing
     * MainActivityInterface. MainActivityMock does, and any other object would fail here with
     * ClassCastException.
     */
    public static MainActivityInterface getMainActivity()
    {
        MainActivityInterface result = (MainActivityInterface) getGlobalClass(GlobalClassType.MAIN_ACTIVITY);
        return result;
    }

    // SipService

    public interface SipServiceInterface extends GlobalClassInterface
    {
        /**
         * Commands and state getters for the SIP service. SipServiceMock queues each command,
         * returns false from the boolean ones and null from the getters.
         */
        void receiveIntent(Intent intent);

        void handleEvent(Intent eventIntent);

        void sipManagerRestart(String commandIdentifier, final SipManagerRestartCommandQueue.RestartReason restartReason);

        boolean sipManagerStart(boolean restartForWaveRecording, boolean overrideNetworkLockIfApplicable, final String commandIdentifier);
        boolean sipManagerStop(final String commandIdentifier);

        /**
         * The two override maps are typed ObjectMap here, while the ServiceConnector restart
         * commands take HashMap.
         */
        boolean initSoundSystemAndAddAccount(boolean isRestartAfterShutdown,
                                             final ObjectMap<SettingPaths.GlobalSettingPath> restartGlobalSettingOverrides,
                                             final ObjectMap<SettingPaths.ProfileSettingPath> restartProfileSettingOverrides);

        void sipManagerUpdateIpAddress();
        void sipManagerAccountAdd();
        void sipManagerAccountRemove();

        void destroy(boolean onApplicationLevel);

        void addCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler);
        void removeCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler);

        SipService getService();
        SipServiceState getSipServiceState();
        SipStatus getLastSipStatus();
        SipStatus getCurrentSipStatus();
    }

    /**
     * Mock for the SIP service with no logging. Its hooks and handleMockFunctionData are empty,
     * its commands are queued and its getters return null.
     */
    public static class SipServiceMock implements SipServiceInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        /**
         * false makes setSipService replay this mock's queue instead of deactivating it.
         */
        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        @Override
        public void receiveIntent(Intent intent)
        {
            addGlobalClassMockFunctionData(this, "receiveIntent", intent);
        }

        @Override
        public void handleEvent(Intent eventIntent)
        {
            addGlobalClassMockFunctionData(this, "handleEvent", eventIntent);
        }

        /**
         * Stores [commandIdentifier, restartReason] in parameter order.
         */
        @Override
        public void sipManagerRestart(String commandIdentifier, final SipManagerRestartCommandQueue.RestartReason restartReason)
        {
            addGlobalClassMockFunctionData(this, "sipManagerRestart", commandIdentifier, restartReason);
        }

        /**
         * Queues the three arguments in parameter order and returns false. For example,
         * sipManagerStart(true, false, id) becomes (sipManagerStart, [true, false, id]).
         */
        @Override
        public boolean sipManagerStart(boolean restartForWaveRecording, boolean overrideNetworkLockIfApplicable, final String commandIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sipManagerStart", restartForWaveRecording, overrideNetworkLockIfApplicable, commandIdentifier);
            return false;
        }

        /**
         * The stop request is queued with its identifier, and false is returned without any stop
         * taking place.
         */
        @Override
        public boolean sipManagerStop(final String commandIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sipManagerStop", commandIdentifier);
            return false;
        }

        /**
         * Only isRestartAfterShutdown is queued. The two override maps are not stored, so a
         * replayed entry carries one Boolean.
         */
        @Override
        public boolean initSoundSystemAndAddAccount(boolean isRestartAfterShutdown,
                                                    final ObjectMap<SettingPaths.GlobalSettingPath> restartGlobalSettingOverrides,
                                                    final ObjectMap<SettingPaths.ProfileSettingPath> restartProfileSettingOverrides)
        {
            addGlobalClassMockFunctionData(this, "initSoundSystemAndAddAccount", isRestartAfterShutdown);
            return false;
        }

        @Override
        public void sipManagerUpdateIpAddress()
        {
            addGlobalClassMockFunctionData(this, "sipManagerUpdateIpAddress");
        }

        @Override
        public void sipManagerAccountAdd()
        {
            addGlobalClassMockFunctionData(this, "sipManagerAccountAdd");
        }

        @Override
        public void sipManagerAccountRemove()
        {
            addGlobalClassMockFunctionData(this, "sipManagerAccountRemove");
        }

        /**
         * destroy is queued like any other command, so a service registered later receives it
         * during replay along with everything queued before it.
         */
        @Override
        public void destroy(boolean onApplicationLevel)
        {
            addGlobalClassMockFunctionData(this, "destroy", onApplicationLevel);
        }

        @Override
        public void addCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler)
        {
            addGlobalClassMockFunctionData(this, "addCustomIntentHandler", customIntentHandler);
        }

        @Override
        public void removeCustomEventHandler(ActivityBroadcastReceiver.CustomServiceEventHandler customIntentHandler)
        {
            addGlobalClassMockFunctionData(this, "removeCustomIntentHandler", customIntentHandler);
        }

        /**
         * All four getters return null. Callers that reach the service before setSipService have
         * no SipServiceState or SipStatus to read.
         */
        @Override
        public SipService getService()
        {
            return null;
        }

        @Override
        public SipServiceState getSipServiceState()
        {
            return null;
        }

        @Override
        public SipStatus getLastSipStatus()
        {
            return null;
        }

        @Override
        public SipStatus getCurrentSipStatus()
        {
            return null;
        }
    }

    /**
     * Registers the service and hands it the commands SipServiceMock queued before it was set,
     * such as start, stop or restart requests.
     */
    public static void setSipService(SipService sipService)
    {
        startToUseRealGlobalClass(GlobalClassType.SIP_SERVICE, sipService);
    }

    /**
     * After this, getSipService returns SipServiceMock, and commands sent in the meantime are
     * queued under it again.
     */
    public static void unsetSipService()
    {
        stopToUseRealGlobalClass(GlobalClassType.SIP_SERVICE);
    }

    /**
     * Resolved at each call. A caller that keeps the returned reference keeps talking to that same
     * object after a later setSipService or unsetSipService.
     */
    public static SipServiceInterface getSipService()
    {
        SipServiceInterface result = (SipServiceInterface) getGlobalClass(GlobalClassType.SIP_SERVICE);
        return result;
    }

    // CallManager

    public interface CallManagerInterface extends GlobalClassInterface
    {
        /**
         * Call commands, query methods that return call ids, SIP result callbacks and listener
         * registration. CallManagerMock queues the commands and callbacks and gives the queries
         * fixed answers.
         */
        CallStatus.OverallCallState getOverallCallState();
        boolean isCallActive();
        boolean getProximitySensorIsTriggered();

        // Query methods

        int getFirstCallMatchingQuery(CallManager.CallStateQuery[] query);
        int getNextCallMatchingQuery(CallManager.CallStateQuery[] query);
        /**
         * The overload with previousCallId continues a search from a given call. In the mock, all
         * three query methods return -1.
         */
        int getNextCallMatchingQuery(CallManager.CallStateQuery[] query, int previousCallId);
        String getLastNumberDialed();

        // Call state manipulation methods

        boolean canMakeCall();

        /**
         * The dial methods return a boolean. The mock returns false without queueing, so a dial
         * requested before setCallManager is not replayed.
         */
        boolean call(String addressToCall);
        boolean call(String phoneNumber, boolean isFromExternal, CurrentDialingRules.CurrentDialingRule.DialBehavior dialBehaviorOverrideOrNull, String customData);
        void showDialogForChooseApplicationToDial(String phoneNumber, String customData);

        boolean redial();

        void makeCallWithDeviceDialer(String addressToCall);

        void acceptCall();
        void acceptCall(int callIdToAccept);

        void acceptAndHoldCall();
        void acceptAndHoldCall(int callIdToAccept);

        void hangUpCall(int callIdToHangUp);
        void hangUpCall();
        void holdOrUnholdCall();

        void holdCall(int callId);
        boolean canUnholdCall(int callId);
        void unholdCall(int callId);

        void rejectCall();
        void rejectCallWithBusy(int callIdToReject);
        void rejectCallWithDecline(int callIdToReject);
        void answerCallWithResponseCodeCustom(int callIdToAnswer, int callIdResponseCode);
        void ignoreCall(int callId);
        void connectCallToAnsweringMachine(int callId);
        void connectCallToAnnounce(int callId);

        void sendDTMF(String dtmfDigit);

        void transferCall(int sourceCallIdToTransfer, int targetCallId);

        // SIP state update methods

        void onCallAcceptWithResponseCodeOkResult(int callId);
        void onCallAnswerWithResponseCodeCustomResult(int callId);
        void onCallIgnoreResult(int callId);
        void onCallConnectToAnnounceResult(int callId);
        void onCallRejectWithResponseCodeBusyResult(int callId);
        void onCallRejectWithResponseCodeDeclineResult(int callId);
        void onCallDialResult(boolean success, int callId);
        void onCallSendDTMFResult(int callId);

        void onCallHoldResult(int callId, int status_code);
        void onCallUnholdResult(int callId, int status_code);

        void onCallHangupResult(int callId);

        /**
         * The forms with and without callCanSwap queue under one identifier with one or two
         * elements.
         */
        void onCallIncoming(int newCallId);
        void onCallIncoming(int newCallId, boolean callCanSwap);
        void onCallOutgoingPlaced(int newCallId);
        void onCallOutgoingPlaced(int newCallId, boolean callCanSwap);
        void onCallEstablished(int callId);
        void onCallHold(int callId, final boolean callCanSwap);
        void onCallReplaced(int oldCallId, int newCallId);
        void onCallDisconnected(int callId);
        void onCallWasConnectedToAnsweringMachine(int callId);
        void onCallWasConnectedToAnnounce(int callId);

        void onConferenceRecording(int conferenceId, boolean isRecording);
        void onConferenceStreaming(int conferenceId, boolean isStreaming);

        // Misc

        void handleLibraryReset();

        // Listener handling

        void addCallStateListener(CallManager.CallStateListener callStateListener);
        void addCallStateListener(int callId, CallManager.CallStateListener callStateListener);
        void removeCallStateListener(CallManager.CallStateListener callStateListener);

        void addCallEnvironmentListener(CallManager.CallEnvironmentListener listener);
        void removeCallEnvironmentListener(CallManager.CallEnvironmentListener listener);
    }

    /**
     * Mock for the call manager. It reports an idle state with no calls and declines to dial. It
     * queues call commands and SIP callbacks, and queues listener changes wrapped in
     * SoftReference.
     */
    public static class CallManagerMock implements CallManagerInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        /**
         * OVERALL_CALL_STATE_IDLE here, together with isCallActive false, gives callers a
         * consistent picture of no call.
         */
        @Override
        public CallStatus.OverallCallState getOverallCallState()
        {
            return CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
        }

        @Override
        public boolean isCallActive()
        {
            return false;
        }

        @Override
        public boolean getProximitySensorIsTriggered()
        {
            return false;
        }

        /**
         * -1 from every query method. A loop that starts with getFirstCallMatchingQuery and
         * continues with getNextCallMatchingQuery until -1 ends at once.
         */
        @Override
        public int getFirstCallMatchingQuery(CallManager.CallStateQuery[] query)
        {
            return -1;
        }

        @Override
        public int getNextCallMatchingQuery(CallManager.CallStateQuery[] query)
        {
            return -1;
        }

        @Override
        public int getNextCallMatchingQuery(CallManager.CallStateQuery[] query, int previousCallId)
        {
            return -1;
        }

        /**
         * A non-null result, so callers can read it without a null check before a manager is
         * registered.
         */
        @Override
        public String getLastNumberDialed()
        {
            return "";
        }

        /**
         * canMakeCall, both call overloads and redial return false and queue nothing.
         */
        @Override
        public boolean canMakeCall()
        {
            return false;
        }

        @Override
        public boolean call(String addressToCall)
        {
            return false;
        }

        @Override
        public boolean call(String phoneNumber, boolean isFromExternal, CurrentDialingRules.CurrentDialingRule.DialBehavior dialBehaviorOverrideOrNull, String customData)
        {
            return false;
        }

        /**
         * Does nothing and queues nothing, so no chooser dialog appears and none is shown later
         * either.
         */
        @Override
        public void showDialogForChooseApplicationToDial(String phoneNumber, String customData)
        {
        }

        @Override
        public boolean redial()
        {
            return false;
        }

        /**
         * Queued with the address. The mock does not hand the call to any dialer.
         */
        @Override
        public void makeCallWithDeviceDialer(String addressToCall)
        {
            addGlobalClassMockFunctionData(this, "makeCallWithDeviceDialer", addressToCall);
        }

        /**
         * The no-argument and call-id overloads of accept, accept-and-hold and hang-up each share
         * an identifier and differ in array length. acceptCall() stores [] and acceptCall(3)
         * stores [3].
         */
        @Override
        public void acceptCall()
        {
            addGlobalClassMockFunctionData(this, "acceptCall");
        }

        @Override
        public void acceptCall(int callIdToAccept)
        {
            addGlobalClassMockFunctionData(this, "acceptCall", callIdToAccept);
        }

        @Override
        public void acceptAndHoldCall()
        {
            addGlobalClassMockFunctionData(this, "acceptAndHoldCall");
        }

        @Override
        public void acceptAndHoldCall(int callIdToAccept)
        {
            addGlobalClassMockFunctionData(this, "acceptAndHoldCall", callIdToAccept);
        }

        @Override
        public void hangUpCall(int callIdToHangUp)
        {
            addGlobalClassMockFunctionData(this, "hangUpCall", callIdToHangUp);
        }

        @Override
        public void hangUpCall()
        {
            addGlobalClassMockFunctionData(this, "hangUpCall");
        }

        @Override
        public void holdOrUnholdCall()
        {
            addGlobalClassMockFunctionData(this, "holdOrUnholdCall");
        }

        @Override
        public void holdCall(int callId)
        {
            addGlobalClassMockFunctionData(this, "holdCall", callId);
        }

        /**
         * Returns false without queueing, while unholdCall below is queued.
         */
        @Override
        public boolean canUnholdCall(int callId)
        {
            return false;
        }

        @Override
        public void unholdCall(int callId)
        {
            addGlobalClassMockFunctionData(this, "unholdCall", callId);
        }

        @Override
        public void rejectCall()
        {
            addGlobalClassMockFunctionData(this, "rejectCall");
        }

        /**
         * Rejections store the single call id, so busy and decline differ only by identifier.
         */
        @Override
        public void rejectCallWithBusy(int callIdToReject)
        {
            addGlobalClassMockFunctionData(this, "rejectCallWithBusy", callIdToReject);
        }

        @Override
        public void rejectCallWithDecline(int callIdToReject)
        {
            addGlobalClassMockFunctionData(this, "rejectCallWithDecline", callIdToReject);
        }

        /**
         * Stores [callIdToAnswer, callIdResponseCode], both boxed to Integer.
         */
        @Override
        public void answerCallWithResponseCodeCustom(int callIdToAnswer, int callIdResponseCode)
        {
            addGlobalClassMockFunctionData(this, "answerCallWithResponseCodeCustom", callIdToAnswer, callIdResponseCode);
        }

        @Override
        public void ignoreCall(int callId)
        {
            addGlobalClassMockFunctionData(this, "ignoreCall", callId);
        }

        @Override
        public void connectCallToAnsweringMachine(int callId)
        {
            addGlobalClassMockFunctionData(this, "connectCallToAnsweringMachine", callId);
        }

        @Override
        public void connectCallToAnnounce(int callId)
        {
            addGlobalClassMockFunctionData(this, "connectCallToAnnounce", callId);
        }

        @Override
        public void sendDTMF(String dtmfDigit)
        {
            addGlobalClassMockFunctionData(this, "sendDTMF", dtmfDigit);
        }

        /**
         * The source call id comes first and the target call id second.
         */
        @Override
        public void transferCall(int sourceCallIdToTransfer, int targetCallId)
        {
            addGlobalClassMockFunctionData(this, "transferCall", sourceCallIdToTransfer, targetCallId);
        }

        /**
         * SIP result callbacks are queued with their call ids, so results that arrive before the
         * manager is set reach it during replay in arrival order.
         */
        @Override
        public void onCallAcceptWithResponseCodeOkResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallAcceptWithResponseCodeOkResult", callId);
        }

        @Override
        public void onCallAnswerWithResponseCodeCustomResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallAnswerWithResponseCodeCustomResult", callId);
        }

        @Override
        public void onCallIgnoreResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallIgnoreResult", callId);
        }

        @Override
        public void onCallConnectToAnnounceResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallConnectToAnnounceResult", callId);
        }

        @Override
        public void onCallRejectWithResponseCodeBusyResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallRejectWithResponseCodeBusyResult", callId);
        }

        @Override
        public void onCallRejectWithResponseCodeDeclineResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallRejectWithResponseCodeDeclineResult", callId);
        }

        /**
         * Stores success first, then the call id: onCallDialResult(true, 12) becomes
         * (onCallDialResult, [true, 12]).
         */
        @Override
        public void onCallDialResult(boolean success, int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallDialResult", success, callId);
        }

        @Override
        public void onCallSendDTMFResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallSendDTMFResult", callId);
        }

        /**
         * Two Integers are stored, the call id and then the status code. onCallUnholdResult uses
         * the same layout.
         */
        @Override
        public void onCallHoldResult(int callId, int status_code)
        {
            addGlobalClassMockFunctionData(this, "onCallHoldResult", callId, status_code);
        }

        @Override
        public void onCallUnholdResult(int callId, int status_code)
        {
            addGlobalClassMockFunctionData(this, "onCallUnholdResult", callId, status_code);
        }

        @Override
        public void onCallHangupResult(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallHangupResult", callId);
        }

        /**
         * Queues [newCallId]. The overload below adds callCanSwap as a second element under the
         * same identifier.
         */
        @Override
        public void onCallIncoming(int newCallId)
        {
            addGlobalClassMockFunctionData(this, "onCallIncoming", newCallId);
        }

        @Override
        public void onCallIncoming(int newCallId, boolean callCanSwap)
        {
            addGlobalClassMockFunctionData(this, "onCallIncoming", newCallId, callCanSwap);
        }

        @Override
        public void onCallOutgoingPlaced(int newCallId)
        {
            addGlobalClassMockFunctionData(this, "onCallOutgoingPlaced", newCallId);
        }

        @Override
        public void onCallOutgoingPlaced(int newCallId, boolean callCanSwap)
        {
            addGlobalClassMockFunctionData(this, "onCallOutgoingPlaced", newCallId, callCanSwap);
        }

        @Override
        public void onCallEstablished(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallEstablished", callId);
        }

        /**
         * The boolean is stored after the call id under the identifier onCallHold.
         */
        @Override
        public void onCallHold(int callId, boolean isHold)
        {
            addGlobalClassMockFunctionData(this, "onCallHold", callId, isHold);
        }

        /**
         * Stores [oldCallId, newCallId] in that order.
         */
        @Override
        public void onCallReplaced(int oldCallId, int newCallId)
        {
            addGlobalClassMockFunctionData(this, "onCallReplaced", oldCallId, newCallId);
        }

        @Override
        public void onCallDisconnected(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallDisconnected", callId);
        }

        @Override
        public void onCallWasConnectedToAnsweringMachine(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallWasConnectedToAnsweringMachine", callId);
        }

        @Override
        public void onCallWasConnectedToAnnounce(int callId)
        {
            addGlobalClassMockFunctionData(this, "onCallWasConnectedToAnnounce", callId);
        }

        /**
         * Conference callbacks store a conference id, not a call id, followed by the flag.
         */
        @Override
        public void onConferenceRecording(int conferenceId, boolean isRecording)
        {
            addGlobalClassMockFunctionData(this, "onConferenceRecording", conferenceId, isRecording);
        }

        @Override
        public void onConferenceStreaming(int conferenceId, boolean isStreaming)
        {
            addGlobalClassMockFunctionData(this, "onConferenceStreaming", conferenceId, isStreaming);
        }

        /**
         * Queued with no arguments, so a reset that happens before registration is handed to the
         * real manager.
         */
        @Override
        public void handleLibraryReset()
        {
            addGlobalClassMockFunctionData(this, "handleLibraryReset");
        }

        /**
         * The listener is wrapped in a SoftReference, so the queue alone does not keep it alive.
         * The garbage collector may clear it under memory pressure, and a consumer then gets null
         * from get() for that entry.
         */
        @Override
        public void addCallStateListener(CallManager.CallStateListener callStateListener)
        {
            addGlobalClassMockFunctionData(this, "addCallStateListener", new SoftReference<CallManager.CallStateListener>(callStateListener));
        }

        /**
         * Stores [callId, SoftReference], two elements, so this overload is told apart from the
         * one-argument add by array length.
         */
        @Override
        public void addCallStateListener(int callId, CallManager.CallStateListener callStateListener)
        {
            addGlobalClassMockFunctionData(this, "addCallStateListener", callId, new SoftReference<CallManager.CallStateListener>(callStateListener));
        }

        /**
         * Each call creates a new SoftReference, so a remove stores a different reference object
         * from the matching add. A consumer has to compare the referents, not the references.
         */
        @Override
        public void removeCallStateListener(CallManager.CallStateListener callStateListener)
        {
            addGlobalClassMockFunctionData(this, "removeCallStateListener", new SoftReference<CallManager.CallStateListener>(callStateListener));
        }

        /**
         * Environment listeners are wrapped in SoftReference the same way as call state listeners.
         */
        @Override
        public void addCallEnvironmentListener(CallManager.CallEnvironmentListener listener)
        {
            addGlobalClassMockFunctionData(this, "addCallEnvironmentListener", new SoftReference<CallManager.CallEnvironmentListener>(listener));
        }

        @Override
        public void removeCallEnvironmentListener(CallManager.CallEnvironmentListener listener)
        {
            addGlobalClassMockFunctionData(this, "removeCallEnvironmentListener", new SoftReference<CallManager.CallEnvironmentListener>(listener));
        }
    }

    /**
     * Registers the call manager. Queued commands, SIP callbacks and listener changes are replayed
     * into it right after activation.
     */
    public static void setCallManager(CallManager callManager)
    {
        startToUseRealGlobalClass(GlobalClassType.CALL_MANAGER, callManager);
    }

    /**
     * The mock answers again afterwards: no calls, idle state, and dialing returns false.
     */
    public static void unsetCallManager()
    {
        stopToUseRealGlobalClass(GlobalClassType.CALL_MANAGER);
    }

    /**
     * The cast holds for CallManagerMock, and for the registered object it relies on CallManager
     * implementing CallManagerInterface.
     */
    public static CallManagerInterface getCallManager()
    {
        CallManagerInterface result = (CallManagerInterface) getGlobalClass(GlobalClassType.CALL_MANAGER);
        return result;
    }

    // ConversationManager

    public interface ConversationManagerInterface extends GlobalClassInterface
    {
        /**
         * Conversation commands, filtered and unfiltered lookups, count limits and ZRTP event
         * handling. ConversationManagerMock queues the commands and returns zero, empty lists or
         * null from the lookups.
         */
        void dispose();

        void setIsHoldAllExceptInProgress(boolean isHoldAllExceptInProgress);
        void setActivateConversation(int conversationId, boolean unholdOtherConversations);

        void addNewConversation(int callId, boolean isOutgoing);

        void removeParticipant(int callId);

        void addConversationStateListener(ConversationManager.ConversationStateListener conversationStateListener);
        void addConversationStateListener(int conversationId, ConversationManager.ConversationStateListener conversationStateListener);
        void removeConversationStateListener(ConversationManager.ConversationStateListener conversationStateListener);

        void addActiveConversationChangedListener(ConversationManager.ActivateConversationChangeListener listener);
        void removeActiveConversationChangedListener(ConversationManager.ActivateConversationChangeListener listener);

        // Call state manipulation methods

        void pickupConversation(int conversationId, boolean holdOtherConversations);
        void hangUpConversation(int conversationId);
        void rejectConversationWithBusy(int conversationId);
        void rejectConversationWithDecline(int conversationId);
        void answerConversationWithResponseCodeCustom(int conversationId, int callIdResponseCode);
        void ignoreConversation(int conversationId);
        void connectConversationToAnsweringMachine(int conversationId);
        void connectConversationToAnnounce(int conversationId);

        void holdConversation(int conversationId);
        boolean canUnholdConversation(int conversationId);
        void unholdConversation(int conversationId);

        void transferConversation(int sourceConversationId, int targetConversationId);

        void recordingStart(int conferenceId);
        void recordingPause(int conferenceId);

        void onConversationWasConnectedToAnsweringMachine(int conversationId);
        void onConversationWasConnectedToAnnounce(int conversationId);

        // Filter methods

        int getConversationCount();
        int getUnfilteredConversationCount();

        ArrayList<ConversationData> getUnfilteredConversations();

        ArrayList<ConversationData> getTalkingConversations();
        ArrayList<ConversationData> getUnfilteredTalkingConversations();

        ConversationData getConversationDataByIndex(int conversationIndex);
        ConversationData getUnfilteredConversationDataByIndex(int conversationIndex);

        ConversationData getConversationDataById(int conversationId);
        ConversationData getConversationDataByCallId(int callId);

        ConversationData getActiveConversation();

        void addGeneralConversationFilterChangedCallback(ConversationManager.ConversationFilterChangedCallback callback);
        void addSpecificConversationFilterChangedCallback(int conversationId, ConversationManager.ConversationFilterChangedCallback callback);
        void removeConversationFilterChangedCallback(ConversationManager.ConversationFilterChangedCallback callback);

        // Limit methods

        int getGlobalActiveConversationCountLimit();
        void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit);
        /**
         * The second form takes a ReturnParameters.BooleanReturnParameter as an out parameter.
         */
        void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit, ReturnParameters.BooleanReturnParameter userConversationCountChanged);

        int getUserActiveConversationCountLimit();
        void setUserActiveConversationCountLimit(int userMaximumActiveConversationCountLimit);

        void handleLibraryReset();

        // ZRTP events and security

        void registerZrtpEventListener(ConversationManager.ZrtpEventListener listener);

        void unregisterZrtpEventListener(ConversationManager.ZrtpEventListener listener);

        void handleZrtpProtocolEvent(CallDataProvider callData, ZrtpInfoProvider.ZrtpProtocolEvent zrtpProtocolEvent);
        void handleZrtpSecurityEvent(CallDataProvider callData, ZrtpInfoProvider.ZrtpSecurityEvent zrtpSecurityEvent);
    }

    /**
     * Mock for the conversation manager. It reports no conversations and queues commands and
     * listener changes. It records nothing for the ZRTP methods.
     */
    public static class ConversationManagerMock implements ConversationManagerInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        /**
         * dispose is queued, not carried out. The real manager receives it during replay.
         */
        @Override
        public void dispose()
        {
            addGlobalClassMockFunctionData(this, "dispose");
        }

        @Override
        public void setIsHoldAllExceptInProgress(boolean isHoldAllExceptInProgress)
        {
            addGlobalClassMockFunctionData(this, "setIsHoldAllExceptInProgress", isHoldAllExceptInProgress);
        }

        /**
         * Stores [conversationId, unholdOtherConversations].
         */
        @Override
        public void setActivateConversation(int conversationId, boolean unholdOtherConversations)
        {
            addGlobalClassMockFunctionData(this, "setActivateConversation", conversationId, unholdOtherConversations);
        }

        /**
         * Stores [callId, isOutgoing], so a conversation announced before registration can be
         * handed over with its direction.
         */
        @Override
        public void addNewConversation(int callId, boolean isOutgoing)
        {
            addGlobalClassMockFunctionData(this, "addNewConversation", callId, isOutgoing);
        }

        @Override
        public void removeParticipant(int callId)
        {
            addGlobalClassMockFunctionData(this, "removeParticipant", callId);
        }

        /**
         * Conversation state listeners are wrapped in SoftReference like the call-manager
         * listeners, so the queue alone does not keep them alive.
         */
        @Override
        public void addConversationStateListener(ConversationManager.ConversationStateListener conversationStateListener)
        {
            addGlobalClassMockFunctionData(this, "addConversationStateListener", new SoftReference<ConversationManager.ConversationStateListener>(conversationStateListener));
        }

        /**
         * Two elements, [conversationId, SoftReference], which sets this overload apart from the
         * one-argument add.
         */
        @Override
        public void addConversationStateListener(int conversationId, ConversationManager.ConversationStateListener conversationStateListener)
        {
            addGlobalClassMockFunctionData(this, "addConversationStateListener", conversationId, new SoftReference<ConversationManager.ConversationStateListener>(conversationStateListener));
        }

        @Override
        public void removeConversationStateListener(ConversationManager.ConversationStateListener conversationStateListener)
        {
            addGlobalClassMockFunctionData(this, "removeConversationStateListener", new SoftReference<ConversationManager.ConversationStateListener>(conversationStateListener));
        }

        /**
         * Active-conversation listeners are wrapped in SoftReference too. Each add or remove
         * creates a new reference object.
         */
        @Override
        public void addActiveConversationChangedListener(ConversationManager.ActivateConversationChangeListener listener)
        {
            addGlobalClassMockFunctionData(this, "addActiveConversationChangedListener", new SoftReference<ConversationManager.ActivateConversationChangeListener>(listener));
        }

        @Override
        public void removeActiveConversationChangedListener(ConversationManager.ActivateConversationChangeListener listener)
        {
            addGlobalClassMockFunctionData(this, "removeActiveConversationChangedListener", new SoftReference<ConversationManager.ActivateConversationChangeListener>(listener));
        }

        /**
         * pickupConversation(5, true) queues (pickupConversation, [5, true]).
         */
        @Override
        public void pickupConversation(int conversationId, boolean holdOtherConversations)
        {
            addGlobalClassMockFunctionData(this, "pickupConversation", conversationId, holdOtherConversations);
        }

        @Override
        public void hangUpConversation(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "hangUpConversation", conversationId);
        }

        @Override
        public void rejectConversationWithBusy(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "rejectConversationWithBusy", conversationId);
        }

        @Override
        public void rejectConversationWithDecline(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "rejectConversationWithDecline", conversationId);
        }

        @Override
        public void answerConversationWithResponseCodeCustom(int conversationId, int callIdResponseCode)
        {
            addGlobalClassMockFunctionData(this, "answerConversationWithResponseCodeCustom", conversationId, callIdResponseCode);
        }

        @Override
        public void ignoreConversation(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "ignoreConversation", conversationId);
        }

        @Override
        public void connectConversationToAnsweringMachine(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "connectConversationToAnsweringMachine", conversationId);
        }

        @Override
        public void connectConversationToAnnounce(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "connectConversationToAnnounce", conversationId);
        }

        @Override
        public void holdConversation(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "holdConversation", conversationId);
        }

        /**
         * Returns false without queueing. unholdConversation below is still queued.
         */
        @Override
        public boolean canUnholdConversation(int conversationId)
        {
            return false;
        }

        @Override
        public void unholdConversation(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "unholdConversation", conversationId);
        }

        /**
         * Source conversation id first, target second, both boxed to Integer.
         */
        @Override
        public void transferConversation(int sourceConversationId, int targetConversationId)
        {
            addGlobalClassMockFunctionData(this, "transferConversation", sourceConversationId, targetConversationId);
        }

        /**
         * Recording commands store the conference id they were given.
         */
        @Override
        public void recordingStart(int conferenceId)
        {
            addGlobalClassMockFunctionData(this, "recordingStart", conferenceId);
        }

        @Override
        public void recordingPause(int conferenceId)
        {
            addGlobalClassMockFunctionData(this, "recordingPause", conferenceId);
        }

        @Override
        public void onConversationWasConnectedToAnsweringMachine(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "onConversationWasConnectedToAnsweringMachine", conversationId);
        }

        @Override
        public void onConversationWasConnectedToAnnounce(int conversationId)
        {
            addGlobalClassMockFunctionData(this, "onConversationWasConnectedToAnnounce", conversationId);
        }

        /**
         * Zero counts match the empty lists and null lookups below, so callers see no
         * conversations at all.
         */
        @Override
        public int getConversationCount()
        {
            return 0;
        }

        @Override
        public int getUnfilteredConversationCount()
        {
            return 0;
        }

        /**
         * Returns a new empty ArrayList on each call, so callers can iterate or add to it without
         * a null check and without affecting anything else.
         */
        @Override
        public ArrayList<ConversationData> getUnfilteredConversations()
        {
            return new ArrayList<>();
        }

        @Override
        public ArrayList<ConversationData> getTalkingConversations()
        {
            return new ArrayList<>();
        }

        @Override
        public ArrayList<ConversationData> getUnfilteredTalkingConversations()
        {
            return new ArrayList<>();
        }

        /**
         * Lookups by index, id or call id return null rather than throwing.
         * ParkManagerMock.getParkSlotData(int) throws instead.
         */
        @Override
        public ConversationData getConversationDataByIndex(int conversationIndex)
        {
            return null;
        }

        @Override
        public ConversationData getUnfilteredConversationDataByIndex(int conversationIndex)
        {
            return null;
        }

        @Override
        public ConversationData getConversationDataById(int conversationId)
        {
            return null;
        }

        @Override
        public ConversationData getConversationDataByCallId(int callId)
        {
            return null;
        }

        @Override
        public ConversationData getActiveConversation()
        {
            return null;
        }

        /**
         * Filter callbacks are stored directly, not wrapped in SoftReference like the state
         * listeners above.
         */
        @Override
        public void addGeneralConversationFilterChangedCallback(ConversationManager.ConversationFilterChangedCallback callback)
        {
            addGlobalClassMockFunctionData(this, "addGeneralConversationFilterChangedCallback", callback);
        }

        @Override
        public void addSpecificConversationFilterChangedCallback(int conversationId, ConversationManager.ConversationFilterChangedCallback callback)
        {
            addGlobalClassMockFunctionData(this, "addSpecificConversationFilterChangedCallback", conversationId, callback);
        }

        @Override
        public void removeConversationFilterChangedCallback(ConversationManager.ConversationFilterChangedCallback callback)
        {
            addGlobalClassMockFunctionData(this, "removeConversationFilterChangedCallback", callback);
        }

        /**
         * Both limit getters return 0.
         */
        @Override
        public int getGlobalActiveConversationCountLimit()
        {
            return 0;
        }

        /**
         * Delegates with a null return parameter, so both overloads queue the same entry with the
         * limit only. setGlobalMaximumActiveConversationCountLimit(4) stores [4].
         */
        @Override
        public void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit)
        {
            setGlobalMaximumActiveConversationCountLimit(globalMaximumActiveConversationCountLimit, null);
        }

        /**
         * userConversationCountChanged is neither stored nor written, so a caller that passes one
         * gets no value set in it.
         */
        @Override
        public void setGlobalMaximumActiveConversationCountLimit(int globalMaximumActiveConversationCountLimit, ReturnParameters.BooleanReturnParameter userConversationCountChanged)
        {
            addGlobalClassMockFunctionData(this, "setGlobalMaximumActiveConversationCountLimit", globalMaximumActiveConversationCountLimit);
        }

        @Override
        public int getUserActiveConversationCountLimit()
        {
            return 0;
        }

        /**
         * Stores the requested user limit. getUserActiveConversationCountLimit still returns 0
         * afterwards.
         */
        @Override
        public void setUserActiveConversationCountLimit(int userMaximumActiveConversationCountLimit)
        {
            addGlobalClassMockFunctionData(this, "setUserActiveConversationCountLimit", userMaximumActiveConversationCountLimit);
        }

        @Override
        public void handleLibraryReset()
        {
            addGlobalClassMockFunctionData(this, "handleLibraryReset");
        }

        /**
         * The ZRTP methods are empty and queue nothing. A listener registered or an event
         * delivered while the mock is in use is therefore not passed to the real manager later.
         */
        @Override
        public void registerZrtpEventListener(ConversationManager.ZrtpEventListener listener)
        {
        }

        @Override
        public void unregisterZrtpEventListener(ConversationManager.ZrtpEventListener listener)
        {
        }

        @Override
        public void handleZrtpProtocolEvent(CallDataProvider callData, ZrtpInfoProvider.ZrtpProtocolEvent zrtpProtocolEvent)
        {
        }

        @Override
        public void handleZrtpSecurityEvent(CallDataProvider callData, ZrtpInfoProvider.ZrtpSecurityEvent zrtpSecurityEvent)
        {
        }
    }

    /**
     * Registers the conversation manager and replays what ConversationManagerMock queued, in
     * recording order.
     */
    public static void setConversationManager(ConversationManager conversationManager)
    {
        startToUseRealGlobalClass(GlobalClassType.CONVERSATION_MANAGER, conversationManager);
    }

    public static void unsetConversationManager()
    {
        stopToUseRealGlobalClass(GlobalClassType.CONVERSATION_MANAGER);
    }

    /**
     * Callers get the mock, with zero counts and null lookups, until setConversationManager has
     * run.
     */
    public static ConversationManagerInterface getConversationManager()
    {
        ConversationManagerInterface result = (ConversationManagerInterface) getGlobalClass(GlobalClassType.CONVERSATION_MANAGER);
        return result;
    }

    // AccountManager

    public interface AccountManagerInterface extends GlobalClassInterface
    {
        /**
         * Readiness of the account side: a query, an update, and listeners for becoming ready and
         * for state changes.
         */
        boolean isReady();

        SipServiceState.ReadyState getReadyState();
        void updateReadyState(SipServiceState.ReadyState newReadyState);

        void addGotReadyListener(AccountManager.GotReadyListener listener);
        void removeGotReadyListener(AccountManager.GotReadyListener listener);

        void addReadyStateChangedListener(AccountManager.ReadyStateChangedListener listener);
        void removeReadyStateChangedListener(AccountManager.ReadyStateChangedListener listener);
    }

    /**
     * Mock for the account manager. It reports not ready and queues updates and listener changes.
     */
    public static class AccountManagerMock implements AccountManagerInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        @Override
        public boolean isReady()
        {
            return false;
        }

        /**
         * NOT_READY, consistent with isReady returning false.
         */
        @Override
        public SipServiceState.ReadyState getReadyState()
        {
            return SipServiceState.ReadyState.NOT_READY;
        }

        /**
         * The update is queued, so getReadyState keeps returning NOT_READY until a real manager is
         * registered, even after an update to another state.
         */
        @Override
        public void updateReadyState(SipServiceState.ReadyState readyState)
        {
            addGlobalClassMockFunctionData(this, "updateReadyState", readyState);
        }

        /**
         * Ready listeners are stored directly, so the queue keeps them reachable until replay.
         */
        @Override
        public void addGotReadyListener(AccountManager.GotReadyListener listener)
        {
            addGlobalClassMockFunctionData(this, "addGotReadyListener", listener);
        }

        @Override
        public void removeGotReadyListener(AccountManager.GotReadyListener listener)
        {
            addGlobalClassMockFunctionData(this, "removeGotReadyListener", listener);
        }

        @Override
        public void addReadyStateChangedListener(AccountManager.ReadyStateChangedListener listener)
        {
            addGlobalClassMockFunctionData(this, "addReadyStateChangedListener", listener);
        }

        @Override
        public void removeReadyStateChangedListener(AccountManager.ReadyStateChangedListener listener)
        {
            addGlobalClassMockFunctionData(this, "removeReadyStateChangedListener", listener);
        }
    }

    /**
     * Registers the account manager. Queued ready-state updates and listener changes reach it in
     * the order they were made.
     */
    public static void setAccountManager(AccountManager accountManager)
    {
        startToUseRealGlobalClass(GlobalClassType.ACCOUNT_MANAGER, accountManager);
    }

    public static void unsetAccountManager()
    {
        stopToUseRealGlobalClass(GlobalClassType.ACCOUNT_MANAGER);
    }

    /**
     * Returns AccountManagerMock while no account manager is registered.
     */
    public static AccountManagerInterface getAccountManager()
    {
        AccountManagerInterface result = (AccountManagerInterface) getGlobalClass(GlobalClassType.ACCOUNT_MANAGER);
        return result;
    }

    // ServiceConnector

    public interface ServiceConnectorInterface extends GlobalClassInterface
    {
        /**
         * Service binding state and shortcut commands to the SIP manager. Most commands also have
         * an overload with a trailing referenceIdentifier. ServiceConnectorMock queues each
         * command and returns false.
         */
        boolean isPlayingRingtone();
        boolean isServiceConnected();
        boolean getRealCallIsActive();
        void setRealCallIsActive(boolean realCallIsActive);

        void unbind();

        ComponentName getServiceComponentName();

        // "Shortcut" commands

        boolean sendSipManagerCommandRestart();
        boolean sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason restartReason);

        boolean sendSipManagerCommandRestart(final HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides,
                                             final HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides);

        boolean sendSipManagerCommandRestartForWaveRecording();

        boolean sendSipManagerCommandRestartForWaveRecording(final HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides,
                                                             final HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides, String referenceIdentifier);

        boolean sendSipManagerCommandStop();
        boolean sendSipManagerCommandStop(String referenceIdentifier);

        boolean sendSipManagerCommandCallDial(String calledAddress, String calledAddressCustomData);
        boolean sendSipManagerCommandCallDial(String calledAddress, String calledAddressCustomData, String referenceIdentifier);

        boolean sendSipManagerCommandSoundSetAndApplyVolume(float microphoneVolume, float speakerVolume);
        boolean sendSipManagerCommandSoundSetActiveCallForSound(int callId);
        boolean sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(SipTypes.SpeakerRoute speakerRoute);
        boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName);
        boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName, String referenceIdentifier);
        boolean sendSipManagerCommandSoundStopRecordingWaveFile();
        boolean sendSipManagerCommandSoundStopRecordingWaveFile(String referenceIdentifier);
        boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName);
        boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName, String referenceIdentifier);
        boolean sendSipManagerCommandSoundStopPlayingWaveFile();
        boolean sendSipManagerCommandSoundStopPlayingWaveFile(String referenceIdentifier);
        boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName);
        boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName, String referenceIdentifier);
        boolean sendSipManagerCommandSoundStopPlayingRingtone();
        boolean sendSipManagerCommandSoundStopPlayingRingtone(String referenceIdentifier);

        boolean sendSipManagerCommandCallHold(int callId);
        boolean sendSipManagerCommandCallHold(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallUnhold(int callId);
        boolean sendSipManagerCommandCallUnhold(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallHoldAll();
        boolean sendSipManagerCommandCallHoldAll(String referenceIdentifier);
        boolean sendSipManagerCommandCallHoldAllExcept(int callIdToUnhold);
        boolean sendSipManagerCommandCallHoldAllExcept(int callIdToUnhold, String referenceIdentifier);

        boolean sendSipManagerCommandCallSendDtmf(int callId, String tones);
        boolean sendSipManagerCommandCallSendDtmf(int callId, String tones, String referenceIdentifier);
        boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOtherCalls);
        boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOtherCalls, String callIdReferenceIdentifier);
        boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId);
        boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId);
        boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallIgnore(int callId);
        boolean sendSipManagerCommandCallIgnore(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode);
        boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode, String referenceIdentifier);
        boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId);
        boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallConnectToAnnounce(int callId);
        boolean sendSipManagerCommandCallConnectToAnnounce(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallConnectToOperator(int callId);
        boolean sendSipManagerCommandCallConnectToOperator(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallConnectToScript(int callId, String operatorScriptId);
        boolean sendSipManagerCommandCallConnectToScript(int callId, String operatorScriptId, String referenceIdentifier);
        boolean sendSipManagerCommandCallHangup(int callId);
        boolean sendSipManagerCommandCallHangup(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandCallRedirect(int callId, String targetAddress, String referenceIdentifier);
        boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId);
        boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId, String referenceIdentifier);
        boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String targetAddress);
        boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String targetAddress, String referenceIdentifier);
        boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId);
        boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId);
        boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandZrtpEnrollToPbx(int callId);
        boolean sendSipManagerCommandZrtpEnrollToPbx(int callId, String referenceIdentifier);
        boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId);
        boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId, String referenceIdentifier);
        boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs();
        boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs(String referenceIdentifier);

        boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId);
        boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId, String referenceIdentifier);
        boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId);
        boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId, String referenceIdentifier);

        boolean sendSipManagerCommandParkSlotPark(int callId);
        boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier);
        boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber);
        boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber, String referenceIdentifier);

        boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber);
        boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber, String referenceIdentifier);

        /**
         * The only command here that returns nothing. Its referenceIdentifier comes first.
         */
        void sendSipManagerCommandAutoAnswerMode(String referenceIdentifier, SipTypes.AutoAnswerMode autoAnswerMode);

        void addServiceConnectedCallback(ServiceConnector.ServiceConnectedCallback serviceConnectedCallback);

        void addCustomIntentHandler(ServiceConnector.CustomActivityCommandHandler customIntentHandler);
        void removeCustomIntentHandler(ServiceConnector.CustomActivityCommandHandler customIntentHandler);
    }

    /**
     * Mock for the service connector. It reports no connection, queues almost every call including
     * some queries, and returns false from each command.
     */
    public static class ServiceConnectorMock implements ServiceConnectorInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        /**
         * Besides returning false, this mock queues an isValid entry each time it is asked.
         * startToUseRealGlobalClass asks twice before it reads the queue, so the list replayed
         * into a service connector ends with two isValid entries with empty arguments.
         */
        @Override
        public boolean isValid()
        {
            addGlobalClassMockFunctionData(this, "isValid");
            return false;
        }

        /**
         * Returns false and is not queued. isPlayingRingtone works the same way.
         */
        @Override
        public boolean isServiceConnected()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        /**
         * Queued with the flag. getRealCallIsActive still returns false afterwards.
         */
        @Override
        public void setRealCallIsActive(boolean realCallIsActive)
        {
            addGlobalClassMockFunctionData(this, "setRealCallIsActive", realCallIsActive);
        }

        /**
         * This query is queued as well, with no arguments, and returns false.
         */
        @Override
        public boolean getRealCallIsActive()
        {
            addGlobalClassMockFunctionData(this, "getRealCallIsActive");
            return false;
        }

        /**
         * Returns a new ComponentName on each call, so callers get a non-null value. The request
         * itself is queued.
         */
        @Override
        public ComponentName getServiceComponentName()
        {
            addGlobalClassMockFunctionData(this, "getServiceComponentName");
            return new ComponentName("", "");
        }

        @Override
        public boolean isPlayingRingtone()
        {
            return false;
        }

        @Override
        public void unbind()
        {
            addGlobalClassMockFunctionData(this, "unbind");
        }

        /**
         * The three restart overloads share the fixed shape [globalOverrides, profileOverrides,
         * reason]. restart() stores [null, null, null], restart(reason) stores [null, null,
         * reason], and the map form stores [global, profile, null].
         */
        @Override
        public boolean sendSipManagerCommandRestart()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandRestart", null, null, null);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason restartReason)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandRestart", null, null, restartReason);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandRestart(final HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides,
                                                    final HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandRestart", restartGlobalSettingOverrides, restartProfileSettingOverrides, null);
            return false;
        }

        /**
         * Wave-recording restarts use the shape [globalOverrides, profileOverrides,
         * referenceIdentifier], with three nulls for the no-argument form.
         */
        @Override
        public boolean sendSipManagerCommandRestartForWaveRecording()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandRestartForWaveRecording", null, null, null);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandRestartForWaveRecording(final HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides, final HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandRestartForWaveRecording", restartGlobalSettingOverrides, restartProfileSettingOverrides, referenceIdentifier);
            return false;
        }

        /**
         * Stop stores [] here and [referenceIdentifier] in the other overload.
         */
        @Override
        public boolean sendSipManagerCommandStop()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandStop");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandStop(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandStop", referenceIdentifier);
            return false;
        }

        /**
         * Only the address is queued and calledAddressCustomData is dropped. The three-argument
         * overload stores [address, referenceIdentifier].
         */
        @Override
        public boolean sendSipManagerCommandCallDial(String calledAddress, String calledAddressCustomData)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallDial", calledAddress);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallDial(String calledAddress, String calledAddressCustomData, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallDial", calledAddress, referenceIdentifier);
            return false;
        }

        /**
         * Both volumes are boxed to Float, microphone first, speaker second.
         */
        @Override
        public boolean sendSipManagerCommandSoundSetAndApplyVolume(float microphoneVolume, float speakerVolume)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundSetAndApplyVolume", microphoneVolume, speakerVolume);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundSetActiveCallForSound(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundSetActiveCallForSound", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(SipTypes.SpeakerRoute speakerRoute)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundSetUserPreferredSpeakerRoute", speakerRoute);
            return false;
        }

        /**
         * The sound commands follow one pattern: the short overload stores its own arguments and
         * the long one appends referenceIdentifier. For example, a recording start stores
         * [fileName] or [fileName, referenceIdentifier].
         */
        @Override
        public boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartRecordingWaveFile", fileName);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartRecordingWaveFile", fileName, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopRecordingWaveFile()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopRecordingWaveFile");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopRecordingWaveFile(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopRecordingWaveFile", referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartPlayingWaveFile", fileName);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartPlayingWaveFile", fileName, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopPlayingWaveFile()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopPlayingWaveFile");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopPlayingWaveFile(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopPlayingWaveFile", referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartPlayingRingtone", fileName);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStartPlayingRingtone", fileName, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopPlayingRingtone()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopPlayingRingtone");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandSoundStopPlayingRingtone(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandSoundStopPlayingRingtone", referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHold(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendManagerSipCommandCallHold", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHold(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHold", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallUnhold(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallUnhold", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallUnhold(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallUnhold", callId, referenceIdentifier);
            return false;
        }

        /**
         * Hold-all stores [] or [referenceIdentifier]. The hold-all-except commands below put the
         * call id first.
         */
        @Override
        public boolean sendSipManagerCommandCallHoldAll()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHoldAll");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHoldAll(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHoldAll", referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHoldAllExcept(int callIdToUnhold)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHoldAllExcept", callIdToUnhold);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHoldAllExcept(int callIdToUnhold, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHoldAllExcept", callIdToUnhold, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallSendDtmf(int callId, String tones)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallSendDtmf", callId, tones);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallSendDtmf(int callId, String tones, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallSendDtmf", tones, referenceIdentifier);
            return false;
        }

        /**
         * Accept stores [callId, holdOtherCalls]. The long form adds the reference identifier as a
         * third element.
         */
        @Override
        public boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOtherCalls)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallAcceptWithResponseCodeOk", callId, holdOtherCalls);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOtherCalls, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallAcceptWithResponseCodeOk", callId, holdOtherCalls, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallRejectWithResponseCodeBusy", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallRejectWithResponseCodeBusy", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallRejectWithResponseCodeDecline", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallRejectWithResponseCodeDecline", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallIgnore(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallIgnore", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallIgnore(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallIgnore", callId, referenceIdentifier);
            return false;
        }

        /**
         * Stores the call id, then the response code, then the reference identifier in the long
         * form.
         */
        @Override
        public boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallAnswerWithResponseCodeCustom", callId, responseCode);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallAnswerWithResponseCodeCustom", callId, responseCode, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToAnsweringMachine", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToAnsweringMachine", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToAnnounce(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToAnnounce", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToAnnounce(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToAnnounce", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToOperator(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToOperator", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToOperator(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToOperator", callId, referenceIdentifier);
            return false;
        }

        /**
         * operatorScriptId is stored after the call id and before any reference identifier.
         */
        @Override
        public boolean sendSipManagerCommandCallConnectToScript(int callId, String operatorScriptId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToScript", callId, operatorScriptId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallConnectToScript(int callId, String operatorScriptId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallConnectToScript", callId, operatorScriptId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHangup(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHangup", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallHangup(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallHangup", callId, referenceIdentifier);
            return false;
        }

        /**
         * Only one overload exists, storing [callId, targetAddress, referenceIdentifier].
         */
        @Override
        public boolean sendSipManagerCommandCallRedirect(int callId, String targetAddress, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallRedirect", callId, targetAddress, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallTransfer", sourceCallId, targetCallId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallTransfer", sourceCallId, targetCallId, referenceIdentifier);
            return false;
        }

        /**
         * The transfer commands above take a second call id as target. Here the target is an
         * address string, stored after the source call id.
         */
        @Override
        public boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String targetAddress)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallBlindTransfer", sourceCallId, targetAddress);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String targetAddress, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandCallBlindTransfer", sourceCallId, targetAddress, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpVerifyRemoteEndpoint", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpVerifyRemoteEndpoint", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpUnverifyRemoteEndpoint", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpUnverifyRemoteEndpoint", callId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpEnrollToPbx(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpEnrollToPbx", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpEnrollToPbx(int callId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpEnrollToPbx", callId, referenceIdentifier);
            return false;
        }

        /**
         * Takes a pbxId rather than a call id and stores it as the first element.
         */
        @Override
        public boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpUnenrollFromPbx", pbxId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpUnenrollFromPbx", pbxId, referenceIdentifier);
            return false;
        }

        /**
         * Stores no arguments, or only the reference identifier in the long form.
         */
        @Override
        public boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs()
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpGetlistofEnrolledPbxs");
            return false;
        }

        @Override
        public boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs(String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandZrtpGetlistofEnrolledPbxs", referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandConferenceRecordingStart", conferenceId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandConferenceRecordingStart", conferenceId, referenceIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandConferenceRecordingPause", conferenceId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandConferenceRecordingPause", conferenceId, referenceIdentifier);
            return false;
        }

        /**
         * The four park overloads share one identifier and store one to four elements, so the
         * array length tells which overload was called. For example, park(7, slot) stores [7,
         * slot].
         */
        @Override
        public boolean sendSipManagerCommandParkSlotPark(int callId)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotPark", callId);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotPark", callId, slotIdentifier);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotPark", callId, slotIdentifier, parkSpecialNumber);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotPark", callId, slotIdentifier, parkSpecialNumber, referenceIdentifier);
            return false;
        }

        /**
         * Unpark has no call id: it stores [slotIdentifier, unparkSpecialNumber], plus the
         * reference identifier in the long form.
         */
        @Override
        public boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotUnpark", slotIdentifier, unparkSpecialNumber);
            return false;
        }

        @Override
        public boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber, String referenceIdentifier)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandParkSlotUnpark", slotIdentifier, unparkSpecialNumber, referenceIdentifier);
            return false;
        }

        /**
         * referenceIdentifier comes first here and is stored in that order: [referenceIdentifier,
         * autoAnswerMode].
         */
        @Override
        public void sendSipManagerCommandAutoAnswerMode(String referenceIdentifier, SipTypes.AutoAnswerMode autoAnswerMode)
        {
            addGlobalClassMockFunctionData(this, "sendSipManagerCommandAutoAnswerMode", referenceIdentifier, autoAnswerMode);
        }

        /**
         * The callback is queued, not invoked, and isServiceConnected keeps returning false while
         * the mock is in use.
         */
        @Override
        public void addServiceConnectedCallback(ServiceConnector.ServiceConnectedCallback serviceConnectedCallback)
        {
            addGlobalClassMockFunctionData(this, "addServiceConnectedCallback", serviceConnectedCallback);
        }

        /**
         * Custom handlers are stored directly, so the queue keeps them reachable until replay.
         */
        @Override
        public void addCustomIntentHandler(ServiceConnector.CustomActivityCommandHandler customIntentHandler)
        {
            addGlobalClassMockFunctionData(this, "addCustomIntentHandler", customIntentHandler);
        }

        @Override
        public void removeCustomIntentHandler(ServiceConnector.CustomActivityCommandHandler customIntentHandler)
        {
            addGlobalClassMockFunctionData(this, "removeCustomIntentHandler", customIntentHandler);
        }
    }

    /**
     * Registers the service connector and replays what ServiceConnectorMock queued, including its
     * recorded isValid and getter entries.
     */
    public static void setServiceConnector(ServiceConnector serviceConnector)
    {
        startToUseRealGlobalClass(GlobalClassType.SERVICE_CONNECTOR, serviceConnector);
    }

    public static void unsetServiceConnector()
    {
        stopToUseRealGlobalClass(GlobalClassType.SERVICE_CONNECTOR);
    }

    /**
     * Resolved at each call, so a caller that keeps the returned reference keeps using that same
     * object after later set or unset calls.
     */
    public static ServiceConnectorInterface getServiceConnector()
    {
        ServiceConnectorInterface result = (ServiceConnectorInterface) getGlobalClass(GlobalClassType.SERVICE_CONNECTOR);
        return result;
    }

    // ParkManager

    public interface ParkManagerInterface extends GlobalClassInterface
    {
        /**
         * Notifications about SIP park slots, listener registration, park and unpark commands, and
         * slot queries by index or identifier.
         */
        void onSipParkSlotMonitoringStarted(String slotIdentifer, SipParkStatus parkStatus);
        void onSipParkSlotMonitoringStopped(String slotIdentifier, SipParkStatus parkStatus);
        void onSipParkStatusUpdate(String slotIdentifier, SipParkStatus parkStatus);

        void addParkStatusChangedListener(ParkManager.ParkSlotChangeListener listener);
        void addParkStatusChangedListener(String slotIdentifier, ParkManager.ParkSlotChangeListener listener);
        void removeParkStatusChangedListener(ParkManager.ParkSlotChangeListener listener);

        void printToLog();

        ParkManager getParkManager();

        void unparkSlot(String slotIdentifier);
        boolean parkCall(int callId);
        void parkCall(int callId, String slotIdentifier);

        int getParkSlotCount();
        int getEmptyParkSlotCount();
        /**
         * The index overload declares IndexOutOfBoundsException. The identifier overload returns a
         * value instead, and in the mock that value is null.
         */
        ParkManager.ApplicationParkSlotData getParkSlotData(int index) throws IndexOutOfBoundsException;
        ParkManager.ApplicationParkSlotData getParkSlotData(String slotIdentifier);
        ParkState getParkState();
    }

    /**
     * Mock for the park manager. It reports zero slots, queues notifications, listener changes and
     * slot-specific commands, and leaves printToLog empty.
     */
    public static class ParkManagerMock implements ParkManagerInterface, GlobalClassMockInterface
    {
        @Override
        public void onGlobalAccessActivation()
        {
        }

        @Override
        public void onGlobalAccessDeactivation()
        {
        }

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData)
        {
        }

        /**
         * Monitoring notifications and status updates store [slotIdentifier, parkStatus], so
         * updates that arrive before registration reach the real manager during replay.
         */
        @Override
        public void onSipParkSlotMonitoringStarted(String slotIdentifer, SipParkStatus parkStatus)
        {
            addGlobalClassMockFunctionData(this, "onSipParkSlotMonitoringStarted", slotIdentifer, parkStatus);
        }

        @Override
        public void onSipParkSlotMonitoringStopped(String slotIdentifier, SipParkStatus parkStatus)
        {
            addGlobalClassMockFunctionData(this, "onSipParkSlotMonitoringStopped", slotIdentifier, parkStatus);
        }

        @Override
        public void onSipParkStatusUpdate(String slotIdentifier, SipParkStatus parkStatus)
        {
            addGlobalClassMockFunctionData(this, "onSipParkStatusUpdate", slotIdentifier, parkStatus);
        }

        @Override
        public void addParkStatusChangedListener(ParkManager.ParkSlotChangeListener listener)
        {
            addGlobalClassMockFunctionData(this, "addParkStatusChangedListener", listener);
        }

        /**
         * Stores [slotIdentifier, listener], which sets it apart from the one-argument add by
         * array length.
         */
        @Override
        public void addParkStatusChangedListener(String slotIdentifier, ParkManager.ParkSlotChangeListener listener)
        {
            addGlobalClassMockFunctionData(this, "addParkStatusChangedListener", slotIdentifier, listener);
        }

        @Override
        public void removeParkStatusChangedListener(ParkManager.ParkSlotChangeListener listener)
        {
            addGlobalClassMockFunctionData(this, "removeParkStatusChangedListener", listener);
        }

        @Override
        public void printToLog()
        {
        }

        /**
         * Null. Callers have no concrete ParkManager until setParkManager has run.
         */
        @Override
        public ParkManager getParkManager()
        {
            return null;
        }

        @Override
        public void unparkSlot(String slotIdentifier)
        {
            addGlobalClassMockFunctionData(this, "unparkSlot", slotIdentifier);
        }

        /**
         * Returns false and is not queued. parkCall(int, String) is queued, so only the
         * slot-specific form reaches the real manager later.
         */
        @Override
        public boolean parkCall(int callId)
        {
            return false;
        }

        @Override
        public void parkCall(int callId, String slotIdentifier)
        {
            addGlobalClassMockFunctionData(this, "parkCall", callId, slotIdentifier);
        }

        /**
         * Both slot counts are 0.
         */
        @Override
        public int getParkSlotCount()
        {
            return 0;
        }

        @Override
        public int getEmptyParkSlotCount()
        {
            return 0;
        }

        /**
         * Throws for every index, in line with getParkSlotCount returning 0: no index is in range
         * when there are zero slots, so a loop from 0 up to the count never calls it.
         */
        @Override
        public ParkManager.ApplicationParkSlotData getParkSlotData(int index) throws IndexOutOfBoundsException
        {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public ParkManager.ApplicationParkSlotData getParkSlotData(String slotIdentifier)
        {
            return null;
        }

        /**
         * Null rather than a default ParkState.
         */
        @Override
        public ParkState getParkState()
        {
            return null;
        }
    }

    /**
     * Registers the park manager and replays the queued slot notifications and commands in
     * recording order.
     */
    public static void setParkManager(ParkManager parkManager)
    {
        startToUseRealGlobalClass(GlobalClassType.PARK_MANAGER, parkManager);
    }

    public static void unsetParkManager()
    {
        stopToUseRealGlobalClass(GlobalClassType.PARK_MANAGER);
    }

    /**
     * Returns ParkManagerMock until setParkManager has run and again after unsetParkManager.
     */
    public static ParkManagerInterface getParkManager()
    {
        ParkManagerInterface result = (ParkManagerInterface) getGlobalClass(GlobalClassType.PARK_MANAGER);
        return result;
    }

    /**
     * Factory contract returning concrete instances of five of the managed objects. The main
     * activity and the SIP service are not among them. A created object is returned by the getters
     * only after it has been passed to the matching set method.
     */
    public interface GlobalClassCreator
    {
        AccountManager createAccountManager();
        CallManager createCallManager();
        ConversationManager createConversationManager();
        ParkManager createParkManager();
        ServiceConnector createServiceConnector();
    }
}
