/*
 * Builds the error event intent sent as EVENT_ON_ERROR, packing the status code, log level, log
 * type, messages and a hide-from-user flag into extras. The shorter constructors chain into one of
 * two full constructors: one takes free-text messages, the other takes an ErrorType whose name is
 * stored and whose message extras are left empty. ErrorType turns ints and names back into enum
 * values, falling back to its default instead of failing.
 */
package com.allaza.AGEphone.Messaging;

import android.content.Intent;

import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Helper.ManagedLog;

public class ErrorIntent extends ServiceEventIntent
{
	/**
	 * Each constant carries an int code used by toInt and fromInt; the single constant here has
	 * code 0.
	 */
	public static enum ErrorType
	{
		IP_ADDRESS_FOR_DESIRED_NETWORK_TYPE_LOST (0);

		// This value is used as default if restoring a value failed
		public static final ErrorType DEFAULT_VALUE = ErrorType.IP_ADDRESS_FOR_DESIRED_NETWORK_TYPE_LOST;

		private static final String LOG_TAG = "ErrorType";
		private final int intValue;
		private ErrorType(int intValue) { this.intValue = intValue; }
		public int toInt() { return intValue; }
		public static int toInt(ErrorType data) { return data.intValue; }
		/**
		 * Scans values() for a matching code, so fromInt(0) gives
		 * IP_ADDRESS_FOR_DESIRED_NETWORK_TYPE_LOST, while fromInt(7) logs a warning and returns
		 * DEFAULT_VALUE.
		 */
		public static ErrorType fromInt(int intValue)
		{
			// look for the int value and return the matching enum value
			for(ErrorType type : ErrorType.values())
				if(intValue == type.intValue)
					return type;

			// the value passed in the parameter was not found --> return the default value
			ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		/**
		 * Reverses the errorType extra: valueOf throws for a null or unknown name, and the catch
		 * turns either case into DEFAULT_VALUE after a warning.
		 */
		public static ErrorType safeValueOf(String enumString)
		{
			ErrorType returnValue = DEFAULT_VALUE;
			try
			{
				returnValue = ErrorType.valueOf(enumString);
			}
			catch(Exception e)
			{
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + enumString + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}

			return returnValue;
		}
	}

	public ErrorIntent(int statusCode, ManagedLog.LogLevel logLevel, ReachabilityAccessor.LogType logType, String notificationMessage, String popupMessage, String logMessage)
	{
		// Converts the level with toInt() and sets hideFromUser to false.
		this(statusCode, logLevel.toInt(), logType, notificationMessage, popupMessage, logMessage, false);
	}

	public ErrorIntent(int statusCode, ManagedLog.LogLevel logLevel, ReachabilityAccessor.LogType logType, String notificationMessage, String popupMessage, String logMessage, boolean hideFromUser)
	{
		// Here the level is passed as its ordinal().
		this(statusCode, logLevel.ordinal(), logType, notificationMessage, popupMessage, logMessage, hideFromUser);
	}

	public ErrorIntent(int statusCode, int logLevel, ReachabilityAccessor.LogType logType, String notificationMessage, String popupMessage, String logMessage)
	{
		this(statusCode, logLevel, logType, notificationMessage, popupMessage, logMessage, false);
	}

	/**
	 * Sets every extra that the ErrorType constructor also sets, except errorType, so receivers
	 * can read the same keys from either form.
	 */
	public ErrorIntent(int statusCode, int logLevel, ReachabilityAccessor.LogType logType, String notificationMessage, String popupMessage, String logMessage, boolean hideFromUser)
	{
		// call the base constructor with eventType = EVENT_ON_ERROR
		super(MessagingTypes.EventType.EVENT_ON_ERROR);

		// now we can set the extras
		putExtra("statusCode", statusCode);
		putExtra("logLevel", logLevel);
		putExtra("logType", ReachabilityAccessor.LogType.toInt(logType));
		putExtra("notificationMessage", notificationMessage);
		putExtra("popupMessage", popupMessage);
		putExtra("logMessage", logMessage);
		putExtra("hideFromUser", hideFromUser);
	}

	public ErrorIntent(ErrorType errorType, int statusCode, int logLevel, ReachabilityAccessor.LogType logType)
	{
		this(errorType, statusCode, logLevel, logType, false);
	}

	/**
	 * errorType.toString() is the constant's name because ErrorType does not override it, so
	 * safeValueOf can restore it; a null errorType throws NullPointerException.
	 */
	public ErrorIntent(ErrorType errorType, int statusCode, int logLevel, ReachabilityAccessor.LogType logType, boolean hideFromUser)
	{
		// call the base constructor with eventType = EVENT_ON_ERROR
		super(MessagingTypes.EventType.EVENT_ON_ERROR);

		// now we can set the extras
		putExtra("errorType", errorType.toString());
		putExtra("statusCode", statusCode);
		putExtra("logLevel", logLevel);
		putExtra("logType", ReachabilityAccessor.LogType.toInt(logType));
		// The message extras are stored as empty strings rather than left out, so these keys exist
		// in both forms.
		putExtra("notificationMessage", "");
		putExtra("popupMessage", "");
		putExtra("logMessage", "");
		putExtra("hideFromUser", hideFromUser);
	}

	public static void setHideFromUser(Intent targetIntent, boolean hideFromUser)
	{
		// Works on any Intent, so the flag can still be changed after construction.
		targetIntent.putExtra("hideFromUser", hideFromUser);
	}

	public static boolean getHideFromUser(Intent sourceIntent)
	{
		// An intent without the extra counts as not hidden.
		return sourceIntent.getBooleanExtra("hideFromUser", false);
	}
}
