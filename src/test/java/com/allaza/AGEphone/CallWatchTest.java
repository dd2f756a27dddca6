/*
 * Tests the watch side of a call under WatchTestRunner. A DataMap shaped like the phone's message
 * is handed straight to NotificationUpdateService.onMessageReceived, which starts OnCallActivity
 * and posts notification 3. The activity's buttons start CallAcceptService or DenialService with
 * the call id, and a HANGUP message finishes the activity and removes the notification. Each test
 * gets a new service, created in setUp and destroyed in tearDown. Any activity started during
 * launch is taken off the queue first, so the tests see only the activities they cause.
 */
package com.allaza.AGEphone;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's call jobs: the phone's CALL and HANGUP messages reach NotificationUpdateService, which
 * opens OnCallActivity; its buttons start the accept and denial services with the call id.
 */
@RunWith(WatchTestRunner.class)
public class CallWatchTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ServiceController<NotificationUpdateService> service;
    /**
     * The activity intent started during application launch, before any test message arrives; only
     * the connection-failure test inspects it, and it may be null if nothing started in time.
     */
    private Intent startedByLaunch;

    /** The connection's failure comes from Play services' own thread: waits up to 5 s for it. */
    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper until some activity has
        // been started.
        for (int i = 0; i < 250 && shadowApp.peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // getNextStartedActivity removes the intent from the queue, so later calls in the tests
        // return only activities those tests started.
        startedByLaunch = shadowApp.getNextStartedActivity();
        service = Robolectric.buildService(NotificationUpdateService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Wraps the DataMap in a MessageEvent with a fixed path, source node "phone" and request id 0.
     * getData serializes the map on every call, so the service parses it as it would a received
     * message.
     */
    static MessageEvent message(final DataMap data) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return "/agephone/ageet/com/agephonewear/event"; }
            public byte[] getData() { return data.toByteArray(); }
            public String getSourceNodeId() { return "phone"; }
        };
    }

    /**
     * Sends a CALL message, checks that the service started OnCallActivity, and builds that
     * activity from the exact intent the service used.
     */
    private OnCallActivity receiveCall(String name, int callId) {
        DataMap call = new DataMap();
        call.putString(Keys.ACTION, Keys.RemoteActions.CALL.name());
        call.putString(Keys.CallKey.NAME.name(), name);
        call.putInt(Keys.CallKey.CALL_ID.name(), callId);
        service.get().onMessageReceived(message(call));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(OnCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OnCallActivity.class, started).setup().get();
    }

    @Test
    public void callShowsCallerAndButtonsSendItsId() {
        OnCallActivity activity = receiveCall("Alice", 7);
        // The incoming text ends with a newline and then the caller's name, for example
        // "...\nAlice".
        assertTrue(((TextView) activity.findViewById(R.id.incomingText)).getText().toString().endsWith("\nAlice"));
        // Notification id 3 is the one the call posts; the hangup test expects it to be gone
        // afterwards.
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(3) != null);

        activity.findViewById(R.id.OnCallAccept).performClick();
        Intent accept = shadowApp.getNextStartedService();
        assertEquals(CallAcceptService.class.getName(), accept.getComponent().getClassName());
        assertEquals(IntentActions.CALL_ACCEPT.getAction(), accept.getAction());
        assertEquals(7, accept.getIntExtra(Keys.CallAcceptKey.CALL_ID.name(), 0));
        // The accept click also starts ConfirmationActivity, in addition to the service.
        assertEquals(android.support.wearable.activity.ConfirmationActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.OnCallDenial).performClick();
        Intent denial = shadowApp.getNextStartedService();
        assertEquals(DenialService.class.getName(), denial.getComponent().getClassName());
        assertEquals(IntentActions.DENIAL.getAction(), denial.getAction());
        assertEquals(7, denial.getIntExtra(Keys.DenialKey.CALL_ID.name(), 0));
    }

    @Test
    public void hangupClosesCallScreenAndNotification() {
        OnCallActivity activity = receiveCall("Bob", 3);
        DataMap hangup = new DataMap();
        hangup.putString(Keys.ACTION, Keys.RemoteActions.HANGUP.name());
        // The HANGUP message carries only the caller's name, not a call id.
        hangup.putString(Keys.HangupKey.NAME.name(), "Bob");
        service.get().onMessageReceived(message(hangup));
        // Idles the main looper so that any finish or cancel posted by the service runs before the
        // assertions.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(3));
    }

    @Test
    public void connectionFailureWithoutPlayServicesOpensErrorActivity() {
        // Relies on setUp having captured the launch-time activity. Without Play services the
        // connection fails and ErrorActivity is what was started.
        Intent error = startedByLaunch;
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.ErrorOk).performClick();
        assertTrue(activity.isFinishing());
    }
}
