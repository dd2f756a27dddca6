/*
 * Bills a call as a whole number of fixed-length units times a cost per unit, rounded down to one
 * decimal place.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Helper.ManagedLog;

public class RatePlan
{
	private static final String LOG_TAG = "RatePlan";

	private final String id;
	private final int rateInterval;
	private final float costPerUnit;
	private static final float DEFAULT_RATE = 0.0f;

	/**
	 * A zero interval only logs a stack trace; the plan is still built, and calculateRate later
	 * returns 0.0 for it unless the call time is zero.
	 */
	RatePlan( String id, int rateInterval, float costPerUnit )
	{
		if ( 0 == rateInterval )
		{
			try
			{
				throw new Exception();

			}
			catch ( Exception e )
			{
				ManagedLog.d( LOG_TAG, "RatePlan: " + e );
				e.printStackTrace();
			}
		}
		this.id = id;
		this.rateInterval = rateInterval;
		this.costPerUnit = costPerUnit;
	}

	public String getId()
	{
		return id;
	}

	public float calculateRate( final long callTimeInSeconds )
	{
		float calculatedRate = DEFAULT_RATE;

		ManagedLog.v( LOG_TAG, "id: " + id + " callTimeInSeconds: " + callTimeInSeconds + "rateInterval:" + rateInterval );
		final long units;
		ManagedLog.v( LOG_TAG, "units=(" + callTimeInSeconds + "/" + rateInterval + ")" );
		// Checked before the interval, so a zero-second call is still billed one unit, even on a
		// zero-interval plan.
		if ( 0 == callTimeInSeconds )
		{
			ManagedLog.d( LOG_TAG, "callTimeInSeconds == 0" );
			units = 1;
		}
		else if ( 0 == rateInterval )
		{
			return calculatedRate;
		}
		else if ( 0 == callTimeInSeconds % rateInterval )
		{
			// For exact multiples, 60 s at 30 s per unit gives 2 units; the division is already
			// whole, so floor changes nothing.
			units = (long)Math.floor( callTimeInSeconds / rateInterval );
		}
		else
		{
			// rounds the partial interval up to a whole unit
			units = Math.round( ( callTimeInSeconds / rateInterval + 0.5 ) );
		}

		// In the rounding branch, integer division drops the remainder before 0.5 is added, so 45
		// s at 30 s per unit becomes round(1.5) = 2 units. Multiplying by 10, flooring and
		// dividing by 10 cuts the cost to one decimal without rounding up, e.g. 3 units at 10.5
		// give 31.5.
		calculatedRate = (float)( Math.floor( units * costPerUnit * 10 ) / 10 );
		ManagedLog.d( LOG_TAG, "units:" + units );
		ManagedLog.d( LOG_TAG, "cost per unit: " + costPerUnit );
		ManagedLog.d( LOG_TAG, "calculateRate: " + calculatedRate );

		return calculatedRate;
	}
}
