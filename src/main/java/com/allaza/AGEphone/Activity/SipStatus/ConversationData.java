/*
 * Holds one conversation as an array of call ids and looks each id up in the main activity's SIP
 * status when asked, so no call data is stored here. The conversation type is set once in the
 * constructor from the starting member count; addMember and removeMember replace the array but
 * leave the type as it was. The hold, busy, talking and similar flags are all read from the first
 * member alone, and an empty conversation answers false, or IDLE for the call state.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.MockCallDataProvider;
import com.allaza.AGEphone.Helper.GlobalClassAccess;

import java.io.Serializable;

public class ConversationData extends SipGroup implements Serializable, ConversationDataProvider {
    private static final String LOG_TAG = "ConversationData";
    private static final long serialVersionUID = -300212969362774873L;

    /**
     * Call ids in member order; index 0 is the member whose state stands for the whole
     * conversation.
     */
    private int[] callIds;
    private ConversationManager.ConversationType conversationType;

    public ConversationData(int id, int[] callIds) {
        super(id);
        this.callIds = callIds;
        // Example: two ids give CONFERENCE, while one or zero give SINGLE_PERSON; later membership
        // changes do not recompute this.
        this.conversationType = ((this.callIds.length) > 1) ?
                ConversationManager.ConversationType.CONFERENCE : ConversationManager.ConversationType.SINGLE_PERSON;
    }

    public void addMember(int callId) {
        // Builds a new array one slot longer and appends the id at the end; an id already present
        // is not checked for, so it would be listed twice.
        int[] temp = new int[callIds.length + 1];
        for (int i=0; i<callIds.length; i++) {
            temp[i] = callIds[i];
        }
        temp[callIds.length] = callId;
        callIds = temp;
    }

    /**
     * Removes the first matching id by copying the ids before it and then shifting the ids after
     * it down by one. Example: removing 7 from {3, 7, 9} copies 3, stops at i = 1, then the else
     * branch moves 9 into temp[1], giving {3, 9}.
     */
    public void removeMember(int callId) {
        int oldLen = callIds.length;
        int[] temp = new int[oldLen -1];
        int i;
        for (i=0; i<oldLen; i++) {
            if (callIds[i] == callId) break;
            else temp[i] = callIds[i];
        }

        if (i == 0) {
            for (; i<oldLen -1; i++) {
                temp[i] = callIds[i + 1];
            }
        } else {
            for (i++; i<oldLen; i++) {
                temp[i - 1] = callIds[i];
            }
        }
        callIds = temp;
    }

    @Override
    public int getMemberCount() {
        return callIds.length;
    }

    public CallDataProvider getCallData(int index) throws IndexOutOfBoundsException {
        // callIds[index] is evaluated only when the main activity is valid, so an out-of-range
        // index throws only in that case; otherwise a MockCallDataProvider is returned.
        GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
        return (mainActivity.isValid()) ? mainActivity.getActivitySipStatus().getCallData(callIds[index]) : new MockCallDataProvider();
    }

    @Override
    public ConversationManager.ConversationType getConversationType() {
        return conversationType;
    }

    public String getName() {
        String result = null;
        // One member gives that call's main remote info if its call data is valid; several members
        // give a generated "Conversation <id>" label; no members or an unresolved call give "-".
        if (callIds.length >= 1) {
            if (callIds.length == 1) {
                // take name from call data
                CallDataProvider callData = getCallData(0);
                if (callData.isValid()) result = callData.getMainRemoteInfo();
            } else {
                // compose name
                //TODO: externalize String
                result = String.format("Conversation %d", getId());
            }
        }

        if (result  == null) result = "-";

        return result;
    }

    @Override
    public String getConversationName() {
        return getName();
    }

    @Override
    public CallDataProvider getCallDataProvider(int index) throws IndexOutOfBoundsException {
        return getCallData(index);
    }

    @Override
    public int getConversationId() {
        return getId();
    }

    public CallDataProvider.CallState getCallState() {
        return (callIds.length == 0) ? CallDataProvider.CallState.IDLE : getCallData(0).getCallState();
    }

    public boolean isHold() {
        // isValid means at least one member, so getCallData(0) is never reached on an empty array.
        return isValid() ? getCallData(0).isHold() : false;
    }

    public boolean isLocalHold() {
        return isValid() ? getCallData(0).isLocalHold() : false;
    }

    public boolean isBusy() {
        return isValid() ? getCallData(0).isBusy() : false;
    }

    public boolean isTalking() {
        return isValid() ? getCallData(0).isTalking() : false;
    }

    public boolean isRinging() {
        return isValid() ? getCallData(0).isRinging() : false;
    }

    public boolean isDialing() {
        return isValid() ? getCallData(0).isDialing() : false;
    }

    public boolean isRecording() {
        return isValid() ? getCallData(0).isRecording() : false;
    }

    public boolean isValid() {
        return getMemberCount() > 0;
    }
}
