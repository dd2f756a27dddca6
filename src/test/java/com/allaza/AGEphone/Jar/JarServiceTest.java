package com.allaza.AGEphone.Jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.allaza.AGEphone.Service.SipServiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        System.setProperty("agephone.process", "Service");
    }

    @AfterClass
    public static void activityProcess() {
        System.clearProperty("agephone.process");
    }

    private final List<Object> results = new ArrayList<>();

    /** Runs the main looper (and the access's background tasks) until the answer count is reached. */
    private void runUntil(int count) throws InterruptedException {
        for (int i = 0; i < 50 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void answersItsReadyStateAndPassesADialToTheSipService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setAction("com.allaza.AGEphone.Jar.AGEphoneJarService").setPackage(app.getPackageName());
        AGEphoneJarService service = Robolectric.buildService(AGEphoneJarService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AGEphoneJarService.class), service.onBind(intent));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        AGEphoneJarServiceAccess access = new AGEphoneJarServiceAccess(activity, results::add,
                (change, call) -> calls.add(change + " " + call.getRemoteInfo().getUserId()));
        assertTrue(access.updateAccountSettings("alice", "Alice", "secret", "localhost", "", "", false, "", 3600));
        access.startService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        runUntil(1);
        assertTrue(access.isServiceConnected());
        results.clear();

        access.getReadyState(results::add);
        runUntil(1);
        assertEquals(SipServiceState.ReadyState.READY, results.get(0));
        access.callDial("0612345678", results::add);
        runUntil(2);
        assertEquals(AGEphoneJarTypes.CallDialResultType.COMMAND_RESULT_ACCEPTED, results.get(1));
        runUntil(3);
        assertEquals("[CALL_OUTGOING_PLACED 0612345678, CALL_ESTABLISHED 0612345678]", calls.toString());
        service.destroy(true);
    }
}
