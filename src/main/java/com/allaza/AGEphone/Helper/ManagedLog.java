/*
 * Routes the app's log output to android.util.Log through one level threshold, a tag prefix and an
 * optional set of boosted class names. Each public logging call compares its level with logLevel
 * via dolog, builds the message as the class name plus text, and uses logPrefix as the Android log
 * tag, with the thread id added in debug builds. In debug builds, a class name found in
 * boostedLogTags is printed at error priority with the caller's position, and the normal path is
 * skipped. Tagged variants also put the tags in front of the message, but only in debug builds.
 * initLog sets the prefix and reads the level from AGEphoneProfile again.
 */
package com.allaza.AGEphone.Helper;

import android.content.Intent;
import android.util.Log;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Messaging.MessagingTypes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ManagedLog {
	/**
	 * Levels are ordered by their int value, and a message passes when its value is at most the
	 * configured one. Higher values therefore enable more output, and DISABLED (-1) lets no level
	 * from CRITICAL_ERROR upward through.
	 */
	public static enum LogLevel {
		DISABLED(-1),
		CRITICAL_ERROR(0),
		ERROR(1),
		WARNING(2),
		INFO(3),
		DEBUG(4),
		VERBOSE(5),
		MUTEX(6),
		;

		private static final String LOG_TAG = "LogLevel";

		/**
		 * Fallback used by fromInt and safeValueOf on unknown input; VERBOSE means every standard
		 * level is logged.
		 */
		public static final LogLevel DEFAULT_VALUE = VERBOSE;

		private final int intValue;

		LogLevel(int value) {
			this.intValue = value;
		}

		public int toInt() {
			return intValue;
		}

		public static int toInt(LogLevel data) {
			return data.intValue;
		}

		/**
		 * Searches all constants in order; for example fromInt(3) returns INFO, while fromInt(7)
		 * matches nothing, logs a warning and returns VERBOSE.
		 */
		public static LogLevel fromInt(int intValue) {
			for(LogLevel i: LogLevel.values()) {
				if(intValue == i.intValue) {
					return i;
				}
			}

			w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

			return DEFAULT_VALUE;
		}

		/**
		 * Safely converts the string s to the corresponding LogLevel type.
		 *
		 * @param s string that should be converted
		 * @return LogLevel type associated with string s OR DEFAULT_VALUE (if s was not found)
		 */
		public static LogLevel safeValueOf(String s) {
			// The lookup is case-sensitive: "DEBUG" gives DEBUG, but "debug" or a null string
			// makes valueOf throw, which is caught and yields VERBOSE.
			LogLevel retVal = DEFAULT_VALUE;

			try {
				retVal = LogLevel.valueOf(s);
			} catch (Exception e) {
				w(LOG_TAG, "safeValueOf() \"" + s + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}

			return retVal;
		}
	}

	/**
	 * Class names that take the boosted path in debug builds; setBoostedLogTags replaces the whole
	 * set.
	 */
	private static Set<String> boostedLogTags = null;
	
	/**
	 * Threshold shared by every logging method through dolog; it is read from AGEphoneProfile at
	 * class load and again in initLog.
	 */
	private static LogLevel logLevel;
	private static String applicationName;
	private static String programPart;
	/**
	 * Used as the Android log tag; only the static initializer and initLog rebuild it.
	 */
	private static String logPrefix;
	
	static {
		// Creates an empty set so checkForBoostedLogTag can call contains before setBoostedLogTags
		// has ever run.
		if(null == boostedLogTags) {
			boostedLogTags = new HashSet<String>();
		}
		
		logLevel = AGEphoneProfile.getLogLevel();
		
		applicationName = "Application";
		programPart = "Startup";
		logPrefix = applicationName + " " + programPart;
	}
	
	/**
	 * Sets the tag prefix: initLog("AGEphone", "Service") gives "AGEphone Service", while an empty
	 * programPart gives just "AGEphone". programPart must not be null because its length is read.
	 * The level is re-read here, so a changed profile setting takes effect only after this call.
	 */
	public static void initLog(String applicationName, String programPart) {
		ManagedLog.applicationName = applicationName;
		ManagedLog.programPart = programPart;
		
		logPrefix = ManagedLog.applicationName + (0 == ManagedLog.programPart.length() ? "" : " " + ManagedLog.programPart);
		
		logLevel = AGEphoneProfile.getLogLevel();
	}
	
	/**
	 * Produces "classname message", so the class name appears in the message body while logPrefix
	 * serves as the tag.
	 */
	private static String prependLogModule(String classname, String message) {
		final String retVal = classname + " " + message;
		return retVal;
	}

	/**
	 * Logs the intent's event type together with the group and category looked up in the
	 * MessagingTypes maps, through dTagged with the MESSAGING tag at DEBUG level. The intent must
	 * carry extras, because getExtras() returns null otherwise and toString is called on the
	 * result.
	 */
	public static void logIntent(String tag, String baseMessage, Intent intent)
	{
		MessagingTypes.EventType eventType = (MessagingTypes.EventType)intent.getSerializableExtra("eventType");
        MessagingTypes.EventGroup eventGroup = MessagingTypes.mappingEventTypeToEventGroup.get(eventType);
        MessagingTypes.EventCategory eventCategory = MessagingTypes.mappingEventTypeToEventCategory.get(eventType);

        dTagged(tag, "MESSAGING", baseMessage + "\n   eventType = " + eventType
                + "\n   eventGroup = " + eventGroup
				+ "\n   eventCategory = " + eventCategory
				+ "\n   Bundle = " + intent.getExtras().toString());
	}
	
	/**
	 * Takes the level as a parameter. The boosted check runs only after dolog passes, so a boosted
	 * class is still filtered by the threshold here.
	 */
	public static void println(LogLevel logLevel, String classname, String message) {
		if(dolog(logLevel)) {
			if(AGEphoneProfile.isDebug()) {
				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}
				
				message += getDebugPositionData();
			}

			int priority;
			// Any other level, such as CRITICAL_ERROR or MUTEX, falls back to ERROR priority.
			switch(logLevel) {
			case VERBOSE:
				priority = android.util.Log.VERBOSE;
				break;
			case DEBUG:
				priority = android.util.Log.DEBUG;
				break;
			case INFO:
				priority = android.util.Log.INFO;
				break;
			case WARNING:
				priority = android.util.Log.WARN;
				break;
			case ERROR:
				priority = android.util.Log.ERROR;
				break;
			default:
				priority = android.util.Log.ERROR;
				break;
			}
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			// The thread id is added to the tag only in debug builds, giving for example "AGEphone
			// Service [1234]".
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.println(priority, logPrefixBuffer, message);
		}
	}
	
	/**
	 * The message is formatted first, so the boosted check and the position data work on the final
	 * text.
	 */
	public static void println(LogLevel logLevel, String classname, String message, Object... args) {
		if(dolog(logLevel)) {
			message = String.format(message, args);
			if(AGEphoneProfile.isDebug()) {
				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}
				
				message += getDebugPositionData();
			}
			// formatted messages are always printed with error priority
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.println(android.util.Log.ERROR, logPrefixBuffer, message);
		}
	}
	
	/**
	 * Unlike w, i, d and v, this method runs the boosted check inside the dolog test, so nothing
	 * prints when the threshold is DISABLED.
	 */
	public static void e(String classname, String message) {
		if(dolog(LogLevel.ERROR)) {
			if(AGEphoneProfile.isDebug()) {
				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}
				
				message += getDebugPositionData();
			}
			
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, message);
		}
	}

	/**
	 * Tags are added only in debug builds; otherwise they are dropped and the message is logged
	 * without them. A tags value of "MEMORY" turns "leak" into "[MEMORY] leak".
	 */
	public static void eTagged(String classname, String tags, String message) {
		if(dolog(LogLevel.ERROR)) {
			final boolean isDebug = AGEphoneProfile.isDebug();

			if(isDebug) {
				message = appendTagsToMessage(message, tags);

				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}

				message += getDebugPositionData();
			}

			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(isDebug) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, message);
		}
	}
	
	public static void e(String classname, String message, Object... args) {
		if(dolog(LogLevel.ERROR)) {
			message = String.format(message, args);
			if(AGEphoneProfile.isDebug()) {
				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}
				
				message += getDebugPositionData();
			}
			
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, message);
		}
	}

	/**
	 * Formatting happens before the tags are added, so a '%' in tags is not treated as a format
	 * specifier here.
	 */
	public static void eTagged(String classname, String tags, String message, Object... args) {
		if(dolog(LogLevel.ERROR)) {
			message = String.format(message, args);

			if(AGEphoneProfile.isDebug()) {
				message = appendTagsToMessage(message, tags);

				if(checkForBoostedLogTagAndPrint(classname, message)) {
					return;
				}

				message += getDebugPositionData();
			}

			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, message);
		}
	}

	/**
	 * Index 0 of the captured trace is this method and index 1 is the method that called it, so
	 * index 2 is one frame further out. When reached directly, that frame is the caller of a
	 * public logging method. When reached through checkForBoostedLogTagAndPrint, it is the public
	 * logging method itself. Returns "" when the trace has fewer than three frames.
	 */
	private static String getDebugPositionData() {
		Throwable t = new Throwable();
		StackTraceElement[] stackArray = t.getStackTrace();

		String retVal = "";

		if(3 <= stackArray.length) {
			StackTraceElement e = stackArray[2];
			retVal = String.format(" [ at %s.%s(%s:%d) ]", e.getClassName(), e.getMethodName(), e.getFileName(), e.getLineNumber());
		}

		return retVal;
	}
	
	/**
	 * Unlike e, this method runs the boosted check before dolog, so in debug builds a boosted
	 * class prints at error priority even when WARNING is above the threshold.
	 */
	public static void w(String classname, String message) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}
		
		if(dolog(LogLevel.WARNING)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.w(logPrefixBuffer, message);
		}
	}

	public static void wTagged(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}

		if(dolog(LogLevel.WARNING)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.w(logPrefixBuffer, message);
		}
	}
	
	/**
	 * Formatting waits until the print call, so a message filtered out by dolog is never
	 * formatted. The class name is prepended before formatting, so it becomes part of the format
	 * string.
	 */
	public static void w(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}
		
		if(dolog(LogLevel.WARNING)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.w(logPrefixBuffer, String.format(message, args));
		}
	}

	/**
	 * Tags are added before formatting, so they become part of the format string passed to
	 * String.format.
	 */
	public static void wTagged(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}

		if(dolog(LogLevel.WARNING)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.w(logPrefixBuffer, String.format(message, args));
		}
	}
	
	/**
	 * Follows the same flow as w at INFO level; with the threshold at WARNING (2), INFO (3) is
	 * dropped unless the class is boosted in a debug build.
	 */
	public static void i(String classname, String message) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}
		
		if(dolog(LogLevel.INFO)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.i(logPrefixBuffer, message);
		}
	}

	public static void iTagged(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}

		if(dolog(LogLevel.INFO)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.i(logPrefixBuffer, message);
		}
	}
	
	public static void i(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}
		
		if(dolog(LogLevel.INFO)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.i(logPrefixBuffer, String.format(message, args));
		}
	}

	public static void iTagged(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}

		if(dolog(LogLevel.INFO)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.i(logPrefixBuffer, String.format(message, args));
		}
	}
	
	/**
	 * With the threshold at INFO (3), DEBUG (4) fails dolog, but in a debug build a boosted class
	 * is still printed at error priority.
	 */
	public static void d(String classname, String message) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}
		
		if(dolog(LogLevel.DEBUG)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.d(logPrefixBuffer, message);
		}
	}

	public static void dTagged(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}

		if(dolog(LogLevel.DEBUG)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.d(logPrefixBuffer, message);
		}
	}
	
	public static void d(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}
		
		if(dolog(LogLevel.DEBUG)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.d(logPrefixBuffer, String.format(message, args));
		}
	}

	public static void dTagged(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}

		if(dolog(LogLevel.DEBUG)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.d(logPrefixBuffer, String.format(message, args));
		}
	}
	
	/**
	 * VERBOSE (5) passes dolog only when the threshold is VERBOSE or MUTEX.
	 */
	public static void v(String classname, String message) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}
		
		if(dolog(LogLevel.VERBOSE)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.v(logPrefixBuffer, message);
		}
	}

	public static void vTagged(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message)) {
				return;
			}
		}

		if(dolog(LogLevel.VERBOSE)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.v(logPrefixBuffer, message);
		}
	}
	
	public static void v(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}
		
		if(dolog(LogLevel.VERBOSE)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.v(logPrefixBuffer, String.format(message, args));
		}
	}

	public static void vTagged(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			message = appendTagsToMessage(message, tags);

			if(checkForBoostedLogTagAndPrint(classname, message, args)) {
				return;
			}
		}

		if(dolog(LogLevel.VERBOSE)) {
			message = prependLogModule(classname, message);
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.v(logPrefixBuffer, String.format(message, args));
		}
	}

	private static String appendTagsToMessage(String message, String tags) {
		final String retVal = "[" + tags + "] " + message;
		return retVal;
	}
	
	/**
	 * True when the message level is no higher than the threshold: with logLevel WARNING (2),
	 * ERROR (1) passes and INFO (3) is dropped.
	 */
	private static boolean dolog(LogLevel msgLogLevel) {
		return (msgLogLevel.toInt() <= logLevel.toInt());
	}

	/**
	 * Replaces the whole set rather than adding to it; duplicate names collapse into one, and a
	 * null array throws from Arrays.asList.
	 */
	public static void setBoostedLogTags(String[] boostedLogTags) {
		ManagedLog.boostedLogTags = new HashSet<String>(Arrays.asList(boostedLogTags));
	}

	/**
	 * When logTag is boosted, prints at error priority with the caller's position and returns
	 * true, which tells the caller to skip its own output. Otherwise it returns false and prints
	 * nothing.
	 */
	private static boolean checkForBoostedLogTagAndPrint(String logTag, String message) {
		boolean retVal = false;

		if(checkForBoostedLogTag(logTag)) {
			message = prependLogModule(logTag, message);
			message += getDebugPositionData();
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, message);
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Works like the two-argument version, but formats after the class name and position data are
	 * added, so both become part of the format string.
	 */
	private static boolean checkForBoostedLogTagAndPrint(String logTag, String message, Object... args) {
		boolean retVal = false;

		if(checkForBoostedLogTag(logTag)) {
			message = prependLogModule(logTag, message);
			message += getDebugPositionData();
			String logPrefixBuffer = logPrefix;
			if(AGEphoneProfile.isDebug()) logPrefixBuffer += " [" + android.os.Process.myTid() + "]";
			android.util.Log.e(logPrefixBuffer, String.format(message, args));
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Exact, case-sensitive match on the class name passed to the logging method.
	 */
	private static boolean checkForBoostedLogTag(String logTag) {
		return boostedLogTags.contains(logTag);
	}


	// maps "AGEphone Error" level to a debugPrint API
	public static void debugPrint(String classname, String message) {
		// Prints only in debug builds, and even then the message is still subject to the ERROR
		// threshold and to boosting inside e.
		if(AGEphoneProfile.isDebug()) {
			e(classname, message);
		}
	}

	/**
	 * A variant of the regular debugPrint function that automatically appends the passed tags to the debugPrint message.
	 * This feature enables classification of debugPrint messages and filtering by a set of tags.
	 * E.g. a tag "MEMORY" could be used to classify debugPrint messages that may be useful when checking for cyclic references.
	 * The tags should be separated by commas if more than one tag is necessary.
	 * A whitespace should be appended to a tag if a message filtering based on this tag is needed.
	 */
	public static void debugPrintTagged(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			eTagged(classname, tags, message);
		}
	}
	
	// maps "AGEphone Error" level to a debugPrint API
	public static void debugPrint(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			e(classname, message, args);
		}
	}

	// maps "AGEphone Error" level to a debugPrint API
	public static void debugPrintTagged(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			eTagged(classname, tags, message, args);
		}
	}

	/**
	 * Log.getStackTraceString of a new Throwable yields "java.lang.Throwable: message" followed by
	 * the stack from this method outward, and the whole text is logged through e.
	 */
	public static void debugPrintAndStack(String classname, String message) {
		if(AGEphoneProfile.isDebug()) {
			message = Log.getStackTraceString(new Throwable(message));
			e(classname, message);
		}
	}

	public static void debugPrintTaggedAndStack(String classname, String tags, String message) {
		if(AGEphoneProfile.isDebug()) {
			// The tags go into the Throwable's message, so they appear on the first line of the
			// trace text.
			message = appendTagsToMessage(message, tags);
			message = Log.getStackTraceString(new Throwable(message));
			e(classname, message);
		}
	}

	public static void debugPrintAndStack(String classname, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			message = String.format(message, args);
			message = Log.getStackTraceString(new Throwable(message));
			e(classname, message);
		}
	}

	public static void debugPrintTaggedAndStack(String classname, String tags, String message, Object... args) {
		if(AGEphoneProfile.isDebug()) {
			// Tags are joined before formatting, so they become part of the format string.
			message = String.format(appendTagsToMessage(message, tags), args);
			message = Log.getStackTraceString(new Throwable(message));
			e(classname, message);
		}
	}

	/**
	 * Builds one " at Class.method (File:line)" line per frame after skipping the first three
	 * frames of the captured trace; returns "" if no frames remain.
	 */
	public static String getCurrentStackTraceString() {
		String ret = "";

		final StackTraceElement [] traceElements = Thread.currentThread().getStackTrace();
		int startIndex = 3;  // cut outer wrapper classes to output a cleaner stack trace
		for (int i = startIndex; i < traceElements.length; i++) {
			StackTraceElement e = traceElements[i];
			ret += " at " + e.getClassName() + "." + e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber() + ")\n";
		}
		
		return ret;
	}
}
