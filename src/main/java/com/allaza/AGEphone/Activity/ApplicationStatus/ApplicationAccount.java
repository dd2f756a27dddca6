/*
 * Declares a flat set of public string constants that name account attributes such as registrar,
 * credentials, transport, expiry times, privacy, hold, remote wakeup, call handling and address
 * prefixes. The class has no state and no methods, so its only role is to give every user of these
 * keys one shared spelling.
 */
package com.allaza.AGEphone.Activity.ApplicationStatus;

public class ApplicationAccount
{
    /**
     * All 23 values are distinct, so no two of these constants can collide as keys in the same
     * store.
     */
    public static final String IDENTIFIER_SIP_ACCOUNT_ID = "SipAccountId";
    public static final String IDENTIFIER_REGISTRAR = "Registrar";
    public static final String IDENTIFIER_USERID = "UserId";
    public static final String IDENTIFIER_PASSWORD = "Password";
    public static final String IDENTIFIER_DISPLAYNAME = "DisplayName";
    public static final String IDENTIFIER_PROXY = "Proxy";
    public static final String IDENTIFIER_REALM = "Realm";
    public static final String IDENTIFIER_TRANSPORT_TYPE = "TransportType";
    public static final String IDENTIFIER_REGISTER_EXPIRES = "RegisterExpires";
    public static final String IDENTIFIER_SESSION_EXPIRES = "SessionExpires";
    public static final String IDENTIFIER_USE_SESSION_EXPIRES = "UseSessionExpires";
    public static final String IDENTIFIER_PRIVACY_TYPE = "PrivacyType";
    /**
     * This value starts lowercase while most earlier ones are capitalized; Java string equality is
     * case-sensitive, so "HoldType" would be a different key.
     */
    public static final String IDENTIFIER_HOLD_TYPE = "holdType";
    public static final String IDENTIFIER_REMOTE_WAKEUP_APPLICATION_SERVER_ADDRESS = "remoteWakeupApplicationServerAddress";
    public static final String IDENTIFIER_USE_REMOTE_WAKEUP = "useRemoteWakeup";
    public static final String IDENTIFIER_AUTHENTICATIONID = "AuthenticationId";
    public static final String IDENTIFIER_DOMAIN = "Domain";
    public static final String IDENTIFIER_ENABLE_RANDOM_USER_INFO_IN_CONTACT_HEADER = "enableRandomUserInfoInContactHeader";
    public static final String IDENTIFIER_DECLINE_CALL_IF_CALL_HAS_VIDEO = "declineCallIfCallHasVideo";
    public static final String IDENTIFIER_EXTENSION_DIGIT_COUNT = "extensionDigitCount";
    public static final String IDENTIFIER_USE_EXTENSION_DIGIT_COUNT = "useExtensionDigitCount";
    public static final String IDENTIFIER_EXTERNAL_ADDRESS_PREFIX = "externalAddressPrefix";
    public static final String IDENTIFIER_USE_EXTERNAL_ADDRESS_PREFIX = "useExternalAddressPrefix";
}
