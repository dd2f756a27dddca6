/*
 * Holds the local side's parsed URIs for a call: UserInfo keeps the info and contact, and this
 * class adds three more. All five are fixed at construction, since there are no setters.
 * printToLog writes every URI under one level, module and prefix, and clone builds a new instance
 * that reuses the same URI objects.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

/**
 * The local side of a call: info and contact, and the identities the network asserted for it.
 */
public class LocalUserInfo extends UserInfo implements Serializable, Cloneable {
    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = -1544786153342218316L;
    private ParsedSipUri pPreferredIdentity;
    private ParsedSipUri pAssociatedUri;
    private ParsedSipUri pCalledPartyId;

    public LocalUserInfo(ParsedSipUri info, ParsedSipUri contact, ParsedSipUri pPreferredIdentity, ParsedSipUri pAssociatedUri, ParsedSipUri pCalledPartyId) {
        super(info, contact);
        this.pPreferredIdentity = pPreferredIdentity;
        this.pAssociatedUri = pAssociatedUri;
        this.pCalledPartyId = pCalledPartyId;
    }

    public ParsedSipUri getPPreferredIdentity() {
        return pPreferredIdentity;
    }

    public ParsedSipUri getPAssociatedUri() {
        return pAssociatedUri;
    }

    public ParsedSipUri getPCalledPartyId() {
        return pCalledPartyId;
    }

    /**
     * Each line starts with prefix and two spaces; a null URI prints as "null" through string
     * concatenation.
     */
    public void printToLog(ManagedLog.LogLevel logLevel, String module, String prefix) {
        ManagedLog.println(logLevel, module, prefix + "  Info : " + getInfo());
        ManagedLog.println(logLevel, module, prefix + "  Contact : " + getContact());
        ManagedLog.println(logLevel, module, prefix + "  P-PreferredIdentity : " + this.getPPreferredIdentity());
        ManagedLog.println(logLevel, module, prefix + "  P-AssociatedUri : " + this.getPAssociatedUri());
        ManagedLog.println(logLevel, module, prefix + "  P-CalledPartyId : " + this.getPCalledPartyId());
    }

    /**
     * The new instance shares the same ParsedSipUri objects.
     */
    @Override
    public LocalUserInfo clone() {
        // Uses the constructor instead of super.clone, so no CloneNotSupportedException can arise,
        // and a field added later is copied only if it is also passed here.
        return new LocalUserInfo(this.getInfo(), this.getContact(), this.pPreferredIdentity, this.pAssociatedUri, this.pCalledPartyId);
    }
}
