/*
 * Offers a fallback suggestion that sends the user to the network settings screen instead of
 * editing values inline. Clicking the settings button starts the trying state, starts a collector
 * that records setting changes, and opens a settings fragment with this instance as its listener.
 * When that fragment closes without a forced state change, the trying state is stopped again;
 * otherwise the settings changes themselves are relied on to reconnect. The history entries come
 * entirely from the collector, which stops listening when usage of the suggestion ends.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps;

import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSettingsFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSuggestionFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.ErrorAssistantGroupRegisterTimeout;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegistrationBasedErrorAssistantProviderInstance;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphoneLibraryBase.R;

public class OtherSuggestions {

    private static final String LOG_TAG = "OtherSuggestions";

    /**
     * Stateless provider that returns the layout id and creates a new instance for each
     * interaction.
     */
    public static class ErrorAssistantProviderRegisterTimeoutOtherSuggestions extends ErrorAssistantManager.ErrorAssistantProvider
    {
        public ErrorAssistantProviderRegisterTimeoutOtherSuggestions(ErrorAssistantGroupRegisterTimeout groupRegisterTimeout)
        {
            super(
                    "OtherSuggestions",
                    groupRegisterTimeout
            );
        }

        @Override
        public int getSuggestionLayoutId() { return R.layout.error_assistant_register_timeout_other_suggestions; }

        /**
         * A fresh instance per interaction gives each session its own change collector.
         */
        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            return new ErrorAssistantProviderInstanceRegisterTimeoutOtherSuggestions(this, forErrorAssistantInteraction);
        }
    }

    /**
     * Acts both as the button's click listener and as the settings fragment's listener, so the
     * fragment calls back into the same object that opened it.
     */
    private static class ErrorAssistantProviderInstanceRegisterTimeoutOtherSuggestions
            extends RegistrationBasedErrorAssistantProviderInstance
            implements View.OnClickListener, ErrorAssistantSettingsFragment.SettingsFragmentListener
    {
        private ErrorAssistantProviderInstanceRegisterTimeoutOtherSuggestions(ErrorAssistantProviderRegisterTimeoutOtherSuggestions provider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            super(provider, forErrorAssistantInteraction);
        }

        /**
         * Only the settings button is wired; no settings are read here, since changes are made
         * inside the settings fragment.
         */
        @Override
        public void prepareSuggestionLayout(View enclosingLayout, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            Button settingsButton = (Button) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.settingsButton);
            settingsButton.setOnClickListener(this);
        }

        /**
         * The collector stops before the superclass finishes the stop, so changes made after this
         * point are not recorded.
         */
        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean forceStateChange, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            // stop the settings listener before calling super()
            settingChangesCollector.stopListening();
            super.onUsageWithinErrorAssistantActivityStopped(forceStateChange, errorAssistantInteraction);
        }

        /**
         * The trying state and the collector start before the fragment is shown, so every change
         * made in the fragment is recorded while the overlay is active.
         */
        @Override
        public void onClick(View v)
        {
            // open settings: there try manually changes...
            // start trying state for overlay
            super.getErrorAssistantInteraction().startTryingState();

            // start listening to the settings
            settingChangesCollector.startListening();

            // display the settings in a new fragment
            super.getErrorAssistantInteraction().showCustomFragment(ErrorAssistantSettingsFragment.newInstance(this, R.layout.view_settings_network));
        }

        /**
         * Delegates fully to the collector; its lines reflect only what it recorded between start
         * and stop.
         */
        @Override
        public String[] describeChangesForHistory()
        {
            return settingChangesCollector.describeChangesForHistory();
        }

        /**
         * Called by the settings fragment when it closes; forceStateChange decides whether the
         * trying overlay is dismissed here.
         */
        @Override
        public void onSettingsClosed(boolean forceStateChange)
        {
            if (!forceStateChange)
            {
                // the user did not apply any changes -> thus just go back (and stop the trying state)
                super.getErrorAssistantInteraction().stopTryingState(false, true);
            }
            else
            {
                // else: no need to do anything:
                // the changes of the settings themselves are by itself enough to reconnect
            }
        }

        /**
         * Returns the interaction's tag so that the settings fragment can be tied to the current
         * error assistant fragment.
         */
        @Override
        public String getFragmentTag()
        {
            return getErrorAssistantInteraction().getFragmentTag();
        }

        /**
         * Created together with the instance, so each suggestion session begins with an empty
         * record.
         */
        private ErrorAssistantSettingsFragment.SettingChangesCollector settingChangesCollector = new ErrorAssistantSettingsFragment.SettingChangesCollector();
    }
}
