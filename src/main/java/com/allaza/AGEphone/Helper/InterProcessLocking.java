package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ApplicationBase.ProcessType;

import java.util.HashMap;
import java.util.Map;

/**
 * Inter-process locking mechanism for critical sections, which mutually exclude Service and
 * Activity process from entering the same critical code section at the same time.
 * This is done via busy waiting, i.e. unless sleeping is requested, the waiting thread will have
 * 100% CPU usage while it is waiting for another process to leave the critical section.
 */
public class InterProcessLocking
{
    /**
     * Log tag for messages from this class.
     */
    private static final String LOG_TAG = "InterProcessLocking";  ///< Log tag for class

    /**
     * Name of the preferences file. Both processes must open the same file so each can see the
     * other's flags. Every key in it is the section identifier followed by a fixed suffix, e.g.
     * "Calls" + "serviceProcessTimeout" gives "CallsserviceProcessTimeout".
     */
    private static final String IDENTIFIER_SHARED_PREFERENCES = "InterProcessLocking";  ///< Identifier for shared preferences storage
    private static final String IDENTIFIER_SERVICE_PROCESS_REQUESTS_CRITICAL_SECTION = "serviceProcessRequestsCriticalSection";  ///< Identifier for "Service process requests critical section" flag
    private static final String IDENTIFIER_ACTIVITY_PROCESS_REQUESTS_CRITICAL_SECTION = "activityProcessRequestsCriticalSection";  ///< Identifier for "Activity process requests critical section" flag
    private static final String IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE = "criticalSectionNextTurnProcessType";  ///< Identifier for "Critical section next turn process type"
    private static final String IDENTIFIER_SERVICE_PROCESS_TIMEOUT = "serviceProcessTimeout";  ///< Identifier for "Service process timeout" instant
    private static final String IDENTIFIER_ACTIVITY_PROCESS_TIMEOUT = "activityProcessTimeout";  ///< Identifier for "Activity process timeout" instant

    /**
     * Only SERVICE and ACTIVITY have entries in this map and in the timeout map below.
     */
    private static final Map<ProcessType, String> IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION = new HashMap<ProcessType, String>();  ///< Mapping between ProcessType and identifier for Service and Activity process requests critical section flags

    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes. A process stores now + this value as its deadline.
     * Once that deadline has passed, the other process treats the claim as abandoned.
     */
    private static final long CRITICAL_SECTION_TIMEOUT = 1000 * 60 * 2;  ///< Timeout value for waiting for critical section, in milliseconds

    static {
        IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.put(ProcessType.SERVICE, IDENTIFIER_SERVICE_PROCESS_REQUESTS_CRITICAL_SECTION);
        IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.put(ProcessType.ACTIVITY, IDENTIFIER_ACTIVITY_PROCESS_REQUESTS_CRITICAL_SECTION);
    }

    private static final Map<ProcessType, String> IDENTIFIER_PROCESS_TYPE_TIMEOUT = new HashMap<ProcessType, String>();  ///< Mapping between ProcessType and identifier for process timeouts

    static {
        IDENTIFIER_PROCESS_TYPE_TIMEOUT.put(ProcessType.SERVICE, IDENTIFIER_SERVICE_PROCESS_TIMEOUT);
        IDENTIFIER_PROCESS_TYPE_TIMEOUT.put(ProcessType.ACTIVITY, IDENTIFIER_ACTIVITY_PROCESS_TIMEOUT);
    }

