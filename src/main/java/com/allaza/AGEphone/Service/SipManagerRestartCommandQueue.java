/*
 * Serializes restarts of the SIP manager. Callers enqueue restart commands and the command at the
 * head of the queue is run; start, stop and account-add results from the SIP manager are forwarded
 * to that head command. When a command reports completion it is removed from the head and the next
 * one is run. If the command asks for a retry, an alarm-based timer is armed that later enqueues
 * an unspecified full restart. Each add broadcasts whether the command was accepted, and the deque
 * is only read or changed while holding this instance's monitor.
 */
package com.allaza.AGEphone.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AlarmManagerBasedTimer;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectMap;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Settings.Path.SettingPaths;

import java.util.Deque;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Acts as the completion listener passed to every command it creates and as the callback target of
 * the retry timer, so both paths feed back into the same queue.
 */
public class SipManagerRestartCommandQueue implements SipManagerRestartCommand.OnRestartFinishedListener, AlarmManagerBasedTimer.OnTimeoutByAlarmManagerBasedTimerListener {

    /**
     * Sent as the "statusCode" extra of the restart-result broadcast when the new command was
     * queued.
     */
    public static final int COMMAND_RESULT_STATUS_CODE_ACCEPTED = 0;
    /**
     * Sent instead of the accepted code when the full-restart rules reject the command.
     */
    public static final int COMMAND_RESULT_STATUS_CODE_NOT_ACCEPTED_ALREADY_RESTARTING = -143643;

    private static final String LOG_TAG = "SipManagerRestartCommandQueue";

    /**
     * The head is the command being run; it stays queued until onRestartFinished polls it off,
     * which is why result callbacks can find it with peek.
     */
    private Deque<SipManagerRestartCommand> queue = new LinkedBlockingDeque<SipManagerRestartCommand>();

    private AlarmManagerBasedTimer retryTimer = null;
    /**
     * Volatile so a flag written by initialize or dispose on one thread is seen by calls on other
     * threads.
     */
    private volatile boolean isInitialized = false;

    private static final int MIN_RESTART_RETRY_INTERVAL_IN_MS = 5 * 60 * 1000; // 5 min
    private static final int MAX_RESTART_RETRY_INTERVAL_IN_MS = 10 * 60 * 1000; // 10 min
    /**
     * Keeps the 5-minute minimum until initialize replaces it with a random value.
     */
    private int retryIntervalInMs = MIN_RESTART_RETRY_INTERVAL_IN_MS;

