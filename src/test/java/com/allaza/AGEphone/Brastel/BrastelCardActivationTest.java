/*
 * Drives the Brastel card activation end to end under Robolectric. A BrastelLoginServerStandIn on
 * "sip.localhost" holds one card. The activation screen is opened with the profile's extras,
 * filled in and submitted, and its result is then handed to the profile's activity-result handler
 * as a returning activity would deliver it. The application user is activated before each test and
 * deactivated after it, so settings and profiles exist only while a test runs. Answers come from
 * other threads, so every check that depends on them goes through await.
 */
package com.allaza.AGEphone.Brastel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Card activation: the activation screen asks the login server (its stand-in), and the Brastel profile takes the answer into its account. */
@RunWith(RobolectricTestRunner.class)
public class BrastelCardActivationTest {

    /**
     * Empty user whose activation and deactivation bracket the application's lifetime in each
     * test; the same instance must be passed to both calls.
     */
    private final ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
    };
    private BrastelLoginServerStandIn server;

    @Before
    public void start() throws Exception {
        server = new BrastelLoginServerStandIn("sip.localhost");
        // Code "12345678" and PIN "4321" are what the screen must send. "8100" and "secret" are
        // what the test later expects as the account user id and password.
        server.addCard("12345678", "4321", "8100", "secret", "Card user");
        ApplicationBase.applicationUserGotActivated(user);
    }

    @After
    public void stop() {
        ApplicationBase.applicationUserGotDeactivated(user, true);
        server.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 400 rounds of 50 ms, about 20 s, and idles the main looper each round so
        // posted callbacks run. The loop stops early as soon as the condition holds.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertEquals(true, condition.call());
    }

    /** Opens the activation screen for the profile as the profile starts it, and activates with code and PIN. */
    private Activity activate(ProfileUniqueIdentifier id, String code, String pin) throws Exception {
        Intent intent = new Intent(ApplicationBase.getContext(), BrastelCardActivation.class)
                .putExtra(BrastelSettingsProfile.BRASTEL_ACTIVITY_EXTRA_PROFILE_UNIQUE_ID, id.toString())
                .putExtra(BrastelSettingsProfile.BRASTEL_ACTIVITY_EXTRA_DELETE_LOGIN_INFORMATION, false);
        // setup() runs create, start and resume, so the views looked up below already exist.
        final Activity activity = Robolectric.buildActivity(BrastelCardActivation.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.BrastelCode)).setText(code);
        ((EditText) activity.findViewById(R.id.BrastelPin)).setText(pin);
        activity.findViewById(R.id.BrastelOkButton).performClick();
        // Waits for either outcome: success finishes the activity, and refusal shows
        // ActivationFailedGroup. The caller's assertions tell which one happened.
        await(() -> activity.isFinishing() || activity.findViewById(R.id.ActivationFailedGroup).isShown());
        return activity;
    }

    @Test
    public void cardActivationFillsTheAccountAndAWrongPinIsRefused() throws Exception {
        final SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        // Creates a fresh "brastel" profile named "Card"; its id is used both for the intent extra
        // and for reading the account settings.
        final ProfileUniqueIdentifier id = settings.createProfileDefinition("brastel", "Card").getProfileUniqueId();
        BrastelSettingsProfile profile = (BrastelSettingsProfile) SettingsProfileRepository.getProfile(id);

        // The PIN is one digit off ("4322" instead of "4321"), so the server refuses and the
        // screen stays open with the wrong-login text.
        Activity refused = activate(id, "12345678", "4322");
        assertEquals(false, refused.isFinishing());
        assertEquals(refused.getString(R.string.brastel_error_wrong_login_data),
                ((TextView) refused.findViewById(R.id.FailureText)).getText().toString());

        Activity activity = activate(id, "12345678", "4321");
        // Passes the finished activity's result code and data to the profile, under the request
        // code the profile uses, as the system would on return.
        profile.handleActivityResult(BrastelSettingsProfile.BRASTEL_ACTIVITY_REQUEST_CODE, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        // The account values are written asynchronously, so the user id is awaited first and the
        // other values are read only after it appears.
        await(() -> "8100".equals(settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_USER_ID)));
        assertEquals("secret", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_PASSWORD));
        assertEquals("sip.localhost", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_DOMAIN));
        assertEquals(true, profile.getLoginIsValid());
        assertEquals("12345678", profile.getLoginCode());
    }
}
