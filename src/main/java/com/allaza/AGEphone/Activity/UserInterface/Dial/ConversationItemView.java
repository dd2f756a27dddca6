/*
 * Shows one conversation as a list row with the remote party's name, contact picture and a
 * call-state icon, and offers a context menu dialog for pickup, hold, unhold, hangup and transfer.
 * initialize binds the row to a ConversationData, registers it as a call state listener and paints
 * the icon; dispose must be called later to unregister it and close an open menu.
 * showContextMenuDialog builds the dialog through DialogManager, wires the menu entries once the
 * layout is inflated and registers for filter changes on this conversation.
 * updateContextMenuDialog runs on every call state or filter change and then shows or hides
 * entries, or closes the dialog when the conversation no longer qualifies. Tapping the row itself
 * tries to make this conversation the active one.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the row, as a CallManager listener for the status icon, and
 * as a filter callback while the menu is open.
 */
public class ConversationItemView extends LinearLayout implements View.OnClickListener, CallManager.CallStateListener, ConversationManager.ConversationFilterChangedCallback {
    private static final String LOG_TAG = "ConversationItemView";

    /**
     * Bound by initialize; its getCallData(0) supplies name, picture and call id, so the
     * conversation needs at least one member by then.
     */
    private ConversationData conversationData;

    private TextView conversationMemberName;
    private ImageView conversationMemberPicture;

    /**
     * Status icon whose image level is set from the LEVEL_ICON_* constants.
     */
    private ImageView conversationItemStatus;
    private ImageButton contextMenuButton;

    /**
     * Set only from the layout-inflated callback and cleared by the dismiss listener or before a
     * new menu is built; the click and update paths check it for null.
     */
    private Dialog contextMenuDialog;
    /**
     * Root of the menu's content, kept so the update methods can look up the entry groups; those
     * methods skip their work while it is still null.
     */
    private View dialogInnerLayout;

    public ConversationItemView(Context context) {
        super(context);
    }

