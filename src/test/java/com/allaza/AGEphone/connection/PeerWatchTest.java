/*
 * Tests the watch app's settings screen, settings notification and accept/denial services against
 * a phone played in-process. `setUp` swaps a `PeerConnection` into the
 * `ConnectionManager.INSTANCE` singleton's private `connection` field by reflection, and
 * `tearDown` clears it again. The peer answers settings requests synchronously from its
 * `phoneSettings` map and records what the watch writes (`written`) and sends (`sent`). AsyncTasks
 * run inline, so idling the main looper is enough to see each UI update. Tests drive phone events
 * by calling NotificationUpdateService's peer and message callbacks directly, then read
 * notification id 4 back through the notification shadow.
 */
package com.allaza.AGEphone.connection;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.allaza.AGEphone.AutoAnswerMode;
import com.allaza.AGEphone.CallAcceptService;
import com.allaza.AGEphone.DenialService;
import com.allaza.AGEphone.IntentActions;
import com.allaza.AGEphone.Keys;
import com.allaza.AGEphone.NotificationUpdateService;
import com.allaza.AGEphone.R;
import com.allaza.AGEphone.SettingsActivity;
import com.allaza.AGEphone.WatchTestRunner;
import com.allaza.AGEphone.events.SettingInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's jobs that need the phone connected: settings, the settings notification, the accept
 * and denial messages. Play services' data layer is not on this host, so the phone's side of
 * PhoneConnection (its connected node and its settings data item) is played by PeerConnection.
 */
@RunWith(WatchTestRunner.class)
public class PeerWatchTest {

    /** A phone connected through the data layer, holding the settings data item it was given. */
    static class PeerConnection extends PhoneConnection {
        /**
         * Read by `isConnected`. A test sets it to false before announcing a disconnect, so the
         * watch code finds the phone gone when it checks.
         */
        boolean connected = true;
        /**
         * Handed as-is to every settings request, so values put into it before a refresh are what
         * the watch shows.
         */
        DataMap phoneSettings = new DataMap();
        /**
         * Last settings value the watch wrote, or null if it wrote none.
         */
        SettingInfo written;
        /**
         * Every data map the watch sent, in order. The path argument is not recorded.
         */
        List<DataMap> sent = new ArrayList<>();

        /**
         * Does nothing, so no data-layer connection is attempted on this host.
         */
        @Override void connect(Context context) { }
        @Override public boolean isConnected() { return connected; }
        /**
         * The listener is called inline, on the caller's thread, before this method returns.
         */
        @Override public void getAutoAnswerModeSettings(GetDataMapListener listener) { listener.onGetDataMap(phoneSettings); }
        @Override void sendDataMap(DataMap data, String path) { sent.add(data); }
        @Override void updateSettingsData(SettingInfo settingInfo) { written = settingInfo; }
        @Override void addDataListener(DataApi.DataListener dataListener) { }
        @Override void removeDataListener(DataApi.DataListener dataListener) { }
    }

    /**
     * JUnit makes a new test instance per test, so every test starts with a fresh peer and empty
     * maps and lists.
     */
    private PeerConnection peer = new PeerConnection();

    @Before
    public void setUp() throws Exception {
        setConnection(peer);
        // AsyncTasks then run inline on the calling thread, so their results are already posted by
        // the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() throws Exception {
        // Clears the singleton's connection so it does not keep this test's peer.
        setConnection(null);
    }

    private static void setConnection(PhoneConnection connection) throws Exception {
        // Found by name: renaming the field in ConnectionManager makes this throw
        // NoSuchFieldException.
        Field field = ConnectionManager.class.getDeclaredField("connection");
        field.setAccessible(true);
        field.set(ConnectionManager.INSTANCE, connection);
    }

