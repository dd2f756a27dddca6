/*
 * Decides whether an action button's sub conditions currently hold, and reports when any of them
 * may have changed. BasicSubCondition.getCondition turns a condition name into a typed sub
 * condition by trying each category's enum in turn. SubConditionCollection.addSubConditions puts
 * each one into a per-category set, and areConditionsMet requires every set to pass. Each set
 * checks live state: the current profile's park slots, the dial view's text, the conversation
 * manager, or the ringtone. Each set also gets the caller's SubConditionChangeCallback, registers
 * listeners and calls it back when relevant state changes. Static maps keyed by that callback let
 * only one dial-input set and one conversation set per callback register listeners, and all
 * conditions must be added before watching starts.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * helper class for ActionButton to handle different sub conditions
 * (e.g. input in dial input)
 */
public class ActionButtonSubConditions
{
    /**
     * Tag for the outer classes' warnings; the dial-input and conversation sets declare their own
     * LOG_TAG that hides this one inside them.
     */
    private static final String LOG_TAG = "ActionButtonSubConditions";

    /**
     * available main sub condition types
     */
    public static enum SubConditionType
    {
        /**
         * Constant names in these enums are also the strings accepted by getCondition through
         * valueOf, so renaming a constant changes which configuration strings are recognised.
         */
        STATIC,
        DIAL_INPUT,
        CONVERSATION_STATE,
        PARK_STATE,
        SOUND
    }

    /**
     * available static sub conditions
     */
    public static enum SubConditionStaticType
    {
        /**
         * Met only when the current profile's PARK_SLOT_COUNT is above zero; see
         * StaticSubConditionSet.areConditionsMet.
         */
        HAS_PARK_SLOTS
    }

    /**
     * available dial input sub conditions
     */
    public static enum SubConditionDialInputType
    {
        /**
         * NO_INPUT and INPUT compare the dial view's number against the empty string;
         * CAN_MAKE_CALL asks the call manager. Putting NO_INPUT and INPUT in the same set can
         * never be met.
         */
        NO_INPUT,
        INPUT,
        CAN_MAKE_CALL
    }

    /**
     * available conversation state sub conditions
     */
    public static enum SubConditionConversationStateType
    {
        /**
         * The ONE_BACKGROUND_ values test the single conversation that is not the active one; the
         * ACTIVE_ values test the active conversation's first call; the count values use the
         * unfiltered conversation count.
         */
        NO_CONVERSATION,
        SINGLE_CONVERSATION,
        MULTIPLE_CONVERSATIONS,
        ONE_BACKGROUND_CONVERSATION_TALKING,
        ONE_BACKGROUND_CONVERSATION_DIALING,
        ONE_BACKGROUND_CONVERSATION_RINGING,
        ONE_BACKGROUND_CONVERSATION_ON_HOLD,
        ONE_BACKGROUND_CONVERSATION_ON_LOCAL_HOLD,
        ONE_BACKGROUND_CONVERSATION_ON_REMOTE_HOLD,
        ACTIVE_CONVERSATION_ON_LOCAL_HOLD,
        ACTIVE_CONVERSATION_NOT_ON_REMOTE_HOLD
    }

    /**
     * available sound sub conditions
     */
    public static enum SubConditionSoundType
    {
        /**
         * Met while the service connector reports that no ringtone is playing.
         */
        SILENT_RINGTONE
    }

    /**
     * callback for sub condition set/collection if a sub condition has changed
     */
    public static interface SubConditionChangeCallback
    {
        /**
         * Carries no data, so whoever receives it has to run areConditionsMet again to learn the
         * new state.
         */
        public void onSubConditionChanged();
    }

    /**
     * single sub condition of a specific sub condition type
     */
    public static abstract class BasicSubCondition<T extends Enum<T>>
    {
        /**
         * Enum constant of this sub condition's category.
         */
        private T condition;
        /**
         * Category tag that SubConditionCollection switches on before casting to the matching
         * subclass; each concrete subclass passes its own fixed value.
         */
        private SubConditionType subConditionType;

        /**
         * constructor
         */
        public BasicSubCondition(T condition, SubConditionType subConditionType)
        {
            this.condition = condition;
            this.subConditionType = subConditionType;
        }

        public T getCondition()
        {
            return this.condition;
        }

        public SubConditionType getSubConditionType()
        {
            return this.subConditionType;
        }

        /**
         * parse a sub condition string into the matching sub condition
         * 
         * @param conditionString
         *            name of the sub condition
         * @return the sub condition, or null if the string matches no type
         */
        public static BasicSubCondition<?> getCondition(String conditionString)
        {
            // Categories are tried in a fixed order (static, dial input, conversation state,
            // sound), and the first enum whose valueOf accepts the string wins. The match is exact
            // and case-sensitive: "INPUT" gives a DialInputSubCondition, "HAS_PARK_SLOTS" a
            // StaticSubCondition, while "input" matches nothing. A null string throws
            // NullPointerException from valueOf, because isOfConditionType catches only
            // IllegalArgumentException.
            if(StaticSubCondition.isOfConditionType(conditionString))
            {
                return StaticSubCondition.getCondition(conditionString);
            }
            else if(DialInputSubCondition.isOfConditionType(conditionString))
            {
                return DialInputSubCondition.getCondition(conditionString);
            }
            else if(ConversationStateSubCondition.isOfConditionType(conditionString))
            {
                return ConversationStateSubCondition.getCondition(conditionString);
            }
            else if(SoundSubCondition.isOfConditionType(conditionString))
            {
                return SoundSubCondition.getCondition(conditionString);
            }

            // Reached when no category accepts the string, for example a misspelled or lowercase
            // name, or an empty string.
            return null;
        }
    }

