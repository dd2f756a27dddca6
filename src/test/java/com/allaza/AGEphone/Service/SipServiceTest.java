/*
 * Robolectric tests that drive the SIP service from the client side and check both the service's
 * own status objects and the broadcasts that match the Activity receiver's filter. Before each
 * test, start() creates the service, writes an account and one park slot into the current profile,
 * wires the service's binder into the shadow application, starts the service and advances the
 * looper until the account is registered. A test then sends commands through ServiceConnector,
 * calls run() to let the callbacks arrive, and reads the recorded event intents in arrival order
 * or the service's current status. Incoming calls are simulated through ShadowNativeInterface.
 */
package com.allaza.AGEphone.Service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.ServiceConnector;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.JNI.NativeInterface;
import com.allaza.AGEphone.JNI.ShadowNativeInterface;
import com.allaza.AGEphone.JNI.SipRegistrarStandIn;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SIP service's jobs in its own process: SipService started as ServiceConnector starts it,
 * commands sent by ServiceConnector, the native SIP manager's answers arriving through
 * ServiceLibraryEventHandler and broadcast to the Activity process's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private Application app;
    private SipService service;
    /**
     * Client for the commands; its binding reaches the service instance through the binder handed
     * to the shadow application in start().
     */
    private ServiceConnector connector;
    /** The events that reach the Activity process (ActivityBroadcastReceiver's filter), in order. */
    private final List<Intent> events = new ArrayList<>();

    @BeforeClass
    public static void serviceProcess() {
        // Set once before any test runs and cleared after all of them, so code that reads this
        // property during these tests sees the service process and later test classes in the same
        // JVM do not.
        System.setProperty("agephone.process", "Service");
    }

    @AfterClass
    public static void clearProcess() {
        System.clearProperty("agephone.process");
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before the service is created, so events sent while the
        // service starts up, such as the registration result checked in the first test, are
        // recorded too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, ActivityBroadcastReceiver.createIntentFilter());
        // This one intent is used to build, bind and start the service, so the component given to
        // the shadow application for binding matches the one the connector asks for.
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), ApplicationBase.getServiceClassName()));
        service = Robolectric.buildService(SipService.class, intent).create().get();
        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection account = new ProfileSettings.ProfileSettingsUpdateCollection();
        // Account domain, user and password are written before onStartCommand so the service
        // starts with a complete account; the same user and password are added to
        // SipRegistrarStandIn so that registration can succeed.
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), SipRegistrarStandIn.DOMAIN);
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID), "alice");
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_PASSWORD), "secret");
        SipRegistrarStandIn.addAccount("alice", "secret");
        // One park slot is configured, entry 0 with number 701; parkPutsCallIntoFreeSlot parks
        // into it.
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.PARK_SLOT_COUNT), 1);
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getBasicPath(ProfileSettingPath.PARK_SLOT_LIST_ENTRY).createIndexedPath(0), "701");
        // Written synchronously, so the values are stored before the service is started below.
        settings.writeSettingRegularValuesSynchronous(account);
        // The binder that onBind returns is registered for the service's component, so a
        // bindService call for that component connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        service.onStartCommand(intent, 0, 1);
        connector = new ServiceConnector(app);
        // Lets registration finish, so every test begins with the service READY, as the first test
        // asserts.
        run();
    }

    @After
    public void stop() {
        service.destroy(true);
    }

    /** Runs the main looper for 5 s of device time, as the native callbacks and the restart steps arrive. */
    private static void run() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Keeps the arrival order, which lets tests compare whole event sequences with assertEquals.
     */
    private List<EventType> eventTypes() {
        List<EventType> types = new ArrayList<>();
        for (Intent event : events) {
            types.add(ServiceEventIntent.getEventType(event));
        }
        return types;
    }

    private CallDataProvider call(int callId) {
        return service.getCurrentSipStatus().getCallStatus().getData(callId);
    }

    /**
     * Returns the latest intent of the given type, or null when none was recorded;
     * registrarRefusesAWrongPasswordAndAnUnservedDomainTimesOut relies on that null.
     */
    private Intent lastEvent(EventType type) {
        Intent found = null;
        for (Intent event : events) {
            if (ServiceEventIntent.getEventType(event) == type) {
                found = event;
            }
        }
        return found;
    }

    /**
     * Returns the callId of the latest established call, or -1 if that intent has no callId; if no
     * call is established within run(), lastEvent returns null and getIntExtra throws a
     * NullPointerException.
     */
    private int dial(String number) {
        connector.sendSipManagerCommandCallDial(number, "");
        run();
        return lastEvent(EventType.EVENT_ON_CALL_ESTABLISHED).getIntExtra("callId", -1);
    }

    @Test
    public void startRegistersAccountAndGetsReady() {
        assertEquals(SipServiceState.ReadyState.READY, service.getSipServiceState().getReadyState());
        // A registered account has a non-negative id.
        assertTrue(service.getSipAccountId() >= 0);
        assertTrue(eventTypes().contains(EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL));
    }

    /** Changes the account as the account screen saves it, which restarts the service. */
    private void changeAccount(ProfileSettingPath path, String value) throws Exception {
        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection account = new ProfileSettings.ProfileSettingsUpdateCollection();
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(path), value);
        settings.writeSettingRegularValuesSynchronous(account);
        // Clearing before run() means lastEvent finds the results of this restart, not those of
        // earlier steps.
        events.clear();
        run();
    }

    @Test
    public void registrarRefusesAWrongPasswordAndAnUnservedDomainTimesOut() throws Exception {
        changeAccount(ProfileSettingPath.ACCOUNT_PASSWORD, "wrong");
        // With the changed password the registrar answers 403, and the service is left NOT_READY.
        assertEquals(403, lastEvent(EventType.EVENT_ON_ERROR).getIntExtra("statusCode", -1));
        assertEquals(SipServiceState.ReadyState.NOT_READY, service.getSipServiceState().getReadyState());

        changeAccount(ProfileSettingPath.ACCOUNT_DOMAIN, "sip.example.org");
        // Asserts that this restart delivers no unregister event, since the account before it was
        // refused.
        assertEquals(null, lastEvent(EventType.EVENT_ON_ACCOUNT_UNREGISTER));
        // The 5 s of run() are not enough; 30 more seconds of device time let the registration to
        // the new domain end in a 408 error.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(408, lastEvent(EventType.EVENT_ON_ERROR).getIntExtra("statusCode", -1));
    }

    @Test
    public void dialEstablishesAndHangUpDisconnects() {
        // Cleared so the list holds only the dial's events, compared below as an exact sequence of
        // four.
        events.clear();
        int callId = dial("200");
        assertEquals(Arrays.asList(EventType.EVENT_ON_CALL_OUTGOING_PLACED, EventType.EVENT_CMD_ON_CALL_DIAL_RESULT,
                EventType.EVENT_ON_CALL_CONNECTING, EventType.EVENT_ON_CALL_ESTABLISHED), eventTypes());
        assertEquals(CallDataProvider.CallState.TALKING, call(callId).getCallState());
        assertEquals("200", call(callId).getRemoteInfo().getUserId());

        connector.sendSipManagerCommandCallHangup(callId);
        run();
        assertEquals(EventType.EVENT_ON_CALL_DISCONNECTED, eventTypes().get(eventTypes().size() - 1));
        // After the hang-up no call is counted as busy.
        assertEquals(0, service.getCurrentSipStatus().getCallStatus().getTotalBusyCallCount());
    }

    @Test
    public void incomingCallIsAcceptedOrRejected() {
        // The returned id is the one the service's status and the commands use for this call.
        int accepted = ShadowNativeInterface.simulateIncomingCall("300");
        run();
        assertEquals(CallDataProvider.CallState.RINGING, call(accepted).getCallState());
        connector.sendSipManagerCommandCallAcceptWithResponseCodeOk(accepted, false);
        run();
        assertEquals(CallDataProvider.CallState.TALKING, call(accepted).getCallState());
        // The accepted call is ended first, so the busy count checked at the end reflects only the
        // rejected call.
        connector.sendSipManagerCommandCallHangup(accepted);
        run();

        int rejected = ShadowNativeInterface.simulateIncomingCall("301");
        run();
        connector.sendSipManagerCommandCallRejectWithResponseCodeBusy(rejected);
        run();
        Intent disconnected = lastEvent(EventType.EVENT_ON_CALL_DISCONNECTED);
        // The rejected call is reported as disconnected under its own id.
        assertEquals(rejected, disconnected.getIntExtra("callId", -1));
        assertEquals(0, service.getCurrentSipStatus().getCallStatus().getTotalBusyCallCount());
    }

    @Test
    public void holdAndUnhold() {
        int callId = dial("200");
        connector.sendSipManagerCommandCallHold(callId);
        run();
        assertEquals(CallDataProvider.CallState.HOLD, call(callId).getCallState());
        connector.sendSipManagerCommandCallUnhold(callId);
        run();
        assertEquals(CallDataProvider.CallState.TALKING, call(callId).getCallState());
    }

    @Test
    public void parkPutsCallIntoFreeSlot() {
        int callId = dial("200");
        // Slot 701 is the one configured in start().
        connector.sendSipManagerCommandParkSlotPark(callId, "701");
        run();
        // Once parked, the call no longer counts as busy, and the slot's state is OCCUPIED.
        assertEquals(0, service.getCurrentSipStatus().getCallStatus().getTotalBusyCallCount());
        assertEquals(ParkManager.SipParkSlotState.OCCUPIED, service.getCurrentSipStatus().getParkStatus().getData("701").getState());
    }

    @Test
    public void connectToScriptReachesTheScriptCommand() {
        int callId = dial("200");
        connector.sendSipManagerCommandCallConnectToScript(callId, "menu");
        run();
        assertEquals(callId, lastEvent(EventType.EVENT_CMD_ON_CALL_CONNECT_TO_SCRIPT_RESULT).getIntExtra("callId", -1));
    }

    @Test
    public void dtmfIsSentToCall() {
        int callId = dial("200");
        connector.sendSipManagerCommandCallSendDtmf(callId, "12#");
        run();
        Intent result = lastEvent(EventType.EVENT_CMD_ON_CALL_SEND_DTMF_RESULT);
        assertEquals(callId, result.getIntExtra("callId", -1));
        // statusCode 0 is what the DTMF result carries here.
        assertEquals(0, result.getIntExtra("statusCode", -1));
    }

    /** The native SIP manager's answer to an IP address update (as the handover sends it) is no stop result. */
    @Test
    public void ipAddressUpdateResultIsNoStopResult() throws Exception {
        // onUpdateIpAddressResult is reached by reflection and invoked with a null target, so it
        // must be static; setAccessible lets the test call it even though it is not public.
        Method result = NativeInterface.class.getDeclaredMethod("onUpdateIpAddressResult", String.class, int.class, String.class, String.class, String.class);
        result.setAccessible(true);
        events.clear();
        result.invoke(null, "", 0, "OK", "", "");
        run();
        // An empty list means the native answer produces no broadcast at all.
        assertEquals(new ArrayList<EventType>(), eventTypes());
    }

    @Test
    public void zrtpPbxCommandsAreAnsweredWithTheirOwnResults() {
        // Cleared so that exactly the two results, in the order the commands were sent, are
        // compared.
        events.clear();
        connector.sendSipManagerCommandZrtpUnenrollFromPbx(7);
        run();
        connector.sendSipManagerCommandZrtpGetlistofEnrolledPbxs();
        run();
        assertEquals(Arrays.asList(EventType.EVENT_CMD_ON_ZRTP_UNENROLL_FROM_PBX_RESULT,
                EventType.EVENT_CMD_ON_ZRTP_GET_LIST_OF_ENROLLED_PBXS_RESULT), eventTypes());
    }

    @Test
    public void readyModeAnswersIncomingCall() {
        // The pattern .* matches any caller number.
        connector.sendSipManagerCommandAutoAnswerMode(".*", SipTypes.AutoAnswerMode.ACCEPT);
        run();
        int callId = ShadowNativeInterface.simulateIncomingCall("300");
        // 60 s of device time leave room for the automatic answer before the state is checked.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(CallDataProvider.CallState.TALKING, call(callId).getCallState());
    }

    @Test
    public void commandWhileNotReadyIsDroppedAndErrorResultIsReported() {
        connector.sendSipManagerCommandParkSlotUnpark("701", "");
        run();
        // Unparking slot 701 here is answered with an EVENT_ON_ERROR whose statusCode is 1.
        assertEquals(1, lastEvent(EventType.EVENT_ON_ERROR).getIntExtra("statusCode", -1));

        connector.sendSipManagerCommandStop();
        run();
        // After the stop command the service reports NOT_READY.
        assertEquals(SipServiceState.ReadyState.NOT_READY, service.getSipServiceState().getReadyState());
        events.clear();
        connector.sendSipManagerCommandCallDial("200", "");
        run();
        // A dial sent while NOT_READY yields no event at all, neither a result nor an error.
        assertEquals(new ArrayList<EventType>(), eventTypes());
    }
}