    @Test
    public void settingsScreenShowsPhoneSettingsAndApplyWritesNewOnes() {
        // Put before the activity is built, so the first settings request already returns BUSY and
        // 25.
        peer.phoneSettings.putInt(Keys.SettingKey.MODE.name(), AutoAnswerMode.BUSY.toInt());
        peer.phoneSettings.putInt(Keys.SettingKey.WAIT_TIME.name(), 25);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner mode = activity.findViewById(R.id.SettingsReadyMode);
        SeekBar time = activity.findViewById(R.id.SettingsRingingTime);
        // The spinner shows display labels, so BUSY appears as "Busy".
        assertEquals("Busy", mode.getSelectedItem());
        assertEquals(25, time.getProgress());
        assertTrue(mode.isEnabled());

        // Picks the position of "DECLINE" in the ready_mode string array.
        mode.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.ready_mode)).indexOf("DECLINE"));
        time.setProgress(40);
        activity.findViewById(R.id.SettingsApply).performClick();
        ShadowLooper.idleMainLooper();
        // Apply sends the selected mode and the seek bar's 40 as a single SettingInfo through
        // updateSettingsData.
        assertEquals(SettingInfo.create(AutoAnswerMode.DECLINE, 40), peer.written);
    }

    @Test
    public void peerConnectAndDisconnectReachSettingsScreenAndNotification() {
        ServiceController<NotificationUpdateService> service = Robolectric.buildService(NotificationUpdateService.class).create();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The values are put after the activity was set up. SILENT and 12 can therefore only reach
        // the screen through the refresh that onPeerConnected triggers.
        peer.phoneSettings.putInt(Keys.SettingKey.MODE.name(), AutoAnswerMode.SILENT.toInt());
        peer.phoneSettings.putInt(Keys.SettingKey.WAIT_TIME.name(), 12);
        Node phone = new Node() {
            public String getId() { return "phone"; }
            public String getDisplayName() { return "phone"; }
            public boolean isNearby() { return true; }
        };
        service.get().onPeerConnected(phone);
        ShadowLooper.idleMainLooper();
        assertEquals("Silent", ((Spinner) activity.findViewById(R.id.SettingsReadyMode)).getSelectedItem());
        assertEquals(12, ((SeekBar) activity.findViewById(R.id.SettingsRingingTime)).getProgress());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notification 4 holds inbox lines: a title line, then the wait time and the mode label.
        assertEquals(Arrays.asList("Ready mode", "12 sec: Silent"), lines(shadowOf(notifications).getNotification(4)));

        // Set before onPeerDisconnected, so whatever the watch re-checks then sees no connection.
        peer.connected = false;
        service.get().onPeerDisconnected(phone);
        ShadowLooper.idleMainLooper();
        Button apply = activity.findViewById(R.id.SettingsApply);
        assertFalse(apply.isEnabled());
        // While disconnected, the Apply button is disabled and its text turns into the
        // could_not_connect string.
        assertEquals(activity.getString(R.string.could_not_connect), apply.getText().toString());
        assertFalse(activity.findViewById(R.id.SettingsReadyMode).isEnabled());
        // On disconnect the notification keeps only the could_not_connect line.
        assertEquals(Arrays.asList(activity.getString(R.string.could_not_connect)), lines(shadowOf(notifications).getNotification(4)));
        service.destroy();
    }

    private DataMap sentBy(Class<? extends Service> service, IntentActions action) throws InterruptedException {
        Intent intent = new Intent(action.getAction());
        // The call id 9 is put under CallAcceptKey's name for both services. The denial check
        // below reads it back under DenialKey's name.
        intent.putExtra(Keys.CallAcceptKey.CALL_ID.name(), 9);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Waits up to 250 × 20 ms, about 5 s, for the service to send something.
        for (int i = 0; i < 250 && peer.sent.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Removes the message, so the next call starts with an empty list. If nothing arrived,
        // remove(0) throws IndexOutOfBoundsException.
        return peer.sent.remove(0);
    }

    @Test
    public void acceptAndDenialServicesSendTheirMessageWithCallId() throws InterruptedException {
        DataMap accept = sentBy(CallAcceptService.class, IntentActions.CALL_ACCEPT);
        assertEquals(Keys.RemoteActions.CALL_ACCEPT.name(), accept.getString(Keys.ACTION));
        assertEquals(9, accept.getInt(Keys.CallAcceptKey.CALL_ID.name()));
        DataMap denial = sentBy(DenialService.class, IntentActions.DENIAL);
        assertEquals(Keys.RemoteActions.DENIAL.name(), denial.getString(Keys.ACTION));
        assertEquals(9, denial.getInt(Keys.DenialKey.CALL_ID.name()));
    }

    private static MessageEvent message(final DataMap data) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return "/agephone/ageet/com/agephonewear/event"; }
            // The data map is serialised to bytes here, and the service turns the bytes back into
            // a map.
            public byte[] getData() { return data.toByteArray(); }
            public String getSourceNodeId() { return "phone"; }
        };
    }

    @Test
    public void phoneAppStartAndStopDrawAndRemoveSettingsNotification() {
        ServiceController<NotificationUpdateService> service = Robolectric.buildService(NotificationUpdateService.class).create();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        DataMap start = new DataMap();
        start.putString(Keys.ACTION, Keys.RemoteActions.START_APP.name());
        // In a START_APP message the mode travels as the enum's name string, whereas the settings
        // data item above carries it as an int.
        start.putString(Keys.SettingKey.MODE.name(), AutoAnswerMode.DECLINE.name());
        start.putInt(Keys.SettingKey.WAIT_TIME.name(), 30);
        service.get().onMessageReceived(message(start));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Ready mode", "30 sec: Decline"), lines(shadowOf(notifications).getNotification(4)));

        // Reuses the same map with the mode changed to NONE. The notification's second line then
        // becomes "Off", with no wait time shown.
        start.putString(Keys.SettingKey.MODE.name(), AutoAnswerMode.NONE.name());
        service.get().onMessageReceived(message(start));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Ready mode", "Off"), lines(shadowOf(notifications).getNotification(4)));

        DataMap stop = new DataMap();
        stop.putString(Keys.ACTION, Keys.RemoteActions.STOP_APP.name());
        service.get().onMessageReceived(message(stop));
        // No looper idle precedes this check, so the notification is already removed when
        // onMessageReceived returns.
        assertNull(shadowOf(notifications).getNotification(4));
        service.destroy();
    }

    private static List<String> lines(Notification notification) {
        List<String> result = new ArrayList<>();
        // Reads the notification's inbox text lines. A notification without them gives a null
        // array, and the loop throws NullPointerException.
        for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            result.add(line.toString());
        }
        return result;
    }
}
