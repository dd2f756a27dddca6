/*
 * Host stand-in (Robolectric), not part of the app: one process of the phone app, run by Robolectric in
 * this JVM (its manifest, resources and Application). The Activity process ("agephone.process" unset
 * or "Activity") opens Link and starts the Service process's JVM with this same class; the Service
 * process joins Link. Each process has the device's contacts and call log providers and its Wi-Fi; the
 * Activity process has the device's contact picker, share sheet and audio player.
 * Started by host.Start, not by the test suite (its name matches no test pattern).
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.contacts.ContactPickerStandIn;
import com.android.intentresolver.ShareSheetStandIn;
import com.android.music.AudioPlayerStandIn;
import com.android.providers.contacts.CallLogProviderStandIn;
import com.android.providers.contacts.ContactsProviderStandIn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.allaza.AGEphone.JNI.SipRegistrarStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLinkedContextImpl.class, ShadowWifiNetworkConnection.class, ShadowLinkedAudioManager.class,
        ShadowGoogleSignatureVerifier.class, PlayServicesStandIn.ShadowBootedApplication.class,
        PlayServicesStandIn.ShadowDataItemRef.class, ShadowCountryGeocoder.class,
        ShadowFileBackupHelperBase.class},
        instrumentedPackages = {"com.google.android.gms.common.GoogleSignatureVerifier",
            "com.google.android.gms.wearable.internal.zzdf"})
public class PhoneProcess {

    @Test
    public void run() throws Exception {
        boolean activityProcess = !"Service".equals(System.getProperty(ShadowProcessActivityManager.PROCESS_PROPERTY));
        // the SIP registrar's accounts: the one README's session enters, and those that the start's card login server
        // and NTT gateway give (Start.startServers); the registrar is reached from the Service process
        SipRegistrarStandIn.addAccount("201", "secret");
        SipRegistrarStandIn.addAccount("8100", "secret");
        SipRegistrarStandIn.addAccount("ntt-user", "secret");
        if (System.getProperty(Start.LOCALE_PROPERTY) != null) {
            // the device's language setting: its resources and the default locale
            Locale locale = Locale.forLanguageTag(System.getProperty(Start.LOCALE_PROPERTY));
            RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
            Locale.setDefault(locale);
        }
        if (activityProcess) {
            // the device's contact picker (its contacts app's screen), share sheet and audio player
            IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
            pick.addDataScheme("content");
            pick.addDataAuthority(ContactsContract.AUTHORITY, null);
            addActivity(ContactPickerStandIn.class, pick);
            addActivity(ShareSheetStandIn.class, new IntentFilter(Intent.ACTION_CHOOSER));
            IntentFilter play = IntentFilter.create(Intent.ACTION_VIEW, "audio/*");
            play.addDataScheme("file");
            play.addDataScheme("content");
            addActivity(AudioPlayerStandIn.class, play);
            Link.listen(PhoneProcess::startServiceProcess);
        } else {
            Link.connect();
        }
        // the device's providers, in each process as on a device (their data in the device's folder)
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        new Device().run(activityProcess, activityProcess && !Boolean.getBoolean(Start.NO_INPUT_PROPERTY));
    }

    /** An activity of another app on the device, which the filter's intents start. */
    private static void addActivity(Class<?> activity, IntentFilter filter) {
        ComponentName component = new ComponentName(activity.getPackage().getName(), activity.getName());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Starts the Service process's JVM: this class, with the same class path, data directory and port. */
    static void startServiceProcess() {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Xmx2g");
        command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        for (String property : new String[] {ShadowLinkedContextImpl.DATA_DIR_PROPERTY, "robolectric.graphicsMode",
                "robolectric.usePreinstrumentedJars", "robolectric.logging", Start.LOCALE_PROPERTY,
                "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) { // the device's names and trust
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
