/*
 * Host stand-in (Robolectric), not part of the app: one process of the phone app, run by Robolectric in
 * this JVM (its manifest, resources and Application). The Activity process ("agephone.process" unset
 * or "Activity") opens Link and starts the Service process's JVM with this same class; the Service
 * process joins Link. Started by host.Start, not by the test suite (its name matches no test pattern).
 */
package host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.allaza.AGEphone.JNI.SipRegistrarStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkedContextImpl.class)
public class PhoneProcess {

    @Test
    public void run() throws Exception {
        boolean activityProcess = !"Service".equals(System.getProperty(ShadowProcessActivityManager.PROCESS_PROPERTY));
        // the SIP registrar's account that README's session enters (the registrar is reached from the Service process)
        SipRegistrarStandIn.addAccount("201", "secret");
        if (activityProcess) {
            Link.listen(PhoneProcess::startServiceProcess);
        } else {
            Link.connect();
        }
        new Device().run(activityProcess, activityProcess && !Boolean.getBoolean(Start.NO_INPUT_PROPERTY));
    }

    /** Starts the Service process's JVM: this class, with the same class path, data directory and port. */
    static void startServiceProcess() {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Xmx2g");
        command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        for (String property : new String[] {ShadowLinkedContextImpl.DATA_DIR_PROPERTY, "robolectric.graphicsMode",
                "robolectric.usePreinstrumentedJars", "robolectric.logging"}) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add("-D" + ShadowProcessActivityManager.PROCESS_PROPERTY + "=Service");
        command.add("-D" + Link.PORT_PROPERTY + "=" + Link.port());
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(Start.class.getName());
        command.add("service");
        try {
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
