/*
 * Lets an activity drive the AGEphone SIP service through a bound service connection, with results
 * coming back to caller-supplied callbacks. The constructor registers two broadcast receivers on
 * the activity: one pushes ready-state changes, the other turns call events into
 * CallStatusChangeType values plus the matching call's data. startService starts and binds the
 * service, and each command (getReadyState, callDial, callAccept, callHangup) makes its binder
 * call in an AsyncTask and hands the result to its callback on the UI thread. Settings updates
 * bypass the service and write through the application's SettingsAccessor. The expected order is
 * construct, startService, wait for onServiceConnected, issue commands, then stopService and
 * dispose.
 */
package com.allaza.AGEphone.Jar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Service.ThirdParty.ThirdPartyInterface;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

/**
 * Wrapper/helper class which allows other applications to send remote commands
 * to AGEphone and receive async results through callbacks.
 */
public class AGEphoneJarServiceAccess implements ServiceConnection
{
    /**
     * Tag passed to every ManagedLog and ErrorManager call in this class and its inner receivers.
     */
    private static final String LOG_TAG = "AGEphoneServiceAccess";

    /**
     * Binder proxy assigned in onServiceConnected and set to null in onServiceDisconnected; every
     * command task calls through it on a background thread.
     */
    private AGEphoneJarServiceBinderInterface serviceConnection;

    /**
     * Set true only as the constructor's last step and false in dispose; checkForGeneralValidity
     * throws while it is false.
     */
    private boolean isReadyForUse = false;
    /**
     * Mirrors the binding state from the ServiceConnection callbacks; checkForServiceValidity
     * makes every command throw while it is false.
     */
    private boolean isServiceConnected = false;
    /**
     * Held weakly so this helper does not keep the activity alive; checkForActivityValidity
     * resolves it and throws once it has been collected.
     */
    private WeakReference<Activity> activityReference = null;
    /**
     * Call status kept across broadcasts: CallInfoReceiver updates it from each intent and then
     * searches it for the event's call id.
     */
    private CallStatus callStatus = new CallStatus();

    /**
     * Receives ready-state changes pushed by broadcast, independent of the one-shot callback
     * passed to getReadyState.
     */
    private ReadyStateCallback readyStateCallback;
    /**
     * Invoked by CallInfoReceiver for each call event whose call id is found in callStatus.
     */
    private CallInfoCallback callInfoCallback;

    /**
     * Kept so that dispose can unregister exactly the instances registered in the constructor.
     */
    private ReadyStateReceiver readyStateReceiver;
    private CallInfoReceiver callInfoReceiver;

    /**
     * Throws RuntimeException before registering anything when the application object is not an
     * AGEphoneJarApplication, so a failed construction leaves no receiver registered.
     */
    public AGEphoneJarServiceAccess(Activity activity, ReadyStateCallback readyStateCallback, CallInfoCallback callInfoCallback)
    {
        // Check App type
        if (!(activity.getApplication() instanceof AGEphoneJarApplication))
            throw new RuntimeException("The application object has to subclass AGEphoneJarApplication!");

        // Both callbacks are stored before the receivers are registered, because the receivers
        // call them from onReceive.
        this.readyStateCallback = readyStateCallback;
        this.callInfoCallback = callInfoCallback;
        this.activityReference = new WeakReference<Activity>(activity);

        // Register for ReadyState events:
        readyStateReceiver = new ReadyStateReceiver();
        // Registered on the activity's context, so these events arrive only while this object is
        // alive and not yet disposed; dispose must run before the activity is destroyed.
        activity.registerReceiver(readyStateReceiver, readyStateReceiver.createIntentFilter());

        // Register for call info events from the SIP service:
        callInfoReceiver = new CallInfoReceiver();
        activity.registerReceiver(callInfoReceiver, callInfoReceiver.createIntentFilter());

        // Marked usable only after both receivers are registered.
        this.isReadyForUse = true;
    }

