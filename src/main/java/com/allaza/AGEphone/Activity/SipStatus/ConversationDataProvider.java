/*
 * Read-only view of a conversation: its id, type, display name, member count and each member's
 * call data by index.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Activity.ConversationManager;

// companion interface to ConversationData
public interface ConversationDataProvider {
    int getConversationId();
    ConversationManager.ConversationType getConversationType();
    String getConversationName();
    int getMemberCount();
    CallDataProvider getCallDataProvider(int memberIndex);
}
