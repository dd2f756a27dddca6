/*
 * Builds and runs the context menu for one conversation in the multi-line call list. prepareDialog
 * stores the chosen ConversationData and shows the dialog, and fillDialog then picks buttons from
 * the state of that conversation's first call: dialing, ringing, held or talking. While the menu
 * is visible it listens for conversation state, conversation filter and call state events,
 * registering in onShow and unregistering in onHide. Call and filter events rebuild the buttons
 * through updateDialog, which instead closes the menu once the conversation no longer qualifies.
 * Clicks go through onClick, which maps the view id to a MenuType and calls a handler that sends
 * one command to the conversation, park or service manager and, in most cases, hides the dialog.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.Various.ContextMenuDialog;
import com.allaza.AGEphone.Activity.UserInterface.Various.SpeakerToast;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;

/**
 * @brief Multi-line Context menu dialog.
 */
public class MultiLineContextMenuDialog extends ContextMenuDialog implements CallManager.CallStateListener, ConversationManager.ConversationStateListener, ConversationManager.ConversationFilterChangedCallback, View.OnClickListener
{
    /**
     * @brief The log tag
     */
    private static final String LOG_TAG = "MultiLineContextMenuDialog";

    /**
     * @brief The conversation data for this dialog
     */
    protected ConversationData conversationData;

    /**
     * @brief The speaker toast instance
     */
    protected SpeakerToast speakerToast;

    /**
     * @brief Main constructor.
     * @param context the context
     * @param attrs the XML attributes
     */
    public MultiLineContextMenuDialog(final Context context, final AttributeSet attrs)
    {
        // The speaker toast is built once per dialog instance and reused by
        // handleSwitchSpeakerButtonPressed on every speaker switch.
        super(context, attrs);

        // create speaker toast
        this.speakerToast = new SpeakerToast(context,
                false
        );
    }

    /**
     * @see ContextMenuDialog#fillMessageBoxData(MessageBoxData)
     */
    @Override
    protected void fillMessageBoxData(final DialogManager.MessageBoxData messageBoxData)
    {
        // set the title for the multi-line context menu
        messageBoxData.title = this.conversationData.getConversationName();
        // Both a literal title (the conversation name) and a title resource id are filled in.
        // conversationData must already have been set by prepareDialog, because this line
        // dereferences it.
        messageBoxData.titleResourceId = R.string.conversation_choices;
    }

    /**
     * @param conversationData The ConversationData
     * @brief Prepare the dialog - set the conversationData and open the dialog.
     */
    public void prepareDialog(final ConversationData conversationData)
    {
        // set the conversation data
        this.conversationData = conversationData;

        // open the dialog
        buildAndShow(ApplicationBase.getContext(),
                true
        );
    }

    /**
     * @brief Fill the dialog with the buttons for the current conversation state
     * @see ContextMenuDialog#fillDialog()
     */
    @Override
    protected void fillDialog()
    {
        // Every branch below reads getCallData(0), so a conversation with no members is reported
        // as an error and the menu gets no buttons at all.
        if (this.conversationData.getMemberCount() == 0)
        {
            // no conversation members => abort
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    "Conversation is empty/outdated"
            );

            return;
        }

        // read first call (many operations are only valid for first call)
        final CallDataProvider firstCall = this.conversationData.getCallData(0);

