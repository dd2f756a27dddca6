/*
 * Host stand-in (Robolectric), not part of the app: the watch app's one process, run by Robolectric in
 * this JVM with the watch's manifest and resources (WatchTestRunner), its data in its own directory and
 * Play services (PlayServicesStandIn) joining the phone start's. Started by host.Start ("watch"), not by
 * the test suite.
 */
package host;

import com.allaza.AGEphone.WatchTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(WatchTestRunner.class)
@Config(shadows = {ShadowLinkedContextImpl.class, ShadowGoogleSignatureVerifier.class,
        PlayServicesStandIn.ShadowBootedApplication.class, PlayServicesStandIn.ShadowDataItemRef.class},
        instrumentedPackages = {"com.google.android.gms.common.GoogleSignatureVerifier",
            "com.google.android.gms.wearable.internal.zzdf"})
public class WatchProcess {

    @Test
    public void run() throws Exception {
        new Device().run(true, true);
    }
}
