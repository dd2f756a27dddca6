/*
 * Host stand-in (Robolectric shadow), not part of the app: on a device, a broadcast addressed to a
 * component (an explicit broadcast) reaches only the receiver it names; Robolectric also hands it to
 * every registered receiver whose filter matches its action. This shadow delivers an explicit
 * broadcast to the named receiver only, on the main looper, as the device does. An ordered broadcast
 * is handed to its receivers one after another in one turn of the main looper (highest priority
 * first, until one aborts it): Robolectric's own chain lets two broadcasts in flight to one receiver
 * finish each other's result. A bind to Play services goes to the device's Play services
 * (PlayServicesStandIn) where the device has them.
 */
package host;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowExplicitContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return PlayServicesStandIn.bind(service, conn) || super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (!toNamedReceiver(intent)) {
            super.sendBroadcast(intent);
        }
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        // The receiverPermission is not checked for a broadcast that names a receiver. On Android
        // only a receiver holding that permission gets the broadcast.
        if (!toNamedReceiver(intent)) {
            super.sendBroadcast(intent, receiverPermission);
        }
    }

    /** Delivers an explicit broadcast to the receiver it names; false for a broadcast that names none. */
    private static boolean toNamedReceiver(Intent intent) {
        if (intent.getComponent() == null) {
            return false;
        }
        for (final ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                final Intent delivered = new Intent(intent);
                new Handler(Looper.getMainLooper()).post(() -> wrapper.broadcastReceiver.onReceive(wrapper.context, delivered));
            }
        }
        return true;
    }

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        final Intent delivered = new Intent(intent);
        final List<ShadowApplication.Wrapper> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The receiverPermission plays no part in choosing receivers here. On Android a
            // receiver without that permission is skipped.
            if (wrapper.intentFilter.match(wrapper.context.getContentResolver(), delivered, false, "ordered") >= 0) {
                receivers.add(wrapper);
            }
        }
        receivers.sort((a, b) -> b.intentFilter.getPriority() - a.intentFilter.getPriority());
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ShadowApplication.Wrapper wrapper : receivers) {
                // Each receiver gets a fresh pending result with code 0 and no data or extras. So
                // a result code, data or extras that one receiver sets is not passed on to the
                // next, as Android passes them along an ordered broadcast.
                wrapper.broadcastReceiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                        ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                        ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, true)));
                AtomicBoolean abort = new AtomicBoolean();
                shadowOf(wrapper.broadcastReceiver).onReceive(wrapper.context, delivered, abort);
                if (abort.get()) {
                    return;
                }
            }
        });
    }
}
