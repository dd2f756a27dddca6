/*
 * Runs the whole phone-start script once, in the class's JVM together with the PhoneProcess side.
 * Class setup makes fresh temporary data and device folders, points the system properties at them
 * and starts the activation server. Class teardown closes Link and clears those properties, so
 * later tests in the same JVM do not inherit them. The test hides hint bubbles, feeds each script
 * line to `Device.command` in order, then hands control to `PhoneProcess.run`. Afterwards it
 * checks that the device recorded nothing in `missed`, that exactly one log file exists and that
 * the Service process stored the activated template.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;

/**
 * The start's own path: the phone app's Activity process here and its Service process in a second
 * JVM (PhoneProcess, as start.sh runs it); a new user's first start up to a registered account (its
 * template activated at the start's activation server) and a dialled call that is established; the
 * event log from the History menu; file logging started from the Settings menu and its log's menu in
 * the log manager; a missed call's notification; the answering machine's announcement screen; a call
 * taken on the lock screen.
 */
public class PhoneStartTest extends PhoneProcess {

    @BeforeClass
    public static void setUpProcess() throws Exception {
        // Every run gets an empty data directory, so the first start is a new user's.
        System.setProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY, Files.createTempDirectory("phone-data").toString());
        // Set to "true" for the whole class, and cleared again in teardown.
        System.setProperty(Start.NO_INPUT_PROPERTY, "true");
        File device = Files.createTempDirectory("phone-device").toFile();
        // The server's keystore file is created inside the device folder made just above.
        Start.startActivationServer(new File(device, "activate-server.p12"), device);
    }

    @AfterClass
    public static void tearDownProcess() throws Exception {
        Link.close();
        System.clearProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY);
        System.clearProperty(Start.NO_INPUT_PROPERTY);
    }

    @Test
    @Override
    public void run() throws Exception {
        // the user has switched hints off: without native graphics a hint bubble's fade-out never ends
        QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(RuntimeEnvironment.getApplication());
        // The lines are handed to `Device.command` one by one and in order. The numbers after
        // "await" appear to be time limits, and later lines depend on the screens that earlier
        // lines opened.
        for (String line : new String[] {
                "await EulaViewAccept 90", "tap EulaViewAccept",
                // the sound wizard's offer opens once the Service process's SipService is bound
                "await StartButton 90", "tap android:button2",
                // a new profile from the SIP server template, with its account
                "tap ButtonSettings", "tap ProfileManagementButton", "item SettingsProfilesList 1",
                "tap Providers worldwide", "await FolderOpenedContents 10", "tap SIP server", "tap android:button1",
                "type EditAccountDomain sip.localhost", "type EditAccountUserId 201",
                "type EditAccountPassword secret", "tap HeaderDoneButton",
                "tap SIP account 2", "await Ready 20",
                // menu items run their own listeners: the event log lists the registration
                "tap ButtonHistory", "menu", "pick Event log", "await ReachabilityLogItemMessage 10",
                // file logging: LogReaderService runs in this process
                "tap ButtonSettings", "menu", "pick About", "tap Enable logging", "menu", "pick Start logging",
                "tap ButtonDialpad", "tap DialButton5", "tap DialButton5", "tap ActionButtonGroupCenter",
                "await ActionButtonHold 20", "tap ActionButtonGroupCenter",
                // the log manager lists the log: a tap on its row opens the row's context menu
                "tap ButtonSettings", "menu", "pick Stop logging", "menu", "pick Manage logs",
                "item logManagerList 0", "await Send this log 10", "back", "back",
                // a missed call's notification (the Service process's) opens the History tab
                "call 0301234567", "await Accept 20", "cancel", "notification 1", "await CallHistoryView 20",
                // the answering machine's announcement plays the app's sound
                "tap ButtonSettings", "tap Details", "tap Media", "tap Record answering machine message",
                "await AnsweringMachineRecorderView 20", "back",
                // a call ringing behind the keyguard is taken on the lock screen's slider
                "lock", "call 0407778888", "await ScreenLockViewAcceptBar 20", "slide ScreenLockViewAcceptBar 90",
                "await ActionButtonHold 20", "quit"}) {
            Device.command(line);
        }
        // Only after every script line has been given does `PhoneProcess.run` start.
        super.run();
        assertEquals(Collections.emptyList(), Device.current().missed);
        // `list` returns null when the folder does not exist. The null check turns that into a
        // count of 0, so the assertion fails with a count instead of a NullPointerException.
        String[] logs = new File(System.getProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY), "files/AGEphone Beta")
                .list((dir, name) -> name.endsWith(".log"));
        // Exactly one log is expected: logging is started once and stopped once in the script.
        assertEquals(1, logs == null ? 0 : logs.length);
        // the registered profile's template was activated at the activation server, and the Service process recorded it
        assertEquals("standard", RuntimeEnvironment.getApplication().getSharedPreferences("ActivateService", 0)
                .getString("ActivatedProfiles0", null));
    }
}
