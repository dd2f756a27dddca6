/*
 * Host stand-in (Robolectric), not part of the app: the start command's main class (start.sh). "phone"
 * runs the phone app's Activity process here, which starts its Service process in a second JVM;
 * "watch" runs the watch app; "jar" runs the Jar example (stubs/host/example) as the phone app runs.
 * Each runs its Robolectric process class through JUnitCore, outside of the test suite, with
 * Robolectric's native graphics (Linux x86-64 and aarch64).
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {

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
        Class<?> process = "watch".equals(what) ? WatchProcess.class : PhoneProcess.class;
        Result result = new JUnitCore().run(process);
        for (Failure failure : result.getFailures()) {
            System.out.println("host: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
