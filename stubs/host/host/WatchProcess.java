/*
 * Host stand-in (Robolectric), not part of the app: the watch app's one process, run by Robolectric in
 * this JVM with the watch's manifest and resources (WatchTestRunner). Started by host.Start ("watch"),
 * not by the test suite.
 */
package host;

import com.allaza.AGEphone.WatchTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(WatchTestRunner.class)
public class WatchProcess {

    @Test
    public void run() throws Exception {
        new Device().run(true, true);
    }
}
