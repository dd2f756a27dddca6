/*
 * Offers a suggestion step for a forbidden registration that lets the user correct the server side
 * of the current SIP account: domain, proxy and registrar. The public provider only names the
 * step, picks its layout and creates a private instance per use. That instance snapshots the three
 * stored values and fills the inputs in prepareSuggestionLayout, writes the inputs back and
 * retries when the retry button is clicked, restores the snapshot if the assistant is cancelled,
 * and compares snapshot with inputs for the history. prepareSuggestionLayout must run before the
 * other instance methods, which read the fields it sets.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.Steps;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantSuggestionFragment;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.ErrorAssistantGroupRegisterForbidden;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegistrationBasedErrorAssistantProviderInstance;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphoneLibraryBase.R;

public class InvalidSipServerData {

    private static final String LOG_TAG = "InvalidSipServerData";

    public static class ErrorAssistantProviderRegisterForbiddenInvalidSipServerData extends ErrorAssistantManager.ErrorAssistantProvider {


        public ErrorAssistantProviderRegisterForbiddenInvalidSipServerData(ErrorAssistantGroupRegisterForbidden errorAssistantGroup) {
            super("InvalidSipServerData", errorAssistantGroup);
        }

        @Override
        public int getSuggestionLayoutId() {
            return R.layout.error_assistant_register_forbidden_suggestion_invalid_sip_server_data;
        }

        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            // A new instance per assistant use, so each use gets its own snapshot of the initial
            // values.
            return new ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipServerData(this, errorAssistantInteraction);
        }
    }

    private static class ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipServerData extends RegistrationBasedErrorAssistantProviderInstance implements View.OnClickListener{

        private ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipServerData(ErrorAssistantProviderRegisterForbiddenInvalidSipServerData errorAssistantProvider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            super(errorAssistantProvider, errorAssistantInteraction);
        }

        /**
         * Each input is paired with the value it showed first; the initial* strings are the revert
         * target on cancel and the baseline for describeChangesForHistory.
         */
        private EditText domainInput;
        private String initialDomain;

        private EditText proxyInput;
        private String initialProxy;

        private EditText registrarInput;
        private String initialRegistrar;

        @Override
        public void prepareSuggestionLayout(View view, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {

            // Read once here; the values taken now stay the snapshot even if the user edits and
            // retries several times.
            CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());

            initialDomain = currentAccountSettings.getDomain();
            domainInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputDomain);
            domainInput.setText(initialDomain);

            initialProxy = currentAccountSettings.getProxy();
            proxyInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputProxy);
            proxyInput.setText(initialProxy);

            initialRegistrar = currentAccountSettings.getRegistrar();
            registrarInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputRegistrar);
            registrarInput.setText(initialRegistrar);

            Button retryButton = (Button) UserInterface.findSubViewWithAssertion(view, R.id.retryButton);
            retryButton.setOnClickListener(this);
        }

        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean wasCanceled, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            // The base call runs first and removes this instance from ActivityBroadcastReceiver
            // before any revert is written.
            super.onUsageWithinErrorAssistantActivityStopped(wasCanceled, errorAssistantInteraction);

            if (wasCanceled) {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Reverting account settings to initial values");

                // Only the domain, proxy and registrar slots carry values here, the same slots
                // onClick fills; the user-data step uses other slots of this same call.
                CurrentAccountSettings.updateAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true, null, null, null, null, initialDomain, initialProxy, initialRegistrar, null, null);
            }
        }

        @Override
        public void onClick(View v) {
            // Without an interaction the click does nothing: no settings are written and no retry
            // starts.
            if (getErrorAssistantInteraction() != null) {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Overriding account settings");

                CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());
                // The three inputs are written as typed; the returned flag decides below whether a
                // manual reconnect is needed.
                boolean hasChanges = currentAccountSettings.updateValuesAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true, null, null, null, null, domainInput.getText().toString(), proxyInput.getText().toString(), registrarInput.getText().toString(), null, null);

                // The trying state is ended through the base class, where a registration-success
                // event calls stopTryingState(true, false).
                getErrorAssistantInteraction().startTryingState();

                if (!hasChanges) {
                    //no settings changed! but at least apply them by reconnecting
                    try {
                        SettingsProfileRepository.getCurrentProfile().conductReconnect(true);
                    } catch (ObjectNotAccessibleException e) {
                        ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                    }
                }
            }
        }

        /**
         * Builds one line per setting, in the order domain, proxy, registrar; a changed value
         * shows old and new, e.g. domain sip1 edited to sip2 gives "Domain got changed: sip1 ->
         * sip2". It reads the live inputs, so the result reflects whatever the fields hold when it
         * is called.
         */
        @Override
        public String[] describeChangesForHistory() {
            String newDomain = domainInput.getText().toString();
            String newProxy = proxyInput.getText().toString();
            String newRegistrar = registrarInput.getText().toString();
            return new String[] {
                    initialDomain.equals(newDomain) ? "No change to domain" : String.format("Domain got changed: %s -> %s", initialDomain, newDomain),
                    initialProxy.equals(newProxy) ? "No change to proxy" : String.format("Proxy got changed: %s -> %s", initialProxy, newProxy),
                    initialRegistrar.equals(newRegistrar) ? "No change to registrar" : String.format("Registrar got changed: %s -> %s", initialRegistrar, newRegistrar),
            };
        }
    }
}
