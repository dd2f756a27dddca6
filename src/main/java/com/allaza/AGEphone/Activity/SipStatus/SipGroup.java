/*
 * An abstract, serializable base that gives each status entry an int id, set once in the
 * constructor; subclasses read it through the protected field.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import java.io.Serializable;

/**
 * Base of the entries kept by a GenericGroupStatus (accounts, calls, conversations, park slots).
 * Each entry is found by its id.
 */
public abstract class SipGroup implements Serializable {
    private static final long serialVersionUID = 5307716822510148218L;

    protected int id;

    protected SipGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