        // The states are tested in the order dialing, ringing, held, talking, so only the first
        // matching state adds buttons. A talking call that is held by the remote side, or a call
        // in none of these states, gets an empty menu.
        if (firstCall.isDialing())
        {
            // dialing => add a hangup button
            super.addContextMenuButton(R.string.hangup,
                    this,
                    MenuType.HANGUP
            );
        }
        else if (firstCall.isRinging())
        {
            // ringing => add ring buttons
            super.addContextMenuButton(R.string.answer,
                    this,
                    MenuType.ANSWER
            );
            // In the ringing state the hold option answers the call straight into hold;
            // handleHoldButtonPressed tells this apart from holding a connected call by checking
            // isRinging.
            super.addContextMenuButton(R.string.hold,
                    this,
                    MenuType.HOLD
            );
            super.addContextMenuButton(R.string.answering_machine,
                    this,
                    MenuType.ANSWERING_MACHINE
            );
            // Busy and decline both reject the ringing call, but through different manager calls:
            // rejectConversationWithBusy and rejectConversationWithDecline.
            super.addContextMenuButton(R.string.hangup_busy,
                    this,
                    MenuType.HANGUP_BUSY
            );
            super.addContextMenuButton(R.string.hangup_decline,
                    this,
                    MenuType.HANGUP_DECLINE
            );
            // Ignore goes to ignoreConversation instead of rejecting, and it is the last of the
            // six ringing options.
            super.addContextMenuButton(R.string.hangup_ignore,
                    this,
                    MenuType.IGNORE
            );

        }
        else if (firstCall.isHold())
        {
            // switch call button only with exactly two conversations when the selected one is not the active one
            GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
            // Switch call is offered only when exactly two conversations exist, the active one is
            // not dialing, and its name differs from this one's. For example, with active "A"
            // talking and selected "B" on hold, the button appears; with a third conversation, or
            // with "A" itself selected, it does not.
            ConversationData activeConversation = conversationManager.getActiveConversation();
            // Names are compared with equals, so two conversations with the same name are treated
            // as the same one here.
            if (conversationManager.getConversationCount() == 2 && !activeConversation.isDialing()
                    && !activeConversation.getConversationName().equals(this.conversationData.getConversationName()))
            {
                super.addContextMenuButton(R.string.switch_call,
                        this,
                        MenuType.SWITCH_CALL
                );
            }
            // When the manager refuses to unhold, a disabled unhold entry is added instead, so the
            // option stays visible but cannot be chosen.
            if (GlobalClassAccess.getConversationManager().canUnholdConversation(this.conversationData.getConversationId()))
            {
                // on hold => unhold button (disabled when unholding is not possible)
                super.addContextMenuButton(R.string.unhold,
                        this,
                        MenuType.UNHOLD
                );
            }
            else
            {
                super.addContextMenuDisabledButton(R.string.unhold);
            }

            // Parking from hold needs two things: the remote side must not have put the call on
            // hold itself, and the current profile must have a park special number.
            if (!firstCall.isRemoteHold() && isSetParkSpecialNumber())
            {
                super.addContextMenuButton(R.string.park,
                        this,
                        MenuType.PARK
                );
            }

            // In the held state the speaker switch and hangup are always offered, after the
            // optional switch, unhold and park entries.
            super.addContextMenuButton(R.string.switch_speaker,
                    this,
                    MenuType.SWITCH_SPEAKER
            );
            super.addContextMenuButton(R.string.hangup,
                    this,
                    MenuType.HANGUP
            );
        }
        else if (firstCall.isTalking() && !firstCall.isRemoteHold())
        {
            // talking/connected => add talking buttons
            super.addContextMenuButton(R.string.hold,
                    this,
                    MenuType.HOLD
            );

            super.addContextMenuButton(R.string.switch_speaker,
                    this,
                    MenuType.SWITCH_SPEAKER
            );

            // Recording buttons appear only when the profile enables call recording. They work as
            // a toggle on the first call: pause while it is recording, start otherwise.
            if (AGEphoneProfile.useCallRecording())
            {
                if (firstCall.isRecording())
                {
                    super.addContextMenuButton(R.string.call_record_pause,
                            this,
                            MenuType.CALL_RECORD_PAUSE
                    );
                }
                else
                {
                    super.addContextMenuButton(R.string.call_record_start,
                            this,
                            MenuType.CALL_RECORD_START
                    );
                }
            }

            // add a transfer target button for all talking conversations
            final ArrayList<ConversationData> talkingConversations = GlobalClassAccess.getConversationManager().getUnfilteredTalkingConversations();
            // The unfiltered list is used, so conversations hidden by the current filter still
            // appear as transfer targets.
            for (final ConversationData currentConversationData : talkingConversations)
            {
                // This is a reference comparison, so the current conversation is skipped only when
                // the list holds the same instance that prepareDialog received.
                if (currentConversationData != this.conversationData)
                {
                    // create a target conversation data variable that is final
                    // otherwise the variable will not be accessible from within the onClick() function.
                    final ConversationData targetConversationData = currentConversationData;
                    // Each target gets a label formatted with its name and its own listener
                    // instead of this one. onClick can only map a view id to a MenuType, so it has
                    // no way to carry which conversation to transfer to.
                    super.addContextMenuButton(StringFormatter.getString(R.string.transfer_to_format, currentConversationData.getName()), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu transfer option activated");

                            // Transfers this menu's conversation to the captured target by their
                            // ids.
                            GlobalClassAccess.getConversationManager().transferConversation(MultiLineContextMenuDialog.this.conversationData.getId(), targetConversationData.getId());

                            // The menu closes after the transfer, like most single-action handlers
                            // below.
                            hideDialog();

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    });
                }
            }
            // In the talking state, park is added through the overridable addContextMenuParkButton
            // helper rather than directly.
            if (isSetParkSpecialNumber())
            {
                addContextMenuParkButton();
            }
            // Hangup is the last entry in every branch that adds buttons, and the only one while
            // dialing.
            super.addContextMenuButton(R.string.hangup,
                    this,
                    MenuType.HANGUP
            );
        }
    }

    /**
     * @brief Add a park button to the context menu if the special park number is set.
     */
    protected void addContextMenuParkButton()
    {
        // The profile setting is read on each call, so the button follows a changed park number
        // without rebuilding this object.
        if (isSetParkSpecialNumber())
        {
            super.addContextMenuButton(R.string.park,
                    this,
                    MenuType.PARK
            );
        }
    }

    /**
     * @brief To find out if the special park number is set.
     * @return True if the special park number is set.
     */
    public boolean isSetParkSpecialNumber()
    {
        // Starts as false, which is what gets returned when the setting path cannot be resolved or
        // read.
        boolean isSetParkSpecialNumber = false;
        final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try
        {
            // Both the path lookup and the read can throw SettingBaseException. Either failure
            // lands in the catch below and is reported as a warning, not an error.
            final IndexedPath settingPathParkParkSpecialNumber = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.PARK_PARK_SPECIAL_NUMBER);
            final String parkSpecialNumber = settingsAccessor.readCurrentProfileStringValue(settingPathParkParkSpecialNumber);
            // TextUtils.isEmpty treats null and "" alike, so a missing value and an empty string
            // both mean no park number is set.
            if (!TextUtils.isEmpty(parkSpecialNumber))
            {
                isSetParkSpecialNumber = true;
            }
        }
        catch (final Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING,
                    LOG_TAG,
                    e
            );
        }
        return isSetParkSpecialNumber;
    }

    /**
     * @see ContextMenuDialog#onShow()
     */
    @Override
    protected void onShow()
    {
        // register for conversation state information
        GlobalClassAccess.getConversationManager().addConversationStateListener(this.conversationData.getConversationId(), this);
        // The conversation listener is keyed by this conversation's id. The filter callback and
        // the call listener receive events for every conversation and every call.
        GlobalClassAccess.getConversationManager().addGeneralConversationFilterChangedCallback(this);
        GlobalClassAccess.getCallManager().addCallStateListener(this);
    }

    /**
     * @see ContextMenuDialog#onHide()
     */
    @Override
    protected void onHide()
    {
        // unregister conversation state information
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
        // Each of the three registrations made in onShow is undone here, on the same managers, so
        // a hidden dialog stops receiving these callbacks.
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
    }

    /**
     * @see ConversationManager.ConversationStateListener#handleConversationStateUpdate(int, ConversationData, ConversationManager.ConversationStateChangeType)
     */
    @Override
    public void handleConversationStateUpdate(final int conversationId, final ConversationData conversationData, final ConversationManager.ConversationStateChangeType changeType)
    {
        // Only deletion of this dialog's own conversation closes it here. Other change types and
        // other conversations are left to the call-state and filter callbacks, which rebuild
        // through updateDialog.
        if (conversationId == this.conversationData.getConversationId())
        {
            if (changeType == ConversationManager.ConversationStateChangeType.DELETED)
            {
                // conversation was deleted, close dialog.
                hideDialogIfShowing();
            }
        }
    }

    /**
     * @see CallManager.CallStateListener#handleCallStateUpdate(int, CallDataProvider, CallManager.CallStateChangeType)
     */
    @Override
    public void handleCallStateUpdate(final int callId, final CallDataProvider callData, final CallManager.CallStateChangeType changeType)
    {
        // A state change on any call rebuilds the visible menu, not only changes on this
        // conversation's calls. The switch-call and transfer options depend on other conversations
        // too.
        if (isShowing())
        {
            // update dialog contents on call state change
            updateDialog();
        }
    }

    /**
     * @see ConversationManager.ConversationFilterChangedCallback#onConversationGotFiltered(ConversationData, ConversationManager.FilterType)
     */
    @Override
    public void onConversationGotFiltered(final ConversationData conversationData, final ConversationManager.FilterType activeFilter)
    {
        // Logs the filtered conversation and the active filter. This runs for any filtered
        // conversation, not only the one this menu belongs to.
        ManagedLog.i(LOG_TAG,
                "conversation got filtered(%s, %s), updating context menu",
                conversationData.getConversationName(),
                String.valueOf(activeFilter)
        );

        // Only rebuilds while visible, because updateDialog would otherwise log a warning and
        // return.
        if (isShowing())
        {
            // update dialog contents on conversation filter update
            updateDialog();
        }
    }

    /**
     * @see ContextMenuDialog#updateDialog()
     */
    @Override
    public void updateDialog()
    {
        // Callers check isShowing first; if this is reached while hidden, it only logs a warning
        // and skips the rebuild.
        if (!isShowing())
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING,
                    LOG_TAG,
                    "Dialog is not visible"
            );

            // dialog is not visible
            return;
        }

        // The checks short-circuit from left to right, so the null and member-count checks run
        // before getCallData(0) is read. The menu closes when at most one unfiltered conversation
        // remains, for example when the other of two lines hangs up and the count drops from 2 to
        // 1. It also closes when the first call is no longer valid or busy.
        if ((GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() <= 1) || (this.conversationData == null) || (this.conversationData.getMemberCount() == 0) || !this.conversationData.getCallData(0).isValid() || !this.conversationData.getCallData(0).isBusy())
        {
            // one conversation less, conversation has changed or first call is not valid anymore => hide dialog
            hideDialog();
        }
        else
        {
            // else => base call update
            super.updateDialog();
        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(final View view)
    {
        // get the selected menu id
        MenuType type = MenuType.values()[view.getId()];

        // The view id is used as an index into MenuType.values(), so the ids given to buttons
        // added with this listener must equal their MenuType ordinals. Transfer buttons never
        // reach this switch, because they carry their own listeners.
        switch (type)
        {
            case ANSWER:
                handleAnswerButtonPressed();
                break;

            case HOLD:
                handleHoldButtonPressed();
                break;

            case UNHOLD:
                handleUnholdButtonPressed();
                break;

            case HANGUP:
                handleHangupButtonPressed();
                break;

            case HANGUP_BUSY:
                handleHangupBusyButtonPressed();
                break;

            case HANGUP_DECLINE:
                handleHangupDeclineButtonPressed();
                break;

            case IGNORE:
                handleIgnoreButtonPressed();
                break;

            case ANSWERING_MACHINE:
                handleAnsweringMachineButtonPressed();
                break;
            case ANNOUNCE:
                handleAnnounceButtonPressed();
                break;

            case CALL_RECORD_PAUSE:
                handleCallRecordPauseButtonPressed();
                break;

            case CALL_RECORD_START:
                handleCallRecordStartButtonPressed();
                break;

            case SWITCH_CALL:
                handleSwitchCallButtonPressed();
                break;

            case SWITCH_SPEAKER:
                handleSwitchSpeakerButtonPressed();
                break;

            case PARK:
                handleParkButtonPressed();
                break;
            case ATTEND_TRANSFER:
                handleAttendTransferButtonPressed();
                break;

            // A type without a case here is only logged; nothing is sent and the dialog stays
            // open.
            default:
                ManagedLog.i(LOG_TAG,
                        "onClick() type is not found. view id is %s",
                        view.getId()
                );
        }
    }

    /**
     * @brief Handle answer button pressed.
     */
    protected void handleAnswerButtonPressed()
    {
        // Picks up with the hold flag false, then forces activation, so the answered conversation
        // becomes the active one even if another conversation was active.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu answer option activated");

        // answer the conversation
        GlobalClassAccess.getConversationManager().pickupConversation(this.conversationData.getConversationId(), false);

        // force activation of the conversation
        GlobalClassAccess.getConversationManager().setActivateConversation(this.conversationData.getConversationId(), true);

        // answering using the context menu hides it
        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle hold button pressed.
     */
    protected void handleHoldButtonPressed()
    {
        // A ringing conversation is picked up with the hold flag true, so it is answered straight
        // into hold. In any other state, the connected conversation is put on hold.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu answer and hold option activated");

        // if call is still ringing
        if (this.conversationData.isRinging())
        {
            // answer as "hold"
            GlobalClassAccess.getConversationManager().pickupConversation(this.conversationData.getConversationId(), true);
        }
        else
        {
            // hold call
            GlobalClassAccess.getConversationManager().holdConversation(this.conversationData.getConversationId());
        }

        // The menu is hidden in both cases; the rebuild from the resulting call state change then
        // finds it already closed.
        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle unhold button pressed.
     */
    protected void handleUnholdButtonPressed()
    {
        // fillDialog enables unhold only when canUnholdConversation agreed. The state can change
        // while the menu is open, and the command is sent here without checking again.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu unhold option activated");

        // unhold call
        GlobalClassAccess.getConversationManager().unholdConversation(this.conversationData.getConversationId());

        // unholding using the context menu hides it
        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle hangup button pressed.
     */
    protected void handleHangupButtonPressed()
    {
        // Used from the dialing, held and talking states alike; hangs up by conversation id.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu hangup option activated");

        // hang up call
        GlobalClassAccess.getConversationManager().hangUpConversation(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle hangup/busy button pressed.
     */
    protected void handleHangupBusyButtonPressed()
    {
        // Rejects the ringing conversation with the busy variant.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu hangup because busy option activated");

        // hang up call, set as busy
        GlobalClassAccess.getConversationManager().rejectConversationWithBusy(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle hangup/decline button pressed.
     */
    protected void handleHangupDeclineButtonPressed()
    {
        // Rejects the ringing conversation with the decline variant, which differs from busy only
        // in the manager call used.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu hangup decline option activated");

        // hang up call, set as declined
        GlobalClassAccess.getConversationManager().rejectConversationWithDecline(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle ignore button pressed.
     */
    protected void handleIgnoreButtonPressed()
    {
        // Hands the ringing conversation to ignoreConversation instead of rejecting it.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu ignore option activated");

        // ignore the call
        GlobalClassAccess.getConversationManager().ignoreConversation(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle answering machine button pressed.
     */
    protected void handleAnsweringMachineButtonPressed()
    {
        // Passes the conversation to the answering machine by its conversation id.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu answering machine option activated");

        // connect the call to the answering machine
        GlobalClassAccess.getConversationManager().connectConversationToAnsweringMachine(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle announce button pressed.
     */
    protected void handleAnnounceButtonPressed()
    {
        // Connects the conversation to the announcement by its id, through
        // connectConversationToAnnounce.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu answering machine option activated");

        // connect the call to the announcement
        GlobalClassAccess.getConversationManager().connectConversationToAnnounce(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle call record pause button pressed.
     */
    protected void handleCallRecordPauseButtonPressed()
    {
        // The pause option was chosen from the first call's isRecording, but the pause command
        // addresses the whole conversation id.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu hangup decline option activated");

        // pause the recording
        GlobalClassAccess.getConversationManager().recordingPause(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle switch call button pressed.
     */
    protected void handleSwitchCallButtonPressed()
    {
        // Activates this held conversation with the force flag true, which is the same call the
        // answer handler uses after pickup.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu switch to call option activated");

        // make the call active
        GlobalClassAccess.getConversationManager().setActivateConversation(this.conversationData.getConversationId(), true);

        // switching the call active/inactive using the context menu hides the context menu
        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle record button pressed.
     */
    protected void handleCallRecordStartButtonPressed()
    {
        // Like pause, the start command goes to the conversation id, although the button was
        // chosen from the first call's recording state.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu hangup decline option activated");

        // start the recording
        GlobalClassAccess.getConversationManager().recordingStart(this.conversationData.getConversationId());

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle speaker button pressed.
     */
    protected void handleSwitchSpeakerButtonPressed()
    {
        // Toggles against the current system state: if the speakerphone is on, the desired route
        // is INTERNAL, otherwise EXTERNAL. The toast shows the target route before the preference
        // is sent to the SIP manager through the service connector.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu speaker option activated");

        // get desired speaker route
        final SipTypes.SpeakerRoute desiredSpeakerRoute = AGEphone.audioManager.isSpeakerphoneOn() ? SipTypes.SpeakerRoute.INTERNAL : SipTypes.SpeakerRoute.EXTERNAL;

        // show the speaker status toast
        this.speakerToast.showSpeakerStatus(desiredSpeakerRoute);

        // remember the desired speaker route
        GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(desiredSpeakerRoute);

        hideDialog();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * @brief Handle park button pressed.
     */
    protected void handleParkButtonPressed()
    {
        // The setting is read again when the button is clicked. If the park number was cleared
        // after the menu was built, nothing is parked and the dialog stays open.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu park option activated");

        if (isSetParkSpecialNumber())
        {
            final GlobalClassAccess.ParkManagerInterface parkManager = GlobalClassAccess.getParkManager();

            // Parks only the first call of the conversation, passing an empty string as the second
            // argument.
            parkManager.parkCall(this.conversationData.getCallData(0).getCallId(), "");

            hideDialog();

            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        }
    }

    protected void handleAttendTransferButtonPressed()
    {
        // Puts the conversation on hold first and then shows an informational message box. Unlike
        // the other handlers, it leaves this menu open.
        GlobalClassAccess.getConversationManager().holdConversation(conversationData.getConversationId());

        String title = StringFormatter.getString(R.string.attend_transfer);
        String msg = StringFormatter.getString(R.string.attend_transfer_message);
        DialogManager.showMessageBox(title, msg);
    }
}
