/*
 * Answers every ZRTP query with the same empty result: security level DEFAULT_VALUE, a zero time,
 * false flags and empty strings. Each query also writes a debug line under one tag. Because
 * isValid returns false as well, a caller that checks validity first treats this provider as
 * having no ZRTP session. toString is the only method that writes no log line.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * ZRTP info of the mock call data provider: every method logs that it was reached and returns a
 * fixed neutral value (no ZRTP session).
 */
public class MockZrtpInfoProvider implements ZrtpInfoProvider {

    /**
     * One shared tag, so the log can be filtered for calls that reach this provider.
     */
    private static final String LOG_TAG = "MockZrtpInfoProvider";

    @Override
    public ZrtpSecurityLevel getZrtpSecurityLevel() {
        ManagedLog.d(LOG_TAG, "getZrtpSecurityLevel() This is a MOCK data provider");
        return ZrtpSecurityLevel.DEFAULT_VALUE;
    }

    @Override
    public int getZrtpSecureSince() {
        ManagedLog.d(LOG_TAG, "getZrtpSecureSince() This is a MOCK data provider");
        // A secure-since time of zero fits the false answer of getZrtpPluginIsActive.
        return 0;
    }

    @Override
    public boolean getZrtpPluginIsActive() {
        ManagedLog.d(LOG_TAG, "getZrtpPluginIsActive() This is a MOCK data provider");
        return false;
    }

    @Override
    public boolean getZrtpShortAuthenticationStringIsConfirmed() {
        ManagedLog.d(LOG_TAG, "getZrtpShortAuthenticationStringIsConfirmed() This is a MOCK data provider");
        return false;
    }

    @Override
    public String getZrtpPeerClientId() {
        ManagedLog.d(LOG_TAG, "getZrtpPeerClientId() This is a MOCK data provider");
        // Empty strings rather than null, so callers can show or compare the text without a null
        // check.
        return "";
    }

    @Override
    public String getZrtpShortAuthenticationString() {
        ManagedLog.d(LOG_TAG, "getZrtpShortAuthenticationString() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getZrtpHashName() {
        ManagedLog.d(LOG_TAG, "getZrtpHashName() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getZrtpCipherName() {
        ManagedLog.d(LOG_TAG, "getZrtpCipherName() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getZrtpAuthName() {
        ManagedLog.d(LOG_TAG, "getZrtpAuthName() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getZrtpShortAuthenticationStringName() {
        ManagedLog.d(LOG_TAG, "getZrtpShortAuthenticationStringName() This is a MOCK data provider");
        return "";
    }

    @Override
    public String getZrtpPublicKeyExchangeName() {
        ManagedLog.d(LOG_TAG, "getZrtpPublicKeyExchangeName() This is a MOCK data provider");
        return "";
    }

    @Override
    public String toString(String indent) {
        // The caller's indent comes first, so this line can sit inside nested status dumps.
        return indent + "MockZrtpInfoProvider";
    }

    @Override
    public boolean isValid() {
        ManagedLog.d(LOG_TAG, "isValid() This is a MOCK data provider");
        // The other getters answer whatever this returns, so callers that skip this check still
        // get the neutral values.
        return false;
    }
}