    public ConversationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the child views once the row layout has been inflated, before initialize can fill
     * them. The whole row becomes clickable so onClick can swap calls.
     */
    @Override
    public void onFinishInflate() {
        this.contextMenuButton = (ImageButton) UserInterface.findSubViewWithAssertion(this, R.id.ConversationItemContextMenuButton);
        this.conversationItemStatus = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.ConversationItemStatus);
        this.conversationMemberName = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.ConversationItemName);
        this.conversationMemberPicture = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.ConversationItemPicture);

        setOnClickListener(this);
    }

    /**
     * Can run again on a reused row because the adapter calls it from getView, so the old picture
     * drawable is cleaned before the new bitmap is set and the listeners are set up anew.
     */
    public void initialize(ConversationData conversationData) {
        // save parameter
        this.conversationData = conversationData;

        // get required data
        CallDataProvider callData = this.conversationData.getCallData(0);

        // Looks up the address book entry by the first call's remote user info; the name shown
        // below comes from the call data, not from this entry.
        ContactDataProvider contactInfo = CallInfoUtils.getContactInfoFromAddressbook(callData.getRemoteUserInfo());

        Bitmap pictureBitmap = contactInfo.getContactPicture();
        // Without a stored contact picture the default bitmap is used, so a reused row does not
        // keep the previous conversation's image.
        if(pictureBitmap == null) {
            pictureBitmap = UserInterface.getDefaultContactBitmap();
        }

        this.conversationMemberName.setText(callData.getMainRemoteInfo());

        // setup picture
        Helper.cleanupImageViewDrawable(this.conversationMemberPicture);
        this.conversationMemberPicture.setImageBitmap(pictureBitmap);

        // setup context menu button
        this.contextMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER,
                    "Conversation context menu opened"
                );

                ConversationItemView.this.showContextMenuDialog();

                InteractionMonitoring.interactionExit(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER
                );
            }
        });

        // setup call state
        GlobalClassAccess.getCallManager().addCallStateListener(this);
        // handleCallStateUpdate does not read the change type; this call paints the status icon
        // from the current call data right away instead of waiting for the next state change, and
        // it also runs updateContextMenuDialog.
        handleCallStateUpdate(callData.getCallId(), callData, CallManager.CallStateChangeType.OUTGOING_PLACED);
    }

    /**
     * Counterpart to initialize: stops call state updates for this row and cancels a menu that is
     * still showing, so nothing keeps acting on a conversation the list has dropped.
     */
    public void dispose() {
        GlobalClassAccess.getCallManager().removeCallStateListener(this);

        if(this.contextMenuDialog != null && this.contextMenuDialog.isShowing()) {
            this.contextMenuDialog.cancel();
        }
    }

    /**
     * The dialog reference and inner layout are not available until DialogManager reports the
     * inflated layout, so all entry wiring and the first visibility update happen in that
     * callback.
     */
    public void showContextMenuDialog() {
        // prevent showing of multiple dialogs
        if(this.contextMenuDialog != null) {
            // Closing an older menu first keeps this row at one menu at a time.
            this.contextMenuDialog.dismiss();
            this.contextMenuDialog = null;
        }

        // create dialog
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.title = conversationData.getConversationName();
        messageBoxData.themeResourceId = R.style.Theme_AGEphone_Dialog;
        messageBoxData.layoutResourceId = R.layout.dialog_context_menu_conversation;
        messageBoxData.neutralButtonTextResourceId = R.string.cancel;
        // Runs when the menu closes, including through the cancel calls in the entry handlers and
        // in updateContextMenuDialog; it removes the filter callback registered below only while a
        // menu reference is held, then clears that reference.
        messageBoxData.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InteractionMonitoring.interactionEntry(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER,
                    "Conversation item context menu canceled"
                );

                // handle "dialog canceled" event
                if(ConversationItemView.this.contextMenuDialog != null) {
                    GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(ConversationItemView.this);

                    ConversationItemView.this.contextMenuDialog = null;
                }

                InteractionMonitoring.interactionExit(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER
                );
            }
        };
        messageBoxData.messageBoxDialogLayoutInflatedCallback = new DialogManager.MessageBoxDialogLayoutInflatedCallback() {
            @Override
            public void onDialogLayoutInflated(AlertDialog dialog, View dialogInnerLayout) {
                // Stored before the entries are wired, because each entry handler calls cancel on
                // this field.
                ConversationItemView.this.contextMenuDialog = dialog;
                ConversationItemView.this.dialogInnerLayout = dialogInnerLayout;

                // get data
                LinearLayout pickupGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(dialogInnerLayout, R.id.PickupGroup);
                LinearLayout holdGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(dialogInnerLayout, R.id.HoldGroup);
                LinearLayout unholdGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(dialogInnerLayout, R.id.UnholdGroup);
                LinearLayout hangupGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(dialogInnerLayout, R.id.HangupGroup);

                // handle view interaction
                pickupGroup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Conversation context menu pickup activated"
                        );

                        ConversationItemView.this.contextMenuPickup();
                        ConversationItemView.this.contextMenuDialog.cancel();

                        InteractionMonitoring.interactionExit(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER
                        );
                    }
                });
                holdGroup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Conversation context menu hold activated"
                        );

                        ConversationItemView.this.contextMenuHold();
                        ConversationItemView.this.contextMenuDialog.cancel();

                        InteractionMonitoring.interactionExit(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER
                        );
                    }
                });
                unholdGroup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Conversation context menu unhold activated"
                        );

                        ConversationItemView.this.contextMenuUnhold();
                        ConversationItemView.this.contextMenuDialog.cancel();

                        InteractionMonitoring.interactionExit(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER
                        );
                    }
                });
                hangupGroup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Conversation context menu hangup activated"
                        );

                        ConversationItemView.this.contextMenuHangup();
                        ConversationItemView.this.contextMenuDialog.cancel();

                        InteractionMonitoring.interactionExit(
                            LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER
                        );
                    }
                });

                // Sets the first visibility of the pickup, hold, unhold and transfer entries now
                // that the layout exists.
                updateContextMenuDialog();
            }
        };
        // Registered before the dialog is shown so that a filter change for this conversation id
        // re-runs updateContextMenuDialog while the menu is open; the dismiss listener unregisters
        // it.
        GlobalClassAccess.getConversationManager().addSpecificConversationFilterChangedCallback(this.conversationData.getConversationId(), this);
        Dialog dialog = DialogManager.showMessageBox(messageBoxData);

        // Centers the dialog and lets its height follow its content; the window attributes are
        // read, changed and written back after showMessageBox returns.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * The menu is kept only when there is more than one unfiltered conversation and this
     * conversation's first call is valid and busy; otherwise an open menu is cancelled. Example:
     * once the unfiltered count drops to 1, the next call state or filter update closes this menu.
     * When no menu is open the entry updates still run but return early on a null inner layout.
     */
    private void updateContextMenuDialog() {
        if((GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() > 1) && (this.conversationData != null) && (this.conversationData.getMemberCount() != 0) && this.conversationData.getCallData(0).isValid() && this.conversationData.getCallData(0).isBusy()) {
            updateContextMenuDialogPickup();
            updateContextMenuDialogHold();
            updateContextMenuDialogTransfers();
        } else {
            if(this.contextMenuDialog != null && this.contextMenuDialog.isShowing()) {
                this.contextMenuDialog.cancel();
            }
        }
    }

    /**
     * Rebuilds the transfer section from the talking conversations every time, so old choice rows
     * are removed and all parts made visible before the cases hide some again. With one or no
     * talking conversation there is no target and the section is hidden; with exactly two the
     * heading names and triggers the single target; with three or more the heading is a plain
     * label and each other talking conversation gets its own row.
     */
    private void updateContextMenuDialogTransfers() {
        // handle view update
        if(this.dialogInnerLayout != null) {
            // get menu elements
            final TextView transferGroupHeading = (TextView) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.TransferGroupHeading);
            final LinearLayout transferGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.TransferGroup);
            final LinearLayout transferGroupChoices = (LinearLayout) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.TransferGroupChoices);

            // verify that all required elements are present
            if((transferGroupHeading != null) && (transferGroup != null) && (transferGroupChoices != null)) {
                // cleanup
                transferGroupChoices.removeAllViews();
                transferGroup.setVisibility(VISIBLE);
                transferGroupHeading.setVisibility(VISIBLE);
                transferGroupChoices.setVisibility(VISIBLE);

                // get transfer options
                ArrayList<ConversationData> talkingConversations = GlobalClassAccess.getConversationManager().getUnfilteredTalkingConversations();

                // evaluate transfer options
                if(talkingConversations.size() <= 1) {
                    // disable transfer group
                    transferGroup.setVisibility(GONE);
                    transferGroupHeading.setVisibility(GONE);
                    transferGroupChoices.setVisibility(GONE);
                } else if(talkingConversations.size() == 2) {
                    // determine transfer target
                    ConversationData otherConversationData = null;
                    // Picks the first talking conversation that is not this exact object
                    // (reference comparison); if this conversation is not one of the two, the
                    // first of them is chosen.
                    for(final ConversationData currentConversationData: talkingConversations) {
                        if(currentConversationData != this.conversationData) {
                            otherConversationData = currentConversationData;
                            break;
                        }
                    }

                    // Reached only when both talking entries are this same object; the heading
                    // then shows a dash and gets no click listener from this update.
                    if(otherConversationData == null) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "invalid transfer data");

                        transferGroupHeading.setText("-");
                    } else {
                        // prepare/enable heading
                        transferGroupHeading.setText(StringFormatter.getString(R.string.transfer_to_format, otherConversationData.getName()));
                        // Final copy so the anonymous listener can capture the chosen target.
                        final ConversationData targetConversationData = otherConversationData;
                        transferGroupHeading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InteractionMonitoring.interactionEntry(
                                    LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER,
                                    "Conversation context menu transfer activated (%s)",
                                    targetConversationData.getConversationName()
                                );

                                ConversationItemView.this.contextMenuTransfer(targetConversationData);
                                // The field can already be null if the menu was dismissed in the
                                // meantime, hence the check before cancel.
                                if(ConversationItemView.this.contextMenuDialog != null) {
                                    ConversationItemView.this.contextMenuDialog.cancel();
                                }

                                InteractionMonitoring.interactionExit(
                                    LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER
                                );
                            }
                        });
                    }

                    // disable second line (redundant)
                    transferGroupChoices.setVisibility(GONE);
                } else {
                    // three-way (or more...) transfer

                    // prepare heading
                    transferGroupHeading.setText(ApplicationBase.getContext().getText(R.string.transfer_dots));
                    // Clears a listener left from an earlier two-conversation update, so the
                    // heading no longer transfers on tap.
                    transferGroupHeading.setOnClickListener(null);

                    // prepare list
                    for(final ConversationData currentConversationData: talkingConversations) {
                        // Example: with talking conversations A (this one), B and C, rows for B
                        // and C are added, each transferring this conversation to its own target.
                        if(currentConversationData != this.conversationData) {
                            // Rows use the main activity's display context and default TextView
                            // styling.
                            TextView textView = new TextView(GlobalClassAccess.getMainActivity().getDisplayContext());
                            textView.setText(currentConversationData.getName());
                            transferGroupChoices.addView(textView);

                            // enable interaction
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InteractionMonitoring.interactionEntry(
                                        LOG_TAG,
                                        InteractionMonitoring.InteractionSource.USER,
                                        "Conversation context menu transfer (from list) activated (%s)",
                                        targetConversationData.getConversationName()
                                    );

                                    // Transfers to the conversation captured by this loop pass.
                                    ConversationItemView.this.contextMenuTransfer(currentConversationData);
                                    if(ConversationItemView.this.contextMenuDialog != null) {
                                        ConversationItemView.this.contextMenuDialog.cancel();
                                    }

                                    InteractionMonitoring.interactionExit(
                                        LOG_TAG,
                                        InteractionMonitoring.InteractionSource.USER
                                    );
                                }

                                // Field of the listener holding the row's target; it is set when
                                // the listener is created, before onClick can read it for the log
                                // message.
                                final ConversationData targetConversationData = currentConversationData;
                            });
                        }
                    }
                }
            } else {
                ManagedLog.w(LOG_TAG, "updateContextMenuDialogTransfers() Dialog subcomponents not accessible");
            }
        }
    }

    /**
     * Pickup is offered only while this conversation is ringing; hiding it first means a
     * conversation that stopped ringing loses the entry on the next update.
     */
    private void updateContextMenuDialogPickup() {
        // handle view update
        if(this.dialogInnerLayout != null) {
            // get menu elements
            final LinearLayout pickupGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.PickupGroup);

            // verify that all elements are present
            if(pickupGroup == null) {
                ManagedLog.w(LOG_TAG, "updateContextMenuDialogTransfers() Dialog subcomponents not accessible");
            } else {
                pickupGroup.setVisibility(GONE);
                if(this.conversationData.isRinging()) {
                    pickupGroup.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Hold entries appear only if the profile enables them and this is the active conversation. A
     * local hold offers unhold, a talking conversation that is not on hold offers hold, and any
     * other state, for example isHold true without isLocalHold, shows neither.
     */
    private void updateContextMenuDialogHold() {
        if(this.dialogInnerLayout == null) {
            ManagedLog.w(LOG_TAG, "updateContextMenuDialogHold() this.cotextMenuDialog is null");
        } else {
            // get menu elements
            LinearLayout holdGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.HoldGroup);
            LinearLayout unholdGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this.dialogInnerLayout, R.id.UnholdGroup);

            // verify that all required elements are present
            if((holdGroup == null) || (unholdGroup == null)) {
                ManagedLog.w(LOG_TAG, "updateContextMenuDialogTransfers() Dialog subcomponents not accessible");
            } else {
                // cleanup (i.e. disable all)
                holdGroup.setVisibility(GONE);
                unholdGroup.setVisibility(GONE);

                if(AGEphoneProfile.enableConversationViewHold() && (GlobalClassAccess.getConversationManager().getActiveConversation() == this.conversationData )) {
                    if(this.conversationData.isLocalHold()) {
                        unholdGroup.setVisibility(VISIBLE);
                    } else if(this.conversationData.isTalking() && !this.conversationData.isHold()) {
                        holdGroup.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Transfers by conversation ids; the ConversationManager does the work and the caller closes
     * the menu afterwards.
     */
    private void contextMenuTransfer(ConversationData transferTarget) {
        GlobalClassAccess.getConversationManager().transferConversation(this.conversationData.getId(), transferTarget.getId());
    }

    private void contextMenuHold() {
        ManagedLog.i(LOG_TAG, "contextMenuHold()");
        GlobalClassAccess.getConversationManager().holdConversation(this.conversationData.getId());
    }

    private void contextMenuUnhold() {
        GlobalClassAccess.getConversationManager().unholdConversation(this.conversationData.getId());
    }

    private void contextMenuHangup() {
        GlobalClassAccess.getConversationManager().hangUpConversation(this.conversationData.getId());
    }

    /**
     * Picks up first and only then sets the conversation active, so the answered call is the one
     * made active.
     */
    private void contextMenuPickup() {
        GlobalClassAccess.getConversationManager().pickupConversation(this.conversationData.getId(), false);
        GlobalClassAccess.getConversationManager().setActivateConversation(this.conversationData.getId(), true);
    }

    /**
     * Makes this conversation the active one only when the profile allows swapping and neither
     * this conversation nor the currently active one is dialing or ringing. Every branch calls
     * interactionExit, so each interactionEntry is paired with one exit.
     */
    @Override
    public void onClick(View v) {
        // enable call swap
        InteractionMonitoring.interactionEntry(
            LOG_TAG,
            InteractionMonitoring.InteractionSource.USER,
            "Conversation activated"
        );
        if(AGEphoneProfile.enableConversationViewSwapActiveCall()) {
            if(this.conversationData.isDialing() || this.conversationData.isRinging()) {
                ManagedLog.d(LOG_TAG, "Cannot swap calls because this call is dialing or ringing");
                InteractionMonitoring.interactionExit(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER
                );
            } else if(GlobalClassAccess.getConversationManager().getActiveConversation().isDialing() || GlobalClassAccess.getConversationManager().getActiveConversation().isRinging()) {
                ManagedLog.d(LOG_TAG, "Cannot swap calls because currently active call is dialing or ringing");
                InteractionMonitoring.interactionExit(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER
                );
            } else {
                GlobalClassAccess.getConversationManager().setActivateConversation(this.conversationData.getId(), true);
                InteractionMonitoring.interactionExit(
                    LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER
                );
            }
        } else {
            ManagedLog.d(LOG_TAG, "Swapping calls is not allowed");
            InteractionMonitoring.interactionExit(
                LOG_TAG,
                InteractionMonitoring.InteractionSource.USER
            );
        }
    }

    /* Image levels of the conversation status icon. */
    public static final int LEVEL_ICON_CALL_STATE_RINGING = 0;
    public static final int LEVEL_ICON_CALL_STATE_ESTABLISHED = 1;
    public static final int LEVEL_ICON_CALL_STATE_HOLD = 2;
    public static final int LEVEL_ICON_CALL_STATE_DISCONNECTED = 3;

    /**
     * The listener is registered without a call id, so the method compares callId itself: the menu
     * check runs on every update, but the icon only changes when callId matches this
     * conversation's first call.
     */
    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType changeType) {
        ManagedLog.d(LOG_TAG, "[CALL_STATE] handleCallStateUpdate() callId = " + callId + ", callData.callId = " + callData.getCallId());

        // update context menu dialog in case this conversation got canceled unexpectedly
        updateContextMenuDialog();

        // update view info
        if(this.conversationData.getCallData(0).getCallId() == callId) {
            // update image view level
            if(!callData.isBusy()) {
                // Order matters: a call that is not busy shows disconnected whatever else is set,
                // ringing or dialing wins over hold, and hold wins over talking, so a held call
                // that also reports talking shows the hold icon. Any other state falls back to
                // disconnected.
                this.conversationItemStatus.setImageLevel(LEVEL_ICON_CALL_STATE_DISCONNECTED);
            } else if(callData.isRinging() || callData.isDialing()) {
                this.conversationItemStatus.setImageLevel(LEVEL_ICON_CALL_STATE_RINGING);
            } else if(callData.isHold()) {
                this.conversationItemStatus.setImageLevel(LEVEL_ICON_CALL_STATE_HOLD);
            } else if(callData.isTalking()) {
                this.conversationItemStatus.setImageLevel(LEVEL_ICON_CALL_STATE_ESTABLISHED);
            } else {
                this.conversationItemStatus.setImageLevel(LEVEL_ICON_CALL_STATE_DISCONNECTED);
            }
        }
    }

    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter) {
        // Re-checks the open menu when this conversation is filtered; if fewer than two unfiltered
        // conversations remain, updateContextMenuDialog cancels it.
        ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), updating context menu", conversationData.getConversationName(), String.valueOf(activeFilter));
        updateContextMenuDialog();
    }
}
