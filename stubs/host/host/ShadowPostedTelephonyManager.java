/*
 * Host stand-in (Robolectric shadow), not part of the app: on a device, TelephonyManager.listen() hands
 * the listener its first call state later, through the main looper; Robolectric calls it inside
 * listen(). This shadow posts that first call, as the device does.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPostedTelephonyManager extends ShadowTelephonyManager {

    @Override
    protected void initListener(final PhoneStateListener listener, final int flags) {
        new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
    }
}
