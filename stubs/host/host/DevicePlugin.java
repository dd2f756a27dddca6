/*
 * Host stand-in (Robolectric), not part of the app: the device's part that Robolectric leaves out. The
 * device reports the CPU ABI that the app's native library is built for ("armeabi"), as a phone that
 * runs the app does (Robolectric reports "unknown"); a start's device has its external storage in its own
 * folder ("storage"), kept from one start to the next (Robolectric's is a new temporary folder each
 * run). Runs before each Application is created.
 */
package host;

import android.os.Build;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class DevicePlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
        java.io.File storage = Device.deviceFile("storage");
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
            // The state is always mounted here, whereas on a phone it can also be unmounted or
            // removed.
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        }
    }
}
