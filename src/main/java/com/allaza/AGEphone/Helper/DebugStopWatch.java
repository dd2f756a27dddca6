/*
 * Static stopwatch for ad-hoc timing: startMeasure resets the start and lap marks, and each
 * updateMeasure logs the lap and total times. Both are measured in the calling thread's CPU
 * milliseconds, so sleeping or waiting is not counted.
 */
package com.allaza.AGEphone.Helper;

import android.os.SystemClock;

public class DebugStopWatch {
	private static long startTime;
	private static long lastTime;

	public static void startMeasure() {
		ManagedLog.e("", String.format("starting time measurement"));

		startTime = SystemClock.currentThreadTimeMillis();
		lastTime = startTime;
	}

	public static void updateMeasure(final String descriptionFormat, final Object... args) {
		DebugStopWatch.updateMeasure(String.format(descriptionFormat, args));
	}

	public static void updateMeasure(final String description) {
		final long currentTime = SystemClock.currentThreadTimeMillis();
		// Example: start at 100, then calls at 130 and 180 log 30 / 30 and then 50 / 80.
		final long timeDeltaMillisec = currentTime - lastTime;
		final long totalTimeMillisec = currentTime - startTime;

		ManagedLog.e("", String.format("time measurement : %d / %d (%s)", timeDeltaMillisec, totalTimeMillisec, description));

		lastTime = currentTime;
	}

}