    /**
     * Unregisters both receivers; throws if already disposed or if the activity has been
     * collected. It does not unbind, so stopService must be called separately.
     */
    public void dispose()
    {
        AGEphoneJarServiceAccess.this.checkForGeneralValidity();

        // Check for Activity validity:
        Activity activity = AGEphoneJarServiceAccess.this.checkForActivityValidity();

        // Cleared before unregistering, so any later call, including a second dispose, throws from
        // checkForGeneralValidity instead of unregistering twice.
        this.isReadyForUse = false;

        activity.unregisterReceiver(this.readyStateReceiver);
        readyStateReceiver = null;

        activity.unregisterReceiver(this.callInfoReceiver);
        callInfoReceiver = null;
    }

    /**
     * Updates the account settings
     * 
     * @return true if account settings were successfully updated
     */
    public boolean updateAccountSettings(String userId, String displayName, String password, String domain,
                                         String proxy, String registrar, boolean useRemoteWakeup, String remoteWakeupApplicationServerAddress, int registerExpires)
    {
        // Needs only general validity, not a bound service, because it writes straight to the
        // application's settings storage; returns false when validation or a settings exception is
        // caught, and any other exception propagates to the caller.
        checkForGeneralValidity();

        SettingsAccessor settingsAccessor = AGEphoneJarApplication.getSettingsAccessor();

        boolean success = true;

        try
        {
            // Update the account settings with the new values (the remote wakeup server address first):
            ProfileSettings.ProfileSettingsUpdateCollection remoteWakeupUpdate = new ProfileSettings.ProfileSettingsUpdateCollection();
            // The remote wakeup address is queued against the current profile's unique id and
            // written synchronously before the remaining account fields; if this write throws,
            // control jumps to a catch and CurrentAccountSettings is never called.
            remoteWakeupUpdate.addOrReplaceProfileSettingUpdate(settingsAccessor.readCurrentProfileUniqueId(), settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS), remoteWakeupApplicationServerAddress);
            settingsAccessor.writeSettingRegularValuesSynchronous(remoteWakeupUpdate);
            CurrentAccountSettings.updateAndHandleBasicExceptions(settingsAccessor, true, userId, null, displayName, password, domain, proxy, registrar, useRemoteWakeup, registerExpires);
        } catch (ValidityCheckFailedExceptionCollection e)
        {
            success = false;

            ManagedLog.e(LOG_TAG, "Updating account settings failed:");
            
            // Log the individual exceptions for easier debugging:
            for (ValidityCheckFailedException v : e)
            {
                // Each failed check carries the path that failed; it is resolved to its element
                // definition so the log names the setting group and setting instead of a raw path.
                SettingsElementDefinition settingsElementDefinition = v.getPathThatFailed().getKey().getBasicPath().getElementDefinition();
                ManagedLog.e(LOG_TAG, "%s - %s: %s", settingsElementDefinition.getSettingGroupName(), settingsElementDefinition.getSettingName(), v.getInternalErrorDescription());
            }
        } catch (Exceptions.SettingBaseException e)
        {
            // Settings errors go through ErrorManager as ERROR events rather than being only
            // logged like the validation failures above.
            success = false;
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        return success;
    }

    /**
     * Performs no validity checks and uses the asynchronous write, so it returns before the values
     * are stored; only SettingBaseException raised while building or queuing the update is caught
     * here.
     */
    public void updateVolumes(float speakerVolume, float microphoneVolume)
    {
        try
        {
            // Update the volume settings with the new values:
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            GlobalSettings.GlobalSettingsUpdateCollection globalSettingsUpdates = new GlobalSettings.GlobalSettingsUpdateCollection();

            globalSettingsUpdates.addGlobalSettingUpdate(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_MICROPHONE), microphoneVolume);
            globalSettingsUpdates.addGlobalSettingUpdate(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.VOLUME_SPEAKER), speakerVolume);

