/*
 * A list row that shows one conversation: its contact picture, main remote text, source and
 * destination call info, and a picture frame, overlay, arrow and action button styled by call
 * state. onFinishInflate must run before initialize, because initialize fills the views it binds
 * and then registers the row with the conversation manager and the call manager. From then on,
 * call state updates and active conversation changes both go through onConversationStateChanged,
 * which redraws the state styling and starts or stops the overlay animation. dispose undoes both
 * registrations and drops the lazily built context menu dialog.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to represent a conversation data object in the conversation list.
 */
public class ConversationLineView extends CustomLinearLayout implements View.OnClickListener, CallManager.CallStateListener, ConversationManager.ActivateConversationChangeListener {

    private static final String LOG_TAG = "ConversationLineView";

    /**
     * Text color for the source and destination call info, keyed by call state and shared by every
     * row. DIALING and RINGING share one color, so on its own the text color does not tell those
     * two states apart.
     */
    private static Map<CallDataProvider.CallState, Integer> colorByCallState = new HashMap<CallDataProvider.CallState, Integer>();

    private ImageView actionButton;
    private ImageView symbolicPictureView;
    private ImageView descriptionArrowView;
    private ImageView symbolicPictureOverlay;
    private RelativeLayout symbolicPictureFrame;
    private TextView mainRemoteInfoView;
    private TextView sourceCallInfoView;
    private TextView destinationCallInfoView;
    /**
     * Built on the first action button tap and then reused. dispose sets it back to null.
     */
    private MultiLineContextMenuDialog contextMenuDialog;

    static {
        colorByCallState.put(CallDataProvider.CallState.IDLE, Color.rgb(155, 155, 155));
        colorByCallState.put(CallDataProvider.CallState.DIALING, Color.rgb(87, 194, 255));
        colorByCallState.put(CallDataProvider.CallState.RINGING, Color.rgb(87, 194, 255));
        colorByCallState.put(CallDataProvider.CallState.TALKING, Color.rgb(75, 234, 39));
        colorByCallState.put(CallDataProvider.CallState.HOLD, Color.rgb(133, 178, 122));
    }

    /**
     * Read once in initialize and used only to tag log messages.
     */
    private String conversationName;
    private ConversationData conversationData;

    public ConversationLineView(Context Context) {
        super(Context);
    }

