/*
 * Works like the other mobile carriers: three plans billed per 30-second unit, one picked by id
 * before pricing, with a cost that does not depend on the number dialed.
 */
package com.allaza.AGEphone.RateCompare;

class CarrierDocomo extends Carrier
{

	private static final String ID = "CarrierDocomo";
	public static final String RATE_PLAN_DOCOMO_TYPE_M_VALUE_ID = "DocomoTypeMValue";
	private static final int RATE_PLAN_DOCOMO_TYPE_M_VALUE_INTERVAL = 30;
	private static final float RATE_PLAN_DOCOMO_TYPE_M_VALUE_UNIT_COST = 14.7f;

	public static final String RATE_PLAN_DOCOMO_TYPE_S_VALUE_ID = "DocomoTypeSValue";
	private static final int RATE_PLAN_DOCOMO_TYPE_S_VALUE_INTERVAL = 30;
	private static final float RATE_PLAN_DOCOMO_TYPE_S_VALUE_UNIT_COST = 18.9f;

	public static final String RATE_PLAN_DOCOMO_TYPE_SS_VALUE_ID = "DocomoTypeSsValue";
	private static final int RATE_PLAN_DOCOMO_TYPE_SS_VALUE_INTERVAL = 30;
	private static final float RATE_PLAN_DOCOMO_TYPE_SS_VALUE_UNIT_COST = 21f;

	/**
	 * Holds the plan id that calculateRateForNumber looks up; it starts null, so pricing before
	 * setUserSelectedRatePlan throws RatePlanNotFoundException.
	 */
	private String userSelectedRatePlan;

	public CarrierDocomo()
	{
		super( ID );
		addRatePlan( new RatePlan( RATE_PLAN_DOCOMO_TYPE_SS_VALUE_ID, RATE_PLAN_DOCOMO_TYPE_SS_VALUE_INTERVAL, RATE_PLAN_DOCOMO_TYPE_SS_VALUE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_DOCOMO_TYPE_S_VALUE_ID, RATE_PLAN_DOCOMO_TYPE_S_VALUE_INTERVAL, RATE_PLAN_DOCOMO_TYPE_S_VALUE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_DOCOMO_TYPE_M_VALUE_ID, RATE_PLAN_DOCOMO_TYPE_M_VALUE_INTERVAL, RATE_PLAN_DOCOMO_TYPE_M_VALUE_UNIT_COST ) );
	}

	public void setUserSelectedRatePlan( String userSelectedRatePlan )
	{
		this.userSelectedRatePlan = userSelectedRatePlan;
	}

	/**
	 * phoneNumber is ignored, which is why RateCalculator passes null here. Example with
	 * DocomoTypeSsValue (21 per 30 s): a 90-second call is exactly 3 units, 63.0.
	 */
	@Override
	public float calculateRateForNumber( String phoneNumber, long callTimeInSeconds )
	{
		final RatePlan userSelectedRatePlan = findRatePlanById( this.userSelectedRatePlan );
		return userSelectedRatePlan.calculateRate( callTimeInSeconds );
	}
}
