/*
 * Locks groups of interface views while named operations are in progress, and releases them when a
 * matching command, event or timeout arrives. FunctionalityLockerRepository builds the named
 * lockers and keys them by identifier. Each BasicFunctionalityLocker listens for its start command
 * or event types, and while it is active it locks every registered
 * BackgroundProgressLayerSecuredGroup. A group shows its progress layer until all of its locking
 * sources have released it. FunctionalityLockedComponent views read locker identifiers from layout
 * attributes, join the matching lockers when attached and leave them when detached. A lookup by
 * identifier only succeeds after FunctionalityLockerRepository.initialize has filled the shared
 * map.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ServiceConnector;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomFrameLayout;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.BackgroundProgressLayer;
import com.allaza.AGEphone.Messaging.ActivityCommandIntent;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static nested types and constants, so it acts purely as a namespace.
 */
public class FunctionalityLocker
{
    /**
     * Passed as the tag to every ManagedLog call in this file, so all locker logging can be
     * filtered together.
     */
    public static final String FUNCTIONALITY_LOCKER_TAG = "FUNCTIONALITY_LOCKER";

    // concrete locker identifiers (that are used to reference a specific instance)
    public static final String FUNCTIONALITY_RECONNECT_ACCOUNT = "ReconnectAccount";
    /**
     * Identifiers that code elsewhere can look up by name; each must match the identifier given at
     * registration in FunctionalityLockerRepository.initialize.
     */
    public static final String FUNCTIONALITY_HOLD_ALL_EXCEPT = "HoldAllExcept";

    /**
     * Anything that can lock a secured group. Groups keep sources in a hash set, so a source is
     * counted once no matter how often it locks. getIdentifier is used only in log output.
     */
    public static interface BackgroundProgressLayerSecuredGroupLockingSource
    {
        String getIdentifier();
    }

    /**
     * Repository for the different functionality lockers used within the application
     */
    public static class FunctionalityLockerRepository
    {
        private static final String LOG_TAG = "FunctionalityLockerRepository";

        /**
         * Static and shared by the whole process; lockers are found here by their identifier
         * string.
         */
        protected static Map<String, BasicFunctionalityLocker> mappedComponents = new HashMap<String, BasicFunctionalityLocker>();

        /**
         * Clears the map and then registers the fixed set of lockers, so calling it again starts
         * from an empty map rather than adding duplicates.
         */
        public static void initialize()
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "initializing " + LOG_TAG);

            mappedComponents.clear();

            // Locks on the hold or unhold command and unlocks on the hold or disconnect event. It
            // has no timeout, so only one of those events ends it. The empty braces make an
            // anonymous subclass with no overrides, so it behaves exactly like
            // BasicFunctionalityLocker.
            registerComponent(new BasicFunctionalityLocker("Hold",
                    new MessagingTypes.CommandType[]{MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD,
                            MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_UNHOLD},
                    new MessagingTypes.EventType[]{MessagingTypes.EventType.EVENT_ON_CALL_HOLD,
                            MessagingTypes.EventType.EVENT_ON_CALL_DISCONNECTED})
            {
            });

            // Uses the timeout constructor: it locks on the hold-all-except command and unlocks on
            // the completion event, or after 30 s (30 * 1000L = 30000 ms) if that event never
            // arrives.
            registerComponent(new BasicFunctionalityLocker(FUNCTIONALITY_HOLD_ALL_EXCEPT,
                    30,
                    new MessagingTypes.CommandType[]{MessagingTypes.CommandType.COMMAND_SIP_MANAGER_CALL_HOLD_ALL_EXCEPT},
                    new MessagingTypes.EventType[]{MessagingTypes.EventType.EVENT_ON_CALL_HOLD_ALL_EXCEPT_COMPLETE}));

