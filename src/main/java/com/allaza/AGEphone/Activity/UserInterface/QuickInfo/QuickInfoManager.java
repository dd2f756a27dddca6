package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsGeneralView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static manager that shows at most one quick info item at a time: the available item with the
 * highest priority, chosen at random among items that share it. Everything is skipped when the
 * profile turns quick info bubbles off.
 */
public class QuickInfoManager {
    private static final String LOG_TAG = "QuickInfoManager";

    public enum HorizontalDisplacementType {
        LEFT,
        INSIDE,
        RIGHT
    }

    public enum VerticalDisplacementType {
        ABOVE,
        INSIDE,
        BELOW
    }

    /** identifier of the shared preferences */
    public static final String SHARED_PREFERENCES_IDENTIFIER = "QuickInfoManager";
    /** identifier for the shared preferences entry, if the user does not want further quick info cancelation dialogs */
    private static final String IDENTIFIER_USER_DOES_NOT_WANT_FURTHER_QUICK_INFO_CANCELATION_DIALOGS = "userDoesNotWantFurtherQuickInfoCancelationDialogs";
    /** identifier for the shared preferences entry, if the user rejected all quick infos */
    private static final String IDENTIFIER_USER_REJECTED_QUICK_INFO_FUNCTIONALITY = "userRejectedQuickInfoFunctionality";
    /** identifier for the shared preferences entry, of the lastQuickInfoResetTimecode */
    private static final String IDENTIFIER_LAST_QUICK_INFO_RESET_TIMECODE = "lastQuickInfoResetTimecode";
    /** the default value for all QuickInfoItems */
    public static final int PRIORITY_DEFAULT = 0;
    /** the timecode of the last usage of the "reset quick infos" functionality */
    private static long lastQuickInfoResetTimecode;

    /** a set of all known QuickInfoItems, e.g. for reset purposes */
    private static Set<QuickInfoItem> items = new HashSet<>();
    /** a set of all currently available QuickInfoItems */
    private static Set<QuickInfoItem> itemsCurrentlyAvailable = new HashSet<>();
    /** all currently available QuickInfoItems, sorted by priority */
    private static TreeMap<Integer, Set<QuickInfoItem>> itemsCurrentlyAvailableBySortedPriority = new TreeMap<>();
    /** the currently shown QuickInfoItem */
    private static QuickInfoItem currentItem = null;
    /** a weak reference to the container view of the quick info items' views */
    private static WeakReference<ViewGroup> containerForItemViewsReference = new WeakReference<>(null);
    /** a random number generator to select a random item, if there are more than one items with the same, highest priority */
    private static Random randomNumberGenerator = new Random(System.currentTimeMillis());
    /** whether this manager is initialized */
    private static boolean isInitialized = false;
    /** whether this manager is available */
    private static boolean isAvailable = false;
    /** whether this manager is enabled, e.g. based on tab change */
    private static boolean isEnabled = true;
    /** whether the user rejected all quick infos */
    private static boolean userRejectedQuickInfoFunctionality = false;
    /** whether the user does not want to see further quick info cancelation dialogs */
    private static boolean userDoesNotWantFurtherQuickInfoCancelationDialogs = false;

    /**
     * When a call environment starts, the shown item is told to use its simple animation; nothing
     * is undone when the call environment stops.
     */
    private static CallManager.CallEnvironmentListener callEnvironmentListener = new CallManager.CallEnvironmentListener() {
        @Override
        public void onCallEnvironmentStarted() {
            // inform the current quick info item about a changed call environment
            if (currentItem != null)
                currentItem.switchToSimpleAnimation(); // e.g. disable any animations
        }

        @Override
        public void onCallEnvironmentStopped() {
            // nothing to do here
        }
    };

    /**
     * Returns the container view of the quick info items' views.
     * 
     * @return the container view of the quick info items' views.
     */
    private static ViewGroup getContainerForItemViews() {
        // The container is held weakly; if it was cleared or never set, it is looked up again from
        // the root view. After a critical error is reported, null is returned, and callers must
        // then show nothing.
        ViewGroup containerForItemViews = containerForItemViewsReference.get();
        
        if (containerForItemViews == null) {
            // if the view is not in root view yet, this may happen if items get added at a very early time during the apps initialization
            containerForItemViews = (ViewGroup)UserInterface.findSubViewWithAssertion(UserInterface.getRootView(), R.id.QuickInfoLayer);
            
            // use weak reference, so this does not prevent the activity to be finalized
            if (containerForItemViews == null)
                ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG,
                        "Container for quick info items is not accessible!");
            else
                containerForItemViewsReference = new WeakReference<>(containerForItemViews);
        }
        
