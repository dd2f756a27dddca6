/*
 * Host stand-in (Robolectric), not part of the app: the Context calls that cross processes on Android.
 * A broadcast is delivered here as Robolectric does and also sent over Link to the other process; a
 * service that the manifest puts in the other process (named, or found by its action) is started,
 * stopped and bound there, one of this process is created, started and stopped here. Both processes
 * keep their files, databases and preferences in one app data directory (-Dagephone.dataDir), as the
 * two processes of one app do on a device.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowLinkedContextImpl extends ShadowExplicitContextImpl {

    public static final String DATA_DIR_PROPERTY = "agephone.dataDir";

    @Implementation
    protected File getDataDir() {
        File dir = new File(System.getProperty(DATA_DIR_PROPERTY));
        dir.mkdirs();
        return dir;
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        Link.broadcast(intent, null, false);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        super.sendBroadcast(intent, receiverPermission);
        Link.broadcast(intent, receiverPermission, false);
    }

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        super.sendOrderedBroadcast(intent, receiverPermission);
        Link.broadcast(intent, receiverPermission, true);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Intent explicit = explicit(service);
        if (!inOtherProcess(explicit)) {
            super.startService(service);
            Link.startHere(explicit);
            return explicit.getComponent();
        }
        Link.startService(explicit);
        // The component is returned whether or not the other process has such a service. Android's
        // startService returns null for a service that does not exist.
        return explicit.getComponent();
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        Intent explicit = explicit(name);
        if (!inOtherProcess(explicit)) {
            return super.stopService(name) | Link.stopHere(explicit);
        }
        Link.stopService(explicit);
        // This is always true here. Android's stopService gives true only when a running service
        // was actually stopped.
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Intent explicit = explicit(service);
        if (!inOtherProcess(explicit)) {
            return super.bindService(service, conn, flags);
        }
        Link.bindService(explicit, conn);
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (!Link.unbindService(conn)) {
            super.unbindService(conn);
        }
    }

    private static boolean inOtherProcess(Intent intent) {
        if (!Link.isActive() || intent.getComponent() == null) {
            return false;
        }
        try {
            return !Device.processName().equals(RuntimeEnvironment.getApplication().getPackageManager()
                    .getServiceInfo(intent.getComponent(), 0).processName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** An intent that names no class goes to the service that its action resolves to, as on a device. */
    private static Intent explicit(Intent intent) {
        ResolveInfo info = intent.getComponent() != null ? null
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? intent : new Intent(intent).setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
    }
}