            // Arguments are start commands, start events, stop commands, stop events. It locks on
            // the restart command or the stop-result event, and unlocks only on the start-finished
            // event or after its 30 s timeout.
            registerComponent(new BasicFunctionalityLocker(FUNCTIONALITY_RECONNECT_ACCOUNT,
                    30,
                    new MessagingTypes.CommandType[]{MessagingTypes.CommandType.COMMAND_SIP_MANAGER_RESTART},
                    new MessagingTypes.EventType[]{MessagingTypes.EventType.EVENT_CMD_ON_STOP_RESULT},
                    new MessagingTypes.CommandType[0],
                    new MessagingTypes.EventType[]{MessagingTypes.EventType.EVENT_SIP_MANAGER_START_FINISHED}));
            // Starts the reconnect locker active at once, so its groups stay locked until
            // start-finished arrives or 30 s pass. It relies on the registration just above,
            // because getComponent returns null for an unknown identifier.
            getComponent(FUNCTIONALITY_RECONNECT_ACCOUNT).activate();
        }

        /**
         * Only empties the lookup map; the lockers' handlers and timeouts are released by
         * BasicFunctionalityLocker.dispose.
         */
        public static void dispose()
        {
            mappedComponents.clear();
        }

        public static void registerComponent(BasicFunctionalityLocker lockable)
        {
            // put stores the new locker before the check. A non-null return means the identifier
            // was already present, and that duplicate registration throws.
            if (mappedComponents.put(lockable.getIdentifier(), lockable) != null)
                throw new RuntimeException(String.format("component identifier is already in use (%s)", lockable.getIdentifier()));
        }

        /**
         * For an unknown identifier it reports an error and returns null, so callers such as
         * prepare must check the result.
         */
        public static BasicFunctionalityLocker getComponent(String identifier)
        {
            if (!mappedComponents.containsKey(identifier))
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Trying to access unknown component");
                return null;
            }

            return mappedComponents.get(identifier);
        }
    }

    // basic locker for a functionality
    // - activates when an intent is received
    // - deactivates when a different intent is received
    // - activates/deactivates groups of components to lock
    public static class BasicFunctionalityLocker implements
            ActivityBroadcastReceiver.CustomServiceEventHandler,
            ServiceConnector.CustomActivityCommandHandler,
            BackgroundProgressLayerSecuredGroupLockingSource
    {
        private static final String LOG_TAG = "BasicFunctionalityLocker";

        /**
         * Every constructor that takes arguments adds its instance here, so the static initialize
         * and dispose reach all of those lockers.
         */
        protected static Set<BasicFunctionalityLocker> createdInstances = new HashSet<BasicFunctionalityLocker>();

        protected String identifier;
        protected List<BackgroundProgressLayerSecuredGroup> interfaceComponentsToLock = new LinkedList<BackgroundProgressLayerSecuredGroup>();
        protected boolean isActivated = false; // represents that the component is currently locked or not
        protected boolean usesActivationTimeout = false;
        protected int activationTimeoutInSeconds = -1; // timeout for automatic deactivation in case that the stop event is lost (in seconds)
        /**
         * The handler and runnable are only created by the timeout constructor; every use is
         * guarded by usesActivationTimeout.
         */
        protected Handler activationTimeoutHandler = null;
        protected Runnable activationTimeoutRunnable = null;

        // sets used to determine when the activation/deactivation intents arrive
        protected Set<MessagingTypes.CommandType> commandTypesThatStartActivation = new HashSet<MessagingTypes.CommandType>();
        protected Set<MessagingTypes.EventType> eventTypesThatStartActivation = new HashSet<MessagingTypes.EventType>();
        protected Set<MessagingTypes.CommandType> commandTypesThatStopActivation = new HashSet<MessagingTypes.CommandType>();
        protected Set<MessagingTypes.EventType> eventTypesThatStopActivation = new HashSet<MessagingTypes.EventType>();

        public static void initialize()
        {
            // initialize all instances
            for (BasicFunctionalityLocker locker : BasicFunctionalityLocker.createdInstances)
                locker.initializeInstance();
        }

        public static void dispose()
        {
            // dispose of all created instances
            for (BasicFunctionalityLocker locker : BasicFunctionalityLocker.createdInstances)
                locker.disposeInstance();

            // Cleared after disposing, so a later initialize only sees lockers created after this
            // point.
            BasicFunctionalityLocker.createdInstances.clear();
        }

        /**
         * Leaves identifier null and every set empty, and does not add itself to createdInstances,
         * so the static initialize and dispose skip it.
         */
        public BasicFunctionalityLocker()
        {

        }

        public BasicFunctionalityLocker(String identifier,
                                        MessagingTypes.CommandType[] commandTypesThatStartActivation,
                                        MessagingTypes.EventType[] eventTypesThatStartActivation,
                                        MessagingTypes.CommandType[] commandTypesThatStopActivation,
                                        MessagingTypes.EventType[] eventTypesThatStopActivation)
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "creating \"%s\" " + LOG_TAG, identifier);

            this.identifier = identifier;

            // A null array is treated as empty. The delegating constructors pass null for the sets
            // they do not take.
            if (commandTypesThatStartActivation != null)
                this.commandTypesThatStartActivation.addAll(Arrays.asList(commandTypesThatStartActivation));
            if (eventTypesThatStartActivation != null)
                this.eventTypesThatStartActivation.addAll(Arrays.asList(eventTypesThatStartActivation));

            if (commandTypesThatStopActivation != null)
                this.commandTypesThatStopActivation.addAll(Arrays.asList(commandTypesThatStopActivation));
            if (eventTypesThatStopActivation != null)
                this.eventTypesThatStopActivation.addAll(Arrays.asList(eventTypesThatStopActivation));

            // Recorded even when the locker is never registered in the repository.
            BasicFunctionalityLocker.createdInstances.add(this);
        }

        // commandTypesThatStartActivation, eventTypesThatStopActivation
        public BasicFunctionalityLocker(String identifier, MessagingTypes.CommandType[] commandTypesThatStartActivation, MessagingTypes.EventType[] eventTypesThatStopActivation)
        {
            this(identifier, commandTypesThatStartActivation, null, null, eventTypesThatStopActivation);
        }

        // commandTypesThatStartActivation, eventTypesThatStopActivation
        public BasicFunctionalityLocker(String identifier, int activationTimeoutInSeconds, MessagingTypes.CommandType[] commandTypesThatStartActivation, MessagingTypes.EventType[] eventTypesThatStopActivation)
        {
            this(identifier, activationTimeoutInSeconds, commandTypesThatStartActivation, null, null, eventTypesThatStopActivation);
        }

        // commandTypesThatStartActivation, eventTypesThatStartActivation, commandTypesThatStopActivation, eventTypesThatStopActivation
        public BasicFunctionalityLocker(String identifier, int activationTimeoutInSeconds, MessagingTypes.CommandType[] commandTypesThatStartActivation, MessagingTypes.EventType[] eventTypesThatStartActivation, MessagingTypes.CommandType[] commandTypesThatStopActivation, MessagingTypes.EventType[] eventTypesThatStopActivation)
        {
            // Runs the full constructor first, then enables the timeout. new Handler() binds to
            // the Looper of the constructing thread, so the timeout runnable runs on that thread.
            this(identifier, commandTypesThatStartActivation, eventTypesThatStartActivation, commandTypesThatStopActivation, eventTypesThatStopActivation);

            // initialize timeout mechanism
            this.usesActivationTimeout = true;
            this.activationTimeoutInSeconds = activationTimeoutInSeconds;
            this.activationTimeoutHandler = new Handler();
            this.activationTimeoutRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    ManagedLog.wTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Locking of component timed out (%s)", identifier);

                    // Ends the lock as if a stop intent had arrived. deactivate also re-registers
                    // the start handlers, so the locker can trigger again later.
                    deactivate();
                }
            };
        }

        /**
         * Registers only the start handlers, which matches the inactive state a new locker starts
         * in. The stop handlers are added by activate.
         */
        public void initializeInstance()
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "initializing \"%s\" " + LOG_TAG, identifier);
            if (!commandTypesThatStartActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().addCustomIntentHandler(this);
            if (!eventTypesThatStartActivation.isEmpty())
                ActivityBroadcastReceiver.addCustomIntentHandler(this);
        }

        /**
         * Warns about groups still registered and drops them without unlocking them.
         */
        public void disposeInstance()
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "disposing \"%s\" " + LOG_TAG, identifier);

            if (!interfaceComponentsToLock.isEmpty())
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still components to lock registered!");
                if (AGEphoneProfile.isDebug())
                    for (BackgroundProgressLayerSecuredGroup component : interfaceComponentsToLock)
                        ManagedLog.wTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG + " LIFECYCLE", "component to lock still registered : %s", component.toString());
                interfaceComponentsToLock.clear();
            }

            // remove broadcast receivers...
            if (!commandTypesThatStartActivation.isEmpty() || !commandTypesThatStopActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().removeCustomIntentHandler(this);
            if (!eventTypesThatStartActivation.isEmpty() || !eventTypesThatStopActivation.isEmpty())
                ActivityBroadcastReceiver.removeCustomIntentHandler(this);

            // remove possible timeout callbacks
            if (usesActivationTimeout)
                activationTimeoutHandler.removeCallbacks(activationTimeoutRunnable);
        }

        /**
         * Rejects a duplicate with false. If the locker is already active, the new group is locked
         * at once, so a view added mid-operation matches the current state.
         */
        public boolean addInterfaceComponentToLock(BackgroundProgressLayerSecuredGroup component)
        {
            if (this.interfaceComponentsToLock.contains(component))
                return false;

            if (isActivated)
                component.lock(this);

            this.interfaceComponentsToLock.add(component);

            return true;
        }

        /**
         * Returns false for a group that was never added. An active locker unlocks the group
         * before dropping it, so the group does not keep this locker as a source.
         */
        public boolean removeInterfaceComponentToLock(BackgroundProgressLayerSecuredGroup component)
        {
            if (!this.interfaceComponentsToLock.contains(component))
                return false;

            if (isActivated)
                component.unlock(this);

            this.interfaceComponentsToLock.remove(component);

            return true;
        }

        /**
         * Does nothing when already active, so repeated start intents neither lock twice nor
         * restart the timeout.
         */
        public void activate()
        {
            if (isActivated)
                return;

            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Activating functionality locker \"%s\"", identifier);

            for (BackgroundProgressLayerSecuredGroup component : interfaceComponentsToLock)
                component.lock(this);

            // update message-handling intents
            // - deactivate intents that are not needed in the active state
            if (!commandTypesThatStartActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().removeCustomIntentHandler(this);
            if (!eventTypesThatStartActivation.isEmpty())
                ActivityBroadcastReceiver.removeCustomIntentHandler(this);
            // - activate intents that are needed in the active state to end this state again
            if (!commandTypesThatStopActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().addCustomIntentHandler(this);
            if (!eventTypesThatStopActivation.isEmpty())
                ActivityBroadcastReceiver.addCustomIntentHandler(this);

            // start activation timeout handling
            if (usesActivationTimeout)
                activationTimeoutHandler.postDelayed(activationTimeoutRunnable, this.activationTimeoutInSeconds * 1000L);

            // Set only after all steps above, so the early return guards a fully activated locker.
            isActivated = true;
        }

        /**
         * Mirrors activate: it unlocks every group, swaps the stop handlers back to the start
         * handlers and cancels any pending timeout. When already inactive it does nothing.
         */
        public void deactivate()
        {
            if (!isActivated)
                return;

            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Deactivating functionality locker \"%s\"", identifier);

            for (BackgroundProgressLayerSecuredGroup component : interfaceComponentsToLock)
                component.unlock(this);

            // update message-handling intents
            // - deactivate intents that are not needed in the inactive state
            if (!commandTypesThatStopActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().removeCustomIntentHandler(this);
            if (!eventTypesThatStopActivation.isEmpty())
                ActivityBroadcastReceiver.removeCustomIntentHandler(this);
            // - activate intents that are needed in the inactive state to activate the locker again
            if (!commandTypesThatStartActivation.isEmpty())
                GlobalClassAccess.getServiceConnector().addCustomIntentHandler(this);
            if (!eventTypesThatStartActivation.isEmpty())
                ActivityBroadcastReceiver.addCustomIntentHandler(this);

            // remove possible timeout callbacks
            if (usesActivationTimeout)
                activationTimeoutHandler.removeCallbacks(activationTimeoutRunnable);

            isActivated = false;
        }

        @Override
        public boolean handleServiceEvent(ServiceEventIntent serviceEvent)
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "\"%s\" " + "handleServiceEvent(%s)", identifier, serviceEvent.getEventType().toString());

            // Stop is checked before start. An event type in both sets therefore deactivates and
            // then reactivates an active locker, which relocks its groups and restarts the
            // timeout.
            if (eventTypesThatStopActivation.contains(serviceEvent.getEventType()))
            {
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "eventTypesThatStopActivation correspond to intent");
                deactivate();
            }

            if (eventTypesThatStartActivation.contains(serviceEvent.getEventType()))
            {
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "eventTypesThatStartActivation correspond to intent");
                activate();
            }

            // don't propagate
            return false;
        }

        @Override
        public boolean handleActivityCommand(ActivityCommandIntent activityCommand)
        {
            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "\"%s\" " + "handleActivityCommand(%s)", identifier, activityCommand.getCommandType().toString());

            // Same order as handleServiceEvent: a command in both sets ends the current lock first
            // and then starts a new one.
            if (commandTypesThatStopActivation.contains(activityCommand.getCommandType()))
            {
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "commandTypesThatStopActivation correspond to intent");
                deactivate();
            }

            if (commandTypesThatStartActivation.contains(activityCommand.getCommandType()))
            {
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "commandTypesThatStartActivation correspond to intent");
                activate();
            }

            // don't propagate
            return false;
        }

        @Override
        public String getIdentifier()
        {
            return identifier;
        }

        public boolean isActivated()
        {
            return this.isActivated;
        }

        /**
         * Same value as isActivated: an active locker is the same thing as a locked functionality.
         */
        public boolean isLocked()
        {
            return this.isActivated;
        }

        /**
         * Returns the identifier, which makes the source lists that unlock and the debug output
         * print readable.
         */
        @Override
        public String toString()
        {
            return identifier;
        }
    }


    /**
     * Internal part of the background progress layer that manages locking using multiple sources
     */
    public static class BackgroundProgressLayerSecuredGroup extends CustomFrameLayout implements
            BackgroundProgressLayer.OnBackgroundProgressLayerHideListener
    {
        private static final String LOG_TAG = "BackgroundProgressLayerSecuredGroup";

        /**
         * Filled by the constructors and again by onFinishInflate. Because it is a set, adding the
         * same view twice keeps a single entry.
         */
        protected static Set<BackgroundProgressLayerSecuredGroup> createdInstances = new HashSet<BackgroundProgressLayerSecuredGroup>();

        protected BackgroundProgressLayer progressLayer;
        /**
         * Each source that currently holds the lock. The progress layer stays shown until this set
         * is empty.
         */
        protected Set<BackgroundProgressLayerSecuredGroupLockingSource> currentLockingSources = new HashSet<BackgroundProgressLayerSecuredGroupLockingSource>();

        // optional identifier of this view from the layout attributes, used in log output
        private String viewIdentifierOrNull = null;

        public static void initialize()
        {
            // initialize all instances
            for (BackgroundProgressLayerSecuredGroup component : BackgroundProgressLayerSecuredGroup.createdInstances)
                component.initializeInstance();
        }

        public static void dispose()
        {
            // dispose of all created instances
            for (BackgroundProgressLayerSecuredGroup component : BackgroundProgressLayerSecuredGroup.createdInstances)
                component.disposeInstance();

            BackgroundProgressLayerSecuredGroup.createdInstances.clear();
        }

        /**
         * Reads no attributes, so viewIdentifierOrNull stays null and log messages call the group
         * unnamed.
         */
        public BackgroundProgressLayerSecuredGroup(Context context)
        {
            super(context);
            BackgroundProgressLayerSecuredGroup.createdInstances.add(this);
        }

        public BackgroundProgressLayerSecuredGroup(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            initializeFromAttributeSet(context, attrs);
            BackgroundProgressLayerSecuredGroup.createdInstances.add(this);
        }

        public BackgroundProgressLayerSecuredGroup(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            initializeFromAttributeSet(context, attrs);
            BackgroundProgressLayerSecuredGroup.createdInstances.add(this);
        }


        private void initializeFromAttributeSet(Context context, AttributeSet attrs)
        {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_BackgroundProgressLayerSecuredGroup);
            this.viewIdentifierOrNull = a.getString(R.styleable.com_allaza_AGEphone_BackgroundProgressLayerSecuredGroup_viewIdentifier);
            // An empty attribute is turned into null, so the logging branches only need a null
            // check.
            if (TextUtils.isEmpty(this.viewIdentifierOrNull))
                this.viewIdentifierOrNull = null;
            a.recycle();
        }

        /**
         * progressLayer is only assigned here, so initializeInstance, lock and unlock need this
         * method to have run first.
         */
        @Override
        public void onFinishInflate()
        {
            super.onFinishInflate();

            LayoutInflater inflater = LayoutInflater.from(super.getContext());
            // Inflates the progress layer layout as a child of this view, so it covers the view's
            // other children.
            inflater.inflate(R.layout.view_various_background_progress_layer, this);

            progressLayer = (BackgroundProgressLayer) UserInterface.findSubViewWithAssertion(this, R.id.ProgressLayer);
            // Registers this group as the hide listener, so the group is told when the layer
            // hides.
            progressLayer.setOnBackgroundProgressLayerHideListener(this);

            BackgroundProgressLayerSecuredGroup.createdInstances.add(this);
        }

        public void initializeInstance() // called from initialize()
        {
            // hide the progress layer by default since this will disable all covered elements
            this.progressLayer.setVisibility(GONE, true);
        }

        public void disposeInstance() // called from dispose()
        {
            // Warns about leftover sources and then forgets them. It does not hide the layer.
            if (!currentLockingSources.isEmpty())
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still locking users registered!");
                if (AGEphoneProfile.isDebug())
                    for (BackgroundProgressLayerSecuredGroupLockingSource lockingSource : currentLockingSources)
                        ManagedLog.wTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG + " LIFECYCLE", "locking user still registered : %s", lockingSource.toString());

                currentLockingSources.clear();
            }
        }

        /**
         * For example, if both Hold and HoldAllExcept lock one group, the set holds two sources.
         * Unlocking Hold leaves the layer shown, and unlocking HoldAllExcept then hides it.
         */
        public void lock(BackgroundProgressLayerSecuredGroupLockingSource lockingSource)
        {
            if (viewIdentifierOrNull == null)
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Received request to lock unnamed component (%s)", lockingSource.getIdentifier());
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Received request to lock component \"%s\" (%s)", viewIdentifierOrNull, lockingSource.getIdentifier());

            if (!currentLockingSources.isEmpty())
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Component is already locked, only resetting timeout");

            // Adding a source that is already present leaves the set unchanged, but show is still
            // called each time.
            currentLockingSources.add(lockingSource);

            progressLayer.show(30);
        }

        public void unlock(BackgroundProgressLayerSecuredGroupLockingSource lockingSource)
        {
            if (viewIdentifierOrNull == null)
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Received request to unlock unnamed component (%s)", lockingSource.getIdentifier());
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Received request to unlock component \"%s\" (%s)", viewIdentifierOrNull, lockingSource.getIdentifier());

            if (!currentLockingSources.remove(lockingSource))
                ;

            // The layer is hidden only when no source remains; otherwise the remaining sources are
            // logged by their toString, which for lockers is the identifier.
            if (currentLockingSources.isEmpty())
                progressLayer.hide();
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Component remains locked because of other locking sources (%s)", TextUtils.join(", ", currentLockingSources));
        }

        /**
         * Whenever the layer hides, every source is forgotten. A later unlock from a former source
         * then finds an empty set and calls hide again.
         */
        @Override
        public void onBackgroundProgressLayerHide()
        {
            currentLockingSources.clear();
        }

        public String getViewIdentifierOrNull()
        {
            return viewIdentifierOrNull;
        }
    }

    /**
     * Wrapper for an interface component that contains the views to lock
     */
    public static class FunctionalityLockedComponent extends BackgroundProgressLayerSecuredGroup
    {
        private static final String LOG_TAG = "FunctionalityLockedComponent";

        protected String[] functionalityIdentifiers = null;
        /**
         * Lockers this view has joined. prepare fills it and disposeInstance empties it.
         */
        protected Set<BasicFunctionalityLocker> functionalityLockers = new HashSet<BasicFunctionalityLocker>();

        public FunctionalityLockedComponent(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_FunctionalityLockedComponent);
            String functionalityIdentifierString = a.getString(R.styleable.com_allaza_AGEphone_FunctionalityLockedComponent_functionalityIdentifier);
            a.recycle();

            // Splits on single whitespace characters, so "Hold ReconnectAccount" gives two
            // identifiers, each looked up by prepare.
            this.functionalityIdentifiers = functionalityIdentifierString.split("\\s");
        }

        public FunctionalityLockedComponent(Context context, String[] functionalityIdentifiers)
        {
            super(context);
            this.functionalityIdentifiers = functionalityIdentifiers;
            // no inflation happens for this constructor, so add the progress layer here
            onFinishInflate();
        }

        /**
         * Runs the base step first, which hides the progress layer, and then joins the lockers. A
         * locker that is already active locks the view again right away through
         * addInterfaceComponentToLock.
         */
        @Override
        public void initializeInstance() // called from initialize() and onAttachedToWindow()
        {
            super.initializeInstance();

            if (super.getViewIdentifierOrNull() != null)
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Initializing component \"%s\"", super.getViewIdentifierOrNull());
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Initializing unnamed component");

            // register with the functionality lockers named in the identifiers
            prepare();
        }

        @Override
        public void disposeInstance() // called from dispose() and onDetachedFromWindow()
        {
            if (super.getViewIdentifierOrNull() != null)
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Disposing component \"%s\"", super.getViewIdentifierOrNull());
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Disposing unnamed component");

            // dispose of all registered functionality lockers
            for (BasicFunctionalityLocker functionality : functionalityLockers)
            {
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Deregistering from identifier \"%s\"", functionality.getIdentifier());
                functionality.removeInterfaceComponentToLock(this);
            }
            // Cleared so the next prepare, for example on reattach, registers with the lockers
            // again.
            functionalityLockers.clear();

            // Runs after leaving the lockers, so the base class only warns about sources that are
            // not among this view's lockers.
            super.disposeInstance();
        }

        @Override
        public void onAttachedToWindow()
        {
            super.onAttachedToWindow();

            // Attaching also runs the full initialization; the empty-set check in prepare stops
            // repeated calls from registering twice.
            initializeInstance();
        }

        private void prepare()
        {
            if (super.getViewIdentifierOrNull() != null)
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Preparing component \"%s\"", super.getViewIdentifierOrNull());
            else
                ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Preparing unnamed component");

            // Registration only happens when the view belongs to no lockers, which keeps the
            // static initialize and onAttachedToWindow from doubling it.
            if (functionalityLockers.isEmpty())
                for (String identifier : functionalityIdentifiers)
                {
                    ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Registering for identifier \"%s\"", identifier);
                    BasicFunctionalityLocker functionality = FunctionalityLockerRepository.getComponent(identifier);
                    if (functionality == null)
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Xml file specifies non existent functionality locker (%s)", identifier);
                    else
                    {
                        if (functionality.isLocked())
                            ManagedLog.dTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Functionality is currently locked");
                        else
                            ManagedLog.vTagged(LOG_TAG, FUNCTIONALITY_LOCKER_TAG, "Functionality is not locked currently");
                        // addInterfaceComponentToLock locks this view immediately if the locker is
                        // active, so the view matches the state it was added in.
                        functionality.addInterfaceComponentToLock(this);
                        functionalityLockers.add(functionality);
                    }

                }
        }

        @Override
        public void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            // Detaching leaves every locker, so a detached view is no longer locked or unlocked by
            // them.
            disposeInstance();
        }
    }

}
