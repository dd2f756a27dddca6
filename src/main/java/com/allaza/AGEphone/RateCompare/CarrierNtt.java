/*
 * Picks a plan from the dialed number rather than from a user choice. Mobile-pattern numbers use a
 * 60-second-unit plan, landline-pattern numbers use a 180-second-unit plan, and any other number
 * makes calculateRateForNumber throw UnsupportedPhoneNumberTypeException. The pattern checks are
 * public and static, so RateCalculator screens numbers with them before pricing.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Helper.ManagedLog;

class CarrierNtt extends Carrier
{
	private static final String LOG_TAG = "CarrierNtt";
	private static final String ID = "CarrierNtt";
	public static final String RATE_PLAN_NTT_HIKARI_MOBILE_ID = "NttHikariMobile";
	private static final int RATE_PLAN_NTT_HIKARI_MOBILE_INTERVAL = 60;
	private static final float RATE_PLAN_NTT_HIKARI_MOBILE_UNIT_COST = 16.8F;

	public static final String RATE_PLAN_NTT_HIKARI_LANDLINE_ID = "NttHikariLandline";
	private static final int RATE_PLAN_NTT_HIKARI_LANDLINE_INTERVAL = 180;
	private static final float RATE_PLAN_NTT_HIKARI_LANDLINE_UNIT_COST = 8.4F;

	public CarrierNtt()
	{
		super( ID );
		addRatePlan( new RatePlan( RATE_PLAN_NTT_HIKARI_MOBILE_ID, RATE_PLAN_NTT_HIKARI_MOBILE_INTERVAL, RATE_PLAN_NTT_HIKARI_MOBILE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_NTT_HIKARI_LANDLINE_ID, RATE_PLAN_NTT_HIKARI_LANDLINE_INTERVAL, RATE_PLAN_NTT_HIKARI_LANDLINE_UNIT_COST ) );
	}

	@Override
	public float calculateRateForNumber( String phoneNumber, long callTimeInSeconds )
	{
		RatePlan targetRatePlan = null;

		final PhoneNumberType numberType = getPhoneNumberType( phoneNumber );
		switch ( numberType )
		{
			case MOBILE:
				targetRatePlan = findRatePlanById( RATE_PLAN_NTT_HIKARI_MOBILE_ID );
				ManagedLog.d( LOG_TAG, "switch phone number type: " + numberType );
				break;

			case LANDLINE:
				targetRatePlan = findRatePlanById( RATE_PLAN_NTT_HIKARI_LANDLINE_ID );
				ManagedLog.d( LOG_TAG, "switch phone number type: " + numberType );
				break;

			default:
				break;
		}
		// Reached for OTHER numbers, because the default branch leaves targetRatePlan null.
		if ( null == targetRatePlan )
		{
			final String strMessage = "This type of phoneNumber is not supported for for CarrierNtt";
			ManagedLog.w( LOG_TAG, strMessage );
			throw new UnsupportedPhoneNumberTypeException( strMessage );
		}

		// Example: a 10-digit number starting with 0 called for 200 s falls under the 180-second
		// plan and is billed 2 units; a 60-second mobile call is 1 unit.
		final float calculateRateForNumber = targetRatePlan.calculateRate( callTimeInSeconds );
		return calculateRateForNumber;
	}

	enum PhoneNumberType
	{
		MOBILE,
		LANDLINE,
		OTHER
	}

	/**
	 * Mobile is tested first, but the two patterns cannot both match: mobile numbers have 11
	 * digits and landline numbers have 10.
	 */
	static PhoneNumberType getPhoneNumberType( final String phoneNumber )
	{
		PhoneNumberType numberType = PhoneNumberType.OTHER;

		if ( isMobile( phoneNumber ) )
		{
			numberType = PhoneNumberType.MOBILE;
		}
		else if ( isLandLine( phoneNumber ) )
		{
			numberType = PhoneNumberType.LANDLINE;
		}

		ManagedLog.v( LOG_TAG, "getPhoneNumberType() PhoneNumberType for number " + phoneNumber + " = " + numberType );
		return numberType;
	}

	/**
	 * String.matches requires the whole string to fit, so a number with separators or a leading +
	 * is not mobile, and a null number throws NullPointerException. 080 must be followed by a
	 * non-zero digit, while 090 takes any 8 digits.
	 */
	public static boolean isMobile( final String phoneNumber )
	{
		return phoneNumber.matches( "080[1-9]{1}[0-9]{7}" ) || phoneNumber.matches( "090[0-9]{8}" );
	}

	public static boolean isLandLine( final String phoneNumber )
	{
		return phoneNumber.matches( "0[0-9]{9}" );
	}
}
