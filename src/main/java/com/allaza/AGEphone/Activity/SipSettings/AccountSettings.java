/*
 * A stateless check that both account fields are non-null and non-empty; values made only of
 * whitespace still pass.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import android.text.TextUtils;

/**
 * Rules on account settings that do not depend on a profile.
 */
public class AccountSettings {

    /**
     * An account can register only with a user id and a domain.
     */
    public static boolean hasValidAccountInformation(String userId, String domain) {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain);
    }
}
