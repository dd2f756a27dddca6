/*
 * Fires a listener on the main thread at a wall-clock time, once or repeatedly, using an
 * AlarmManager RTC_WAKEUP alarm. Each timer builds its own broadcast action, registers a receiver
 * for it, and schedules a PendingIntent that broadcasts that action. The receiver posts a message
 * to a main-looper Handler, whose callback runs onTimeout. onTimeout calls the listener and
 * cancels one-shot timers. cancel unregisters the receiver, removes the alarm and drops the
 * listener and handler, so broadcasts that arrive later do nothing.
 */
package com.allaza.AGEphone.Helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allaza.AGEphone.ApplicationBase;

public class AlarmManagerBasedTimer {
	private static final String LOG_TAG = "AlarmManagerBasedTimer";

	/**
	 * Each constructor call takes the next value as the timer's id, which is embedded in the
	 * action string.
	 */
	private static volatile long ids = 0;

	private String tag;
	private long id;
	private BroadcastReceiver timeoutReceiver;
	private String action;
	private long triggerAtTime;
	private long intervalInMillis;
	private OnTimeoutByAlarmManagerBasedTimerListener onTimeoutListener;
	private Handler callbackHandler;
	private boolean isSet = false;
	private boolean isRepeating;

	private AlarmManagerBasedTimer(String timerTag, long triggerAtTime, long intervalInMillis, OnTimeoutByAlarmManagerBasedTimerListener onTimeoutListener) {
		this.tag = timerTag;
		this.id = ids++;

		this.timeoutReceiver = new TimeoutReceiver();
		// For id 3 this gives "<package>.AlarmManagerBasedTimer.3". Because requestCode is 0 for
		// every timer, only this differing action stops two timers' PendingIntents from being
		// treated as the same one.
		this.action = String.format("%s.%s.%s", ApplicationBase.getContext().getPackageName(), getClass().getSimpleName(), this.id);

		this.triggerAtTime = triggerAtTime;
		this.intervalInMillis = intervalInMillis;

		this.onTimeoutListener = onTimeoutListener;
		// Binding to the main looper makes the listener run on the main thread. Returning false
		// from the callback lets the Handler fall through to its default handleMessage.
		this.callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				onTimeout();
				return false;
			}
		});

		// setTimer passes an interval of 0, so only a positive interval makes the timer repeating.
		this.isRepeating = (intervalInMillis > 0);
	}

	public static AlarmManagerBasedTimer setTimer(String timerTag, long triggerAtTime, OnTimeoutByAlarmManagerBasedTimerListener onTimeoutListener) {
		return new AlarmManagerBasedTimer(timerTag, triggerAtTime, 0, onTimeoutListener).set();
	}

	public static AlarmManagerBasedTimer setRepeatingTimer(String timerTag, long triggerAtTime, long intervalInMillis, OnTimeoutByAlarmManagerBasedTimerListener onTimeoutListener) {
		return new AlarmManagerBasedTimer(timerTag, triggerAtTime, intervalInMillis, onTimeoutListener).set();
	}

	private AlarmManagerBasedTimer set() {
		ManagedLog.v(LOG_TAG, "set() " + this);

		Context context = ApplicationBase.getContext();

		IntentFilter intentFilter = new IntentFilter(this.action);
		// The receiver is registered before the alarm is scheduled, so it is listening by the time
		// the broadcast is sent.
		context.registerReceiver(this.timeoutReceiver, intentFilter);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(this.action);
		PendingIntent timerPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (this.isRepeating) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, this.triggerAtTime, this.intervalInMillis, timerPendingIntent);
		} else {
			// One-shot: triggerAtTime is an absolute wall-clock time too, as the callers compute it.
			alarmManager.set(AlarmManager.RTC_WAKEUP, this.triggerAtTime, timerPendingIntent);
		}

		this.isSet = true;

		return this;
	}

	public void cancel() {
		ManagedLog.v(LOG_TAG, "cancel() " + this);

		Context context = ApplicationBase.getContext();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as on a second cancel; that case is only logged.
		try {
			context.unregisterReceiver(this.timeoutReceiver);
		} catch (IllegalArgumentException iae) {
			ManagedLog.w(LOG_TAG, "cancel() This timer is already been canceled. (id:" + this.id + ")");
		}

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(this.action);
		// FLAG_NO_CREATE returns the matching existing PendingIntent or null, so cancelling never
		// creates a new one.
		PendingIntent timerPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (timerPendingIntent != null) {
			alarmManager.cancel(timerPendingIntent);
			timerPendingIntent.cancel();
		}

		// With the handler null, TimeoutReceiver ignores any broadcast still in flight.
		this.callbackHandler = null;
		this.onTimeoutListener = null;

		this.isSet = false;
	}

	private void onTimeout() {
		ManagedLog.v(LOG_TAG, "onTimeout() " + this);

		// Guards against a message that was already queued before cancel ran.
		if (!this.isSet) {
			ManagedLog.v(LOG_TAG, "onTimeout() This timer is already been canceled. (id:" + this.id + ")");
			return;
		}

		if (this.onTimeoutListener != null) {
			this.onTimeoutListener.onTimeoutByAlarmManagerBasedTimer();
		}

		// A one-shot timer removes itself after its listener runs; a repeating timer keeps firing
		// until the caller calls cancel.
		if (!this.isRepeating) {
			this.cancel();
		}
	}

	public boolean isSet() {
		return this.isSet;
	}

	@Override
	public String toString() {
		return String.format(
			"%s(tag:%s, id:%s, isSet:%s, isRepeating:%s, triggerAtTime:%s, intervalInMillis:%s)",
			getClass().getSimpleName(), this.tag, this.id, this.isSet, this.isRepeating, this.triggerAtTime, this.intervalInMillis
		);
	}

	private class TimeoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (callbackHandler != null) {
				callbackHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Listener
	 */
	public interface OnTimeoutByAlarmManagerBasedTimerListener {
		public void onTimeoutByAlarmManagerBasedTimer();
	}
}
