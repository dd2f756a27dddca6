/*
 * Shows the status of one conversation (contact picture, remote info, call state icon, running
 * call duration, ZRTP security state and recording indicator) as a sub-view of the top animator.
 * instantiateConversationStatusView inflates the layout, which fills the view fields in
 * onFinishInflate, then initialize reads the conversation's first call and registers the view as
 * listener with the call manager and the conversation manager. Call, conversation, filter and ZRTP
 * callbacks then redraw the shared fields and ask the top animator to boost, postpone or drop this
 * view's priority. dispose removes all listeners, unregisters the view and releases its icon
 * drawables.
 */
package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.ConversationDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.SipResponseCodes;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.SipStatus.ZrtpInfoProvider;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.LineView;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.MultiLineContextMenuDialog;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.SecureInfoToast;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextViewFlipper;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.HandlerBasedTimer;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.OnHandlerBasedTimerUpdatedListener;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance follows a single conversation, identified by conversationId. Its display state
 * lives in lastCallState, lastCallStatusCode, callDirection and callInitialDuration, which are
 * updated from the listener callbacks.
 */
public class ConversationStatusView extends TopAnimatorSubView implements OnHandlerBasedTimerUpdatedListener, ConversationManager.ConversationStateListener, ConversationManager.ActivateConversationChangeListener, ConversationManager.ConversationFilterChangedCallback, CallManager.CallStateListener, ConversationManager.ZrtpEventListener {

    private final static String LOG_TAG = "ConversationStatusView";

    // ---------- Constant Values ----------
    private static Map<CallDataProvider.CallState, Integer> mappingCallStateToChildId = new HashMap<CallDataProvider.CallState, Integer>();
    /**
     * Index of the answering machine icon in the same ViewAnimator. It is shown in place of the
     * call state icon whenever the call was connected to an answering machine.
     */
    private static int answeringMachineIconChildId;

    // child indices of the call status icon collection
    static {
        // These indices must follow the order of the children of CallStatusIconCollection in the
        // layout. Every CallState value needs an entry here, because onFinishInflate and dispose
        // look up each value and unbox the result.
        mappingCallStateToChildId.put(CallDataProvider.CallState.IDLE, 0);
        mappingCallStateToChildId.put(CallDataProvider.CallState.RINGING, 1);
        mappingCallStateToChildId.put(CallDataProvider.CallState.DIALING, 2);
        mappingCallStateToChildId.put(CallDataProvider.CallState.TALKING, 3);
        mappingCallStateToChildId.put(CallDataProvider.CallState.HOLD, 4);
        answeringMachineIconChildId = 5;
    }

    // ---------- Layout loaded data ----------
    private TextViewFlipper callInfoFlipper;
    /**
     * Holds one icon per call state and switches between them with setDisplayedChild.
     * onPriorityChanged decides whether those switches fade.
     */
    private ViewAnimator callStatusIconViewAnimator;
    private CustomTextView callDurationView;
    private CustomImageView symbolicPictureView;
    private TextView mainRemoteInfoView;
    private CustomImageView duringRecordingIcon;
    private CustomImageView secureShield;

    // ---------- Current layout states ----------
    private int callStatusIconDisplayedChildId;

    // ---------- Services ----------
    private HandlerBasedTimer timer;
    /**
     * Created in initialize, so any text it formats is only available after initialize has run.
     */
    private SimpleDateFormat dateFormatForElapsedTime;
    /**
     * Connect time already gone by when the view was initialized. The timer's elapsed time is
     * added on top of it, so a call that was picked up mid-conversation keeps counting from its
     * true start.
     */
    private long callInitialDuration = 0;

    // ---------- Contextmenu status data ----------
    private MultiLineContextMenuDialog moreOptionsDialog = null;

    // ---------- Handled data ----------
    private CallDataProvider.CallState lastCallState = CallDataProvider.CallState.IDLE;
    /**
     * Stays -1 until a status has been read from call data. The DELETED branch compares it with
     * 487 (SIP Request Terminated) to decide whether to dispose right away.
     */
    private int lastCallStatusCode = -1;
    /**
     * Defaults to OUTGOING until initializeConversation copies the real direction from the call.
     * With the default, a DELETED event never takes the immediate-dispose branch.
     */
    private CallDataProvider.CallDirection callDirection = CallDataProvider.CallDirection.OUTGOING;
    /**
     * Kept so that later callbacks can check whether this is the active conversation and can fetch
     * fresh conversation data by id.
     */
    private int conversationId;

    /**
     * Milliseconds a background conversation stays boosted. The same value is used as the delay
     * before a deleted or filtered conversation's view is disabled.
     */
    private static final int BACKGROUND_CONVERSATION_VISIBILITY_BOOST_TIME = 3750;
    private static final int LAST_CONVERSATION_DISCONNECTED_VISIBILITY_BOOST_TIME = 8000;

    // ---------- Action on click mode data ----------
    private static final int DEFAULT_CONVERSATION_ACTION_DELAY_IN_MS = 500;

    // ==================== Public methods ====================
    public ConversationStatusView(Context context, AttributeSet attrs) {
        // The view starts at the active-conversation default priority.
        // temporaryBoostPriorityOfView later chooses between the active and background values.
        super(context, attrs, TopAnimatorView.SubViewType.CONVERSATION_STATUS, TopAnimatorView.PRIORITY_CONVERATION_STATUS_ACTIVE_DEFAULT);
    }

