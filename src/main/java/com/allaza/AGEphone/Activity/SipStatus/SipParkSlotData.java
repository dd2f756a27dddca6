/*
 * An immutable record of one park slot: its index, name, state and number. Only identifier and
 * state have getters, so the number can be reached only through the log dump.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

/**
 * The state of one monitored park slot as the SIP manager reports it. The id is the slot's
 * position in the reported list; the identifier is the slot's name.
 */
public class SipParkSlotData extends SipGroup implements Serializable {
    private static final String LOG_TAG = "SipParkSlotData";
    private static final long serialVersionUID = -4129855095411358114L;

    private String identifier;
    private ParkManager.SipParkSlotState state;
    private String number;

    /**
     * The index becomes the inherited id, so a lookup by id finds the slot by its list position.
     */
    public SipParkSlotData(int index, String identifier, ParkManager.SipParkSlotState state, String number) {
        super(index);
        this.identifier = identifier;
        this.state = state;
        this.number = number;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ParkManager.SipParkSlotState getState() {
        return state;
    }

    /**
     * Writes four tagged debug lines, each starting with the caller's offset; the index printed is
     * the inherited id.
     */
    public void PrintToLog(String tags, String offset) {
        ManagedLog.dTagged(LOG_TAG, tags, offset + String.format("index : %d", id));
        ManagedLog.dTagged(LOG_TAG, tags, offset + String.format("identifier : %s", identifier));
        ManagedLog.dTagged(LOG_TAG, tags, offset + String.format("state : %s", state));
        ManagedLog.dTagged(LOG_TAG, tags, offset + String.format("number : %s", number));
    }
}
