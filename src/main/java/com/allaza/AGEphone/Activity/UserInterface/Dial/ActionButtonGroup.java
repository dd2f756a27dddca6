/*
 * A ViewAnimator that shows one action button at a time, chosen from its children by the active
 * conversation's call state and by each button's sub conditions. The constructor publishes a
 * static loader that collects buttons while the layout is inflated, and onFinishInflate turns them
 * into a per call state priority list of button, sub conditions and child index, then checks that
 * list. After attachment, conversation changes, call state updates, filter changes and sub
 * condition changes all lead into adjustActiveButton, which picks the first entry whose conditions
 * are met. It then switches the displayed child and moves sub condition watching to the new
 * state's list. Listener registration happens in onAttachedToWindow and is undone in
 * onDetachedFromWindow.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ViewAnimator;

import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.Exceptions;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.Triple;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionButtonGroup extends ViewAnimator implements CallManager.CallStateListener, ConversationManager.ActivateConversationChangeListener, ActionButtonSubConditions.SubConditionChangeCallback, ConversationManager.ConversationFilterChangedCallback {
    private static final String LOG_TAG = "ActionButtonGroup";

    /**
     * Collects ActionButtons between the constructor and onFinishInflate of the group it was
     * created for; the list is read directly by the enclosing class.
     */
    public static class ActionButtonGroupLoader {

        private List<ActionButton> actionButtonsToLoad = new LinkedList<ActionButton>();

        private ActionButtonGroup actionButtonGroupInUse;


        public ActionButtonGroupLoader(ActionButtonGroup actionButtonGroupInUse) {
            this.actionButtonGroupInUse = actionButtonGroupInUse;
        }

        public void addActionButton(ActionButton actionButton){
            actionButtonsToLoad.add(actionButton);
        }

        public ActionButtonGroup getActionButtonGroupInUse() {
            return actionButtonGroupInUse;
        }
    }
    /**
     * Non-null only while a group is between its constructor and onFinishInflate, so at most one
     * group can be loading at a time.
     */
    public static ActionButtonGroupLoader actionButtonGroupLoader;


    /**
     * Keyed by call state; list order is registration order and sets priority, since the first
     * entry whose conditions are met wins. The Integer is the index of the group's direct child
     * holding the button. The map is made unmodifiable at the end of onFinishInflate.
     */
    private Map<CallDataProvider.CallState, LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>>> actionButtonMapping = new HashMap<CallDataProvider.CallState, LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>>>();

    /**
     * Call state and entry currently shown; both are null before the first selection and after
     * detaching.
     */
    private CallDataProvider.CallState activeCallState = null;
    private Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> activeActionButtonData = null;

    private Drawable actionButtonBackgroundDrawable;
    private Drawable actionButtonSelectedBackgroundDrawable;

    public ActionButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Both textures are required styled attributes; inflation fails with a RuntimeException if
        // either is missing.
        TypedArray a = context.obtainStyledAttributes(attrs ,R.styleable.ActionButtonGroup);
        actionButtonBackgroundDrawable = a.getDrawable(R.styleable.ActionButtonGroup_background_texture);
        actionButtonSelectedBackgroundDrawable = a.getDrawable(R.styleable.ActionButtonGroup_background_texture_selected);
        a.recycle();
        if(actionButtonBackgroundDrawable == null) {
            throw new RuntimeException();
        }
        if(actionButtonSelectedBackgroundDrawable == null){
            throw new RuntimeException();
        }

        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();

        // Sets the default short fades only in HIGH_PERFORMANCE mode; any other mode switches
        // animations off.
        handleActionButtonAnimation(performanceMode);

        // If the loader is still set, another group has not yet finished inflating, which means
        // this group is nested inside it.
        if(actionButtonGroupLoader != null) {
            throw new Exceptions.StartupException("ActionButtonGroup is not allowed to get placed inside another ActionButtonGroup!");
        }

        actionButtonGroupLoader = new ActionButtonGroupLoader(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Guards against a loader that was replaced or cleared between this group's constructor
        // and this callback.
        if(actionButtonGroupLoader.getActionButtonGroupInUse() != this) {
            throw new Exceptions.StartupException("Invalid setup of ActionButtonGroups");
        }

        //Retrieve mapping for child indices
        for (ActionButton actionButton : actionButtonGroupLoader.actionButtonsToLoad) {
            // One button can land in several call state lists, each time with the same sub
            // condition collection and child index.
            addActionButton(actionButton, actionButton.getCallStatesWhenButtonIsInUse(), actionButton.getSubConditionsLimitingActionButtonUse());
        }
        // Clearing the loader lets the next group be constructed without tripping the nesting
        // check.
        actionButtonGroupLoader = null;

        //Assert whether all CallStates have been defined
        final Set<CallDataProvider.CallState> definedCallStates = new HashSet<CallDataProvider.CallState>();
        for (CallDataProvider.CallState callState : CallDataProvider.CallState.values()) {
            definedCallStates.add(callState);
        }
        for (CallDataProvider.CallState callState : actionButtonMapping.keySet()) {
            definedCallStates.remove(callState);
        }
        if(!definedCallStates.isEmpty()){
            throw new Exceptions.StartupException("Not all possible CallStates were specified!");
        }

        //Assert whether for every CallState the last button defined has an empty SubConditionCollection
        for (Map.Entry<CallDataProvider.CallState, LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>>> entry : actionButtonMapping.entrySet()) {
            final CallDataProvider.CallState callState = entry.getKey();
            final LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>> mappings = entry.getValue();

            // The last entry of every list must define zero sub conditions. The message names the
            // call state and, if the group has an id, its resource entry name.
            if(mappings.getLast().second.getSubConditionCount() > 0) {
                final Context applicationContext = ApplicationBase.getContext();
                final String actionButtonGroupName;
                // -1 is View.NO_ID, so a group without an id adds nothing to the message.
                if(getId() == -1)  {
                    actionButtonGroupName = "";
                } else {
                    actionButtonGroupName = " - " + applicationContext.getResources().getResourceEntryName(getId());
                }

                throw new Exceptions.StartupException("For every call state there has to be an action button that does not define sub conditions! %s", callState.toString() + actionButtonGroupName);
            }
        }
        actionButtonMapping = Collections.unmodifiableMap(actionButtonMapping);
    }

    private void addActionButton(ActionButton button, Set<CallDataProvider.CallState> filterSettings, ActionButtonSubConditions.SubConditionCollection subConditionCollection) {
        // The child index is found once per button and shared by all of its call state entries.
        int childId = retrieveChildIdOfActionButton(button);
        for (CallDataProvider.CallState callState : filterSettings) {
            LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>> mappingForCallState = actionButtonMapping.get(callState);
            if(mappingForCallState == null){
                mappingForCallState = new LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>>();
                actionButtonMapping.put(callState, mappingForCallState);
            }
            mappingForCallState.add(new Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>(button, subConditionCollection, childId));
        }
    }

    /**
     * Climbs from the button until the next parent is this group, so currentView ends as the
     * group's direct child that contains the button. For example, a button inside a LinearLayout
     * that is child 2 of the group gives 2.
     */
    private int retrieveChildIdOfActionButton(ActionButton button) {
        //Find child index in ViewAnimator -> ChildId
        ViewParent currentView = button;
        ViewParent parent = button.getParent();
        while(parent != null && parent != this) {
            currentView = parent;
            parent = parent.getParent();
        }

        // Reaching the root without meeting this group means the button lies outside it.
        if(parent == null){
            final Context applicationContext = GlobalClassAccess.getMainActivity().getDisplayContext();
            throw new Exceptions.StartupException("The ActionButton (%s) is not in the view hierarchy of the ActionButtonGroup (%s)", applicationContext.getResources().getResourceEntryName(button.getId()), applicationContext.getResources().getResourceEntryName(this.getId()));
        }

        int childId = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view == currentView) {
                childId = i;
                break;
            }
        }
        if(childId == -1) {
            throw new Exceptions.StartupException("ActionButton childId not found");
        }

        return childId;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        final ConversationData activeConversationData = conversationManager.getActiveConversation();
        // A null old conversation is allowed here; the call only selects the initial button and
        // registers the call state listener.
        handleActiveConversationChanged(null, activeConversationData); //just trigger adjustActiveButton() action
        conversationManager.addActiveConversationChangedListener(this);
        conversationManager.addGeneralConversationFilterChangedCallback(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Deactivates the shown button and stops sub condition watching before clearing state, so
        // a later attach starts from nothing.
        handleActionButtonBecomesInactive(activeCallState, activeActionButtonData);
        activeCallState = null;
        activeActionButtonData = null;

        super.onDetachedFromWindow();
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
    }

    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType changeType) {
        // Updates with invalid call data are ignored and the shown button stays as it is.
        if(callData.isValid()) {
            adjustActiveButton(callData.getCurrentCallState());
        }
    }

    @Override
    public void handleActiveConversationChanged(ConversationData oldActiveConversationData, ConversationData newActiveConversationData) {
        //Register for CallState updates of new active conversation
        GlobalClassAccess.getCallManager().removeCallStateListener(this);

        if(newActiveConversationData != null) {
            adjustActiveButton(newActiveConversationData.getCallData(0).getCurrentCallState());
            GlobalClassAccess.getCallManager().addCallStateListener(newActiveConversationData.getCallData(0).getCallId(), this);
        } else {
            // With no active conversation the group falls back to the IDLE buttons.
            adjustActiveButton(CallDataProvider.CallState.IDLE);
        }
    }

    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter) {
        //Update to CallState of new active conversation
        ManagedLog.d(LOG_TAG, "conversation got filtered(%s, %s) adjusting active button (%s)", conversationData.getConversationName(), String.valueOf(activeFilter), getName());

        final ConversationData activeConversationData = GlobalClassAccess.getConversationManager().getActiveConversation();
        // Unlike the other handlers there is no IDLE fallback; without an active conversation
        // nothing changes.
        if(activeConversationData != null) {
            adjustActiveButton(activeConversationData.getCallData(0).getCurrentCallState());
        }
    }

    private void adjustActiveButton(CallDataProvider.CallState newCallState) {
        ManagedLog.d(LOG_TAG, "adjustActiveButton(%s) %s", newCallState, getName());

        // The validation in onFinishInflate gives every call state a list, so this lookup finds
        // one for any value.
        final LinkedList<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>> actionButtons = actionButtonMapping.get(newCallState);
        Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> actionButtonDataToUse = null;
        for (Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> actionButtonData : actionButtons) {
            ManagedLog.d(LOG_TAG, "Checking ActionButton %s", actionButtonData.first.getButtonType().toString());
            if(actionButtonData.second.areConditionsMet()) {
                ManagedLog.d(LOG_TAG, "conditions are met");
                actionButtonDataToUse = actionButtonData;
                break;
            }
        }

        // If no entry qualifies, an error is reported and the current button, state and watchers
        // stay unchanged.
        if(actionButtonDataToUse == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "No matching action button found");
        } else {
            // Entries are compared by reference. A button mapped to two states has two distinct
            // entries, so moving from one of those states to the other still deactivates and
            // reactivates it and moves the watchers to the new list.
            if(activeActionButtonData != actionButtonDataToUse){
                // Old watchers are stopped before new ones start, so callbacks come only for the
                // current state's list.
                handleActionButtonBecomesInactive(activeCallState, activeActionButtonData);

                this.activeCallState = newCallState;
                this.activeActionButtonData = actionButtonDataToUse;

                //Make ActionButton the currently visible one
                handleActionButtonBecomesActive(activeCallState, activeActionButtonData);

                //Trigger recalculation of ActionButton TextSize by TextSizeManager
                TextSizeManager.calculateIfNecessary();
            }
        }
    }

    /**
     * The parameters shadow the fields of the same name; callers pass the field values.
     */
    private void handleActionButtonBecomesActive(CallDataProvider.CallState activeCallState, Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> activeActionButtonData) {
        if(activeActionButtonData != null) {

            int newChildIndex = activeActionButtonData.third;
            int oldChildIndex = getDisplayedChild();
            // Re-selecting the child already on display is skipped, but the button is still told
            // it became active.
            if(oldChildIndex != newChildIndex) {

                CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
                SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();

                if(performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
                    // Moving to a lower index keeps the new child still while the old fades out.
                    // For example, going from child 3 to child 1 uses stay_long in and
                    // fade_out_long out. Moving higher fades the new child in over a still old
                    // one.
                    if(getDisplayedChild() > newChildIndex) {
                        setInAnimation(getContext(), R.anim.stay_long);
                        setOutAnimation(getContext(), R.anim.fade_out_long);

                    }
                    else{
                        setInAnimation(getContext(), R.anim.fade_in_long);
                        setOutAnimation(getContext(), R.anim.stay_long);
                    }
                }
                //Select ActionButton as active ActionButton
                setDisplayedChild(newChildIndex);
            }

            //Activate ActionButton
            activeActionButtonData.first.onBecomesActive();
        }

        //Register for updates to reevaluate SubConditions
        final List<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>> children = actionButtonMapping.get(activeCallState);
        for (Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> child : children) {
            child.second.startSubConditionWatching(this);
        }
    }

    /**
     * Reverses the steps in handleActionButtonBecomesActive. Either argument may be null, as on
     * the first selection, and null arguments are skipped.
     */
    private void handleActionButtonBecomesInactive(CallDataProvider.CallState activeCallState, Triple<ActionButton,ActionButtonSubConditions.SubConditionCollection,Integer> activeActionButtonData) {
        if(activeActionButtonData != null) {
            activeActionButtonData.first.onBecomesInactive();
        }

        if(activeCallState != null) {
            final List<Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer>> children = actionButtonMapping.get(activeCallState);
            for (Triple<ActionButton, ActionButtonSubConditions.SubConditionCollection, Integer> child : children) {
                child.second.stopSubConditionWatching();
            }
        }
    }

    /**
     * Outside HIGH_PERFORMANCE the view switches children instantly with no animation.
     */
    private void handleActionButtonAnimation(SipTypes.PerformanceMode performanceMode) {
        if(performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
            setOutAnimation(getContext(), android.R.anim.fade_out);
            setInAnimation(getContext(), android.R.anim.fade_in);
        } else {
            setOutAnimation(null);
            setInAnimation(null);
        }
    }

    public  Drawable getActionButtonBackgroundDrawable() {
        return actionButtonBackgroundDrawable;
    }

    public Drawable getActionButtonSelectedBackgroundDrawable() {
        return actionButtonSelectedBackgroundDrawable;
    }

    @Override
    public void onSubConditionChanged() {
        //Update ActionButton which represents currently active CallState
        final ConversationData activeConversationData = GlobalClassAccess.getConversationManager().getActiveConversation();
        if(activeConversationData != null) {
            adjustActiveButton(activeConversationData.getCallData(0).getCurrentCallState());
        } else {
            adjustActiveButton(CallDataProvider.CallState.IDLE);
        }

        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();

        // Restores the default animations after selection, replacing any long directional
        // animations set during a switch.
        handleActionButtonAnimation(performanceMode);
    }

    /**
     * Resource name used only in log messages; empty when the group has no id.
     */
    private String getName() {
        if(getId() == View.NO_ID) {
            return "";
        }
        return ApplicationBase.getContext().getResources().getResourceName(getId());
    }
}
