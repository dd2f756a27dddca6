/*
 * Starts and binds the SIP background service, then serves as the activity side's single channel
 * to it. Every command is built as an ActivityCommandIntent with named extras and passed to
 * sendIntent, which broadcasts it only while the binding is active, and only if no registered
 * custom handler claims it first. onServiceConnected pulls the ready state and SIP status over the
 * binder, replays busy calls into the call manager, picks an active conversation and then runs the
 * queued connection callbacks. onServiceDisconnected reports busy calls as disconnected and drops
 * the binder. expectServiceDisconnect and unexpectedServiceDisconnect carry state from a
 * disconnect to the next reconnection, where the SIP manager is either restarted or stopped
 * depending on the startup-attempt limit.
 */
package com.allaza.AGEphone.Activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.allaza.AGEphone.Activity.ApplicationStatus.ApplicationStatus;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallbackHandlerCollection;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NotInitializedException;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Service.LegacyCallHandler;
import com.allaza.AGEphone.Service.ServiceBinderInterface;
import com.allaza.AGEphone.Service.SipManagerRestartCommandQueue;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays three roles: it is the ServiceConnection that receives the binding callbacks, the object
 * published through GlobalClassAccess as the service connector, and an InitializationManager
 * element that depends on the user interface.
 */
public class ServiceConnector implements ServiceConnection, GlobalClassAccess.ServiceConnectorInterface, InitializationManager.InitializationElement {
    private final static String LOG_TAG = "ServiceConnector";

    /**
     * -1 means no call; dispose restores this value.
     */
    protected int callId = -1;
    protected String callNumber = "";
    protected boolean isStarted = false;
    /**
     * True only between onServiceConnected and onServiceDisconnected. It decides whether
     * sendIntent broadcasts or refuses, and whether addServiceConnectedCallback runs a callback at
     * once or queues it.
     */
    protected boolean bindingIsActive = false;
    protected Context context = null;
    /**
     * Proxy built from the IBinder in onServiceConnected and set to null again in
     * onServiceDisconnected. It serves the synchronous queries: ready state, SIP status, park data
     * and ringtone state.
     */
    protected ServiceBinderInterface serviceBinderInterface = null;
    /**
     * Starts as an empty ComponentName and falls back to one when startService returns null, so
     * getServiceComponentName never returns null.
     */
    private ComponentName serviceComponentName = new ComponentName("", "");
    /**
     * Callbacks registered while no binding is active. informServiceConnectedCallbacks runs them
     * in insertion order and then empties the list.
     */
    private List<ServiceConnectedCallback> serviceConnectedCallbacks = new LinkedList<ServiceConnectedCallback>();
    /**
     * Set by dispose before unbinding, so that a disconnect arriving during teardown is not
     * treated as a service failure. Otherwise onServiceDisconnected would raise
     * unexpectedServiceDisconnect and trigger restart handling.
     */
    private boolean expectServiceDisconnect = false;
    /**
     * Seeded from LegacyCallHandler at construction; after that only setRealCallIsActive changes
     * it.
     */
    protected boolean realCallIsActive = false;
    /**
     * Written only through the package-private updateServiceSessionId.
     */
    protected int serviceSessionId = 0;
    /**
     * Raised by onServiceDisconnected when the disconnect was not expected, and consumed by the
     * next onServiceConnected. That reconnection resets it and sends either a stop or a restart
     * command to the SIP manager.
     */
    private boolean unexpectedServiceDisconnect = false;
    /**
     * Handlers that sendIntent consults before each broadcast. When informListeners reports true,
     * the intent is logged as stopped and is not broadcast.
     */
    protected CallbackHandlerCollection.CustomIntentHandlerCollection<CustomActivityCommandHandler, ActivityCommandIntent> customIntentHandlerCollection;

    /**
     * The steps run in a fixed order: clear the startup attempts, start the service, bind to it,
     * create the handler collection, and only then register with InitializationManager. Binding
     * completes asynchronously, so bindingIsActive is still false when the constructor returns.
     * Commands sent before onServiceConnected arrives are refused by sendIntent and return false.
     * Queue work through addServiceConnectedCallback instead.
     */
    public ServiceConnector(Context context) {
        super();
        this.context = context;

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] Clearing Startup Attempts...");
        // Both service callbacks compare the startup-attempt count against its limit. Clearing it
        // here gives each new connector a fresh budget before any restart decision is made.
        SipService.clearStartupAttempts(context);

        ComponentName comp = new ComponentName(context.getPackageName(),
                ApplicationBase.getServiceClassName());
        // Starting the service, and not only binding to it, keeps it running independently of this
        // binding. Android's startService returns null when no matching service exists; that case
        // is replaced by the empty component name.
        serviceComponentName = context.startService(new Intent().setComponent(comp));
        if (serviceComponentName == null) {
            serviceComponentName = new ComponentName("", "");
        }
        ManagedLog.dTagged(LOG_TAG, "LIFECYCLE", "startService : " + serviceComponentName);

