/*
 * Unchecked exception thrown by Carrier.findRatePlanById when no plan has the requested id;
 * constructing it also logs the message.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Helper.ManagedLog;

class RatePlanNotFoundException extends RuntimeException
{
	private static final String LOG_TAG = "RatePlanNotFoundException";
	private static final long serialVersionUID = -1779653607241879528L;

	RatePlanNotFoundException( String strMessage )
	{
		super( strMessage );
		ManagedLog.d( LOG_TAG, strMessage );
	}
}
