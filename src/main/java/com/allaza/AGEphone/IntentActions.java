/*
 * Each action string is the package name, a dot and the constant name, so it needs the application
 * context to be set first.
 */
package com.allaza.AGEphone;

public enum IntentActions {
    ON_PEER_CONNECTION,
    ON_PEER_DISCONNECTION,
    CALLEND,
    CALL_ACCEPT,
    DENIAL,
    SET_SETTING;

    public String getAction(){
        return AGEphoneWearApplication.getContext().getPackageName() + "." + this.name();
    }
}