    public static class StaticSubCondition extends BasicSubCondition<SubConditionStaticType>
    {
        /**
         * constructor
         */
        public StaticSubCondition(SubConditionStaticType condition)
        {
            super(condition, SubConditionType.STATIC);
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name; catching it turns the
         * parse attempt into a yes/no test.
         */
        public static boolean isOfConditionType(String value)
        {
            try
            {
                SubConditionStaticType.valueOf(value);
                return true;
            }
            catch(IllegalArgumentException e)
            {
                return false;
            }
        }

        /**
         * Precondition is that isOfConditionType(value) returned true; otherwise valueOf throws
         * IllegalArgumentException to the caller.
         */
        public static StaticSubCondition getCondition(String value)
        {
            SubConditionStaticType condition = SubConditionStaticType.valueOf(value);
            return new StaticSubCondition(condition);
        }
    }

    public static class DialInputSubCondition extends BasicSubCondition<SubConditionDialInputType>
    {
        /**
         * constructor
         */
        public DialInputSubCondition(SubConditionDialInputType condition)
        {
            super(condition, SubConditionType.DIAL_INPUT);
        }

        /**
         * Same probe-by-valueOf test as the static category, against the dial input constants.
         */
        public static boolean isOfConditionType(String value)
        {
            try
            {
                SubConditionDialInputType.valueOf(value);
                return true;
            }
            catch(IllegalArgumentException e)
            {
                return false;
            }
        }

        /**
         * Throws IllegalArgumentException for names that are not dial input constants, so check
         * isOfConditionType first.
         */
        public static DialInputSubCondition getCondition(String value)
        {
            SubConditionDialInputType condition = SubConditionDialInputType.valueOf(value);
            return new DialInputSubCondition(condition);
        }
    }

    public static class ConversationStateSubCondition extends BasicSubCondition<SubConditionConversationStateType>
    {
        /**
         * constructor
         */
        public ConversationStateSubCondition(SubConditionConversationStateType condition)
        {
            super(condition, SubConditionType.CONVERSATION_STATE);
        }

        /**
         * Probes the conversation state enum; an unknown name yields false rather than an
         * exception.
         */
        public static boolean isOfConditionType(String value)
        {
            try
            {
                SubConditionConversationStateType.valueOf(value);
                return true;
            }
            catch(IllegalArgumentException e)
            {
                return false;
            }
        }

        /**
         * Precondition is a name already accepted by isOfConditionType; anything else throws from
         * valueOf.
         */
        public static ConversationStateSubCondition getCondition(String value)
        {
            SubConditionConversationStateType condition = SubConditionConversationStateType.valueOf(value);
            return new ConversationStateSubCondition(condition);
        }
    }

    public static class SoundSubCondition extends BasicSubCondition<SubConditionSoundType>
    {
        /**
         * constructor
         */
        public SoundSubCondition(SubConditionSoundType condition)
        {
            super(condition, SubConditionType.SOUND);
        }

        /**
         * Probes the sound enum the same way as the other categories.
         */
        public static boolean isOfConditionType(String value)
        {
            try
            {
                SubConditionSoundType.valueOf(value);
                return true;
            }
            catch(IllegalArgumentException e)
            {
                return false;
            }
        }

        /**
         * Throws IllegalArgumentException unless value names a SubConditionSoundType constant.
         */
        public static SoundSubCondition getCondition(String value)
        {
            SubConditionSoundType condition = SubConditionSoundType.valueOf(value);
            return new SoundSubCondition(condition);
        }
    }

    /**
     * sub condition collection, containing different sub condition sets
     */
    public static class SubConditionCollection
    {
        // sub condition sets by sub condition type
        private Map<SubConditionType, BasicSubConditionSet<?>> subConditions;

        /**
         * constructor
         */
        public SubConditionCollection()
        {
            // Holds at most one set per SubConditionType, created lazily by addSubConditions.
            subConditions = new HashMap<SubConditionType, BasicSubConditionSet<?>>();
        }