            settingsAccessor.writeSettingRegularValuesAsynchronous(globalSettingsUpdates);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    public void startService()
    {
        // Requires a live, undisposed object and a live activity; throws RuntimeException
        // otherwise.
        checkForGeneralValidity();

        // Check for Activity validity:
        Activity activity = checkForActivityValidity();

        // Try to start the service (of this app: a service intent names its package since Android 5):
        Intent startServiceIntent = new Intent().setAction("com.allaza.AGEphone.Jar.AGEphoneJarService").setPackage(activity.getPackageName());
        // The service is started as well as bound, so under Android's rules it keeps running after
        // this connection unbinds until it is stopped.
        activity.startService(startServiceIntent);

        // Try to bind to the service (asynchronously):
        boolean bindingSucceeded = activity.bindService(startServiceIntent, this, Context.BIND_AUTO_CREATE);
        // Binding is asynchronous: success here only means the request was accepted, and commands
        // throw until onServiceConnected sets isServiceConnected. A refused binding is only
        // logged.
        if (!bindingSucceeded)
            ManagedLog.e(LOG_TAG, "Binding service failed!");
    }

    /**
     * Only unbinds this connection; it does not stop the service started in startService. Android
     * throws if this connection is not currently bound.
     */
    public void stopService()
    {
        // Check for Activity validity:
        Activity activity = checkForActivityValidity();

        activity.unbindService(this);
    }

    /**
     * Guard for calls that need the receivers and callbacks set up by the constructor and not yet
     * removed by dispose.
     */
    private void checkForGeneralValidity()
    {
        if (!this.isReadyForUse)
            throw new RuntimeException("Object is not ready for use (constructor throwed exception)");
    }

    /**
     * Guard for commands that call through serviceConnection; it throws until onServiceConnected
     * has run.
     */
    private void checkForServiceValidity()
    {
        if (!this.isServiceConnected)
            throw new RuntimeException("Object is not ready for use (constructor throwed exception)");
    }

    /**
     * Returns a strong reference for the duration of the calling method so the activity cannot be
     * collected mid-call.
     */
    private Activity checkForActivityValidity()
    {
        Activity activity = this.activityReference.get();
        if (activity == null)
            throw new RuntimeException("Activity is not valid anymore");

        return activity;
    }

    // ServiceConnection implementation:
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        ManagedLog.i(LOG_TAG, "Service connected");

        // asInterface wraps the raw binder as the AIDL interface so commands can be called on it
        // directly.
        this.serviceConnection = AGEphoneJarServiceBinderInterface.Stub.asInterface(service);