    public void initialize() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] initialize() Initializing...");
        if (this.isInitialized) {
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] initialize() Already initialized.");
        } else {
            Random random = new Random();
            // nextInt(300000) yields 0 to 299999, so the interval lies between 300000 and 599999
            // ms (5:00.000 to 9:59.999). It is drawn once per initialize and reused for every
            // retry until the next initialize after a dispose.
            this.retryIntervalInMs = MIN_RESTART_RETRY_INTERVAL_IN_MS + random.nextInt(MAX_RESTART_RETRY_INTERVAL_IN_MS - MIN_RESTART_RETRY_INTERVAL_IN_MS);
            this.isInitialized = true;
        }
    }

    /**
     * A second dispose, or one without initialize, only logs a warning.
     */
    public void dispose() {
        if (!this.isInitialized) {
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] dispose() Already disposed.");
        } else {
            if (this.retryTimer != null) {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] dispose() Disposing retry timer...");
                // Cancels the pending retry first so it cannot enqueue a new restart into the
                // queue that is about to be cleared.
                this.retryTimer.cancel();
                this.retryTimer = null;
            }

            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] dispose() Clearing command queue...");
            // clear also aborts every queued command, including the one currently running at the
            // head.
            this.clear();
            this.isInitialized = false;
        }
    }

    /**
     * Called by a command when it ends. The retry timer is armed before the head is removed, and
     * then the next queued command, if any, is started on this same thread.
     */
    public void onRestartFinished(SipManagerRestartCommand restart, int lastError, boolean shouldScheduleRetry) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() Item @%d finished. lastError = %d, shouldScheduleRetry = %b. Removing first restart command...", restart.hashCode(), lastError, shouldScheduleRetry);

        boolean commandWasNull;
        SipManagerRestartCommand removedCommand = null;
        int queueSize;

        if (shouldScheduleRetry) {
            // Splits the interval for the log line. For example, 437250 ms gives 250 ms, 437 % 60
            // = 17 s and 437 / 60 = 7 min, logged as 07:17.250.
            int retryMilliseconds = this.retryIntervalInMs % 1000;
            int retrySeconds = (this.retryIntervalInMs / 1000) % 60;
            int retryMinutes = (this.retryIntervalInMs / 1000) / 60;
            // Replaces any earlier timer so at most one retry is pending.
            if (this.retryTimer != null) {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] onRestartFinished() Disposing old retry timer...");
                this.retryTimer.cancel();
                this.retryTimer = null;
            }
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] onRestartFinished() Scheduling retry after %02d:%02d.%03d ...", retryMinutes, retrySeconds, retryMilliseconds);
            // The deadline is absolute wall-clock time: now plus the interval.
            this.retryTimer = AlarmManagerBasedTimer.setTimer("SipManagerRestartRetry", System.currentTimeMillis() + this.retryIntervalInMs, this);
        }

        synchronized (this) {
            // The head is polled off whether or not it is the command that reported; a mismatch is
            // only logged below.
            commandWasNull = ((removedCommand = this.queue.peek()) == null);
            if (!commandWasNull) {
                removedCommand = this.queue.poll();
            }

            // Guards against poll returning null even though peek found an item.
            if (removedCommand == null) {
                commandWasNull = true;
            }
            // The size is captured under the lock so the decision below uses the same snapshot
            // that the log shows.
            queueSize = this.queue.size();
        }

        if (commandWasNull) {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() There was no item in the queue.");
        } else if (removedCommand != restart) {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() Item removed from queue was not the item that just finished.");
        } else {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() Item @" + removedCommand.hashCode() + " was removed from queue.");
        }

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() There are currently %d restart commands in the queue.", queueSize);

        // Only starts the next command when something is left; an empty queue simply idles until
        // the next add or retry.
        if (queueSize > 0) {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onRestartFinished() Running next command...", queueSize);
            this.runFirstRestartCommand();
        }
    }

    /**
     * Builds a command, applies the full-restart limits, broadcasts the acceptance result, then
     * runs the head of the queue.
     */
    public void addRestartCommandToQueue(SipManagerRestartCommand.Type type, RestartReason reason, String commandIdentifier, ObjectMap<SettingPaths.GlobalSettingPath> globalSettingOverrides, ObjectMap<SettingPaths.ProfileSettingPath> profileSettingOverrides) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] addRestartCommand() Adding new restart command of type %s (%s)", type, reason);

        // The command is created with this queue as its listener even if it is later skipped.
        SipManagerRestartCommand restart = new SipManagerRestartCommand(type, reason, commandIdentifier, globalSettingOverrides, profileSettingOverrides, this);

        int queueSize;
        int numberOfFullRestartCommands = 0;
        boolean addCommandToQueue = true;
        synchronized (this) {
            if (type == SipManagerRestartCommand.Type.FULL_RESTART) {
                // An unspecified full restart is dropped when the last queued command is already a
                // full restart, unless that one was queued for WAVE_RECORDING.
                if (reason == RestartReason.REASON_NOT_SPECIFIED && !this.queue.isEmpty()) {
                    SipManagerRestartCommand latestRestartCommand = this.queue.getLast();
                    if (latestRestartCommand.getType() == SipManagerRestartCommand.Type.FULL_RESTART) {
                        // The last queued command is a full restart, so skip this unspecified one
                        // unless that last full restart was queued because of wave recording.
                        if (latestRestartCommand.getRestartReason() != RestartReason.WAVE_RECORDING) {
                            addCommandToQueue = false;
                            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] addRestartCommand() Skipping restart because already restarting");
                        }
                    }
                }

                // Counts the full restarts already queued. With two or more, for example [FULL,
                // FULL], any new full restart is rejected whatever its reason. Non-full commands
                // bypass both checks and are always added.
                for (SipManagerRestartCommand commandInQueue : this.queue) {
                    if (commandInQueue.getType() == SipManagerRestartCommand.Type.FULL_RESTART) {
                        numberOfFullRestartCommands++;
                    }
                }
                // Allow at most 2 queued full restart commands.
                if (numberOfFullRestartCommands > 1) {
                    addCommandToQueue = false;
                }
            }

            if (addCommandToQueue) {
                this.queue.add(restart);
                // The counter is bumped for any added command, but it is only logged for the
                // FULL_RESTART branch, where it then includes the new one.
                numberOfFullRestartCommands++;
            }
            queueSize = this.queue.size();
        }

        if (type == SipManagerRestartCommand.Type.FULL_RESTART) {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] addRestartCommand() There are currently %d FULL_RESTART commands in the queue and a total of %d command(s). %s", numberOfFullRestartCommands, queueSize, (addCommandToQueue ? "Added command." : "Skipped adding command."));
        } else {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] addRestartCommand() There are currently %d total restart commands in the queue.", queueSize);
        }

        // Broadcast whether the restart command was accepted or not.
        Context context = ApplicationBase.getContext();
        // Without a context no result is broadcast, but the queue is still run below.
        if(context == null) {
            ManagedLog.w(LOG_TAG, "Application context is null.");
        } else {
            int statusCode;
            String statusMessage;
            if (addCommandToQueue) {
                statusCode = COMMAND_RESULT_STATUS_CODE_ACCEPTED;
                statusMessage = "Restart command was accepted";
            } else {
                statusCode = COMMAND_RESULT_STATUS_CODE_NOT_ACCEPTED_ALREADY_RESTARTING;
                statusMessage = "Restart command was not accepted, already restarting";
            }

            Intent eventIntent = new ServiceEventIntent(MessagingTypes.EventType.EVENT_CMD_ON_RESTART_RESULT);
            // An explicit component in this package directs the broadcast to the event-handler
            // class that ApplicationBase names.
            ComponentName componentName = new ComponentName(context.getPackageName(), ApplicationBase.getServiceLibraryEventHandlerClassName());
            eventIntent.setComponent(componentName);
            // Echoes the caller's identifier so the receiver can match the result to its request;
            // retries use "RestartRetry".
            eventIntent.putExtra("referenceIdentifier", commandIdentifier);
            eventIntent.putExtra("statusCode", statusCode);
            eventIntent.putExtra("statusMessage", statusMessage);
            eventIntent.putExtra("userMessage", statusMessage);
            eventIntent.putExtra("fullMessage", statusMessage);

            context.sendBroadcast(eventIntent);
        }

        // Calls run on the current head, which may be an earlier command rather than the new one.
        // This happens even when the new command was skipped.
        this.runFirstRestartCommand();
    }

    private void clear() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] clear() Clearing command queue...");
        synchronized (this) {
            for (SipManagerRestartCommand restartCommand : this.queue) {
                restartCommand.abort();
            }

            this.queue.clear();
        }
    }

    /**
     * Peeks under the lock without removing anything; logging happens after the lock is released.
     */
    private SipManagerRestartCommand getFirstRestartCommand() {
        SipManagerRestartCommand restart = null;
        synchronized (this) {
            restart = this.queue.peek();
        }
        if (restart == null) {
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] getFirstRestartCommand() No item in queue");
        }
        return restart;
    }

    /**
     * Cancels any pending retry before running, so the timer does not enqueue another full restart
     * while a command is in progress.
     */
    private void runFirstRestartCommand() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] runFirstRestartCommand() Running first restart command...");
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart == null) {
            ManagedLog.w(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] runFirstRestartCommand() No item in queue.");
        } else {
            if (this.retryTimer != null) {
                ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] runFirstRestartCommand() Disposing old retry timer...");
                this.retryTimer.cancel();
                this.retryTimer = null;
            }
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] runFirstRestartCommand() Running restart command...");
            restart.run();
        }
    }

    /**
     * Each SIP manager result or error below is routed to the head command, because that is the
     * command being run. With an empty queue, the event is only logged.
     */
    public void onSipManagerStartResult(int statusCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStartResult() statusCode = " + statusCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onSipManagerStartResult(statusCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStartResult() No restart command");
        }
    }

    /**
     * Forwards the stop result to the head command.
     */
    public void onSipManagerStopResult(int statusCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStopResult() statusCode = " + statusCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onSipManagerStopResult(statusCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStopResult() No restart command");
        }
    }

    /**
     * Forwards the account-add result to the head command.
     */
    public void onAccountAddResult(int statusCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onAccountAddResult() statusCode = " + statusCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onAccountAddResult(statusCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onAccountAddResult() No restart command");
        }
    }

    /**
     * Forwards the stop error to the head command.
     */
    public void onSipManagerStopError(int errorCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStopError() errorCode = " + errorCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onSipManagerStopError(errorCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStopError() No restart command");
        }
    }

    /**
     * Forwards the start error to the head command.
     */
    public void onSipManagerStartError(int errorCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStartError() errorCode = " + errorCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onSipManagerStartError(errorCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onSipManagerStartError() No restart command");
        }
    }

    /**
     * Forwards the account-add error to the head command.
     */
    public void onAccountAddError(int errorCode) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onAccountAddError() errorCode = " + errorCode);
        SipManagerRestartCommand restart = this.getFirstRestartCommand();
        if (restart != null) {
            restart.onAccountAddError(errorCode);
        } else {
            ManagedLog.e(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] onAccountAddError() No restart command");
        }
    }

    /**
     * Invoked when the alarm set in onRestartFinished fires.
     */
    public void onTimeoutByAlarmManagerBasedTimer() {
        ManagedLog.v(LOG_TAG, "[WAKELOCK] [RESTART_RETRY] onTimeoutByAlarmManagerBasedTimer() Woke up by AlarmManager!");
        this.onRetry();
    }

    /**
     * Drops the fired timer, then enqueues an unspecified full restart. The dedup rule rejects it
     * when the last queued command is a non-wave full restart, and in that case a not-accepted
     * result is broadcast.
     */
    private void onRetry() {
        if (this.retryTimer != null) {
            ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] onRetry() Disposing old retry timer...");
            this.retryTimer.cancel();
            this.retryTimer = null;
        }

        ManagedLog.i(LOG_TAG, "[LIFECYCLE] [RESTART_COMMAND_QUEUE] [RESTART_RETRY] onRetry() Adding restart command for retry to command queue...");
        this.addRestartCommandToQueue(SipManagerRestartCommand.Type.FULL_RESTART, RestartReason.REASON_NOT_SPECIFIED, "RestartRetry", null, null);
    }

    /**
     * Only WAVE_RECORDING and REASON_NOT_SPECIFIED change queueing decisions here; the other
     * reasons are just logged and passed into the command.
     */
    public enum RestartReason {
        SETTINGS_CHANGED,
        NETWORK_STATE_CHANGED,
        OVERRIDE_DISABLED_STATE_NETWORK_LOCK,
        WAVE_RECORDING,
        REASON_NOT_SPECIFIED,
    }

}
