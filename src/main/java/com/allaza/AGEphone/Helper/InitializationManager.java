package com.allaza.AGEphone.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// manages the initialization state of the various components
public class InitializationManager
{
    private static final String LOG_TAG = "InitializationManager";

    // instance
    private static InitializationManager instance = null;

    // enum with the various initialization element types
    public enum InitializationElementType
    {
        ERROR_MANAGER,
        DIALOG_MANAGER,
        USER_INTERFACE,
        USER_INTERFACE_COMPONENTS,
        ACCOUNT_MANAGER,
        CALL_MANAGER,
        CONVERSATION_MANAGER,
        SCREENLOCK_MANAGER,
        SERVICE_CONNECTOR,
        ACTIVITY_RESULT_MANAGER
    }

    // interface for an initialization element
    public interface InitializationElement
    {
        // returns the initialization element's type
        public InitializationElementType getInitializationElementType();

        // returns whether the element has been initialized
        public boolean isInitialized();

        // returns an array of those elements which have to be initialized before this component can be initialized
        public InitializationElementType[] getInitializationDependencies();

        // returns an array of those elements which are required to properly run (not necessarily initialized)
        public InitializationElementType[] getWorkingDependencies();

        // rolls back partial initialization of the element
        public void rollbackInitialization();
    }

    // map of the initialized elements
    private Map<InitializationElementType, InitializationElement> initializedElements = new HashMap<InitializationElementType, InitializationElement>();

    // list of the needed elements
    private Set<InitializationElementType> neededElements = new HashSet<InitializationElementType>();

    // list of all elements in order of initialization
    private LinkedList<InitializationElement> initializationOrder = new LinkedList<InitializationElement>();

    // boolean indicating whether the initialization has finished
    private boolean hasInitializionFinished = false;

    // indicates whether disposing has started
    private boolean hasDisposingBegun = false;

    /**
     * Only startInitialization() creates an instance, and at most one exists at a time.
     */
    private InitializationManager()
    {

    }

    // enum containing the various reasons for an unsuccessful beginning of disposing
    public enum StartDisposingResult
    {
        SUCCESS,
        NO_INSTANCE,
        STILL_INITIALIZING,
        ALREADY_DISPOSED;
    }

    // static method to start the initialization
    public static boolean startInitialization()
    {
        // The instance stays set until finishDisposing() clears it, so a new cycle can start only
        // after finishDisposing() or rollbackInitialization() has run.
        if (instance != null)
        {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] startInitialization() There is already an initialization instance running");
            return false;
        }

        // create an instance
        instance = new InitializationManager();

