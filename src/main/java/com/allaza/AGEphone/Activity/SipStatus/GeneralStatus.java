/*
 * Placeholder for general SIP status: reset, update and updateStatus do nothing, and logging only
 * reports that no data is present.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

public class GeneralStatus implements Serializable {
    // don't forget to update LOG_TAG when renaming class
    private static final String LOG_TAG = "GeneralStatus";

    private static final long serialVersionUID = -9096446727656612040L;

    /**
     * Fixed values that no method here reads; they are still written out when the object is
     * serialized.
     */
    protected int test1 = 10;
    protected int test2 = 20;

    public GeneralStatus() {

    }

    public void reset() {
        //TODO
    }

    public void update(GeneralStatus data) {
        //TODO
    }

    public void updateStatus() {
        //TODO
    }

    public void PrintToLog() {
        ManagedLog.d(LOG_TAG, "Printing general status : ");
        String offset = "  ";
        ManagedLog.d(LOG_TAG, offset + "no data present");//TODO: implement
    }
}
