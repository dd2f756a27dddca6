/*
 * Host stand-in (Robolectric), not part of the app: the start command's main class (start.sh). "phone"
 * runs the phone app's Activity process here, which starts its Service process in a second JVM;
 * "watch" runs the watch app; "jar" runs the Jar example (stubs/host/example) as the phone app runs.
 * Each runs its Robolectric process class through JUnitCore, outside of the test suite, with
 * Robolectric's native graphics (Linux x86-64 and aarch64). The phone's start also runs the outside
 * servers that the app's settings point to, on loopback (README names them).
 */
package host;

import com.allaza.AGEphone.Brastel.BrastelLoginServerStandIn;
import com.allaza.AGEphone.GCM.RemoteWakeupServerStandIn;
import com.allaza.AGEphone.NTT.Provisioning.NttProvisioningServerStandIn;

import java.io.IOException;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {

    /** The device's locale (a language tag such as ja-JP), from start.sh's option --locale. */
    public static final String LOCALE_PROPERTY = "agephone.locale";

    /** The device boots with the app installed (start.sh's option --boot): no activity starts. */
    public static final String BOOT_PROPERTY = "agephone.boot";

    /** Set in tests: the process takes its commands from Device.command, not from standard input. */
    public static final String NO_INPUT_PROPERTY = "agephone.noInput";

    /** The command line's words after the app's name; the launcher activity gets them (extra "arguments"). */
    public static final String ARGUMENTS_PROPERTY = "agephone.arguments";

    private Start() {
    }

    public static void main(String[] args) {
        String what = args.length > 0 ? args[0] : "phone";
        System.setProperty(ARGUMENTS_PROPERTY, String.join(" ", java.util.Arrays.asList(args).subList(Math.min(args.length, 1), args.length)));
        System.setProperty("robolectric.graphicsMode", System.getProperty("robolectric.graphicsMode", "NATIVE"));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", System.getProperty("robolectric.logging", "stdout"));
        if (System.getProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY) == null) {
            System.setProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY, "target/" + what + "-data");
        }
        if ("phone".equals(what)) {
            startServers();
        }
        System.setProperty(PlayServicesStandIn.NODE_PROPERTY, "watch".equals(what) ? "watch" : "phone");
        Class<?> process = "watch".equals(what) ? WatchProcess.class : PhoneProcess.class;
        Result result = new JUnitCore().run(process);
        for (Failure failure : result.getFailures()) {
            System.out.println("host: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The card login server (at the string brastel_login_server_url) with one card, the NTT home
     * gateway (at the NTT templates' account domain) with one free extension, and the remote wakeup
     * server.
     */
    private static void startServers() {
        try {
            new BrastelLoginServerStandIn("sip.localhost").addCard("12345678", "4321", "8100", "secret", "Card user");
            new NttProvisioningServerStandIn("sip.localhost", 18562).addExtension("3", "ntt-user", "secret");
            new RemoteWakeupServerStandIn(18564);
        } catch (IOException e) {
            System.out.println("host: the outside servers are not all started (" + e + ")");
        }
    }
}
