/*
 * Host stand-in (Robolectric), not part of the app: Android runs the app in two processes,
 * "<package>.Activity" and "<package>.Service", and reports the running one through
 * ActivityManager.getRunningAppProcesses(). Robolectric runs one process per JVM; this shadow names it
 * from the system property "agephone.process" ("Activity" when unset, or "Service").
 */
package host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Process;

import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessActivityManager extends ShadowActivityManager {

    public static final String PROCESS_PROPERTY = "agephone.process";

    @Implementation
    @Override
    protected List<RunningAppProcessInfo> getRunningAppProcesses() {
        String processName = RuntimeEnvironment.getApplication().getPackageName() + "."
                + System.getProperty(PROCESS_PROPERTY, "Activity");
        RunningAppProcessInfo info = new RunningAppProcessInfo(processName, Process.myPid(), null);
        // Always reported as foreground, and only this one process is listed. Android lists each
        // running process of the app with its actual importance and package list.
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return Collections.singletonList(info);
    }
}
