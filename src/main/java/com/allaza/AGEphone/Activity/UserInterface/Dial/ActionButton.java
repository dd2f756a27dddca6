/*
 * Implements a dial-screen button, inflated from XML, that performs one call action such as hang
 * up, hold, dial, park or transfer. initialize reads and validates the styleable attributes,
 * records the call states and sub conditions under which the button applies, builds its child
 * views through adjustLayout, and registers with the static ActionButtonGroup loader, which must
 * exist first. A touch listener fires the action on finger-down and keeps the pressed look until
 * release. Many handlers query the global call, conversation and park managers, then either issue
 * a command or play the dial view's disabled sound. dialView is set on attach and cleared on
 * detach, so handlers need the button attached.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.Contacts.ContactsView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.MultiLineContextMenuDialog;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.NewCallContextMenuDialog;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.SpeakerToast;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.Exceptions;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Its children (icon, text, optional wrapper) are built by adjustLayout; the touch listener and
 * background state list set up in initialize drive the pressed appearance.
 */
public class ActionButton extends CustomLinearLayout {

    private static final String LOG_TAG = "ActionButton";

    /**
     * Parsed from the action_type attribute with valueOf, so the XML must spell a constant
     * exactly; initialize maps each constant to one handler, and UNHOLD shares the hold handler.
     */
    public enum ActionButtonType {
        HANGUP,
        HOLD,
        UNHOLD,
        REDIAL,
        DIAL,
        DIAL_3G,
        PICKUP,
        ADDRESS_BOOK,
        SWITCH_SPEAKER,
        SILENT,
        IGNORE,
        DECLINE,
        ACCEPT,
        PARK,
        TRANSFER,
        MORE,
        CLEAR_INPUT,
        EMPTY
    }

    private ActionButtonType buttonType;
    /**
     * Filled once in initialize from the pipe-separated call_state_type attribute; being a
     * HashSet, repeated names collapse into one entry.
     */
    private Set<CallDataProvider.CallState> callStatesWhenButtonIsInUse = new HashSet<CallDataProvider.CallState>();
    /**
     * Holds the '+'-separated sub_condition_type entries; stays empty when that attribute is
     * absent.
     */
    private ActionButtonSubConditions.SubConditionCollection subConditionsLimitingActionButtonUse = new ActionButtonSubConditions.SubConditionCollection();
    /**
     * Per-button background textures from XML; when null, initialize falls back to the textures of
     * the ActionButtonGroup in use.
     */
    private Drawable backgroundDrawable;
    private Drawable backgroundSelectedDrawable;
    /**
     * State list built from the icon textures, or null when neither icon attribute is set;
     * adjustLayout then either creates no icon or leaves it without an image.
     */
    private StateListDrawable buttonDrawable;
    private boolean hideText;
    /**
     * Bounds handed to CustomTextView for its text size; they default to 0.0 and 1.0 when the
     * attributes are absent.
     */
    private float minimumTextSizeFactor;
    private float maximumTextSizeFactor;
    /**
     * Created in initialize only for SWITCH_SPEAKER buttons and on demand by the dial handler;
     * handleSwitchSpeakerButtonPressed uses it without a null check.
     */
    private SpeakerToast speakerToast;
    private String actionText;
    /**
     * Selects the arrangement in adjustLayout where the text sits in a FrameLayout on top of the
     * icon.
     */
    private boolean isFrameLayout;
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; every handler that clears the
     * dial number or plays the disabled or hangup sound goes through it.
     */
    protected DialView dialView;

    /**
     * adjustLayout creates it in every branch, but in the hidden-text branch it is never added as
     * a child; setAppearance and getTextView still operate on it.
     */
    private CustomTextView text;
    /**
     * Stays null when text is hidden or the frame arrangement is used and no icon texture exists;
     * setAppearance and adjustLayout check for that.
     */
    private ImageView icon;

    /**
     * ARGB colors: setAppearance swaps the text between the default and selected colors, while the
     * shadow color is applied once in adjustLayout.
     */
    int textColorDefault     = 0xFFF0F0F0;
    int textShadowColorDefault = 0xFF646464;
    int textColorSelected = 0xFFFFFFFF;

    /**
     * Context-menu dialogs opened by handleMoreButtonPressed; after each press at most one of the
     * two is kept, and onDetachedFromWindow hides and drops both.
     */
    MultiLineContextMenuDialog moreOptionsForConversationDialog = null;
    NewCallContextMenuDialog moreOptionsForNewCallDialog = null;