    /**
     * Checks if the given process type can enter the given critical section
     *
     * \param   criticalSectionIdentifier   Identifier of the requested critical section
     * \return                              True, if the current thread can enter the critical section, false otherwise
     */
    public static boolean canEnterCriticalSection(String criticalSectionIdentifier)
    {
        Context applicationContext = ApplicationBase.getContext();
        ProcessType processType = ApplicationBase.getProcessType();
        // Any type other than ACTIVITY is paired with ACTIVITY as its peer.
        ProcessType otherProcessType = (processType == ProcessType.ACTIVITY) ? ProcessType.SERVICE : ProcessType.ACTIVITY;
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(IDENTIFIER_SHARED_PREFERENCES, DeviceInfo.getModeForSharedPreferences());
        Editor editor;
        // The clock is read once, and that single value is compared with the peer's deadline.
        long timeForTimeoutCheck = System.currentTimeMillis();

        boolean result = false;
        // A missing flag reads as false, so a peer that never asked does not block entry.
        boolean otherProcessWantsToAccessCriticalSection = sharedPreferences.getBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(otherProcessType), false);
        if (otherProcessWantsToAccessCriticalSection == true)
        {
            // A missing deadline reads as 0, so a raised flag with no stored deadline counts as
            // already expired.
            long otherProcessTimeout = sharedPreferences.getLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(otherProcessType), 0);
            // The peer's claim is stale. This query then writes: it stores the turn for this
            // process so that later checks agree.
            if (timeForTimeoutCheck > otherProcessTimeout)
            {
                ManagedLog.i(LOG_TAG, "%s process lock timed out", otherProcessType);
                result = true;
                editor = sharedPreferences.edit();
                editor.putInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, processType.toInt());
                editor.commit();
            }
            else
            {
                // With no turn stored, the default is this process's own type, so entry is
                // granted. The blocking enter defaults to the peer's type instead.
                int criticalSectionNextTurnProcessTypeId = sharedPreferences.getInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, processType.toInt());
                result = (criticalSectionNextTurnProcessTypeId == processType.toInt());
            }
        }
        else
        {
            result = true;
        }

        ManagedLog.d(LOG_TAG, "Can %s process enter critical section %s: %b", processType, criticalSectionIdentifier, result);

        return result;
    }

    /**
     * Enters the given critical section. Blocks until the critical section can be entered
     *
     * \param   criticalSectionIdentifier   Identifier of the requested critical section
     */
    public static void enterCriticalSection(String criticalSectionIdentifier)
    {
        // Blocks, busy-waiting without sleeping between polls.
        enterCriticalSection(criticalSectionIdentifier, false);
    }

    /**
     * Enters the given critical section. If the critical section cannot be entered at the moment,
     * either blocks until it can be entered, or returns immediately, as specified by the parameter
     *
     * \param   criticalSectionIdentifier               Identifier of the requested critical section
     * \param   returnIfCriticalSectionIsOccupied       Whether to return immediately if the critical section is occupied, or to block until it can be entered
     * \return                                          True, if the critical section was entered, false if the method returned because the critical section is occupied
     */
    public static boolean enterCriticalSection(String criticalSectionIdentifier, boolean returnIfCriticalSectionIsOccupied)
    {
        // No sleeping between polls; the sleep time of 0 is never used.
        return enterCriticalSection(criticalSectionIdentifier, returnIfCriticalSectionIsOccupied, false, 0);
    }

    /**
     * Enters the given critical section. If the critical section cannot be entered at the moment,
     * this method will either return immediately, or block until it can be entered, with an option
     * to let the current thread sleep for a given time in between checking whether the critical
     * section can be entered, as specified by the parameter
     *
     * \param   criticalSectionIdentifier               Identifier of the requested critical section
     * \param   returnIfCriticalSectionIsOccupied       Whether to return immediately if the critical section is occupied, or to block until it can be entered
     * \param   letThreadSleepWhileWaiting              If the method blocks, whether to let the current thread sleep for the given time in between attempts to enter the critical section
     * \param   sleepTimeBetweenRequestsInMs            If the thread sleeps, how much time to use in milliseconds
     * \return                                          True, if the critical section was entered, false if the method returned because the critical section is occupied
     */
    public static boolean enterCriticalSection(String criticalSectionIdentifier, boolean returnIfCriticalSectionIsOccupied, boolean letThreadSleepWhileWaiting, long sleepTimeBetweenRequestsInMs)
    {
        //Determine which process wants to enter the critical section. Currently, this depends on
        //if this method is called from the Activity process or from the Service process
        ProcessType processType = ApplicationBase.getProcessType();
        
        // The process type comes from the running process, so the flags written are always this
        // process's own.
        return enterCriticalSection(processType, criticalSectionIdentifier, returnIfCriticalSectionIsOccupied, letThreadSleepWhileWaiting, sleepTimeBetweenRequestsInMs);
    }

    /**
     * Enters the given critical section on behalf of the given process type
     */
    private static boolean enterCriticalSection(ProcessType processType, String criticalSectionIdentifier, boolean returnIfCriticalSectionIsOccupied, boolean letThreadSleepWhileWaiting, long sleepTimeBetweenRequestsInMs)
    {
        Context applicationContext = ApplicationBase.getContext();
        ProcessType otherProcessType = (processType == ProcessType.ACTIVITY) ? ProcessType.SERVICE : ProcessType.ACTIVITY;
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(IDENTIFIER_SHARED_PREFERENCES, DeviceInfo.getModeForSharedPreferences());
        Editor editor;

        ManagedLog.d(LOG_TAG, "%s process wants to enter critical section %s", processType, criticalSectionIdentifier);

        //Set timeout for this process
        long timeForTimeoutCheck = System.currentTimeMillis();
        // The deadline is set on first request and refreshed only at the points below, never while
        // inside the section.
        long currentTimeout = timeForTimeoutCheck + CRITICAL_SECTION_TIMEOUT;
        editor = sharedPreferences.edit();
        editor.putLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(processType), currentTimeout);
        // The flag and the deadline are written together in one synchronous commit, before the
        // peer's flag is read. If the peer's flag were read first, both processes could see no
        // request and both enter.
        editor.putBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(processType), true);
        editor.commit();

        //Check if other process also wants to access this critical section
        boolean otherProcessWantsToAccessCriticalSection = sharedPreferences.getBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(otherProcessType), false);
        if (otherProcessWantsToAccessCriticalSection)
        {
            ManagedLog.i(LOG_TAG, "Other process (%s) also is intending to access critical section", otherProcessType);
        }

        boolean criticalSectionIsOccupied = false;
        // Request flags plus a shared turn value, in the pattern of Dekker's algorithm. The loop
        // ends once the peer's flag reads false or its deadline has passed.
        while (otherProcessWantsToAccessCriticalSection)
        {
            criticalSectionIsOccupied = true;

            timeForTimeoutCheck = System.currentTimeMillis();
            long otherProcessTimeout = sharedPreferences.getLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(otherProcessType), 0);
            // The peer has not refreshed its deadline within two minutes. Take the turn and enter.
            // The final deadline then uses the time sampled here.
            if (timeForTimeoutCheck > otherProcessTimeout)
            {
                ManagedLog.i(LOG_TAG, "%s process lock timed out", otherProcessType);
                criticalSectionIsOccupied = false;
                editor = sharedPreferences.edit();
                editor.putInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, processType.toInt());
                editor.commit();
                break;
            }

            //otherProcessWantsToAccessCriticalSection is true and the timeout for that process has not been reached yet: check if we can enter the critical section
            int criticalSectionNextTurnProcessTypeId = sharedPreferences.getInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, otherProcessType.toInt());
            if (criticalSectionNextTurnProcessTypeId == processType.toInt())
            {
                //It is this process' turn: we may enter the critical section
                criticalSectionIsOccupied = false;
            }

            // Not this process's turn. Withdraw the request so the peer, which holds the turn,
            // stops seeing contention. The deadline is still refreshed.
            if (criticalSectionIsOccupied == true)
            {
                ManagedLog.i(LOG_TAG, "Critical section %s is already occupied", criticalSectionIdentifier);

                //Refresh the timeout and withdraw the request flag for this process
                editor = sharedPreferences.edit();
                currentTimeout = timeForTimeoutCheck + CRITICAL_SECTION_TIMEOUT;
                editor.putLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(processType), currentTimeout);
                editor.putBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(processType), false);  //Globally signal that this process gives up its intent to enter the critical section for the moment
                editor.commit();

                // The flag is already withdrawn, so returning leaves no request behind.
                if (returnIfCriticalSectionIsOccupied)
                {
                    ManagedLog.d(LOG_TAG, "%s process gives up intent to enter critical section %s", processType, criticalSectionIdentifier);
                    return false;
                }
                else
                {
                    // Only the turn value is polled here, not the peer's flag. The wait ends when
                    // the peer leaves and hands the turn over, or when the peer's deadline passes.
                    // Without sleep this spins at full CPU.
                    while (criticalSectionNextTurnProcessTypeId != processType.toInt())
                    {
                        //The critical section is currently reserved for the other process
                        
                       if (letThreadSleepWhileWaiting == true)
                       {
                           //The current thread sleeps for the configured time
                           ManagedLog.d(LOG_TAG, "Thread sleeps for %d ms", sleepTimeBetweenRequestsInMs);
                           // An interrupt only cuts one sleep short; the wait continues.
                           try
                           {
                             Thread.sleep(sleepTimeBetweenRequestsInMs);
                           }
                           catch (InterruptedException e)
                           {
                           }
                       }
                        
                       // Refreshed on each pass so the deadlines set below start from the latest
                       // time.
                       timeForTimeoutCheck = System.currentTimeMillis();
                       sharedPreferences = applicationContext.getSharedPreferences(IDENTIFIER_SHARED_PREFERENCES, DeviceInfo.getModeForSharedPreferences());
                       otherProcessTimeout = sharedPreferences.getLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(otherProcessType), 0);
                       if (timeForTimeoutCheck > otherProcessTimeout)
                       {
                          ManagedLog.i(LOG_TAG, "%s process lock timed out", otherProcessType);
                          criticalSectionIsOccupied = false;
                          editor = sharedPreferences.edit();
                          editor.putInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, processType.toInt());
                          editor.commit();
                       }
                       criticalSectionNextTurnProcessTypeId = sharedPreferences.getInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, otherProcessType.toInt());
                    }

                    //Occupy critical section for next loop round (through the while condition)
                    editor = sharedPreferences.edit();
                    // Raise the request again. The outer loop then re-reads the peer's flag; if
                    // the peer is still asking, the turn is now this process's own, so it
                    // proceeds.
                    currentTimeout = timeForTimeoutCheck + CRITICAL_SECTION_TIMEOUT;
                    editor.putLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(processType), currentTimeout);
                    editor.putBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(processType), true);  //Re-Occupy critical section intent flag
                    editor.commit();
                }
            }

            //Check flag status again
            otherProcessWantsToAccessCriticalSection = sharedPreferences.getBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(otherProcessType), false);
        }

        //No other process wants to access the critical section: occupy the critical section
        editor = sharedPreferences.edit();
        // Example: last sample 1000000 gives a deadline of 1120000. The own request flag stays
        // raised from earlier. A section held past this deadline lets the peer take over, because
        // nothing refreshes it while inside.
        currentTimeout = timeForTimeoutCheck + CRITICAL_SECTION_TIMEOUT;  //Use the timestamp from the while loop
        editor.putLong(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_TIMEOUT.get(processType), currentTimeout);
        // The turn is set to self so that a waiting peer keeps waiting.
        editor.putInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, processType.toInt());  //Set next-turn-process-type to this process
        editor.commit();

        ManagedLog.d(LOG_TAG, "%s process enters critical section %s", processType, criticalSectionIdentifier);

        return true;
    }

    /**
     * This method needs to be called when the calling process (Activity or Service, as determined
     * by the calling process) leaves a critical section
     *
     * \param   criticalSectionIdentifier   Identifier of the critical section to leave
     */
    public static void leaveCriticalSection(String criticalSectionIdentifier)
    {
        Context applicationContext = ApplicationBase.getContext();
        ProcessType processType = ApplicationBase.getProcessType();
        ProcessType otherProcessType = (processType == ProcessType.ACTIVITY) ? ProcessType.SERVICE : ProcessType.ACTIVITY;
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(IDENTIFIER_SHARED_PREFERENCES, DeviceInfo.getModeForSharedPreferences());
        Editor editor = sharedPreferences.edit();

        // Clearing the flag and handing the turn to the peer are one commit. The own deadline is
        // left as it is. This also hands the turn over when called without a prior enter.
        editor.putBoolean(criticalSectionIdentifier + IDENTIFIER_PROCESS_TYPE_REQUESTS_CRITICAL_SECTION.get(processType), false);
        editor.putInt(criticalSectionIdentifier + IDENTIFIER_CRITICAL_SECTION_NEXT_TURN_PROCESS_TYPE, otherProcessType.toInt());
        editor.commit();

        ManagedLog.d(LOG_TAG, "%s process leaves critical section %s", processType, criticalSectionIdentifier);
    }

    public static void testOccupyCriticalSection(String criticalSectionIdentifier, ProcessType processType)
    {
        ManagedLog.d(LOG_TAG, "Test: %s process will occupy critical section %s", processType, criticalSectionIdentifier);
        // Enters as the given type, blocking and sleeping 60000 ms (one minute) between polls. No
        // leave follows, so the other side gets in only once this deadline has passed.
        enterCriticalSection(processType, criticalSectionIdentifier, false, true, 1000 * 60);
    }
}
