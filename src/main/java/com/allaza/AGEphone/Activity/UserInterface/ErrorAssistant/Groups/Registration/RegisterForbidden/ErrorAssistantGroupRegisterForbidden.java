/*
 * Describes the error-assistant group for a SIP registration rejected with status 403 Forbidden,
 * tagged with the registration log type. Its constructor hands the base group a name, that log
 * type and the code 403, then builds the three suggestion providers for this error, passing each
 * the group itself; the created objects are not kept here.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden;

import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.Steps.InvalidSipServerData;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.Steps.InvalidSipUserData;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.Steps.OtherSuggestions;
import com.allaza.AGEphoneLibraryBase.R;

public class ErrorAssistantGroupRegisterForbidden extends ErrorAssistantManager.ErrorAssistantGroup {
    public ErrorAssistantGroupRegisterForbidden() {
        super("RegisterForbidden", ReachabilityAccessor.LogType.LOG_TYPE_SIP_REGISTRATION, 403);

        new InvalidSipUserData.ErrorAssistantProviderRegisterForbiddenInvalidSipUserData(this);
        new InvalidSipServerData.ErrorAssistantProviderRegisterForbiddenInvalidSipServerData(this);
        new OtherSuggestions.ErrorAssistantProviderRegisterForbiddenOtherSuggestions(this);
    }

    /**
     * Resource id of the short text that introduces this error in the opening dialog; it points at
     * a general registration-error string, not one specific to 403.
     */
    @Override
    public int getShortErrorDescriptionResourceIdForStartupDialog() {
        return R.string.error_assistant_initial_dialog_introduction_registration_error;
    }

    @Override
    public String getShortErrorIdentifierString() {
        return "403 FORBIDDEN";
    }

    @Override
    public int getErrorDescriptionLayoutId() {
        return R.layout.error_assistant_register_forbidden_error_description;
    }
}
