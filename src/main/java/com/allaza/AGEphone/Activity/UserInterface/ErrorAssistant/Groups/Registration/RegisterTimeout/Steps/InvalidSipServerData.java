/*
 * Offers a suggestion that lets the user edit the account's domain, proxy and registrar and then
 * retry registration. The provider is a factory for one instance per error assistant session. That
 * instance reads the current account settings into its fields and text inputs when its layout is
 * prepared. A click on retry writes the edited values, starts the trying state and reconnects if
 * needed. When usage is stopped with a forced state change, the initial values are written back.
 * The layout must be prepared before a click, a stop or a history request, because all three read
 * the fields it fills.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSuggestionFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.ErrorAssistantGroupRegisterTimeout;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegistrationBasedErrorAssistantProviderInstance;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphoneLibraryBase.R;

public class InvalidSipServerData {
    /**
     * Tag used for the debug logs and for the exception report in the click handler.
     */
    private static final String LOG_TAG = "InvalidSipUserData";

    /**
     * Stateless provider: it only supplies the layout id and creates a fresh instance for each
     * interaction.
     */
    public static class ErrorAssistantProviderRegisterTimeoutInvalidSipServerData extends ErrorAssistantManager.ErrorAssistantProvider
    {
        public ErrorAssistantProviderRegisterTimeoutInvalidSipServerData(ErrorAssistantGroupRegisterTimeout groupRegisterTimeout)
        {
            super(
                    "InvalidSipServerData",
                    groupRegisterTimeout
            );
        }

        @Override
        public int getSuggestionLayoutId() { return R.layout.error_assistant_register_timeout_suggestion_invalid_sip_server_data; }

        /**
         * Each call returns a new instance, so initial values and view references are never shared
         * between interactions.
         */
        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            return new QuickHelpProviderInstanceRegisterTimeoutInvalidSipServerData(this, forErrorAssistantInteraction);
        }
    }

    /**
     * Holds the session state for one use of the suggestion: the settings as they were when the
     * layout was shown, and the inputs the user edits.
     */
    public static class QuickHelpProviderInstanceRegisterTimeoutInvalidSipServerData
            extends RegistrationBasedErrorAssistantProviderInstance implements View.OnClickListener
    {
        /**
         * The private constructor leaves the provider's factory method as the only way to build an
         * instance.
         */
        private QuickHelpProviderInstanceRegisterTimeoutInvalidSipServerData(ErrorAssistantProviderRegisterTimeoutInvalidSipServerData provider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            super(provider, forErrorAssistantInteraction);
        }

        /**
         * Captures the stored domain, proxy and registrar as the baseline for both the revert and
         * the change history, then fills the inputs with the same values.
         */
        @Override
        public void prepareSuggestionLayout(View enclosingLayout, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            // read and show current account settings
            CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());

            initialDomain = currentAccountSettings.getDomain();
            domainInput = (EditText) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.inputDomain);
            domainInput.setText(initialDomain);

            initialProxy = currentAccountSettings.getProxy();
            proxyInput = (EditText) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.inputProxy);
            proxyInput.setText(initialProxy);

            initialRegistrar = currentAccountSettings.getRegistrar();
            registrarInput = (EditText) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.inputRegistrar);
            registrarInput.setText(initialRegistrar);

            // The retry button is the only control wired here, so settings are written only on an
            // explicit retry.
            Button retryButton = (Button) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.retryButton);
            retryButton.setOnClickListener(this);
        }

        /**
         * The superclass runs first, and the revert happens only when forceStateChange is true, as
         * the inline comment treats that case as a cancel.
         */
        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean forceStateChange, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            // Without this call the base class's stop handling would be skipped.
            super.onUsageWithinErrorAssistantActivityStopped(forceStateChange, errorAssistantInteraction);

            // check if the user canceled, in which case we need to revert the suggested settings (back to the initial state)
            if (forceStateChange)
            {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Reverting account settings to initial values");

                // revert settings
                CurrentAccountSettings.updateAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true,
                        null, null, null,
                        null, initialDomain, initialProxy, initialRegistrar,
                null, null);
            }
        }

        @Override
        public void onClick(View v)
        {
            // If no interaction is available the click is ignored and nothing is written.
            ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction interaction = getErrorAssistantInteraction();
            if (null != interaction)
            {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Overriding account settings");

                // save current account settings
                CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());
                // Only the domain, proxy and registrar positions carry values, which are the same
                // three positions the revert restores. The returned flag reports whether the write
                // already caused a wrapper configuration update.
                boolean didCauseAGEsipWrapperConfigurationUpdate = currentAccountSettings.updateValuesAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true,
                        null, null, null,
                        null, domainInput.getText().toString(), proxyInput.getText().toString(), registrarInput.getText().toString(),
                        null, null
                );

                // start "new" registration
                interaction.startTryingState();

                // if "AGEsip wrapper config" has not changed, we need to reconnect ourself
                if (!didCauseAGEsipWrapperConfigurationUpdate)
                {
                    // reconnect...
                    try
                    {
                        SettingsProfileRepository.getCurrentProfile().conductReconnect(true);
                    }
                    catch (ObjectNotAccessibleException e)
                    {
                        // A missing current profile is reported as a bug and the click handler
                        // returns normally, so the trying state started above stays active.
                        ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                    }
                }
            }
        }

        /**
         * Returns three lines in a fixed order: domain, proxy, registrar. For example, an initial
         * domain "a" with "b" typed in gives "Domain got changed: a -> b", and an unchanged proxy
         * gives "No change to proxy".
         */
        @Override
        public String[] describeChangesForHistory()
        {
            String currentDomain = domainInput.getText().toString();
            String currentProxy = proxyInput.getText().toString();
            String currentRegistrar = registrarInput.getText().toString();

            String[] changes = new String[3];
            changes[0] = initialDomain.equals(currentDomain) ? "No change to domain" : String.format("Domain got changed: %s -> %s", initialDomain, currentDomain);
            changes[1] = initialProxy.equals(currentProxy) ? "No change to proxy" : String.format("Proxy got changed: %s -> %s", initialProxy, currentProxy);
            changes[2] = initialRegistrar.equals(currentRegistrar) ? "No change to registrar" : String.format("Registrar got changed: %s -> %s", initialRegistrar, currentRegistrar);

            return changes;
        }

        /**
         * Values read when the layout was prepared; the revert and the history comparison both use
         * them.
         */
        private String initialDomain;
        private String initialProxy;
        private String initialRegistrar;

        /**
         * Inputs found in the suggestion layout; the click handler and the history comparison read
         * them at the time they run.
         */
        private EditText domainInput;
        private EditText proxyInput;
        private EditText registrarInput;
    }
}
