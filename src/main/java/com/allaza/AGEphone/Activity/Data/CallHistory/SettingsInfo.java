/*
 * Carries two display-privacy flags, whether the user id and the domain may be shown, as an
 * immutable serializable value with a logging helper.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

public class SettingsInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 8558628759607481973L;
    private boolean denyDisplayUserId;
    private boolean denyDisplayDomain;

    public SettingsInfo(boolean denyDisplayUserId, boolean denyDisplayDomain) {
        this.denyDisplayUserId = denyDisplayUserId;
        this.denyDisplayDomain = denyDisplayDomain;
	}

    public boolean isDenyDisplayUserId() {
        return denyDisplayUserId;
    }

    public boolean isDenyDisplayDomain() {
        return denyDisplayDomain;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void printToLog(ManagedLog.LogLevel logLevel, String module, String prefix) {

        ManagedLog.println(logLevel, module, prefix + "  DenyDisplayUserId : " + this.isDenyDisplayUserId());
        ManagedLog.println(logLevel, module, prefix + "  DenyDisplayDomain : " + this.isDenyDisplayDomain());
    }

}
