/*
 * Host stand-in (Robolectric), not part of the app: the device that runs one process of the app in this
 * JVM. Its loop runs the main thread in real time, starts the activities the app asks for (the launcher
 * activity first) and takes typed commands from standard input as the touch screen, the keys and the
 * remote party; the screen is saved as PNG with Robolectric's native graphics. README.md lists the
 * commands. The Service process has no screen: it runs its services and plays the remote party. The
 * device keeps its own data (contacts, call log, log buffer, backup) in its folder, AGEPHONE_DEVICE_DIR.
 */
package host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.allaza.AGEphone.Activity.UserInterface.ScreenlockViewSliderBar;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingSubWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /** The device's own folder (its contacts, call log, log buffer and backup), kept apart from the app's data (start.sh). */
    public static final String DEVICE_DIR_VARIABLE = "AGEPHONE_DEVICE_DIR";

    private static final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    private static Device current;
    /** The time a user takes from one command to the next. */
    private static final long PACE_MILLIS = 300;

    /** Handles the remote party's commands in the Service process (the native SIP stand-in's calls). */
    public interface RemoteParty {
        void command(String[] words);
    }

    public static RemoteParty remoteParty;

    /** A command that the device can't carry out (no such view shown, none that a finger reaches, no slider): no fault of the app. */
    private static final class Refused extends RuntimeException {
        Refused(String what) {
            super(what);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** For each activity started for a result: hands its result to the activity that asked, when it finishes. */
    private final Map<Activity, Runnable> results = new HashMap<>();
    private Menu menu;
    private long resumeAt;
    private String awaited;
    private boolean quit;
    /** The home screen shows: the app's task is in the back (or no activity has started since the boot). */
    private boolean home;
    /** A command that waits for its view to show (as a user waits before a tap), then runs once. */
    private String waitedFor;
    /** The awaited views that didn't show in time. */
    public final List<String> missed = new ArrayList<>();

    public static String processName() {
        return RuntimeEnvironment.getApplication().getPackageName() + "."
                + System.getProperty(ShadowProcessActivityManager.PROCESS_PROPERTY, "Activity");
    }

    /** A file in the device's own folder, or null where the device has none (a test's process). */
    public static java.io.File deviceFile(String name) {
        String dir = System.getenv(DEVICE_DIR_VARIABLE);
        if (dir == null) {
            return null;
        }
        new java.io.File(dir).mkdirs();
        return new java.io.File(dir, name);
    }

    /** Runs on the main thread when the loop next turns. */
    static void post(Runnable runnable) {
        inbox.add(runnable);
    }

    /** A typed command (from standard input, the other process or a test), taken in turn. */
    public static void command(String line) {
        typed.add(line);
    }

    public static Device current() {
        return current;
    }

    /** Runs this JVM's process until "quit" or the end of standard input. */
    public void run(boolean screen, boolean readInput) throws Exception {
        current = this;
        // frames come with the clock, 20 a second as on a slow device; view animations run (and end) as their
        // views are drawn (native graphics), not by Robolectric's runner that spins on endless ones
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        ShadowView.setUseRealViewAnimations(true);
        if (ShadowView.useRealGraphics()) {
            ShadowView.setUseRealDrawTraversals(true);
        }
        forgetOtherProcessReceivers();
        HostMediaPlayer.install();
        keepLog(screen);
        if (screen && Boolean.getBoolean(Start.BOOT_PROPERTY)) {
            // the device boots with the app installed: its receivers get the broadcast (the Service process's
            // too, which starts for it), no activity starts
            home = true;
            Link.ensurePeer();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (screen) {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .putExtra("arguments", System.getProperty(Start.ARGUMENTS_PROPERTY, "")));
        }
        if (readInput) {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        command(line);
                    }
                } catch (IOException e) {
                    // the input ends as it does at its end
                }
                command("quit");
            }, "typed-commands");
            reader.setDaemon(true);
            reader.start();
        }
        long last = System.nanoTime();
        while (!quit) {
            Runnable runnable = inbox.poll(10, TimeUnit.MILLISECONDS);
            try {
                if (runnable != null) {
                    runnable.run();
                }
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                if (screen) {
                    followActivities();
                } else {
                    // the one screen is the Activity process's: activities started here show there
                    for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                            next = shadowOf(app).getNextStartedActivity()) {
                        Link.startActivity(next);
                    }
                }
                if (awaited != null && (shown(awaited) || SystemClock.uptimeMillis() >= resumeAt)) {
                    if (!shown(awaited)) {
                        if (waitedFor == null) { // a command's own view is told as the command is refused
                            System.out.println("host: \"" + awaited + "\" was not shown in time");
                        }
                        missed.add(awaited);
                    }
                    awaited = null;
                    resumeAt = 0;
                }
                if (awaited == null && SystemClock.uptimeMillis() >= resumeAt && (waitedFor != null || !typed.isEmpty())) {
                    String line = waitedFor != null ? waitedFor : typed.poll();
                    resumeAt = SystemClock.uptimeMillis() + PACE_MILLIS; // a user's pace
                    try {
                        execute(line);
                    } catch (Refused refused) {
                        System.out.println("host: \"" + line.trim() + "\" refused: " + refused.getMessage());
                    }
                }
            } catch (Throwable t) {
                System.out.println("host: uncaught in " + processName());
                t.printStackTrace(System.out);
            }
        }
    }

    /**
     * The device's log buffer, which its logcat reads (stubs/host/bin/logcat): each log line of this process goes to
     * standard output as before and into the buffer in logcat's threadtime format (date and time, process and
     * thread id, level, tag and message).
     */
    private static void keepLog(boolean boot) throws IOException {
        java.io.File buffer = deviceFile("logcat");
        if (buffer == null || ShadowLog.stream == null) {
            return;
        }
        // the buffer starts empty when the device starts (with the Activity process, the first one); lines go on at
        // its end, also after logcat -c has emptied it
        if (boot) {
            new FileOutputStream(buffer).close();
        }
        FileOutputStream log = new FileOutputStream(buffer, true);
        ShadowLog.stream = new java.io.PrintStream(ShadowLog.stream, true) {
            @Override
            public void println(String line) {
                super.println(line);
                int tag = line.indexOf(": ");
                if (line.length() < 3 || line.charAt(1) != '/' || tag < 0) {
                    return;
                }
                // Logcat's threadtime shows the kernel's thread id, but here the thread column is
                // the JVM's own Thread id. That is not an OS thread id, so it matches no tid that
                // other tools on a device would show.
                String prefix = String.format(java.util.Locale.US, "%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$5d %3$5d %4$c %5$s: ",
                        new java.util.Date(), ProcessHandle.current().pid(), Thread.currentThread().getId(), line.charAt(0),
                        line.substring(2, tag));
                StringBuilder lines = new StringBuilder();
                for (String part : line.substring(tag + 2).split("\n")) {
                    lines.append(prefix).append(part).append('\n');
                }
                try {
                    log.write(lines.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // the buffer is full or gone: the line is lost, as on a device
                }
            }
        };
    }

    /** Robolectric registers every receiver of the manifest; a process runs only its own. */
    private void forgetOtherProcessReceivers() throws PackageManager.NameNotFoundException {
        ActivityInfo[] receivers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
        List<String> others = new ArrayList<>();
        for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
            if (!processName().equals(receiver.processName)) {
                others.add(receiver.name);
            }
        }
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (others.contains(wrapper.broadcastReceiver.getClass().getName())) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
    }

    /**
     * The device's backup service, in the app's own process: "backup" has the app's backup agent (the manifest's)
     * write its data, which the device keeps in its folder (file "backup": each entity's key, size and bytes);
     * "restore" hands that data to the agent's onRestore, and then the app ends, as Android ends an app whose
     * data it restored, so that its next start reads them.
     */
    private void backupService(boolean backup) throws Exception {
        android.app.backup.BackupAgent agent = org.robolectric.android.controller.BackupAgentController.of(
                (android.app.backup.BackupAgent) Class.forName(app.getApplicationInfo().backupAgentName)
                        .getDeclaredConstructor().newInstance()).create().get();
        java.io.File data = deviceFile("backup");
        try (android.os.ParcelFileDescriptor state = android.os.ParcelFileDescriptor.open(deviceFile("backup-state"),
                android.os.ParcelFileDescriptor.parseMode("rwt"))) {
            if (backup) {
                android.app.backup.BackupDataOutput output = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
                // The old state is always null here, so an agent that reads it makes a full backup
                // each time. Android hands it the state written by the previous backup, kept apart
                // from the new state it writes.
                agent.onBackup(null, output, state);
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(data))) {
                    for (org.robolectric.shadows.BackupDataEntity entity : shadowOf(output).getEntities()) {
                        out.writeUTF(entity.key());
                        out.writeInt(entity.dataSize());
                        out.write(entity.data(), 0, entity.dataSize());
                    }
                }
                System.out.println("host: backed up to " + data);
            } else {
                org.robolectric.shadows.BackupDataInputBuilder input = org.robolectric.shadows.BackupDataInputBuilder.newBuilder();
                try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(data))) {
                    while (in.available() > 0) {
                        String key = in.readUTF();
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        input.addEntity(org.robolectric.shadows.BackupDataEntity.create(key, bytes));
                    }
                }
                // Android passes the versionCode of the app that made the backup. This passes the
                // installed app's, so an agent that checks it always sees its own version, even
                // for data backed up by another one.
                agent.onRestore(input.build(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, state);
                System.out.println("host: restored from " + data + "; the app ends");
                quit = true;
            }
        }
    }

    // The activities: started as the app asks, finished as they finish.

    private Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Starts the activity for this intent; gives it, or null if none was started. */
    private Activity start(Intent intent) throws ClassNotFoundException, PackageManager.NameNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("host: no activity of this app or the device for " + intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        intent = new Intent(intent).setComponent(component);
        int launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        // With FLAG_ACTIVITY_CLEAR_TOP and a standard launch mode (no FLAG_ACTIVITY_SINGLE_TOP),
        // Android finishes the found activity and creates it again; here it is always kept and
        // gets onNewIntent. A singleTop launch mode or FLAG_ACTIVITY_SINGLE_TOP is not looked at:
        // a new instance is built even when that class is on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().getClass().getName().equals(component.getClassName())) {
                    boolean stopped = home || i < activities.size() - 1;
                    while (activities.size() > i + 1) {
                        ActivityController<?> above = activities.remove(activities.size() - 1);
                        (home ? above : above.pause().stop()).destroy();
                    }
                    home = false;
                    if (stopped) {
                        activities.get(i).restart();
                    }
                    activities.get(i).newIntent(intent).resume();
                    return null;
                }
            }
        }
        Activity previous = top();
        // Android pauses the previous activity, creates and resumes the new one, and only then
        // stops the previous one. Here the previous one is stopped before the new one's onCreate
        // runs, so their callbacks come in another order than on a device.
        if (previous != null && !home) {
            activities.get(activities.size() - 1).pause().stop();
        }
        home = false;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        // the device starts an activity in the orientation that its manifest entry asks for
        controller.get().setRequestedOrientation(app.getPackageManager().getActivityInfo(component, 0).screenOrientation);
        activities.add(controller.setup());
        System.out.println("host: started " + component.getShortClassName());
        return controller.get();
    }

    private void followActivities() throws ClassNotFoundException, PackageManager.NameNotFoundException {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                next = shadowOf(app).getNextStartedActivity()) {
            ShadowActivity.IntentForResult request = ReflectionHelpers.callInstanceMethod(instrumentation,
                    "getNextStartedActivityForResult");
            Activity caller = top();
            Activity started = start(next);
            if (started != null && caller != null && request.requestCode >= 0) {
                Intent asked = next;
                results.put(started, () -> shadowOf(caller).receiveResult(asked,
                        shadowOf(started).getResultCode(), shadowOf(started).getResultIntent()));
            }
        }
        for (ActivityController<? extends Activity> controller : activities) {
            if (shadowOf(controller.get()).isTaskMovedToBack()) {
                // the app's task goes to the back (moveTaskToBack): the home screen shows until the app is opened again
                ReflectionHelpers.setField(shadowOf(controller.get()), "isTaskMovedToBack", false);
                if (!home) {
                    home = true;
                    activities.get(activities.size() - 1).pause().stop();
                    System.out.println("host: the app went to the back; the home screen shows");
                }
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                boolean wasTop = i == activities.size() - 1;
                activities.remove(i);
                // Android pauses a finishing top activity, restarts and resumes the one below, and
                // only then stops and destroys the finished one. Here it is destroyed first, its
                // result handed on, and the one below restarted afterwards.
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                System.out.println("host: finished " + controller.get().getClass().getSimpleName());
                Runnable result = results.remove(controller.get());
                if (result != null) {
                    result.run();
                }
                if (wasTop && !activities.isEmpty() && !home) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
    }

    // The screen: its windows, top last.

    private List<View> windows() {
        if (home) {
            return new ArrayList<>(); // the app shows none of its windows
        }
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(
                ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "mViews"));
        Activity top = top();
        int first = top == null ? -1 : roots.indexOf(top.getWindow().getDecorView());
        roots = roots.subList(Math.max(first, 0), roots.size());
        roots.removeIf(root -> root.getVisibility() != View.VISIBLE);
        return roots;
    }

    /** The shown view with this id name ("name" or "android:name") or this text, in the top window first. */
    private View find(String key) {
        return find(key, false);
    }

    /**
     * The view that a finger on it touches: one in the top window, or in a window under windows that let the
     * touches through (a toast, a popup that isn't modal); a dialog takes the touches of all under it.
     */
    private View touched(String key) {
        return find(key, true);
    }

    private View find(String key, boolean touch) {
        List<View> roots = windows();
        Collections.reverse(roots);
        for (View root : roots) {
            View view = find(root, key);
            if (view != null) {
                return view;
            }
            int flags = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags;
            if (touch && (flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (flags
                    & (android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                find(key); // a view shown nowhere is told as such
                // On Android a window without FLAG_NOT_TOUCH_MODAL also receives the touches
                // outside it, so such a tap can cancel a dialog that cancels on outside touch.
                // Here the tap is refused and reaches no window at all.
                throw new Refused("\"" + key + "\" is under a window that takes the touches (a dialog): not touched");
            }
        }
        throw new Refused("no view shown with id or text \"" + key + "\"");
    }

    /** Shown and laid out where it is drawn (a user taps what the screen shows). */
    private boolean shown(String key) {
        try {
            for (View view = find(key); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.isLayoutRequested()) {
                    return false;
                }
            }
            return true;
        } catch (Refused e) {
            return false;
        }
    }

    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view)) || view instanceof TextView && key.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return null;
        }
        try {
            String name = view.getResources().getResourceEntryName(view.getId());
            return "android".equals(view.getResources().getResourcePackageName(view.getId())) ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void tap(View view, boolean longPress) {
        // A view of zero width or height gets performClick or performLongClick straight away,
        // which no finger on a device could do. Its touch listeners and pressed state are skipped.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            if (longPress) {
                view.performLongClick();
            } else {
                view.performClick();
            }
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger drags across the slider to PERCENT of its width, from where its head is: a SeekBar's thumb, the
     * head of the lock screen's slider (at rest where it draws it: its originSliderFactor). A setting widget, or a
     * view in it such as its heading, is no slider: the finger drags the SeekBar in the widget. Any other view is
     * refused.
     */
    private void slide(View view, int percent) {
        if (!(view instanceof SeekBar) && !(view instanceof ScreenlockViewSliderBar)) {
            View widget = view;
            while (widget != null && !(widget instanceof SettingWidgetInterface) && !(widget instanceof SettingSubWidgetInterface)) {
                widget = widget.getParent() instanceof View ? (View) widget.getParent() : null;
            }
            SeekBar seekBar = widget == null ? null : seekBar(widget);
            if (seekBar == null) {
                throw new Refused("no slider, nor a setting widget with one");
            }
            view = seekBar;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // a SeekBar's thumb where it draws it (at the end of the bar, still on the view)
        float x = view instanceof SeekBar ? at[0] + view.getPaddingLeft() - ((SeekBar) view).getThumbOffset()
                + ((SeekBar) view).getThumb().getBounds().exactCenterX()
                : at[0] + view.getPaddingLeft() + width * ReflectionHelpers.<Float>getField(view, "originSliderFactor");
        float to = at[0] + view.getPaddingLeft() + width * percent / 100f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The moves carry time stamps 20 ms apart, but the main looper does not run between them
        // as it would on a device. Handlers and animations posted during the drag wait until after
        // the up event.
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x + (to - x) * step / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
    }

    private SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return view.isShown() ? (SeekBar) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void key(int code) {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            return; // the home screen
        }
        View root = roots.get(roots.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void showViews(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (id != null || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " " + id)
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i), indent + (id == null ? "" : " "));
            }
        }
    }

    private void screenshot(String file) throws IOException {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            canvas.save();
            // Each window is drawn centred on the screen, whereas Android places a window by its
            // layout parameters (gravity, x, y). A toast, or a popup anchored to a view, therefore
            // shows in the middle of the picture here.
            canvas.translate((metrics.widthPixels - root.getWidth()) / 2f, (metrics.heightPixels - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: saved " + file);
    }

    private MenuItem menuItem(String key) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (key.equals(String.valueOf(item.getTitle())) || key.equals(String.valueOf(item.getItemId()))) {
                return item;
            }
        }
        throw new Refused("no menu item \"" + key + "\"");
    }

    private AdapterView<?> list(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> list = ((ViewGroup) view).getChildAt(i).isShown() ? list(((ViewGroup) view).getChildAt(i)) : null;
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** From the Activity process, hands the command on to the Service process (which has its own notifications). */
    private static boolean toServiceProcess(String line) {
        boolean handedOn = Link.isActive() && processName().endsWith(".Activity");
        if (handedOn) {
            Link.command(line);
        }
        return handedOn;
    }

    private void execute(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String rest = line.trim().contains(" ") ? line.trim().substring(words[0].length()).trim() : "";
        // a name of several words before a last word that is a number (slide's percent, await's seconds)
        String last = rest.substring(rest.lastIndexOf(' ') + 1);
        String name = rest.contains(" ") ? rest.substring(0, rest.lastIndexOf(' ')) : rest;
        String view = words[0].equals("type") || words[0].equals("item") && words.length > 2 ? words[1]
                : words[0].equals("slide") ? name : words[0].endsWith("tap") ? rest : null;
        if (view != null && line != waitedFor && !shown(view)) {
            waitedFor = line;
            awaited = view;
            resumeAt = SystemClock.uptimeMillis() + 10_000;
            return;
        }
        waitedFor = null;
        switch (words[0]) {
            case "":
                break;
            case "quit":
                quit = true;
                break;
            case "wait":
                resumeAt = SystemClock.uptimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                break;
            case "await":
                boolean timed = rest.contains(" ") && last.matches("\\d+");
                awaited = timed ? name : rest;
                resumeAt = SystemClock.uptimeMillis() + 1000 * (timed ? Long.parseLong(last) : 60);
                break;
            case "tap":
                tap(touched(rest), false);
                break;
            case "longtap":
                tap(touched(rest), true);
                break;
            case "type":
                TextView field = (TextView) touched(words[1]);
                field.requestFocus();
                // The whole text is replaced by one setText, without key events or an input
                // method, so a text watcher fires once and key listeners never do. A keyboard on a
                // device inserts each character at the cursor.
                field.setText(words.length > 2 ? words[2] : "");
                break;
            case "slide":
                slide(touched(name), Integer.parseInt(last));
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "menu":
                // Android creates the options menu once and on later showings only prepares it,
                // until it is invalidated. Here every "menu" command runs the activity's
                // onCreatePanelMenu again on a fresh menu.
                menu = new RoboMenu(top());
                top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) {
                        System.out.println("host: menu item \"" + menu.getItem(i).getTitle() + "\"");
                    }
                }
                break;
            case "pick":
                // as a device does: the item's own click listener first, then the activity
                MenuItem picked = menuItem(rest);
                MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(picked, "menuItemClickListener");
                if (listener == null || !listener.onMenuItemClick(picked)) {
                    top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, picked);
                }
                // Android closes the panel after a pick and calls onPanelClosed, and so
                // onOptionsMenuClosed; here the menu is only dropped.
                menu = null;
                break;
            case "item":
                // a finger taps the row that the list shows, scrolled to it where it is out of sight
                List<View> roots = windows();
                View named = words.length > 2 ? touched(words[1]) : roots.isEmpty() ? null : list(roots.get(roots.size() - 1));
                int position = Integer.parseInt(words[words.length - 1]);
                if (!(named instanceof AdapterView) || position >= ((AdapterView<?>) named).getCount()) {
                    throw new Refused("no list with a row " + position);
                }
                AdapterView<?> list = (AdapterView<?>) named;
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row == null || row.getTop() < 0 || row.getBottom() > list.getHeight()) {
                    // setSelection jumps to the row; a finger on a device would drag the list. A
                    // scroll listener therefore never sees a touch scroll here.
                    list.setSelection(position);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays its rows out again
                    row = list.getChildAt(position - list.getFirstVisiblePosition());
                }
                tap(row, false);
                break;
            case "views":
                if (home) {
                    System.out.println("host: the home screen (no window of the app)");
                }
                for (View root : windows()) {
                    System.out.println("host: window " + root.getClass().getSimpleName());
                    showViews(root, "  ");
                }
                break;
            case "shot":
                screenshot(rest.isEmpty() ? "screen.png" : rest);
                break;
            case "backup":
            case "restore":
                backupService(words[0].equals("backup"));
                break;
            case "contact":
                com.android.providers.contacts.ContactsProviderStandIn.addContact(app.getContentResolver(), name, last);
                break;
            case "lock":
            case "unlock":
                // the power key: the keyguard locks as the screen goes off; unlocked as the user passes it
                boolean locked = words[0].equals("lock");
                ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
                // On a device the screen going off also pauses and stops the shown activity. Here
                // lock and unlock change only the keyguard state and send the broadcasts, and the
                // activities keep their state.
                keyguard.setKeyguardLocked(locked);
                keyguard.setInRestrictedInputMode(locked);
                if (toServiceProcess(line)) {
                    app.sendBroadcast(new Intent(locked ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
                    if (!locked) {
                        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                    }
                }
                break;
            case "open":
                // another app's link or dial request, with its extras ("true"/"false" as booleans)
                String[] parts = rest.split("\\s+");
                Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[0])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (int i = 1; i < parts.length; i++) {
                    String[] extra = parts[i].split("=", 2);
                    if (extra[1].equals("true") || extra[1].equals("false")) {
                        request.putExtra(extra[0], Boolean.parseBoolean(extra[1]));
                    } else {
                        request.putExtra(extra[0], extra[1]);
                    }
                }
                app.startActivity(request);
                break;
            case "notifications":
                for (StatusBarNotification shown : notifications().getActiveNotifications()) {
                    Bundle extras = shown.getNotification().extras;
                    System.out.println("host: notification " + shown.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " - " + extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                toServiceProcess(line);
                break;
            case "notification":
                // a tap on the notification in the shade: its content intent, then it goes if it cancels itself
                Notification notification = notifications().getNotification(Integer.parseInt(rest));
                if (notification != null) {
                    notification.contentIntent.send();
                    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        app.getSystemService(NotificationManager.class).cancel(Integer.parseInt(rest));
                    }
                } else if (!toServiceProcess(line)) {
                    System.out.println("host: no notification " + rest);
                }
                break;
            case "call":
            case "cancel":
            case "hangup":
                if (remoteParty != null) {
                    remoteParty.command(words);
                } else if (!toServiceProcess(line)) {
                    System.out.println("host: no remote party here");
                }
                break;
            case "location":
                PlayServicesStandIn.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                if (Link.isActive() && processName().endsWith(".Activity")) {
                    Link.command(line); // the device's location, in both processes
                }
                break;
            default:
                System.out.println("host: unknown command \"" + line + "\"");
        }
    }
}
