/*
 * Robolectric tests that drive the launcher activity Starter through its EULA into
 * AGEphoneBetaActivity, then check its tabs, dial pad, action buttons, back key, calls, transfers
 * and ready-mode dialog. Every helper that builds an activity adds its controller to `started`,
 * and the @After method tears all of them down, together with any SipService started in this
 * process. settle() and run() pump the main looper and the AsyncTask serial executor, so that
 * posted and background work has finished before a test asserts. Call tests call
 * startSipServiceInThisProcess first, which writes an account, registers the service's binder and
 * runs it until ready. Only after that do they build the activity with dialAsAnotherApp or
 * openDialPad.
 */
package com.allaza.AGEphone.Activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Dial.ActionButton;
import com.allaza.AGEphone.Activity.UserInterface.Dial.ActionButtonGroup;
import com.allaza.AGEphone.Activity.UserInterface.Dial.ConversationItemView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.JNI.ShadowNativeInterface;
import com.allaza.AGEphone.JNI.SipRegistrarStandIn;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneBeta.AGEphoneBetaActivity;
import com.allaza.AGEphoneLibraryBase.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start path from the launcher: EULA, main screen, tabs, dial pad, action buttons, back key.
 * The SIP service is bound only where a test starts it in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Holds controllers in the order they were built, so closeActivities can bring down each one.
     * An activity built without being added here stays alive after its test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set only by startSipServiceInThisProcess. It stays null in tests that never start the
     * service, and closeActivities checks for that.
     */
    private SipService sipService;

    @After
    public void closeActivities() throws InterruptedException {
        // The application's usage stops a while after its last activity is gone; later tests
        // start it afresh.
        for (ActivityController<?> controller : started) {
            // The lifecycle steps run in the platform's order: a resumed activity is paused, then
            // stopped, then destroyed.
            controller.pause().stop().destroy();
        }
        if (sipService != null) {
            sipService.destroy(true);
        }
        // Ten seconds of looper time then let delayed messages posted during teardown fire before
        // the next test begins, such as the delayed stop described above.
        settle();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    /**
     * Forty rounds of idling, each followed by a 25 ms real sleep (about 1 s of wall time), give
     * other threads time to post to the main looper and have that work run.
     */
    private static void settle() throws InterruptedException {
        // The start runs background tasks (settings writes among them) that post back to the
        // main thread.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only after
        // every task queued before it, and awaiting it waits for them.
        CountDownLatch backgroundTasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundTasksDone::countDown);
        // The await result is ignored: after 10 s the method goes on whether or not the latch
        // reached zero.
        backgroundTasksDone.await(10, TimeUnit.SECONDS);
        // A last idle runs whatever the finished background tasks posted back.
        ShadowLooper.idleMainLooper();
    }

    private Starter startLauncher() throws InterruptedException {
        // Declaring SipService unbindable makes binding to it fail, so the start path runs with no
        // service. Tests that need one go through startSipServiceInThisProcess instead.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SipService.class));
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        ActivityController<Starter> controller = Robolectric.buildActivity(Starter.class).setup();
        started.add(controller);
        Starter starter = controller.get();
        settle();
        return starter;
    }

    private AGEphone acceptEulaAndOpenMainScreen() throws InterruptedException {
        Starter starter = startLauncher();
        starter.findViewById(R.id.EulaViewAccept).performClick();
        settle();
        // Robolectric records the started intent rather than launching it. The test reads that
        // intent, checks its target and builds the main activity from it, so its extras carry
        // over.
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(AGEphoneBetaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(starter.isFinishing());
        ActivityController<AGEphoneBetaActivity> controller = Robolectric.buildActivity(AGEphoneBetaActivity.class, next).setup();
        started.add(controller);
        AGEphone main = controller.get();
        settle();
        return main;
    }

    private static void pressBack(AGEphone main) throws InterruptedException {
        // A full key press, down then up, as a hardware back key delivers it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static void touch(View view) {
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState), so both events
        // land at the view's own (0, 0) corner as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static ActionButton shownButton(ActionButtonGroup group) {
        // The group shows one child at a time. That child is either the ActionButton itself or a
        // ViewGroup whose first child is the button, and both shapes are handled. A child of any
        // other shape makes the cast throw ClassCastException.
        View child = group.getChildAt(group.getDisplayedChild());
        return (ActionButton) (child instanceof ActionButton ? child : ((android.view.ViewGroup) child).getChildAt(0));
    }

    private static ActionButton.ActionButtonType shownAction(ActionButtonGroup group) {
        return shownButton(group).getButtonType();
    }

    /** Runs the main looper for 5 s of device time, as the SIP service's answers arrive. */
    private static void run() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Fifty steps of 100 ms advance the looper clock by 5 s in small increments, so
            // delayed messages and the messages they post fire in turn. settle() then waits for
            // the background work.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        settle();
    }

    /**
     * The SIP service, which runs in its own process on a device, started and bound here as
     * ServiceConnector starts and binds it, with an account of the registrar, and run until it is ready.
     */
    private SipService startSipServiceInThisProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The component is built from ApplicationBase.getServiceClassName() and the package name,
        // so the intent names the same service the app itself binds.
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), ApplicationBase.getServiceClassName()));
        // Only create() is run here. onBind and onStartCommand are called by hand below, after the
        // account is written.
        sipService = Robolectric.buildService(SipService.class, intent).create().get();
        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection account = new ProfileSettings.ProfileSettingsUpdateCollection();
        // The domain comes from SipRegistrarStandIn.DOMAIN. The user id and password are the same
        // pair added to SipRegistrarStandIn on the next lines, so the account and the registrar
        // agree.
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), SipRegistrarStandIn.DOMAIN);
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID), "alice");
        account.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_PASSWORD), "secret");
        SipRegistrarStandIn.addAccount("alice", "secret");
        // Written synchronously, before onStartCommand, so the account is already stored when the
        // service starts.
        settings.writeSettingRegularValuesSynchronous(account);
        // Registers this service's binder for its component, so a later bindService from an
        // activity connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), sipService.onBind(intent));
        // Flags 0 and start id 1, as for a first start.
        sipService.onStartCommand(intent, 0, 1);
        run();
        return sipService;
    }

    @Test
    public void denyingTheEulaQuits() throws Exception {
        Starter starter = startLauncher();
        starter.findViewById(R.id.EulaViewDeny).performClick();
        settle();
        // No activity is started and the launcher finishes, which is how the app quits.
        assertNull(shadowOf(starter).getNextStartedActivity());
        assertTrue(starter.isFinishing());
    }

    /** The start-activity broadcast (as a push message sends it) starts the main activity while it is not running. */
    @Test
    public void startActivityBroadcastStartsTheMainActivityWhileItIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent while no activity exists. The start is therefore looked for on the application's
        // shadow, and the tab extra must be passed on unchanged.
        app.sendBroadcast(new Intent(AGEphone.ACTION_CUSTOM_START_ACTIVITY).putExtra("tabToShow", "DIALPAD"));
        settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AGEphoneBetaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DIALPAD", next.getStringExtra("tabToShow"));
    }

    @Test
    public void mainScreenShowsTabsDialPadAndActions() throws Exception {
        AGEphone main = acceptEulaAndOpenMainScreen();

        // Beta: dial pad, contacts, history and settings; the multi-line tab is off
        assertEquals(4, ((TabWidget) main.findViewById(android.R.id.tabs)).getTabCount());
        assertEquals(CustomTabHost.TabType.DIALPAD, UserInterface.getCurrentTabType());

        ActionButtonGroup center = main.findViewById(R.id.ActionButtonGroupCenter);
        // With nothing typed, the centre group shows REDIAL. Once digits are typed it switches to
        // DIAL.
        assertEquals(ActionButton.ActionButtonType.REDIAL, shownAction(center));

        TextView number = main.findViewById(R.id.DialTextView);
        touch(main.findViewById(R.id.DialButton1));
        touch(main.findViewById(R.id.DialButton2));
        touch(main.findViewById(R.id.DialButtonHashmark));
        settle();
        assertEquals("12#", number.getText().toString());
        assertEquals(ActionButton.ActionButtonType.DIAL, shownAction(center));

        // The delete button drops the last character, so "12#" becomes "12".
        touch(main.findViewById(R.id.DialTextDeleteButton));
        assertEquals("12", number.getText().toString());

        // The tab is switched directly, and the next back press must return to the dial pad.
        UserInterface.openView(CustomTabHost.TabType.CONTACTS);
        settle();
        assertEquals(CustomTabHost.TabType.CONTACTS, UserInterface.getCurrentTabType());

        // back goes to the default tab first, then hides the app without closing it
        pressBack(main);
        assertEquals(CustomTabHost.TabType.DIALPAD, UserInterface.getCurrentTabType());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        pressBack(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // The second back press only moves the task to the back; the activity is not finishing.
        assertFalse(main.isFinishing());
    }

    /**
     * Dials the number of a tel: URI as another app does: the manifest's filter picks the main
     * activity; the call is placed once the account is ready, and the action buttons follow it.
     */
    private AGEphone openDialPad() throws InterruptedException {
        // Built with no intent. run() gives it time to connect to the service and reach its ready
        // state.
        ActivityController<AGEphoneBetaActivity> controller = Robolectric.buildActivity(AGEphoneBetaActivity.class).setup();
        started.add(controller);
        run();
        return controller.get();
    }

    private AGEphone dialAsAnotherApp(String number) throws Exception {
        // CALL_PRIVILEGED with a tel: URI. resolveActivity checks that the manifest's intent
        // filter picks AGEphoneBetaActivity for it.
        Intent dial = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + number));
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(dial, 0);
        assertEquals(AGEphoneBetaActivity.class.getName(), resolved.activityInfo.name);
        // The resolved class is set on the intent explicitly, and Robolectric then builds exactly
        // that activity.
        ActivityController<AGEphoneBetaActivity> controller = Robolectric.buildActivity(AGEphoneBetaActivity.class,
                dial.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)).setup();
        started.add(controller);
        run();
        return controller.get();
    }

    @Test
    public void dialIntentPlacesCallThatTheActionButtonsFollow() throws Exception {
        // The service is started before the activity, so the activity binds to this instance.
        SipService service = startSipServiceInThisProcess();
        AGEphone main = dialAsAnotherApp("200");

        CallStatus calls = service.getCurrentSipStatus().getCallStatus();
        // After run(), exactly one call is busy: it goes to "200" and is already TALKING.
        assertEquals(1, calls.getTotalBusyCallCount());
        assertEquals("200", calls.getData()[0].getRemoteInfo().getUserId());
        assertEquals(CallDataProvider.CallState.TALKING, calls.getData()[0].getCallState());
        ActionButtonGroup center = main.findViewById(R.id.ActionButtonGroupCenter);
        assertEquals(ActionButton.ActionButtonType.HANGUP, shownAction(center));

        // A tap on HANGUP ends the call. The count falls to 0 and the centre group goes back to
        // REDIAL.
        touch(shownButton(center));
        run();
        assertEquals(0, calls.getTotalBusyCallCount());
        assertEquals(ActionButton.ActionButtonType.REDIAL, shownAction(center));

        // redial puts the last number back; dial calls it from the dial pad
        touch(shownButton(center));
        TextView number = main.findViewById(R.id.DialTextView);
        assertEquals("200", number.getText().toString());
        assertEquals(ActionButton.ActionButtonType.DIAL, shownAction(center));
        // DIAL places the call again, and the next tap on the now-HANGUP button ends it.
        touch(shownButton(center));
        run();
        assertEquals(1, calls.getTotalBusyCallCount());
        assertEquals(ActionButton.ActionButtonType.HANGUP, shownAction(center));
        touch(shownButton(center));
        run();
        assertEquals(0, calls.getTotalBusyCallCount());
    }

    /** Opens the menu of the conversation list's row and gives its entry. */
    private static View conversationMenuEntry(AGEphone main, int row, int entry) {
        // The row is a child index of the list, so it counts only the rows currently laid out. The
        // menu dialog is the newest dialog, and the entry is found in it by id.
        ListView list = main.findViewById(R.id.ConversationList);
        ((ConversationItemView) list.getChildAt(row)).showContextMenuDialog();
        return ShadowDialog.getLatestDialog().findViewById(entry);
    }

    /** A call from 0301234567 taken from its row's menu as the second line: the first call is held. */
    private CallStatus takeSecondLineHoldingTheFirst(SipService service, AGEphone main) throws Exception {
        // The existing call is row 0, so the incoming call appears as row 1. Its PickupGroup entry
        // answers it, and the first call must move to HOLD.
        ShadowNativeInterface.simulateIncomingCall("0301234567");
        run();
        conversationMenuEntry(main, 1, R.id.PickupGroup).performClick();
        run();
        CallStatus calls = service.getCurrentSipStatus().getCallStatus();
        assertEquals(CallDataProvider.CallState.HOLD, calls.getData()[0].getCallState());
        return calls;
    }

    /**
     * With a call to 55 and a call from 0301234567 taken as the second line (55 is held), the
     * held call's menu offers the transfer to the other, which ends both calls.
     */
    @Test
    public void secondLineIsOfferedAsTransferTargetAndTheTransferEndsBothCalls() throws Exception {
        SipService service = startSipServiceInThisProcess();
        AGEphone main = dialAsAnotherApp("55");
        CallStatus calls = takeSecondLineHoldingTheFirst(service, main);

        // Row 0 is the held call. Its transfer entry names the other call's number as the target.
        TextView transfer = (TextView) conversationMenuEntry(main, 0, R.id.TransferGroupHeading);
        assertEquals("Transfer to 0301234567", transfer.getText().toString());
        transfer.performClick();
        run();
        // The transfer leaves no busy call: both calls have ended.
        assertEquals(0, calls.getTotalBusyCallCount());
    }

    /** Pick up, on the idle dial pad with nothing typed, calls the profile's pickup number or says there is none. */
    @Test
    public void pickUpCallsThePickupNumberOrSaysThereIsNone() throws Exception {
        SipService service = startSipServiceInThisProcess();
        AGEphone main = openDialPad();
        ActionButtonGroup right = main.findViewById(R.id.ActionButtonGroupRight);
        // On the idle dial pad with nothing typed, the right group shows PICKUP.
        assertEquals(ActionButton.ActionButtonType.PICKUP, shownAction(right));

        touch(shownButton(right));
        run();
        // The first tap comes with no pickup number set. It must bring up the no-pickup dialog and
        // place no call.
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_pickup_number_heading), shadowOf(none).getTitle().toString());
        none.dismiss();
        CallStatus calls = service.getCurrentSipStatus().getCallStatus();
        assertEquals(0, calls.getTotalBusyCallCount());

        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection pickup = new ProfileSettings.ProfileSettingsUpdateCollection();
        // With "88" written as the pickup number, the second tap places exactly one call, to 88.
        pickup.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.GENERAL_PICKUP_NUMBER), "88");
        settings.writeSettingRegularValuesSynchronous(pickup);
        touch(shownButton(right));
        run();
        assertEquals(1, calls.getTotalBusyCallCount());
        assertEquals("88", calls.getData()[0].getRemoteInfo().getUserId());
        // The call is hung up from the centre group, so the test ends with no call busy.
        touch(shownButton((ActionButtonGroup) main.findViewById(R.id.ActionButtonGroupCenter)));
        run();
    }

    /** With the second line taken (the first held), the dial pad's Transfer transfers the held call to it. */
    @Test
    public void transferButtonTransfersTheHeldCallToTheSecondLine() throws Exception {
        SipService service = startSipServiceInThisProcess();
        AGEphone main = dialAsAnotherApp("55");
        CallStatus calls = takeSecondLineHoldingTheFirst(service, main);
        ActionButtonGroup left = main.findViewById(R.id.ActionButtonGroupLeft);
        // With one held call and one active call, the left group shows TRANSFER. A tap must end
        // both calls.
        assertEquals(ActionButton.ActionButtonType.TRANSFER, shownAction(left));
        touch(shownButton(left));
        run();
        assertEquals(0, calls.getTotalBusyCallCount());
    }

    /** The ready-mode dialog shows the ringing time's slider; auto answer chosen there answers after the time set there. */
    @Test
    public void readyModeDialogSetsAutoAnswerAfterItsRingingTime() throws Exception {
        SipService service = startSipServiceInThisProcess();
        AGEphone main = openDialPad();
        main.findViewById(R.id.ReadyModeDisplayIcon).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar ringingTime = dialog.findViewById(R.id.RingingTimeoutDelay);
        // Both heights must be above zero, so the slider and its label are laid out rather than
        // hidden.
        assertTrue(ringingTime.getHeight() > 0 && dialog.findViewById(R.id.ShowRingingTimeout).getHeight() > 0);
        ringingTime.setProgress(17);
        ListView modes = dialog.findViewById(R.id.ReadyModeList);
        // The mode at position 1 is picked after the slider is set. The label then reads 10 s, and
        // the positive button stores the choice.
        modes.performItemClick(modes.getChildAt(1), 1, modes.getItemIdAtPosition(1));
        assertEquals("Ringing timeout: 10 s", ((TextView) dialog.findViewById(R.id.ShowRingingTimeout)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();

        ShadowNativeInterface.simulateIncomingCall("0301234567");
        // Nine seconds after the call arrives it is still RINGING. Two seconds later, 11 s in all,
        // it is TALKING, so the automatic answer falls between the two checks, around the 10 s
        // shown.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        CallStatus calls = service.getCurrentSipStatus().getCallStatus();
        assertEquals(CallDataProvider.CallState.RINGING, calls.getData()[0].getCallState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(CallDataProvider.CallState.TALKING, calls.getData()[0].getCallState());
    }

    /** The colour that a row of a list shows under its content. */
    private static int rowColour(View row) {
        // getCurrent() gives the drawable for the row's present state, such as the one a state
        // list selects. Any background that is not a ColorDrawable counts as transparent.
        Drawable shown = row.getBackground() == null ? null : row.getBackground().getCurrent();
        return shown instanceof ColorDrawable ? ((ColorDrawable) shown).getColor() : Color.TRANSPARENT;
    }

    /** The ready-mode dialog marks the stored mode's row, and then the row that the user picks. */
    @Test
    public void readyModeDialogMarksTheChosenMode() throws Exception {
        AGEphone main = acceptEulaAndOpenMainScreen();
        main.findViewById(R.id.ReadyModeDisplayIcon).performClick();
        settle();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.ReadyModeList);
        int stored = modes.getCheckedItemPosition();
        // `other` is 1 when the stored position is 0 and 0 otherwise, so it is always a different
        // row from the stored one.
        int other = stored == 0 ? 1 : 0;
        assertNotEquals(Color.TRANSPARENT, rowColour(modes.getChildAt(stored)));
        assertEquals(Color.TRANSPARENT, rowColour(modes.getChildAt(other)));
        // After the click, the colour moves from the stored row to the picked row.
        modes.performItemClick(modes.getChildAt(other), other, modes.getItemIdAtPosition(other));
        assertEquals(Color.TRANSPARENT, rowColour(modes.getChildAt(stored)));
        assertNotEquals(Color.TRANSPARENT, rowColour(modes.getChildAt(other)));
    }
}
