package com.allaza.AGEphone.Helper;

import android.os.Process;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;

import java.util.LinkedList;

/**
 * Monitoring of current interactions (from the user with the device, from the AGEphone service, from Android OS or a native layer, or multiple possible sources of interaction) for the current application's process.
 */
public class InteractionMonitoring
{
    /**
     * Encodes from which source the current interaction originates.
     * @see LOG_TAG_UNKNOWN_ENTRY
     * @see LOG_TAG_UNKNOWN_EXIT
     * @see LOG_TAG_USER_INTERACTION_ENTRY
     * @see LOG_TAG_USER_INTERACTION_EXIT
     * @see LOG_TAG_CODE_ENTRY
     * @see LOG_TAG_CODE_EXIT
     * @see LOG_TAG_OS_ENTRY
     * @see LOG_TAG_OS_EXIT
     */
    public enum InteractionSource
    {
        USER,               ///< The current interaction originates from the user, which interacts through UI with the user's device, and this caused any of the application's components to do some processing now
        SERVICE,            ///< The current interaction originates from the user, which interacts through UI, but this virtual interaction caused the AGEphone service to do some processing now
        ACTIVITY,           ///< The current interaction originates from the user, which interacts through UI, but this virtual interaction caused the AGEphone activity to do some processing now
        NATIVE,             ///< The current interaction originates from the user, which interacts through UI, but this virtual interaction caused the AGEphone native layer to do some processing now
        OS,                 ///< The current interaction originates from the Android OS, which may have caused the AGEphone application to do some processing now
        MULTIPLE_POSSIBLE   ///< The current interaction originates from a source than may be OS, user, application or native layer; depending on that source, the interaction must be classified accordingly and then logged instead of this entry
    }

    /**
     * Log tag for all interaction events
     */
    private final static String BASE_LOG_TAG = "INTERACTION";

    /**
     * Log tag extension for entry and exit events (which can be filtered separately)
     */
    private final static String LOG_TAG_ENTRY = "ENTRY", LOG_TAG_EXIT = "EXIT";

    /**
     * Log tag for all interaction entry events that cannot be classified by InteractionSource
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_UNKNOWN_ENTRY = BASE_LOG_TAG + " " + LOG_TAG_ENTRY;

    /**
     * Log tag for all interaction exit events that cannot be classified by InteractionSource
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_UNKNOWN_EXIT = BASE_LOG_TAG + " " + LOG_TAG_EXIT;

    /**
     * Log tag for all entry events that originate from the user, which interacts through UI with the user's device, and this caused any of the application's components to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_USER_INTERACTION_ENTRY = BASE_LOG_TAG + " USER_" + LOG_TAG_ENTRY;

    /**
     * Log tag for all exit events that originate from the user, which interacts through UI with the user's device, and this caused any of the application's components to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_USER_INTERACTION_EXIT = BASE_LOG_TAG + " USER_" + LOG_TAG_EXIT;

    /**
     * Log tag for all entry events that originate from an AGEphone component (Service or Activity), which interacts with itself and this caused any of the application's components to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_CODE_ENTRY = BASE_LOG_TAG + " CODE_" + LOG_TAG_ENTRY;

    /**
     * Log tag for all exit events that originate from an AGEphone component (Service or Activity), which interacts with itself and this caused any of the application's components to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_CODE_EXIT = BASE_LOG_TAG + " CODE_" + LOG_TAG_EXIT;

    /**
     * Log tag for all entry events that originate from the Android OS, which may have caused the AGEphone application to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_OS_ENTRY = BASE_LOG_TAG + " OS_" + LOG_TAG_ENTRY;

    /**
     * Log tag for all exit events that originate from the Android OS, which may have caused the AGEphone application to do some processing now
     * @see InteractionMonitoring
     */
    private final static String LOG_TAG_OS_EXIT = BASE_LOG_TAG + " OS_" + LOG_TAG_EXIT;

    /**
     * Log tag for this class
     */
    private final static String LOG_TAG = "ProcessInteractionMonitoring";
 
    /**
     * List of currently active interactions for each thread, which is currently interacting with the user's device
     * @see interactionEntry
     * @see interactionExit
     */
    private static SparseArray<LinkedList<InteractionSource>> activeInteractions = new SparseArray<LinkedList<InteractionSource>>();

    /**
     * Whether wrapped interactions are currently allowed for each thread, which is currently interacting with the user's device
     */
    private static SparseBooleanArray isInteractionWrappingAllowed = new SparseBooleanArray();

    /**
     * Stack traces of the entry methods where interactions originate, that are currently active, for each thread, which is currently interacting with the user's device
     */
    private static SparseArray<LinkedList<String>> activeInteractionsOriginatingStackTraces = new SparseArray<LinkedList<String>>();
    
