/*
 * Runs WearWatchService in the Service process and feeds it data the way Play services' wearable
 * layer does: a changed settings data item, and messages that name an action and a call id. The
 * settings item must land in the global settings. The accept and denial messages must reach a
 * running SipService, which answers one ringing call and ends the other. The last test swaps
 * WearManager's connection for a recorder, to count how often a settings change is pushed to the
 * watch.
 */
package com.allaza.AGEphone.Service.Wear;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.JNI.ShadowNativeInterface;
import com.allaza.AGEphone.JNI.SipRegistrarStandIn;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.android.providers.contacts.CallLogProviderStandIn;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone's side of the watch link, in the Service process as the manifest runs it: what
 * WearWatchService does with the watch's data, and WearManager's push of the settings to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WearWatchServiceTest {

    @BeforeClass
    public static void serviceProcess() {
        // Set for the class so the code runs as in the Service process; it is cleared afterwards
        // so later classes do not inherit it.
        System.setProperty("agephone.process", "Service");
    }

    @AfterClass
    public static void clearProcess() {
        System.clearProperty("agephone.process");
    }

    /**
     * Activated in setUp so that ApplicationBase provides the settings accessor, and deactivated
     * in tearDown.
     */
    private final ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
    };
    private SettingsAccessor settings;
    private WearWatchService service;

    @Before
    public void setUp() {
        // AsyncTasks now run inline on the calling thread, so work the service starts that way
        // completes before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ApplicationBase.applicationUserGotActivated(user);
        settings = ApplicationBase.getSettingsAccessor();
        service = Robolectric.buildService(WearWatchService.class).create().get();
    }

    @After
    public void tearDown() {
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }

    /** The watch's settings data item as Play services hands it on when it changed. */
    private static DataEventBuffer changed(DataMap settingsItem) {
        // The map is serialized to bytes because the item hands its content over only through
        // getData.
        final byte[] data = settingsItem.toByteArray();
        final DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://watch/SyncDataMapPath"); }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] bytes) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        final DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // An empty DataHolder satisfies the constructor, and the overridden iterator makes the
        // buffer yield just the one changed event.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }

    @Test
    public void watchSettingsItemChangesReadyModeAndRingingTime() throws Exception {
        DataMap item = new DataMap();
        // The mode travels as DECLINE's int form and is read back from the store as the name
        // DECLINE.
        item.putInt(Keys.SettingKey.MODE.name(), SipTypes.AutoAnswerMode.DECLINE.toInt());
        item.putInt(Keys.SettingKey.WAIT_TIME.name(), 20);
        service.onDataChanged(changed(item));
        // Runs the work the change posted to the main looper, so the settings are written before
        // they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("DECLINE", settings.readGlobalStringValue(GlobalSettingPath.READY_MODE));
        assertEquals(20, settings.readGlobalIntValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS));
    }

    private void send(Keys.RemoteActions action, int callId) {
        final DataMap message = new DataMap();
        // The action is sent by its enum name and the call id under CALL_ID, on the path the watch
        // uses for events.
        message.putString(Keys.ACTION, action.name());
        message.putInt(Keys.CallAcceptKey.CALL_ID.name(), callId);
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return "/agephone/ageet/com/agephonewear/event"; }
            public byte[] getData() { return message.toByteArray(); }
            public String getSourceNodeId() { return "watch"; }
        });
        run();
    }

    /** Runs the main looper for 5 s of device time, as the SIP service's steps and answers arrive. */
    private static void run() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void watchAcceptAnswersAndDenialEndsThatCallThroughSipServiceAsMissed() throws Exception {
        // Registers a call log provider under CallLog.AUTHORITY so the call history written when
        // the denied call ends can be read back.
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), ApplicationBase.getServiceClassName()));
        SipService sip = Robolectric.buildService(SipService.class, intent).create().get();
        ProfileSettings.ProfileSettingsUpdateCollection account = new ProfileSettings.ProfileSettingsUpdateCollection();
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), SipRegistrarStandIn.DOMAIN);
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID), "alice");
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_PASSWORD), "secret");
        SipRegistrarStandIn.addAccount("alice", "secret");
        settings.writeSettingRegularValuesSynchronous(account);
        // The SipService is started after the account is stored, and it registers before any call
        // arrives.
        sip.onStartCommand(intent, 0, 1);
        run();

        int accepted = ShadowNativeInterface.simulateIncomingCall("300");
        // Both calls ring at once, and the accept and the denial each name one of them.
        int denied = ShadowNativeInterface.simulateIncomingCall("301");
        run();
        assertEquals(CallDataProvider.CallState.RINGING, sip.getCurrentSipStatus().getCallStatus().getData(accepted).getCallState());
        send(Keys.RemoteActions.CALL_ACCEPT, accepted);
        send(Keys.RemoteActions.DENIAL, denied);
        assertEquals(CallDataProvider.CallState.TALKING, sip.getCurrentSipStatus().getCallStatus().getData(accepted).getCallState());
        // Only the accepted call is still busy after the denial.
        assertEquals(1, sip.getCurrentSipStatus().getCallStatus().getTotalBusyCallCount());
        // the denied call only rang: the history lists it as missed
        CallHistoryDisplayItem denial = CallHistoryAccessor.retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType.DATE_DESC)[0];
        // One combined string, so a failure shows the number and the missed state together.
        assertEquals("301 missed", denial.getRemoteNumber() + (denial.isMissed() ? " missed" : " taken"));
        // Destroyed here because tearDown only deactivates the user.
        sip.destroy(true);
    }

    /** The Play services client as the phone builds it, with the data layer's put recorded. */
    static class RecordingConnection extends WearConnectionImpl {
        /**
         * One entry per push, formed as the mode, a space and the wait time.
         */
        final List<String> pushed = new ArrayList<>();

        RecordingConnection() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void updateSettingsData(SipTypes.AutoAnswerMode mode, int waitTime) {
            pushed.add(mode + " " + waitTime);
        }
    }

    @Test
    public void readyModeChangePushesSettingsToWatchOncePerChangeSet() throws Exception {
        RecordingConnection connection = new RecordingConnection();
        // The private connection field of the WearManager singleton is swapped by reflection, so
        // pushes are recorded instead of sent.
        Field field = WearManager.class.getDeclaredField("connection");
        field.setAccessible(true);
        // Confirms the field holds the client before swapping it, so the test fails if the field
        // comes to hold something else.
        assertTrue(field.get(WearManager.getInstance()) instanceof WearConnectionImpl);
        field.set(WearManager.getInstance(), connection);

        // Each write is its own change set, and the looper runs after each one so its push happens
        // before the next write.
        settings.writeGlobalValue(GlobalSettingPath.READY_MODE, "SILENT");
        ShadowLooper.idleMainLooper();
        settings.writeGlobalValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, 15);
        ShadowLooper.idleMainLooper();
        // Exactly one push per change set. The first carries the ringing time still stored, 60;
        // the second carries the new 15, with the SILENT mode kept.
        assertEquals(Arrays.asList("SILENT 60", "SILENT 15"), connection.pushed);
    }
}
