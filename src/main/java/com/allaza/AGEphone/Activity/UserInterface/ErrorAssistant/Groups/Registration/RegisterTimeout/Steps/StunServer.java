/*
 * Offers a suggestion to turn STUN on or off and to set a single STUN server, then retry
 * registration. Preparing the layout saves five network values: the general STUN flag, the primary
 * and secondary flags, and both server addresses. From these it derives the toggle state and the
 * server text shown. A click on retry writes the chosen value as the primary server, clears the
 * secondary, starts the trying state and reconnects if needed. A forced stop writes all five saved
 * values back. The change history compares the derived initial state with the current inputs.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.allaza.AGEphone.Activity.SipSettings.CurrentNetworkSettings;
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

public class StunServer {
    /**
     * Tag used for the debug logs and for the exception report in the click handler.
     */
    private static final String LOG_TAG = "InvalidSipUserData";

    /**
     * Stateless provider that returns the layout id and creates a new instance for each
     * interaction.
     */
    public static class ErrorAssistantProviderRegisterTimeoutStunServer extends ErrorAssistantManager.ErrorAssistantProvider
    {
        public ErrorAssistantProviderRegisterTimeoutStunServer(ErrorAssistantGroupRegisterTimeout groupRegisterTimeout)
        {
            super(
                    "StunServer",
                    groupRegisterTimeout
            );
        }

        @Override
        public int getSuggestionLayoutId() { return R.layout.error_assistant_register_timeout_suggestion_stun_server; }

        /**
         * A new instance per interaction keeps each session's saved network values separate.
         */
        @Override
        public ErrorAssistantManager.ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            return new ErrorAssistantProviderInstanceRegisterTimeoutStunServer(this, forErrorAssistantInteraction);
        }
    }

    /**
     * Listens to the retry button and to the STUN toggle, whose state controls whether the server
     * input can be edited.
     */
    private static class ErrorAssistantProviderInstanceRegisterTimeoutStunServer
            extends RegistrationBasedErrorAssistantProviderInstance implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        private ErrorAssistantProviderInstanceRegisterTimeoutStunServer(ErrorAssistantProviderRegisterTimeoutStunServer provider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction forErrorAssistantInteraction)
        {
            super(provider, forErrorAssistantInteraction);
        }

        /**
         * Both input fields are looked up before the settings are read, because the derived values
         * are written into them right away.
         */
        @Override
        public void prepareSuggestionLayout(View enclosingLayout, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            useStunInput = (ToggleButton) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.inputUseStun);
            stunServerInput = (EditText) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.inputStunServer);

            // read and show current stun settings
            CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(ApplicationBase.getSettingsAccessor());
            // All five values are saved, including the secondary server that the single text input
            // does not show, so the revert can restore the full original setup.
            initialUseStun = currentNetworkSettings.getUseStun();
            initialUsePrimaryStunServer = currentNetworkSettings.getUsePrimaryStunServer();
            initialUseSecondaryStunServer = currentNetworkSettings.getUseSecondaryStunServer();
            initialPrimaryStunServer = currentNetworkSettings.getPrimaryStunServer();
            initialSecondaryStunServer = currentNetworkSettings.getSecondaryStunServer();

            // The derived values feed the widgets, while the raw fields are kept for the revert.
            boolean isCurrentlyUsingStun = isInitiallyUsingStun();
            String stunServer = getInitialStunServer();

            stunServerInput.setText(stunServer);
            // The listener is attached before setChecked, so a change of checked state made here
            // already reaches onCheckedChanged and sets the server field's enabled flag.
            useStunInput.setOnCheckedChangeListener(this);
            useStunInput.setChecked(isCurrentlyUsingStun);

            // The retry button is the only place where settings are written.
            Button retryButton = (Button) UserInterface.findSubViewWithAssertion(enclosingLayout, R.id.retryButton);
            retryButton.setOnClickListener(this);
        }

        @Override
        public void onUsageWithinErrorAssistantActivityStopped(boolean forceStateChange, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            // The superclass runs first; the revert only happens when forceStateChange is true.
            super.onUsageWithinErrorAssistantActivityStopped(forceStateChange, errorAssistantInteraction);

            // check if the user canceled, in which case we need to revert the suggested settings (back to the initial state)
            if (forceStateChange)
            {
                // The revert passes all five saved values, which also restores a secondary server
                // that a retry had cleared.
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Reverting network settings to initial values");

                // revert settings
                CurrentNetworkSettings.updateAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true,
                        initialUseStun, initialUsePrimaryStunServer, initialPrimaryStunServer,
                        initialUseSecondaryStunServer, initialSecondaryStunServer,
                        null, null, null,
                        null
                );
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Editing the server field is possible only while STUN is toggled on; the text is kept
            // while the field is disabled.
            stunServerInput.setEnabled(isChecked);
        }

        @Override
        public void onClick(View v)
        {
            // If no interaction is available the click is ignored and nothing is written.
            ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction interaction = getErrorAssistantInteraction();
            if (null != interaction)
            {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Overriding network settings");

                // save current network settings
                boolean useStun = useStunInput.isChecked();
                // When STUN is off an empty server string is saved, not whatever text the disabled
                // field still holds.
                String stunServerText = useStun ? stunServerInput.getText().toString() : "";

                CurrentNetworkSettings currentNetworkSettings = new CurrentNetworkSettings(ApplicationBase.getSettingsAccessor());
                // The toggle value sets both the general STUN flag and the primary-server flag,
                // and the secondary server is switched off and emptied. For example, toggle on
                // with "s" typed saves STUN on, primary on with "s", and secondary off with "".
                // The returned flag says whether a wrapper configuration update was already
                // triggered.
                boolean didCauseAGEsipWrapperConfigurationUpdate = currentNetworkSettings.updateValuesAndHandleExceptions(ApplicationBase.getSettingsAccessor(), true,
                        useStun, useStun, stunServerText,
                        false, "",
                        null, null, null,
                        null
                );

                // start "new" registration
                interaction.startTryingState();

                // if "AGEsip wrapper config" has not changed, we need to reconnect ourself
                if (!didCauseAGEsipWrapperConfigurationUpdate)
                {
                    // reconnect...
                    try
                    {
                        // A reconnect is requested only when the write did not already trigger a
                        // configuration update, so that one retry does not lead to two reconnects.
                        SettingsProfileRepository.getCurrentProfile().conductReconnect(true);
                    }
                    catch (ObjectNotAccessibleException e)
                    {
                        // A missing current profile is reported as a bug and the trying state
                        // started above stays active.
                        ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                    }
                }
            }
        }

        /**
         * STUN counts as in use only if the general flag and at least one server flag are set. For
         * example, general on with both server flags off gives false.
         */
        private boolean isInitiallyUsingStun() {
            return (initialUseStun && (initialUsePrimaryStunServer || initialUseSecondaryStunServer));
        }

        /**
         * Prefers the primary server and falls back to the secondary; an empty or null result
         * becomes "". For example, primary "" and secondary "s" gives "s".
         */
        private String getInitialStunServer() {
            String stunServer = initialPrimaryStunServer;
            if (TextUtils.isEmpty(stunServer)) {
                stunServer = initialSecondaryStunServer;
            }

            if (TextUtils.isEmpty(stunServer)) {
                stunServer = "";
            }
            return stunServer;
        }

        /**
         * Returns two lines: general usage, then server. The server text is compared even when the
         * toggle is off, although the click saves "" in that case.
         */
        @Override
        public String[] describeChangesForHistory()
        {
            boolean initiallyUsedStun = isInitiallyUsingStun();
            String initialStunServer = getInitialStunServer();

            boolean finallyUsingStun = useStunInput.isChecked();
            String finalStunServer = stunServerInput.getText().toString();

            String[] changes = new String[2];
            changes[0] = (initiallyUsedStun == finallyUsingStun) ? "No change for stun general usage" : String.format("Stun general usage changed: %b -> %b", initiallyUsedStun, finallyUsingStun);
            changes[1] = initialStunServer.equals(finalStunServer) ? "No change to stun server" : String.format("Stun server got changed: %s -> %s", initialStunServer, finalStunServer);

            return changes;
        }

        /**
         * Values read when the layout was prepared; the revert uses them directly, and the history
         * uses them through the two derived helpers.
         */
        private boolean initialUseStun;
        private boolean initialUsePrimaryStunServer;
        private boolean initialUseSecondaryStunServer;
        private String initialPrimaryStunServer;
        private String initialSecondaryStunServer;

        /**
         * Widgets from the suggestion layout that the toggle listener, the click handler and the
         * history comparison read.
         */
        private ToggleButton useStunInput;
        private EditText stunServerInput;
    }
}