        /**
         * add a list of sub conditions which should be matched together
         * 
         * @param subConditions
         *            list of sub conditions which must be fulfilled
         */
        public void addSubConditions(Set<BasicSubCondition<?>> subConditions)
        {
            // Repeated calls merge into the same per-category sets, so every condition ever added
            // is ANDed together. Because each set is a HashSet, duplicates collapse: adding
            // {INPUT, NO_CONVERSATION} and later {INPUT} leaves two sets holding one entry each,
            // and getSubConditionCount returns 2.
            for(BasicSubCondition<?> subCondition : subConditions)
            {
                // The casts in each case depend on the subclass having passed the matching type to
                // its constructor; a subclass that reports a different type would fail with
                // ClassCastException. Types with no case below are ignored.
                switch(subCondition.getSubConditionType())
                {
                    case STATIC:
                    {
                        StaticSubConditionSet subConditionSet = (StaticSubConditionSet)this.subConditions
                                .get(subCondition.getSubConditionType());
                        StaticSubCondition specificSubCondition = (StaticSubCondition)subCondition;

                        // no subConditionSet available, yet
                        if(subConditionSet == null)
                        {
                            // Sets created here after startSubConditionWatching has run are never
                            // started, because watching only walks the sets that exist at that
                            // moment, so add all conditions before starting.
                            subConditionSet = new StaticSubConditionSet();
                            this.subConditions.put(subCondition.getSubConditionType(), subConditionSet);
                        }

                        subConditionSet.addSubCondition(specificSubCondition.getCondition());
                    }
                        break;

                    case DIAL_INPUT:
                    {
                        DialInputSubConditionSet dialInputSubConditionSet = (DialInputSubConditionSet)this.subConditions
                                .get(subCondition.getSubConditionType());
                        DialInputSubCondition dialInputSubCondition = (DialInputSubCondition)subCondition;

                        // no subConditionSet available, yet
                        if(dialInputSubConditionSet == null)
                        {
                            // Same lazy creation as the static case, keyed by DIAL_INPUT.
                            dialInputSubConditionSet = new DialInputSubConditionSet();
                            this.subConditions.put(subCondition.getSubConditionType(), dialInputSubConditionSet);
                        }

                        dialInputSubConditionSet.addSubCondition(dialInputSubCondition.getCondition());
                    }
                        break;

                    case CONVERSATION_STATE:
                    {
                        ConversationStateSubConditionSet backgroundConversationSubConditionSet = (ConversationStateSubConditionSet)this.subConditions
                                .get(subCondition.getSubConditionType());
                        ConversationStateSubCondition backgroundConversationSubCondition = (ConversationStateSubCondition)subCondition;

                        // no subConditionSet available, yet
                        if(backgroundConversationSubConditionSet == null)
                        {
                            // Created on first use and stored under CONVERSATION_STATE, so later
                            // calls reuse this set.
                            backgroundConversationSubConditionSet = new ConversationStateSubConditionSet();
                            this.subConditions.put(subCondition.getSubConditionType(),
                                    backgroundConversationSubConditionSet);
                        }

                        backgroundConversationSubConditionSet.addSubCondition(backgroundConversationSubCondition
                                .getCondition());
                    }
                        break;

                    case SOUND:
                    {
                        SoundSubConditionSet backgroundSoundSubConditionSet = (SoundSubConditionSet)this.subConditions
                                .get(subCondition.getSubConditionType());
                        SoundSubCondition backgroundSoundSubCondition = (SoundSubCondition)subCondition;

                        // no subConditionSet available, yet
                        if(backgroundSoundSubConditionSet == null)
                        {
                            // Created on first use and stored under SOUND; its constructor already
                            // prepares the broadcast receiver that watching will register.
                            backgroundSoundSubConditionSet = new SoundSubConditionSet();
                            this.subConditions.put(subCondition.getSubConditionType(),
                                    backgroundSoundSubConditionSet);
                        }

                        backgroundSoundSubConditionSet.addSubCondition(backgroundSoundSubCondition.getCondition());
                    }
                        break;
                }
            }
        }

