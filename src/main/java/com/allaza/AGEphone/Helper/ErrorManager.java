package com.allaza.AGEphone.Helper;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Messaging.ErrorIntent;
import com.allaza.AGEphone.Messaging.InAppMessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ErrorManager implements InAppMessagingSystem.InAppMessagingListener, InitializationManager.InitializationElement {
	/**
	 * Tags that handleServiceError attaches to service errors; handleBasicError also uses them to
	 * pick the reachability log type for EVENT_LOG_ENTRY, and any other tag falls back to the Java
	 * error log type.
	 */
	public static final String ERROR_TAG_NETWORK = "NETWORK";
	public static final String ERROR_TAG_SIP = "SIP";


	private static final String LOG_TAG = "ErrorManager";
	/**
	 * Serves as the channel identifier for InAppMessagingSystem, as the key under which the
	 * listener is registered, and as the initiating object when onMessage reports malformed data.
	 */
	private static final String INAPPMESSAGING_ERROR_MANAGER_IDENTIFIER = "ErrorManager";
	/**
	 * Bundle keys written when a non-activity process forwards an INFORMATION_DIALOG procedure,
	 * and read back by onMessage in the activity process.
	 */
	private static final String INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_EVENT_TYPE = "ErrorEventType";
	private static final String INAPPMESSAGING_MESSAGE_IDENTIFIER_MESSAGE_TYPE = "MessageType";
	private static final String INAPPMESSAGING_MESSAGE_IDENTIFIER_INITIATING_OBJECT = "InitiatingObject";
	private static final String INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_MESSAGE = "ErrorMessage";
	private static final String INAPPMESSAGING_MESSAGE_IDENTIFIER_TAG = "Tag";
	/**
	 * Tag to the dialog last shown for it; the reference is weak so this map does not keep a
	 * closed dialog alive, and clearTaggedDialog removes the entry.
	 */
	private static HashMap<String, WeakReference<Dialog>> taggedCreatedDialogs = new HashMap<>();
	/**
	 * Tag to the notification id returned by addErrorNotification, kept so
	 * clearTaggedNotificationInNotificationBar can cancel that notification later.
	 */
	private static HashMap<String, Integer> taggedCreatedNotifications = new HashMap<>();


	/**
	 * Placeholder instance used before initialization and after dispose; dispose compares instance
	 * against it by identity to tell whether initializeBasics has run.
	 */
	private static ErrorManager DEFAULT_INSTANCE = new ErrorManager();
	/**
	 * Every severity maps to NOTHING, so this policy passes checkConsistency and any error
	 * reported before initializeBasics is dropped without output.
	 */
	private static ErrorPolicy DEFAULT_ERROR_POLICY = new ErrorPolicy(
			new ErrorPolicyBuilder()
					.addErrorProcedure(ErrorEventType.WARNING, ErrorProcedure.NOTHING)
					.addErrorProcedure(ErrorEventType.ERROR, ErrorProcedure.NOTHING)
					.addErrorProcedure(ErrorEventType.CRITICAL_ERROR, ErrorProcedure.NOTHING)
					.addErrorProcedure(ErrorEventType.BUG_TRIVIAL, ErrorProcedure.NOTHING)
					.addErrorProcedure(ErrorEventType.BUG, ErrorProcedure.NOTHING)
	);
	/**
	 * Current instance and policy; initializeBasics replaces both and dispose puts the defaults
	 * back.
	 */
	private static ErrorManager instance = DEFAULT_INSTANCE;
	private static ErrorPolicy errorPolicy = DEFAULT_ERROR_POLICY;


	/**
	 * Thrown by the THROW_EXCEPTION procedure and carries the internal error message.
	 */
	public static class ErrorManagerRuntimeException extends RuntimeException {
		private static final long serialVersionUID = -3042667866002791447L;

		public ErrorManagerRuntimeException(String description) {
			super(description);
		}
	}


	/**
	 * Only WAITING_FOR_FIX lowers the output of an error; the other two states leave every
	 * procedure active.
	 */
	public enum KnownIssueState {
		ADDITIONAL_INFORMATION_NEEDED,
		WAITING_FOR_FIX,
		FIXED
	}


	/**
	 * Each constant carries the state that isKnownIssueWithReducedErrorOutput checks when a known
	 * issue is reported through handleKnownException or handleKnownError.
	 */
	public enum KnownIssueType {
		SOUND_WIZARD_ILLEGAL_ARGUMENT_EXCEPTION(
				KnownIssueState.ADDITIONAL_INFORMATION_NEEDED,
				"https://tracker.example/issue/198"
		),
		NO_PURCHASE_CONNECTOR_DURING_AGEPHONE_INITIALIZATION(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/211"
		),
		NO_PURCHASE_CONNECTOR_DURING_AGEPHONE_DISPOSING(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/223"
		),
		GLOBAL_CLASS_ACCESS_REFERENCE_ALREADY_UNSET(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/159"
		),
		NPE_IN_FILE_STORAGE_SUPERVISOR(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/195",
				"https://tracker.example/issue/248"
		),
		INVALID_ACCESS_OF_SETTINGSACCESSOR(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/156",
				"https://tracker.example/issue/189",
				"https://tracker.example/issue/210",
				"https://tracker.example/issue/231",
				"https://tracker.example/issue/252",
				"https://tracker.example/issue/264",
				"https://tracker.example/issue/266"
		),
		CURRENT_PROFILE_PATH_NOT_IN_SETTINGS_DATABASE(
				KnownIssueState.ADDITIONAL_INFORMATION_NEEDED,
				"https://tracker.example/issue/172"
		),
		NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/203"
		),
		NOT_INITIALIZED_EXCEPTION_IN_CONTACT_ACCESSOR(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/101"
		),
		NPE_IN_SETTINGS_ACCESSOR_READ_PROFILE_SETTING_DEFAULT_VALUES(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/224"
		),
		APPLICATION_BASE_SESSION_USAGE_NOT_THREADSAFE(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/192"
		),
		SETTINGS_TEMPLATE_REPOSITORY_ALREADY_INITIALIZED(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/205"
		),
		NO_CURRENT_PROFILE_IN_CALL_HISTORY_VIEW_ON_STATE_CHANGED(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/225"
		),
		NO_CURRENT_PROFILE_IN_CALL_INFO_UTILS_ON_INCOMING_CALL(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/257"
		),
		CURRENT_GENERAL_SETTINGS_LIFECYCLE_ISSUE(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/235"
		),
		SETTINGS_ACCESSOR_PROFILE_DEFINITION_MISMATCH(
				KnownIssueState.ADDITIONAL_INFORMATION_NEEDED,
				"https://tracker.example/issue/194"
		),
		NO_SETTINGS_VIEW(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/239"
		),
		QUICK_INFO_VIEW_ANIMATION_INITIALIZATION_MISSING(
				KnownIssueState.ADDITIONAL_INFORMATION_NEEDED,
				"https://tracker.example/issue/232"
		),
		INTERSTITIAL_MANAGER_LIFECYCLE_ISSUES(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/226"
		),
		WEAR_NULL_VALUES_IN_SEND_MESSAGE_CALLBACKS(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/188"
		),
		SQLITEEXCEPTION_WHEN_ACCESSING_DATABASE(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/253"
		),
		PREDICTIVE_DIALING_VIEW_ASYNC_CALLBACK_WHEN_DISPOSED(
				KnownIssueState.FIXED,
				"https://tracker.example/issue/233"
		),
		NPE_IN_PURCHASE_CONNECTOR_REQUEST_PURCHASE(
				KnownIssueState.ADDITIONAL_INFORMATION_NEEDED,
				"https://tracker.example/issue/272"
		),
		BACKGROUND_SETTINGS_CLASS_REGISTERED_OUTSIDE_MAIN_ACTIVITY_LIFETIME(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/258"
		),
		MAIN_ACTIVITY_UNAVAILABLE_ON_SERVICE_CONNECTED_EVENT(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/305"
		),
		NPE_DIALTEXTVIEW_BASE_CONSTRUCTOR_ADJUSTS_TEXT_WATCHERS(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/269"
		),
		DISPLAY_ORIENTATION_SETTINGS_BASE_EXCEPTION(
				KnownIssueState.WAITING_FOR_FIX,
				"https://tracker.example/issue/190"
		);


		private KnownIssueState state;


		/**
		 * Only the state is kept on the constant; getState and isKnownIssueWithReducedErrorOutput
		 * read it.
		 */
		private KnownIssueType(KnownIssueState state, String... linkToTicket) {
			this.state = state;
		}


		public KnownIssueState getState() {
			return state;
		}

		/**
		 * True only for a non-null issue in state WAITING_FOR_FIX. For example, NO_SETTINGS_VIEW
		 * skips crash reports, event-log entries, notifications, dialogs and thrown exceptions,
		 * while LOG_OUTPUT and LOG_OUTPUT_WITH_STACKTRACE still run; a FIXED issue behaves like an
		 * unknown one.
		 */
		public static boolean isKnownIssueWithReducedErrorOutput(KnownIssueType knownIssueTypeOrNull) {
			return knownIssueTypeOrNull != null && knownIssueTypeOrNull.state == KnownIssueState.WAITING_FOR_FIX;
		}
	}


	/**
	 * Each constant has an explicit integer code, and fromInt looks codes up by that value rather
	 * than by ordinal.
	 */
	public enum ErrorEventType {
		BUG(0),
		BUG_TRIVIAL(1),
		CRITICAL_ERROR(2),
		ERROR(3),
		WARNING(4);

		private static final String LOG_TAG = "ErrorEventType";

		/**
		 * Fallback returned by fromInt and safeValueOf when the input matches no constant.
		 */
		public static final ErrorEventType DEFAULT_VALUE = ErrorEventType.ERROR;

		private final int intValue;


		private ErrorEventType(int intValue) {
			this.intValue = intValue;
		}

		public int toInt() {
			return intValue;
		}

		/**
		 * Dereferences its argument directly, so a null argument raises a NullPointerException.
		 */
		public static int toInt(ErrorEventType data) {
			return data.intValue;
		}

		/**
		 * Scans the constants linearly, so 3 returns ERROR, while 7 matches nothing, logs a
		 * warning and returns ERROR.
		 */
		public static ErrorEventType fromInt(int intValue) {
			for (ErrorEventType enumValue : values()) {
				if (intValue == enumValue.intValue) {
					return enumValue;
				}
			}

			ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

			return DEFAULT_VALUE;
		}

		/**
		 * valueOf is case-sensitive and throws for an unknown name or null, and both cases are
		 * caught: "WARNING" gives WARNING, while "warning" or a missing bundle entry gives ERROR.
		 */
		public static ErrorEventType safeValueOf(String input) {
			ErrorEventType result = DEFAULT_VALUE;
			try {
				result = ErrorEventType.valueOf(input);
			} catch (Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}
			return result;
		}
	}

	/**
	 * Declaration order matters because ErrorPolicy sorts procedures by their natural order, so
	 * handleBasicError runs LOG_OUTPUT before EVENT_LOG_ENTRY and a notification before a dialog.
	 */
	public enum ErrorProcedure {
		// Do nothing if a related error occurs
		NOTHING,
		// Write to the Android error log
		LOG_OUTPUT,
		// Write to the Android error log including a stack trace
		LOG_OUTPUT_WITH_STACKTRACE,
		// Send a Crashlytics report
		CRASHLYTICS_REPORT,
		// Send a Crashlytics report including the latest log messages
		CRASHLYTICS_REPORT_WITH_LOG,
		// Add an entry to the internal event log
		EVENT_LOG_ENTRY,
		// Add entry to the notification bar
		NOTIFICATION_BAR_ENTRY,
		// Display an information dialog
		INFORMATION_DIALOG,
		// Throw an exception
		THROW_EXCEPTION
	}

	/**
	 * Collects procedures in sets, so calling addErrorProcedure twice with the same pair keeps one
	 * entry; ErrorPolicy later converts the sets to sorted lists.
	 */
	public static class ErrorPolicyBuilder {
		/**
		 * Procedures used for an untagged error and for any tag without its own mapping.
		 */
		private Map<ErrorEventType, Set<ErrorProcedure>> errorProcedures = new HashMap<>();
		/**
		 * Per-tag mappings; a tag present here replaces the default mapping completely instead of
		 * adding to it.
		 */
		private Map<String, Map<ErrorEventType, Set<ErrorProcedure>>> errorProceduresForSpecificTags = new HashMap<>();


		public ErrorPolicyBuilder() {
		}


		/**
		 * Null arguments raise a NullPointerException; a crash-report procedure rejected by
		 * isErrorProcedureValid is dropped without error, and the builder is returned either way
		 * for chaining.
		 */
		public ErrorPolicyBuilder addErrorProcedure(ErrorEventType errorEventType, ErrorProcedure errorProcedure) throws NullPointerException {
			if (errorEventType == null || errorProcedure == null) {
				throw new NullPointerException();
			}

			if (isErrorProcedureValid(errorProcedure)) {
				Set<ErrorProcedure> mappedProcedures = errorProcedures.get(errorEventType);
				if (mappedProcedures == null) {
					mappedProcedures = new HashSet<ErrorProcedure>();
					errorProcedures.put(errorEventType, mappedProcedures);
				}
				mappedProcedures.add(errorProcedure);
			}

			return this;
		}

		/**
		 * Because a tag's mapping replaces the defaults when procedures are looked up, a tag given
		 * here must receive a procedure for all five severities, or the ErrorPolicy constructor
		 * throws.
		 */
		public ErrorPolicyBuilder addErrorProcedure(String tag, ErrorEventType errorEventType, ErrorProcedure errorProcedure) throws NullPointerException {
			if (tag == null || errorEventType == null || errorProcedure == null) {
				throw new NullPointerException();
			}

			if (isErrorProcedureValid(errorProcedure)) {
				Map<ErrorEventType, Set<ErrorProcedure>> mappedErrorEvents = errorProceduresForSpecificTags.get(tag);
				if (mappedErrorEvents == null) {
					mappedErrorEvents = new HashMap<>();
					errorProceduresForSpecificTags.put(tag, mappedErrorEvents);
				}

				Set<ErrorProcedure> mappedProcedures = mappedErrorEvents.get(errorEventType);
				if (mappedProcedures == null) {
					mappedProcedures = new HashSet<ErrorProcedure>();
					mappedErrorEvents.put(errorEventType, mappedProcedures);
				}
				mappedProcedures.add(errorProcedure);
			}

			return this;
		}

		/**
		 * Only the two crash-report procedures can be rejected, namely when the profile turns
		 * crash reporting off or the library is missing; if the library should be present this
		 * throws in debug builds and logs in release builds. Dropping can leave a severity empty:
		 * ERROR mapped only to CRASHLYTICS_REPORT with crash reporting off makes checkConsistency
		 * throw.
		 */
		private static boolean isErrorProcedureValid(ErrorProcedure errorProcedure) {
			switch (errorProcedure) {
				case CRASHLYTICS_REPORT:
				case CRASHLYTICS_REPORT_WITH_LOG:
					if (!AGEphoneProfile.useCrashlytics() || !CrashlyticsHelper.isAvailable()) {
						if (CrashlyticsHelper.shouldBeAvailable()) {
							String message = "Crashlytics usage was specified but library is not available";
							if (AGEphoneProfile.isDebug()) {
								throw new RuntimeException(message);
							} else {
								ManagedLog.e(LOG_TAG, message);
							}
						}
						return false;
					}
					break;
				default:
					break;
			}

			return true;
		}
	}


	/**
	 * Built only through the private constructor from a builder, and holds a sorted procedure list
	 * for each severity in the default mapping and in each tag's mapping.
	 */
	public static class ErrorPolicy {
		private Map<ErrorEventType, List<ErrorProcedure>> errorProcedures = new HashMap<>();
		private Map<String, Map<ErrorEventType, List<ErrorProcedure>>> errorProceduresForSpecificTags = new HashMap<>();


		/**
		 * Copies the default sets into lists, adds each tagged procedure through
		 * addErrorProcedure, sorts every tagged list once all are added, and finally validates
		 * everything with checkConsistency.
		 */
		private ErrorPolicy(ErrorPolicyBuilder builder) {
			for (Map.Entry<ErrorEventType, Set<ErrorProcedure>> entry : builder.errorProcedures.entrySet()) {
				List<ErrorProcedure> proceduresCopy = new LinkedList<>();
				for (ErrorProcedure procedure : entry.getValue()) {
					proceduresCopy.add(procedure);
				}
				// HashSet iteration order is unspecified, so sorting by declaration order makes
				// the order of execution in handleBasicError predictable.
				Collections.sort(proceduresCopy);

				this.errorProcedures.put(entry.getKey(), proceduresCopy);
			}

			for (Map.Entry<String, Map<ErrorEventType, Set<ErrorProcedure>>> entry : builder.errorProceduresForSpecificTags.entrySet()) {
				String tag = entry.getKey();

				for (Map.Entry<ErrorEventType, Set<ErrorProcedure>> innerEntry : entry.getValue().entrySet()) {
					ErrorEventType errorEventType = innerEntry.getKey();

					for (ErrorProcedure procedure : innerEntry.getValue()) {
						addErrorProcedure(tag, errorEventType, procedure);
					}

				}
			}

			for (Map.Entry<String, Map<ErrorEventType, List<ErrorProcedure>>> entry : errorProceduresForSpecificTags.entrySet()) {
				for (Map.Entry<ErrorEventType, List<ErrorProcedure>> innerEntry : entry.getValue().entrySet()) {
					Collections.sort(innerEntry.getValue());
				}
			}

			// A RuntimeException here escapes to initializeBasics; because errorPolicy is assigned
			// only after this constructor returns, the previous policy stays in place in that
			// case.
			checkConsistency();
		}


		/**
		 * Creates the inner map and list lazily the first time a tag or severity appears, then
		 * appends the procedure.
		 */
		private void addErrorProcedure(String tag, ErrorEventType errorEventType, ErrorProcedure errorProcedure) throws NullPointerException {
			if (tag == null || errorEventType == null || errorProcedure == null) {
				throw new NullPointerException();
			}

			Map<ErrorEventType, List<ErrorProcedure>> mappedErrorEvents = errorProceduresForSpecificTags.get(tag);
			if (mappedErrorEvents == null) {
				mappedErrorEvents = new HashMap<ErrorEventType, List<ErrorProcedure>>();
				errorProceduresForSpecificTags.put(tag, mappedErrorEvents);
			}

			List<ErrorProcedure> mappedProcedures = mappedErrorEvents.get(errorEventType);
			if (mappedProcedures == null) {
				mappedProcedures = new LinkedList<ErrorProcedure>();
				mappedErrorEvents.put(errorEventType, mappedProcedures);
			}
			mappedProcedures.add(errorProcedure);
		}


		private void checkConsistency() throws RuntimeException {
			checkConsistency(errorProcedures);

			for (Map.Entry<String, Map<ErrorEventType, List<ErrorProcedure>>> entry : errorProceduresForSpecificTags.entrySet()) {
				checkConsistency(entry.getValue());
			}
		}

		/**
		 * Each severity needs a list, no procedure may repeat, and NOTHING or THROW_EXCEPTION must
		 * stand alone. For example, {NOTHING} passes, {LOG_OUTPUT, INFORMATION_DIALOG} passes, and
		 * {LOG_OUTPUT, THROW_EXCEPTION} throws.
		 */
		private void checkConsistency(Map<ErrorEventType, List<ErrorProcedure>> errorProcedures) throws RuntimeException {
			for (ErrorEventType errorEventType : ErrorEventType.values()) {
				List<ErrorProcedure> mappedProcedures = errorProcedures.get(errorEventType);

				if (mappedProcedures == null) {
					throw new RuntimeException(String.format("There was no procedure specified for ErrorEventType.%s, if no action should take place you have to specify ErrorProcedure.NOTHING", errorEventType));
				} else {
					Set<ErrorProcedure> mappedProceduresSet = new HashSet<ErrorProcedure>(mappedProcedures);
					if (mappedProcedures.size() != mappedProceduresSet.size()) { // the size of a Set is the number of unique elements in that Set, so they have to match
						throw new RuntimeException(String.format("Error procedures have been defined multiple times!"));
					}

					for (ErrorProcedure procedure : mappedProceduresSet) {
						switch (procedure) {
							case THROW_EXCEPTION:
								if (mappedProceduresSet.size() > 1) {
									throw new RuntimeException("ErrorProcedure.THROW_EXCEPTION can not be combined with other error procedures");
								}
								break;
							case NOTHING:
								if (mappedProceduresSet.size() > 1) {
									throw new RuntimeException("ErrorProcedure.NOTHING can not be combined with other error procedures");
								}
								break;
							default:
								break;
						}
					}
				}

			}
		}


		/**
		 * A null tag finds no entry in the HashMap and falls back to the default mapping. The
		 * returned list belongs to the policy itself, which is why handleExceptionWithTag copies
		 * it before removing entries.
		 */
		List<ErrorProcedure> retrieveErrorProcedures(ErrorEventType errorEventType, String tag) {
			Map<ErrorEventType, List<ErrorProcedure>> errorProcedureMappings = errorProceduresForSpecificTags.get(tag);
			if (errorProcedureMappings == null) {
				errorProcedureMappings = errorProcedures;
			}

			return errorProcedureMappings.get(errorEventType);
		}

	}

	public static void handleException(ErrorEventType errorEventType, String initiatingObject, Exception exception) {
		handleExceptionWithTag(errorEventType, null, initiatingObject, exception);
	}

	public static void handleExceptionWithTag(ErrorEventType errorEventType, String tag, String initiatingObject, Exception exception) {
		handleExceptionWithTag(null, errorEventType, tag, initiatingObject, exception, null);
	}

	/**
	 * The message is always passed to String.format here, even without args, so a literal percent
	 * sign in it must be written as "%%".
	 */
	public static void handleException(ErrorEventType errorEventType, String initiatingObject, Exception exception, String message, Object... args) {
		handleExceptionWithTag(null, errorEventType, null, initiatingObject, exception, String.format(message, args));
	}


	public static void handleKnownException(KnownIssueType knownIssueType, ErrorEventType errorEventType, String initiatingObject, Exception exception) {
		handleKnownExceptionWithTag(knownIssueType, errorEventType, null, initiatingObject, exception);
	}

	public static void handleKnownExceptionWithTag(KnownIssueType knownIssueType, ErrorEventType errorEventType, String tag, String initiatingObject, Exception exception) {
		handleExceptionWithTag(knownIssueType, errorEventType, tag, initiatingObject, exception, null);
	}

	public static void handleKnownException(KnownIssueType knownIssueType, ErrorEventType errorEventType, String initiatingObject, Exception exception, String message, Object... args) {
		handleExceptionWithTag(knownIssueType, errorEventType, null, initiatingObject, exception, String.format(message, args));
	}

	/**
	 * Crash reports are sent here using the original exception, which keeps its real stack trace,
	 * and are then removed from the working list. Because of the else branch, if both crash
	 * procedures are mapped, only CRASHLYTICS_REPORT is handled here and
	 * CRASHLYTICS_REPORT_WITH_LOG stays in the list for handleBasicError.
	 */
	private static void handleExceptionWithTag(KnownIssueType knownIssueTypeOrNull, ErrorEventType errorEventType, String tag, String initiatingObject, Exception exception, String messageOrNull) {
		// Both errorEventType and exception are dereferenced, so neither may be null.
		ManagedLog.v(LOG_TAG, "handleException(%s, %s, %s, %s, %s)", knownIssueTypeOrNull, errorEventType.toString(), tag, exception.getMessage(), messageOrNull);

		boolean isKnownIssueWithReducedErrorOutput = KnownIssueType.isKnownIssueWithReducedErrorOutput(knownIssueTypeOrNull);

		// work on a copy so that the policy itself is not modified
		List<ErrorProcedure> errorProcedures = new LinkedList<>(errorPolicy.retrieveErrorProcedures(errorEventType, tag));

		// Known issues in WAITING_FOR_FIX skip the report, but the procedure is still removed so
		// that handleBasicError does not send it again.
		if (errorProcedures.contains(ErrorProcedure.CRASHLYTICS_REPORT)) {
			ManagedLog.v(LOG_TAG, "error procedure exception handling: %s", ErrorProcedure.CRASHLYTICS_REPORT);
			if (isKnownIssueWithReducedErrorOutput) {
				ManagedLog.d(LOG_TAG, "Skipping crashlytics report error procedure as error is already known");
			} else {
				writeCrashlyticsReport(exception, messageOrNull);
			}
			errorProcedures.remove(ErrorProcedure.CRASHLYTICS_REPORT);
		} else if (errorProcedures.contains(ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG)) {
			ManagedLog.v(LOG_TAG, "error procedure exception handling: %s", ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);
			if (isKnownIssueWithReducedErrorOutput) {
				ManagedLog.d(LOG_TAG, "Skipping crashlytics report with log error procedure as error is already known");
			} else {
				writeCrashlyticsReportWithLog(exception, messageOrNull);
			}
			errorProcedures.remove(ErrorProcedure.CRASHLYTICS_REPORT_WITH_LOG);
		}

		// The remaining procedures are passed on explicitly, so handleBasicError does not look the
		// policy up again and repeat a crash report already handled here.
		if (!errorProcedures.isEmpty()) {
			// For example, message "Saving failed" with exception message "disk full" gives
			// "Saving failed\ndisk full", and no message gives "disk full". A null exception
			// message becomes the text "null", and debug builds append the full stack trace.
			String message = (messageOrNull != null ? (messageOrNull + "\n") : "") + exception.getMessage();
			if (AGEphoneProfile.isDebug()) {
				message += "\n";

				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
				String stackTrace = sw.toString();

				message += stackTrace;
			}

			// No format args are passed, so handleErrorWithTag uses the text unchanged and percent
			// signs in the exception message or stack trace are kept.
			handleErrorWithTag(errorProcedures, knownIssueTypeOrNull, errorEventType, tag, initiatingObject, message);
		}
	}


	public static void handleError(ErrorEventType errorEventType, String initiatingObject, String message, Object... args) {
		handleErrorWithTag(null, null, errorEventType, null, initiatingObject, message, args);
	}

	/**
	 * Passes the known issue on, so a WAITING_FOR_FIX issue lowers the output of every procedure
	 * except log output.
	 */
	public static void handleKnownError(KnownIssueType knownIssueType, ErrorEventType errorEventType, String initiatingObject, String message, Object... args) {
		handleErrorWithTag(null, knownIssueType, errorEventType, null, initiatingObject, message, args);
	}

	/**
	 * message is a format pattern only when args are given; without args it is used as it is, so
	 * an exception message holding a percent sign is shown unchanged. The same text becomes both
	 * the user message and the internal message.
	 */
	private static void handleErrorWithTag(List<ErrorProcedure> errorProceduresToHandleOrNull, KnownIssueType knownIssueTypeOrNull, ErrorEventType errorEventType, String tag, String initiatingObject, String message, Object... args) {
		String fullErrorMessage = (args.length == 0) ? message : String.format(message, args);

		handleBasicError(errorProceduresToHandleOrNull, knownIssueTypeOrNull, errorEventType, tag, initiatingObject, fullErrorMessage, fullErrorMessage);
	}

	/**
	 * Runs the procedures in list order, either those given by the caller or those looked up in
	 * the policy. THROW_EXCEPTION leaves the loop by throwing, but checkConsistency only allows it
	 * alone, so no other procedure is skipped by it.
	 */
	private static void handleBasicError(List<ErrorProcedure> errorProceduresToHandleOrNull, KnownIssueType knownIssueTypeOrNull, ErrorEventType errorEventType, String tag, String initiatingObject, String userErrorMessage, String internalErrorMessage) {
		ManagedLog.v(LOG_TAG, "handleError(%s, %b, %s, %s)", knownIssueTypeOrNull, errorEventType, String.valueOf(tag), internalErrorMessage);

		boolean isKnownIssueWithReducedErrorOutput = KnownIssueType.isKnownIssueWithReducedErrorOutput(knownIssueTypeOrNull);

		List<ErrorProcedure> errorProcedures = (errorProceduresToHandleOrNull != null ? errorProceduresToHandleOrNull : errorPolicy.retrieveErrorProcedures(errorEventType, tag));

		for (ErrorProcedure errorProcedure : errorProcedures) {
			ManagedLog.v(LOG_TAG, "error procedure: %s", errorProcedure);

			switch (errorProcedure) {
				case CRASHLYTICS_REPORT:
					if (!isKnownIssueWithReducedErrorOutput) {
						// A null throwable makes writeCrashlyticsReport create a Throwable with
						// this message at the current call site.
						writeCrashlyticsReport(null, internalErrorMessage);
					} else {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
					}
					break;

				case CRASHLYTICS_REPORT_WITH_LOG:
					if (!isKnownIssueWithReducedErrorOutput) {
						writeCrashlyticsReportWithLog(null, internalErrorMessage);
					} else {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
					}
					break;

				case EVENT_LOG_ENTRY:
					if (isKnownIssueWithReducedErrorOutput) {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
						break;
					}
					// Even when the policy asks for an event-log entry, nothing is written unless
					// the profile enables the event log.
					if (AGEphoneProfile.useEventLog()) {
						ReachabilityAccessor.LogType logType;
						// A switch on a null String would throw, so a missing tag is switched as
						// an empty string and gets the Java error log type.
						switch (tag != null ? tag : "") {
							case ERROR_TAG_NETWORK:
								logType = ReachabilityAccessor.LogType.LOG_TYPE_NETWORK;
								break;

							case ERROR_TAG_SIP:
								logType = ReachabilityAccessor.LogType.LOG_TYPE_SIP_MANAGER_ERROR;
								break;

							default:
								logType = ReachabilityAccessor.LogType.LOG_TYPE_JAVA_ERROR;
								break;
						}

						String function = "";
						// The tag itself is logged as the error type and may be null here.
						String errorTypeString = tag;
						String statusMessage = userErrorMessage;
						Date date = new Date();

						ReachabilityAccessor.addToReachabilityLog(
								logType,
								initiatingObject,
								function,
								errorTypeString,
								statusMessage,
								date
						);
					}
					break;

				case LOG_OUTPUT:
					ManagedLog.e(initiatingObject, internalErrorMessage);
					break;

				case LOG_OUTPUT_WITH_STACKTRACE:
					ManagedLog.e(initiatingObject, internalErrorMessage);
					// The new Throwable records the current thread's stack; frames of this class
					// are stripped so the printed trace starts at the caller that reported the
					// error.
					Throwable throwable = new Throwable(internalErrorMessage);
					adjustThrowableToNotContainLinesOfSpecificClass(throwable, LOG_TAG);
					String stackTrace = Log.getStackTraceString(throwable);
					ManagedLog.e(initiatingObject, stackTrace);
					break;

				case NOTHING:
					break;

				case NOTIFICATION_BAR_ENTRY:
					if (isKnownIssueWithReducedErrorOutput) {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
						break;
					}
					// Clearing the tag first cancels the previous notification and dismisses the
					// previous dialog for this tag, so each tag shows at most one of each.
					if (tag != null) {
						clearTaggedErrorProcedures(tag);
					}

					NotificationManager androidNotificationManager = (NotificationManager) ApplicationBase.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
					int notificationId = com.allaza.AGEphone.Service.NotificationManager.addErrorNotification(userErrorMessage, androidNotificationManager);

					if (tag != null) {
						// Untagged notifications are not recorded, so only clearing by tag can
						// cancel a notification later.
						taggedCreatedNotifications.put(tag, notificationId);
					}
					break;

				case INFORMATION_DIALOG:
					if (isKnownIssueWithReducedErrorOutput) {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
						break;
					}
					// Dialogs are shown only in the activity process; other processes pack the
					// same values into a Bundle for onMessage there.
					if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
						showInformationDialog(errorEventType, tag, initiatingObject, userErrorMessage);

					} else {
						// Serialise the error message to a Bundle so that the activity process can show it
						Bundle data = new Bundle();
						data.putString(INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_EVENT_TYPE, errorEventType.toString());
						data.putString(INAPPMESSAGING_MESSAGE_IDENTIFIER_MESSAGE_TYPE, ErrorProcedure.INFORMATION_DIALOG.toString());
						data.putString(INAPPMESSAGING_MESSAGE_IDENTIFIER_TAG, tag);
						data.putString(INAPPMESSAGING_MESSAGE_IDENTIFIER_INITIATING_OBJECT, initiatingObject);
						data.putString(INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_MESSAGE, userErrorMessage);

						// The activity process's instance receives this in onMessage, provided it
						// registered through
						// initializeDetailsPossiblyUsingRelationsToOtherComponents.
						InAppMessagingSystem.sendMessageToActivity(INAPPMESSAGING_ERROR_MANAGER_IDENTIFIER, data);
					}
					break;

				case THROW_EXCEPTION:
					if (isKnownIssueWithReducedErrorOutput) {
						ManagedLog.d(LOG_TAG, "Skipping procedure as error is already known");
						break;
					}
					throw new ErrorManagerRuntimeException(internalErrorMessage);
			}
		}
	}

	/**
	 * Attaches the latest log messages to the next report before sending it through
	 * writeCrashlyticsReport.
	 */
	private static void writeCrashlyticsReportWithLog(Throwable throwableOrNull, String additionalMessageOrNull) {
		CrashlyticsHelper.addLatestLogMessagesToNextCrashlyticsReport();

		writeCrashlyticsReport(throwableOrNull, additionalMessageOrNull);
	}

	/**
	 * Without a throwable, a new one is created from the message and stripped of this class's
	 * frames; with a throwable, the message is logged to the crash reporter first and the
	 * exception itself is reported.
	 */
	private static void writeCrashlyticsReport(Throwable throwableOrNull, String additionalMessageOrNull) {
		Throwable throwable;
		if (throwableOrNull == null) {
			throwable = new Throwable(additionalMessageOrNull);
			adjustThrowableToNotContainLinesOfSpecificClass(throwable, LOG_TAG);
		} else {
			throwable = throwableOrNull;

			if (additionalMessageOrNull != null) {
				CrashlyticsHelper.log(additionalMessageOrNull);
			}
		}

		CrashlyticsHelper.logException(throwable);
	}

	// Removes all stack frames of the given class so the trace starts at the caller
	private static void adjustThrowableToNotContainLinesOfSpecificClass(Throwable throwable, String className) {
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();

		LinkedList<StackTraceElement> adjustedStackTraceElementsList = new LinkedList<>();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			// Matches the class name by suffix, so the top-level class
			// "com.allaza.AGEphone.Helper.ErrorManager" is removed, while nested names such as
			// "ErrorManager$ErrorPolicy" do not end with it and stay.
			if (!stackTraceElement.getClassName().endsWith(className)) {
				adjustedStackTraceElementsList.add(stackTraceElement);
			}
		}
		StackTraceElement[] adjustedStackTraceElements = adjustedStackTraceElementsList.toArray(new StackTraceElement[adjustedStackTraceElementsList.size()]);
		throwable.setStackTrace(adjustedStackTraceElements);
	}


	/**
	 * Reports a fixed message through handleError using the policy for the given severity.
	 */
	public static void handleNullPointer(ErrorEventType errorEventType, String initiatingObject) {
		handleError(errorEventType, initiatingObject, "Nullpointer was passed");
	}


	/**
	 * Steps run in this order: dispose resets the previous instance and tagged output, the new
	 * policy is validated, and only then is a fresh instance created. Listener registration is a
	 * separate step.
	 */
	public static void initializeBasics(ErrorPolicyBuilder errorPolicyBuilder) {
		dispose(); // the previously (if any) resources need to be cleaned up

		errorPolicy = new ErrorPolicy(errorPolicyBuilder);
		instance = new ErrorManager();
	}

	/**
	 * Must run after initializeBasics; otherwise the default instance is registered, and dispose
	 * never unregisters it because it skips the default instance.
	 */
	public static void initializeDetailsPossiblyUsingRelationsToOtherComponents() {
		InAppMessagingSystem.registerListener(INAPPMESSAGING_ERROR_MANAGER_IDENTIFIER, instance);
	}

	/**
	 * Tagged dialogs and notifications are always cleared. Only an initialized instance is marked
	 * disposed, unregistered and replaced by the defaults, so a second call only clears tagged
	 * output again.
	 */
	public static void dispose() {
		clearTaggedErrorProcedures();

		if (instance != DEFAULT_INSTANCE) {
			disposeOld();
			InAppMessagingSystem.unregisterListener(instance);

			instance = DEFAULT_INSTANCE;
			errorPolicy = DEFAULT_ERROR_POLICY;
		}
	}


	/**
	 * Ignores other identifiers. Any missing field, any message type other than
	 * INFORMATION_DIALOG, or any exception during parsing leaves succeeded false and is reported
	 * as a BUG through the current policy.
	 */
	@Override
	public void onMessage(String identifier, Bundle data) {
		if (INAPPMESSAGING_ERROR_MANAGER_IDENTIFIER.equals(identifier)) {
			boolean succeeded = false;

			try {
				// A missing or unknown severity becomes ERROR through safeValueOf instead of
				// failing.
				ErrorEventType errorEventType = ErrorEventType.safeValueOf(data.getString(INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_EVENT_TYPE));
				String messageType = data.getString(INAPPMESSAGING_MESSAGE_IDENTIFIER_MESSAGE_TYPE);
				String initiatingObject = data.getString(INAPPMESSAGING_MESSAGE_IDENTIFIER_INITIATING_OBJECT);
				String message = data.getString(INAPPMESSAGING_MESSAGE_IDENTIFIER_ERROR_MESSAGE);
				String tag = data.getString(INAPPMESSAGING_MESSAGE_IDENTIFIER_TAG);

				// Show information dialog next
				if ((messageType != null) && (initiatingObject != null) && (message != null)) {
					if (ErrorProcedure.INFORMATION_DIALOG.toString().equals(messageType)) {
						showInformationDialog(errorEventType, tag, initiatingObject, message);

						succeeded = true;
					}
				}

			} catch (Exception exception) {
				//  Do nothing, next action will handle these cases
			}

			// Handle erroneous format
			if (!succeeded) {
				handleError(ErrorEventType.BUG, INAPPMESSAGING_ERROR_MANAGER_IDENTIFIER, "Missing or invalid message data for error message");
			}
		}
	}

	/**
	 * Off the main thread the call re-posts itself with the same arguments to the main looper and
	 * returns, so the dialog is always created on the UI thread.
	 */
	private static void showInformationDialog(ErrorEventType errorEventType, String tag, String initiatingObject, String message) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			ManagedLog.i(LOG_TAG, "Currently not on the UI thread, will postpone displaying the information dialog");

			final ErrorEventType finalErrorEventType = errorEventType;
			final String finalTag = tag;
			final String finalInitiatingObject = initiatingObject;
			final String finalMessage = message;
			Handler mainHandler = new Handler(ApplicationBase.getContext().getMainLooper());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showInformationDialog(finalErrorEventType, finalTag, finalInitiatingObject, finalMessage);
				}
			});
		} else {
			String title;
			// Each severity selects its own localized title string.
			switch (errorEventType) {
				case BUG:
					title = StringFormatter.getString(R.string.bug);
					break;

				case BUG_TRIVIAL:
					title = StringFormatter.getString(R.string.bug_trivial);
					break;

				case CRITICAL_ERROR:
					title = StringFormatter.getString(R.string.critical_error);
					break;

				case ERROR:
					title = StringFormatter.getString(R.string.error);
					break;

				case WARNING:
					title = StringFormatter.getString(R.string.warning);
					break;

				default:
					title = "";
					break;
			}

			// Dismisses any dialog still showing for this tag, so the new one replaces it.
			if (tag != null) {
				clearTaggedDialog(tag);
			}

			// The OK button's click listener is empty; cleanup for tagged dialogs runs through the
			// dismiss listener set below. showMessageBox may return null, which the check below
			// allows for.
			Dialog dialog = GlobalClassAccess.getMainActivity().showMessageBox(
					title,
					message,
					null,
					null,
					StringFormatter.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					},
					null,
					null
			);

			// Only tagged dialogs that were actually created are tracked, and their dismiss
			// listener clears the tag's notification as well.
			if (tag != null && dialog != null) {
				taggedCreatedDialogs.put(tag, new WeakReference<Dialog>(dialog));

				final String finalTag = tag;
				dialog.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								ErrorManager.clearTaggedErrorProcedures(finalTag);
							}
						}
				);
			}
		}
	}


	/**
	 * Clears both the dialog and the notification for one tag; a null tag does nothing.
	 */
	public static void clearTaggedErrorProcedures(String tag) {
		ManagedLog.v(LOG_TAG, "clearTaggedErrorProcedures(%s)", tag);

		clearTaggedDialog(tag);
		clearTaggedNotificationInNotificationBar(tag);
	}

	/**
	 * Clears every tag that still has a recorded dialog or notification; dispose calls it.
	 */
	public static void clearTaggedErrorProcedures() {
		ManagedLog.v(LOG_TAG, "clearTaggedErrorProcedures()");

		// iterate over copies as the clearing removes the entries from the maps
		for (String tag : new HashSet<>(taggedCreatedDialogs.keySet())) {
			clearTaggedDialog(tag);
		}

		for (String tag : new HashSet<>(taggedCreatedNotifications.keySet())) {
			clearTaggedNotificationInNotificationBar(tag);
		}
	}

	/**
	 * The weak reference may already be cleared, in which case only the map entry is dropped.
	 */
	private static void clearTaggedDialog(String tag) {
		if (tag != null) {
			WeakReference<Dialog> existingDialogReference = taggedCreatedDialogs.get(tag);
			if (existingDialogReference != null) {
				ManagedLog.v(LOG_TAG, "clearTaggedDialog(%s)", tag);

				// The map entry is removed before dismiss is called, so the dismiss listener's
				// call back into clearTaggedErrorProcedures finds no dialog entry and does not
				// recurse.
				Dialog existingDialog = existingDialogReference.get();

				// no need to reference to the no longer used dialog...
				taggedCreatedDialogs.remove(tag);

				// hide the existing dialog if it is still showing
				if (existingDialog != null && existingDialog.isShowing()) {
					existingDialog.dismiss();
				}
			}
		}
	}

	/**
	 * The map entry is removed first, then the system notification with the stored id is
	 * cancelled.
	 */
	private static void clearTaggedNotificationInNotificationBar(String tag) {
		if (tag != null) {
			Integer notificationId = taggedCreatedNotifications.get(tag);
			if (notificationId != null) {
				ManagedLog.v(LOG_TAG, "clearTaggedNotificationInNotificationBar(%s)", tag);

				taggedCreatedNotifications.remove(tag);

				NotificationManager androidNotificationManager = (NotificationManager) ApplicationBase.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				androidNotificationManager.cancel(notificationId);
			}
		}
	}


	// ###################################### OLD STUFF

	private int lastStatusCode = 0;
	/**
	 * True means the next handleServiceError call treats its error as new: it records that error
	 * as the last one and dismisses the NETWORK and SIP dialogs.
	 */
	private boolean clearFlag = true;
	/**
	 * Types of the previous and current service errors, compared by handleServiceError and
	 * hideNetworkError.
	 */
	private ReachabilityAccessor.LogType lastErrorType;
	private ReachabilityAccessor.LogType currentErrorType;
	private String currentErrorMessage;

	/**
	 * Read by isInitialized to report the state of the older section to InitializationManager.
	 */
	private boolean isInitializedOld = false;


	/**
	 * Acts on whatever instance is current, so it must follow initializeBasics to mark the new
	 * instance and not the default one.
	 */
	public static void initializeOld() {
		instance.clearFlag = true;
		instance.isInitializedOld = true;

		InitializationManager.elementHasBeenInitialized(instance);
	}

	public static void disposeOld() {
		instance.isInitializedOld = false;

		InitializationManager.elementHasBeenDisposed(instance);
	}


	/**
	 * Resetting the status code lets the next DTMF error show as an ERROR again instead of being
	 * lowered to WARNING.
	 */
	public synchronized static void clearLastErrorCode() {
		if (instance == null) {
			ManagedLog.w(LOG_TAG, "clearLastErrorCode() Tried to access ErrorManager, but ErrorManager was not initialized");
		} else {
			try {
				instance.lastStatusCode = 0;
			} catch (Exception e) {
				ManagedLog.e(LOG_TAG, "clearLastErrorCode() Exception caught!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets clearFlag so the next service error starts fresh, and moves the current type into the
	 * last type.
	 */
	public synchronized static void clearLastErrorType() {
		if (instance == null) {
			ManagedLog.w(LOG_TAG, "clearLastErrorType() Tried to access ErrorManager, but ErrorManager was not initialized");
		} else {
			try {
				instance.clearFlag = true;
				instance.lastErrorType = instance.currentErrorType;
			} catch (Exception e) {
				ManagedLog.e(LOG_TAG, "clearLastErrorType() Exception caught!");
				e.printStackTrace();
			}
		}
	}


	/**
	 * Reads the log type, status code and message from the service intent, tags the error NETWORK
	 * or SIP, and may lower the severity to WARNING so that the policy's WARNING procedures apply
	 * instead of those for ERROR.
	 */
	public static void handleServiceError(Intent intentFromService) {
		// A call from another process is reported as an error, but processing still continues.
		if (ApplicationBase.getProcessType() != ApplicationBase.ProcessType.ACTIVITY) {
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "This method currently only should be called from the activity process");
		}

		try {
			ReachabilityAccessor.LogType currentErrorType = ReachabilityAccessor.LogType.fromInt(MessagingSystem.getInt(intentFromService, "logType"));
			int currentStatusCode = MessagingSystem.getInt(intentFromService, "statusCode");
			String errorTypeString = intentFromService.getStringExtra("errorType");

			String currentErrorMessage;
			if (errorTypeString != null) {
				ErrorIntent.ErrorType errorType = ErrorIntent.ErrorType.safeValueOf(errorTypeString);
				@SuppressWarnings("unused")
				int number = errorType.ordinal();

				// Whenever the errorType extra is present, the message is this single localized
				// string, whatever the parsed value.
				currentErrorMessage = StringFormatter.getString(R.string.ip_address_for_desired_network_type_lost);
			} else {
				currentErrorMessage = MessagingSystem.getString(intentFromService, "popupMessage");
			}


			ErrorEventType errorEventType = ErrorEventType.ERROR;
			String tag;
			if (currentErrorType == ReachabilityAccessor.LogType.LOG_TYPE_NETWORK) {
				tag = ERROR_TAG_NETWORK;
			} else {
				tag = ERROR_TAG_SIP;
			}

			// For example, after an uncleared network error a SIP error arrives: it is lowered to
			// WARNING, and lastErrorType, currentErrorType and lastStatusCode all stay unchanged.
			if (instance.lastErrorType == ReachabilityAccessor.LogType.LOG_TYPE_NETWORK && currentErrorType != ReachabilityAccessor.LogType.LOG_TYPE_NETWORK && !instance.clearFlag) {
				// If there was a error with type LOG_TYPE_NETWORK and the new error type is not
				// LOG_TYPE_NETWORK, then we don't want to popup the non network error.

				ManagedLog.i(LOG_TAG, "[NOTIFICATION] handleServiceError() Skipped displaying error dialog because the previous error of type LOG_TYPE_NETWORK takes priority.");
				errorEventType = ErrorEventType.WARNING;
			} else {
				// If the error state has been cleared, consider this a new error and remove the previous dialogs.
				if (instance.clearFlag) {
					ManagedLog.i(LOG_TAG, "handleServiceError() clearing last error");
					instance.clearFlag = false;
					instance.lastErrorType = currentErrorType;
					clearTaggedDialog(ERROR_TAG_NETWORK);
					clearTaggedDialog(ERROR_TAG_SIP);
				} else {
					// Without a clear, the type stored by the previous call becomes the last type
					// before the new one is recorded.
					instance.lastErrorType = instance.currentErrorType;
				}

				instance.currentErrorType = currentErrorType;

				// Disable repetitive DTMF error popups if the same error code is encountered again in a row.
				if (currentStatusCode == SipTypes.SIP_MANAGER_ERROR_CODE_DTMF_2833_UNSUPPORTED_BY_REMOTE) {
					// Two DTMF errors in a row give ERROR and then WARNING; any other status code
					// in between updates lastStatusCode and lets the next DTMF error show again.
					if (currentStatusCode == instance.lastStatusCode) {
						ManagedLog.i(LOG_TAG, "[NOTIFICATION] handleServiceError() skipping repetetive DTMF error");
						errorEventType = ErrorEventType.WARNING;
					}
				}
				instance.lastStatusCode = currentStatusCode;
			}

			// Hiding is applied last, so it lowers the severity even for errors that the checks
			// above kept at ERROR.
			boolean hideErrorFromUser = ErrorIntent.getHideFromUser(intentFromService);
			if (hideErrorFromUser) {
				ManagedLog.i(LOG_TAG, "[NOTIFICATION] handleServiceError() Error should not be displayed to the user.");
				errorEventType = ErrorEventType.WARNING;
			}


			String logMessage = "[NOTIFICATION] handleServiceError() Status: ";
			logMessage += "this.lastErrorType = " + instance.lastErrorType;
			logMessage += ", this.currentErrorType = " + instance.currentErrorType;
			logMessage += ", this.lastErrorMessage = " + instance.currentErrorMessage;
			logMessage += ", this.currentErrorMessage = " + instance.currentErrorMessage;
			ManagedLog.v(LOG_TAG, logMessage);

			// No format args are passed, so the message from the intent is used unchanged; the tag
			// makes a newer NETWORK or SIP error replace the older dialog.
			ErrorManager.handleErrorWithTag(null, null, errorEventType, tag, LOG_TAG, currentErrorMessage);

		} catch (InvalidParameterException e) {
			// An InvalidParameterException from reading the intent is rethrown as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Acts only if the current or last service error was a network error; it then resets the error
	 * state and clears the NETWORK dialog and notification.
	 */
	public static void hideNetworkError() {
		if (instance == null) {
			ManagedLog.e(LOG_TAG, "[NOTIFICATION] hideNetworkError() instance is null");
			new NullPointerException().printStackTrace();
		} else {
			ManagedLog.v(LOG_TAG, "[NOTIFICATION] hideNetworkError() currentErrorType = " + instance.currentErrorType + ", lastErrorType = " + instance.lastErrorType);

			// If neither the current nor the last error is a network error, do not hide the error popup.
			if (instance.currentErrorType == ReachabilityAccessor.LogType.LOG_TYPE_NETWORK || instance.lastErrorType == ReachabilityAccessor.LogType.LOG_TYPE_NETWORK) {
				ManagedLog.v(LOG_TAG, "[NOTIFICATION] hideNetworkError() hiding error notification");

				ErrorManager.clearLastErrorType();
				clearTaggedErrorProcedures(ERROR_TAG_NETWORK);
			} else {
				ManagedLog.v(LOG_TAG, "[NOTIFICATION] hideNetworkError() skipped hiding error notification");
			}
		}
	}


	// ###################################### INTERFACE IMPLEMENTATIONS

	@Override
	public InitializationManager.InitializationElementType getInitializationElementType() {
		// Identifies this element to InitializationManager, which is told about it by
		// initializeOld and disposeOld.
		return InitializationManager.InitializationElementType.ERROR_MANAGER;
	}

	@Override
	public InitializationManager.InitializationElementType[] getInitializationDependencies() {
		// Depends on the dialog manager both to initialize and to work, matching its use of
		// showMessageBox.
		return new InitializationManager.InitializationElementType[]{InitializationManager.InitializationElementType.DIALOG_MANAGER};
	}

	@Override
	public InitializationManager.InitializationElementType[] getWorkingDependencies() {
		return new InitializationManager.InitializationElementType[]{InitializationManager.InitializationElementType.DIALOG_MANAGER};
	}

	@Override
	public boolean isInitialized() {
		// Checks the static instance rather than this object, so the answer follows whichever
		// instance initializeBasics installed last.
		return (instance != null) && instance.isInitializedOld;
	}

	@Override
	public void rollbackInitialization() {
		// Rolling back only clears the old initialized flag and reports the element as disposed;
		// the policy and listener registration are left as they are.
		disposeOld();
	}

}
