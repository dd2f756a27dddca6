package com.allaza.AGEphone.Activity.UserInterface.Contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;

import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.Fragments.FragmentContacts.ContactsViewInterface;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider.CallState;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.ContextMenuDialog;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxData;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.GlobalClassAccess.CallManagerInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess.ConversationManagerInterface;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.List;

public class FriendButtonContextMenu extends ContextMenuDialog implements OnClickListener
{
    private static final String LOG_TAG = "FriendButtonContextMenu";

    public static final int CONTEXT_MENU_CHOOSE_DIAL_NUMBER = 1;
    public static final int CONTEXT_MENU_INSTRUCTION_CALL = 2;
    public static final int CONTEXT_MENU_CHOICES_CONTACT_FRIEND = 3;

    private FriendButton friendButton;
    private CallManagerInterface callManager;
    private ContactsViewInterface contactsView;

    private ContactDataProvider contactDataProvider;
    private int contextMenuIdentifier;
    /**
     * Stays -1 until prepareDialog sets it.
     */
    private int matchingCallIdIfExists = -1;
    private int contactIndex = 0;
    private int contactPhoneNumberCount = 0;

    // Creation
    //

    public FriendButtonContextMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Field initializers have run by now but prepareDialog has not. So contextMenuIdentifier
        // is 0, matchingCallIdIfExists is -1, and callManager, contactDataProvider and
        // friendButton are still null.
        buildAndShow(getContext(), false);
    }

    protected void fillMessageBoxData(MessageBoxData messageBoxData)
    {
        messageBoxData.titleResourceId = R.string.friend_button_menu_title;
    }

    /**
     * Must run before fillDialog and onClick, since until then callManager, contactDataProvider
     * and friendButton are null. contactsView and callManager are fetched at this point, not at
     * construction.
     */
    public void prepareDialog(final FriendButton friendButton, final ContactDataProvider contactDataProvider, final int contextMenuIdentifier, final int matchingCallIdIfExists, final int contactIndex, final int contactPhoneNumberCount)
    {
        this.friendButton = friendButton;

        this.contactsView = UserInterface.getContactsView();

        // Get CallManager instance to create its interface
        this.callManager = GlobalClassAccess.getCallManager();
        this.contactDataProvider  = contactDataProvider;
        this.contextMenuIdentifier   = contextMenuIdentifier;
        this.matchingCallIdIfExists = matchingCallIdIfExists;
        this.contactIndex            = contactIndex;
        this.contactPhoneNumberCount = contactPhoneNumberCount;
    }

    protected void fillDialog()
    {
        // Finally create the menu buttons
        switch (contextMenuIdentifier)
        {
            case CONTEXT_MENU_CHOOSE_DIAL_NUMBER:
            {
                createMenuForChooseDialNumber();
                break;
            }
            case CONTEXT_MENU_INSTRUCTION_CALL:
            {
                createMenuForInstructionCall();
                break;
            }
            case CONTEXT_MENU_CHOICES_CONTACT_FRIEND:
            {
                createMenuForChoicesContactFriend();
                break;
            }
            default:
            {
                // An unknown identifier leaves the menu without any buttons.
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Encountered unknwon context menu type");
                break;
            }
        }
    }

    protected void addMenuItemsForCallWithoutIgnoreNumber(final String ignoreNumber)
    {
        // Retrieve the phone numbers from the ContactDataProvider and add them to the menu
        List<String> phoneNumbers = contactDataProvider.getPhoneNumbers();
        // With ignoreNumber null nothing is skipped, because equals(null) is false. Every list
        // element must be non-null. Each button captures its own phoneNumber.
        for (final String phoneNumber : phoneNumbers)
        {
            // Check if we have a number to ignore
            if (phoneNumber.equals(ignoreNumber))
            {
                continue;
            }

            String itemTitle = StringFormatter.getString(R.string.call_format_string, phoneNumber);

            // Dialing happens in this listener, not in the shared onClick below.
            addContextMenuButton(itemTitle, new OnClickListener()
            {
                public void onClick(View v)
                {
                    callManager.call(phoneNumber);
                }
            }, MenuType.CALL);
        }
    }

    /**
     * Invoked when the dialog is shown.
     */
    protected void onShow()
    {
        ManagedLog.d(LOG_TAG,"onShow");
    }

    /**
     * Invoked when the dialog gets hidden.
     */
    protected void onHide()
    {
        ManagedLog.d(LOG_TAG,"onHide");

        // After hiding, the provider given to prepareDialog is dropped. Later reads, such as in
        // the edit handler, see a new ContactInfo instead.
        this.contactDataProvider = new ContactInfo();
    }

    private void createMenuForChooseDialNumber()
    {
        // The gate uses the count handed to prepareDialog, while the entries come from the
        // provider's list.
        if (contactPhoneNumberCount > 0 && callManager.canMakeCall())
        {
            // Create a button for each call item
            addMenuItemsForCallWithoutIgnoreNumber(null);
        }
    }

    private void createMenuForInstructionCall()
    {
        // Retrieve the call data to operate on
        CallDataProvider callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(matchingCallIdIfExists);

        // Get the call state
        CallState callState = callData.getCallState();

        // Get the conversation manager
        ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();

        // Get the active conversation
        ConversationData activeConversation = conversationManager.getActiveConversation();


        if (callState == CallState.RINGING)
        {
            addContextMenuButton(R.string.answer,            this, MenuType.ANSWER);
            addContextMenuButton(R.string.hold,              this, MenuType.HOLD);
            addContextMenuButton(R.string.answering_machine, this, MenuType.ANSWERING_MACHINE);
            addContextMenuButton(R.string.hangup_busy,       this, MenuType.HANGUP_BUSY);
            addContextMenuButton(R.string.decline,           this, MenuType.HANGUP_DECLINE);
            addContextMenuButton(R.string.ignore,            this, MenuType.IGNORE);
        }

        if (callState == CallState.TALKING)
        {
            addContextMenuButton(R.string.hold, this, MenuType.HOLD);
        }

        if (callState == CallState.HOLD)
        {
            // If there is only one conversation, only unhold is offered
            if (conversationManager.getConversationCount() == 1)
            {
                addContextMenuButton(R.string.unhold, this, MenuType.UNHOLD);
            }
            else
            {
                // If this is the currently active conversion show Unhold otherwise Switch
                if (activeConversation.getConversationName().equals(contactDataProvider.getDisplayName()))
                {
                    addContextMenuButton(R.string.unhold, this, MenuType.UNHOLD);
                }
                // If the active conversation is dialing, no switch is offered
                else if (activeConversation.getCallState() == CallState.DIALING)
                {
                }
                else
                {
                    addContextMenuButton(R.string.switch_call, this, MenuType.SWITCH_CALL);
                }
            }
        }

        // Ringing calls get busy, decline and ignore instead of a plain hangup.
        if (callState != CallState.RINGING)
        {
            addContextMenuButton(R.string.hangup, this, MenuType.HANGUP);
        }

        // Transfer entries
        if (callState == CallState.TALKING)
        {
            // Add an entry for each possible transfer target
            addMenuItemsForTransfer(callData);
        }

        // Call options
        if (callState == CallState.HOLD || callState == CallState.TALKING)
        {
            if (getPhoneNumberCountWithoutMatchCallData(callData) > 0 && callManager.canMakeCall())
            {
                addSubMenuForContactOption();
            }
        }
    }

    private void createMenuForChoicesContactFriend()
    {
        ManagedLog.d(LOG_TAG,"createMenuFoChoicesContctFriend");

        // Check if we have a contact at hand. If yes, allow to edit / delete / call otherwise pick new contact
        if (!contactDataProvider.isValid())
        {
            addContextMenuButton(R.string.pick_new_contact, this, MenuType.NEW_CONTACT);
        }
        else
        {
            addContextMenuButton(R.string.open_contact,      this, MenuType.EDIT_CONTACT);
            addContextMenuButton(R.string.delete_contact,    this, MenuType.DELETE_CONTACT);

            // If a call can be made, allow calls on numbers other than the one of the matching call
            if (callManager.canMakeCall())
            {
                ManagedLog.d(LOG_TAG, "createMenuFoChoicesContctFriend this.matchingCallIdIfExists is %s", this.matchingCallIdIfExists);

                CallDataProvider callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(matchingCallIdIfExists);
                // The number of the matching call is left out. The comparison uses equals, so the
                // same number stored in another format is still listed.
                addMenuItemsForCallWithoutIgnoreNumber(callData.getRemoteUserInfo().getFilteredRemoteUserIdForLookup());
            }
        }
    }

    private int getPhoneNumberCountWithoutMatchCallData(CallDataProvider callData)
    {
        // This uses the count handed to prepareDialog, not the size of the provider's list.
        // Example: a contact with 3 numbers whose matching call uses one of them leaves 2, so
        // contact options are offered. With 1 number the result drops to 0 and they are not.
        int result = contactPhoneNumberCount;

        // Check if the contact attached to the FriendButton matches the contact extracted from the CallData
        if (friendButton.doesContactMatchCallData(contactDataProvider, callData))
        {
            // Subtract the entry of the contact itself
            result--;
        }

        return result;
    }

    private void addSubMenuForContactOption()
    {
        addContextMenuButton(R.string.contact_options, this, MenuType.CONTACT_OPTIONS);
    }

    private void addMenuItemsForTransfer(final CallDataProvider callData)
    {
        final ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        ArrayList<ConversationData> talkingConversations = conversationManager.getUnfilteredTalkingConversations();

        // If there are at least two calls on TALKING
        if (talkingConversations.size() > 1)
        {
            // Get the ConversationData from the provided CallData
            final ConversationData currentConversationData = conversationManager.getConversationDataByCallId(callData.getCallId());

            // Check the data
            if (currentConversationData == null)
            {
                ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Can not retrieve current conversation data");
            }
            else
            {
                // Check if we have just one option
                boolean singleTarget;

                // Exactly two talking calls leave one possible target, so the plain transfer label
                // is enough. With three calls, each of the two others gets its own entry named
                // after its remote party.
                if (talkingConversations.size() == 2)
                {
                    singleTarget = true;
                }
                else
                {
                    singleTarget = false;
                }

                // Step through all talking calls but the current one to avoid transferring to the same call
                for (final ConversationData otherConversationData : talkingConversations)
                {
                    // Check the data
                    if (otherConversationData == null)
                    {
                        ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Can not retrieve conversation data");
                    }
                    else
                    {
                        // Check that we are not comparing the same object
                        if (otherConversationData != currentConversationData)
                        {
                            String itemTitle;

                            if (singleTarget)
                            {
                                itemTitle = StringFormatter.getString(R.string.transfer);
                            }
                            else
                            {
                                // Get a remote information line
                                itemTitle = StringFormatter.getString(R.string.transfer_to_format, otherConversationData.getCallData(0).getMainRemoteInfo());
                            }

                            addContextMenuButton(itemTitle, new OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    // Both ids are read when the entry is clicked, not when the
                                    // menu is built.
                                    int sourceCallId = callData.getCallId();
                                    // The target is always the first call of the other
                                    // conversation.
                                    int targetCallId = otherConversationData.getCallData(0).getCallId();

                                    callManager.transferCall(sourceCallId, targetCallId);
                                }
                            }, MenuType.TRANSFER_CALL);
                        }
                    }
                }
            }
        }
    }

    // User interaction handling
    //

    public void onClick(View view)
    {
        // Buttons that share this listener are told apart only by their view id, which must map to
        // a MenuType.
        MenuType pressedButtonMenuType = MenuType.fromInt(view.getId());
        switch (pressedButtonMenuType)
        {
            case ANSWER:
            {
                callManager.acceptCall(matchingCallIdIfExists);
                break;
            }
            case HANGUP:
            {
                callManager.hangUpCall(matchingCallIdIfExists);
                break;
            }
            case HANGUP_BUSY:
            {
                callManager.rejectCallWithBusy(matchingCallIdIfExists);
                break;
            }
            case HANGUP_DECLINE:
            {
                callManager.rejectCallWithDecline(matchingCallIdIfExists);
                break;
            }
            case IGNORE:
            {
                callManager.ignoreCall(matchingCallIdIfExists);
                break;
            }
            case HOLD:
            {
                handleHoldButtonPressed();
                break;
            }
            case UNHOLD:
            {
                callManager.unholdCall(matchingCallIdIfExists);
                break;
            }
            case SWITCH_CALL:
            {
                handleSwitchCallButtonPressed();
                break;
            }
            case ANSWERING_MACHINE:
            {
                callManager.connectCallToAnsweringMachine(matchingCallIdIfExists);
                break;
            }
            case NEW_CONTACT:
            {
                handleNewContactButtonPressed();
                break;
            }
            case EDIT_CONTACT:
            {
                handleEditContactButtonPressed();
                break;
            }
            case DELETE_CONTACT:
            {
                handleDeleteContactButtonPressed();
                break;
            }
            case CONTACT_OPTIONS:
            {
                handleContactOptionsButtonPressed();
                break;
            }
            default:
            {
                // For all other cases no extra handling is needed so we can do a nothing here
                break;
            }
        }

        // Runs after every case, including CONTACT_OPTIONS, which has already hidden this dialog
        // itself.
        hideDialogIfShowing();
    }

    private void handleHoldButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context call hold option activated");

        // Only act if there is an active conversation
        if (GlobalClassAccess.getConversationManager().getActiveConversation() != null)
        {
            // The ringing check looks at the call this menu was opened for, and both branches act
            // on matchingCallIdIfExists.
            if (GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(matchingCallIdIfExists).getCallState() == CallState.RINGING)
            {
                callManager.acceptAndHoldCall(matchingCallIdIfExists);
            }
            else
            {
                callManager.holdCall(matchingCallIdIfExists);
            }

            // Exit is recorded only when an active conversation exists, while entry is always
            // recorded.
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
        }
    }

    private void handleSwitchCallButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context menu switch call option activated");

        // Get the ConversationData for the given CallId
        ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        ConversationData conversationData = conversationManager.getConversationDataByCallId(matchingCallIdIfExists);

        // Activate the conversation
        GlobalClassAccess.getConversationManager().setActivateConversation(conversationData.getConversationId(), true);

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
    }

    private void handleNewContactButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context menu new contact option activated");

        // Prompt to pick contacts
        friendButton.openContactPicker();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
    }

    private void handleEditContactButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context menu edit contact option activated");

        // Check that we have something useful at hand
        if (!contactDataProvider.isValid())
        {
            ManagedLog.w(LOG_TAG, "Cannot edit contact, invalid contact info in use");
        }
        else
        {
            // Check if the uri is set, otherwise do nothing and log it, no further handling is necessary
            if(contactDataProvider.getContactUri() != null)
            {
                ContactAccessor.openEditContactActivity(getContext(), contactDataProvider.getContactUri());
            }
            else
            {
                ManagedLog.w(LOG_TAG, "No ContactUri");
            }

            // Exit is recorded only for a valid contact, while entry is always recorded.
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
        }
    }

    private void handleDeleteContactButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context menu delete contact option activated");

        // Delete it
        contactsView.deleteContact(contactIndex);

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
    }

    private void handleContactOptionsButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Friend Button context menu contact options option activated");

        // Keep the provider, since hiding replaces it
        final ContactDataProvider currentContactDataProvider = contactDataProvider;

        // Hide the current context menu
        hideDialog();

        // Create sub menu for one contact and its call numbers
        FriendButtonSubContextMenu subMenu = new FriendButtonSubContextMenu(this.getContext(), null);
        // Copies this menu's state into the sub menu. The sub menu's constructor has already run
        // buildAndShow before these fields are filled.
        subMenu.prepareDialog(friendButton, currentContactDataProvider, contextMenuIdentifier, matchingCallIdIfExists, contactIndex, contactPhoneNumberCount);
        subMenu.showDialogIfNotShowing();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
    }

    // Sub classes
    //

    public class FriendButtonSubContextMenu extends FriendButtonContextMenu
    {
        public FriendButtonSubContextMenu(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        /**
         * Fills message box data with title to be displayed.
         */
        protected void fillMessageBoxData(MessageBoxData messageBoxData)
        {
            messageBoxData.titleResourceId = R.string.contact_options;
        }

        /**
         * Adds call entries for the contact's numbers except the remote number of the matching call.
         */
        public void prepareDialog()
        {
            CallDataProvider callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(matchingCallIdIfExists);
            String remoteNumber = callData.getRemoteUserInfo().getFilteredRemoteUserIdForLookup();

            addMenuItemsForCallWithoutIgnoreNumber(remoteNumber);
        }

        /**
         * Works like the parent's version, except that each call entry also hides this sub menu
         * after dialing.
         */
        protected void addMenuItemsForCallWithoutIgnoreNumber(final String ignoreNumber)
        {
            // Retrieve the phone numbers from the ContactDataProvider of this sub menu and add them to the menu
            List<String> phoneNumbers = super.contactDataProvider.getPhoneNumbers();
            for (final String phoneNumber : phoneNumbers)
            {
                // Check if we have a number to ignore
                if (phoneNumber.equals(ignoreNumber))
                {
                    continue;
                }

                String itemTitle = StringFormatter.getString(R.string.call_format_string, phoneNumber);

                addContextMenuButton(itemTitle, new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // callManager is private to FriendButtonContextMenu, so inside this inner
                        // class the bare name resolves to the enclosing menu's field, not to this
                        // sub menu's own copy. Both were taken from
                        // GlobalClassAccess.getCallManager().
                        callManager.call(phoneNumber);

                        // Hide the sub menu itself
                        hideDialog();
                    }
                }, MenuType.CALL);
            }
        }
    }
}
