/*
 * Base for suggestion steps whose success is a completed SIP registration. While the assistant
 * uses a step, it is registered with ActivityBroadcastReceiver; a registration-success service
 * event unregisters it and stops the trying state as a success, other events are only logged.
 * Subclasses overriding the stopped callback must call super, or the callback stays registered;
 * all three forbidden-registration steps do.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration;

import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSuggestionFragment;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;

public abstract class RegistrationBasedErrorAssistantProviderInstance extends ErrorAssistantManager.ErrorAssistantProviderInstance implements ActivityBroadcastReceiver.ServiceEventCallback {

    private static final String LOG_TAG = "RegistrationBasedErrorAssistantProviderInstance";

    public RegistrationBasedErrorAssistantProviderInstance(ErrorAssistantManager.ErrorAssistantProvider errorAssistantCollector, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
        super(errorAssistantCollector, errorAssistantInteraction);
    }

    @Override
    public void onUsageWithinErrorAssistantActivityStarted(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Starting to listen for registration success event");
        // Registration starts here, not in the constructor, so only steps in active use receive
        // events.
        ActivityBroadcastReceiver.addIntentCallback(this);
    }

    @Override
    public void onUsageWithinErrorAssistantActivityStopped(boolean wasCanceled, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Stopping to listen for registration success event");
        ActivityBroadcastReceiver.removeIntentCallback(this);
    }

    @Override
    public void onServiceEvent(ServiceEventIntent intent) {
        ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction = getErrorAssistantInteraction();

        // An event arriving without an interaction is reported as an error and dropped, leaving
        // the callback registered.
        if (errorAssistantInteraction == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid state");
            return;
        }

        if (intent.getEventType() == MessagingTypes.EventType.EVENT_ON_ACCOUNT_REGISTRATION_SUCCESSFUL) {
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Account registered, error was fixed");

            // Unregistered before stopping the trying state, so a later success event is not
            // handled a second time.
            ActivityBroadcastReceiver.removeIntentCallback(this);
            // The arguments (true, false) mark this success path; OtherSuggestions passes (false,
            // true) when settings closed unchanged.
            errorAssistantInteraction.stopTryingState(true, false);
        } else {
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Skipping service event(%s)", intent.getEventType().name());
        }
    }
}
