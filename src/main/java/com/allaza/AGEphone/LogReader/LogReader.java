package com.allaza.AGEphone.LogReader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Class represents LogReader.
 */
public class LogReader
{
	//
	// Class constants.
	//

    private static final String LOG_TAG = "LogReader";

    // Name and key of the shared preference entry.
    private static String SHARED_PREFERENCES_NAME = LOG_TAG;
    /**
     * These key strings are persisted. Renaming one loses the stored value and falls back to the
     * read defaults.
     */
    private static String SHARED_PREFERENCES_LOGGING_ENABLED_KEY = "LoggingEnabled";
    private static String SHARED_PREFERENCES_LOGGING_IS_HIDDEN_KEY = "LoggingIsHidden";

    // Extension of log files.
    public static final String LOG_FILE_EXTENSION = ".log";

	//
	// Class variables.
	//

    // True if logging is hidden and false otherwise.
    private static boolean isHidden = loadLoggingIsHidden();

    // True if logging is enabled and false otherwise.
    private static boolean isEnabled = loadLoggingState();

	//
	// Methods without parameters.
	//

    /**
     * Starts the LogReader service if the profile allows logging and logging is neither hidden nor disabled.
     */
    public static void startLogReader()
    {
        // The profile check comes first. When it forbids logging, the hidden and enabled flags are
        // never consulted.
        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "startLogReader() The ApplicationProfile does not allow logging!");
            return;
        }
        else if (isHidden)
        {
            // Hidden takes priority over enabled, so a hidden log never starts even if the enabled
            // flag is true.
            ManagedLog.w(LOG_TAG, "startLogReader() Logging is hidden");
        }
        else if (!isEnabled)
        {
            ManagedLog.w(LOG_TAG, "startLogReader() Logging is disabled");
        }
        else
        {
            ManagedLog.i(LOG_TAG, "startLogReader() Starting LogReader...");
            startService();
        }
    }

    /**
     * Stop the LogReader, i.e., stops the service.
     */
    public static void stopLogReader()
    {
        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "stopLogReader() The ApplicationProfile does not allow logging!");
            return;
        }
        else
        {
            // Stopping ignores the hidden and enabled flags, so a stop is sent whenever the
            // profile allows logging.
            ManagedLog.i(LOG_TAG, "startLogReader() Stopping LogReader...");
            stopService();
        }
    }

	//
	// Methods with parameters "enable".
	//

    /**
     * Enables or disables the logging according to the given parameter enable.
     * @param enable	True if logging shall be enabled and false otherwise.
     */
    public static void enableLogging(boolean enable)
    {
        ManagedLog.i(LOG_TAG, "enableLogging() enable = " + enable);

        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "enableLogging() The ApplicationProfile does not allow logging!");
            return;
        }
        else
        {
            ManagedLog.i(LOG_TAG, "enableLogging() Saving logging state...");
            // Persisted first so the choice survives a restart, when the static flags are reloaded
            // from preferences.
            saveLoggingState(enable);
            // Must be set before startLogReader, which reads isEnabled to decide whether to start.
            isEnabled = enable;

            if (isEnabled)
            {
                ManagedLog.i(LOG_TAG, "enableLogging() Starting LogReader...");
                startLogReader();
            }
            else
            {
                ManagedLog.i(LOG_TAG, "enableLogging() Stopping LogReader...");
                stopLogReader();
            }
        }
    }

	//
	// Methods with parameters "hide".
	//

    /**
     * Hides the logging according to the given parameter hide.
     *
     * @param hide	True if logging shall be hidden and false otherwise.
     */
    public static void hideLogging(boolean hide)
    {
        ManagedLog.i(LOG_TAG, "hideLogging() hide = " + hide);

        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "hideLogging() The ApplicationProfile does not allow logging!");
            return;
        }
        else
        {
            ManagedLog.i(LOG_TAG, "hideLogging() Saving loggingIsHidden...");
            saveLoggingIsHidden(hide);
            // Must be set before the branch below. Hiding also persists enabled = false through
            // enableLogging.
            isHidden = hide;

            // Unhiding never restarts logging. Because hiding stored enabled = false, logging
            // stays off until enableLogging(true) is called.
            if (isHidden)
            {
                ManagedLog.i(LOG_TAG, "hideLogging() Disabling logging...");
                enableLogging(false);
            }
        }
    }

    /**
     * Deletes all files, which are ending with ".log" in the storage directory.
     */
    public static void deleteAllLogs()
    {
        // Empty exclusion list, so every file ending in LOG_FILE_EXTENSION in the storage folder
        // is deleted.
        String[] excludedFiles = new String[0];

        FileUtils.deleteAllFilesOfExtensionInFolder(FileUtils.getStorageFilePath(), LOG_FILE_EXTENSION, excludedFiles);
    }

	//
	// Helper methods.
	//

    /**
     * Loads the logging-state stored in the shared preferences.
     * @return True if logging is enabled and false otherwise.
     */
    @SuppressLint("InlinedApi")
    public static boolean loadLoggingState()
    {
        boolean result;
        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "loadLoggingState() The ApplicationProfile does not allow logging!");
            // When the profile forbids logging, the state reads as disabled without touching
            // preferences.
            result = false;
        }
        else
        {
            ManagedLog.i(LOG_TAG, "loadLoggingState() Loading logging state...");
            // Uses the same preference name and mode as the save methods, so reads and writes
            // share one file.
            final SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
            // Defaults to false, so logging stays off until enableLogging(true) has been saved.
            result = sharedPreferences.getBoolean(SHARED_PREFERENCES_LOGGING_ENABLED_KEY, false);
            ManagedLog.i(LOG_TAG, "loadLoggingState() isEnabled = " + result);
        }

        return result;
    }

    /**
     * Saves the logging-state to the shared preferences.
     *
     * @param enable   The logging-state which shall be saved.
     */
    @SuppressLint("InlinedApi")
    private static void saveLoggingState(boolean enable)
    {
        ManagedLog.i(LOG_TAG, "saveLoggingState() Saving logging state (enable = %b)...", enable);

        final SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the value is stored before enableLogging starts or stops
        // the service.
        editor.putBoolean(SHARED_PREFERENCES_LOGGING_ENABLED_KEY, enable);

        // Atomic write.
        editor.commit();

        ManagedLog.i(LOG_TAG, "saveLoggingState() Logging state was saved.");
    }

    /**
     * Loads the loggingIsHidden-state stored in the shared preferences.
     *
     * @return True if loggingIsHidden is enabled (or the default-value equals "true" and therefore logging is hidden)
     *         and false otherwise.
     */
    @SuppressLint("InlinedApi")
    public static boolean loadLoggingIsHidden()
    {
        boolean result;
        if (!AGEphoneProfile.logToFile())
        {
            ManagedLog.w(LOG_TAG, "loadLoggingIsHidden() The ApplicationProfile does not allow logging!");
            // When the profile forbids logging, this reads as not hidden. The profile check alone
            // already blocks starting.
            result = false;
        }
        else
        {
            ManagedLog.i(LOG_TAG, "loadLoggingIsHidden() Loading loggingIsHidden...");
            SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
            // Defaults to true. With nothing saved yet, logging is hidden and startLogReader will
            // not start the service.
            result = sharedPreferences.getBoolean(SHARED_PREFERENCES_LOGGING_IS_HIDDEN_KEY, true);
            ManagedLog.i(LOG_TAG, "loadLoggingIsHidden() isHidden = " + result);
        }

        return result;
    }

    /**
     * Saves the loggingIsHidden-state to the shared preferences.
     *
     * @param hide   The loggingIsHidden-state which shall be saved.
     */
    @SuppressLint("InlinedApi")
    private static void saveLoggingIsHidden(boolean hide)
    {
        ManagedLog.i(LOG_TAG, "saveLoggingIsHidden() Saving loggingIsHidden (hide = %b)...", hide);

        SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_LOGGING_IS_HIDDEN_KEY, hide);

        // Atomic write.
        editor.commit();

        ManagedLog.i(LOG_TAG, "saveLoggingIsHidden() Logging state was saved.");
    }

	//
	// Constructors and other init methods.
	//

    /**
     * Create a new LogReader.
     */
    private LogReader()
    {
        // The constructor is private; the class is used only through its static methods.
        ManagedLog.i(LOG_TAG, "init()");
    }

	//
	// Internal methods.
	//

    /**
     * Sends the "start" action to the LogReaderService.
     */
    private static void startService()
    {
        Context context = ApplicationBase.getContext();
        // The action string "start" is what the service receives, and "stop" below must match the
        // other side as well.
        Intent startIntent = new Intent("start", null, context, LogReaderService.class);
        context.startService(startIntent);
    }

    /**
     * Sends the "stop" action to the LogReaderService.
     */
    private static void stopService()
    {
        Context context = ApplicationBase.getContext();
        Intent stopIntent = new Intent("stop", null, context, LogReaderService.class);
        // The stop request also goes through startService, so the service handles "stop" as an
        // incoming intent.
        context.startService(stopIntent);
    }
}