        // BIND_AUTO_CREATE creates the service if needed. The result is only logged: when it is
        // false, the system could not bind, no connection callbacks will arrive, and
        // bindingIsActive stays false.
        boolean bindResult = this.context.bindService(new Intent().setComponent(comp),
                this,
                Context.BIND_AUTO_CREATE);
        ManagedLog.dTagged(LOG_TAG, "LIFECYCLE", "bindResult : " + String.valueOf(bindResult));

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] ServiceConnector()");

        // Tells the generic collection how to deliver one intent to one handler. It returns the
        // handler's own verdict, where true means the intent was claimed.
        customIntentHandlerCollection = new CallbackHandlerCollection.CustomIntentHandlerCollection<CustomActivityCommandHandler, ActivityCommandIntent>(new CallbackHandlerCollection.CustomIntentHandlerCollectionUser<CustomActivityCommandHandler, ActivityCommandIntent>() {
            @Override
            public boolean informListener(CustomActivityCommandHandler listener, ActivityCommandIntent event) {
                return listener.handleActivityCommand(event);
            }
        });

        // Called last, so that the element is reported as initialized only after the handler
        // collection exists and the bind request has been issued.
        InitializationManager.elementHasBeenInitialized(this);

        expectServiceDisconnect = false;
        // Captures whether a legacy call is already running when the connector is created.
        realCallIsActive = LegacyCallHandler.isLegacyCallActive();
    }

    public void setRealCallIsActive(boolean realCallIsActive) {
        this.realCallIsActive = realCallIsActive;
    }

    /**
     * indicate if a real call is active
     *
     * @return true if active
     */
    public boolean getRealCallIsActive() {
        return this.realCallIsActive;
    }

    /**
     * get the name of the running AGEphone service
     *
     * @return the ComponentName of the AGEphone service
     */
    public ComponentName getServiceComponentName() {
        return this.serviceComponentName;
    }

    /**
     * Package-private; it only stores and logs the id and sends nothing to the service.
     */
    void updateServiceSessionId(int serviceSessionId) {
        this.serviceSessionId = serviceSessionId;
        ManagedLog.iTagged(LOG_TAG, "MESSAGING", "updated service session id : %d", serviceSessionId);
    }

    @Override
    public void onGlobalAccessActivation() {
        // dummy method for inheritance
    }

    /**
     * Deactivation from the global registry always tears the connector down.
     */
    @Override
    public void onGlobalAccessDeactivation() {
        dispose();
    }

    /**
     * The flag is set before unbind on purpose, so a disconnect seen during teardown takes the
     * expected path. context is cleared only after unbind, because unbind needs it; a second
     * dispose therefore logs the missing context instead of unbinding again. Leftover custom
     * handlers are warned about and removed, unexpectedServiceDisconnect is reset so a stale
     * failure does not trigger a restart, and the element is reported as disposed last.
     */
    public void dispose() {
        expectServiceDisconnect = true;
        unbind();
        context = null;
        isStarted = false;
        callId = -1;
        callNumber = "";
        resetCustomIntentHandlers();
        unexpectedServiceDisconnect = false;
        InitializationManager.elementHasBeenDisposed(this);
    }

    /**
     * Tolerates repeated calls. With no context it only logs. Any exception from unbindService,
     * such as Android's error for a connection that is not registered, is printed and swallowed
     * rather than propagated.
     */
    public void unbind() {
        if (context == null) {
            ManagedLog.e(LOG_TAG, "unbind() No Context!");
        } else {
            try {
                context.unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when the binding is established. The order matters: mark the binding active, read the
     * service state, refresh the dependent managers, replay calls, activate a conversation, run
     * the queued callbacks, and finally handle a pending unexpected disconnect. Because
     * bindingIsActive is set first, every command sent from within these steps is actually
     * broadcast.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service connected: %s", name);
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onServiceConnected() name = " + name);

        this.bindingIsActive = true;
        // Standard AIDL step that wraps the raw IBinder in the typed interface used for all
        // synchronous queries below.
        this.serviceBinderInterface = ServiceBinderInterface.Stub.asInterface(service);

        GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
        SipStatus activitySipStatus = null;
        ApplicationStatus applicationStatus = null;

        // When the main activity is not valid, both status objects stay null. The SIP status
        // update, the application status reload and the call replay are then skipped, while the
        // rest of the connection handling still runs.
        if (mainActivity.isValid()) {
            activitySipStatus = mainActivity.getActivitySipStatus();
            if (activitySipStatus == null) {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.MAIN_ACTIVITY_UNAVAILABLE_ON_SERVICE_CONNECTED_EVENT, ErrorManager.ErrorEventType.ERROR, LOG_TAG, "activitySipStatus not available on service connected event");
            }

            applicationStatus = mainActivity.getActivityApplicationStatus();
            if (applicationStatus == null) {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.MAIN_ACTIVITY_UNAVAILABLE_ON_SERVICE_CONNECTED_EVENT, ErrorManager.ErrorEventType.ERROR, LOG_TAG, "applicationStatus not available on service connected event");
            }
        } else {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.MAIN_ACTIVITY_UNAVAILABLE_ON_SERVICE_CONNECTED_EVENT, ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Main activity not available on service connected event");
        }

        try {
            // The account manager's current state is read before the service's value is applied,
            // so it can be compared with that value.
            final SipServiceState.ReadyState oldReadyState = GlobalClassAccess.getAccountManager().getReadyState();

            final SipServiceState.ReadyState initialReadyState;
            // A RemoteException from this call or from getSipStatus aborts the whole method after
            // closing the interaction. In that case no callbacks run and a pending
            // unexpectedServiceDisconnect stays set for a later connection.
            initialReadyState = this.serviceBinderInterface.getReadyState();
            // Update sipstatus
            if (activitySipStatus != null) {
                activitySipStatus.update(this.serviceBinderInterface.getSipStatus());
            }

            // Applies the service's ready state to the account manager. The TRYING check further
            // down reads this value back.
            GlobalClassAccess.getAccountManager().updateReadyState(initialReadyState);

            if (oldReadyState != initialReadyState) {
                GlobalClassAccess.getAccountManager().updateReadyState(initialReadyState);
            }
        } catch (RemoteException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
            return;
        }

        // Reloaded only after the SIP status has been refreshed from the service.
        if (applicationStatus != null) {
            applicationStatus.reload();
        }

        // The park manager reads its data straight from the binder. When it is not reachable, its
        // refresh is skipped with a debug log.
        ParkManager realParkManager = GlobalClassAccess.getParkManager().getParkManager();
        if (realParkManager != null) {
            realParkManager.updateFromService(serviceBinderInterface);
        } else {
            ManagedLog.d(LOG_TAG, "ParkManager is currently not accessible");
        }

        // Call states may have changed while the activity was unbound, so the screen lock is
        // re-evaluated.
        ScreenlockManager.handleCallStateChanged();

        // Restart-causing settings buttons are unlocked unless the service is still TRYING. A
        // missing settings view is reported as a BUG, and nothing is unlocked in that case.
        if (GlobalClassAccess.getAccountManager().getReadyState() != SipServiceState.ReadyState.TRYING) {
            SettingsBaseView settingsBaseView = UserInterface.getSettingsView().getSettingsBaseView();
            if (settingsBaseView == null) {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings base view");
            } else {
                settingsBaseView.unlockButtonsThatCauseLibraryRestart();
            }
        }

        // Chooses the call whose conversation becomes active. A talking call overrides the current
        // choice; otherwise the first busy call seen is kept. Example: busy calls A (held), B
        // (talking), C (ringing): A gives 5, then B overrides it, and C is ignored, so B wins.
        // With no talking call, A is chosen. With no busy call the value stays -1 and no
        // conversation is activated.
        int activeCallId = -1;
        final GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();

        // Update call handling
        if (activitySipStatus != null) {
            int callId;
            // Only busy calls are replayed. Each one is reported to the call manager as incoming
            // or outgoing by its direction, then as established if it is talking, and as held if
            // it is on local hold.
            for (final CallDataProvider callData : activitySipStatus.getCallStatus().getData()) {
                callId = callData.getCallId();
                if (callData.isBusy()) {
                    if (callData.getCallDirection() == CallDataProvider.CallDirection.INCOMING) {
                        callManager.onCallIncoming(callId, false);
                    } else {
                        callManager.onCallOutgoingPlaced(callId, false);
                    }

                    if (callData.isTalking()) {
                        callManager.onCallEstablished(callId);

                        // set the active call id to this call
                        activeCallId = callId;
                    }

                    // Replays local hold, so that the call manager's view matches the service's
                    // view after reconnection.
                    if (callData.isLocalHold()) {
                        callManager.onCallHold(callId, true);
                    }

                    // Keeps the first busy call as a fallback choice. A later talking call still
                    // replaces it in the branch above.
                    if (activeCallId == -1) {
                        activeCallId = callId;
                    }
                }
            }
        }

        // Activates the conversation only when the conversation manager knows one for the chosen
        // call.
        if (activeCallId != -1) {
            final ConversationData conversationData = GlobalClassAccess.getConversationManager().getConversationDataByCallId(activeCallId);
            if (conversationData != null) {
                GlobalClassAccess.getConversationManager().setActivateConversation(conversationData.getConversationId(), false);
            }
        }

        // Queued callbacks run only after all state has been synchronised, so they see the
        // refreshed ready state and calls.
        informServiceConnectedCallbacks();

        // Handles a reconnection that follows a disconnect not caused by dispose. The flag is
        // consumed here. If the startup attempts exceeded their limit, the SIP manager is stopped;
        // otherwise it is restarted with REASON_NOT_SPECIFIED. Both commands are broadcast,
        // because the binding is active at this point.
        if (unexpectedServiceDisconnect) {
            unexpectedServiceDisconnect = false;
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] onServiceConnected() Unexpected service disconnect.");
            if (SipService.didStartupAttemptsExceedLimit(context)) {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] onServiceConnected() Startup Attempts exeeded limit, will stop SipManager...");
                sendSipManagerCommandStop();
            } else {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] onServiceConnected() Startup Attempts did NOT exeed limit, will restart SipManager...");
                sendSipManagerCommandRestart();
            }
        }

        // Paired with the entry at the top. The RemoteException path makes its own exit call
        // before returning.
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
    }

    /**
     * Android calls this when the connection to the service is lost, typically because its process
     * died, and not for an ordinary unbind. Busy calls are reported as disconnected because the
     * service can no longer report their end. The ready state drops to NOT_READY and the binder is
     * released.
     */
    public void onServiceDisconnected(ComponentName name) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Service disconnected: %s", name);

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onServiceDisconnected() name = " + name);

        // Report all busy calls as disconnected
        SipStatus activitySipStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus();
        // Unlike onServiceConnected, this does not check that the main activity is valid; a null
        // SIP status skips the call cleanup.
        if (activitySipStatus != null) {
            for (final CallData callData : activitySipStatus.getCallStatus().getData()) {
                if (callData.isBusy()) {
                    GlobalClassAccess.getCallManager().onCallDisconnected(callData.getCallId());
                }
            }
        }

        // Update ReadyState
        GlobalClassAccess.getAccountManager().updateReadyState(SipServiceState.ReadyState.NOT_READY);

        // From here on, sendIntent refuses commands and addServiceConnectedCallback queues
        // callbacks until the next connection.
        this.bindingIsActive = false;
        this.serviceBinderInterface = null;

        // For a disconnect not announced by dispose, the flag is raised so that the next
        // onServiceConnected restarts or stops the SIP manager. Three notifications are cancelled
        // by id, and the main activity is told that the library restarted.
        if (!expectServiceDisconnect) {
            unexpectedServiceDisconnect = true;
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] Unexpected service disconnect");
            NotificationManager androidNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            androidNotificationManager.cancel(3);
            androidNotificationManager.cancel(1);
            androidNotificationManager.cancel(2);
            // The same limit check runs again in onServiceConnected. If the limit is still
            // exceeded there, the stop command is sent again rather than a restart.
            if (SipService.didStartupAttemptsExceedLimit(context)) {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [STARTUP_ATTEMPTS] onServiceDisconnected() Startup Attempts exeeded limit, will stop SipManager...");
                sendSipManagerCommandStop();
            }

            GlobalClassAccess.getMainActivity().handleLibraryRestarted();
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
    }

    /**
     * Send an intent to the service if the binding is active.
     **/
    private boolean sendIntent(ActivityCommandIntent intentToSend) throws NotInitializedException {
        // There are three outcomes. An inactive binding gives false, a logged stack trace and a
        // message to the user. A custom handler claiming the intent gives false and a warning.
        // Otherwise the intent is broadcast through the context and the method returns true. The
        // callers below do not declare NotInitializedException, so it must be unchecked and passes
        // straight through them.
        boolean result = false;

        if (bindingIsActive) {
            // Handlers get the first look at every intent. For example, a handler that returns
            // true for COMMAND_SIP_MANAGER_CALL_DIAL keeps that dial from ever reaching the
            // service.
            if (customIntentHandlerCollection.informListeners(intentToSend)) {
                String actionString = "";
                if (intentToSend.getAction() != null) {
                    actionString = "(" + intentToSend.getAction() + ")";
                }
                ManagedLog.w(LOG_TAG, "Intent %s distribution was stopped by custom activity command handler", actionString);
            } else {
                this.context.sendBroadcast(intentToSend);
                result = true;
            }
        } else {
            // A fresh Throwable is used only to capture the caller's stack in the log, so the code
            // that sent too early can be found.
            ManagedLog.wTagged(LOG_TAG, "SERVICE_CONNECTION LIFECYCLE", Log.getStackTraceString(new Throwable("sendIntent() binding is inactive")));
            UserInterface.messageToUser("ServiceConnector: Cannot send intent because binding is inactive : " + intentToSend.getAction());
        }

        return result;
    }

    /**
     * Restarts the manager for wave recording without setting overrides or a reference.
     */
    public boolean sendSipManagerCommandRestartForWaveRecording() {
        return sendSipManagerCommandRestartForWaveRecording(null, null, null);
    }

    /**
     * Always tagged with the WAVE_RECORDING reason. Override maps are added only when non-null,
     * whereas the reference identifier is put even when it is null.
     */
    public boolean sendSipManagerCommandRestartForWaveRecording(HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides, HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides, String referenceIdentifier) {
        ManagedLog.iTagged(LOG_TAG, "CALL_INTENT", "sendSipManagerCommandRestartForWaveRecording()");

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
        // The restart, stop, sound, hold, DTMF, reject, ignore, custom-response, hangup and
        // transfer commands all set this flag. Accept, dial, the connect-to commands, redirect,
        // blind transfer, ZRTP, conference, park and auto-answer do not.
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("containsInitializationData", true);
        intent.putExtra("restartReason", SipManagerRestartCommandQueue.RestartReason.WAVE_RECORDING.name());
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        if (restartGlobalSettingOverrides != null) {
            intent.putExtra("globalSettingOverrides",
                    restartGlobalSettingOverrides);
        }
        if (restartProfileSettingOverrides != null) {
            intent.putExtra("profileSettingOverrides",
                    restartProfileSettingOverrides);
        }
        return sendIntent(intent);
    }

    @Override
    public boolean sendSipManagerCommandRestart() {
        return sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED);
    }

    /**
     * The reason travels as its enum name(), so restartReason must not be null.
     */
    public boolean sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason restartReason) {
        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("containsInitializationData", true);
        intent.putExtra("restartReason", restartReason.name());

        return sendIntent(intent);
    }

    /**
     * The reason is derived from the maps. Either map being non-null gives SETTINGS_CHANGED, even
     * when that map is empty. Both null gives REASON_NOT_SPECIFIED. Example: (globalMap, null)
     * gives SETTINGS_CHANGED and adds only "globalSettingOverrides".
     */
    public boolean sendSipManagerCommandRestart(HashMap<SettingPaths.GlobalSettingPath, Object> restartGlobalSettingOverrides, HashMap<SettingPaths.ProfileSettingPath, Object> restartProfileSettingOverrides) {
        ManagedLog.iTagged(LOG_TAG, "CALL_INTENT", "sendSipManagerCommandRestart()");

        final SipManagerRestartCommandQueue.RestartReason restartReason;
        if (restartGlobalSettingOverrides != null || restartProfileSettingOverrides != null) {
            restartReason = SipManagerRestartCommandQueue.RestartReason.SETTINGS_CHANGED;
        } else {
            restartReason = SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED;
        }

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("containsInitializationData", true);
        intent.putExtra("restartReason", restartReason.name());
        if (restartGlobalSettingOverrides != null) {
            intent.putExtra("globalSettingOverrides",
                    restartGlobalSettingOverrides);
        }
        if (restartProfileSettingOverrides != null) {
            intent.putExtra("profileSettingOverrides",
                    restartProfileSettingOverrides);
        }
        return sendIntent(intent);
    }

    /**
     * Stops with an empty reference identifier.
     */
    public boolean sendSipManagerCommandStop() {
        return sendSipManagerCommandStop("");
    }

    /**
     * Unlike restart, stop carries no "containsInitializationData" extra.
     */
    public boolean sendSipManagerCommandStop(String referenceIdentifier) {
        ManagedLog.iTagged(LOG_TAG, "CALL_INTENT", "sendSipManagerCommandStop()");

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_STOP);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);

        return sendIntent(intent);
    }

    public boolean sendSipManagerCommandCallDial(final String calledAddress, final String customData) {
        return sendSipManagerCommandCallDial(calledAddress, customData, "");
    }

    /**
     * The log shows customData and referenceIdentifier in parentheses only when they are
     * non-empty. Example: "123", "x", "" logs "Calling 123(x)". Both extras are put into the
     * intent regardless, even when null or empty.
     */
    public boolean sendSipManagerCommandCallDial(final String calledAddress, final String customData, final String referenceIdentifier) {
        ManagedLog.iTagged(LOG_TAG,
                "CALL_INTENT",
                "sendSipManagerCommandCall() Calling %s%s%s",
                calledAddress,
                TextUtils.isEmpty(customData) ? "" : "(" + customData + ")",
                TextUtils.isEmpty(referenceIdentifier) ? "" : "(" + referenceIdentifier + ")");

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_DIAL);
        intent.putExtra("calledAddress", calledAddress);
        intent.putExtra("customData",
                customData);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);

        return sendIntent(intent);
    }

    /**
     * Both volumes are sent as floats, exactly as given.
     */
    public boolean sendSipManagerCommandSoundSetAndApplyVolume(float volumeMicrophone, float volumeSpeaker) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundSetAndApplyVolume(%f, %f)", volumeMicrophone, volumeSpeaker);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_AND_APPLY_VOLUME);
        intent.putExtra("volumeMicrophone", volumeMicrophone);
        intent.putExtra("volumeSpeaker", volumeSpeaker);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        return sendIntent(intent);
    }

    /**
     * Starts recording without a reference; the extra is then omitted entirely.
     */
    public boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName) {
        return sendSipManagerCommandSoundStartRecordingWaveFile(fileName, null);
    }

    /**
     * The sound commands add "referenceIdentifier" only when it is non-null, and their short
     * overloads pass null. The call commands instead default to "" and always add the extra.
     */
    public boolean sendSipManagerCommandSoundStartRecordingWaveFile(String fileName, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStartRecordingWaveFile() filename: %s, referenceIdentifier: %s", fileName, String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_RECORDING_WAVE_FILE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("fileName", fileName);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * Stops recording without a reference identifier.
     */
    public boolean sendSipManagerCommandSoundStopRecordingWaveFile() {
        return sendSipManagerCommandSoundStopRecordingWaveFile(null);
    }

    public boolean sendSipManagerCommandSoundStopRecordingWaveFile(String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStopRecordingWaveFile() referenceIdentifier: %s", String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_RECORDING_WAVE_FILE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * Starts wave playback without a reference identifier.
     */
    public boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName) {
        return sendSipManagerCommandSoundStartPlayingWaveFile(fileName, null);
    }

    public boolean sendSipManagerCommandSoundStartPlayingWaveFile(String fileName, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStartPlayingWaveFile() filename: %s, referenceIdentifier: %s", fileName, String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_WAVE_FILE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("fileName", fileName);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * Stops wave playback without a reference identifier.
     */
    public boolean sendSipManagerCommandSoundStopPlayingWaveFile() {
        return sendSipManagerCommandSoundStopPlayingWaveFile(null);
    }

    public boolean sendSipManagerCommandSoundStopPlayingWaveFile(String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStopPlayingWaveFile() referenceIdentifier: %s", String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_WAVE_FILE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * Starts the ringtone without a reference identifier.
     */
    public boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName) {
        return sendSipManagerCommandSoundStartPlayingRingtone(fileName, null);
    }

    public boolean sendSipManagerCommandSoundStartPlayingRingtone(String fileName, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStartPlayingRingtone() filename: %s, referenceIdentifier: %s", fileName, String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_START_PLAYING_RINGTONE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        intent.putExtra("fileName", fileName);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * Stops the ringtone without a reference identifier.
     */
    public boolean sendSipManagerCommandSoundStopPlayingRingtone() {
        return sendSipManagerCommandSoundStopPlayingRingtone(null);
    }

    public boolean sendSipManagerCommandSoundStopPlayingRingtone(String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundStopPlayingRingtone() referenceIdentifier: %s", String.valueOf(referenceIdentifier));

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_STOP_PLAYING_RINGTONE);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        if (referenceIdentifier != null) {
            intent.putExtra("referenceIdentifier", referenceIdentifier);
        }

        return sendIntent(intent);
    }

    /**
     * The route travels as its toInt() value rather than as the enum, so speakerRoute must not be
     * null.
     */
    public boolean sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(SipTypes.SpeakerRoute speakerRoute) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(" + speakerRoute + ")");

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_USER_PREFERRED_SPEAKER_ROUTE);
        intent.putExtra("speakerRoute", speakerRoute.toInt());
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        return sendIntent(intent);
    }

    /**
     * Names the call whose audio the service should use.
     */
    public boolean sendSipManagerCommandSoundSetActiveCallForSound(int callId) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSoundSetActiveCallForSound(%d)", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_SOUND_SET_ACTIVE_CALL_FOR_SOUND);
        intent.putExtra("callId", callId);
        intent.putExtra("distributeIntentIfLibraryIsOffline", true);
        return sendIntent(intent);
    }

    /**
     * Holds one call with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallHold(int callId) {
        return sendSipManagerCommandCallHold(callId, "");
    }

    public boolean sendSipManagerCommandCallHold(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallHold() Putting call id %d on hold", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Resumes one call with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallUnhold(int callId) {
        return sendSipManagerCommandCallUnhold(callId, "");
    }

    public boolean sendSipManagerCommandCallUnhold(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallUnhold() Resuming call id %d from hold", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_UNHOLD);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Holds every call with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallHoldAll() {
        return sendSipManagerCommandCallHoldAll("");
    }

    /**
     * Implemented as hold-all-except with SipTypes.HOLD_ALL_ID as the excepted id, so both
     * variants share one command type.
     */
    public boolean sendSipManagerCommandCallHoldAll(String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallHoldAllExcept() Putting all calls on hold");
        return sendSipManagerCommandCallHoldAllExcept(SipTypes.HOLD_ALL_ID, referenceIdentifier);
    }

    public boolean sendSipManagerCommandCallHoldAllExcept(int callId) {
        return sendSipManagerCommandCallHoldAllExcept(callId, "");
    }

    /**
     * callId is the call left unheld; every other call is put on hold.
     */
    public boolean sendSipManagerCommandCallHoldAllExcept(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallHoldAllExcept() Putting all calls on hold except call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Sends DTMF digits with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallSendDtmf(int callId, String digits) {
        return sendSipManagerCommandCallSendDtmf(callId, digits, "");
    }

    /**
     * The digits string is forwarded unchanged.
     */
    public boolean sendSipManagerCommandCallSendDtmf(int callId, String digits, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandSendDtmf() Sending DTMF (%s) in call with id %d", digits, callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_SEND_DTMF);
        intent.putExtra("callId", callId);
        intent.putExtra("digits", digits);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Accepts the call with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect) {
        return sendSipManagerCommandCallAcceptWithResponseCodeOk(callId, holdOnConnect, "");
    }

    /**
     * holdOnConnect is passed through to the service.
     */
    public boolean sendSipManagerCommandCallAcceptWithResponseCodeOk(int callId, boolean holdOnConnect, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandAcceptCallWithResponseCodeOk() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ACCEPT_WITH_RESPONSE_CODE_OK);
        intent.putExtra("callId", callId);
        intent.putExtra("holdOnConnect", holdOnConnect);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Rejects as busy with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId) {
        return sendSipManagerCommandCallRejectWithResponseCodeBusy(callId, "");
    }

    public boolean sendSipManagerCommandCallRejectWithResponseCodeBusy(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandRejectCallWithResponseCodeBusy() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_BUSY);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Rejects with decline and an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId) {
        return sendSipManagerCommandCallRejectWithResponseCodeDecline(callId, "");
    }

    public boolean sendSipManagerCommandCallRejectWithResponseCodeDecline(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandRejectCallWithResponseCodeDecline() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REJECT_WITH_RESPONSE_CODE_DECLINE);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Ignores the call with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallIgnore(int callId) {
        return sendSipManagerCommandCallIgnore(callId, "");
    }

    public boolean sendSipManagerCommandCallIgnore(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallIgnore() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_IGNORE);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Answers with a custom code and an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode) {
        return sendSipManagerCommandCallAnswerWithResponseCodeCustom(callId, responseCode, "");
    }

    /**
     * responseCode is forwarded without any range check.
     */
    public boolean sendSipManagerCommandCallAnswerWithResponseCodeCustom(int callId, int responseCode, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandAnswerCallWithCustomResponseCode() Sending response code %d to call id %d", responseCode, callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_WITH_RESPONSE_CODE_CUSTOM);
        intent.putExtra("callId", callId);
        intent.putExtra("responseCode", responseCode);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Connects to the answering machine with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId) {
        return sendSipManagerCommandCallConnectToAnsweringMachine(callId, "");
    }

    public boolean sendSipManagerCommandCallConnectToAnsweringMachine(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallConnectToAnsweringMachine() Connecting call %d to answering machine", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANSWERING_MACHINE);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier", referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Connects to the announcement with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallConnectToAnnounce(int callId) {
        return sendSipManagerCommandCallConnectToAnnounce(callId, "");
    }

    public boolean sendSipManagerCommandCallConnectToAnnounce(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallConnectToAnnounce() Connecting call %d to announce before hangup", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_ANNOUNCE);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier", referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Connects to the operator with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallConnectToOperator(int callId) {
        return sendSipManagerCommandCallConnectToOperator(callId, "");
    }

    public boolean sendSipManagerCommandCallConnectToOperator(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallConnectToOperator() Connecting call %d to operator", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_OPERATOR);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier", referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Connects to a script with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallConnectToScript(int callId, String scriptId) {
        return sendSipManagerCommandCallConnectToScript(callId, scriptId, "");
    }

    /**
     * scriptId is forwarded as a string extra next to the call id.
     */
    public boolean sendSipManagerCommandCallConnectToScript(int callId, String scriptId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallConnectToScript() Connecting call %d to script %s", callId, scriptId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_CONNECT_TO_SCRIPT);
        intent.putExtra("callId", callId);
        intent.putExtra("scriptId", scriptId);
        intent.putExtra("referenceIdentifier", referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Hangs up with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallHangup(int callId) {
        return sendSipManagerCommandCallHangup(callId, "");
    }

    public boolean sendSipManagerCommandCallHangup(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandHangUp()Hanging up call with id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HANGUP);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Carries both the call id and the target address. There is no short overload, so callers
     * always supply a reference identifier.
     */
    public boolean sendSipManagerCommandCallRedirect(int callId, String calledAddress, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandHangUp()Hanging up call with id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_REDIRECT);
        intent.putExtra("callId", callId);
        intent.putExtra("calledAddress", calledAddress);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Transfers with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId) {
        return sendSipManagerCommandCallTransfer(sourceCallId, targetCallId, "");
    }

    /**
     * Uses the keys "callIdSource" and "callIdTarget" instead of "callId", because two calls are
     * involved.
     */
    public boolean sendSipManagerCommandCallTransfer(int sourceCallId, int targetCallId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallTransfer() Transferring call id %d to call id %d", sourceCallId, targetCallId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_TRANSFER);
        intent.putExtra("callIdSource", sourceCallId);
        intent.putExtra("callIdTarget", targetCallId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        intent.putExtra("distributeIntentIfLibraryIsOffline",
                true);
        return sendIntent(intent);
    }

    /**
     * Blind-transfers with an empty reference identifier.
     */
    public boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String calledAddress) {
        return sendSipManagerCommandCallBlindTransfer(sourceCallId, calledAddress, "");
    }

    /**
     * The target is an address rather than a second call id; it shares the "calledAddress" key
     * with dial.
     */
    public boolean sendSipManagerCommandCallBlindTransfer(int sourceCallId, String calledAddress, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandCallTransfer() Transferring call id %d to number %s", sourceCallId, calledAddress);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_BLIND_TRANSFER);
        intent.putExtra("callIdSource", sourceCallId);
        intent.putExtra("calledAddress", calledAddress);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Verifies the ZRTP endpoint with an empty reference identifier.
     */
    public boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId) {
        return sendSipManagerCommandZrtpVerifyRemoteEndpoint(callId, "");
    }

    public boolean sendSipManagerCommandZrtpVerifyRemoteEndpoint(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandZrtpVerifyRemoteEndpoint() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_VERIFY_REMOTE_ENDPOINT);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Unverifies the ZRTP endpoint with an empty reference identifier.
     */
    public boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId) {
        return sendSipManagerCommandZrtpUnverifyRemoteEndpoint(callId, "");
    }

    public boolean sendSipManagerCommandZrtpUnverifyRemoteEndpoint(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandZrtpUnverifyRemoteEndpoint() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNVERIFY_REMOTE_ENDPOINT);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Enrolls to the PBX with an empty reference identifier.
     */
    public boolean sendSipManagerCommandZrtpEnrollToPbx(int callId) {
        return sendSipManagerCommandZrtpEnrollToPbx(callId, "");
    }

    public boolean sendSipManagerCommandZrtpEnrollToPbx(int callId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandZrtpEnrollToPbx() call id %d", callId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_ENROLL_TO_PBX);
        intent.putExtra("callId", callId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Unenrolls with an empty reference identifier.
     */
    public boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId) {
        return sendSipManagerCommandZrtpUnenrollFromPbx(pbxId, "");
    }

    /**
     * Keyed by the enrolled PBX id under "zrtpEnrolledPbxId", not by a call id.
     */
    public boolean sendSipManagerCommandZrtpUnenrollFromPbx(int pbxId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandZrtpUnenrollFromPbx() PBX id %d", pbxId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_UNENROLL_FROM_PBX);
        intent.putExtra("zrtpEnrolledPbxId", pbxId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Requests the enrolled PBX list with an empty reference identifier.
     */
    public boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs() {
        return sendSipManagerCommandZrtpGetlistofEnrolledPbxs("");
    }

    /**
     * Carries only the reference identifier. The returned boolean reports whether the broadcast
     * went out, not the list itself.
     */
    public boolean sendSipManagerCommandZrtpGetlistofEnrolledPbxs(String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandZrtpGetlistofEnrolledPbxs()");

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_ZRTP_GET_LIST_OF_ENROLLED_PBXS);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Starts conference recording with an empty reference identifier.
     */
    public boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId) {
        return sendSipManagerCommandConferenceRecordingStart(conferenceId, "");
    }

    public boolean sendSipManagerCommandConferenceRecordingStart(int conferenceId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandConferenceRecordingStart() conference id %d", conferenceId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_START);
        intent.putExtra("conferenceId", conferenceId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Pauses conference recording with an empty reference identifier.
     */
    public boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId) {
        return sendSipManagerCommandConferenceRecordingPause(conferenceId, "");
    }

    public boolean sendSipManagerCommandConferenceRecordingPause(int conferenceId, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandConferenceRecordingPause() conference id %d", conferenceId);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CONFERENCE_RECORDING_PAUSE);
        intent.putExtra("conferenceId", conferenceId);
        intent.putExtra("referenceIdentifier",
                referenceIdentifier);
        return sendIntent(intent);
    }

    /**
     * Each shorter overload fills the next missing trailing argument with "". Example: park(5)
     * becomes park(5, "", "", "").
     */
    public boolean sendSipManagerCommandParkSlotPark(int callId) {
        return sendSipManagerCommandParkSlotPark(callId, "");
    }

    public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier) {
        return sendSipManagerCommandParkSlotPark(callId, slotIdentifier, "");
    }

    public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber) {
        return sendSipManagerCommandParkSlotPark(callId, slotIdentifier, parkSpecialNumber, "");
    }

    /**
     * The slot and the special number travel as "parkSlotId" and "parkParkSpecialNumber".
     */
    public boolean sendSipManagerCommandParkSlotPark(int callId, String slotIdentifier, String parkSpecialNumber, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandParkSlotPark() call id: %d, slotIdentifier: %s, referenceIdentifier: %s", callId, slotIdentifier, referenceIdentifier);

        final ActivityCommandIntent serviceParkIntent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_PARK);
        serviceParkIntent.putExtra("callId", callId);
        serviceParkIntent.putExtra("parkSlotId", slotIdentifier);
        serviceParkIntent.putExtra("parkParkSpecialNumber", parkSpecialNumber);
        serviceParkIntent.putExtra("referenceIdentifier", referenceIdentifier);
        return sendIntent(serviceParkIntent);
    }

    /**
     * Unparks with an empty reference identifier.
     */
    public boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber) {
        return sendSipManagerCommandParkSlotUnpark(slotIdentifier, unparkSpecialNumber, "");
    }

    /**
     * Mirrors park, with "parkUnparkSpecialNumber" in place of the park number.
     */
    public boolean sendSipManagerCommandParkSlotUnpark(String slotIdentifier, String unparkSpecialNumber, String referenceIdentifier) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandParkSlotUnpark() slotIdentifier: %s, unparkSpecialNumber: %s, referenceIdentifier: %s", slotIdentifier, unparkSpecialNumber, referenceIdentifier);

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_PARK_SLOT_UNPARK);
        intent.putExtra("parkSlotId", slotIdentifier);
        intent.putExtra("parkUnparkSpecialNumber", unparkSpecialNumber);
        intent.putExtra("referenceIdentifier", referenceIdentifier);

        return sendIntent(intent);
    }

    /**
     * Sends the mode as its enum name under "autoAnswerModeReadyModeStatus". The result of
     * sendIntent is not returned to the caller.
     */
    public void sendSipManagerCommandAutoAnswerMode(String deelxRegularExpression, SipTypes.AutoAnswerMode autoAnswerMode) {
        ManagedLog.i(LOG_TAG, "sendSipManagerCommandAutoAnswermode() autoAnswerMode: %s", autoAnswerMode.name());

        final ActivityCommandIntent intent = new ActivityCommandIntent(MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_ANSWER_AUTO_ANSWER_MODE);
        intent.putExtra("autoAnswerModeReadyModeStatus", autoAnswerMode.name());
        sendIntent(intent);
    }

    @Override
    public InitializationManager.InitializationElementType getInitializationElementType() {
        return InitializationManager.InitializationElementType.SERVICE_CONNECTOR;
    }

    @Override
    public InitializationManager.InitializationElementType[] getInitializationDependencies() {
        return new InitializationManager.InitializationElementType[]{
                InitializationManager.InitializationElementType.USER_INTERFACE,
        };
    }

    @Override
    public InitializationManager.InitializationElementType[] getWorkingDependencies() {
        return new InitializationManager.InitializationElementType[]{
                InitializationManager.InitializationElementType.USER_INTERFACE,
        };
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void rollbackInitialization() {
        if (GlobalClassAccess.getServiceConnector() == this) {
            GlobalClassAccess.unsetServiceConnector();
        } else {
            dispose();
        }
    }

    /**
     * If the service is already bound, the callback runs synchronously on the caller's thread.
     * Otherwise it waits for the next onServiceConnected. Either way it runs once.
     */
    public void addServiceConnectedCallback(ServiceConnectedCallback serviceConnectedCallback) {
        if (bindingIsActive) {
            serviceConnectedCallback.handleServiceConnected();
        } else {
            serviceConnectedCallbacks.add(serviceConnectedCallback);
        }
    }

    /**
     * Callbacks run in registration order. bindingIsActive is already true here, so a callback
     * that registers another one has it run immediately rather than added to the list being
     * iterated. The list is cleared afterwards, so each queued callback runs only once.
     */
    private void informServiceConnectedCallbacks() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] informServiceConnectedCallbacks()");
        for (final ServiceConnectedCallback serviceConnectedCallback : serviceConnectedCallbacks) {
            serviceConnectedCallback.handleServiceConnected();
        }
        serviceConnectedCallbacks.clear();
    }

    /**
     * Debug builds reject a null handler with a NullPointerException; other builds pass it on to
     * the collection.
     */
    public void addCustomIntentHandler(CustomActivityCommandHandler customIntentHandler) {
        if (AGEphoneProfile.isDebug()) {
            if (customIntentHandler == null) {
                throw new NullPointerException();
            }
        }
        customIntentHandlerCollection.addListener(customIntentHandler);
    }

    /**
     * Applies the same debug-only null check as addCustomIntentHandler.
     */
    public void removeCustomIntentHandler(CustomActivityCommandHandler customIntentHandler) {
        if (AGEphoneProfile.isDebug()) {
            if (customIntentHandler == null) {
                throw new NullPointerException();
            }
        }
        customIntentHandlerCollection.removeListener(customIntentHandler);
    }

    /**
     * Does nothing for an empty collection. Otherwise it logs a warning, lists each handler's
     * toString in debug builds, and clears the collection so none outlives this connector.
     */
    private void resetCustomIntentHandlers() {
        if (!customIntentHandlerCollection.isEmpty()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still custom intent handlers registered");
            if (AGEphoneProfile.isDebug()) {
                for (CustomActivityCommandHandler handler : customIntentHandlerCollection) {
                    ManagedLog.wTagged(LOG_TAG, "LIFECYCLE", "event handler still registered : %s", handler.toString());
                }
            }
            customIntentHandlerCollection.clear();
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public boolean isServiceConnected() {
        // True between onServiceConnected and onServiceDisconnected.
        return bindingIsActive;
    }

    /**
     * Synchronous binder query. On a RemoteException it logs a warning and reports false.
     */
    public boolean isPlayingRingtone() {
        boolean result = false;

        try {
            result = serviceBinderInterface.isPlayingRingtone();
        } catch (RemoteException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "isPlayingRingtone() Failed to call for service method");
        }

        return result;
    }

    @Override
    public void handleMockFunctionData(final List<Pair<String, Object[]>> mockFunctionData) {
        for (Pair<String, Object[]> functionData : mockFunctionData) {
            final String functionName = functionData.first;
            final Object[] functionParameter = functionData.second;
            if ("addServiceConnectedCallback".equals(functionName)) {
                ServiceConnectedCallback serviceConnectedCallback = (ServiceConnectedCallback) functionParameter[0];
                addServiceConnectedCallback(serviceConnectedCallback);
            } else if ("addCustomIntentHandler".equals(functionName)) {
                CustomActivityCommandHandler customIntentHandler = (CustomActivityCommandHandler) functionParameter[0];
                addCustomIntentHandler(customIntentHandler);
            } else if ("removeCustomIntentHandler".equals(functionName)) {
                CustomActivityCommandHandler customIntentHandler = (CustomActivityCommandHandler) functionParameter[0];
                removeCustomIntentHandler(customIntentHandler);
            } else if ("isValid".equals(functionName)) {
                // Do nothing
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Unhandled mock function data (%s)", functionName);
            }
        }
    }

    /**
     * Returning true claims the intent, and sendIntent then does not broadcast it.
     */
    public interface CustomActivityCommandHandler {
        boolean handleActivityCommand(ActivityCommandIntent intent);
    }

    /**
     * Invoked once, either immediately or on the next service connection.
     */
    public interface ServiceConnectedCallback {
        public void handleServiceConnected();
    }
}
