package com.allaza.AGEphone.Helper;

import android.os.Handler;

// Handler-based timer
public class HandlerBasedTimer implements Runnable 
{
    // interval
	private int intervalInMs = 0;
	
	// reference to the attached listener
	private OnHandlerBasedTimerUpdatedListener listener = null;

	// reference to the handler which is used inside the implementation
	private Handler handler = new Handler();
	
	// reference to the accompanying HandlerBasedTimer
	private HandlerBasedTimer handlerBasedTimer;
	
	// stores the elapsed time
	private long elapsedTimeInMs = 0;
	
	// stores the last time a tick was conducted
	private long lastTimeInMs = 0;
	
	// indicates whether the timer is running or not
	private boolean running = false;

	// constructor
	public HandlerBasedTimer(int intervalInMs, long initialTime) 
	{
		// save the time interval
		this.intervalInMs = intervalInMs;

		// save the initial time
		lastTimeInMs = initialTime;

		// save a reference to this object
		handlerBasedTimer = this;

        // mark the timer as not running
		running = false;
	}

	// constructor
	public HandlerBasedTimer(int intervalInMs) 
	{
		this(intervalInMs, System.currentTimeMillis());
	}

	// start timer
	public void start()
	{
		start(System.currentTimeMillis());
	}

	// start timer with an initial time
	public void start(long initialTime)
	{
		// save the initialTime
		this.elapsedTimeInMs = 0;
		// The first tick counts from initialTime, not from now: with initialTime 1000 ms in the
		// past and a 500 ms interval, the first tick reports about 1500 ms elapsed.
		this.lastTimeInMs = initialTime;
		
		// start the Handler
		handler.postDelayed(this, intervalInMs);
		
        // mark the timer as running
		running = true;
	}

	// reset elapsed time
	public void reset()
	{
		// lastTimeInMs is left alone, so the next tick still adds the time since the previous tick
		// on top of zero.
		this.elapsedTimeInMs = 0;
	}

	// resume timer
	public void resume()
	{
		// save the last time
		this.lastTimeInMs = System.currentTimeMillis();
		
		// start the Handler
		handler.postDelayed(this, intervalInMs);
		
        // mark the timer as running
		running = true;
	}
	
	// stop timer
	public void stop()
	{
		handler.removeCallbacks(this);
		
        // mark the timer as not running
		running = false;
	}

	// restart timer
	public void restart()
	{
		this.stop();
		// start() zeroes the elapsed time, so a restart begins counting from 0 at the current
		// time.
		this.start();
	}
	
	// returns the amount of elapsed milliseconds
	public long getElapsedTimeInMs()
	{
		return elapsedTimeInMs;
	}
	
	// returns the runtime interval set for this HandlerBasedTimer
	public int getIntervalInMs()
	{
		return intervalInMs;
	}
	
	
	// attach a listener
	public void setOnHandlerBasedTimerListener(OnHandlerBasedTimerUpdatedListener listener)
	{
		this.listener = listener;
	}
	
	// implementation of the run method
	@Override
	public void run() 
	{
		// calculate the elapsed time
		long currentTime = System.currentTimeMillis();
		// Adds the measured wall-clock gap rather than intervalInMs, so late handler runs do not
		// make the total drift.
		this.elapsedTimeInMs += currentTime - this.lastTimeInMs;
		
		// save the last time
		this.lastTimeInMs = currentTime;
		
		// restart the execution
		handler.removeCallbacks(this);
		// Removing before reposting keeps at most one pending run of this timer in the handler
		// queue.
		handler.postDelayed(this, intervalInMs);
		
		// Rescheduling happens before the listener call, so a null listener, whose
		// NullPointerException is caught and printed here, does not stop the timer.
		try
		{
			// call the listener if necessary
			listener.onHandlerBasedTimerUpdated(handlerBasedTimer);
		}
		catch (NullPointerException ne)
		{
			ne.printStackTrace();
		}
	}

	public boolean isRunning() 
	{
		return running;
	}

}