        return containerForItemViews;
    }
    
    /**
     * Initializes this QuickInfoManager.
     * 
     * @param context context to use for initialization
     */
    public static void initialize(Context context) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.dTagged(LOG_TAG, LOG_TAG, "initializing quick info manager");

            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            userRejectedQuickInfoFunctionality = sharedPreferences.getBoolean(IDENTIFIER_USER_REJECTED_QUICK_INFO_FUNCTIONALITY, false);
            userDoesNotWantFurtherQuickInfoCancelationDialogs = sharedPreferences.getBoolean(IDENTIFIER_USER_DOES_NOT_WANT_FURTHER_QUICK_INFO_CANCELATION_DIALOGS, false);
            // -1 marks a missing entry. On first start the current time is stored, so a fresh
            // install counts as the last reset.
            lastQuickInfoResetTimecode = sharedPreferences.getLong(IDENTIFIER_LAST_QUICK_INFO_RESET_TIMECODE, -1);
            if (lastQuickInfoResetTimecode < 0) {
                lastQuickInfoResetTimecode = System.currentTimeMillis();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(IDENTIFIER_LAST_QUICK_INFO_RESET_TIMECODE, lastQuickInfoResetTimecode);
                // commit writes synchronously, so the value is stored before the backup agent is
                // told the data changed.
                editor.commit();
                AGEphoneBackupAgent.onDataChanged();
            }

            // Registered only when bubbles are shown; dispose removes it under the same condition.
            GlobalClassAccess.getCallManager().addCallEnvironmentListener(callEnvironmentListener);
        }
    }

    /**
     * Finishes the initialization of this manager.
     *
     * @param rootView view in which all quick info views will be placed
     */
    public static void finishInitialization(FrameLayout rootView) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.dTagged(LOG_TAG, LOG_TAG, "finishInitialization()");

            if (rootView == null)
                throw new RuntimeException();

            containerForItemViewsReference = new WeakReference<>((ViewGroup) UserInterface.findSubViewWithAssertion(rootView, R.id.QuickInfoLayer));

            // isAvailable starts false, so this first update shows an item if the profile, the
            // user and the enabled state all allow it.
            isInitialized = true;
            updateAvailabilityAndHandleCurrentItemUsage();
        }
    }
    
    /**
     * Disposes this QuickInfoManager.
     */
    public static void dispose() {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            // The listener is removed whatever isInitialized is; only the container reference
            // depends on it. The item sets are kept.
            GlobalClassAccess.getCallManager().removeCallEnvironmentListener(callEnvironmentListener);

            if (isInitialized) {
                ManagedLog.dTagged(LOG_TAG, LOG_TAG, "dispose()");

                removeCurrentItemUsage();
                isAvailable = false;

                // release the references, so the views can be finalized
                containerForItemViewsReference = new WeakReference<>(null);

                isInitialized = false;
            }
        }
    }
    
    /**
     * Disables all further quick info items.
     * This should NOT just be a way to stop the quick info items temporarily, but a statement of the user, that they should not appear at all
     * to him, neither for informational reasons nor for the purpose of popping up.
     * This needs to get persisted.
     * 
     * @param context for accessing the shared preferences
     */
    public static void userDoesNotWantToSeeFurtherQuickInfoItems(Context context) {
        // Repeated calls do nothing, so the preference is written only once.
        if (!userRejectedQuickInfoFunctionality) {
            userRejectedQuickInfoFunctionality = true;

            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(IDENTIFIER_USER_REJECTED_QUICK_INFO_FUNCTIONALITY, true);
            editor.commit();
            AGEphoneBackupAgent.onDataChanged();

            updateAvailabilityAndHandleCurrentItemUsage();
        }
    }
    
    /**
     * Enables all further quick info items, if they were disabled by the user.
     * This MAY NOT get called during organic usage, as we want it to get used as statement of the user, ONLY.
     * This is supposed to get used in the settings only, after a warning, that the user usually does not want this.
     * 
     * @param context for accessing the shared preferences
     */
    public static void userWantsToSeeQuickInfoItems(Context context) {
        if (userRejectedQuickInfoFunctionality) {
            userRejectedQuickInfoFunctionality = false;
            // Re-enabling counts as a reset, so the timecode is renewed along with the flag.
            lastQuickInfoResetTimecode = System.currentTimeMillis();
            
            // persist the re-enabled state and the new reset timecode
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(IDENTIFIER_USER_REJECTED_QUICK_INFO_FUNCTIONALITY, false);
            editor.putLong(IDENTIFIER_LAST_QUICK_INFO_RESET_TIMECODE, lastQuickInfoResetTimecode);
            editor.commit();
            AGEphoneBackupAgent.onDataChanged();

            // refresh all currently available items
            for (QuickInfoItem quickInfoItem : items)
                quickInfoItem.reenableItem(context);

            updateAvailabilityAndHandleCurrentItemUsage();
        }
    }
    
    /**
     * Returns whether the user wants to see quick info items of all kinds at all.
     * 
     * @return whether the user wants to see quick info items of all kinds at all
     */
    public static boolean doesUserWantToSeeQuickInfoItems() {
        return !userRejectedQuickInfoFunctionality;
    }

    /**
     * Disables all further quick info cancelation dialogs.
     *
     * @param context for accessing the shared preferences
     */
    static void userDoesNotWantFurtherQuickInfoCancelationDialogs(Context context) {
        // No guard: every call writes the preference and notifies the backup agent again.
        userDoesNotWantFurtherQuickInfoCancelationDialogs = true;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IDENTIFIER_USER_DOES_NOT_WANT_FURTHER_QUICK_INFO_CANCELATION_DIALOGS, true);
        editor.commit();

        AGEphoneBackupAgent.onDataChanged();

        // if settings are currently shown, update related settings
        if (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS &&
                UserInterface.getSettingsView().getCurrentSettingSubView() instanceof SettingsGeneralView) {
            SettingsGeneralView settingsGeneralView = (SettingsGeneralView)UserInterface.getSettingsView().getCurrentSettingSubView();
            settingsGeneralView.reloadShowHintsSetting();
        }
    }

    /**
     * Returns whether the user wants to see quick info cancelation dialogs.
     *
     * @return whether the user wants to see quick info cancelation dialogs
     */
    static boolean doesUserWantFurtherQuickInfoCancelationDialogs() {
        return !userDoesNotWantFurtherQuickInfoCancelationDialogs;
    }
    
    /**
     * Updates the current enabled state of this manager, based on outside triggered conditions.
     * 
     * @param isCurrentlyEnabled whether this manager is currently enabled
     */
    public static void updateCurrentEnabledState(boolean isCurrentlyEnabled) {
        if (isEnabled != isCurrentlyEnabled) {
            isEnabled = isCurrentlyEnabled;

            updateAvailabilityAndHandleCurrentItemUsage();
        }
    }

    /**
     * Updates the availability of this manager (to be called, when the availability may have changed)
     * and handles the current item usage (showing or hiding the current item), if necessary.
     */
    private static void updateAvailabilityAndHandleCurrentItemUsage() {
        boolean oldIsAvailable = isAvailable;

        // All three must hold: the profile shows bubbles, the user has not rejected them, and the
        // outside state is enabled.
        isAvailable = AGEphoneProfile.showQuickInfoBubbles() && !userRejectedQuickInfoFunctionality && isEnabled;

        // if the availability has changed, remove the current item or show a new one, if possible
        if (oldIsAvailable != isAvailable) {
            if (isAvailable)
                showNewItem();
            else
                removeCurrentItemUsage();
        }
    }

    /**
     * Returns whether this class is availability.
     *
     * @return whether this class is availability
     */
    public static boolean isAvailable() {
        return isAvailable;
    }
    
    /**
     * Adds the given QuickInfoItem.
     * This gets called, whenever a QuickInfo item is generated.
     * 
     * @param item the QuickInfo item to add
     */
    static void addItem(QuickInfoItem item) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.dTagged(LOG_TAG, LOG_TAG, "addItem(item: %s)", item.getIdentifier());

            // Registering only makes the item known for re-enabling; it is not shown until
            // itemBecomesAvailable.
            items.add(item);
        }
    }
    
    /**
     * Removes the given QuickInfoItem.
     * 
     * @param item the QuickInfo item to remove
     */
    static void removeItem(QuickInfoItem item) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.dTagged(LOG_TAG, LOG_TAG, "removeItem(item: %s)", item.getIdentifier());

            // Availability is withdrawn first, so a shown item is hidden and a successor picked
            // before the item is forgotten.
            if (item.isAvailable())
                itemIsNotAvailableAnymore(item);
            items.remove(item);
        }
    }
    
    /**
     * Informs this QuickInfoManager about the fact that the given item becomes available, so this can get added to the structure of available items
     * (and may get shown to the user, if it has sufficient priority).
     * 
     * @param item the item that becomes available
     */
    public static void itemBecomesAvailable(QuickInfoItem item) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "itemBecomesAvailable(item: %s)", item.getIdentifier());

            itemsCurrentlyAvailable.add(item);
            // Items are bucketed by getPriority(). The priority must stay the same until the item
            // is no longer available, or removal misses the bucket. The sets ignore a repeated
            // add.
            Set<QuickInfoItem> itemsOfTheSamePriority = itemsCurrentlyAvailableBySortedPriority.get(item.getPriority());
            if (itemsOfTheSamePriority == null) {
                itemsOfTheSamePriority = new HashSet<>();
                itemsCurrentlyAvailableBySortedPriority.put(item.getPriority(), itemsOfTheSamePriority);
            }
            itemsOfTheSamePriority.add(item);

            // Only a strictly higher priority displaces the shown item; an item of equal priority
            // waits.
            if (isAvailable && (currentItem == null || currentItem.getPriority() < item.getPriority()))
                showNewItem();
        }
    }
    
    /**
     * Informs this QuickInfoManager about the fact that the given item is not available anymore, so this can get removed from the structure of available items
     * (and may trigger the next item with the lower priority to get shown to the user instead).
     * 
     * @param item the item that is not available anymore
     */
    public static void itemIsNotAvailableAnymore(QuickInfoItem item) {
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "itemIsNotAvailableAnymore(item: %s)", item.getIdentifier());

            // Hiding first leaves currentItem null, which the check below needs in order to pick a
            // successor.
            if (currentItem == item)
                removeCurrentItemUsage();

            itemsCurrentlyAvailable.remove(item);
            Set<QuickInfoItem> itemsOfTheSamePriority = itemsCurrentlyAvailableBySortedPriority.get(item.getPriority());
            if (itemsOfTheSamePriority != null) {

                itemsOfTheSamePriority.remove(item);
                // Empty buckets are dropped so that lastKey in showNewItem always maps to a
                // non-empty set; nextInt(0) would throw.
                if (itemsOfTheSamePriority.isEmpty())
                    itemsCurrentlyAvailableBySortedPriority.remove(item.getPriority());

                if (isAvailable && currentItem == null && !itemsCurrentlyAvailable.isEmpty())
                    showNewItem();
            } else
                ManagedLog.w(LOG_TAG, "itemsOfTheSamePriority is null");
        }
    }

    /**
     * Returns the timecode of the last usage of the "reset quick infos" functionality.
     *
     * @return the timecode of the last usage of the "reset quick infos" functionality.
     */
    public static long getLastQuickInfoResetTimecode() {
        return lastQuickInfoResetTimecode;
    }

    /**
     * Shows a new item, if possible.
     * This gets called, if the new item has a priority higher than the currently shown item.
     */
    private static void showNewItem() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "showNewItem()");

        if (!isAvailable)
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "quick infos are currently disabled");
        else {
            if (currentItem != null) {
                // The current item is always among the available ones, so one or fewer leaves
                // nothing else to show.
                if (itemsCurrentlyAvailable.size() <= 1) {
                    ManagedLog.iTagged(LOG_TAG, LOG_TAG, "showNewItem() nothing new to show");
                    return;
                }

                // With no higher bucket and no other item at the current priority, there is
                // nothing to switch to. If the current bucket holds more, the pick below is random
                // and can return the current item.
                if (itemsCurrentlyAvailableBySortedPriority.higherEntry(currentItem.getPriority()) == null && itemsCurrentlyAvailableBySortedPriority.get(currentItem.getPriority()).size() <= 1) {
                    // there is no higher priority than the current one
                    ManagedLog.iTagged(LOG_TAG, LOG_TAG, "showNewItem() nothing new to show");
                    return;
                }
            } else if (itemsCurrentlyAvailable.isEmpty()) {
                ManagedLog.iTagged(LOG_TAG, LOG_TAG, "showNewItem() nothing to show");
                return;
            }

            // The current item is hidden before the container lookup; if the lookup fails, nothing
            // is shown and currentItem stays null.
            if (currentItem != null)
                removeCurrentItemUsage();

            ViewGroup containerForItemViews = getContainerForItemViews();
            if (containerForItemViews != null) {
                // get new item
                Integer priority = itemsCurrentlyAvailableBySortedPriority.lastKey();
                Set<QuickInfoItem> currentHighestPriorityItems = itemsCurrentlyAvailableBySortedPriority.get(priority);
                // Example: three items at the top priority give an index of 0 to 2. Index 2 takes
                // the first element and then advances twice, to the third. The index counts within
                // the set's iteration order.
                int randomIndex = randomNumberGenerator.nextInt(currentHighestPriorityItems.size());
                Iterator<QuickInfoItem> iterator = currentHighestPriorityItems.iterator();
                currentItem = iterator.next();
                for (int i = 0; i < randomIndex; i++)
                    currentItem = iterator.next(); // iterate until specific (random) item is found

                ManagedLog.iTagged(LOG_TAG, LOG_TAG, "showNewItem() showing item: %s", currentItem.getIdentifier());

                currentItem.showQuickInfoView(containerForItemViews);
            }
        }
    }

    /**
     * Removes the current item usage.
     * This gets called, if the current item has a priority lower than the new item.
     */
    private static void removeCurrentItemUsage() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "removeCurrentItemUsage()");
        
        if (currentItem == null)
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "removeCurrentItemUsage() no current item");
        else {
            // Hide before clearing the reference, so the item is still reachable while its view is
            // removed.
            currentItem.hideQuickInfoView();
            currentItem = null;
        }
    }
}