        this.isServiceConnected = true;
    }

    /**
     * Android calls this when the connection to the service is lost, not on unbindService;
     * commands throw until a new onServiceConnected.
     */
    public void onServiceDisconnected(ComponentName name)
    {
        ManagedLog.i(LOG_TAG, "Service disconnected");

        this.serviceConnection = null;

        this.isServiceConnected = false;
    }

    public boolean isReadyForUse()
    {
        return isReadyForUse;
    }

    public boolean isServiceConnected()
    {
        return isServiceConnected;
    }

    /**
     * One-shot query whose answer goes to the callback passed here, not to the constructor's
     * ReadyStateCallback. The validity checks throw synchronously on the caller's thread before
     * any task is created.
     */
    public void getReadyState(final ReadyStateCallback callback)
    {
        ManagedLog.i(LOG_TAG, "getReadyState()");

        checkForGeneralValidity();
        checkForServiceValidity();

        AsyncTask<Void, Void, SipServiceState.ReadyState> serviceCommandExecutionTask = new AsyncTask<Void, Void, SipServiceState.ReadyState>()
        {
            @Override
            protected SipServiceState.ReadyState doInBackground(Void... params)
            {
                SipServiceState.ReadyState result;

                try
                {
                    // Call the service in background:
                    result = serviceConnection.getReadyState();
                }
                catch (RemoteException e)
                {
                    // Exception occured => use not-ready state:
                    e.printStackTrace();
                    // A failed remote call is reported as NOT_READY, so the callback always
                    // receives a value.
                    result = SipServiceState.ReadyState.NOT_READY;
                }

                return result;
            }

            @Override
            protected void onPostExecute(SipServiceState.ReadyState result)
            {
                // onPostExecute runs on the UI thread, so callbacks may touch views directly.
                ManagedLog.i(LOG_TAG, "getReadyState() result: %s", result.toString());

                // Result => call callback in GUI thread:
                callback.handleReadyState(result);
            }
        };

        // A new AsyncTask instance is built per call because an AsyncTask can be executed only
        // once.
        serviceCommandExecutionTask.execute();
    }

    /**
     * Same pattern as getReadyState: checks throw synchronously, the binder call runs in the
     * background, and the result reaches the callback on the UI thread.
     */
    public void callDial(String numberToDial, final CallDialCallback callback)
    {
        ManagedLog.i(LOG_TAG, "callDial(%s)", numberToDial);

        checkForGeneralValidity();
        checkForServiceValidity();

        AsyncTask<String, Void, AGEphoneJarTypes.CallDialResultType> serviceCommandExecutionTask = new AsyncTask<String, Void, AGEphoneJarTypes.CallDialResultType>()
        {
            @Override
            protected AGEphoneJarTypes.CallDialResultType doInBackground(String... params)
            {
                // The number arrives through execute's varargs, so params[0] is the numberToDial
                // passed to execute below.
                String numberToDial = params[0];

                AGEphoneJarTypes.CallDialResultType result;

                try
                {
                    // Call the service in background:
                    result = serviceConnection.callDial(numberToDial);
                }
                catch (RemoteException e)
                {
                    // Exception occured => use unknown-error result:
                    e.printStackTrace();
                    // A RemoteException becomes COMMAND_RESULT_UNKNOWN_ERROR, so the callback
                    // still fires once per request.
                    result = AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_UNKNOWN_ERROR;
                }

                return result;
            }

            @Override
            protected void onPostExecute(AGEphoneJarTypes.CallDialResultType result)
            {
                ManagedLog.i(LOG_TAG, "callDial(...) result: %s", result.toString());

                // Result => call callback in GUI thread:
                callback.handleCallDialResult(result);
            }
        };

        serviceCommandExecutionTask.execute(numberToDial);
    }

    /**
     * Accepts the call through the service; follows the same check, background call, UI-thread
     * callback sequence as callDial.
     */
    public void callAccept(final CallAcceptCallback callback)
    {
        ManagedLog.i(LOG_TAG, "callAccept()");

        checkForGeneralValidity();
        checkForServiceValidity();

        AsyncTask<Void, Void, AGEphoneJarTypes.CallAcceptResultType> serviceCommandExecutionTask = new AsyncTask<Void, Void, AGEphoneJarTypes.CallAcceptResultType>()
        {
            @Override
            protected AGEphoneJarTypes.CallAcceptResultType doInBackground(Void... params)
            {
                AGEphoneJarTypes.CallAcceptResultType result;

                try
                {
                    // Call the service in background:
                    result = serviceConnection.callAccept();
                }
                catch (RemoteException e)
                {
                    // Exception occured => use unknown-error result:
                    e.printStackTrace();
                    // Remote failures map to COMMAND_RESULT_UNKNOWN_ERROR so the callback is still
                    // invoked.
                    result = AGEphoneJarTypes.CallAcceptResultType.COMMAND_RESULT_UNKNOWN_ERROR;
                }

                return result;
            }

            @Override
            protected void onPostExecute(AGEphoneJarTypes.CallAcceptResultType result)
            {
                ManagedLog.i(LOG_TAG, "callDial(...) result: %s", result.toString());

                // Result => call callback in GUI thread:
                callback.handleCallAcceptResult(result);
            }
        };

        serviceCommandExecutionTask.execute();
    }

    /**
     * Hangs up through the service; validity checks throw on the caller's thread before the
     * background task starts.
     */
    public void callHangup(final CallHangupCallback callback)
    {
        ManagedLog.i(LOG_TAG, "callHangup(%s)");

        checkForGeneralValidity();
        checkForServiceValidity();

        AsyncTask<Void, Void, AGEphoneJarTypes.CallHangupResultType> serviceCommandExecutionTask = new AsyncTask<Void, Void, AGEphoneJarTypes.CallHangupResultType>()
        {
            @Override
            protected AGEphoneJarTypes.CallHangupResultType doInBackground(Void... params)
            {
                AGEphoneJarTypes.CallHangupResultType result;

                try
                {
                    // Call the service in background:
                    result = serviceConnection.callHangup();
                }
                catch (RemoteException e)
                {
                    // Exception occured => use unknown-error result:
                    e.printStackTrace();
                    // Remote failures map to COMMAND_RESULT_UNKNOWN_ERROR so the callback is still
                    // invoked.
                    result = AGEphoneJarTypes.CallHangupResultType.COMMAND_RESULT_UNKNOWN_ERROR;
                }

                return result;
            }

            @Override
            protected void onPostExecute(AGEphoneJarTypes.CallHangupResultType result)
            {
                ManagedLog.i(LOG_TAG, "callHangup(...) result: %s", result.toString());

                // Result => call callback in GUI thread:
                callback.handleCallHangupResult(result);
            }
        };

        serviceCommandExecutionTask.execute();
    }

    // Callback interfaces:
    public interface ReadyStateCallback
    {
        /**
         * Called both for the result of getReadyState and for every ready-state broadcast the
         * constructor's receiver gets.
         */
        void handleReadyState(SipServiceState.ReadyState readyState);
    }

    public interface CallDialCallback
    {
        /**
         * Called once per callDial request with either the service's answer or
         * COMMAND_RESULT_UNKNOWN_ERROR.
         */
        void handleCallDialResult(AGEphoneJarTypes.CallDialResultType result);
    }

    public interface CallAcceptCallback
    {
        void handleCallAcceptResult(AGEphoneJarTypes.CallAcceptResultType result);
    }

    public interface CallHangupCallback
    {
        void handleCallHangupResult(AGEphoneJarTypes.CallHangupResultType result);
    }

    public interface CallInfoCallback
    {
        /**
         * callData is the entry of the receiver's callStatus whose call id equals the id carried
         * by the broadcast.
         */
        void handleCallInfo(AGEphoneJarTypes.CallStatusChangeType callStatusChangeType, CallDataProvider callData);
    }

    // Broadcast receiver for ready state
    private class ReadyStateReceiver extends BroadcastReceiver
    {
        /**
         * The action string is derived from the event type through MessagingTypes, so the filter
         * and the comparison in onReceive use the same value.
         */
        private String INTENT_ACTION_EVENT_ON_READY_STATUS_CHANGED = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_READY_STATUS_CHANGED);

        public IntentFilter createIntentFilter()
        {
            IntentFilter intentFilter = new IntentFilter();
            // Only the ready-status action is added, so the filter lets through only that
            // broadcast.
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_READY_STATUS_CHANGED);

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            ManagedLog.i(LOG_TAG, "Received intent: %s", action);

            // ReadyState update?
            if (action.equals(INTENT_ACTION_EVENT_ON_READY_STATUS_CHANGED))
            {
                // Read ReadyState from intent:
                int readyStateValue = intent.getIntExtra("readyState", SipServiceState.ReadyState.NOT_READY.toInt());
                // The intent carries the state as an int; fromInt converts it back to the enum.
                SipServiceState.ReadyState readyState = SipServiceState.ReadyState.fromInt(readyStateValue);

                // Error/State update => send it to the callback:
                AGEphoneJarServiceAccess.this.readyStateCallback.handleReadyState(readyState);
            }
            // It's just a call info update => nothing to do (handled by registered CallInfoCallback)
            else if (action.equals(ThirdPartyInterface.ACTION_CALL_INFO))
            {
            }
            // Unknown intent => error (should never happen):
            else
                ManagedLog.w(LOG_TAG, "Intent with unknown action received (%s)", action);
        }

    };

    // Broadcast receiver for info about current incoming/outgoing call and its status
    private class CallInfoReceiver extends BroadcastReceiver
    {
        /**
         * One action string per call event type, built the same way as in ReadyStateReceiver so
         * the filter and the lookup in onReceive agree.
         */
        private String INTENT_ACTION_EVENT_ON_CALL_INCOMING = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_INCOMING);
        private String INTENT_ACTION_EVENT_ON_CALL_OUTGOING_PLACED = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_OUTGOING_PLACED);
        private String INTENT_ACTION_EVENT_ON_CALL_ESTABLISHED = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_ESTABLISHED);
        private String INTENT_ACTION_EVENT_ON_CALL_DISCONNECTED = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED);
        private String INTENT_ACTION_EVENT_ON_CALL_HOLD = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_HOLD);
        private String INTENT_ACTION_EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE);
        private String INTENT_ACTION_EVENT_ON_CALL_REPLACED = MessagingTypes.eventTypeToActionString(MessagingTypes.EventType.EVENT_ON_CALL_REPLACED);

        /**
         * Registers all seven call event actions; each of them maps to a case in onReceive's
         * switch.
         */
        public IntentFilter createIntentFilter()
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_INCOMING);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_OUTGOING_PLACED);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_ESTABLISHED);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_DISCONNECTED);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_HOLD);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE);
            intentFilter.addAction(INTENT_ACTION_EVENT_ON_CALL_REPLACED);

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            ManagedLog.i(LOG_TAG, "Received intent: %s", action);

            // Get the event type from the action:
            MessagingTypes.EventType eventType;
            try
            {
                // Turns the action back into an EventType; an action with no matching event type
                // throws InvalidParameterException and the broadcast is dropped with an error log.
                eventType = MessagingTypes.eventTypeFromActionString(action);
            }
            catch (InvalidParameterException e)
            {
                ManagedLog.e(LOG_TAG, "Intent uses invalid event type (%s)", action);
                return;
            }

            // Convert the event type to the corresponding status change type:
            AGEphoneJarTypes.CallStatusChangeType callStatusChangeType;
            // Maps service events onto the types exposed to callbacks. Both hold events become
            // CALL_PUT_ON_HOLD: for example EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE reaches the
            // callback as CALL_PUT_ON_HOLD, just like EVENT_ON_CALL_HOLD, so callers cannot tell
            // them apart.
            switch (eventType)
            {
                case EVENT_ON_CALL_INCOMING:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_INCOMING;
                    break;
                case EVENT_ON_CALL_OUTGOING_PLACED:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_OUTGOING_PLACED;
                    break;
                case EVENT_ON_CALL_ESTABLISHED:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_ESTABLISHED;
                    break;
                case EVENT_ON_CALL_DISCONNECTED:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_DISCONNECTED;
                    break;
                case EVENT_ON_CALL_HOLD:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_PUT_ON_HOLD;
                    break;
                case EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_PUT_ON_HOLD;
                    break;
                case EVENT_ON_CALL_REPLACED:
                    callStatusChangeType = AGEphoneJarTypes.CallStatusChangeType.CALL_GOT_REPLACED;
                    break;
                // Any event type outside the seven in the filter is logged and dropped.
                default:
                    ManagedLog.e(LOG_TAG, "Unknown event received (%s)", action);
                    return;
            }

            // Get the call Id from the intent:
            int callId;
            try
            {
                // The call id identifies which entry of the call status this event concerns;
                // without it the event is dropped.
                callId = MessagingSystem.getCallId(intent);
            }
            catch (InvalidParameterException e)
            {
                ManagedLog.e(LOG_TAG, "Could not read callId from intent (%s)", action);
                return;
            }

            // Read status from intent:
            try
            {
                // The status read from this intent is passed to update on the shared callStatus
                // field, whose data the lookup below then reads; if reading fails, callStatus is
                // left as it was.
                callStatus.update(CallStatus.readFromIntent(intent));
            }
            catch (InvalidParameterException e)
            {
                ManagedLog.e(LOG_TAG, "Reading call status from intent failed");
                return;
            }

            // Get the call data for the current call:
            CallData[] callDataArray = callStatus.getData();
            CallDataProvider currentCallData = null;
            // Linear search that takes the first entry with a matching id: for callId 3 and
            // entries with ids 1 and 3, the second entry is chosen.
            for (CallData callData : callDataArray)
            {
                if (callData.getCallId() == callId)
                {
                    currentCallData = callData;
                    break;
                }
            }
            // If no entry matches, the event is dropped and the callback is not called.
            if (currentCallData == null)
            {
                ManagedLog.e(LOG_TAG, "Could not find current call in call status");
                return;
            }

            // Handle the event => call the callback:
            AGEphoneJarServiceAccess.this.callInfoCallback.handleCallInfo(callStatusChangeType, currentCallData);
        }
    };
}
