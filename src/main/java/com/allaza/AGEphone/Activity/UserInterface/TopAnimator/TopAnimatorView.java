/*
 * Hosts a set of status panels in one animator slot and shows whichever one currently ranks
 * highest. Each registered sub view has a priority and a last-update timestamp. Views whose
 * priority is above PRIORITY_DISABLED sit in subViewStack, sorted so the highest priority (on
 * ties, the most recently changed) is last, and rearrangeViews switches the displayed child to
 * that last entry. Priorities change directly, temporarily (reverting after a delay) or postponed,
 * with the delayed parts run through per-view Handlers, and listeners keyed by SubViewType hear of
 * each change. initialize must run after inflation, and dispose tears down sub views, listeners
 * and pending callbacks.
 */
package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.AnimationRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomViewAnimator;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GenericMappedChangeListenerCollection;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class TopAnimatorView extends CustomViewAnimator implements Runnable
{
    private static final String LOG_TAG = "TopAnimatorView";

    /**
     * When true, each listener notification logs the stack, and rearrangeViews checks that every
     * stacked view is still registered, throwing a RuntimeException otherwise.
     */
    private final boolean DEBUG = AGEphoneProfile.isDebug();

    /**
     * DEFAULT and SHORT are equal, so either name yields 5000.
     */
    public static final int DURATION_DEFAULT = 5000;
    public static final int DURATION_SHORT = 5000;
    public static final int DURATION_MID = 10000;
    public static final int DURATION_LONG = 20000;

    /**
     * Priorities are compared as plain ints: a larger value ranks higher in subViewStack, and any
     * value above PRIORITY_DISABLED makes the view active.
     */
    public static final int PRIORITY_ADS_DEFAULT = 35;

    public static final int PRIORITY_PREDICTION_DEFAULT = 10;
    public static final int PRIORITY_PREDICTION_BOOSTED = 56;

    /**
     * -1 and anything below count as disabled. The checks use > PRIORITY_DISABLED to activate and
     * <= to deactivate, so a disabled view stays registered as a child but is never chosen for
     * display.
     */
    public static final int PRIORITY_DISABLED = -1;

    public static final int PRIORITY_ACCOUNT_STATUS_DEFAULT = 30;
    public static final int PRIORITY_ACCOUNT_STATUS_BOOSTED = 60;


    public static final int PRIORITY_CONVERATION_STATUS_BACKGROUND_DEFAULT = 10;
    public static final int PRIORITY_CONVERATION_STATUS_BACKGROUND_BOOSTED = 45;
    public static final int PRIORITY_CONVERATION_STATUS_ACTIVE_DEFAULT = 40;
    public static final int PRIORITY_CONVERATION_STATUS_ACTIVE_BOOSTED = 57;

    public static final int PRIORITY_NEW_LINE_ACTIVE = 100;

    /**
     * Park slot views start disabled and only enter the stack once raised, where 110 puts them
     * above every other priority constant here.
     */
    public static final int PRIORITY_PARK_SLOT_STATUS_DEFAULT = PRIORITY_DISABLED;
    public static final int PRIORITY_PARK_SLOT_STATUS_ACTIVE = 110;

    /**
     * Built by initialize only in high performance mode and null otherwise; rearrangeViews
     * installs animationMoveDown as the in-animation when switching views.
     */
    private TranslateAnimation animationMoveUp;
    private TranslateAnimation animationMoveDown;
    private TranslateAnimation animationStatic;

    /**
     * Cached from the profile by initialize and returned by showAdView().
     */
    private boolean showAdView;


    /**
     * A sub view's role. It keys the listener collection and lets getRegisteredSubView find a view
     * by role.
     */
    public enum SubViewType
    {
        ADS,
        PREDICTION,
        ACCOUNT_STATUS,
        CONVERSATION_STATUS,
        NEW_LINE,
        PARK_SLOT_STATUS
    }

    /**
     * PRIORITY_CHANGED follows each final priority update; GOT_ACTIVATED and GOT_DEACTIVATED
     * follow a view entering or leaving subViewStack.
     */
    public enum TopAnimatorSubViewChangeType
    {
        PRIORITY_CHANGED,
        GOT_DEACTIVATED,
        GOT_ACTIVATED,
    }

    public interface TopAnimatorSubViewChangeListener
    {
        void topAnimatorSubViewChanged(TopAnimatorSubView topAnimatorSubView, TopAnimatorSubViewChangeType topAnimatorSubViewChangeType);
    }

    /**
     * Created in onFinishInflate and nulled by dispose, so listeners can only be added and
     * informed between the two.
     */
    private GenericMappedChangeListenerCollection<SubViewType, TopAnimatorSubViewChangeListener, TopAnimatorSubViewChangeType> subViewChangeListeners;

    private AccountStatusView accountStatusView;
    private PredictiveDialView predicitionView;

    /**
     * Every registered view gets an entry here and in mappingSubViewToLastUpdateTime at
     * registration. The comparator reads both and reports an error when either is missing.
     */
    private Map<TopAnimatorSubView, Integer> mappingSubViewToPriority = new HashMap<TopAnimatorSubView, Integer>();
    private Map<TopAnimatorSubView, Long> mappingSubViewToLastUpdateTime = new HashMap<TopAnimatorSubView, Long>();

    /**
     * Holds active views only, kept sorted ascending so getLast() is the view to display.
     * subViewSet holds every registered view, active or disabled, and rearrangeViews checks in
     * DEBUG that each stacked view is also in the set.
     */
    private LinkedList<TopAnimatorSubView> subViewStack = new LinkedList<TopAnimatorSubView>();
    private Set<TopAnimatorSubView> subViewSet = new HashSet<TopAnimatorSubView>();

    /**
     * Per-view state of a pending delayed priority change: the Handler it was posted on, the
     * Runnable to cancel, and the priority to apply when it fires. dispose nulls all three maps,
     * and the Runnable checks for that before doing anything.
     */
    private Map<TopAnimatorSubView, Handler> delayedPriorityHandlers = new HashMap<TopAnimatorSubView, Handler>();
    private Map<TopAnimatorSubView, Runnable> delayedPriorityRunnables = new HashMap<TopAnimatorSubView, Runnable>();
    private Map<TopAnimatorSubView, Integer> delayedPriorityChangeBasePriorities = new HashMap<TopAnimatorSubView, Integer>();

    // Orders by priority, then by last update time (most relevant view last)
    private Comparator<TopAnimatorSubView> subViewTypeComparator = new Comparator<TopAnimatorSubView>()
    {
        @Override
        public int compare(TopAnimatorSubView o1, TopAnimatorSubView o2)
        {
            int comparisonResult = 0;

            Integer mappedPriority1 = mappingSubViewToPriority.get(o1);
            Integer mappedPriority2 = mappingSubViewToPriority.get(o2);

            // Missing data yields 0, treating the pair as equal, after the error is reported.
            if ((mappedPriority1 == null) || (mappedPriority2 == null))
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Incomplete administration data encountered");
            }
            else
            {
                // Ascending by priority: 30 against 60 gives -30, so the priority 60 view sorts
                // after it and becomes the top.
                comparisonResult = mappedPriority1 - mappedPriority2;

                if (comparisonResult == 0)
                {
                    Long mappedTime1 = mappingSubViewToLastUpdateTime.get(o1);
                    Long mappedTime2 = mappingSubViewToLastUpdateTime.get(o2);

                    if ((mappedTime1 == null) || (mappedTime2 == null))
                    {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Incomplete administration data encountered");
                    }
                    else
                    {
                        // Equal priorities fall back to timestamps, so the view changed most
                        // recently sorts later and wins the tie.
                        comparisonResult = (int) (mappedTime1 - mappedTime2);
                    }
                }
            }

            return comparisonResult;
        }
    };

    public TopAnimatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        subViewChangeListeners = new GenericMappedChangeListenerCollection<SubViewType, TopAnimatorSubViewChangeListener, TopAnimatorSubViewChangeType>();

        if (AGEphoneProfile.usePredictionView())
        {
            predicitionView = (PredictiveDialView) UserInterface.findSubViewWithAssertion(this, R.id.PredictiveDialView);
        }

        accountStatusView = (AccountStatusView) UserInterface.findSubViewWithAssertion(this, R.id.AccountStatusView);
    }

    public boolean isSubViewRegistered(TopAnimatorSubView topAnimatorSubView)
    {
        // True for any registered view, whether active or disabled.
        return subViewSet.contains(topAnimatorSubView);
    }

    public void registerSubView(TopAnimatorSubView topAnimatorSubView)
    {
        if (subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Trying to register already registered subview (%s)",
                                     topAnimatorSubView.getSubViewType());
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            int initialPriority = topAnimatorSubView.getDefaultPriority();

            addView(topAnimatorSubView);
            subViewSet.add(topAnimatorSubView);
            mappingSubViewToPriority.put(topAnimatorSubView, initialPriority);
            mappingSubViewToLastUpdateTime.put(topAnimatorSubView, currentTime);

            // activateSubView appends without sorting, so the sort that follows places the new
            // view by priority before rearrangeViews picks the top.
            if ((mappingSubViewToPriority.get(topAnimatorSubView)) > PRIORITY_DISABLED)
            {
                activateSubView(topAnimatorSubView);
            }

            Collections.sort(subViewStack, subViewTypeComparator);
            rearrangeViews();
        }
    }

    public void unregisterSubView(TopAnimatorSubView topAnimatorSubView)
    {
        if (!subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Unregistered subview in use (%s)", topAnimatorSubView.getSubViewType());
        }
        else
        {
            removeView(topAnimatorSubView);

            // Read before its map entry is removed, because it decides below whether the view
            // still has to leave subViewStack.
            int priority = mappingSubViewToPriority.get(topAnimatorSubView);

            subViewSet.remove(topAnimatorSubView);
            mappingSubViewToPriority.remove(topAnimatorSubView);
            mappingSubViewToLastUpdateTime.remove(topAnimatorSubView);

            // When a delayed change posted for this view fires later, it finds no base priority
            // and applies nothing.
            delayedPriorityHandlers.remove(topAnimatorSubView);
            delayedPriorityRunnables.remove(topAnimatorSubView);
            delayedPriorityChangeBasePriorities.remove(topAnimatorSubView);

            if (priority > PRIORITY_DISABLED)
            {
                deactivateSubView(topAnimatorSubView);
            }

            // Recomputes the displayed child from the remaining stack; with an empty stack nothing
            // changes.
            rearrangeViews();
        }
    }

    public TopAnimatorSubView getRegisteredSubView(SubViewType subViewType)
    {
        TopAnimatorSubView subView = null;
        Iterator<TopAnimatorSubView> iterator = subViewSet.iterator();

        while (iterator.hasNext())
        {
            TopAnimatorSubView topAnimatorSubView = iterator.next();

            if (topAnimatorSubView.getSubViewType() == subViewType)
            {
                subView = topAnimatorSubView;
            }
        }

        return subView;
    }

    public void initialize(Context context)
    {
        // In other modes the animations stay null; rearrangeViews then sets no animations either.
        if (SipTypes.PerformanceMode.readCurrentPerformanceMode() == SipTypes.PerformanceMode.HIGH_PERFORMANCE)
        {
            animationMoveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            animationMoveUp.setDuration(1000);

            animationMoveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                                       Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animationMoveDown.setDuration(1000);


            animationStatic = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animationStatic.setDuration(1000);
        }
        else
        {
            animationMoveUp = null;
            animationMoveDown = null;
            animationStatic = null;
        }

        showAdView = AGEphoneProfile.showAds();

        accountStatusView.initialize(context, this);

        if (AGEphoneProfile.usePredictionView())
        {
            predicitionView.initialize(context, this);
        }

        // Clears the inflated children so that registerSubView can re-add each view through
        // addView together with its bookkeeping.
        removeAllViews();

        registerSubView(accountStatusView);
        // rearrangeViews only calls onGettingVisible when the stack's top differs from the
        // displayed child. The first view added after removeAllViews already sits at the displayed
        // index, so it is made visible explicitly here.
        accountStatusView.onGettingVisible();

        if (AGEphoneProfile.usePredictionView())
        {
            registerSubView(predicitionView);
        }
    }

    public void dispose()
    {
        if (AGEphoneProfile.usePredictionView())
        {
            predicitionView.dispose();
            unregisterSubView(predicitionView);
        }

        accountStatusView.dispose();
        unregisterSubView(accountStatusView);

        predicitionView = null;
        accountStatusView = null;

        if (!subViewStack.isEmpty())
        {
            ManagedLog.w(LOG_TAG, "Not all subviews were unregistered!");
            // Copied because disabling a view removes it from subViewStack while this loop is
            // running.
            List<TopAnimatorSubView> deleteCandidates = new LinkedList<TopAnimatorSubView>(subViewStack);

            Iterator<TopAnimatorSubView> iterator = deleteCandidates.iterator();

            while (iterator.hasNext())
            {
                TopAnimatorSubView topAnimatorSubView = iterator.next();

                ManagedLog.w(LOG_TAG, "Manually unregistering subview (%s)", topAnimatorSubView.getSubViewType());
                // This only disables and deactivates the view, which stays in subViewSet, so the
                // set check below still reports it. It also notifies listeners, which is why it
                // runs before they are disposed.
                changeSubViewPriority(topAnimatorSubView, TopAnimatorView.PRIORITY_DISABLED);
            }
        }

        if (!subViewStack.isEmpty())
        {
            Iterator<TopAnimatorSubView> iterator = subViewStack.iterator();
            while (iterator.hasNext())
            {
                TopAnimatorSubView topAnimatorSubView = iterator.next();
                ManagedLog.debugPrint(LOG_TAG, "still registered and active (%s)", topAnimatorSubView.toString());
            }

            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Incomplete cleanup");
        }


        if (!subViewSet.isEmpty())
        {
            Iterator<TopAnimatorSubView> iterator = subViewSet.iterator();
            while (iterator.hasNext())
            {
                TopAnimatorSubView topAnimatorSubView = iterator.next();
                ManagedLog.debugPrint(LOG_TAG, "still registered (%s)", topAnimatorSubView.toString());
            }

            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Incomplete cleanup");
        }

        // Disposed only after the forced deactivations above, which still notify listeners through
        // this collection.
        if (subViewChangeListeners != null)
        {
            subViewChangeListeners.dispose();
            subViewChangeListeners = null;
        }
        
        // Cancels every pending delayed change on its own Handler. The maps are then nulled, which
        // is what the delayed Runnable's null check detects if one still runs.
        Iterator<Map.Entry<TopAnimatorSubView, Handler>> iterator = delayedPriorityHandlers.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<TopAnimatorSubView, Handler> entry = iterator.next();
            TopAnimatorSubView topAnimatorSubView = entry.getKey();
            Handler handler = entry.getValue();
            Runnable runnable = delayedPriorityRunnables.get(topAnimatorSubView);

            handler.removeCallbacks(runnable);
        }

        delayedPriorityHandlers.clear();
        delayedPriorityHandlers = null;

        delayedPriorityRunnables.clear();
        delayedPriorityRunnables = null;

        delayedPriorityChangeBasePriorities.clear();
        delayedPriorityChangeBasePriorities = null;
    }

    public void addSubViewChangeListener(SubViewType subViewType, TopAnimatorSubViewChangeListener topAnimatorSubViewChangeListener)
    {
        subViewChangeListeners.addListener(subViewType, topAnimatorSubViewChangeListener);
    }

    public void removeSubViewChangeListener(TopAnimatorSubViewChangeListener topAnimatorSubViewChangeListener)
    {
        subViewChangeListeners.removeListener(topAnimatorSubViewChangeListener);
    }

    private void informSubViewChangeListeners(TopAnimatorSubView topAnimatorSubView, TopAnimatorSubViewChangeType topAnimatorSubViewChangeType)
    {
        if (DEBUG)
        {
            printViewStackToLog();
        }

        subViewChangeListeners.conductPendingChanges();

        Map<SubViewType, Set<TopAnimatorSubViewChangeListener>> changeListenersMapping = subViewChangeListeners.getData();
        // A type with no listeners maps to null, which skips notification.
        Set<TopAnimatorSubViewChangeListener> registeredListeners = changeListenersMapping.get(topAnimatorSubView.getSubViewType());

        if (registeredListeners != null)
        {
            // Copy the listeners in order to avoid a ConcurrentModificationException, if a listener is
            // removed while being informed
            Set<TopAnimatorSubViewChangeListener> listenersForInform = new HashSet<TopAnimatorSubViewChangeListener>(registeredListeners);
            Iterator<TopAnimatorSubViewChangeListener> iterator = listenersForInform.iterator();

            while (iterator.hasNext())
            {
                TopAnimatorSubViewChangeListener topAnimatorSubViewChangeListener = iterator.next();
                topAnimatorSubViewChangeListener.topAnimatorSubViewChanged(topAnimatorSubView, topAnimatorSubViewChangeType);
            }
        }
    }

    public void changeSubViewPriority(TopAnimatorSubView topAnimatorSubView, int priority)
    {
        if (!subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Unregistered subview in use (%s)", topAnimatorSubView.getSubViewType());
        }
        else
        {
            removePostponedPriorityChanges(topAnimatorSubView);

            int initialPriority = mappingSubViewToPriority.get(topAnimatorSubView);
            changeSubViewPriority(topAnimatorSubView, initialPriority, priority, true);

        }
    }

    private void removePostponedPriorityChanges(TopAnimatorSubView topAnimatorSubView)
    {
        if (delayedPriorityRunnables.containsKey(topAnimatorSubView))
        {
            Handler handler = delayedPriorityHandlers.remove(topAnimatorSubView);
            Runnable runnable = delayedPriorityRunnables.remove(topAnimatorSubView);
            delayedPriorityChangeBasePriorities.remove(topAnimatorSubView);

            // Cancel the pending delayed priority change
            handler.removeCallbacks(runnable);
        }
    }

    public void printViewStackToLog()
    {
        ListIterator<TopAnimatorSubView> iterator = subViewStack.listIterator(subViewStack.size());
        int index = 1;
        while (iterator.hasPrevious())
        {
            TopAnimatorSubView topAnimatorSubView = iterator.previous();
            String indexString = String.format("%d.%s", index, (index == 1 ? "(top)" : ""));
            ManagedLog.d(LOG_TAG, "%s name: %s priority: %d", indexString, topAnimatorSubView.getSubViewType()
                                                                                              .toString(), mappingSubViewToPriority.get(topAnimatorSubView));
            index += 1;
        }
    }

    private void changeSubViewPriority(TopAnimatorSubView topAnimatorSubView, int initialPriority, int priority, boolean isFinalPriorityChangeForCurrentUpdate)
    {
        ManagedLog.d(LOG_TAG, "changeSubViewPriority(%s, %d, %b)", topAnimatorSubView.getSubViewType().toString(), priority,
                     isFinalPriorityChangeForCurrentUpdate);

        long currentTime = System.currentTimeMillis();
        mappingSubViewToLastUpdateTime.put(topAnimatorSubView, currentTime);

        if (isFinalPriorityChangeForCurrentUpdate)
        {
            mappingSubViewToPriority.put(topAnimatorSubView, priority);

            if (priority > PRIORITY_DISABLED)
            {
                // The sort runs before activation. A view that goes from disabled to enabled is
                // appended by activateSubView after this sort, so the stack is sorted again once it
                // is appended. A view being disabled is left in place because
                // deactivateSubView removes it just below.
                Collections.sort(subViewStack, subViewTypeComparator);
            }

            topAnimatorSubView.onPriorityChanged();
            informSubViewChangeListeners(topAnimatorSubView, TopAnimatorSubViewChangeType.PRIORITY_CHANGED);

            //
            // Deactivate or activate accordingly, after the priority change
            // is done
            //
            if ((initialPriority > PRIORITY_DISABLED) && (priority <= PRIORITY_DISABLED))
            {
                deactivateSubView(topAnimatorSubView);
            }
            else if ((initialPriority <= PRIORITY_DISABLED) && priority > PRIORITY_DISABLED)
            {
                activateSubView(topAnimatorSubView);
                Collections.sort(subViewStack, subViewTypeComparator);
            }

            // Runs once the stack is final, so the displayed child matches getLast().
            rearrangeViews();
        }
    }

    public void changeSubViewPriorityPostponed(TopAnimatorSubView topAnimatorSubView, int priority, long delay)
    {
        ManagedLog.d(LOG_TAG, String.format("changeSubViewPriorityPostponed(%s, %d, %d)", topAnimatorSubView.getSubViewType().toString(), priority, delay));

        if (!subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Unregistered subview in use (%s)", topAnimatorSubView.getSubViewType());
        }
        else
        {
            removePostponedPriorityChanges(topAnimatorSubView);
            int initialPriority = mappingSubViewToPriority.get(topAnimatorSubView);
            temporaryChangeSubViewPriority(topAnimatorSubView, initialPriority, priority, delay);
        }
    }

    public void temporaryChangeSubViewPriority(final TopAnimatorSubView topAnimatorSubView, int priority, long delay)
    {
        ManagedLog.d(LOG_TAG, String.format("temporaryChangeSubViewPriority(%s, %d, %d)", topAnimatorSubView.getSubViewType().toString(), priority, delay));

        if (!subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Unregistered subview in use (%s)", topAnimatorSubView.getSubViewType());
        }
        else
        {
            int finalPriority;
            if (delayedPriorityChangeBasePriorities.containsKey(topAnimatorSubView))
            {
                finalPriority = delayedPriorityChangeBasePriorities.get(topAnimatorSubView);
            }
            else
            {
                finalPriority = mappingSubViewToPriority.get(topAnimatorSubView);
            }

            temporaryChangeSubViewPriority(topAnimatorSubView, priority, finalPriority, delay);
        }
    }

    public void temporaryChangeSubViewPriority(final TopAnimatorSubView topAnimatorSubView, int priority, final int finalPriority, long delay)
    {
        ManagedLog.d(LOG_TAG, String.format("temporaryChangeSubViewPriority(%s, %d, %d, %d)", topAnimatorSubView.getSubViewType().toString(), priority, finalPriority, delay));

        if (!subViewSet.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Unregistered subview in use (%s)", topAnimatorSubView.getSubViewType());
        }
        else
        {
            // Recorded before posting, so a three-argument call made meanwhile reverts to this
            // same value.
            delayedPriorityChangeBasePriorities.put(topAnimatorSubView, finalPriority);

            Handler handler = delayedPriorityHandlers.get(topAnimatorSubView);
            Runnable runnable = delayedPriorityRunnables.get(topAnimatorSubView);

            if (handler == null)
            {
                // The no-argument Handler binds to the calling thread's Looper, so the callback
                // runs on that thread, and that thread must have a Looper.
                handler = new Handler();
                delayedPriorityHandlers.put(topAnimatorSubView, handler);
            }
            else
            {
                // Only the previous callback is cancelled; the Handler is reused for the new one.
                handler.removeCallbacks(runnable);
            }

            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // dispose nulls the delayed maps, so a callback that still runs after it only
                    // logs a warning.
                    if ((delayedPriorityChangeBasePriorities == null) || (mappingSubViewToPriority == null) || (delayedPriorityHandlers) == null
                            || (delayedPriorityRunnables) == null)
                    {
                        ManagedLog.w(LOG_TAG, "temporaryChangeSubViewPriority() class variable is already disposed now");
                    }
                    else
                    {
                        // No base means the change was cancelled or the view was unregistered in
                        // the meantime, and nothing is applied.
                        Integer basePriority = delayedPriorityChangeBasePriorities.remove(topAnimatorSubView);

                        if (basePriority != null)
                        {
                            int priority = mappingSubViewToPriority.get(topAnimatorSubView);
                            // Applies the stored priority starting from whatever the priority is
                            // now, so crossing PRIORITY_DISABLED activates or deactivates the view
                            // as usual.
                            changeSubViewPriority(topAnimatorSubView, priority, basePriority, true);

                            delayedPriorityHandlers.remove(topAnimatorSubView);
                            delayedPriorityRunnables.remove(topAnimatorSubView);
                        }
                    }
                }
            };

            delayedPriorityRunnables.put(topAnimatorSubView, runnable);

            // The immediate change is applied only once the revert is posted, so a failed post
            // leaves the priority unchanged rather than changed with no restore scheduled.
            boolean result = handler.postDelayed(runnable, delay);
            if (!result)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Could not start delayed callback");
            }
            else
            {
                int initialPriority = mappingSubViewToPriority.get(topAnimatorSubView);
                changeSubViewPriority(topAnimatorSubView, initialPriority, priority, true);
            }
        }
    }


    private void activateSubView(TopAnimatorSubView topAnimatorSubView) throws InvalidParameterException
    {
        if (subViewStack.contains(topAnimatorSubView))
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Trying to activate subview that is already activated (%s)",
                                     topAnimatorSubView.getSubViewType());
        }
        else
        {
            if (mappingSubViewToPriority.get(topAnimatorSubView) <= PRIORITY_DISABLED)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Trying to activate a subview that actually is disabled (%s)",
                                         topAnimatorSubView.getSubViewType());
            }
            else
            {
                subViewStack.add(topAnimatorSubView);
                topAnimatorSubView.onGotActivated();
                informSubViewChangeListeners(topAnimatorSubView, TopAnimatorSubViewChangeType.GOT_ACTIVATED);
            }
        }
    }

    private void deactivateSubView(TopAnimatorSubView topAnimatorSubView) throws InvalidParameterException
    {
        boolean objectFound = subViewStack.remove(topAnimatorSubView);
        if (!objectFound)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Trying to deactivate a subview that is not registered (%s)",
                                     topAnimatorSubView.getSubViewType());
        }
        else
        {
            topAnimatorSubView.onGotDeactivated();
            informSubViewChangeListeners(topAnimatorSubView, TopAnimatorSubViewChangeType.GOT_DEACTIVATED);
        }
    }

    private void rearrangeViews()
    {
        if (!subViewStack.isEmpty())
        {
            if (DEBUG)
            {
                Iterator<TopAnimatorSubView> iterator = subViewStack.iterator();

                while (iterator.hasNext())
                {
                    TopAnimatorSubView topAnimatorSubView = iterator.next();

                    if (!subViewSet.contains(topAnimatorSubView))
                    {
                        throw new RuntimeException();
                    }
                }
            }

            TopAnimatorSubView topAnimatorSubView = subViewStack.getLast();
            int lastViewId = getDisplayedChild();
            TopAnimatorSubView lastView = (TopAnimatorSubView) getChildAt(lastViewId);


            // Compared by identity with the top of the stack; when they are the same, there is no
            // switch and no visibility callbacks.
            if (topAnimatorSubView != lastView)
            {

                ManagedLog.d(LOG_TAG, "rearrangeViews()");
                // The performance mode is reread from settings on each switch. In high performance
                // mode the new view slides down into place while the old one fades out; otherwise
                // the switch has no animation.
                CurrentGeneralSettings defaultSharedPreferenceSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());

                if (defaultSharedPreferenceSettings.getPerformanceMode() == SipTypes.PerformanceMode.HIGH_PERFORMANCE)
                {
                    setInAnimation(animationMoveDown);
                    setOutAnimation(AnimationRepository.animationFadeOut);
                }
                else
                {
                    setInAnimation(null);
                    setOutAnimation(null);
                }

                lastView.onGettingInvisible();
                topAnimatorSubView.onGettingVisible();

                boolean found = false;
                // Finds the child's index by identity, because setDisplayedChild takes an index.
                for (int i = 0; i < getChildCount(); i++)
                {
                    if (getChildAt(i) == topAnimatorSubView)
                    {
                        found = true;
                        setDisplayedChild(i);
                        break;
                    }
                }

                if (!found)
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "The subview to be displayed is not registered within the view hierarchy (%s)",
                                             topAnimatorSubView.getSubViewType());
                }
            }
        }
    }

    @Override
    public void run()
    {
    }

    public AccountStatusView getAccountStatusView()
    {
        return accountStatusView;
    }

    public PredictiveDialView getPredicitionView()
    {
        return predicitionView;
    }

    public TopAnimatorSubView getCurrentTopView()
    {
        // The highest ranked active view, or null when none is active.
        return subViewStack.isEmpty() ? null : subViewStack.getLast();
    }

    public boolean showAdView()
    {
        return showAdView;
    }

}
