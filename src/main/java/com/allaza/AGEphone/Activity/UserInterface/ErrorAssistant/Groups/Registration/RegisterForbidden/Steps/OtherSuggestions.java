/*
 * Offers the last suggestion step for a forbidden registration: a button that opens the full
 * account settings inside the assistant. Clicking starts the trying state, starts a collector that
 * records setting changes, and shows a settings fragment that reports back through
 * onSettingsClosed and getFragmentTag. If the settings close without changes the trying state is
 * stopped at once; otherwise it runs until the base class sees a registration-success event. The
 * collector's record becomes the history text, and it stops listening when the assistant use ends.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.Steps;

import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSettingsFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSuggestionFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.ErrorAssistantGroupRegisterForbidden;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegistrationBasedErrorAssistantProviderInstance;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphoneLibraryBase.R;

public class OtherSuggestions {

    private static final String LOG_TAG = "OtherSuggestions";

    public static class ErrorAssistantProviderRegisterForbiddenOtherSuggestions extends ErrorAssistantManager.ErrorAssistantProvider {

        public ErrorAssistantProviderRegisterForbiddenOtherSuggestions(ErrorAssistantGroupRegisterForbidden errorAssistantGroup) {
            super("OtherSuggestions", errorAssistantGroup);
        }

        @Override
        public int getSuggestionLayoutId() {
            return R.layout.error_assistant_register_forbidden_other_suggestions;
        }

        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            return new ErrorAssistantProviderInstanceRegisterForbiddenOtherSuggestions(this, errorAssistantInteraction);
        }
    }

    private static class ErrorAssistantProviderInstanceRegisterForbiddenOtherSuggestions extends RegistrationBasedErrorAssistantProviderInstance implements View.OnClickListener, ErrorAssistantSettingsFragment.SettingsFragmentListener {

        /**
         * One collector per instance, created with it; startListening and stopListening bracket
         * the period whose changes describeChangesForHistory reports.
         */
        private ErrorAssistantSettingsFragment.SettingChangesCollector settingChangesCollector = new ErrorAssistantSettingsFragment.SettingChangesCollector();

        private ErrorAssistantProviderInstanceRegisterForbiddenOtherSuggestions(ErrorAssistantProviderRegisterForbiddenOtherSuggestions errorAssistantProvider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            super(errorAssistantProvider, errorAssistantInteraction);
        }

        @Override
        public void prepareSuggestionLayout(View view, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {

            // The button is looked up by R.id.settingsButton; it opens the settings rather than
            // retrying directly.
            Button retryButton = (Button) UserInterface.findSubViewWithAssertion(view, R.id.settingsButton);
            retryButton.setOnClickListener(this);
        }

        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean wasCanceled, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            // Base call first, which unregisters from registration events, then the collector is
            // stopped regardless of wasCanceled.
            super.onUsageWithinErrorAssistantActivityStopped(wasCanceled, errorAssistantInteraction);

            //unregister again
            settingChangesCollector.stopListening();
        }

        @Override
        public void onClick(View v) {
            // The trying state starts before the settings open, so a registration success while
            // they are shown is still caught by the base class listener.
            getErrorAssistantInteraction().startTryingState();

            //register to get information about changed settings
            settingChangesCollector.startListening();

            //open the account settings
            getErrorAssistantInteraction().showCustomFragment(ErrorAssistantSettingsFragment.newInstance(this, R.layout.view_settings_edit_account));
        }

        @Override
        public String[] describeChangesForHistory() {
            return settingChangesCollector.describeChangesForHistory();
        }

        /**
         * Passing this instance to the fragment routes its close back here; with no changes there
         * is nothing to retry, so the trying state ends with (false, true), unlike the success
         * path's (true, false).
         */
        @Override
        public void onSettingsClosed(boolean hasChanges) {
            if (!hasChanges) {
                getErrorAssistantInteraction().stopTryingState(false, true);
            }
        }

        @Override
        public String getFragmentTag() {
            return getErrorAssistantInteraction().getFragmentTag();
        }
    }
}
