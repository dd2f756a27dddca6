/*
 * Stand-in for the SIP registrar (an outside server; test and start class path only): the registrar
 * of the domain sip.localhost, holding the accounts (user id and password) added to it. The native SIP
 * stand-in (ShadowNativeInterface) sends it each account's registration; it answers 200 for an account
 * it holds with its password and 403 for an unknown user or a wrong password. No registrar serves any
 * other domain: a registration there gets no answer.
 */
package com.allaza.AGEphone.JNI;

import java.util.HashMap;
import java.util.Map;

public final class SipRegistrarStandIn {
    public static final String DOMAIN = "sip.localhost";

    private static final Map<String, String> accounts = new HashMap<String, String>();

    private SipRegistrarStandIn() {
    }

    /** An account of the domain: the user id (or authentication id) and its password */
    public static synchronized void addAccount(String userId, String password) {
        accounts.put(userId, password);
    }

    static synchronized void reset() {
        accounts.clear();
    }

    /** Whether a registration for the domain (with or without a port) reaches this registrar */
    static boolean serves(String domain) {
        return DOMAIN.equalsIgnoreCase(domain.split(":")[0]);
    }

    /** The answer to a registration of the user authenticated with the password: 200 or 403 */
    static synchronized int register(String userId, String password) {
        return password.equals(accounts.get(userId)) ? 200 : 403;
    }
}
