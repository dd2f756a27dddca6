/*
 * Connects to the Crashlytics library only through reflection, so the app builds and runs without
 * it. setup() must come first: it skips debuggable builds, and otherwise resolves the static
 * start, log and logException methods and sets isAvailable, which the *IfAvailable wrappers check
 * before calling. startIfAvailable invokes start and wraps the default uncaught-exception handler.
 * With that wrapper in place, a fatal crash first copies recent logcat lines into the report, then
 * waits and hands the crash on. log and logException invoke the cached Method objects and return
 * false when the reflective call throws.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;

import com.allaza.AGEphone.ApplicationBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrashlyticsHelper {
	private static final String LOG_TAG = "CrashlyticsHelper";
	public static final boolean USE_EVEN_IF_DEBUGGABLE = false;
	/**
	 * Number of trailing logcat lines copied into a report, passed to logcat's -t option.
	 */
	public static final int DEFAULT_CRASHLYTICS_REPORT_ADDITIONAL_LOG_MESSAGE_COUNT = 100;
	private static Class<?> crashlyticsClass; // caching the class

	private static Method startMethod;
	private static Method logExceptionMethod;
	private static Method logMethod;

	private static boolean isAvailable = false; // to track availability.

	/**
	 * Set only for debuggable builds, so shouldBeAvailable is still true before setup and for a
	 * release build where the library is missing.
	 */
	private static boolean isNotAvailableBecauseDebuggable = false;

	/**
	 * Handler that was the default after Crashlytics started; the wrapper below forwards every
	 * crash to it.
	 */
	private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

	private static final int UNCAUGHT_EXCEPTION_HANDLER_SLEEP_TIME_IN_MS_TO_ALLOW_STORING_OF_LOG_MESSAGES = 5000;

	/**
	 * Copies the logs first, then sleeps so they can be stored, and only then passes the crash to
	 * the saved handler; an interrupted sleep just cuts the wait short.
	 */
	private static Thread.UncaughtExceptionHandler uncaughtExceptionHandlerAddingLogs = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			addLatestLogMessagesToNextCrashlyticsReport();

			// prevent application from crashing as long as possible to allow saving logs
			try {
				Thread.sleep(UNCAUGHT_EXCEPTION_HANDLER_SLEEP_TIME_IN_MS_TO_ALLOW_STORING_OF_LOG_MESSAGES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
		}
	};

	/**
	 * Tries to register the Crashlytics class via reflection so this class "Crashlytics" must not exist in the project
	 *
	 * @return true if successful
	 */
	public static boolean setup() {
		boolean success = false;

		// Debuggable builds never resolve the methods, so isAvailable stays false and every
		// *IfAvailable call returns false.
		if (ApplicationBase.isDebuggable()) {
			ManagedLog.i(LOG_TAG, "Application is debuggable. NOT using Crashlytics.");
			isNotAvailableBecauseDebuggable = true;

		} else {
			ManagedLog.i(LOG_TAG, "Application is NOT debuggable. Using Crashlytics...");

			try {
				// A missing class or method is caught and logged, leaving isAvailable false;
				// isAvailable is set only after all three methods were found.
				crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");

				// Access static Crashlytics methods we are interested in
				startMethod = crashlyticsClass.getMethod("start", Context.class);
				logMethod = crashlyticsClass.getMethod("log", String.class);
				logExceptionMethod = crashlyticsClass.getMethod("logException", Throwable.class);

				isAvailable = true;
				success = true;

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	public static boolean isAvailable() {
		return isAvailable;
	}

	public static boolean shouldBeAvailable() {
		return !isNotAvailableBecauseDebuggable;
	}

	public static boolean startIfAvailable(final Context context) {
		return isAvailable ? start(context) : false;
	}

	/**
	 * @param context
	 * @return true if successful
	 */
	private static boolean start(final Context context) {
		boolean success = false;

		ManagedLog.i(LOG_TAG, "Starting Crashlytics");

		// Invoke Crashlytics.start();
		try {
			// The default handler is read after start, so the wrapper forwards to whatever handler
			// is current at that point. With no default handler the wrapper is not installed,
			// since it would have nothing to forward to.
			startMethod.invoke(null, context);

			defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (defaultUncaughtExceptionHandler != null) {
				Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandlerAddingLogs);
			} else {
				ManagedLog.e(LOG_TAG, "Crashlytics default uncaught exception handler is not available, cannot add logs to fatal crashes");
			}
			
			success = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return success;
	}

	public static void addLatestLogMessagesToNextCrashlyticsReport() {
		try {
			// Runs logcat once in thread-time format for the last 100 lines and sends each line
			// through log. It uses logMethod directly, so it relies on setup having found the
			// library.
			final String command = String.format("logcat -v threadtime -t %d", DEFAULT_CRASHLYTICS_REPORT_ADDITIONAL_LOG_MESSAGE_COUNT);
			final Process logcat = Runtime.getRuntime().exec(command);
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(logcat.getInputStream()));

			String logcatLine;

			while ((logcatLine = bufferedReader.readLine()) != null) {
				log(logcatLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean logIfAvailable(final String message) {
		return isAvailable ? log(message) : false;
	}

	/**
	 * Calls the cached method without checking isAvailable, so it needs a successful setup. An
	 * exception thrown inside Crashlytics arrives as InvocationTargetException and yields false.
	 */
	public static boolean log(final String message) {
		boolean success = false;

		try {
			logMethod.invoke(null, message);
			success = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return success;
	}

	public static boolean logExceptionIfAvailable(final Throwable throwable) {
		return isAvailable ? logException(throwable) : false;
	}

	/**
	 * Same contract as log, for exceptions.
	 */
	public static boolean logException(final Throwable throwable) {
		boolean success = false;

		try {
			logExceptionMethod.invoke(null, throwable);
			success = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return success;
	}

}
