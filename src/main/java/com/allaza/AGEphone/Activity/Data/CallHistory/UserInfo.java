/*
 * An immutable, serializable pair of parsed URIs for one call party; LocalUserInfo extends it with
 * the local side's extra identities.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;

import java.io.Serializable;

/**
 * The URIs that name one side of a call: its info (From/To) and its contact.
 */
public class UserInfo implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 6421310958746113409L;
    private ParsedSipUri info;
    private ParsedSipUri contact;

    public UserInfo(ParsedSipUri info, ParsedSipUri contact) {
        this.info = info;
        this.contact = contact;
    }

    public ParsedSipUri getInfo() {
        return info;
    }

    public ParsedSipUri getContact() {
        return contact;
    }
}