    /**
     * Inflation constructor; all configuration happens in initialize, which throws when attributes
     * are missing or invalid.
     */
    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, ActionButtonType type) {
        super(context, attrs);
    }

    /**
     * Reads and validates the attributes, builds the icon state list and child views, wires touch
     * handling, builds the background state list and finally registers with the group loader.
     * Throws StartupException outside a group or for empty call states or an unknown sub
     * condition, NullPointerException when action_text, action_type or call_state_type is absent,
     * and IllegalArgumentException from valueOf for an unknown enum name.
     */
    private void initialize(Context context, AttributeSet attrs) {
        // The loader is static and must be set before any button inflates, because both the
        // background fallback and the final registration below use it.
        if (ActionButtonGroup.actionButtonGroupLoader == null) {
            throw new Exceptions.StartupException("An ActionButton has to be placed inside an ActionButtonGroup");
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionButton);

        // An empty action_text forces hideText to true; a null one also passes here but then fails
        // the required-attribute check further down.
        actionText = a.getString(R.styleable.ActionButton_action_text);
        hideText = a.getBoolean(R.styleable.ActionButton_hide_text, false);
        if(TextUtils.isEmpty(actionText) == true) {
            hideText = true;
        }

        isFrameLayout = a.getBoolean(R.styleable.ActionButton_frame_layout, false);
        // Assign custom texture for button from xml and background
        Drawable iconTexture = a.getDrawable(R.styleable.ActionButton_action_icon_texture);
        Drawable iconSelectedTexture = a.getDrawable(R.styleable.ActionButton_action_icon_selected_texture);
        backgroundDrawable = a.getDrawable(R.styleable.ActionButton_background_texture);
        backgroundSelectedDrawable = a.getDrawable(R.styleable.ActionButton_background_texture_selected);

        // load values from xml to enum values
        String actionTypeString = a.getString(R.styleable.ActionButton_action_type);

        String callStateTypeString = a.getString(R.styleable.ActionButton_call_state_type);

        String subConditionTypeString = a.getString(R.styleable.ActionButton_sub_condition_type);

        minimumTextSizeFactor = a.getFloat(R.styleable.ActionButton_minimumTextSizeFactorFromScreenHeight, 0.0f);
        maximumTextSizeFactor = a.getFloat(R.styleable.ActionButton_maximumTextSizeFactorFromScreenHeight, 1.0f);

        // Every attribute is copied into locals before recycle, since a recycled TypedArray must
        // not be read again.
        a.recycle();

        // action text, action type and call states are required
        if(actionText == null) {
            throw new NullPointerException();
        }

        if(actionTypeString == null) {
            throw new NullPointerException();
        }

        if(callStateTypeString == null) {
            throw new NullPointerException();
        }

        // valueOf throws IllegalArgumentException for a name matching no constant, including
        // differences in case or surrounding spaces.
        buttonType = ActionButtonType.valueOf(actionTypeString);

        // callstate is not optional
        if(TextUtils.isEmpty(callStateTypeString) == true) {
            throw new Exceptions.StartupException(
                    "You have to provide the call states where this button should be visible (%s)",
                    buttonType.toString());
        }

        // extract callstate and save it
        String[] splitcallStateTypeStrings = callStateTypeString.split("\\|");

        // The regex splits on a literal pipe, so "A|B" yields the names A and B; they are not
        // trimmed, so "A | B" would hand " B" to valueOf and fail.
        for(String callStateString : splitcallStateTypeStrings)
        {
            CallDataProvider.CallState callState = CallDataProvider.CallState.valueOf(callStateString);
            callStatesWhenButtonIsInUse.add(callState);
        }

        // extract sub conditions
        if(subConditionTypeString != null) {

            Set<ActionButtonSubConditions.BasicSubCondition<?>> subConditions = new HashSet<ActionButtonSubConditions.BasicSubCondition<?>>();
            // Pieces are trimmed, so "X + Y" yields X and Y; getCondition returns null for a name
            // it does not know, and that aborts startup.
            String[] splitSubConditionTypeString = subConditionTypeString.split("\\+");

            for(String subConditionStringFromXml : splitSubConditionTypeString) {

                String subConditionString = subConditionStringFromXml.trim();

                ActionButtonSubConditions.BasicSubCondition<?> subCondition = ActionButtonSubConditions.BasicSubCondition.getCondition(subConditionString);

                if(subCondition == null) {
                    throw new Exceptions.StartupException("Unknown sub condition type in use (%s)",
                            subConditionString);
                }
                else {
                    subConditions.add(subCondition);
                }
            }
            // Repeated sub conditions have already collapsed in the HashSet before they are handed
            // over.
            subConditionsLimitingActionButtonUse.addSubConditions(subConditions);
        }

        // check if custom texture (over the xml file) is assigned to assign textures to the buttons
        if (iconTexture != null || iconSelectedTexture != null) {
            // create a state list drawable magic structure used to set background information
            buttonDrawable = new StateListDrawable();

            // StateListDrawable uses the first entry whose state set matches, so the pressed
            // entries go in before the plain ones. With only the selected texture given, no entry
            // matches the idle state and no icon is drawn while idle.
            if(iconSelectedTexture != null) {
                buttonDrawable.addState(ImageButton.PRESSED_SELECTED_STATE_SET, iconSelectedTexture);
                buttonDrawable.addState(ImageButton.PRESSED_ENABLED_STATE_SET, iconSelectedTexture);
            }
            if(iconTexture != null) {
                buttonDrawable.addState(ImageButton.ENABLED_STATE_SET, iconTexture);
                buttonDrawable.addState(ImageButton.EMPTY_STATE_SET, iconTexture);
            }
        }
        else {
            buttonDrawable = null;
        }

        // Runs only after buttonDrawable, hideText, actionText and the text size bounds are set,
        // because adjustLayout reads all of them.
        adjustLayout();

        // action listener for <action_type> button
        OnClickListener onClickListener;

        // Each branch brackets its handler between interactionEntry and interactionExit, so every
        // press is recorded as a paired entry and exit.
        switch(buttonType)
        {
            case HANGUP:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Hangup button pressed");
                        handleHangupButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case HOLD:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Hold button pressed");
                        handleHoldButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case UNHOLD:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Unhold button pressed");
                        // UNHOLD reuses the hold handler, which decides between holding and
                        // resuming through holdOrUnholdCall.
                        handleHoldButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case REDIAL:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(
                                LOG_TAG, InteractionMonitoring.InteractionSource.USER,
                                "Redial button pressed");
                        handleRedialButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case DIAL:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Dial button pressed");
                        handleDialButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case DIAL_3G:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Dial 3G button pressed");
                        handleCall3GButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case PICKUP:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Pickup button pressed");
                        handlePickupButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case ADDRESS_BOOK:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER,
                                "Address book button pressed");
                        handleAddressBookButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case SWITCH_SPEAKER:
                // SWITCH_SPEAKER is the only type that gets its SpeakerToast here; the DIAL
                // handler creates one when it needs it.
                speakerToast = new SpeakerToast(context, true);

                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER,
                                "Switch speaker button pressed");
                        handleSwitchSpeakerButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case SILENT:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Silent button pressed");
                        handleSilentButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case IGNORE:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Ignore button pressed");
                        handleIgnoreButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case DECLINE:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Decline button pressed");
                        handleDeclineButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            case ACCEPT:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Accept button pressed");
                        handleAcceptButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;
            case PARK:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Park button pressed");
                        handleParkButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;
            case TRANSFER:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Transfer button pressed");
                        handleTransferButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;
            case MORE:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "More button pressed");
                        handleMoreButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;
            case CLEAR_INPUT:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Clear input button pressed");
                        // Clearing goes straight to the dial view, so it depends on dialView
                        // having been set by onAttachedToWindow.
                        dialView.deleteDialNumber();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;
            case EMPTY:
                onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG,
                                InteractionMonitoring.InteractionSource.USER, "Empty button pressed");
                        handleEmptyButtonPressed();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                break;

            // Every constant has a case, so valid enums never get here; the throw also lets the
            // compiler treat onClickListener as definitely assigned after the switch.
            default:
                throw new RuntimeException();
        }

        final View.OnClickListener usedOnClickListener = onClickListener;

        // The action fires on ACTION_DOWN, not on release, and the pressed look lasts until any
        // action other than ACTION_MOVE arrives, such as ACTION_UP or ACTION_CANCEL.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    usedOnClickListener.onClick(v);
                    setAppearance(true);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // finger moved, keep the current appearance
                } else {
                    setAppearance(false);
                }

                // we handled the touch by calling the click listener, return true to stop Android from calling it automatically
                return true;
            }
        };

        setOnTouchListener(onTouchListener);

        // This local shadows the field of the same name: this.backgroundDrawable holds only the
        // XML texture, while the local is the state list that becomes the view background.
        StateListDrawable backgroundDrawable = new StateListDrawable();
        Drawable backgroundTexture = null;

        if(this.backgroundDrawable != null) {
            backgroundTexture = this.backgroundDrawable;
        }
        else {
            backgroundTexture = ActionButtonGroup.actionButtonGroupLoader.getActionButtonGroupInUse().getActionButtonBackgroundDrawable();
        }

        Drawable backgroundSelectedTexture = null;

        if(this.backgroundSelectedDrawable != null) {
            backgroundSelectedTexture = this.backgroundSelectedDrawable;
        }
        else {
            backgroundSelectedTexture = ActionButtonGroup.actionButtonGroupLoader.getActionButtonGroupInUse().getActionButtonSelectedBackgroundDrawable();
        }

        // Same ordering rule as the icon list: both pressed sets map to the selected texture,
        // enabled and empty to the normal one, matching the state sets setAppearance pushes.
        backgroundDrawable.addState(ImageButton.PRESSED_SELECTED_STATE_SET, backgroundSelectedTexture);
        backgroundDrawable.addState(ImageButton.PRESSED_ENABLED_STATE_SET, backgroundSelectedTexture);
        backgroundDrawable.addState(ImageButton.ENABLED_STATE_SET, backgroundTexture);
        backgroundDrawable.addState(ImageButton.EMPTY_STATE_SET, backgroundTexture);

        // setBackground exists from API 16 (Jelly Bean) on; earlier versions need the older
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(backgroundDrawable);
        }
        else {
            super.setBackground(backgroundDrawable);
        }

        // Registration comes last, so the loader receives a button whose listener, background and
        // call-state data are already complete.
        ActionButtonGroup.actionButtonGroupLoader.addActionButton(this);
    }

    /**
     * Pushes state sets directly onto the background and icon drawables, because the touch
     * listener consumes every event and so the view's own pressed state never changes.
     */
    private void setAppearance(boolean setToSelected) {

        if (setToSelected == true) {
            // PRESSED_SELECTED_STATE_SET matches the first entry of each state list and selects
            // the selected textures; EMPTY_STATE_SET below falls through to the last entry.
            getBackground().setState(View.PRESSED_SELECTED_STATE_SET);
            if(icon != null && icon.getDrawable() != null) {
                icon.getDrawable().setState(View.PRESSED_SELECTED_STATE_SET);
            }
            if(text != null) {
                text.setSelected(true);
                text.setTextColor(textColorSelected);
            }
        } else {
            getBackground().setState(View.EMPTY_STATE_SET);
            if(icon != null && icon.getDrawable() != null) {
                icon.getDrawable().setState(View.EMPTY_STATE_SET);
            }
            if(text != null) {
                text.setSelected(false);
                text.setTextColor(textColorDefault);
            }
        }
    }

    /**
     * Looks up the shared dial view on every attach; most handlers use it for sounds and the dial
     * number.
     */
    @Override
    public void onAttachedToWindow() {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        // get the instance of the DialView, which is required by most actionButtons, as they
        // control its elements
        FragmentDial.DialViewInterface tempDialView = UserInterface.getDialView();

        // On an invalid dial view the error is reported and dialView keeps its previous value,
        // which is null after any earlier detach.
        if(tempDialView.isValid() == false) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "DialView is not accessible");
        }
        else {
            // The cast assumes the instance behind the interface is a DialView.
            dialView = (DialView) tempDialView;
        }
    }

    /**
     * Dialogs are hidden before their references are dropped, so a shown dialog is closed rather
     * than just forgotten.
     */
    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        // manually dismiss dialogs to prevent leak of activity window (which is leaked when dialogs are not dismissed)
        if(moreOptionsForConversationDialog != null && moreOptionsForConversationDialog.isShowing()) {
            moreOptionsForConversationDialog.hideDialog();
        }
        moreOptionsForConversationDialog = null;

        if(moreOptionsForNewCallDialog != null && moreOptionsForNewCallDialog.isShowing()) {
            moreOptionsForNewCallDialog.hideDialog();
        }
        moreOptionsForNewCallDialog = null;

        // A later attach must run before handlers can use dialView again.
        dialView = null;
    }

    /**
     * Both only log the change; no state is kept.
     */
    public void onBecomesActive() {
        ManagedLog.d(LOG_TAG, "onBecomesActive (%s)", buttonType);
    }

    public void onBecomesInactive() {
        ManagedLog.d(LOG_TAG, "onBecomesInactive (%s)", buttonType);
    }

    /**
     * Places the last dialed number in the dial field without calling it. It fetches the dial view
     * again instead of using the field and checks that result for null.
     */
    private void handleRedialButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleRedialButtonPressed()");

        // get last dialed number
        String numberLastDialed = GlobalClassAccess.getCallManager().getLastNumberDialed();

        // overwrite any previously displayed number
        FragmentDial.DialViewInterface dialView = UserInterface.getDialView();
        if(dialView == null)
        {
            ManagedLog.w(LOG_TAG, "handleRedialButtonPressed() DialView is null.");
        }
        else
        {
            dialView.setDialNumber(numberLastDialed);
        }
    }

    /**
     * Picks one action from the current call situation, in order: a real active call clears input
     * and refuses; a non-idle state accepts a ringing active conversation, refuses while the
     * active one is busy and not on hold, calls a typed number, or with no number toggles the
     * speaker; an idle state calls the typed number or refuses when it is empty.
     */
    private void handleDialButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleDialButtonPressed");
        final GlobalClassAccess.ServiceConnectorInterface sip = GlobalClassAccess.getServiceConnector();
        final GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();
        final GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        final ConversationData activeConversationData = conversationManager.getActiveConversation();

        if(sip.getRealCallIsActive() == true)
        {
            // delete any number we may have entered before
            dialView.deleteDialNumber();

            // play disabled sound because call button has no function mapped to
            playDisabledButtonSound();
        }
        else if (unitCallManager.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
        {
            // check whether an incoming call is accepted and previously running conversations
            // are paused (if call is active and other calls are alerting). Otherwise hide button
            if (activeConversationData != null && activeConversationData.isRinging())
            {
                // delete any number we may have entered before
                dialView.deleteDialNumber();

                // Accepts through the call manager without a call id, unlike the ACCEPT button,
                // which passes the id of the active conversation's first call.
                playCallButtonPickupSound();
                unitCallManager.acceptCall();
            }
            else if (activeConversationData != null && !activeConversationData.isHold() && activeConversationData.isBusy())
            {
                // delete any number we may have entered before
                dialView.deleteDialNumber();

                // play disabled sound because call button does not have an active function
                playDisabledButtonSound();
            }
            else if (dialView.getDialNumber().length() > 0)
            {
                // get number to call
                final String calledAddress = dialView.getDialNumber();

                // check if we can call
                if(unitCallManager.call(calledAddress))
                {
                    // act normal
                    playCallButtonPickupSound();
                }
                else
                {
                    // delete any number we may have entered before
                    dialView.deleteDialNumber();
                    // A call the manager refuses also discards the typed number before the refusal
                    // sound.
                    playDisabledButtonSound();
                }
            }
            else
            {
                ManagedLog.d(LOG_TAG, "handleDialButtonPressed() switch speaker.");

                // Only SWITCH_SPEAKER buttons get a SpeakerToast in initialize, so a DIAL button
                // creates its own before reusing the speaker handler, which uses it
                // unconditionally.
                if(speakerToast == null)
                {
                    speakerToast = new SpeakerToast(getContext(), false);
                }
                // toggle the speaker as default action on handset
                handleSwitchSpeakerButtonPressed();
            }
        }
        else
        {
            // get number to call
            final String calledAddress = dialView.getDialNumber();

            // In the idle state an empty field refuses; deleteDialNumber is still called first.
            if(calledAddress.length() == 0)
            {
                dialView.deleteDialNumber();
                playDisabledButtonSound();
            }
            else
            {
                // check if we can call
                if(unitCallManager.call(calledAddress))
                {
                    // act normal
                    playCallButtonPickupSound();
                }
                else
                {
                    // delete any number we may have entered before
                    dialView.deleteDialNumber();
                    playDisabledButtonSound();
                }
            }
        }
    }

    /**
     * Hands the typed number to the device dialer instead of the SIP path, and only while no call
     * of any kind is in progress. The number is read before deleteDialNumber clears the field, so
     * toCall keeps it.
     */
    private void handleCall3GButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleCall3GButtonPressed()");
        final GlobalClassAccess.ServiceConnectorInterface sip = GlobalClassAccess.getServiceConnector();
        final GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();

        if(sip.getRealCallIsActive() == true || unitCallManager.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
        {
            // play disabled sound, because there is no default action mapped to call button
            playDisabledButtonSound();

            return;
        }

        final String toCall = dialView.getDialNumber();

        if(toCall.length() == 0)
        {
            playDisabledButtonSound();
        }
        else
        {
            playCallButtonPickupSound();
            dialView.deleteDialNumber();

            final GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
            if(callManager.isValid())
            {
                callManager.makeCallWithDeviceDialer(toCall);
            }
            else
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "Call manager is not found to make a call with");
            }
        }
    }

    /**
     * Acts only when the account manager is ready, a call exists, no real call is active and the
     * active conversation is not dialing. A ringing active conversation goes to acceptAndHoldCall
     * with the id of its first call; any other has its hold state toggled, which is why UNHOLD
     * uses this handler too.
     */
    private void handleHoldButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleHoldButtonPressed()");
        final GlobalClassAccess.ServiceConnectorInterface sip = GlobalClassAccess.getServiceConnector();
        final GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();
        final GlobalClassAccess.AccountManagerInterface accountManager = GlobalClassAccess.getAccountManager();
        final GlobalClassAccess.ConversationManagerInterface conversationmanager = GlobalClassAccess.getConversationManager();
        final ConversationData activeConversation = conversationmanager.getActiveConversation();

        if (accountManager.isReady()
                && unitCallManager.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE
                && !sip.getRealCallIsActive()
                && activeConversation != null
                && !activeConversation.isDialing()) {

            // if we have a ringing call, we have two possible actions - hold /accept call
            if (activeConversation.isRinging()) {
                ManagedLog.d(LOG_TAG, "handleHoldButtonPressed() button active (acceptAndHold)");
                playHoldButtonSound();

                unitCallManager.acceptAndHoldCall(activeConversation.getCallData(0)
                        .getCallId());
            } else {
                ManagedLog.d(LOG_TAG, "handleHoldButtonPressed() button active (hold/unhold)");
                playHoldButtonSound();
                unitCallManager.holdOrUnholdCall();
            }
        } else {
            ManagedLog.d(LOG_TAG, "handleHoldButtonPressed() button disabled");
            // play disabled sound because call button does not have an active function
            playDisabledButtonSound();
        }
    }

    /**
     * Clears the typed number first, even when the press ends up refused. A ringing active
     * conversation is rejected and any other is hung up; with an idle state or no active
     * conversation the disabled sound plays.
     */
    private void handleHangupButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleHangupButtonPressed()");
        final GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();
        final ConversationData activeConversationData = GlobalClassAccess.getConversationManager().getActiveConversation();

        // delete any number we may have entered before
        dialView.deleteDialNumber();

        if (unitCallManager.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE
                && activeConversationData != null) {
            if (activeConversationData.isRinging())
            {
                ManagedLog.v("HangupButton", "[HANGUP] rejectCall");

                playHangupButtonSound();
                unitCallManager.rejectCall();
            }
            else
            {
                ManagedLog.v("HangupButton", "[HANGUP] hangUpCall");

                playHangupButtonSound();
                unitCallManager.hangUpCall();
            }
        } else {
            ManagedLog.i("HangupButton", "[HANGUP] hangup button disabled");
            // play disabled sound because call button does not have an active function
            playDisabledButtonSound();
        }
    }

    /**
     * Dials the profile's pickup number through the normal call path. A missing current profile
     * leaves the number empty silently; other setting errors are reported as warnings and also
     * leave it empty. An empty number refuses and shows a message box.
     */
    private void handlePickupButtonPressed() {
        ManagedLog.i(LOG_TAG, "handlePickupButtonPressed()");
        final GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();
        String pickupNumber = "";
        final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try {
            pickupNumber = settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_PICKUP_NUMBER);
        } catch (SettingsAccessor.NoCurrentProfileException ex) {
            // it is ok to have no pickupNumber
        } catch (com.allaza.AGEphone.Settings.Exceptions.SettingBaseException ex) {
            pickupNumber = "";
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, ex);
        }
        ManagedLog.i(LOG_TAG, "handlePickupButtonPressed() pickupNumber is " + pickupNumber);

        if (TextUtils.isEmpty(pickupNumber)) {
            playDisabledButtonSound();
            DialogManager.showMessageBox(StringFormatter.getString(R.string.no_pickup_number_heading),
                    StringFormatter.getString(R.string.no_pickup_number_text));
        } else {
            if(unitCallManager.call(pickupNumber)) {
                playCallButtonPickupSound();
            } else {
                playDisabledButtonSound();
            }
        }
    }

    /**
     * With both local flags true, every press on an active conversation opens a ParkCallDialog for
     * the id of its first call. If SHOW_PARK_DIALOG were false the call would be parked directly;
     * if only ALWAYS_SHOW_PARK_DIALOG were false, zero empty slots refuse, exactly one parks
     * directly, and more open the dialog.
     */
    private void handleParkButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleParkButtonPressed()");
        final ConversationData activeConversationData =
                GlobalClassAccess.getConversationManager().getActiveConversation();
        if (activeConversationData == null) {
            playDisabledButtonSound();
        }

        else {
            boolean SHOW_PARK_DIALOG = true;
            boolean ALWAYS_SHOW_PARK_DIALOG = true;

            final GlobalClassAccess.ParkManagerInterface parkManager =
                    GlobalClassAccess.getParkManager();
            int callId = activeConversationData.getCallData(0).getCallId();

            if (SHOW_PARK_DIALOG == false) {
                if (parkManager.parkCall(callId)) {
                    playCallButtonPickupSound();
                } else {
                    playDisabledButtonSound();
                }

            } else if (ALWAYS_SHOW_PARK_DIALOG) {
                // The dialog object is not stored here; the park and call managers reference it
                // through the listeners it registers until it is dismissed.
                new ParkCallDialog(super.getContext(), callId);
            } else if (parkManager.getEmptyParkSlotCount() == 0) {
                playDisabledButtonSound();

            } else if (parkManager.getEmptyParkSlotCount() == 1) {
                if (parkManager.parkCall(callId)) {
                    playCallButtonPickupSound();
                } else {
                    playDisabledButtonSound();
                }

            } else {
                new ParkCallDialog(super.getContext(), callId);
            }
        }
    }

    /**
     * Works only with exactly two unfiltered conversations, SECOND_CALL_NOT_TAKEN_INDEX + 1 = 2.
     * It scans indices 0 and 1 for the entry that is not the active conversation, compared by
     * reference, and transfers that background conversation to the active one.
     */
    private void handleTransferButtonPressed() {

        ManagedLog.i(LOG_TAG, "handleTransferButtonPressed()");
        // there have to be exactly two calls to use this

        int SECOND_CALL_NOT_TAKEN_INDEX = 1;

        if (GlobalClassAccess.getConversationManager().getUnfilteredConversationCount()
                != SECOND_CALL_NOT_TAKEN_INDEX + 1) {
            // play disabled sound because there are not two calls (background and active)
            playDisabledButtonSound();
        }

        else {
            ConversationData activeConversation =
                    GlobalClassAccess.getConversationManager().getActiveConversation();
            ConversationData backgroundConversation = null;

            // Without an active conversation nothing is transferred and the refusal sound plays
            // after the block.
            if (activeConversation != null) {
                for(int i = 0; i < SECOND_CALL_NOT_TAKEN_INDEX + 1; i++)
                {
                    ConversationData toCheck = GlobalClassAccess.getConversationManager().getUnfilteredConversationDataByIndex(i);
                    if(toCheck != activeConversation)
                    {
                        backgroundConversation = toCheck;
                        break;
                    }
                }

                // transfer the background conversation to the active one
                GlobalClassAccess.getConversationManager().transferConversation(
                        backgroundConversation.getConversationId(),
                        activeConversation.getConversationId());

                playCallButtonPickupSound();
                return;
            }
            // active call is invalid, don't do anything

            playDisabledButtonSound();
        }
    }

    /**
     * Starts the contact picker; no sound and no call-state check are involved.
     */
    private void handleAddressBookButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleAddressBookButtonPressed()");
        ContactsView.ContactPicker pickContact = new ContactsView.ContactPicker();
        pickContact.start();
    }

    /**
     * Requests the opposite of the current route: speakerphone on asks for INTERNAL, off asks for
     * EXTERNAL. The toast shows the requested route before the command is sent; in the idle state
     * only the refusal sound plays.
     */
    private void handleSwitchSpeakerButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleSwitchSpeakerButtonPressed()");

        GlobalClassAccess.CallManagerInterface unitCallManager = GlobalClassAccess.getCallManager();
        if (unitCallManager.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
        {
            SipTypes.SpeakerRoute speakerStatus;
            if(AGEphone.audioManager.isSpeakerphoneOn() == true)
            {
                speakerStatus = SipTypes.SpeakerRoute.INTERNAL;
            }
            else
            {
                speakerStatus = SipTypes.SpeakerRoute.EXTERNAL;
            }
            speakerToast.showSpeakerStatus(speakerStatus);

            GlobalClassAccess.getServiceConnector().sendSipManagerCommandSoundSetUserPreferredSpeakerRoute(speakerStatus);

        } else {
            // play disabled sound because call button does not
            // have an active function
            playDisabledButtonSound();
        }
    }

    /**
     * Only a false result from the stop-ringtone command leads to the refusal sound.
     */
    private void handleSilentButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleSilentButtonPressed()");
        GlobalClassAccess.ServiceConnectorInterface sip = GlobalClassAccess.getServiceConnector();

        // play disabled sound, because there is no call ringing
        if (!sip.sendSipManagerCommandSoundStopPlayingRingtone()) {
            playDisabledButtonSound();
        }
    }

    private void handleIgnoreButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleIgnoreButtonPressed()");

        // play disabled sound, because there is no function mapped to that button
        playDisabledButtonSound();
    }

    /**
     * Rejects with decline only while the overall state is RINGING, using the first call of the
     * active conversation; -1 marks that no conversation was found and leads to an error report
     * instead.
     */
    private void handleDeclineButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleDeclineButtonPressed()");

        final GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();

        if(callManager.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING) {

            final ConversationData conv = GlobalClassAccess.getConversationManager().getActiveConversation();
            int sipCallId = -1;

            if(conv != null) {
                sipCallId = conv.getCallData(0).getCallId();
            }

            if(sipCallId == -1) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "Could not retrieve call to reject");
            }
            else {
                playHangupButtonSound();
                callManager.rejectCallWithDecline(sipCallId);
            }
        }
        else {
            playDisabledButtonSound();
        }
    }

    /**
     * Follows the decline handler: RINGING state, id of the active conversation's first call, -1
     * when none. Outside RINGING it does nothing, not even the refusal sound.
     */
    private void handleAcceptButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleAcceptButtonPressed()");

        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();

        if(callManager.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING)
        {
            ConversationData conv = GlobalClassAccess.getConversationManager().getActiveConversation();
            int sipCallId = -1;

            if(conv != null) {
                sipCallId = conv.getCallData(0).getCallId();
            }


            if(sipCallId == -1) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "Could not retrieve call to accept");
            }
            else {
                playCallButtonPickupSound();
                callManager.acceptCall(sipCallId);
            }
        }
    }

    /**
     * With an active conversation it drops any new-call menu and inflates a fresh conversation
     * menu from the profile's layout id whenever none is showing. Without one it drops any
     * conversation menu; the first press only inflates the new-call menu, and later presses show
     * it through showDialogIfNotShowing when canMakeCall is true.
     */
    private void handleMoreButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleMoreButtonPressed()");
        ConversationData toShow = GlobalClassAccess.getConversationManager().getActiveConversation();

        if (toShow != null) {

            if(moreOptionsForNewCallDialog != null) {
                moreOptionsForNewCallDialog.hideDialogIfShowing();
                moreOptionsForNewCallDialog = null;
            }

            // show/create a dialog for a conversation
            if(moreOptionsForConversationDialog == null || moreOptionsForConversationDialog.isShowing() == false) {

                // An ObjectNotAccessibleException is only printed; the press still plays the
                // pickup sound below.
                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    SettingsProfile currentSettings = SettingsProfileRepository.getCurrentProfile();

                    final int resourceNumber = currentSettings.getMultiLineConversationDialogLayoutId();
                    moreOptionsForConversationDialog = (MultiLineContextMenuDialog) inflater.inflate(resourceNumber, null);

                    moreOptionsForConversationDialog.prepareDialog(toShow);
                }
                catch (ObjectNotAccessibleException e) {
                    e.printStackTrace();
                }
            }
            playCallButtonPickupSound();
        }
        else {
            if(moreOptionsForConversationDialog != null) {
                moreOptionsForConversationDialog.hideDialogIfShowing();
                moreOptionsForConversationDialog = null;
            }

            // create the dialog for a new call, or show it if it already exists
            if(moreOptionsForNewCallDialog == null) {

                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    SettingsProfile currentSettings = SettingsProfileRepository.getCurrentProfile();

                    final int resourceNumber = currentSettings.getNewCallLineContextMenuLayoutId();
                    moreOptionsForNewCallDialog = (NewCallContextMenuDialog) inflater.inflate(resourceNumber, null);
                }
                catch (ObjectNotAccessibleException e) {
                    e.printStackTrace();
                }
            }
            else if(GlobalClassAccess.getCallManager().canMakeCall()) {
                moreOptionsForNewCallDialog.showDialogIfNotShowing();
            }

            playCallButtonPickupSound();
        }
    }

    /**
     * EMPTY buttons always refuse with the disabled sound.
     */
    private void handleEmptyButtonPressed() {
        ManagedLog.i(LOG_TAG, "handleEmptyButtonPressed()");
        playDisabledButtonSound();
    }

    /**
     * Lists the empty park slots as buttons; picking one parks the call in that slot and closes
     * the dialog. While open it rebuilds the list on every park slot change and closes when its
     * call disconnects. As a static nested class it holds no reference to the ActionButton that
     * created it.
     */
    private static class ParkCallDialog
            implements ParkManager.ParkSlotChangeListener, CallManager.CallStateListener, DialogInterface.OnDismissListener {

        private LinearLayout buttonGroup;
        private AlertDialog dialog;
        private int callId;

        /**
         * refillDialogLayout fills buttonGroup before create; the builder already references it
         * through the scroll view. Listeners are added only after show, and onDismiss removes
         * both, so cancel, slot choice and disconnect all unregister.
         */
        public ParkCallDialog(Context context, int callId) {

            this.callId = callId;

            ScrollView scrollView = new ScrollView(context);
            buttonGroup = new LinearLayout(context);
            buttonGroup.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(buttonGroup);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringFormatter.getString(R.string.park_choices));
            builder.setView(scrollView);
            refillDialogLayout(context);

            dialog = builder.create();
            // The neutral button needs no body: an AlertDialog button click dismisses the dialog,
            // which in turn runs onDismiss.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    StringFormatter.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setOnDismissListener(this);
            dialog.show();

            GlobalClassAccess.getParkManager().addParkStatusChangedListener(this);
            GlobalClassAccess.getCallManager().addCallStateListener(callId, this);
        }

        /**
         * Registered for this callId only; a DISCONNECTED update closes the dialog.
         */
        @Override
        public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType changeType) {
            if(changeType == CallManager.CallStateChangeType.DISCONNECTED) {
                dialog.dismiss();
            }
        }

        /**
         * Uses the main activity's display context, since the constructor's context is not kept;
         * the slot buttons are rebuilt from scratch.
         */
        @Override
        public void onParkSlotChanged(ParkManager.ParkSlotChangeType changeType,
                String slotIdentifier, ParkManager.ApplicationParkSlotData slotData) {
            refillDialogLayout(GlobalClassAccess.getMainActivity().getDisplayContext());
        }

        /**
         * Only slots whose SIP state is EMPTY get a button. With three slots where the first and
         * third are EMPTY, two buttons appear, each labelled by filling the format string with the
         * slot identifier; with none, a centered text takes their place.
         */
        private void refillDialogLayout(final Context context) {
            buttonGroup.removeAllViews();
            GlobalClassAccess.ParkManagerInterface parkManager = GlobalClassAccess.getParkManager();
            int totalSlotCount = parkManager.getParkSlotCount();
            LinkedList<ParkManager.ApplicationParkSlotData> availableParkSlots =
                    new LinkedList<ParkManager.ApplicationParkSlotData>();

            for (int i = 0; i < totalSlotCount; i++) {
                ParkManager.ApplicationParkSlotData parkSlotData = parkManager.getParkSlotData(i);
                if (parkSlotData.getSipState() == ParkManager.SipParkSlotState.EMPTY) {
                    availableParkSlots.add(parkSlotData);
                }
            }

            if (availableParkSlots.size() == 0) {
                TextView textView = new TextView(context);
                textView.setText(StringFormatter.getString(R.string.no_park_slot_available));
                textView.setGravity(Gravity.CENTER);
                buttonGroup.addView(textView);

            } else {
                String parkInSlotFormatString =
                        StringFormatter.getString(R.string.park_call_in_slot_format_string);
                for (final ParkManager.ApplicationParkSlotData parkSlotData : availableParkSlots) {
                    final String slotIdentifier = parkSlotData.getIdentifier();
                    Button button = new Button(context);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Parks in the chosen slot, then dismisses, which removes the
                            // listeners through onDismiss.
                            GlobalClassAccess.getParkManager().parkCall(ParkCallDialog.this.callId, slotIdentifier);
                            dialog.dismiss();
                        }
                    });
                    button.setGravity(Gravity.CENTER);
                    String parktext = String.format(parkInSlotFormatString, parkSlotData.getIdentifier());
                    button.setText(parktext);
                    buttonGroup.addView(button);
                }
            }
        }

        /**
         * The call-state listener is removed by instance, without the callId used to add it.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            GlobalClassAccess.getParkManager().removeParkStatusChangedListener(this);
            GlobalClassAccess.getCallManager().removeCallStateListener(this);
        }
    }

    private void playCallButtonPickupSound() {
    }

    private void playHoldButtonSound() {
    }

    /**
     * Both sounds go through dialView and therefore need the button attached.
     */
    private void playDisabledButtonSound() {
        dialView.playDisabledSound();
    }

    private void playHangupButtonSound() {
        dialView.playHangupSound();
    }

    public CustomTextView getTextView() {
        return text;
    }

    public ActionButtonType getButtonType() {
        return buttonType;
    }

    /**
     * Returns the live set rather than a copy; changing it changes the call states this button
     * applies to.
     */
    public Set<CallDataProvider.CallState> getCallStatesWhenButtonIsInUse() {
        return callStatesWhenButtonIsInUse;
    }

    public ActionButtonSubConditions.SubConditionCollection getSubConditionsLimitingActionButtonUse() {
        return subConditionsLimitingActionButtonUse;
    }

    /**
     * Rebuilds the children from scratch in one of three arrangements: icon only when text is
     * hidden, text layered over the icon in a FrameLayout, or icon and single-line text side by
     * side or stacked by the orientation. Then sets text color, shadow and font padding, and gives
     * the icon the state-list image.
     */
    private void adjustLayout()
    {
        ManagedLog.d(LOG_TAG, "adjustLayout()");

        super.removeAllViews();

        // Children are built with the main activity's display context, not the context passed to
        // the constructor.
        final Context context = GlobalClassAccess.getMainActivity().getDisplayContext();

        float imageWeight, textWeight;

        // This ActionButton has no text
        if(hideText == true || TextUtils.isEmpty(actionText) == true) {
            text = new CustomTextView(context,null);

            if(buttonDrawable != null)
            {
                icon = new CustomImageView(context);
                super.addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        else if(this.isFrameLayout == true)  {
            FrameLayout wrapLayout = new FrameLayout(context);
            text = new CustomTextView(context, actionText, minimumTextSizeFactor, maximumTextSizeFactor, 0.025f, true, null, null, null, null, null, null);
            text.setGravity(Gravity.CENTER);

            // add the icon inside the background
            if(this.buttonDrawable != null) {
                icon = new CustomImageView(context);

                wrapLayout.addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
            }

            // add the text to the foreground
            wrapLayout.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

            // add the layout to us
            super.addView(wrapLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        }
        else {
            // check whether this ActionButton is oriented horizontally
            boolean orientation = false;
            // getOrientation reports the orientation in effect when initialize runs.
            if(super.getOrientation() == LinearLayout.HORIZONTAL) {
                orientation = true;
            }

            // horizontal: icon left of the text, vertical: icon above the text
            if (orientation == true)
            {
                // Horizontal split: textWeight is 1 - 0.45 = 0.55, so the two weights sum to 1.
                imageWeight = 0.45f;
                textWeight = 1 - imageWeight;

                icon = new CustomImageView(context, null, 0.025f, null, null, null);

                text = new CustomTextView(context, actionText, minimumTextSizeFactor, maximumTextSizeFactor, 0.025f, true, null, null, null, 0.025f, 0.025f, 0.025f);
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            else
            {
                // Vertical split: icon 0.3, text 1 - 0.3 = 0.7.
                imageWeight = 0.3f;
                textWeight = 1 - imageWeight;

                icon = new CustomImageView(context, null, null, null, 0.0125f, null);

                text = new CustomTextView(context, actionText, minimumTextSizeFactor, maximumTextSizeFactor, null, true, null, null, 0.0125f, 0.0125f, null, null);
                text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
            text.setSingleLine(true);

            super.addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, imageWeight));
            super.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, textWeight));
        }

        if(text != null) {
            text.setTextColor(textColorDefault);
            text.setShadowLayer(2.0f, 0,0, textShadowColorDefault);
            text.setIncludeFontPadding(false);

            TextSizeManager.calculateIfNecessary();
        }

        // In the side-by-side arrangement the icon exists even without a texture and stays empty;
        // CENTER_INSIDE fits any image within the view without enlarging it.
        if(icon != null) {
            if(buttonDrawable != null) {
                icon.setImageDrawable(buttonDrawable);
            }

            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }
}