    /**
     * Behaviour of a touch on the view, chosen at runtime through
     * AGEphoneProfile.conversationStatusViewActionOnClick in dispatchTouchEvent.
     */
    public enum ActionOnClick {
        DO_NOTHING,
        PERFORM_DEFAULT_CALL_ACTION,
        SHOW_CONTEXT_MENU
    }

    /**
     * Factory that builds the view and its listener wiring in one step. Callers should use it
     * instead of the constructor so that timer, formatter and listeners are set up.
     */
    public static ConversationStatusView instantiateConversationStatusView(ConversationDataProvider conversationData) {
        // Inflation must come first: it runs onFinishInflate, which fills callDurationView and the
        // other fields that initialize writes to straight away.
        final ConversationStatusView conversationStatusView = (ConversationStatusView) LayoutManager.inflateLayout(R.layout.view_topanimator_conversation_status_subview, null);
        conversationStatusView.initialize(conversationData);

        // Register the view with the top animator once the layout has been loaded.
        UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
            @Override
            public void handleLayoutLoadingCompleted() {
                // Registration with the top animator waits for the layout-loading callback,
                // because the top animator may not exist yet. If it is still null then, the view
                // is never registered here.
                TopAnimatorView topAnimator = UserInterface.getTopAnimator();
                if (topAnimator != null) {
                    topAnimator.registerSubView(conversationStatusView);
                }
            }
        });

        // ZRTP events are received only if the conversation manager reports itself valid at
        // creation time. Otherwise the ZRTP callbacks of this view are never reached from here.
        GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        if (conversationManager.isValid()) {
            conversationManager.registerZrtpEventListener(conversationStatusView);
        }

        return conversationStatusView;
    }

    @Override
    protected void onFinishInflate() {
        // Every lookup asserts that the sub-view exists, so a layout missing any of these ids
        // fails here rather than later in an update.
        super.onFinishInflate();
        symbolicPictureView = (CustomImageView) UserInterface.findSubViewWithAssertion(this, R.id.SymbolicPicture);
        secureShield = (CustomImageView) UserInterface.findSubViewWithAssertion(this, R.id.SecureShield);
        mainRemoteInfoView = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.MainRemoteInfo);
        callInfoFlipper = (TextViewFlipper) UserInterface.findSubViewWithAssertion(this, R.id.CallInfoFlipper);
        callStatusIconViewAnimator = (ViewAnimator) UserInterface.findSubViewWithAssertion(this, R.id.CallStatusIconCollection);

        callDurationView = (CustomTextView) UserInterface.findSubViewWithAssertion(this, R.id.CallDuration);

        duringRecordingIcon = (CustomImageView) UserInterface.findSubViewWithAssertion(this, R.id.DuringRecordingIcon);

        // start the animated call state icons
        for (CallDataProvider.CallState callState : CallDataProvider.CallState.values()) {
            // Starts the frame animation of every call state icon once. Switching the displayed
            // child later only changes which running animation is visible; dispose stops them
            // again.
            ImageView callStateImageView = (ImageView) callStatusIconViewAnimator.getChildAt(mappingCallStateToChildId.get(callState));
            Drawable drawable = callStateImageView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.start();
            }
        }
    }

    /**
     * Precondition: the layout must already be inflated. Apart from the timer and formatter setup,
     * everything depends on the conversation passed in.
     */
    public void initialize(ConversationDataProvider conversationData) {
        // The timer calls back onHandlerBasedTimerUpdated repeatedly; the argument 200 is passed
        // to its constructor. It is not started here, only when a call reaches ESTABLISHED.
        timer = new HandlerBasedTimer(200);
        timer.setOnHandlerBasedTimerListener(this);

        dateFormatForElapsedTime = new SimpleDateFormat(StringFormatter.getString(R.string.time_format_string));
        // format(long) treats the value as milliseconds since the epoch, so fixing the zone to GMT
        // makes a value such as 65000 show one minute five seconds instead of being shifted by the
        // device's time zone offset.
        dateFormatForElapsedTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Shows a zero duration until the conversation's real duration is written by
        // initializeConversation.
        callDurationView.setText(dateFormatForElapsedTime.format(0));

        initializeConversation(conversationData);
    }

    /**
     * Reads only the first call of the conversation. A CONFERENCE conversation is reported as a
     * bug, and its state, picture and texts are left as they were.
     */
    private void initializeConversation(ConversationDataProvider conversationData) {
        ManagedLog.d(LOG_TAG, "updating displayed conversation (%s)", conversationData.getConversationName());

        // Stored before anything else so that later lookups by id, such as isActiveConversation,
        // work even while the rest is being filled in.
        conversationId = conversationData.getConversationId();
        // prepare call state and duration data
        switch (conversationData.getConversationType()) {
            case SINGLE_PERSON:
                CallDataProvider callData = conversationData.getCallDataProvider(0);
                lastCallState = callData.getCallState();
                lastCallStatusCode = callData.getLastStatus();
                long connectDuration = callData.getConnectDuration();
                // Time since the call data's timestamp, in milliseconds. It counts only when the
                // call is connected: connectDuration 30000 and a timestamp 12000 ms ago while
                // TALKING give callInitialDuration 42000.
                int timeSinceEvent = (int) (new Date().getTime() - callData.getTimestamp());
                if (callData.getCallState() == CallDataProvider.CallState.HOLD
                        || callData.getCallState() == CallDataProvider.CallState.TALKING) {
                    connectDuration = connectDuration + timeSinceEvent;
                }
                // The timer is reset so its elapsed time starts from zero against this new base,
                // and the label immediately shows the base value.
                callInitialDuration = connectDuration;
                timer.reset();
                callDurationView.setText(dateFormatForElapsedTime.format(callInitialDuration));
                // Listens to this call id only. The conversation state handler later adds or
                // removes call state listening as members join or leave.
                GlobalClassAccess.getCallManager().addCallStateListener(callData.getCallId(), this);
                callDirection = callData.getCallDirection();
                break;
            case CONFERENCE:
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;
        }
        // get some info from addressbook
        switch (conversationData.getConversationType()) {
            case SINGLE_PERSON:
                CallDataProvider callData = conversationData.getCallDataProvider(0);

                // The contact is looked up in the address book from the remote user info. The
                // default contact bitmap is used when no picture is available.
                ContactDataProvider contactData = CallInfoUtils.getContactInfoFromAddressbook(callData.getRemoteUserInfo());
                Bitmap contactPicture = contactData.getContactPicture();
                if (contactPicture == null) {
                    contactPicture = UserInterface.getDefaultContactBitmap();
                }
                // create rounded corner bitmap
                contactPicture = Helper.getRoundedCornerBitmap(contactPicture, 0.0125f);

                // set symbolic picture (only once for the whole conversation, no incremental updates like animations et cetera)
                Helper.cleanupImageViewDrawable(symbolicPictureView);
                // The old drawable is released first, then the rounded copy is set. The picture is
                // set once per conversation; onCallDataUpdate replaces it with the missed call
                // icon only on an error status.
                symbolicPictureView.setImageBitmap(contactPicture);

                // Initial remote text. onCallDataUpdate may later overwrite it with an error
                // message or a savings text.
                mainRemoteInfoView.setText(callData.getMainRemoteInfo());
                updateCallInfoFlipperWithCallData(callData);

                // Maps the current ZRTP level onto the shield: PENDING and NOT_SECURE get the
                // disabled look, SECURE the enabled one. Both change methods do nothing unless the
                // ZRTP plugin is active.
                ZrtpInfoProvider.ZrtpSecurityLevel level = callData.getZrtpInfo().getZrtpSecurityLevel();

                ManagedLog.d(LOG_TAG, "initializeConversation() level : %s", level.toString());

                if (level != null) {
                    switch (level) {
                        case PENDING:
                            changeZrtpStatusDisable(callData);
                            break;

                        case NOT_SECURE:
                            changeZrtpStatusDisable(callData);
                            break;

                        case SECURE:
                            changeZrtpStatusEnable(callData);
                            break;

                        default:
                            ManagedLog.d(LOG_TAG, "initializeConversation() ZrtpSecurityLevel default");
                            break;
                    }
                }

                break;

            case CONFERENCE:
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "not implemented");
                break;
        }

        // register listener change
        GlobalClassAccess.getConversationManager().addConversationStateListener(conversationData.getConversationId(), this);
        // Active conversation changes reach every view, not only this conversation's, because each
        // change can move this view between active and background priority.
        GlobalClassAccess.getConversationManager().addActiveConversationChangedListener(this);
        // Filter callbacks are registered for this conversation id only; onConversationGotFiltered
        // handles them by closing the view.
        GlobalClassAccess.getConversationManager().addSpecificConversationFilterChangedCallback(conversationData.getConversationId(), this);
    }

    /**
     * Handles changes of the single tracked call. The display is redrawn and the priority boosted
     * on every change type; the duration timer is then stopped on DISCONNECTED and started on
     * ESTABLISHED.
     */
    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType callChangeType) {
        // update main layout state
        onCallDataUpdate(callData);

        // priority boost work
        temporaryBoostPriorityOfView();
        // additional actions
        switch (callChangeType) {
            // Stopping leaves the last computed duration on screen. The timer is not reset, so the
            // final length stays visible after hang-up.
            case DISCONNECTED:
                stopTimer();
                break;
            // Counting resumes from callInitialDuration plus the timer's elapsed time.
            case ESTABLISHED:
                startTimer();
                break;
            case RECORDING:
                ManagedLog.d(LOG_TAG, "handleCallStateUpdate() onConferenceRecording");
                break;
            case STREAMING:
                ManagedLog.d(LOG_TAG, "handleCallStateUpdate() onConferenceStreaming");
                break;
        }
    }

    /**
     * Reacts to conversation lifecycle events. Every branch except DELETED ends in a temporary
     * priority boost so that the change is noticed.
     */
    @Override
    public void handleConversationStateUpdate(int conversationId, ConversationData conversationData, ConversationManager.ConversationStateChangeType changeType) {
        switch (changeType) {
            case CREATED:
                temporaryBoostPriorityOfView();
                break;
            // With more than one member, call state updates stop reaching this view because it
            // cannot show several calls. MEMBER_REMOVED adds it back when one member is left.
            case MEMBER_ADDED:
                // if we have a conference disable singleline statusview for singlecall adjustments
                if (conversationData.getMemberCount() > 1) {
                    GlobalClassAccess.getCallManager().removeCallStateListener(this);
                }
                temporaryBoostPriorityOfView();
                break;
            case MEMBER_REMOVED:
                // if we have a single call only reenable singleline statusview
                // indicator for singlecall adjustments
                if (conversationData.getMemberCount() == 1) {
                    // Listening is re-enabled with the overload that takes no call id, not the
                    // per-call registration used in initializeConversation.
                    GlobalClassAccess.getCallManager().addCallStateListener(this);
                }
                temporaryBoostPriorityOfView();
                break;
            case GOT_ACTIVE_CONVERSATION:
                temporaryBoostPriorityOfView();
                break;
            // All listeners are removed first, so no further update can reach a view that is about
            // to go away.
            case DELETED:
                // remove callstatelistener from call
                GlobalClassAccess.getCallManager().removeCallStateListener(this);
                // remove conversationstatelistener aswell
                GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
                // remove active conversation listener and conversationfiltercallback
                GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
                GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
                // remove this from the toplayer
                if ((callDirection != CallDataProvider.CallDirection.OUTGOING) && (lastCallStatusCode == 487))
                {
                    // A non-outgoing call ended with 487 (Request Terminated) is removed at once.
                    // Any other ended conversation stays visible and is disabled only after
                    // BACKGROUND_CONVERSATION_VISIBILITY_BOOST_TIME, so the final state can still
                    // be read.
                    dispose();
                } else {
                    UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {

                        @Override
                        public void handleLayoutLoadingCompleted() {
                            TopAnimatorView topAnimator = UserInterface.getTopAnimator();
                            if (topAnimator != null) {
                                // Priority drops to PRIORITY_DISABLED after 3750 ms. The view
                                // stays registered with the top animator.
                                topAnimator.changeSubViewPriorityPostponed(ConversationStatusView.this, TopAnimatorView.PRIORITY_DISABLED, BACKGROUND_CONVERSATION_VISIBILITY_BOOST_TIME);
                            }
                        }
                    });

                }
                break;
        }
    }


    /**
     * Runs when the conversation is filtered away. All listeners are dropped before any layout
     * work, so the view stops following the conversation.
     */
    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter) {
        ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), preparing view to close", conversationData.getConversationName(), String.valueOf(activeFilter));
        // remove eventlisteners
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);

        // Before the UI has finished initialization there is nothing to show, so the view is
        // disposed at once. Afterwards it shows a closing state first.
        if (UserInterface.hasInitializationFinished()) {
            // update layout state
            stopTimer();
            // Multi-line mode lets the answering machine status message, which replaces the
            // duration, wrap instead of being cut to one line.
            callDurationView.setSingleLine(false);
            callDurationView.setText(StringFormatter.getString(R.string.answering_machine_top_animator_status_message));
            // update main layout state
            CallDataProvider callData = conversationData.getCallData(0);
            // Redraws icon and texts from the filtered conversation's first call, so the answering
            // machine icon shows when that call reached one.
            onCallDataUpdate(callData);

            // schedule layout action
            TopAnimatorView topAnimator = UserInterface.getTopAnimator();
            if (topAnimator != null) {
                // The view is disabled after 3750 ms. Until then the message written above stays
                // visible.
                topAnimator.changeSubViewPriorityPostponed(this, TopAnimatorView.PRIORITY_DISABLED, BACKGROUND_CONVERSATION_VISIBILITY_BOOST_TIME);
            }
        } else {
            dispose();
        }
    }

    /**
     * On activation the view re-evaluates whether its conversation is active and is boosted for
     * the matching time.
     */
    @Override
    public void onGotActivated() {
        super.onGotActivated();
        resetSubViewPriority();
    }

    /**
     * Deactivation by the top animator ends this view for good, since dispose removes listeners
     * and releases drawables.
     */
    @Override
    public void onGotDeactivated() {
        super.onGotDeactivated();
        dispose();
    }

    /**
     * The animations are set before the base class handles the change, so any icon switch it
     * triggers already uses the new animation setting.
     */
    @Override
    public void onPriorityChanged() {
        handlePriorityChanged();
        super.onPriorityChanged();
    }

    /**
     * The current performance mode setting is read on every priority change, so a changed setting
     * applies at the next change.
     */
    private void handlePriorityChanged() {
        CurrentGeneralSettings currentCallSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        SipTypes.PerformanceMode performanceMode = currentCallSettings.getPerformanceMode();

        // Only HIGH_PERFORMANCE gets the platform fade in and fade out on icon switches; every
        // other mode switches instantly.
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
            // on highperformance devices the call status icon changes are animated
            Context context = super.getContext();
            callStatusIconViewAnimator.setInAnimation(context, android.R.anim.fade_in);
            callStatusIconViewAnimator.setOutAnimation(context, android.R.anim.fade_out);
        } else {
            // on low performance devices the call status icon changes without animation
            callStatusIconViewAnimator.setInAnimation(null);
            callStatusIconViewAnimator.setOutAnimation(null);
        }
    }

    public void startTimer() {
        timer.start();
    }

    public void stopTimer() {
        timer.stop();
    }

    /**
     * Each timer tick redraws the duration as base plus elapsed time: a base of 42000 ms and 3000
     * ms elapsed show 45 seconds.
     */
    @Override
    public void onHandlerBasedTimerUpdated(HandlerBasedTimer timer) {
        callDurationView.setText(dateFormatForElapsedTime.format(callInitialDuration + timer.getElapsedTimeInMs()));
    }

    /**
     * The old and new conversations are not inspected; the boost decides from isActiveConversation
     * whether this view is now active or background.
     */
    @Override
    public void handleActiveConversationChanged(ConversationData oldActiveConversationData, ConversationData newActiveConversationData) {
        resetSubViewPriority();
    }

    /**
     * Every touch event is consumed by returning true, so child views never receive it, while only
     * ACTION_DOWN triggers an action. Each call is bracketed by interaction entry and exit for
     * monitoring.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation status was activated");
        // react on touch down only
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The action comes from the current profile, so different profiles can make the same
            // touch do nothing, run the default call action, or open the multi-line menu.
            switch (AGEphoneProfile.conversationStatusViewActionOnClick()) {
                case PERFORM_DEFAULT_CALL_ACTION:
                    // The default action runs 500 ms later on a Handler, so the proximity sensor
                    // has time to report before conductDefaultConversationAction checks it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            conductDefaultConversationAction();
                        }
                    }, DEFAULT_CONVERSATION_ACTION_DELAY_IN_MS);
                    break;
                case SHOW_CONTEXT_MENU:
                    ManagedLog.i(LOG_TAG, "dispatchTouchEvent() SHOW_CONTEXT_MENU");
                    // The menu is built for the active conversation, which is not necessarily this
                    // view's conversation.
                    ConversationData conversationData = GlobalClassAccess.getConversationManager().getActiveConversation();
                    if (conversationData != null) {
                        // The dialog is inflated from the profile's layout and prepared on the
                        // first touch only. Later touches reuse that instance and just show it if
                        // it is hidden, so it keeps the conversation it was prepared with.
                        if (moreOptionsDialog == null) {
                            try {
                                // If the current profile is not accessible, the exception is
                                // printed and moreOptionsDialog stays null, so the next touch
                                // tries again.
                                int layoutResourceId = SettingsProfileRepository.getCurrentProfile().getMultiLineConversationDialogLayoutId();
                                moreOptionsDialog = (MultiLineContextMenuDialog) ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResourceId, null);
                                moreOptionsDialog.prepareDialog(conversationData);
                            } catch (ObjectNotAccessibleException e) {
                                e.printStackTrace();
                            }
                        } else {
                            moreOptionsDialog.showDialogIfNotShowing();
                        }
                    } else {
                        ManagedLog.w(LOG_TAG, "No conversation is available");
                    }
                    break;
                case DO_NOTHING:
                    // fall through
                default:
                    // do nothing !!!
                    break;
            }
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        // True tells the framework the event was handled, which also keeps the move and up events
        // of the gesture coming to this view.
        return true;
    }

    /**
     * Runs after the touch delay. It does nothing when the proximity sensor is triggered, for
     * example while the phone is near the ear.
     */
    private void conductDefaultConversationAction() {
        ManagedLog.i(LOG_TAG, "conductDefaultConversationAction() conducting default conversation action after delay");
        try {
            if (GlobalClassAccess.getCallManager().getProximitySensorIsTriggered()) {
                ManagedLog.i(LOG_TAG, "conductDefaultConversationAction() Skipped conducting default conversation action after delay because proximity sensor was triggered.");
            } else {
                // The conversation is looked up again by id because it may have ended during the
                // 500 ms delay; a null result skips the action.
                ConversationData conversationData = GlobalClassAccess.getConversationManager().getConversationDataById(conversationId);
                if (conversationData != null) {
                    LineView.conductDefaultLineAction(conversationData);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException thrown while looking up or acting on the conversation
            // is printed and the action is dropped.
            e.printStackTrace();
        }
    }

    /**
     * True only when an active conversation exists and its id equals this view's conversationId.
     */
    private boolean isActiveConversation() {
        ConversationData conversationData = GlobalClassAccess.getConversationManager().getActiveConversation();
        return (conversationData != null) && (conversationId == conversationData.getConversationId());
    }

    /**
     * Resetting is a fresh boost: the boost falls back to the base priority for the current active
     * or background role once its time runs out.
     */
    private void resetSubViewPriority() {
        temporaryBoostPriorityOfView();
    }

    /**
     * Work waits for the layout-loading callback, and the active state is read inside it, so the
     * priority matches the state at the time the callback runs.
     */
    private void temporaryBoostPriorityOfView() {
        UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
            @Override
            public void handleLayoutLoadingCompleted() {
                final boolean isActiveConversation = isActiveConversation();
                final int basePriority = isActiveConversation ? TopAnimatorView.PRIORITY_CONVERATION_STATUS_ACTIVE_DEFAULT : TopAnimatorView.PRIORITY_CONVERATION_STATUS_BACKGROUND_DEFAULT;
                final int boostedPriority = isActiveConversation ? TopAnimatorView.PRIORITY_CONVERATION_STATUS_ACTIVE_BOOSTED : TopAnimatorView.PRIORITY_CONVERATION_STATUS_BACKGROUND_BOOSTED;
                // Active: boosted for 5000 ms, then the active default. Background: boosted for
                // 3750 ms, then the background default.
                final int boostTimeInMs = isActiveConversation ? 5000 : BACKGROUND_CONVERSATION_VISIBILITY_BOOST_TIME;

                TopAnimatorView topAnimatorView = UserInterface.getTopAnimator();
                if (topAnimatorView != null) {
                    // The top animator gets the boosted value, the value to return to and the
                    // duration; nothing happens if it does not exist.
                    topAnimatorView.temporaryChangeSubViewPriority(ConversationStatusView.this, boostedPriority, basePriority, boostTimeInMs);
                }
            }
        });
    }

    /**
     * Can be reached through several paths (DELETED, filtering, deactivation). Unregistration from
     * the top animator checks registration first, so running it more than once does not unregister
     * twice.
     */
    public void dispose() {
        // remove conversationmanager listeners
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
        // remove itself from top layer
        UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
            @Override
            public void handleLayoutLoadingCompleted() {
                // Unregisters only if the top animator exists and still holds this view.
                TopAnimatorView topAnimator = UserInterface.getTopAnimator();
                if (topAnimator != null && topAnimator.isSubViewRegistered(ConversationStatusView.this)) {
                    topAnimator.unregisterSubView(ConversationStatusView.this);
                }
            }
        });
        // Only here is the manager checked for null before use, when the ZRTP listener added in
        // the factory is removed.
        GlobalClassAccess.ConversationManagerInterface conversationManagerInterface = GlobalClassAccess.getConversationManager();
        if (conversationManagerInterface != null) {
            conversationManagerInterface.unregisterZrtpEventListener(this);
        }

        // dispose of memory (mainly from animations...)
        for (CallDataProvider.CallState callState : CallDataProvider.CallState.values()) {
            // Mirrors onFinishInflate: each animated call state icon is stopped if running, then
            // its drawable is released. Missing children are skipped.
            ImageView callStateImageView = (ImageView) callStatusIconViewAnimator.getChildAt(mappingCallStateToChildId.get(callState));
            if (callStateImageView != null) {
                Drawable drawable = callStateImageView.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                }
                Helper.cleanupImageViewDrawable(callStateImageView);
            }
        }

        // The answering machine icon is not a call state entry in the map, so its drawable is
        // released separately.
        ImageView callStateImageView = (ImageView) callStatusIconViewAnimator.getChildAt(answeringMachineIconChildId);
        Helper.cleanupImageViewDrawable(callStateImageView);
    }


    // ==================== private methods ====================
    private void updateCallInfoFlipperWithCallData(CallDataProvider callData) {
        // update info flipper
        // NOTE: we have to do some modifictions in case of zrtp


        ZrtpInfoProvider.ZrtpSecurityLevel securityLevel = callData.getZrtpInfo().getZrtpSecurityLevel();

        // The first page of the flipper reads source call info, an arrow, then destination call
        // info.
        String callInfo = String.format("%s->%s", callData.getSourceCallInfo(), callData.getDestinationCallInfo());
        String securityMessage = "";
        // A security message is produced only while the ZRTP plugin is active; otherwise the
        // second page stays empty.
        if (callData.getZrtpInfo().getZrtpPluginIsActive()) {
            // get matching string for security level
            switch (securityLevel) {
                // PENDING gives an empty message, NOT_SECURE and any unknown level the insecure
                // text, SECURE the secure text.
                case PENDING:
                    // no message is shown while the security level is pending
                    securityMessage = "";
                    break;
                case NOT_SECURE:
                    securityMessage = StringFormatter.getString(R.string.zrtp_top_animator_insecure_message);
                    break;
                case SECURE:
                    securityMessage = StringFormatter.getString(R.string.zrtp_top_animator_secure_message);
                    break;
                default:
                    ManagedLog.e(LOG_TAG, "updateCallInfoFlipperWithCallData() unhandled securityLevel = %s", securityLevel);
                    securityMessage = StringFormatter.getString(R.string.zrtp_top_animator_insecure_message);
                    break;
            }
        }

        ManagedLog.i(LOG_TAG, "updateCallInfoFlipperWithCallData() isRecording = %b, securityLevel = %s, securityMessage = \"%s\"", callData.isRecording(), securityLevel, securityMessage);

        String recordingMsg;
        if (callData.isRecording()) {
            recordingMsg = StringFormatter.getString(R.string.call_record_recording);
        } else {
            recordingMsg = "";
        }

        // The array always has three entries in fixed order (call info, security, recording); an
        // entry is the empty string when it does not apply.
        String[] texts = new String[]{
                callInfo,
                securityMessage,
                recordingMsg,
        };

        // Replaces the whole text set of the flipper on each call, so stale security or recording
        // texts disappear at the next update.
        callInfoFlipper.setTextArray(texts);
    }

    /**
     * While recording, the indicator is shown and blinks with a fade-out animation of 1000 ms that
     * repeats without end. When not recording, the animation is cleared and the icon removed from
     * the layout.
     */
    public void updateRecordingStatus(CallDataProvider callData) {
        if (callData.isRecording()) {
            duringRecordingIcon.setVisibility(View.VISIBLE);
            // A fresh animation is loaded and started on every recording update; startAnimation
            // replaces the one already running.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            duringRecordingIcon.startAnimation(animation);
        } else { // not being recored
            if (duringRecordingIcon.getAnimation() != null) {
                duringRecordingIcon.setAnimation(null);
            }
            duringRecordingIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Central redraw for a call update: chooses the state icon, refreshes the flipper texts, and
     * for an ended call shows an error or a savings text. Accepts null call data, which shows the
     * IDLE icon and skips all text updates.
     */
    private void onCallDataUpdate(CallDataProvider callData) {
        ManagedLog.d(LOG_TAG, "onCallDataUpdate() updating displayed call of conversation (%s) in state (%s->%s) is active (%b)",
                callData == null ? "" : callData.getMainRemoteInfo(), (lastCallState == null) ? "" : lastCallState, (callData == null) ? "" : callData.getCallState(), isActiveConversation());
        // update icon state
        CallDataProvider.CallState callState;
        // lastCallState still holds the previous state here, so the log above shows the
        // transition, for example DIALING->TALKING.
        if (callData != null) {
            callState = callData.getCallState();
        } else {
            callState = CallDataProvider.CallState.IDLE;
        }
        // An answering machine connection overrides the call state icon.
        if (callData != null && callData.wasConnectedToAnsweringMachine()) {
            callStatusIconDisplayedChildId = answeringMachineIconChildId;
        } else {
            callStatusIconDisplayedChildId = mappingCallStateToChildId.get(callState);
        }
        // With HIGH_PERFORMANCE mode this switch fades; otherwise it is instant.
        callStatusIconViewAnimator.setDisplayedChild(callStatusIconDisplayedChildId);

        // get some text info
        if (callData != null) {
            updateCallInfoFlipperWithCallData(callData);
        }

        // The rate-compare option is a string setting parsed as a boolean; only "true", ignoring
        // case, enables it.
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // show rate savings info after an established call has ended.
        boolean showSavingRate = false;
        try {
            // If there is no current profile, or reading the setting fails, the exceptions are
            // swallowed and showSavingRate keeps its default false.
            showSavingRate = Boolean.parseBoolean(settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE));
        } catch (SettingsAccessor.NoCurrentProfileException e) {
        } catch (Exceptions.SettingBaseException e) {
        }
        // Error and savings texts are shown only once the call is back to IDLE, meaning it has
        // ended.
        if (callData != null &&
                callData.getCallState() == CallDataProvider.CallState.IDLE) {

            // when call was not established show error code
            if (SipResponseCodes.isErrorResponse(callData.getLastStatus())) {
                // The error text comes from the status code and its reason text, and the picture
                // changes to the missed call icon. The error branch is checked first, so an error
                // status never shows savings.
                String errorMessage = SipResponseCodes.getSipResponseCodeText(callData.getLastStatus(), callData.getLastStatusText());
                mainRemoteInfoView.setText(errorMessage);
                symbolicPictureView.setImageResource(R.drawable.icon_call_missed);
            } else if (showSavingRate && callData.getLastStatus() == SipTypes.SIP_RESPONSE_CODE_OK) {
                // only when the call had some connect time
                long connectDuration = callData.getConnectDuration();
                // Rounds up to whole seconds, so any connect time above zero counts: 1 ms gives 1
                // and 0 ms gives 0. Only calls answered with OK that had some connect time get the
                // savings check.
                long connectDurationSeconds = (long) Math.ceil((double) connectDuration / 1000D);
                if (connectDurationSeconds > 0) {
                    ManagedLog.d(LOG_TAG, "[Savings] show savings");
                    // One decimal place: 3 becomes "3.0" and 12.36 becomes "12.4".
                    NumberFormat formatter = new DecimalFormat("0.0");
                    double rateSavings = callData.getRateSavings();
                    String savingText = StringFormatter.getString(R.string.rate_comparizon_text, formatter.format(rateSavings));
                    ManagedLog.d(LOG_TAG, "[Savings] savings : " + rateSavings);
                    // The savings text replaces the remote info only when the savings are
                    // positive, yet the flipper is hidden for every connected call that reaches
                    // this branch.
                    if (rateSavings > 0.0) {
                        mainRemoteInfoView.setText(savingText);
                    }
                    callInfoFlipper.setVisibility(View.GONE);
                }
            }
        }
        // update last status
        lastCallState = callState;
        // lastCallStatusCode and the recording indicator are updated only for non-null data, so a
        // null update keeps the previous status code.
        if (callData != null) {
            lastCallStatusCode = callData.getLastStatus();

            updateRecordingStatus(callData);
        }
    }


    //ZrtpEventListener
    @Override
    public void onZrtpStatusChanged(int callId) {
        // The call data is fetched through the main activity's SIP status by call id; when the
        // main activity is not valid it stays null and nothing happens.
        CallDataProvider callData = null;
        if (GlobalClassAccess.getMainActivity().isValid()) {
            callData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallData(callId);
        }
        // Only a call that is currently talking changes the shield; events for other states are
        // ignored.
        if (callData != null && callData.isTalking()) {
            ZrtpInfoProvider zrtpInfo = callData.getZrtpInfo();
            if (zrtpInfo.isValid()) {
                ZrtpInfoProvider.ZrtpSecurityLevel level = zrtpInfo.getZrtpSecurityLevel();

                ManagedLog.d(LOG_TAG, "changeZrtpStatusSwitch(callId) level : %s", level.toString());

                // PENDING leaves the shield as it is; NOT_SECURE disables it and SECURE enables
                // it.
                switch (level) {
                    case PENDING:

                        break;

                    case NOT_SECURE:
                        changeZrtpStatusDisable(callData);
                        break;

                    case SECURE:
                        changeZrtpStatusEnable(callData);
                        break;

                    default:
                        ManagedLog.d(LOG_TAG, "changeZrtpStatusSwitch(callId) case default");
                        break;
                }
            }
        }
    }


    // change of the secure logo
    @SuppressLint("NewApi")
    public void changeZrtpStatusEnable(CallDataProvider callData) {

        ManagedLog.d(LOG_TAG, "changeZrtpStatusEnable() getZrtpPluginIsActive: %b", callData.getZrtpInfo().getZrtpPluginIsActive());
        // Applies only when the ZRTP plugin is active. It sets the secure background and shield,
        // refreshes the flipper texts so the secure message shows, and shows the secure info
        // toast.
        if (callData.getZrtpInfo().getZrtpPluginIsActive()) {
            Drawable bgDrawable = getResources().getDrawable(R.drawable.zrtp_bg_enable);
            // setBackground exists only from API level 16, so older devices use
            // setBackgroundDrawable for the same drawable.
            if (DeviceInfo.supportsApiLevel(16)) {
                findViewById(R.id.ConversationStatus).setBackground(bgDrawable);
            } else {
                findViewById(R.id.ConversationStatus).setBackgroundDrawable(bgDrawable);
            }

            Drawable drawableShield = getResources().getDrawable(R.drawable.zrtp_enable_shield);
            secureShield.setImageDrawable(drawableShield);

            updateCallInfoFlipperWithCallData(callData);

            SecureInfoToast toast = new SecureInfoToast(getContext());
            toast.create(true);
            toast.showSecureStatus();
        }
    }

    // change of the insecure logo
    @SuppressLint("NewApi")
    public void changeZrtpStatusDisable(CallDataProvider callData) {

        ManagedLog.d(LOG_TAG, "changeZrtpStatusDisable() getZrtpPluginIsActive: %b", callData.getZrtpInfo().getZrtpPluginIsActive());
        // Same steps as changeZrtpStatusEnable with the insecure drawables and message; nothing
        // changes when the ZRTP plugin is inactive.
        if (callData.getZrtpInfo().getZrtpPluginIsActive()) {

            Drawable bgDrawable = getResources().getDrawable(R.drawable.zrtp_bg_disable);
            if (DeviceInfo.supportsApiLevel(16)) {
                findViewById(R.id.ConversationStatus).setBackground(bgDrawable);
            } else {
                findViewById(R.id.ConversationStatus).setBackgroundDrawable(bgDrawable);
            }

            Drawable drawableShield = getResources().getDrawable(R.drawable.zrtp_disable_shield);
            secureShield.setImageDrawable(drawableShield);

            updateCallInfoFlipperWithCallData(callData);

            SecureInfoToast toast = new SecureInfoToast(getContext());
            // Passing false builds the insecure variant of the security toast.
            toast.create(false);
            toast.showSecureStatus();
        }
    }


    //ZrtpEventListener
    @Override
    public void showZrtpSecurityStatus(CallDataProvider callData, ZrtpInfoProvider.ZrtpSecurityEvent event) {
        // Security events are handled only for a call that is talking.
        if (callData != null && callData.isTalking()) {
            ManagedLog.d(LOG_TAG, "showZrtpSecurityStatus(callData, event) event : %s", event.toString());
            // Every listed warning or error event disables the shield. PEER_VERIFICATION and
            // unknown values leave it unchanged.
            switch (event) {
                case MITM_WARNING:

                    changeZrtpStatusDisable(callData);
                    break;

                case PEER_VERIFICATION:
                    break;

                case PROTOCOL_ERROR:
                    changeZrtpStatusDisable(callData);
                    break;

                case SAS_HASH_WRONG_SIGNATURE:
                    changeZrtpStatusDisable(callData);
                    break;

                case SIP_URI_CHANGED_WARNING:
                    changeZrtpStatusDisable(callData);
                    break;

                case WRONG_SIGNALING_HASH:
                    changeZrtpStatusDisable(callData);
                    break;

                default:
                    ManagedLog.w(LOG_TAG, "showZrtpSecurityStatus(callData, event) event is default");
                    break;
            }

            // A short toast naming the event is shown for every event while talking, including
            // those that do not change the shield, and only when the main activity is valid.
            if (GlobalClassAccess.getMainActivity().isValid()) {
                Toast.makeText(GlobalClassAccess.getMainActivity().getActivity().getApplicationContext(), "ZrtpSecurityStatus: " + event.name(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //ZrtpEventListener
    @Override
    public void showZrtpProtocolStatus(CallDataProvider callData, ZrtpInfoProvider.ZrtpProtocolEvent event) {
        // Protocol events are also handled only while the call is talking.
        if (callData != null && callData.isTalking()) {
            ManagedLog.d(LOG_TAG, "showZrtpProtocolStatus(callData, event) event: %s", event.toString());
            // Discovery and enrollment stages leave the shield alone. GOING_SECURE and SECURE
            // enable it, and NO_ZRTP disables it.
            switch (event) {
                case UNKNOWN:
                case DISCOVERY:
                case NEW_ENROLLMENT:
                case ALREADY_ENROLLED:
                case SAS_RELAYED:
                    break;

                case GOING_SECURE:
                    changeZrtpStatusEnable(callData);
                    break;

                case SECURE:
                    changeZrtpStatusEnable(callData);
                    break;

                case NO_ZRTP:
                    changeZrtpStatusDisable(callData);
                    break;

                default:
                    ManagedLog.w(LOG_TAG, "showZrtpProtocolStatus(callData, event) event is default");
                    break;
            }

            // As with security events, a short toast names each protocol event whenever the main
            // activity is valid.
            if (GlobalClassAccess.getMainActivity().isValid()) {
                Toast.makeText(GlobalClassAccess.getMainActivity().getActivity().getApplicationContext(), "ZrtpProtocolStatus: " + event.name(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
