/*
 * Describes the SIP registration failure that ends in a 408 request timeout and attaches three
 * suggestion providers to it. The superclass receives the group's identifier, the SIP registration
 * log type and the status code 408. Each provider constructor is handed this group, and the
 * created objects are not stored here. The three overrides only return a fixed string and the
 * resource ids that the error assistant shows for this error.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout;

import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps.InvalidSipServerData;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps.OtherSuggestions;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.Steps.StunServer;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * {@link ErrorAssistantManager.ErrorAssistantGroup} component definition
 */
public class ErrorAssistantGroupRegisterTimeout extends ErrorAssistantManager.ErrorAssistantGroup
{
    public ErrorAssistantGroupRegisterTimeout()
    {
        // The numeric code sits next to the registration log type, so both together describe the
        // failure this group stands for.
        super(
                "RegisterTimeout",
                ReachabilityAccessor.LogType.LOG_TYPE_SIP_REGISTRATION,
                408
        );

        // create suggestions
        new InvalidSipServerData.ErrorAssistantProviderRegisterTimeoutInvalidSipServerData(this);
        // The provider objects are discarded after construction, so any link to this group has to
        // come from the group reference each one receives.
        new StunServer.ErrorAssistantProviderRegisterTimeoutStunServer(this);
        new OtherSuggestions.ErrorAssistantProviderRegisterTimeoutOtherSuggestions(this);
    }

    @Override
    public int getShortErrorDescriptionResourceIdForStartupDialog()
    {
        // The startup dialog shares a generic registration-error text rather than one written for
        // timeouts.
        return R.string.error_assistant_initial_dialog_introduction_registration_error;
    }

    @Override
    public String getShortErrorIdentifierString() {
        // Human-readable label pairing the status code with its reason phrase.
        return "408 REQUEST TIMEOUT";
    }

    @Override
    public int getErrorDescriptionLayoutId() {
        return R.layout.error_assistant_register_timeout_error_description;
    }
}
