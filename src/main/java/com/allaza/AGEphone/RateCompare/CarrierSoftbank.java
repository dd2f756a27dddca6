/*
 * Offers two plans billed per 30-second unit, at 21 and 10.5 per unit, selected by id through
 * setUserSelectedRatePlan; the number dialed does not affect the cost.
 */
package com.allaza.AGEphone.RateCompare;

class CarrierSoftbank extends Carrier
{
	private static final String ID = "CarrierSoftbank";
	public static final String RATE_PLAN_SOFTBANK_WHITE_ID = "SoftbankWhite";
	private static final int RATE_PLAN_SOFTBANK_WHITE_INTERVAL = 30;
	private static final float RATE_PLAN_SOFTBANK_WHITE_UNIT_COST = 21f;
	public static final String RATE_PLAN_SOFTBANK_DOUBLE_WHITE_ID = "SoftbankDoubleWhite";
	private static final int RATE_PLAN_SOFTBANK_DOUBLE_WHITE_INTERVAL = 30;
	private static final float RATE_PLAN_SOFTBANK_DOUBLE_WHITE_UNIT_COST = 10.5f;

	/**
	 * Starts null; calculateRateForNumber throws RatePlanNotFoundException until this holds one of
	 * the two plan id constants.
	 */
	private String userSelectedRatePlan;

	public CarrierSoftbank()
	{
		super( ID );
		addRatePlan( new RatePlan( RATE_PLAN_SOFTBANK_WHITE_ID, RATE_PLAN_SOFTBANK_WHITE_INTERVAL, RATE_PLAN_SOFTBANK_WHITE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_SOFTBANK_DOUBLE_WHITE_ID, RATE_PLAN_SOFTBANK_DOUBLE_WHITE_INTERVAL, RATE_PLAN_SOFTBANK_DOUBLE_WHITE_UNIT_COST ) );
	}

	public void setUserSelectedRatePlan( String userSelectedRatePlan )
	{
		this.userSelectedRatePlan = userSelectedRatePlan;
	}

	/**
	 * Example under SoftbankDoubleWhite: 75 s rounds up to 3 units, 31.5.
	 */
	@Override
	public float calculateRateForNumber( String phoneNumber, long callTimeInSeconds )
	{
		final RatePlan userSelectedRatePlan = findRatePlanById( this.userSelectedRatePlan );
		return userSelectedRatePlan.calculateRate( callTimeInSeconds );
	}
}
