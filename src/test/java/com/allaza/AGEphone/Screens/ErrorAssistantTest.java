/*
 * Checks the error assistant for a SIP registration refused with 403. ErrorAssistantManager
 * matches an ErrorIntent to a group of steps, ErrorAssistantActivity is opened at one of that
 * group's providers, and step names the fragment on top. One test clicks Next through the
 * suggestions to the failure fragment. The other opens the settings from the last suggestion and
 * then delivers a registration-success event through ActivityBroadcastReceiver, which switches the
 * assistant to its success fragment. Each test activates its own application user and deactivates
 * it at the end.
 */
package com.allaza.AGEphone.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor.LogType;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantActivity;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphoneLibraryBase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error assistant for a registration refused with 403, as the activity side receives the service's error. */
@RunWith(RobolectricTestRunner.class)
public class ErrorAssistantTest {

    /**
     * Takes the simple class name of the last fragment in the support fragment manager as the step
     * on screen; an empty list would throw.
     */
    private static String step(ErrorAssistantActivity assistant) {
        java.util.List<android.support.v4.app.Fragment> fragments = assistant.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getClass().getSimpleName();
    }

    @Test
    public void aForbiddenRegistrationOpensTheAssistantWithItsSteps() {
        ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
        };
        ApplicationBase.applicationUserGotActivated(user);
        // Initialized after the user is activated and before any lookup.
        ErrorAssistantManager.initialize();
        // Matching uses both the status code and the log type: 403 on registration gives
        // RegisterForbidden, 408 gives RegisterTimeout, and 403 on the network log matches
        // nothing.
        ErrorAssistantManager.ErrorAssistantGroup forbidden = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(
                new ErrorIntent(403, 0, LogType.LOG_TYPE_SIP_REGISTRATION, "", "", "", false));
        assertEquals("RegisterForbidden", forbidden.getIdentifier());
        assertEquals("RegisterTimeout", ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(
                new ErrorIntent(408, 0, LogType.LOG_TYPE_SIP_REGISTRATION, "", "", "", false)).getIdentifier());
        assertNull(ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(new ErrorIntent(403, 0, LogType.LOG_TYPE_NETWORK, "", "", "", false)));

        // Initialized before the activity is built.
        LayoutManager.initialize(RuntimeEnvironment.getApplication());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ErrorAssistantActivity.class)
                .putExtra("ErrorAssistantProviderUniqueId", forbidden.getFirstErrorAssistantProvider().getUniqueId());
        ErrorAssistantActivity assistant = Robolectric.buildActivity(ErrorAssistantActivity.class, open).setup().get();
        assertEquals("ErrorAssistantSuggestionFragment", step(assistant));
        // the first suggestion's password field hides what is typed
        assertTrue(((android.widget.EditText) assistant.findViewById(R.id.inputPassword)).getTransformationMethod()
                instanceof android.text.method.PasswordTransformationMethod);
        // Each Next click moves one suggestion on, showing "(2/3)" and then "(3/3)". After the
        // third suggestion the failure fragment has no count view, so the fragment name is
        // compared instead.
        for (String next : new String[] {"(2/3)", "(3/3)", "ErrorAssistantFailureFragment"}) {
            assistant.findViewById(R.id.buttonNext).performClick();
            // Idles the main looper so the fragment change made by the click is applied before the
            // check.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.view.View count = assistant.findViewById(R.id.suggestionCountIndication);
            assertEquals(next, count == null ? step(assistant) : ((android.widget.TextView) count).getText().toString());
        }
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }

    /** The account registers while its settings, opened from the last suggestion, are shown: the assistant shows its success. */
    @Test
    public void anAccountRegisteredWhileItsSettingsAreOpenShowsTheSuccess() {
        ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
        };
        ApplicationBase.applicationUserGotActivated(user);
        ErrorAssistantManager.initialize();
        // Two calls to retrieveNext from the first provider give the third provider in the group.
        ErrorAssistantManager.ErrorAssistantProvider otherSuggestions = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(
                new ErrorIntent(403, 0, LogType.LOG_TYPE_SIP_REGISTRATION, "", "", "", false))
                .getFirstErrorAssistantProvider().retrieveNextErrorAssistantProviderInGroupOrNull().retrieveNextErrorAssistantProviderInGroupOrNull();

        LayoutManager.initialize(RuntimeEnvironment.getApplication());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ErrorAssistantActivity.class)
                .putExtra("ErrorAssistantProviderUniqueId", otherSuggestions.getUniqueId());
        ErrorAssistantActivity assistant = Robolectric.buildActivity(ErrorAssistantActivity.class, open).setup().get();
        assistant.findViewById(R.id.settingsButton).performClick();
        // Lets the settings fragment be committed before step reads the fragment list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ErrorAssistantSettingsFragment", step(assistant));

        // Delivers the registration-success event straight to the receiver, with the assistant as
        // context, as the service's broadcast would.
        new ActivityBroadcastReceiver().onReceive(assistant, new ServiceEventIntent(MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ErrorAssistantSuccessFragment", step(assistant));
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }
}