    /**
     * Logs the entry into an interaction; if the current application runs in debug mode, the interaction is also tracked per thread
     * Make sure to call {@link interactionExit} for every entry of this interaction.
     * 
     * \param   callerId         The name of the method receiving interaction
     * \param   interactionSource   The source of the interaction
     * \param   message             A message describing the interaction
     * \param   objects             Additional message parameters
     */
    public static void interactionEntry(String callerId, InteractionSource interactionSource, String message, Object ... objects)
    {
        // Tracking only happens in debug mode. Otherwise only the tagged log is written and
        // mismatched entry and exit calls go undetected.
        if (AGEphoneProfile.isDebug() == true)
        {
            // The kernel thread id is the key in all three per-thread tables.
            int currentThreadId = Process.myTid();
            // The stack trace is built before taking the lock, keeping that work out of the
            // synchronized region.
            String originatingStackTrace = ManagedLog.getCurrentStackTraceString();
            // This one monitor guards all three per-thread tables.
            synchronized (activeInteractions)
            {
                LinkedList<InteractionSource> activeInteractionsOnThisThread = activeInteractions.get(currentThreadId);
                // A missing key reads as false, so wrapping is disallowed until it is set.
                boolean isInteractionWrappingAllowedOnThisThread = isInteractionWrappingAllowed.get(currentThreadId);
                LinkedList<String> activeInteractionsOriginatingStackTraceOnThisThread = activeInteractionsOriginatingStackTraces.get(currentThreadId);
                // A thread counts as active as long as its list exists, even if the list is empty.
                // The exit call that pops the last source deletes it.
                boolean isInteractionActive = (activeInteractionsOnThisThread != null);
                
                if (isInteractionActive == true)
                {
                    // A wrapped entry pushes its source but no stack trace, so the trace list
                    // keeps only the outermost trace. It also returns before the tagged log.
                    if (isInteractionWrappingAllowedOnThisThread == true)
                    {
                        //Wrapped interaction: only log verbosely, but still add it to the list of active interactions
                        ManagedLog.v(callerId, "wrapped interaction starts: " + message, objects);
                        activeInteractionsOnThisThread.addLast(interactionSource);
                        return;
                    }
                    else
                    {
                        //Error condition: an interaction was already active, but it is not allowed to wrap this interaction around the last
                        ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Interaction was already active, wrapped interactions are not allowed!\nLast started interaction (may be wrong if wrapped interactions are used incorrectly):\n" + activeInteractionsOriginatingStackTraceOnThisThread.getLast());
                        // After clearing, execution falls through to push this source, leaving
                        // exactly one.
                        activeInteractionsOnThisThread.clear(); //Try to recover by cleaning up this thread's active interactions
                        // The trace list now holds two entries; each later exit removes one.
                        activeInteractionsOriginatingStackTraceOnThisThread.add(originatingStackTrace); //Nevertheless, we have to add here - otherwise, later interactionExit() calls won't work properly
                    }
                }
                else
                {
                    // The first entry on a thread creates all three table entries, with wrapping
                    // disallowed.
                    activeInteractionsOnThisThread = new LinkedList<InteractionSource>();
                    activeInteractions.put(currentThreadId, activeInteractionsOnThisThread);
                    isInteractionWrappingAllowed.put(currentThreadId, false);
                    activeInteractionsOriginatingStackTraceOnThisThread = new LinkedList<String>();
                    activeInteractionsOriginatingStackTraceOnThisThread.add(originatingStackTrace);
                    activeInteractionsOriginatingStackTraces.put(currentThreadId, activeInteractionsOriginatingStackTraceOnThisThread);
                }
                
                // The matching exit removes this last element.
                activeInteractionsOnThisThread.addLast(interactionSource); //The interactionExit() call has to "pop" the last one in any case
            }
        }

        //Determine the log tag
        String logTag = LOG_TAG_UNKNOWN_ENTRY;
        // NATIVE and MULTIPLE_POSSIBLE have no case here and keep the unclassified entry tag.
        switch (interactionSource)
        {
            case USER:
                logTag = LOG_TAG_USER_INTERACTION_ENTRY;
                break;
                
            case SERVICE:
            case ACTIVITY:
                logTag = LOG_TAG_CODE_ENTRY;
                break;
                
            case OS:
                logTag = LOG_TAG_OS_ENTRY;
                break;
        }
        
        ManagedLog.iTagged(callerId, logTag, message, objects);
    }

