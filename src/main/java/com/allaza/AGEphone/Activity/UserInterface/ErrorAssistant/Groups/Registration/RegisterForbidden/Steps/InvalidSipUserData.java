/*
 * Offers a suggestion step for a forbidden registration that lets the user correct the credentials
 * of the current SIP account: user id, authentication id and password. It mirrors the server-data
 * step: the provider creates a private instance per use, prepareSuggestionLayout snapshots the
 * three stored values and fills the inputs, the retry button writes the inputs back and reconnects
 * on the unchanged branch, cancellation restores the snapshot, and describeChangesForHistory
 * compares snapshot with inputs. The other instance methods depend on fields set in
 * prepareSuggestionLayout, so it must run first.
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

public class InvalidSipUserData {

    private static final String LOG_TAG = "InvalidSipUserData";

    public static class ErrorAssistantProviderRegisterForbiddenInvalidSipUserData extends ErrorAssistantManager.ErrorAssistantProvider {

        public ErrorAssistantProviderRegisterForbiddenInvalidSipUserData(ErrorAssistantGroupRegisterForbidden errorAssistantGroup) {
            super("InvalidSipUserData", errorAssistantGroup);
        }

        @Override
        public int getSuggestionLayoutId() {
            return R.layout.error_assistant_register_forbidden_suggestion_invalid_sip_user_data;
        }

        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            // Each call yields a fresh instance, so snapshots from an earlier use are not carried
            // over.
            return new ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipUserData(this, errorAssistantInteraction);
        }
    }

    private static class ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipUserData extends RegistrationBasedErrorAssistantProviderInstance implements View.OnClickListener{

        /**
         * Each input is paired with its first shown value; the initial* fields are both the revert
         * target on cancel and the baseline for the history text.
         */
        private EditText userIdInput;
        private String initialUserId;

        private EditText authenticationIdInput;
        private String initialAuthenticationId;

        private EditText passwordInput;
        private String initialPassword;

        private ErrorAssistantProviderInstanceRegisterForbiddenInvalidSipUserData(ErrorAssistantProviderRegisterForbiddenInvalidSipUserData errorAssistantProvider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            super(errorAssistantProvider, errorAssistantInteraction);
        }

        @Override
        public void prepareSuggestionLayout(View view, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {

            CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());

            initialUserId = currentAccountSettings.getUserId();
            userIdInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputUserId);
            userIdInput.setText(initialUserId);

            initialAuthenticationId = currentAccountSettings.getAuthenticationId();
            authenticationIdInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputAuthenticationId);
            authenticationIdInput.setText(initialAuthenticationId);

            // The stored password is read back and shown in the input, so the field starts filled
            // rather than empty.
            initialPassword = currentAccountSettings.getPassword();
            passwordInput = (EditText) UserInterface.findSubViewWithAssertion(view, R.id.inputPassword);
            passwordInput.setText(initialPassword);

            Button retryButton = (Button) UserInterface.findSubViewWithAssertion(view, R.id.retryButton);
            retryButton.setOnClickListener(this);
        }

        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean wasCanceled, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction) {
            // Calling the base first removes the broadcast callback before the revert below is
            // written.
            super.onUsageWithinErrorAssistantActivityStopped(wasCanceled, errorAssistantInteraction);

            if (wasCanceled) {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Reverting account settings to initial values");

                // Only the first, second and fourth slots carry values, user id, authentication id
                // and password; the slots the server-data step uses stay null here.
                CurrentAccountSettings.updateAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true, initialUserId, initialAuthenticationId, null, initialPassword, null, null, null, null, null);
            }
        }

        @Override
        public void onClick(View v) {
            // Without an interaction the click is ignored entirely.
            if (getErrorAssistantInteraction() != null) {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Overriding account settings");

                CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());
                // Writes the typed user id, authentication id and password into the same slots the
                // revert uses; the returned flag picks the branch below.
                boolean hasChanges = currentAccountSettings.updateValuesAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true, userIdInput.getText().toString(), authenticationIdInput.getText().toString(), null, passwordInput.getText().toString(), null, null, null, null, null);

                // The trying state is started on both branches; it is ended by the base class once
                // a registration-success event arrives.
                getErrorAssistantInteraction().startTryingState();

                if (!hasChanges) {
                    //no settings changed! but at least apply them by reconnecting

                    ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Settings did not change, triggering custom restart");

                    try {
                        SettingsProfileRepository.getCurrentProfile().conductReconnect(true);
                    } catch (ObjectNotAccessibleException e) {
                        ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                    }
                }
            }
        }

        /**
         * Unlike the server-data step, the lines say only whether each value changed and never
         * include the values, so a new password never appears in the history. Example: user id
         * kept, password edited gives "No change to userId", "No change to authenticationId",
         * "Password got changed".
         */
        @Override
        public String[] describeChangesForHistory() {
            String newUserId = userIdInput.getText().toString();
            String newAuthenticationId = authenticationIdInput.getText().toString();
            String newPassword = passwordInput.getText().toString();
            return new String[] {
                initialUserId.equals(newUserId) ? "No change to userId" : "UserId got changed",
                initialAuthenticationId.equals(newAuthenticationId) ? "No change to authenticationId" : "AuthenticationId got changed",
                initialPassword.equals(newPassword) ? "No change to password" : "Password got changed",
            };
        }
    }
}
