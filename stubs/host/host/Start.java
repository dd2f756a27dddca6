/*
 * Host stand-in (Robolectric), not part of the app: the start command's main class (start.sh). "phone"
 * runs the phone app's Activity process here, which starts its Service process in a second JVM;
 * "watch" runs the watch app; "jar" runs the Jar example (stubs/host/example) as the phone app runs.
 * Each runs its Robolectric process class through JUnitCore, outside of the test suite, with
 * Robolectric's native graphics (Linux x86-64 and aarch64). The phone's start also runs the outside
 * servers that the app's settings point to, on loopback, and the activation server that its code names,
 * whose name the device resolves to loopback (README names them).
 */
package host;

import com.allaza.AGEphone.Brastel.BrastelLoginServerStandIn;
import com.allaza.AGEphone.GCM.RemoteWakeupServerStandIn;
import com.allaza.AGEphone.NTT.Provisioning.NttProvisioningServerStandIn;
import com.allaza.AGEphone.Service.Activate.ActivateServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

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
     * gateway (at the NTT templates' account domain) with one free extension, the remote wakeup
     * server and the activation server.
     */
    private static void startServers() {
        try {
            new BrastelLoginServerStandIn("sip.localhost").addCard("12345678", "4321", "8100", "secret", "Card user");
            new NttProvisioningServerStandIn("sip.localhost", 18562).addExtension("3", "ntt-user", "secret");
            new RemoteWakeupServerStandIn(18564);
            startActivationServer(new File("target/activate-server.p12"), new File(System.getenv(Device.DEVICE_DIR_VARIABLE)));
        } catch (Exception e) {
            System.out.println("host: the outside servers are not all started (" + e + ")");
        }
    }

    /**
     * The activation server (https://activate.example/, the https port of loopback) in a JVM of its own, which makes
     * its key now and ends with this one (its input); the device (its files in its folder) resolves activate.example
     * to this machine, as its hosts file says (the machine's own names and that one), and trusts the server's
     * certificate beside the usual ones (its trust store).
     */
    static void startActivationServer(File serverKeys, File device) throws Exception {
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                ActivateServerStandIn.class.getName(), serverKeys.getPath(), "443").redirectErrorStream(true).start();
        BufferedReader said = new BufferedReader(new InputStreamReader(server.getInputStream()));
        System.out.println(said.readLine()); // it listens
        Thread saying = new Thread(() -> said.lines().forEach(System.out::println), "activation-server");
        saying.setDaemon(true);
        saying.start();
        device.mkdirs();
        File hosts = new File(device, "hosts");
        Files.writeString(hosts.toPath(), Files.readString(Paths.get("/etc/hosts")) + "\n127.0.0.1 activate.example\n");
        char[] password = "changeit".toCharArray();
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), password);
        trusted.setCertificateEntry("activate.example", ActivateServerStandIn.certificate(serverKeys));
        File trustStore = new File(device, "cacerts");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        // the Service process's JVM starts with them (PhoneProcess)
        System.setProperty("jdk.net.hosts.file", hosts.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
    }
}