    /**
     * Sets whether wrapped interactions are currently allowed. Only relevant if an interaction is currently active; otherwise an error is reported.
     * 
     * \param   allowWrappedInteractions            Whether wrapped interactions are currently allowed to be started on the current thread
     * \return                                      True if the value was updated (regardless of if it was currently forbidden or allowed), false if allowWrappedInteractions value was identical with the current value, if no interaction was active and allowWrappedInteractions is false, or if not in debug mode
     */
    public static boolean setWetherWrappedInteractionIsCurrentlyAllowed(boolean allowWrappedInteractions)
    {
        // Stays false outside debug mode.
        boolean result = false;
        
        if (AGEphoneProfile.isDebug() == true)
        {
            int currentThreadId = Process.myTid();
            synchronized (activeInteractions)
            {
                // A thread with no stored value reads as false.
                boolean isInteractionWrappingAllowedOnThisThread = isInteractionWrappingAllowed.get(currentThreadId);
                LinkedList<InteractionSource> activeInteractionsOnThisThread = activeInteractions.get(currentThreadId);
                boolean isInteractionActive = (activeInteractionsOnThisThread != null);
                
                if (isInteractionActive == false)
                {
                    ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "There is currently no interaction active on this thread!");
                    // With no active interaction, the old value counts as false. Only allowing
                    // wrapping then reports a change.
                    isInteractionWrappingAllowedOnThisThread = false;
                }
                
                // Stored even when inactive, but the next first entry on this thread resets it to
                // false.
                isInteractionWrappingAllowed.put(currentThreadId, allowWrappedInteractions);
                
                // True exactly when the value changes, e.g. false then true.
                if (allowWrappedInteractions != isInteractionWrappingAllowedOnThisThread)
                {
                    result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Logs the exit of an interaction; if the current application runs in debug mode, the interaction tracking is updated as well. Make sure that a previous entry to this interaction has been logged with {@link interactionEntry}.
     * Calls {@link #interactionExit(String, InteractionSource, String)}.
     * 
     * \param   callerId         The name of the method leaving an interaction
     * \param   interactionSource   The source of the interaction
     */
    public static void interactionExit(String callerId, InteractionSource interactionSource)
    {
        // Exit with an empty message.
        interactionExit(callerId, interactionSource, "");
    }
    
    /**
     * Logs the exit of an interaction; if the current application runs in debug mode, the interaction tracking is updated as well. Make sure that a previous entry to this interaction has been logged with {@link interactionEntry}.
     * 
     * \param   callerId         The name of the method leaving an interaction
     * \param   interactionSource   The source of the interaction
     * \param   message             A message describing the interaction
     */
    public static void interactionExit(String callerId, InteractionSource interactionSource, String message)
    {
        if (AGEphoneProfile.isDebug() == true)
        {
            int currentThreadId = Process.myTid();
            synchronized (activeInteractions)
            {
                boolean isInteractionWrappingAllowedOnThisThread = isInteractionWrappingAllowed.get(currentThreadId);
                LinkedList<InteractionSource> activeInteractionsOnThisThread = activeInteractions.get(currentThreadId);
                LinkedList<String> activeInteractionsOriginatingStackTraceOnThisThread = activeInteractionsOriginatingStackTraces.get(currentThreadId);
                boolean isInteractionActive = (activeInteractionsOnThisThread != null);
                
                if (isInteractionActive == false)
                {
                    ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Interaction was not active");
                }
                else
                {
                    if (activeInteractionsOnThisThread.isEmpty() == true)
                    {
                        ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are no active interactions on this thread");
                    }
                    else
                    {
                        //"Pop" the last interaction from the top of the list
                        int remainingInteractions = activeInteractionsOnThisThread.size();
                        activeInteractionsOnThisThread.removeLast();
                        
                        if (remainingInteractions > 1)
                        {
                            //Still has remaining, wrapped interactions active
                            if (isInteractionWrappingAllowedOnThisThread == true)
                            {
                                //Wrapped interaction: only log verbosely
                                ManagedLog.v(callerId, "wrapped interaction ends: " + message);
                                // Wrapped exits keep the trace, matching wrapped entries that
                                // added none.
                                return; //Don't allow to remove the current activeInteractionsOriginatingStackTrace element
                            }
                            else
                            {
                                //Error condition: wrapped interactions exist, but wrapping is not allowed
                                ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Wrapped interactions exist but interaction wrapping is not allowed!");
                            }
                        }
                        else
                        {
                            //No more interactions remaining: reset the state
                            if (isInteractionWrappingAllowedOnThisThread == true)
                            {
                                ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Last interaction exited with allowed interaction wrapping!");
                            }
                            
                            // The trace table keeps its entry; the next first entry on this thread
                            // replaces it.
                            activeInteractions.delete(currentThreadId);
                            isInteractionWrappingAllowed.delete(currentThreadId);
                        }
                    }
                    
                    // Runs for every non-wrapped exit on an active thread, including when the
                    // source list was already empty.
                    activeInteractionsOriginatingStackTraceOnThisThread.removeLast();
                }
            }
        }
        
        //Determine the log tag
        String logTag = LOG_TAG_UNKNOWN_EXIT;
        // NATIVE and MULTIPLE_POSSIBLE fall back to the unclassified exit tag.
        switch (interactionSource)
        {
            case USER:
                logTag = LOG_TAG_USER_INTERACTION_EXIT;
                break;
                
            case SERVICE:
            case ACTIVITY:
                logTag = LOG_TAG_CODE_EXIT;
                break;
                
            case OS:
                logTag = LOG_TAG_OS_EXIT;
                break;
        }
        
        // Exits are logged at debug level, while entries are logged at info level.
        ManagedLog.dTagged(callerId, logTag, message);
    }
}