        /**
         * are all sub condition sets currently fulfilled?
         * 
         * @return true if conditions are fulfilled, otherwise false
         */
        public boolean areConditionsMet()
        {
            // Returns on the first failing set. With no sets at all the loop does not run and the
            // result is true. HashMap iteration order is unspecified, so which set is checked
            // first, and so which log lines appear, is not fixed.
            for(BasicSubConditionSet<?> subConditionSet : this.subConditions.values())
            {
                if(!subConditionSet.areConditionsMet())
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * get the number of sub conditions which are needed to be fulfilled
         * before the action button is shown
         * 
         * @return total number of sub conditions which needs to be fullfilled
         */
        public int getSubConditionCount()
        {
            // Sums the distinct conditions per set; for example a dial set holding {INPUT,
            // CAN_MAKE_CALL} plus a sound set holding {SILENT_RINGTONE} gives 3.
            int count = 0;
            for(BasicSubConditionSet<?> subConditionSet : this.subConditions.values())
            {
                count += subConditionSet.getSubConditionCount();
            }

            return count;
        }

        /**
         * start watching for all sub conditions to be notified if they are
         * changed (e.g. dial input added or removed)
         * 
         * @param subConditionChangeCallback
         *            callback which is called if a sub condition has changed
         */
        public void startSubConditionWatching(SubConditionChangeCallback subConditionChangeCallback)
        {
            // Every set gets the same callback object. The dial-input and conversation sets use it
            // as the key into their static maps, so the same callback must later be current when
            // stopping.
            for(BasicSubConditionSet<?> subConditionSet : this.subConditions.values())
            {
                subConditionSet.startSubConditionWatching(subConditionChangeCallback);
            }
        }

        /**
         * stop any change watching for all sub conditions
         */
        public void stopSubConditionWatching()
        {
            // Each set unregisters what it registered in its start step. The sound set unregisters
            // unconditionally, so stopping a collection that was never started fails there.
            for(BasicSubConditionSet<?> subConditionSet : this.subConditions.values())
            {
                subConditionSet.stopSubConditionWatching();
            }
        }
    }

    /**
     * Holds the enum values of one category and the callback used to report changes. It implements
     * the callback itself only so getSubConditionChangeCallback has a fallback when none is
     * registered.
     */
    public static abstract class BasicSubConditionSet<T extends Enum<T>>
            implements ActionButtonSubConditions.SubConditionChangeCallback
    {
        // sub conditions of this set which must be fulfilled
        protected Set<T> subConditionsToFulfill;

        // subconditionchange callback
        private SubConditionChangeCallback subConditionChangeCallback;

        /**
         * constructor
         */
        public BasicSubConditionSet()
        {
            // The callback stays null until startSubConditionWatching, so listeners firing before
            // that reach the dummy callback.
            this.subConditionsToFulfill = new HashSet<T>();
            this.subConditionChangeCallback = null;
        }

        /**
         * add one specific sub condition which needs to be fulfilled
         * 
         * @param subCondition
         *            sub condition which needs to be fulfilled
         */
        public void addSubCondition(T subCondition)
        {
            // HashSet semantics: adding a condition that is already present has no effect and does
            // not raise the count.
            this.subConditionsToFulfill.add(subCondition);
        }

        /**
         * are all sub conditions from this set currently fulfilled
         * 
         * @return true if conditions are fulfilled, otherwise false
         */
        public abstract boolean areConditionsMet();

        /**
         * get the number of sub conditions which are needed to be fulfilled
         * before the action button is shown
         * 
         * @return total number of sub conditions which needs to be fullfilled
         */
        public int getSubConditionCount()
        {
            return this.subConditionsToFulfill.size();
        }

        /**
         * start watching for all sub conditions to be notified if they are
         * changed (e.g. dial input added or removed)
         * 
         * @param subConditionChangeCallback
         *            callback which is called if a sub condition has changed
         */
        public void startSubConditionWatching(SubConditionChangeCallback subConditionChangeCallback)
        {
            // Stored before onStartSubConditionWatching runs, because subclasses key their static
            // maps by getSubConditionChangeCallback(); swapping the two lines would key the entry
            // by the set itself.
            this.subConditionChangeCallback = subConditionChangeCallback;
            onStartSubConditionWatching();
        }

        /**
         * stop any change watching for all sub conditions
         */
        public void stopSubConditionWatching()
        {
            // The hook runs before the callback is cleared so subclasses can still find their map
            // entry under the same key; clearing first would make the lookup use the set itself
            // and miss the entry.
            onStopSubConditionWatching();
            this.subConditionChangeCallback = null;
        }

        @Override
        public void onSubConditionChanged()
        {
            // Fallback target when no callback is registered; it only logs a warning and triggers
            // nothing.
            ManagedLog.w(LOG_TAG, "onSubConditionChanged() This is just a DUMMY callback!");
        }

        protected SubConditionChangeCallback getSubConditionChangeCallback()
        {
            // Returns the registered callback, or this set when none is stored, so a listener that
            // fires after stopping logs a warning instead of throwing NullPointerException.
            SubConditionChangeCallback subConditionChangeCallback = this;

            if(this.subConditionChangeCallback == null)
            {
                ManagedLog.w(LOG_TAG, "subConditionChangeCallback is null, returning dummy callback");
            }
            else
            {
                // this is the normal case, embedding class has registered
                // subConditionChangeCallback
                subConditionChangeCallback = this.subConditionChangeCallback;
            }

            return subConditionChangeCallback;
        }

        protected abstract void onStartSubConditionWatching();

        protected abstract void onStopSubConditionWatching();
    }

    public static class StaticSubConditionSet extends BasicSubConditionSet<SubConditionStaticType>
    {
        /**
         * constructor
         */
        public StaticSubConditionSet()
        {
            super();
        }

        @Override
        public boolean areConditionsMet()
        {
            // Starts at true, so an empty set is met.
            boolean result = true;

            for(SubConditionStaticType conditionType : this.subConditionsToFulfill)
            {
                switch(conditionType)
                {
                    case HAS_PARK_SLOTS:
                    {
                        try
                        {
                            int parkSlotCount = 0;
                            try
                            {
                                // A missing current profile leaves parkSlotCount at 0, which the
                                // check below treats as not met.
                                parkSlotCount = ApplicationBase.getSettingsAccessor().readCurrentProfileIntValue(
                                        SettingPaths.ProfileSettingPath.PARK_SLOT_COUNT);
                            }
                            catch(SettingsAccessor.NoCurrentProfileException e)
                            {
                                // no current profile, treated as no park slots
                            }

                            // Zero or negative slot counts fail; for example a profile value of 0
                            // makes HAS_PARK_SLOTS false, and 2 leaves the result unchanged.
                            if(parkSlotCount <= 0)
                            {
                                result &= false;
                            }
                        }
                        catch(Exceptions.SettingBaseException e)
                        {
                            // Any other settings error is logged as a warning and treated as not
                            // met instead of being thrown to the button.
                            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                            result = false;
                        }
                    }
                        break;
                }
            }

            return result;
        }

        /**
         * Nothing is registered, so a changed park slot setting is only seen when areConditionsMet
         * is called again for another reason.
         */
        @Override
        public void onStartSubConditionWatching()
        {
            // static conditions can't be changed
        }

        @Override
        public void onStopSubConditionWatching()
        {
            // static conditions can't be changed
        }
    }

    public static class DialInputSubConditionSet extends BasicSubConditionSet<SubConditionDialInputType> implements
            TextWatcher
    {
        /**
         * Shadows the outer LOG_TAG so dial-input log lines carry their own tag.
         */
        private static final String LOG_TAG = "DialInputSubConditionSet";

        // map of all dial input controlling subconditionsets to make
        // singleton-like check for the dial view in stopwatching phase
        private static Map<SubConditionChangeCallback, DialInputSubConditionSet> controllingDialInputSubConditionSet = new HashMap<SubConditionChangeCallback, DialInputSubConditionSet>();

        /**
         * Last seen emptiness of the dial input, used by afterTextChanged to notify only when the
         * input switches between empty and non-empty.
         */
        private boolean conditionWatchingDialInputIsEmpty;

        /**
         * constructor
         */
        public DialInputSubConditionSet()
        {
            super();

            // Starts as empty; onStartSubConditionWatching refreshes it from the dial view.
            this.conditionWatchingDialInputIsEmpty = true;
        }

        @Override
        public boolean areConditionsMet()
        {
            boolean result = true;

            // Without a valid dial view the set fails whatever it holds, even NO_INPUT or an empty
            // condition set.
            if(!UserInterface.getDialView().isValid())
            {
                // no dial view available
                result = false;
            }
            else
            {
                // fetch current dial number
                String dialNumber = UserInterface.getDialView().getRealDialView().getDialNumber();

                // Each condition is ANDed into the result; for example, with dial number "123",
                // {INPUT, CAN_MAKE_CALL} is met only if canMakeCall() also returns true.
                for(SubConditionDialInputType dialInputConditionType : this.subConditionsToFulfill)
                {
                    ManagedLog.vTagged(LOG_TAG, "ActionButton", "checking condition: %s",
                            dialInputConditionType);

                    switch(dialInputConditionType)
                    {
                        case INPUT:
                            // TextUtils.isEmpty treats both null and "" as empty, so a null dial
                            // number counts as no input.
                            result &= !TextUtils.isEmpty(dialNumber);
                            break;

                        case NO_INPUT:
                            result &= TextUtils.isEmpty(dialNumber);
                            break;

                        case CAN_MAKE_CALL:
                            // Depends only on the call manager; changes here are not reported by
                            // this set's text watcher.
                            result &= GlobalClassAccess.getCallManager().canMakeCall();
                            break;
                    }

                    // Logs the running result after each condition, so the last line shows the
                    // set's final value.
                    ManagedLog.vTagged(LOG_TAG, "ActionButton", "overall result: %b", result);
                }
            }

            return result;
        }

        @Override
        public void onStartSubConditionWatching()
        {
            // The static map allows one registered watcher per callback: the first dial-input set
            // started with a given callback registers the text watcher, and later sets with the
            // same callback register nothing, since their notifications would reach the same
            // callback anyway.
            if(!controllingDialInputSubConditionSet.containsKey(super.getSubConditionChangeCallback()))
            {
                ManagedLog.d(LOG_TAG, "starting to watch for sub condition changes");

                controllingDialInputSubConditionSet.put(super.getSubConditionChangeCallback(), this);

                // update current dial input condition
                FragmentDial.DialViewInterface dialView = UserInterface.getDialView();
                if(dialView.isValid())
                {
                    // Seeds the stored emptiness from the current text so the first
                    // afterTextChanged compares against the real state rather than the default.
                    this.conditionWatchingDialInputIsEmpty = TextUtils.isEmpty(dialView.getRealDialView()
                            .getDialNumber());
                }
                else
                {
                    this.conditionWatchingDialInputIsEmpty = true;
                }
                // Registration happens whether or not the dial view was valid when checked above.
                dialView.addDialedNumberTextChangeListener(this);
            }
        }

        @Override
        public void onStopSubConditionWatching()
        {
            // Only the set that registered under this callback removes the watcher; other sets
            // sharing the callback find a different instance in the map and do nothing.
            if(this == controllingDialInputSubConditionSet.get(super.getSubConditionChangeCallback()))
            {
                // this subcondition was the last subcondition for this
                // subconditionchangecallback
                controllingDialInputSubConditionSet.remove(super.getSubConditionChangeCallback());

                ManagedLog.d(LOG_TAG, "stopping to watch for sub condition changes");

                // Removes this set as text listener, matching the registration made in
                // onStartSubConditionWatching.
                UserInterface.getDialView().removeDialedNumberTextChangeListener(this);
            }
        }

        /*
         * TextWatcher methods
         */
        /**
         * notify the action button about a change in the dial input
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            // Worked case: "" to "1" notifies, "1" to "12" does not, and "12" to "" notifies
            // again. Only a switch between empty and non-empty can change INPUT or NO_INPUT.
            boolean dialInputIsEmpty = TextUtils.isEmpty(s);

            if(this.conditionWatchingDialInputIsEmpty != dialInputIsEmpty)
            {
                // emptiness state of dialinputfield has changed, store and
                // notify

                this.conditionWatchingDialInputIsEmpty = dialInputIsEmpty;

                // Uses the getter so a change after stopping reaches the dummy callback instead of
                // a null reference.
                super.getSubConditionChangeCallback().onSubConditionChanged();
            }
        }

        /**
         * Left empty because only the final text after an edit matters for the emptiness check.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // not needed
        }
    }

    public static class ConversationStateSubConditionSet extends
            BasicSubConditionSet<SubConditionConversationStateType> implements
            ConversationManager.ActivateConversationChangeListener, ConversationManager.ConversationStateListener,
            CallManager.CallStateListener
    {
        /**
         * Shadows the outer LOG_TAG for this set's log lines.
         */
        private static final String LOG_TAG = "BackgroundConversationSubConditionSet";

        // map of all background symbol controlling subconditionsets to make
        // singleton-like check in stopwatching phase
        private static Map<SubConditionChangeCallback, ConversationStateSubConditionSet> controllingSubConditionSet = new HashMap<SubConditionChangeCallback, ConversationStateSubConditionSet>();

        /**
         * constructor
         */
        public ConversationStateSubConditionSet()
        {
            super();
        }

        @Override
        public boolean areConditionsMet()
        {
            // Starts at true, so with a valid conversation manager an empty set is met.
            boolean result = true;

            GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess
                    .getConversationManager();

            // Every check below needs the UI-side conversation manager; when it is not valid, the
            // set fails outright.
            if(conversationManager.isValid())
            {
                // UI related conversationManager available

                for(SubConditionConversationStateType conversationConditionType : this.subConditionsToFulfill)
                {
                    ManagedLog.vTagged(LOG_TAG, "ActionButton", "checking condition: %s",
                            conversationConditionType);

                    switch(conversationConditionType)
                    {
                        // The six background cases share one lookup of the single conversation
                        // that is not active, then branch on the state of its first call.
                        case ONE_BACKGROUND_CONVERSATION_RINGING:
                        case ONE_BACKGROUND_CONVERSATION_DIALING:
                        case ONE_BACKGROUND_CONVERSATION_TALKING:
                        case ONE_BACKGROUND_CONVERSATION_ON_HOLD:
                        case ONE_BACKGROUND_CONVERSATION_ON_LOCAL_HOLD:
                        case ONE_BACKGROUND_CONVERSATION_ON_REMOTE_HOLD:
                        {
                            ConversationData backgroundConversationData = null;

                            // try to get the background conversation
                            // get current active conversation
                            ConversationData activeConversationData = conversationManager.getActiveConversation();

                            // With no active conversation and exactly one conversation, that one
                            // is taken as the background conversation.
                            if(activeConversationData == null
                                    && conversationManager.getUnfilteredConversationCount() == 1)
                            {
                                // no active one exists
                                // only one background conversation exists
                                // --> this background is a valid background
                                // conversation
                                backgroundConversationData = conversationManager.getUnfilteredConversationDataByIndex(0);
                            }
                            else if(activeConversationData != null
                                    && conversationManager.getUnfilteredConversationCount() == 2)
                            {
                                // normal situation, two conversations exist
                                // still ongoing
                                for(int i = 0; i < 2; i++)
                                {
                                    // With an active conversation and exactly two conversations,
                                    // the one that is not the active object (compared by
                                    // reference) is the background one. If neither is the active
                                    // object, index 0 is picked.
                                    ConversationData conversationData = GlobalClassAccess.getConversationManager()
                                            .getUnfilteredConversationDataByIndex(i);

                                    if(conversationData != activeConversationData)
                                    {
                                        // not the currently active one
                                        // --> this is the background one
                                        backgroundConversationData = conversationData;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // we can have the following scenarios:
                                // 1) more than two (maybe with missing active
                                // id) --> conversation was terminated
                                // --> check if one of the other conversations
                                // is a valid one
                                // --> and see if the state matches for this one
                                // conversation
                                // 2) only one available, but it is still
                                // ongoing
                                // 3) only one available, which is the one which
                                // was active, but also terminated
                                // --> check if this is valid... if yes, do the
                                // conditionsMatch on this

                                boolean singleBackgroundConversationFound = false;
                                // Fallback for every other layout: scan for exactly one valid
                                // conversation other than the active one. For example, with three
                                // conversations where the active A is terminated, B is valid and C
                                // is not, B is chosen; if B and C are both valid, the result is
                                // null. With zero conversations the loop does not run and nothing
                                // is found.
                                for(int i = 0; i < conversationManager.getUnfilteredConversationCount(); i++)
                                {
                                    ConversationData conversationData = GlobalClassAccess.getConversationManager()
                                            .getUnfilteredConversationDataByIndex(i);

                                    if((conversationData != activeConversationData) && conversationData.isValid())
                                    {
                                        if(singleBackgroundConversationFound)
                                        {
                                            // already a valid background
                                            // conversation found
                                            // --> multiple background
                                            // conversations --> not a single
                                            // one
                                            backgroundConversationData = null;
                                            break;
                                        }
                                        else
                                        {
                                            singleBackgroundConversationFound = true;
                                            backgroundConversationData = conversationData;
                                        }
                                    }
                                }
                            }

                            // Validity is checked again here because the first two branches pick a
                            // conversation without testing isValid.
                            if(backgroundConversationData == null || !backgroundConversationData.isValid())
                            {
                                // no background symbol conversation found or
                                // not valid
                                result &= false;
                            }
                            else
                            {
                                // Only the conversation's first call (index 0) decides the
                                // background state.
                                CallDataProvider backgroundCallData = backgroundConversationData.getCallData(0);

                                // sanity checks passed, verify specific
                                // background symbol condition type
                                switch(conversationConditionType)
                                {
                                    case ONE_BACKGROUND_CONVERSATION_RINGING:
                                    {
                                        result &= backgroundCallData.isRinging();

                                    }
                                        break;

                                    case ONE_BACKGROUND_CONVERSATION_DIALING:
                                    {
                                        result &= backgroundCallData.isDialing();
                                    }
                                        break;

                                    case ONE_BACKGROUND_CONVERSATION_TALKING:
                                    {
                                        // Talking excludes any hold, so a talking call on hold
                                        // meets ON_HOLD but not TALKING.
                                        result &= (backgroundCallData.isTalking() && !backgroundCallData.isHold());
                                    }
                                        break;

                                    case ONE_BACKGROUND_CONVERSATION_ON_HOLD:
                                    {
                                        // General hold; the next two cases separate local hold
                                        // from remote hold.
                                        result &= (backgroundCallData.isHold());
                                    }
                                        break;

                                    case ONE_BACKGROUND_CONVERSATION_ON_LOCAL_HOLD:
                                    {
                                        result &= (backgroundCallData.isLocalHold());
                                    }
                                        break;

                                    case ONE_BACKGROUND_CONVERSATION_ON_REMOTE_HOLD:
                                    {
                                        result &= (backgroundCallData.isRemoteHold());
                                    }
                                        break;
                                }
                            }
                        }
                            break;

                        // Tests the active conversation's first call; with no active conversation
                        // the condition fails.
                        case ACTIVE_CONVERSATION_ON_LOCAL_HOLD:
                        {
                            // get current active conversation
                            ConversationData activeConversationData = conversationManager.getActiveConversation();

                            if(activeConversationData == null)
                            {
                                // no active conversation
                                result &= false;
                            }
                            else
                            {
                                CallDataProvider callData = activeConversationData.getCallData(0);

                                switch(conversationConditionType)
                                {
                                    case ACTIVE_CONVERSATION_ON_LOCAL_HOLD:
                                    {
                                        result &= callData.isLocalHold();

                                    }
                                        break;
                                }
                            }
                        }
                            break;

                        // Fails with no active conversation instead of counting as "not on remote
                        // hold".
                        case ACTIVE_CONVERSATION_NOT_ON_REMOTE_HOLD:
                        {
                            // get current active conversation
                            ConversationData activeConversationData = conversationManager.getActiveConversation();

                            if(activeConversationData == null)
                            {
                                // no active conversation
                                result &= false;
                            }
                            else
                            {
                                // Again only the first call of the active conversation is
                                // consulted.
                                CallDataProvider callData = activeConversationData.getCallData(0);

                                switch(conversationConditionType)
                                {
                                    case ACTIVE_CONVERSATION_NOT_ON_REMOTE_HOLD:
                                    {
                                        result &= !callData.isRemoteHold();

                                    }
                                        break;
                                }
                            }
                        }
                            break;

                        case NO_CONVERSATION:
                        {
                            // Uses the unfiltered count, so conversations that are no longer valid
                            // still count. Combining SINGLE_CONVERSATION and
                            // MULTIPLE_CONVERSATIONS can never be met.
                            result &= conversationManager.getUnfilteredConversationCount() == 0;
                        }
                            break;

                        case SINGLE_CONVERSATION:
                        {
                            result &= conversationManager.getUnfilteredConversationCount() == 1;
                        }
                            break;

                        case MULTIPLE_CONVERSATIONS:
                        {
                            result &= conversationManager.getUnfilteredConversationCount() > 1;
                        }
                            break;
                    }

                    // Logs the running result after each condition for tracing button visibility.
                    ManagedLog.vTagged(LOG_TAG, "ActionButton", "overall result: %b", result);
                }
            }
            else
            {
                // no ui related conversationManager available
                result = false;
            }

            return result;
        }

        @Override
        public void onStartSubConditionWatching()
        {
            // One listener registration per callback, following the same static-map rule as the
            // dial-input set, covering active-conversation changes, conversation state changes and
            // call state changes.
            if(!controllingSubConditionSet.containsKey(super.getSubConditionChangeCallback()))
            {
                controllingSubConditionSet.put(super.getSubConditionChangeCallback(), this);

                ManagedLog.d(LOG_TAG, "starting to watch for sub condition changes");

                GlobalClassAccess.getConversationManager().addActiveConversationChangedListener(this);
                GlobalClassAccess.getConversationManager().addConversationStateListener(this);
                GlobalClassAccess.getCallManager().addCallStateListener(this);
            }
        }

        @Override
        public void onStopSubConditionWatching()
        {
            // Only the set that registered under this callback removes the three listeners.
            if(this == controllingSubConditionSet.get(super.getSubConditionChangeCallback()))
            {
                // this subcondition was the last subcondition for this
                // subconditionchangecallback
                controllingSubConditionSet.remove(super.getSubConditionChangeCallback());

                ManagedLog.d(LOG_TAG, "stopping to watch for sub condition changes");

                GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
                GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
                GlobalClassAccess.getCallManager().removeCallStateListener(this);
            }
        }

        @Override
        public void handleCallStateUpdate(int callId, CallDataProvider callData,
                CallManager.CallStateChangeType changeType)
        {
            // Every call state change is reported, unlike the sound set, which reports only
            // incoming calls.
            super.getSubConditionChangeCallback().onSubConditionChanged();
        }

        @Override
        public void handleConversationStateUpdate(int conversationId, ConversationData conversationData,
                ConversationManager.ConversationStateChangeType changeType)
        {
            // Any conversation state update may change counts, validity or hold state, so each one
            // is reported.
            super.getSubConditionChangeCallback().onSubConditionChanged();
        }

        @Override
        public void handleActiveConversationChanged(ConversationData oldActiveConversationData,
                ConversationData newActiveConversationData)
        {
            // A change of active conversation alters which conversation counts as background, so
            // it is reported.
            super.getSubConditionChangeCallback().onSubConditionChanged();
        }
    }

    public static class SoundSubConditionSet extends BasicSubConditionSet<SubConditionSoundType> implements
            CallManager.CallStateListener
    {
        /**
         * Created once in the constructor so the same instance is registered on start and
         * unregistered on stop.
         */
        private BroadcastReceiver receiver;

        /**
         * constructor
         */
        public SoundSubConditionSet()
        {
            super();

            // prepare the receiver for later usage
            receiver = new BroadcastReceiver()
            {
                // The intent's contents are ignored; any ringtone play or stop event just triggers
                // the callback.
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // just notify that the condition changed
                    SoundSubConditionSet.this.getSubConditionChangeCallback().onSubConditionChanged();
                }
            };
        }

        @Override
        public boolean areConditionsMet()
        {
            // Starts at false, unlike the other sets, so an empty sound set is never met.
            boolean result = false;

            for(SubConditionSoundType conditionType : this.subConditionsToFulfill)
            {
                switch(conditionType)
                {
                    case SILENT_RINGTONE:
                    {
                        // fulfilled if the ringtone is not playing
                        if(!GlobalClassAccess.getServiceConnector().isPlayingRingtone())
                        {
                            // SILENT_RINGTONE holds while the service connector reports no
                            // ringtone playing.
                            result = true;
                        }
                        else
                        {
                            // Returns at once, since a playing ringtone fails the set whatever
                            // else it holds.
                            return false;
                        }
                    }
                        // break omitted
                }
            }

            return result;
        }

        @Override
        public void onStartSubConditionWatching()
        {
            // add reception on directly changing events

            IntentFilter filter = new IntentFilter();
            // Listens for the ringtone play and stop events, whose action strings come from
            // MessagingTypes.
            filter.addAction(MessagingTypes.eventTypeToActionString(
                    MessagingTypes.EventType.EVENT_SOUND_PLAY_RINGTONE));
            filter.addAction(MessagingTypes.eventTypeToActionString(
                    MessagingTypes.EventType.EVENT_SOUND_STOP_RINGTONE));

            // Registered on the application context. This set has no static map, so each sound set
            // registers its own receiver and call listener.
            ApplicationBase.getContext().registerReceiver(receiver, filter);

            // also watch for incoming calls
            GlobalClassAccess.getCallManager().addCallStateListener(this);
        }

        @Override
        public void onStopSubConditionWatching()
        {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so stop must follow a matching start.
            ApplicationBase.getContext().unregisterReceiver(receiver);

            GlobalClassAccess.getCallManager().removeCallStateListener(this);
        }

        @Override
        public void handleCallStateUpdate(int callId, CallDataProvider callData,
                CallManager.CallStateChangeType changeType)
        {
            // Only incoming calls are reported, because the ringtone state can change before any
            // ringtone broadcast arrives.
            if(changeType == CallManager.CallStateChangeType.INCOMING)
            {
                // an incoming call may change the ringtone state
                super.getSubConditionChangeCallback().onSubConditionChanged();
            }
        }
    }
}
