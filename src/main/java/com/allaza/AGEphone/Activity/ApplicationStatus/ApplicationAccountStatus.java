/*
 * Groups two callback interfaces and holds no state: one yields a custom account icon resource id,
 * the other a custom state string plus its text and icon level.
 */
package com.allaza.AGEphone.Activity.ApplicationStatus;

public class ApplicationAccountStatus  {

    public interface AccountStatusViewCustomAccountIconProvider
    {
        int getCustomAccountStateIconRessourceId();
    }

    public interface AccountStatusViewCustomAccountStateProvider
    {
        String getCustomAccountState();

        String getAccountStatusTextForCustomAccountState(String customAccountState);

        int getAccountStateIconImageLevelForCustomAccountState(String customAccountState);
    }
}