        return true;
    }

    // static method to set an element as initialized
    public static void elementHasBeenInitialized(InitializationElement element)
    {
        // if no instance has been created: error
        if (instance == null)
        {
            // Misordered calls are logged and ignored, never thrown.
            ManagedLog.e(LOG_TAG, "Trying to initialize %s, but Initialization Manager has not been initialized", element.getInitializationElementType().toString());
            return;
        }

        // if the initialization has finished: error
        if (instance.hasInitializionFinished)
        {
            ManagedLog.e(LOG_TAG, "Trying to initialize %s, but initialization has already been finished", element.getInitializationElementType().toString());
            return;
        }

        // retrieve the type of the initialized element
        InitializationElementType type = element.getInitializationElementType();

        // if this element has already been initialized: warning
        if (instance.initializedElements.containsKey(type))
        {
            // A duplicate is only logged: the new element replaces the map entry and is appended
            // to initializationOrder again, so a rollback calls it twice.
            ManagedLog.e(LOG_TAG, "Element %s was already marked as initialized", type.toString());
        }

        // check whether all needed elements have been initialized before this element
        for (InitializationElementType requiredElement : element.getInitializationDependencies())
        {
            if (!instance.initializedElements.containsKey(requiredElement))
            {
                // A missing dependency is only logged; the element is still registered, so
                // dependencies must report themselves before the elements that need them.
                ManagedLog.e(LOG_TAG, "Initialization of element %s failed because required dependency is missing (%s)", type.toString(), requiredElement.toString());
            }
        }

        // add the element to the initialized elements
        instance.initializedElements.put(type, element);
        instance.initializationOrder.add(element);

        // set that the element is needed
        for (InitializationElementType requiredElement : element.getWorkingDependencies())
        {
            // Working dependencies accumulate here and are compared against the initialized
            // elements in finishInitialization(InitializationElementType[]).
            instance.neededElements.add(requiredElement);
        }
    }

    /**
     * Merges the caller's extra needed types, cross-checks needed against initialized in both
     * directions, then delegates to finishInitialization().
     */
    public static void finishInitialization(InitializationElementType[] elementsToBeUsed)
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized");
            return;
        }

        // if the initialization has finished: error
        if (instance.hasInitializionFinished)
        {
            ManagedLog.e(LOG_TAG, "Initialization has already been finished");
            return;
        }

        for (InitializationElementType elementToBeUsed : elementsToBeUsed)
        {
            instance.neededElements.add(elementToBeUsed);
        }

        // copy the set of initialized elements to a working set
        Set<InitializationElementType> initializedElementsMarker = new HashSet<InitializationElementType>(instance.initializedElements.keySet());

        // check all needed elements and remove them from the currently initialized elements
        // if an element is needed is not marked as initialized: error
        for (InitializationElementType requiredElement : instance.neededElements)
        {
            // remove() returns false for a needed type that was never initialized; whatever is
            // left in the copy afterwards was initialized without being needed.
            if (!initializedElementsMarker.remove(requiredElement))
            {
                ManagedLog.e(LOG_TAG, "Needed element %s has not been initialized", requiredElement.toString());
            }
        }

        // if there are still initialized elements left: warning
        for (InitializationElementType initializedElement : initializedElementsMarker)
        {
            ManagedLog.e(LOG_TAG, "Element %s has been initialized but was not marked as needed", initializedElement.toString());
        }

        // finish the initialization
        finishInitialization();
    }

    // static method to finish the initialization process
    public static void finishInitialization()
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized");
            return;
        }

        // if the initialization has finished: error
        if (instance.hasInitializionFinished)
        {
            ManagedLog.e(LOG_TAG, "Initialization has already been finished");
            return;
        }

        // check whether all registered elements have been initialized properly
        for (Map.Entry<InitializationElementType,InitializationElement> initializedElement : instance.initializedElements.entrySet())
        {
            // Being registered is not taken as proof: each element's own isInitialized() is asked
            // again here.
            if (!initializedElement.getValue().isInitialized())
            {
                ManagedLog.e(LOG_TAG, "Element %s has not been initialized properly", initializedElement.getKey().toString());
            }
        }

        // set the flag
        instance.hasInitializionFinished = true;
    }

    // returns whether an element has been initialized correctly
    public static boolean isElementInitialized(InitializationElementType elementType)
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized");
            return false;
        }

        // True only if the type is registered and the element reports itself initialized; once
        // elementHasBeenDisposed() removes it, this returns false.
        InitializationElement element = instance.initializedElements.get(elementType);
        return (element != null && element.isInitialized());
    }

    // starts the disposing process
    public static StartDisposingResult startDisposing()
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized");
            return StartDisposingResult.NO_INSTANCE;
        }

        // if the initialization is still running: fail
        if (!instance.hasInitializionFinished)
        {
            ManagedLog.e(LOG_TAG, "Initialization has not been finished");
            return StartDisposingResult.STILL_INITIALIZING;
        }

        // if disposing has already begun: error
        if (instance.hasDisposingBegun)
        {
            ManagedLog.e(LOG_TAG, "Disposing has already been started");
            return StartDisposingResult.ALREADY_DISPOSED;
        }

        // save that we have begun disposing clean-up
        instance.hasDisposingBegun = true;

        // From here on elementHasBeenDisposed() and finishDisposing() are accepted; initialization
        // calls are already refused because finishing came first.
        return StartDisposingResult.SUCCESS;
    }

    // returns whether the initialization has finished
    public static boolean getHasInitializionFinished()
    {
        // Returns false both before startInitialization() and after finishDisposing(), since both
        // leave no instance.
        if (instance == null)
            return false;

        return instance.hasInitializionFinished;
    }

    // called by an element after it has been disposed
    public static void elementHasBeenDisposed(InitializationElement element)
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized or has already been disposed");
            return;
        }

        // if disposing has not begun: error
        if (!instance.hasDisposingBegun)
        {
            ManagedLog.e(LOG_TAG, "Disposing has not been started");
            return;
        }

        // dispose the element if it is registered as initialized
        if (instance.initializedElements.remove(element.getInitializationElementType()) == null)
        {
            // The entry is looked up by type, so a different object of an already registered type
            // also clears that registration.
            ManagedLog.e(LOG_TAG, "Disposed element %s was not registered as initialized before", element.getInitializationElementType().toString());
        }
    }

    // static method to finish the disposing process
    public static void finishDisposing()
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized or has already been disposed");
            return;
        }

        // if disposing has not begun: error
        if (!instance.hasDisposingBegun)
        {
            ManagedLog.e(LOG_TAG, "Disposing has not been started");
            return;
        }

        // if there are still initialized elements left: warning
        for (Map.Entry<InitializationElementType,InitializationElement> initializedElement : instance.initializedElements.entrySet())
        {
            // Leftover elements are only logged; the instance is cleared regardless, so this cycle
            // ends either way.
            ManagedLog.e(LOG_TAG, "Element %s has not been disposed", initializedElement.getKey().toString());
        }

        // set instance to null to indicate successful disposing
        instance = null;
    }

    /**
     * Unwinds a partial or complete initialization by rolling back every registered element and
     * ending the cycle.
     */
    public static void rollbackInitialization()
    {
        // if no instance has been created: error
        if (instance == null)
        {
            ManagedLog.e(LOG_TAG, "Initialization Manager has not been initialized or has already been disposed");
            return;
        }

        // if disposing has already begun: error
        if (instance.hasDisposingBegun)
        {
            ManagedLog.e(LOG_TAG, "Disposing has already been started");
            return;
        }

        // automatically finish the initialization if it has not been finished yet
        if (!instance.hasInitializionFinished)
        {
            // Forcing the finish lets startDisposing() pass its STILL_INITIALIZING check; it also
            // logs any element not properly initialized.
            finishInitialization();
        }

        // begin disposing all elements
        startDisposing();

        // obtain the size of the initialization order list
        int initializationOrderListSize = instance.initializationOrder.size();
        // The size is read once because removeLast() shrinks the list; elements are rolled back in
        // reverse registration order, so dependents go before what they depend on.
        for (int i = 0; i < initializationOrderListSize; i++)
        {
            // rollback the initialization of the last element
            InitializationElement element = instance.initializationOrder.removeLast();
            // Unless an element reports itself through elementHasBeenDisposed(), its entry stays
            // in initializedElements and finishDisposing() logs it as not disposed.
            element.rollbackInitialization();
        }

        // finish disposing
        finishDisposing();
    }
}
