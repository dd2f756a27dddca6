/*
 * Unchecked exception CarrierNtt throws when a number is neither mobile nor landline by its
 * patterns; constructing it logs the message, and RateCalculator catches it.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Helper.ManagedLog;

class UnsupportedPhoneNumberTypeException extends RuntimeException
{
	private static final String LOG_TAG = "UnsupportedPhoneNumberTypeException";
	private static final long serialVersionUID = -2562859163025538058L;

	UnsupportedPhoneNumberTypeException( String strMessage )
	{
		super( strMessage );
		ManagedLog.d( LOG_TAG, strMessage );
	}
}