    public ConversationLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // Each subview is looked up once here and kept, so later state updates do not search the
        // view tree again.
        actionButton = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.ActionButton);
        mainRemoteInfoView = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.MainRemoteInfo);
        sourceCallInfoView = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.SourceCallInfo);
        symbolicPictureView = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.SymbolicPicture);
        symbolicPictureFrame = (RelativeLayout) UserInterface.findSubViewWithAssertion(this, R.id.SymbolicPictureFrame);
        symbolicPictureOverlay = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.SymbolicPictureOverlay);
        descriptionArrowView = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.DescriptionArrow);
        destinationCallInfoView = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.DestinationCallInfo);

        // A tap anywhere on the row runs the default line action. The action button gets its own
        // listener in initialize, so tapping it opens the context menu.
        setOnClickListener(this);
    }

    /**
     * initialize all conversation data relevant stuff
     *
     * @param conversationData the conversation data object to display
     */
    public void initialize(ConversationData conversationData) {
        // get all basic (static) conversation data
        this.conversationData = conversationData;

        // The assignment above must come before the listener registrations further down, because
        // both callbacks read conversationData.
        this.conversationName = conversationData.getConversationName();

        ManagedLog.v(LOG_TAG, "(%s) initialize() state: %s", conversationName, this.conversationData.getCallData(0).getStateText());

        // The row shows only the call at index 0. The call state callback also filters on that
        // call's id.
        CallDataProvider callData = this.conversationData.getCallData(0);

        ContactDataProvider contactInfo = CallInfoUtils.getContactInfoFromAddressbook(callData.getRemoteUserInfo());
        Bitmap endPointPicture = contactInfo.getContactPicture();
        // A contact without a picture falls back to the shared default bitmap. Either bitmap then
        // goes through the same rounded corner helper, so both look alike.
        if (endPointPicture == null)
            endPointPicture = UserInterface.getDefaultContactBitmap();
        endPointPicture = Helper.getRoundedCornerBitmap(endPointPicture, 0.0175f);

        mainRemoteInfoView.setText(callData.getMainRemoteInfo());

        updateAdditionalCallInfo(callData);

        // The view's current drawable goes to the cleanup helper before the new bitmap replaces
        // it, so a row that is initialized again handles its previous picture first.
        Helper.cleanupImageViewDrawable(symbolicPictureView);
        symbolicPictureView.setImageBitmap(endPointPicture);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry and exit calls around the dialog bracket this user interaction for
                // monitoring, the same way onClick does.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu activated");
                showContextMenuDialog();
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // From this point the row gets callbacks until dispose is called. A row that is discarded
        // without dispose stays registered with both managers.
        GlobalClassAccess.getConversationManager().addActiveConversationChangedListener(this);
        GlobalClassAccess.getCallManager().addCallStateListener(this);

        // Draws the initial state right away instead of waiting for the first callback.
        onConversationStateChanged();
    }

    public void dispose() {
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
        GlobalClassAccess.getCallManager().removeCallStateListener(this);

        // The dialog is hidden only if it is showing. The field is cleared in both cases, so a
        // later tap builds a new dialog.
        if (contextMenuDialog != null && contextMenuDialog.isShowing()) {
            contextMenuDialog.hideDialog();
        }

        contextMenuDialog = null;
    }

    public void showContextMenuDialog() {
        // The first call only inflates the dialog from the current profile's layout and prepares
        // it with this conversation. Later calls reuse that instance and show it if it is not
        // already showing.
        if (contextMenuDialog == null) {
            try {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutId = SettingsProfileRepository.getCurrentProfile().getMultiLineConversationDialogLayoutId();
                contextMenuDialog = (MultiLineContextMenuDialog) li.inflate(layoutId, null);
                contextMenuDialog.prepareDialog(conversationData);
            } catch (ObjectNotAccessibleException e) {
                // When the profile cannot be read, the stack trace is printed and the field stays
                // null, so the next tap tries to build the dialog again.
                e.printStackTrace();
            }
        } else {
            contextMenuDialog.showDialogIfNotShowing();
        }
    }

    @Override
    public void onClick(View view) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Click on conversation line view (conversation name: %s, id: %d)", conversationData.getConversationName(), conversationData.getConversationId());
        // check if the conversation is still known to the conversation manager
        if (isConversationStillValid()) {
            LineView.conductDefaultLineAction(conversationData);
        } else {
            ManagedLog.i(LOG_TAG, "conversation is not valid anymore");
        }
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    @Override
    public void handleCallStateUpdate(int callId, final CallDataProvider callData, CallManager.CallStateChangeType changeType) {
        // Updates for any call other than the one at index 0 are ignored, even when they belong to
        // this conversation.
        if (conversationData.getCallData(0).getCallId() == callId) {
            ManagedLog.v(LOG_TAG, "(%s) handleCallStateUpdate() callId: %d, displayName: %s, changeType: %s, state: %s", conversationName, callId, callData.getRemoteInfo().getDisplayName(), changeType, callData.getStateText());
            onConversationStateChanged();
        }
    }

    @Override
    public void handleActiveConversationChanged(ConversationData oldActiveConversationData, ConversationData newActiveConversationData) {
        ManagedLog.v(LOG_TAG, "(%s) handleActiveConversationChanged() oldActiveConversationData: %s, newActiveConversationData: %s", conversationName, (oldActiveConversationData == null ? String.valueOf(oldActiveConversationData) : oldActiveConversationData.getConversationName()), (newActiveConversationData == null ? String.valueOf(newActiveConversationData) : newActiveConversationData.getConversationName()));
        // Only the row losing active status and the row gaining it redraw. For example, when A
        // becomes inactive and B active, the rows for A and B refresh and every other row returns
        // without changes. A null argument never equals this row's non-null data.
        if (this.conversationData == oldActiveConversationData || this.conversationData == newActiveConversationData) {
            onConversationStateChanged();
        }
    }

    /**
     * Update the additional call information
     *
     * @param callData call data object
     */
    private void updateAdditionalCallInfo(CallDataProvider callData) {
        // Both strings are set as they are. When the state changes, only their color changes. The
        // text is refreshed only when initialize runs.
        String sourceCallInfo = callData.getSourceCallInfo();
        String destinationCallInfo = callData.getDestinationCallInfo();

        sourceCallInfoView.setText(sourceCallInfo);
        destinationCallInfoView.setText(destinationCallInfo);
    }

    /**
     * Helper function to check if the current conversation data object is marked as the active conversation.
     *
     * @return true, if the conversation data object is the active conversation data object, false otherwise
     */
    private boolean isActiveConversation() {
        // Compares by reference, so an equal but different ConversationData instance does not
        // count as active.
        return GlobalClassAccess.getConversationManager().getActiveConversation() == conversationData;
    }

    /**
     * Helper function to check if the current conversation object is still known to the conversation manager.
     *
     * @return true, if the conversation data object is still valid, false otherwise
     */
    private boolean isConversationStillValid() {
        return GlobalClassAccess.getConversationManager().getConversationDataById(conversationData.getConversationId()) != null;
    }

    /**
     * Update the view that displays the conversation state according to the conversation's call state.
     */
    private void onConversationStateChanged() {
        // A running overlay animation is stopped before any drawable is cleaned up or replaced, so
        // no frame animation keeps running on a drawable that is about to be swapped.
        Drawable iconOverlayDrawable = symbolicPictureOverlay.getDrawable();

        if (iconOverlayDrawable != null && iconOverlayDrawable instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) iconOverlayDrawable;
            if (drawable.isRunning())
                drawable.stop();
        }

        UserInterface.cleanUpUnusedDrawable(symbolicPictureFrame.getBackground());
        UserInterface.cleanUpUnusedDrawable(symbolicPictureOverlay.getBackground());
        UserInterface.cleanUpUnusedDrawable(symbolicPictureOverlay.getDrawable());
        UserInterface.cleanUpUnusedDrawable(descriptionArrowView.getDrawable());
        UserInterface.cleanUpUnusedDrawable(actionButton.getDrawable());

        // The row background uses the same state and active check as the switch below. Both read
        // these values separately at call time.
        updateBackground();

        boolean isActive = isActiveConversation();
        CallDataProvider.CallState callState = conversationData.getCallState();

        // Every non-idle case sets the same four views and differs only in its drawables. The
        // action button gets a state-specific icon only while the row is active. For example,
        // TALKING and active gives the active talking options icon, while TALKING and inactive
        // gives the plain options icon.
        switch (callState) {
            case DIALING:
                symbolicPictureFrame.setBackgroundResource(R.drawable.multiline_conversationline_portrait_background_dialing);
                symbolicPictureOverlay.setImageResource(R.drawable.multiline_conversationline_portrait_overlay_dialing);
                symbolicPictureOverlay.setVisibility(VISIBLE);
                descriptionArrowView.setImageResource(R.drawable.multiline_conversationline_arrow_dialing);
                actionButton.setVisibility(VISIBLE);
                if (isActive)
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options_active_dialing);
                else
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options);
                break;
            case RINGING:
                symbolicPictureFrame.setBackgroundResource(R.drawable.multiline_conversationline_portrait_background_ringing);
                symbolicPictureOverlay.setImageResource(R.drawable.multiline_conversationline_portrait_overlay_ringing);
                symbolicPictureOverlay.setVisibility(VISIBLE);
                descriptionArrowView.setImageResource(R.drawable.multiline_conversationline_arrow_ringing);
                actionButton.setVisibility(VISIBLE);
                if (isActive)
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options_active_ringing);
                else
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options);
                break;
            case TALKING:
                symbolicPictureFrame.setBackgroundResource(R.drawable.multiline_conversationline_portrait_background_talking);
                symbolicPictureOverlay.setImageResource(R.drawable.multiline_conversationline_portrait_overlay_talking);
                symbolicPictureOverlay.setVisibility(VISIBLE);
                descriptionArrowView.setImageResource(R.drawable.multiline_conversationline_arrow_talking);
                actionButton.setVisibility(VISIBLE);
                if (isActive)
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options_active_talking);
                else
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options);
                break;
            case HOLD:
                symbolicPictureFrame.setBackgroundResource(R.drawable.multiline_conversationline_portrait_background_onhold);
                symbolicPictureOverlay.setImageResource(R.drawable.multiline_conversationline_portrait_overlay_onhold);
                symbolicPictureOverlay.setVisibility(VISIBLE);
                descriptionArrowView.setImageResource(R.drawable.multiline_conversationline_arrow_onhold);
                actionButton.setVisibility(VISIBLE);
                if (isActive)
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options_active_onhold);
                else
                    actionButton.setImageResource(R.drawable.multiline_conversationline_options);
                break;
            case IDLE:
            // IDLE and any state without its own case hide the overlay and the action button and
            // do not set images for them. The frame background and the arrow go back to their
            // plain drawables.
            default:
                symbolicPictureFrame.setBackgroundResource(R.drawable.multiline_conversationline_portrait_background);
                symbolicPictureOverlay.setVisibility(INVISIBLE);
                descriptionArrowView.setImageResource(R.drawable.multiline_conversationline_arrow);
                actionButton.setVisibility(INVISIBLE);
                break;
        }

        // The color comes from the static map. For TALKING, both texts get rgb(75, 234, 39).
        sourceCallInfoView.setTextColor(colorByCallState.get(callState));
        destinationCallInfoView.setTextColor(colorByCallState.get(callState));

        // The drawable is read again because the switch may have replaced it. A frame animation
        // needs this view as its callback, and it is started only when it is not already running,
        // so repeated updates do not restart it.
        iconOverlayDrawable = symbolicPictureOverlay.getDrawable();

        if (iconOverlayDrawable != null && iconOverlayDrawable instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) iconOverlayDrawable;
            drawable.setCallback(symbolicPictureOverlay);
            if (!drawable.isRunning())
                drawable.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the overlay animation when the row leaves the window, so it does not keep running
        // while detached. The view remains registered with the managers until dispose is called.
        Drawable iconOverlayDrawable = symbolicPictureOverlay.getDrawable();

        if (iconOverlayDrawable != null && iconOverlayDrawable instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) iconOverlayDrawable;
            if (drawable.isRunning())
                drawable.stop();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Helper function to update the background depending on the call state and the active conversation
     */
    private void updateBackground() {
        // Reads the live state so that callers do not have to pass it in.
        boolean isActive = isActiveConversation();
        CallDataProvider.CallState callState = conversationData.getCallState();

        updateBackground(callState, isActive);
    }

    /**
     * Update the conversation background image
     *
     * @param callState current call state
     * @param isActive  flag to indicate if the conversation is the active conversation
     */
    private void updateBackground(CallDataProvider.CallState callState, boolean isActive) {
        ManagedLog.d(LOG_TAG, "(%s) updateBackground() state: %s, isActive: %b", conversationName, callState, isActive);
        // The old background goes to the cleanup helper before the new resource replaces it. Both
        // calls go to the superclass methods directly.
        UserInterface.cleanUpUnusedDrawable(super.getBackground());
        super.setBackgroundResource(getBackgroundResource(callState, isActive));
    }

    private int getBackgroundResource(CallDataProvider.CallState callState, boolean isActive) {
        int resource;
        // set background
        if (!isActive)
            resource = R.drawable.multiline_conversationline_background;
        else {
            // For example, an active row in HOLD gets the active on-hold background. An active row
            // in IDLE, or in a state without its own case, falls back to the plain background.
            switch (callState) {
                case DIALING:
                    resource = R.drawable.multiline_conversationline_background_active_dialing;
                    break;
                case RINGING:
                    resource = R.drawable.multiline_conversationline_background_active_ringing;
                    break;
                case TALKING:
                    resource = R.drawable.multiline_conversationline_background_active_talking;
                    break;
                case HOLD:
                    resource = R.drawable.multiline_conversationline_background_active_onhold;
                    break;
                case IDLE:
                default:
                    resource = R.drawable.multiline_conversationline_background;
                    break;
            }
        }

        return resource;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touch handling is handed to the shared line helper together with the action button, so
        // the helper can treat touches on the button differently from touches on the rest of the
        // row.
        return LineView.handleLineTouchEvent(motionEvent, this, actionButton);
    }
}
