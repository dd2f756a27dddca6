/*
 * Logs native heap usage at verbose level once at start, then every 30 seconds through a
 * HandlerBasedTimer until stop is called.
 */
package com.allaza.AGEphone.Helper;

import android.os.Debug;

public class LogStatisticsTimer implements OnHandlerBasedTimerUpdatedListener {

	private static final String LOG_TAG = LogStatisticsTimer.class.getName();
	private static final int LOG_INTERVAL = 30 * 1000; // 30 seconds
	private final HandlerBasedTimer timer = new HandlerBasedTimer(LOG_INTERVAL);

	public LogStatisticsTimer() {
		timer.setOnHandlerBasedTimerListener(LogStatisticsTimer.this);
	}

	public void start() {
		logMemoryUsage("Start: ");
		timer.start();
	}

	public void stop() {
		timer.stop();
	}

	public void logMemoryUsage(String logPreFix) {
		long memoryInBytes = Debug.getNativeHeapAllocatedSize();
		// Integer division truncates: for example, 5,767,168 bytes gives 5 MB, and the exact byte
		// count is logged alongside.
		int memoryInMB = (int)(memoryInBytes / (1024 * 1024));
		ManagedLog.v(LOG_TAG, logPreFix + "Memory Used: " + Integer.toString(memoryInMB) + " MB (" + Long.toString(memoryInBytes) + ")");
	}

	@Override
	public void onHandlerBasedTimerUpdated(HandlerBasedTimer handlerBasedTimer) {
		logMemoryUsage("");
	}
}
