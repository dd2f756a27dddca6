/*
 * Keeps the current list of conversations, relying on the base group status to hold the array and
 * find entries by conversation id.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import java.io.Serializable;

public class ConversationStatus extends GenericGroupStatus<ConversationData> implements Serializable {
    private static final String LOG_TAG = "ConversationStatus";
    private static final long serialVersionUID = 1132903915461715883L;

    public ConversationStatus() {
    }

    /**
     * Supplies the zero-length typed array that the base constructor and reset need; the base
     * constructor throws if it is not empty.
     */
    @Override
    ConversationData[] createEmptyDataArray() {
        return new ConversationData[0];
    }

    protected ConversationStatus(ConversationData[] data) {
        super.updateStatus(data);
    }
}
