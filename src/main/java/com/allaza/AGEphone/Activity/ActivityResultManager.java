/*
 * Routes activity results to the component that asked for them, using a static table that maps
 * request codes to handlers. A component registers a handler under a code, starts the activity
 * through startSafeActivityForResult, which reports codes that have no handler, and unregisters
 * the handler afterwards; handleActivityResult forwards each result to the registered handler or
 * reports an error. The singleton instance only marks the initialization state for
 * InitializationManager, while the handler table is static; dispose logs, warns about and clears
 * any handlers that are still registered.
 */
package com.allaza.AGEphone.Activity;

import android.content.Intent;
import android.util.SparseArray;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.ManagedLog;

public class ActivityResultManager implements InitializationManager.InitializationElement
{
    private static final String LOG_TAG = "ActivityResultManager";

    /**
     * Implemented by components that want results for a code they registered; it receives the same
     * three values the activity's result callback gets.
     */
    public interface ActivityResultHandler
    {
        public void handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Define request code values that are used in the application */

    // contact picker
    public static final int ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER = 1;
    // share reachability log
    public static final int ACTIVITYRESULT_REQUESTCODE_SHARE_REACHABILITY_LOG = 4;
    // setting buttons
    public static final int ACTIVITYRESULT_REQUESTCODE_SETTING_BUTTON_1 = 5;
    public static final int ACTIVITYRESULT_REQUESTCODE_SETTING_BUTTON_2 = 6;
    // ringtone picker of the calling rules
    public static final int ACTIVITYRESULT_REQUESTCODE_CALLING_RULES_RINGTONE_PICKER = 7;
    // share recording
    public static final int ACTIVITYRESULT_REQUESTCODE_SHARE_RECORDING = 8;
    // share history
    public static final int ACTIVITYRESULT_REQUESTCODE_SHARE_HISTORY = 9;
    // range of request codes for the friend buttons
    public static final int ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER_FOR_FRIENDBUTTON_START = 10;
    public static final int ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER_FOR_FRIENDBUTTON_END = 110;
    // custom address book
    public static final int ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK = 111;
    // ringtone picker of the general settings
    public static final int ACTIVITYRESULT_REQUESTCODE_GENERAL_SETTING_RINGTONE_PICKER = 112;


    /**
     * Counter for codes assigned at runtime. Because of the pre-increment, the first call returns
     * 51, then 52, 53 and so on; dispose does not reset it, and access is not synchronized.
     */
    private static int uniqueRequestCode = 50;

    public static int getNextUniqueRequestCode()
    {
        return ++uniqueRequestCode;
    }


    /**
     * Non-null from initialize until dispose, and isInitialized reports exactly this.
     */
    private static ActivityResultManager instance = null;

    public static void initialize()
    {
        instance = new ActivityResultManager();
        // Registering the instance lets InitializationManager track it, using the element type and
        // dependencies declared at the end of this class.
        InitializationManager.elementHasBeenInitialized(instance);
    }

    public static void dispose()
    {
        if (instance != null)
        {
            InitializationManager.elementHasBeenDisposed(instance);
            instance = null;
        }

        // Handlers left at dispose are each logged at debug level, and one warning is raised for
        // all of them. The table is then emptied, so a later initialize starts with no handlers.
        if (resultHandlers.size() > 0)
        {
            for (int i = 0; i < resultHandlers.size(); i++)
            {
                ActivityResultHandler handler = resultHandlers.valueAt(i);
                ManagedLog.d(LOG_TAG, "Activity result handler still registered: %s", handler);
            }

            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still result listeners registered!");
            resultHandlers.clear();
        }
    }

    private ActivityResultManager()
    {

    }


    /**
     * Holds one handler per int request code; a later put for the same code replaces the earlier
     * handler.
     */
    private static SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<ActivityResultHandler>();


    /** Registers an activity result handler with a given activity request code
     * Each activity request code can only be used once, if there is
     * already an handler registered with this code, a warning will be logged
     *
     * @param requestCode The request code
     * @param handler The handler receiving the activity result
     */
    public static void registerActivityResultHandler(Integer requestCode, ActivityResultHandler handler)
    {
        // A duplicate code is only warned about: the put below still replaces the previous
        // handler, so the component that registered first stops receiving results.
        if (resultHandlers.get(requestCode) != null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "request code is already in use (%d)", requestCode);
        }

        resultHandlers.put(requestCode, handler);
    }

    public static void unregisterActivityResultHandler(Integer requestCode, ActivityResultHandler handlerToRemove)
    {
        if (resultHandlers.get(requestCode) == null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "request code is not in use (%d)", requestCode);
        }
        else
        {
            // check if the handler matches
            ActivityResultHandler existingHandler = resultHandlers.get(requestCode);
            // This is a reference comparison: only the exact handler object that registered a code
            // can remove it. A mismatch reports an error and leaves the entry in place.
            if (existingHandler != handlerToRemove)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "request code is in use by different result handler (%d)", requestCode);
            }
            else
            {
                resultHandlers.remove(requestCode);
            }
        }
    }

    public static void startSafeActivityForResult(Intent intent, int requestCode)
    {
        // The listed codes, including -1, may be used without a registered handler. For any other
        // code a missing handler raises an error, but the activity is still started below.
        switch (requestCode)
        {
            // the following request codes are not checked against the registered handlers
            case ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER:
            case ACTIVITYRESULT_REQUESTCODE_SHARE_REACHABILITY_LOG:
            case ACTIVITYRESULT_REQUESTCODE_SHARE_HISTORY:
            case ACTIVITYRESULT_REQUESTCODE_SHARE_RECORDING:
            case -1:
            case ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK:
                break;

            default:
                if (resultHandlers.get(requestCode) == null)
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "activity result was called with unknown request code (%d)", requestCode);
                }
                break;
        }

        // Starting the activity is always delegated to the main activity, even after an error was
        // reported above.
        GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(intent, requestCode);
    }


    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultHandlers.get(requestCode) == null)
        {
            // The switch has only a default branch, so every code without a handler reports an
            // error and the result is dropped.
            switch (requestCode)
            {
                default:
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "activity result was received with unknown request code (%d)", requestCode);
                    break;
            }

        }
        else
        {
            // The request code is passed on, so a handler registered under several codes can tell
            // which request the result answers.
            resultHandlers.get(requestCode).handleActivityResult(requestCode, resultCode, data);
        }
    }


    /** Dependency methods for the initialization manager */

    @Override
    public InitializationManager.InitializationElementType getInitializationElementType()
    {
        return InitializationManager.InitializationElementType.ACTIVITY_RESULT_MANAGER;
    }

    @Override
    public InitializationManager.InitializationElementType[] getInitializationDependencies()
    {
        // The error manager is the only dependency, both for initialization and for working below,
        // because every error and warning path in this class calls it.
        return new InitializationManager.InitializationElementType[] {InitializationManager.InitializationElementType.ERROR_MANAGER};
    }

    @Override
    public InitializationManager.InitializationElementType[] getWorkingDependencies()
    {
        return new InitializationManager.InitializationElementType[] {InitializationManager.InitializationElementType.ERROR_MANAGER};
    }

    @Override
    public boolean isInitialized()
    {
        return instance != null;
    }

    @Override
    public void rollbackInitialization()
    {
        // Rollback reuses dispose, so a failed initialization also clears any handlers that were
        // already registered.
        ActivityResultManager.dispose();
    }
}
