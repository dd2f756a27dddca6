package com.allaza.AGEphone.Service;

import android.content.Intent;
import android.os.Handler;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.HandlerBasedTimer;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectMap;
import com.allaza.AGEphone.Helper.OnHandlerBasedTimerUpdatedListener;
import com.allaza.AGEphone.Helper.WakelockForCriticalOperation;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

import java.util.Date;

/**
 * This class takes care that the Sip Manager gets properly shutdown and
 * started again.
 * <p>
 * The sequence is as follows:
 * 
 * <pre>
 * ----------------------------------------------------------
 * sipManagerStop()
 * ----------------------------------------------------------
 * onSipManagerStopResult()
 * ----------------------------------------------------------
 * sipManagerStart()
 * ----------------------------------------------------------
 * onSipManagerStartResult()
 * ----------------------------------------------------------
 * addAccount()
 * ----------------------------------------------------------
 * onAccountAddResult()
 * ----------------------------------------------------------
 * </pre>
 * 
 */
public class SipManagerRestartCommand implements
        OnHandlerBasedTimerUpdatedListener
{
	private static final String LOG_TAG = "SipManagerRestartCommand";

	/**
	 * Steps are posted with this delay so they never run inside the caller's stack, including the
	 * callback that triggered the next step.
	 */
	private static final int POST_DELAY_IN_MS = 10;

	private static final int SIP_TIMER_C_DURATION_IN_MS = 32000;
	private static final int TOLERANCE_IN_MS = 10000;
	/**
	 * Per-step limit: 2 * 32000 + 10000 = 74000 ms. Each waiting state restarts the timer with
	 * this value.
	 */
	private static final int WORST_CASE_STEP_DURATION_IN_MS = 2
	        * SIP_TIMER_C_DURATION_IN_MS + TOLERANCE_IN_MS;

	/**
	 * Matches the three waiting states: stop, start and add account.
	 */
	private static final int MAX_NUMBER_OF_WAITING_STEPS = 3;
	/**
	 * 3 * 74000 + 10000 = 232000 ms, one worst-case step for each of the three waiting states plus
	 * tolerance.
	 */
	private static final int WORST_OVERALL_DURATION_IN_MS = MAX_NUMBER_OF_WAITING_STEPS
	        * WORST_CASE_STEP_DURATION_IN_MS + TOLERANCE_IN_MS;

	// Error codes of this command
	// ==========================================================================
	private static final int ERROR_CODE_BASE = -1000;

	// Unknown error code if error was not given by lower layers
	public static final int UNKNOWN_ERROR = ERROR_CODE_BASE;

	// No instance
	public static final int ERROR_NO_INSTANCE = ERROR_CODE_BASE - 1;

	// Restart retry limit reached
	public static final int RETRY_LIMIT_REACHED = ERROR_CODE_BASE - 2;

	// Desired network not available
	public static final int DESIRED_NETWORK_UNAVAILABLE = ERROR_CODE_BASE - 3;

	// Desired Access Point not available
	public static final int DESIRED_ACCESS_POINT_UNAVAILABLE = ERROR_CODE_BASE
	        - 4;

	// Registration error
	public static final int REGISTRATION_ERROR = ERROR_CODE_BASE - 5;

	// Command timed out
	public static final int TIMED_OUT = ERROR_CODE_BASE - 6;

	// Could not initialize the sound system
	public static final int COULD_NOT_INITIALIZE_SOUND_SYSTEM = ERROR_CODE_BASE
	        - 7;

	// No account was added to the SIP system
	public static final int NO_ACCOUNT_ADDED = ERROR_CODE_BASE - 8;

	// Number of startup attempts error
	public static final int STARTUP_ATTEMPTS_EXCEEDED_LIMIT = ERROR_CODE_BASE - 9;

	// No valid account information
	public static final int NO_VALID_ACCOUNT_INFORMATION = ERROR_CODE_BASE - 10;

	// Define possible command types

	public enum Type
	{
		/**
		 * SHUTDOWN_ONLY finishes after the stop step. FULL_RESTART goes on to start and add
		 * account.
		 */
		SHUTDOWN_ONLY, FULL_RESTART
	}

	/**
	 * Holds the current type for the command
	 */
	private final Type type;

	//
	public static interface OnRestartFinishedListener
	{
		/**
		 * Notifies about restart result
		 * 
		 * @param command
		 * @param errorCode
		 *            error codes that came from the library or the
		 *            SipManagerRestartCommand constants
		 * @param shouldRetry
		 *            true if we have to run the restart again
		 */
		public void onRestartFinished(SipManagerRestartCommand command,
		        int errorCode, boolean shouldRetry);
	}

	// Callback listener that will be notified when the restart process has
	// finished
	private final OnRestartFinishedListener listener;

	// this can be used to pass some identifier through the use of intents
	private final String commandIdentifier;

	// optional fields that can hold data which should be used when
	// adding the account again
	private final ObjectMap<SettingPaths.GlobalSettingPath> globalSettingOverrides;
	private final ObjectMap<SettingPaths.ProfileSettingPath> profileSettingOverrides;

	// Type of restart reason
	private final SipManagerRestartCommandQueue.RestartReason restartReason;

	/**
	 * A wakelock to prevent device from going to sleep during critical
	 * operation.
	 */
	private WakelockForCriticalOperation wakeLock = null;

	/**
	 * A string identifying the current wake lock;
	 */
	private final String wakeLockId;

	/**
	 * This timer controls each step of the restart process. If it fires a
	 * timeout error will be given to the callback listener.
	 */
	private HandlerBasedTimer stepTimeout = null;

	/**
	 * Stores the date the whole process started.
	 */
	private Date overallStart = new Date();

	/**
	 * Stores the date the current step started.
	 */
	private Date stepStart = new Date();

	private enum State
	{
		WAITING_TO_RUN, WAITING_FOR_ON_SIP_MANAGER_STOP_RESULT, WAITING_FOR_ON_SIP_MANAGER_START_RESULT, WAITING_FOR_ON_ACCOUNT_ADD_RESULT, FINISHED
	}

	/**
	 * Moves forward only, from WAITING_TO_RUN through the waiting states to FINISHED, and never
	 * returns to WAITING_TO_RUN.
	 */
	private State state = State.WAITING_TO_RUN;
	private State stateWhenTimeoutWasStarted = State.WAITING_TO_RUN;

	/**
	 * 0 means no error. It stays 0 after a successful run, and SHUTDOWN_ONLY ends with 0 even
	 * after a stop error.
	 */
	private int lastError = 0;
	private boolean shouldScheduleRetry = false;

	/**
	 * Constructor.
	 */
	public SipManagerRestartCommand(
	        final Type type,
	        SipManagerRestartCommandQueue.RestartReason restartReason,
	        String commandIdentifier,
	        final ObjectMap<SettingPaths.GlobalSettingPath> globalSettingOverrides,
	        final ObjectMap<SettingPaths.ProfileSettingPath> profileSettingOverrides,
	        OnRestartFinishedListener listener)
	{
		this.type = type;
		this.restartReason = restartReason;

		// Never null afterwards. Logs and the referenceIdentifier extra get "" when no identifier
		// is given.
		this.commandIdentifier = (commandIdentifier != null) ? commandIdentifier
		        : "";

		// Both override maps are never null, so initSoundSystemAndAddAccount always gets a map,
		// possibly empty.
		this.globalSettingOverrides = (globalSettingOverrides == null) ? new ObjectMap<SettingPaths.GlobalSettingPath>()
		        : globalSettingOverrides;
		this.profileSettingOverrides = (profileSettingOverrides == null) ? new ObjectMap<SettingPaths.ProfileSettingPath>()
		        : profileSettingOverrides;

		this.listener = listener;

		// One wakelock id per instance, built from its hash code, so separate commands use
		// separate ids.
		this.wakeLockId = "SipManagerRestartCommand@" + hashCode();

		// Created but not started. The first changeState into a waiting state starts it.
		this.stepTimeout = new HandlerBasedTimer(WORST_CASE_STEP_DURATION_IN_MS);
		this.stepTimeout.setOnHandlerBasedTimerListener(this);

		this.logInfo("init()", "Initialized.");
	}

	/**
	 * @return the type
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * Sends the EVENT_SIP_MANAGER_START_FINISHED event.
	 * 
	 * @param commandIdentifier
	 *            the identifier passed along as reference identifier.
	 */
	private static void fireOnSipManagerStartFinishedEvent(
	        String commandIdentifier)
	{
		ManagedLog
		        .i(LOG_TAG,
		                "fireOnSipManagerRestartFinishedEvent() Sending EVENT_SIP_MANAGER_START_FINISHED ...");

		Intent intent = new ServiceEventIntent(
		        MessagingTypes.EventType.EVENT_SIP_MANAGER_START_FINISHED);

		intent.putExtra("distributeIntentIfLibraryIsOffline",
		        true);

		intent.putExtra(
		        "referenceIdentifier",
		        commandIdentifier);

		GlobalClassAccess.getSipService().handleEvent(intent);
	}

	/**
	 * Log an info level message.
	 * 
	 * @param function
	 *            Function where log message is originating.
	 * @param message
	 *            The message.
	 */
	private void logInfo(String function, String message)
	{
		this.log(function, message, ManagedLog.LogLevel.INFO);
	}

	/**
	 * Log a warning level message.
	 * 
	 * @param function
	 *            Function where log message is originating.
	 * @param message
	 *            The message.
	 */
	private void logWarning(String function, String message)
	{
		this.log(function, message, ManagedLog.LogLevel.WARNING);
	}

	/**
	 * Log a error level message.
	 * 
	 * @param function
	 *            Function where log message is originating.
	 * @param message
	 *            The message.
	 */
	private void logError(String function, String message)
	{
		this.log(function, message, ManagedLog.LogLevel.ERROR);
	}

	/**
	 * Log a message at desired level.
	 * 
	 * @param function
	 *            Function where log message is originating.
	 * @param message
	 *            The message.
	 * @param logLevel
	 *            The log level to use.
	 */
	private void log(String function, String message, ManagedLog.LogLevel logLevel)
	{
		String logMessage = "[LIFECYCLE] [RESTART_COMMAND_QUEUE] " + "<@"
		        + this.hashCode() + "> (type: " + this.type + ") " + function
		        + " " + message;
		ManagedLog.println(logLevel, LOG_TAG, logMessage);
	}

	/**
	 * Change object state and restart timer.
	 * 
	 * @param newState
	 *            The new state.
	 */
	private void changeState(State newState)
	{
		final State oldState = this.state;
		this.state = newState;

		this.logInfo("changeState()", "State changed from " + oldState
		        + " to " + this.state);

		this.startTimeout();
	}

	/**
	 * Start/stop step timeout depending on command's current state.
	 */
	private void startTimeout()
	{
		// Remembered so onHandlerBasedTimerUpdated can tell a stale tick from a real timeout of
		// the current step.
		this.stateWhenTimeoutWasStarted = this.state;

		switch (this.state)
		{
		case WAITING_TO_RUN:
		{
			// Not started yet, nothing to do.
			this.logInfo("startTimeout()", "Nothing to do in this state");
			break;
		}

		case FINISHED:
		{
			// We're finished. Nothing to do but stop the timer
			this.logInfo("startTimeout()",
			        "Nothing to do in this state but stop the timer.");
			// Stopping the timer keeps a pending tick from calling onTimeout after the command is
			// done.
			this.stepTimeout.stop();
			break;
		}

		case WAITING_FOR_ON_SIP_MANAGER_STOP_RESULT:
		case WAITING_FOR_ON_SIP_MANAGER_START_RESULT:
		case WAITING_FOR_ON_ACCOUNT_ADD_RESULT:
		{
			// We're waiting for library to answer. Restart tiemout.
			this.logInfo("startTimeout()", "Restarting timer...");
			// Every waiting state gets a fresh 74000 ms window.
			this.stepTimeout.restart();
			break;
		}
		}
	}

	/**
	 * This initializes the class, acquires the wakelock and schedules the
	 * <code>sipManagerStop(String)</code> call.
	 */
	public void run()
	{
		// A command runs once. After finish() the state is FINISHED, so calling run() again only
		// logs an error.
		if (this.state != State.WAITING_TO_RUN)
		{
			this.logError("run()", "Already running!");
			return;
		}

		// The overall duration logged by finish() is measured from here.
		this.overallStart = new Date();
		this.shouldScheduleRetry = false;

		// Log some additional information
		// ================================================================
		this.logInfo("run()", "restartReason = " + this.restartReason.name()
		        + ", " + "commandIdentifier = " + this.commandIdentifier
		        + ", WORST_CASE_STEP_DURATION_IN_MS = "
		        + WORST_CASE_STEP_DURATION_IN_MS
		        + ", WORST_OVERALL_DURATION_IN_MS = "
		        + WORST_OVERALL_DURATION_IN_MS);

		// Create wakelock and acquire it
		try
		{
			this.logInfo("run()", "Creating WakelockForCriticalOperation with id \""
			        + this.wakeLockId + "\"...");
			this.wakeLock = WakelockForCriticalOperation
			        .createWakelockForCriticalOperation(this.wakeLockId);
		} catch (WakelockForCriticalOperation.WakelockAlreadyExistsException e)
		{
			this.logError("run()", "Could not create wakelock. Finishing...");
			this.finish();
			return;
		}

		this.logInfo("run()", "Acquiring WakelockForCriticalOperation with id \""
		        + this.wakeLockId + "\"...");
		// Held from here until finish(), so the device stays awake through every step.
		this.wakeLock.acquire();

		this.runSipManagerStop();
	}

	/**
	 * This schedules the request to sipManagerStop.
	 * 
	 * <p>
	 * We want the call to be async. For that we will run it in a Handler with
	 * POST_DELAY_IN_MS ms of delay.
	 */
	private void runSipManagerStop()
	{
		this.logInfo("runSipManagerStop()", "Scheduling sipManagerStop...");
		// The state must change before the post. The callback's state check and the step timer
		// both depend on it.
		this.changeState(State.WAITING_FOR_ON_SIP_MANAGER_STOP_RESULT);

		// Start timeout
		this.stepStart = new Date();

		// Create delayed runnable to post sipManagerStop
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				InteractionMonitoring.interactionEntry(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE, "Running sipManagerStop...");
				boolean interactionWrappingGotActivated = InteractionMonitoring
				        .setWetherWrappedInteractionIsCurrentlyAllowed(true);

				logInfo("runSipManagerStop()", "Running sipManagerStop...");
				boolean returnValue = GlobalClassAccess.getSipService()
				        .sipManagerStop(commandIdentifier);

				// Test for success
				if (returnValue == false)
				{
					// We had an error so we have to deliver the stop result
					// artificially
					logWarning("runSipManagerStop()",
					        "Error while running sipManagerStop");
					// Failure is fed into the normal result path, so the sequence goes on just as
					// if the library had answered.
					onSipManagerStopResult(ERROR_NO_INSTANCE);
				}

				// Reset only if this call turned the flag on, so a flag set by an outer caller is
				// left alone.
				if (interactionWrappingGotActivated)
				{
					InteractionMonitoring
					        .setWetherWrappedInteractionIsCurrentlyAllowed(false);
				}
				InteractionMonitoring.interactionExit(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE);
			}
		}, POST_DELAY_IN_MS);
	}

	/**
	 * This schedules the request to sipManagerStart.
	 * <p>
	 * We want the call to be async. For that we will run it in a Handler with
	 * POST_DELAY_IN_MS ms of delay.
	 * <p>
	 * the arguments sent to the sipManagerStart call are based on the restart
	 * reason
	 */
	private void runSipManagerStart()
	{
		this.logInfo("runSipManagerStart()", "Scheduling sipManagerStart...");
		this.changeState(State.WAITING_FOR_ON_SIP_MANAGER_START_RESULT);

		// Start timeout
		this.stepStart = new Date();

		// Create delayed runnable to post sipManagerStart
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				InteractionMonitoring.interactionEntry(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE,
				        "Running sipManagerStart...");

				// create sipManagerStart args
				boolean restartForWaveRecording = (restartReason == SipManagerRestartCommandQueue.RestartReason.WAVE_RECORDING) ? true
				        : false;
				boolean overrideNetworkLockIfApplicable = (restartReason == SipManagerRestartCommandQueue.RestartReason.OVERRIDE_DISABLED_STATE_NETWORK_LOCK) ? true
				        : false;

				if (restartForWaveRecording)
				{
					// no need to check the current account information, as we
					// already know this is a "restart" caused by wave recording
					// functionality
					logInfo("runSipManagerStart()",
					        "This restart is for Wave Recording. No need to check if current account information is valid.");
				}
				else
				{
					// a normal restart, we must check current account
					// information

					logInfo("runSipManagerStart()",
					        "This is a normal restart. Checking if current account information is valid...");
					CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(
					        ApplicationBase.getSettingsAccessor());

					if (currentAccountSettings.hasValidAccountInformation())
					{
						logInfo("runSipManagerStart()",
						        "Current account information is valid, continuing...");
					}
					else
					{
						// invalid information, don't continue
						logError("runSipManagerStart()",
						        "Current account information is invalid, aborting...");
						// NO_VALID_ACCOUNT_INFORMATION is one of the codes for which finish()
						// clears the retry flag.
						onSipManagerStartError(NO_VALID_ACCOUNT_INFORMATION);
						// The early return skips the exit call at the end of run(), so it is made
						// here to keep entry and exit paired.
						InteractionMonitoring.interactionExit(LOG_TAG,
						        InteractionMonitoring.InteractionSource.SERVICE);
						return;
					}
				}

				logInfo("runSipManagerStart()",
				        "Running sipManagerStart...");
				boolean returnValue = GlobalClassAccess
				        .getSipService()
				        .sipManagerStart(restartForWaveRecording,
				                overrideNetworkLockIfApplicable,
				                commandIdentifier);

				// Test for success
				if (returnValue == false)
				{
					// We had an error so we simulate an error callback
					lastError = ERROR_NO_INSTANCE;
					// Raising the flag here is needed because the error path does not set it by
					// itself for this error code.
					shouldScheduleRetry = true;
					logError("runSipManagerStart()",
					        "[RESTART_RETRY] Error while running sipManagerStart. Raising retry flag...");
					onSipManagerStartError(ERROR_NO_INSTANCE);
				}

				InteractionMonitoring.interactionExit(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE);
			}
		}, POST_DELAY_IN_MS);
	}

	/**
	 * This schedules the request to addAccount.
	 * <p>
	 * We want the call to be async. For that we will run it in a Handler with
	 * POST_DELAY_IN_MS ms of delay.
	 */
	private void runAddAccount()
	{
		this.logInfo("runAddAccount()", "Scheduling addAccount...");
		this.changeState(State.WAITING_FOR_ON_ACCOUNT_ADD_RESULT);

		// Start timeout
		this.stepStart = new Date();

		// Create delayed runnable to post runAddAccount()
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				InteractionMonitoring.interactionEntry(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE, "Adding account");
				boolean interactionWrappingGotActivated = InteractionMonitoring
				        .setWetherWrappedInteractionIsCurrentlyAllowed(true);

				logInfo("runAddAccount()", "Running addAccount...");

				// create argument's to send to initSoundSystemAndAddAccount
				boolean restartForWaveRecording = (restartReason == SipManagerRestartCommandQueue.RestartReason.WAVE_RECORDING) ? true
				        : false;

				boolean returnValue = GlobalClassAccess
				        .getSipService()
				        .initSoundSystemAndAddAccount(restartForWaveRecording,
				                globalSettingOverrides,
				                profileSettingOverrides);

				// Test for success
				if (returnValue == false)
				{
					// We had an error so we raise the retry flag and simulate
					// the onAccountAddError callback function
					lastError = ERROR_NO_INSTANCE;
					shouldScheduleRetry = true;
					logError("runAddAccount()",
					        "[RESTART_RETRY] Error while running addAccount. Raising retry flag...");
					// Runs while still in WAITING_FOR_ON_ACCOUNT_ADD_RESULT, so the state check
					// passes and finish() reports ERROR_NO_INSTANCE.
					onAccountAddError(ERROR_NO_INSTANCE);
				}

				if (interactionWrappingGotActivated)
				{
					InteractionMonitoring
					        .setWetherWrappedInteractionIsCurrentlyAllowed(false);
				}
				InteractionMonitoring.interactionExit(LOG_TAG,
				        InteractionMonitoring.InteractionSource.SERVICE);
			}
		}, POST_DELAY_IN_MS);
	}

	/**
	 * Notify the onSipManagerStopError event.
	 * 
	 * @param errorCode
	 *            The error.
	 */
	public void onSipManagerStopError(int errorCode)
	{
		final Date now = new Date();
		// Used only for the log line. stepStart is reset each time a step is scheduled.
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onSipManagerStopError()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// Goes through the normal stop result, so a stop error is handled the same as a successful
		// stop.
		this.onSipManagerStopResult(errorCode);
	}

	/**
	 * The command will log the error, raise the retry flag and finish.
	 * 
	 * @param errorCode
	 *            the error
	 */
	public void onSipManagerStartError(int errorCode)
	{
		final Date now = new Date();
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onSipManagerStartError()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// make sure we were expectiong this event
		if (this.state != State.WAITING_FOR_ON_SIP_MANAGER_START_RESULT)
		{
			// ignore event
			this.logError("onSipManagerStartError()", "Invalid state: "
			        + this.state);
			return;
		}

		// store the last error and set the retry flag
		this.lastError = errorCode;
		this.shouldScheduleRetry = true;
		this.logError("onSipManagerStartError()",
		        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
		                + errorCode + ". Raising retry flag...");

		// We finished with error so lets finish
		this.finish();
	}

	/**
	 * The command will log the error, raise the retry flag and finish.
	 * 
	 * @param errorCode
	 *            the error
	 */
	public void onAccountAddError(int errorCode)
	{
		final Date now = new Date();
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onAccountAddError()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// make sure we were expectiong this event
		if (this.state != State.WAITING_FOR_ON_ACCOUNT_ADD_RESULT)
		{
			// ignore event
			this.logError("onAccountAddError()", "Invalid state: " + this.state);
			return;
		}

		// store the last error and set the retry flag
		this.lastError = errorCode;
		this.shouldScheduleRetry = true;
		this.logError("onAccountAddError()",
		        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
		                + errorCode + ". Raising retry flag...");

		// We finished with error so lets finish
		this.finish();
	}

	/**
	 * Notify the onSipManagerStopResult event.
	 * 
	 * @param errorCode
	 *            The sipManagerStop result.
	 */
	public void onSipManagerStopResult(int errorCode)
	{
		final Date now = new Date();
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onSipManagerStopResult()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// make sure we were expectiong this event
		if (this.state != State.WAITING_FOR_ON_SIP_MANAGER_STOP_RESULT)
		{
			// Ignore event
			this.logError("onSipManagerStopError()", "Invalid state: "
			        + this.state);
			return;
		}

		// Continue with sipManagerStart
		// =============================
		switch (this.type)
		{
		// errorCode is only logged. A failed stop still ends SHUTDOWN_ONLY with lastError
		// unchanged.
		case SHUTDOWN_ONLY:
		{
			// We are finished here.
			this.logInfo("onSipManagerStopResult()", "GOAL REACHED. Finishing...");
			this.finish();
			return;
		}

		// Stop errors do not abort a full restart; start is attempted anyway.
		case FULL_RESTART:
		{
			this.logInfo("onSipManagerStopResult()",
			        "Continuing with sipManagerStart...");
			this.runSipManagerStart();
			return;
		}
		}
	}

	/**
	 * This handles the response from a sipManagerStart call.
	 * <p>
	 * If the sipManagerStart failed we will just finish here, the command was
	 * not able to restart the SIP service so we should stop here. If it did not
	 * fail then we should continue the restart and call addAccount.
	 * 
	 * @param errorCode
	 *            The sipManagerStart result.
	 */
	public void onSipManagerStartResult(int errorCode)
	{
		final Date now = new Date();
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onSipManagerStartResult()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// make sure we were expectiong this event
		if (this.state != State.WAITING_FOR_ON_SIP_MANAGER_START_RESULT)
		{
			// Ignore event
			this.logError("onSipManagerStartResult()", "Invalid state: "
			        + this.state);
			return;
		}

		ManagedLog
		        .i(LOG_TAG,
		                "onSipManagerStartResult() SipManager start finished, will fire EVENT_SIP_MANAGER_START_FINISHED ...");
		// Sent before the error check, so it goes out whether start succeeded or failed.
		SipManagerRestartCommand.fireOnSipManagerStartFinishedEvent(this.commandIdentifier);

		// Test for success (0: no error, EINVALIDOP: already running)
		if (errorCode != 0
		        && errorCode != SipTypes.SIP_MANAGER_ERROR_CODE_EINVALIDOP)
		{
			// We had an troubles here, set finish code and stop here
			this.lastError = errorCode;
			this.logError(
			        "onSipManagerStartResult()",
			        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
			                + errorCode + ". Raising retry flag...");
			this.shouldScheduleRetry = true;
			this.finish();
			return;
		}

		// It seems that we where already running. So lets ignore that error and
		// continue. Log some informat about this.
		if (errorCode == SipTypes.SIP_MANAGER_ERROR_CODE_EINVALIDOP)
		{
			this.lastError = errorCode;
			this.logInfo(
			        "onSipManagerStartResult()",
			        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
			                + errorCode
			                + " (already running -> will continue restart as usual) ");
		}

		// Continue with addAccount
		// ========================
		switch (this.type)
		{
		// SHUTDOWN_ONLY finishes right after the stop result, so it is never in this state through
		// the shown sequence.
		case SHUTDOWN_ONLY:
		{
			this.logError("onSipManagerStartResult()", "Invalid type.");
			return;
		}

		case FULL_RESTART:
		{
			this.logInfo("onSipManagerStartResult()", "Adding Account...");
			if (errorCode != SipTypes.SIP_MANAGER_ERROR_CODE_EINVALIDOP)
			{
				// only add the account if the SIP manager was not already
				// running
				this.runAddAccount();
			}
			else
			{
				this.finish();
			}
			return;
		}
		}
	}

	/**
	 * This handles the response from an addAccount call.
	 * <p>
	 * If all went well we will just finish here, if not we will set the retry
	 * flag to true.
	 * 
	 * @param errorCode
	 *            The addAccount result.
	 */
	public void onAccountAddResult(int errorCode)
	{
		final Date now = new Date();
		final long stepDuration = now.getTime() - this.stepStart.getTime();
		this.logInfo("onAccountAddResult()", "errorCode = " + errorCode
		        + " stepDuration = " + stepDuration);

		// make sure we were expectiong this event
		if (this.state != State.WAITING_FOR_ON_ACCOUNT_ADD_RESULT)
		{
			// ignore event
			this.logError("onAccountAddResult()", "Invalid state: " + this.state);
			return;
		}

		// Test if we had and error
		if (errorCode != 0)
		{
			// We had an troubles here, set the return code and the retry flag
			this.lastError = errorCode;
			this.shouldScheduleRetry = true;
			this.logError("onAccountAddResult()",
			        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
			                + errorCode + ". Raising retry flag...");
			this.finish();
			return;
		}

		switch (this.type)
		{
		case SHUTDOWN_ONLY:
		{
			this.logError("onAccountAddResult()", "Invalid type.");
			return;
		}

		case FULL_RESTART:
		{
			// we're finally finished here :)
			this.logInfo("onAccountAddResult()", "GOAL REACHED. Finishing...");
			this.finish();
			return;
		}
		}
	}

	/**
	 * Aborts the command by finishing it.
	 */
	public void abort()
	{
		// Keeps lastError and the retry flag as they are. Aborting before run() or after finish()
		// does nothing.
		this.logInfo("abort()", "Aborting...");
		this.finish();
	}

	/**
	 * Release wakelock and inform listener that command has finished.
	 */
	private void finish()
	{
		final Date now = new Date();
		final long duration = now.getTime() - this.overallStart.getTime();

		this.logInfo("finish()", "Finishing... overallDuration = " + duration);

		// finish() acts only once. Before run() and after FINISHED it returns early, so the
		// wakelock is released and the listener told at most once.
		switch (this.state)
		{
		case WAITING_TO_RUN:
		{
			this.logError("finish()", "not started!");
			return;
		}

		case FINISHED:
		{
			this.logError("finish()", "Already finished!");
			return;
		}

		// The START_FINISHED event has not been sent yet in these states. Sending it here means an
		// abort or timeout during stop or start still delivers it.
		case WAITING_FOR_ON_SIP_MANAGER_STOP_RESULT:
		case WAITING_FOR_ON_SIP_MANAGER_START_RESULT:
		{
			// we were waiting for a STOP or START result before this, which
			// wasn't fired since the command was stopped, send it now
			ManagedLog
			        .i(LOG_TAG,
			                "finish() We were waiting for STOP or START result, will fire EVENT_SIP_MANAGER_START_FINISHED ...");
			SipManagerRestartCommand.fireOnSipManagerStartFinishedEvent(this.commandIdentifier);
			break;
		}

		// onSipManagerStartResult already sent START_FINISHED before this state was entered.
		case WAITING_FOR_ON_ACCOUNT_ADD_RESULT:
		{
			// we were NOT waiting for a START or STOP result before this, so
			// the event should have been sent earlier, nothing else to do :)
			ManagedLog
			        .i(LOG_TAG,
			                "finish() We were NOT waiting for STOP or START result, EVENT_SIP_MANAGER_START_FINISHED was already sent. Nothing to do.");
			break;
		}
		}

		// Release and destroy WakeLock, if we have any.
		if (this.wakeLock != null)
		{
			this.logInfo("finish()", "Releasing WakelockForCriticalOperation with id "
			        + this.wakeLockId + "...");
			this.wakeLock.release();
			this.logInfo("finish()", "Destroying WakelockForCriticalOperation with id "
			        + this.wakeLockId + "...");
			WakelockForCriticalOperation
			        .releaseAndDestroyWakelock(this.wakeLock.getId());
		}
		// Cleared so no later path can release the same wakelock twice.
		this.wakeLock = null;

		// Stop timeout timer and indicate we're finished to ourselves (we'll
		// need to read the state later).
		this.changeState(State.FINISHED);

		// check the lastError and make sure to clear re-try flag for certain
		// types of errors
		switch (this.lastError)
		{
		// These errors end with no retry even if a step raised the flag. The check runs after all
		// steps, so it sees the final lastError.
		case NO_VALID_ACCOUNT_INFORMATION:
		case NO_ACCOUNT_ADDED:
		case DESIRED_ACCESS_POINT_UNAVAILABLE:
		case DESIRED_NETWORK_UNAVAILABLE:
		{
			// we will not retry for these errors
			this.logInfo("finish()", "[RESTART_RETRY] Last error was "
			        + this.lastError + ". CLEARING retry flag for this particular error!");
			this.shouldScheduleRetry = false;
			break;
		}

		// Every other error keeps its flag as set, including TIMED_OUT and ERROR_NO_INSTANCE,
		// which both raise it.
		default:
			this.logInfo("finish()", "[RESTART_RETRY] Last error was "
			        + this.lastError
			        + ". Not changing retry flag for this error.");
		}

		// Inform listener
		if (this.listener != null)
		{
			// The state is FINISHED before this call, so a listener that calls abort() from here
			// gets a no-op.
			this.listener.onRestartFinished(this, this.lastError,
			        this.shouldScheduleRetry);
		}
	}

	/**
	 * Handle timeout timer update. Only if state hasn't changed since timeout
	 * was started we will consider this a timed out command.
	 */
	public void onHandlerBasedTimerUpdated(HandlerBasedTimer timer)
	{
		this.logInfo("onHandlerBasedTimerUpdated()",
		        "stateWhenTimeoutWasStarted = " + this.stateWhenTimeoutWasStarted
		                + ", current state = " + this.state);

		// The timer fires per step, not per command. A tick counts as a timeout only if no state
		// change happened since the timer was last restarted. A tick left over from an earlier
		// step is ignored.
		if (this.stateWhenTimeoutWasStarted == this.state)
		{
			// Current state is same as state when stepTimeout was set up:
			// Fire timeout
			this.onTimeout();
		}
	}

	/**
	 * Tells command to stop trying now because a timeout occurred. we will also
	 * raise the retry flag here
	 */
	private void onTimeout()
	{
		// TIMED_OUT is not among the codes that clear the retry flag, so a timeout always asks for
		// a retry.
		this.logError("onTimeout()", "State " + this.state
		        + " did time out. Will finish now...");

		this.lastError = TIMED_OUT;
		this.shouldScheduleRetry = true;
		this.logError("onTimeout()",
		        "[RESTART_RETRY] SipManagerRestartCommand ended with error "
		                + this.lastError + ". Raising retry flag...");
		this.finish();
	}

	/**
	 * @return restart reason
	 */
	public SipManagerRestartCommandQueue.RestartReason getRestartReason()
	{
		return this.restartReason;
	}

}
