/*
 * Tests a host activity reaching the library's SIP service through AGEphoneJarServiceAccess under
 * Robolectric. connect creates the service, registers its binder for the bind intent, adds an
 * account to the registrar, starts the service by hand and waits until the access reports
 * connected. Results of every request land in results in arrival order, and call-state changes
 * land in calls as "change userId" strings. Results arrive asynchronously, so each step polls the
 * main looper through runUntil, and every test that connects destroys the service at its end.
 */
package com.allaza.AGEphone.Jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.allaza.AGEphone.GCM.CommonUtilities;
import com.allaza.AGEphone.JNI.ShadowNativeInterface;
import com.allaza.AGEphone.JNI.SipRegistrarStandIn;
import com.allaza.AGEphone.Service.SipServiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A host app built on AGEphoneJarApplication: its activity reaches the library's SIP service through
 * AGEphoneJarServiceAccess, bound as startService binds it (the service in the Service process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AGEphoneJarApplication.class)
public class JarServiceTest {

    @BeforeClass
    public static void serviceProcess() {
        // Set before any test, so every application created for a test runs as the Service
        // process.
        System.setProperty("agephone.process", "Service");
    }

    @AfterClass
    public static void activityProcess() {
        System.clearProperty("agephone.process");
    }

    /**
     * Tests index into it, so connect clears it and a test clears it again before the result it
     * checks.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private AGEphoneJarService service;

    /** Runs the main looper (and the access's background tasks) until done or 5 s have passed. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds of up to 100 ms looper time plus a 10 ms sleep for background threads;
        // on timeout it returns quietly and the next assertion fails.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The host app's activity with its access, bound to the started service. */
    private AGEphoneJarServiceAccess connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setAction("com.allaza.AGEphone.Jar.AGEphoneJarService").setPackage(app.getPackageName());
        // Created but not started by Robolectric; the next line routes bindService for this intent
        // to this instance's binder.
        service = Robolectric.buildService(AGEphoneJarService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AGEphoneJarService.class), service.onBind(intent));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AGEphoneJarServiceAccess access = new AGEphoneJarServiceAccess(activity, results::add,
                (change, call) -> calls.add(change + " " + call.getRemoteInfo().getUserId()));
        // The account must exist at the registrar before its settings are stored and the service
        // registers.
        SipRegistrarStandIn.addAccount("alice", "secret");
        assertTrue(access.updateAccountSettings("alice", "Alice", "secret", SipRegistrarStandIn.DOMAIN, "", "", false, "", 3600));
        // startService only records the intent, so onStartCommand is delivered by hand with that
        // recorded intent.
        access.startService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits for the first result callback, after which the access must report the service
        // connected.
        runUntil(() -> results.size() >= 1);
        assertTrue(access.isServiceConnected());
        // Cleared so each test's results start at index 0.
        results.clear();
        return access;
    }

    @Test
    public void storesTheRemoteWakeupServerAddressWithTheAccount() {
        // No service is started here; only the account settings are stored.
        AGEphoneJarServiceAccess access = new AGEphoneJarServiceAccess(Robolectric.buildActivity(Activity.class).setup().get(), results::add, (change, call) -> { });
        // The wakeup flag is true this time, so the server address is expected to be stored and
        // read back through CommonUtilities.
        assertTrue(access.updateAccountSettings("alice", "Alice", "secret", SipRegistrarStandIn.DOMAIN, "", "", true, "http://127.0.0.1:8090/", 3600));
        assertEquals("http://127.0.0.1:8090/", CommonUtilities.loadSettingRemoteWakeupApplicationServerAddress());
    }

    @Test
    public void answersItsReadyStateAndPassesADialToTheSipService() throws Exception {
        AGEphoneJarServiceAccess access = connect();
        access.getReadyState(results::add);
        runUntil(() -> results.size() >= 1);
        assertEquals(SipServiceState.ReadyState.READY, results.get(0));
        // The dial result lands at index 1, after the ready state at index 0.
        access.callDial("0612345678", results::add);
        runUntil(() -> results.size() >= 2 && calls.size() >= 2);
        assertEquals(AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_ACCEPTED, results.get(1));
        // A dial is expected to report an outgoing placed change and then an established one.
        assertEquals("[CALL_OUTGOING_PLACED 0612345678, CALL_ESTABLISHED 0612345678]", calls.toString());
        service.destroy(true);
    }

    @Test
    public void acceptsAnIncomingCallAfterTwoDialledCalls() throws Exception {
        AGEphoneJarServiceAccess access = connect();
        // Each dial waits for its call to be established and each hangup for its disconnect, so
        // every call has ended before the next starts.
        for (String number : new String[] {"0612345678", "0687654321"}) {
            access.callDial(number, results::add);
            runUntil(() -> calls.contains("CALL_ESTABLISHED " + number));
            access.callHangup(results::add);
            runUntil(() -> calls.contains("CALL_DISCONNECTED " + number));
        }
        ShadowNativeInterface.simulateIncomingCall("0301234567");
        runUntil(() -> calls.contains("CALL_INCOMING 0301234567"));
        // Cleared so the accept result is the only entry left.
        results.clear();
        access.callAccept(results::add);
        runUntil(() -> calls.contains("CALL_ESTABLISHED 0301234567"));
        assertEquals("[COMMAND_RESULT_ACCEPTED]", results.toString());
        // The incoming call's establishment must be the last call-state change recorded.
        assertEquals("CALL_ESTABLISHED 0301234567", calls.get(calls.size() - 1));
        service.destroy(true);
    }
}
