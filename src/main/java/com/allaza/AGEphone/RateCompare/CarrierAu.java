/*
 * Prices a call under one of three fixed plans, each billed per 30-second unit and chosen by id
 * through setUserSelectedRatePlan; the phone number plays no part in the cost.
 */
package com.allaza.AGEphone.RateCompare;

class CarrierAu extends Carrier
{
	private static final String ID = "CarrierAu";
	public static final String RATE_PLAN_AU_M_SIMPLE_ID = "AuMSimple";
	private static final int RATE_PLAN_AU_M_SIMPLE_INTERVAL = 30;
	private static final float RATE_PLAN_AU_M_SIMPLE_UNIT_COST = 14.7f;

	public static final String RATE_PLAN_AU_S_SIMPLE_ID = "AuSSimple";
	private static final int RATE_PLAN_AU_S_SIMPLE_INTERVAL = 30;
	private static final float RATE_PLAN_AU_S_SIMPLE_UNIT_COST = 16.8f;

	public static final String RATE_PLAN_AU_SS_SIMPLE_ID = "AuSsSimple";
	private static final int RATE_PLAN_AU_SS_SIMPLE_INTERVAL = 30;
	private static final float RATE_PLAN_AU_SS_SIMPLE_UNIT_COST = 21f;

	/**
	 * Must be set to one of the plan id constants before calculateRateForNumber is called; a null
	 * or unknown id makes the lookup throw RatePlanNotFoundException.
	 */
	private String userSelectedRatePlan;

	public CarrierAu()
	{
		super( ID );
		addRatePlan( new RatePlan( RATE_PLAN_AU_SS_SIMPLE_ID, RATE_PLAN_AU_SS_SIMPLE_INTERVAL, RATE_PLAN_AU_SS_SIMPLE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_AU_S_SIMPLE_ID, RATE_PLAN_AU_S_SIMPLE_INTERVAL, RATE_PLAN_AU_S_SIMPLE_UNIT_COST ) );
		addRatePlan( new RatePlan( RATE_PLAN_AU_M_SIMPLE_ID, RATE_PLAN_AU_M_SIMPLE_INTERVAL, RATE_PLAN_AU_M_SIMPLE_UNIT_COST ) );
	}

	public void setUserSelectedRatePlan( String userSelectedRatePlan )
	{
		this.userSelectedRatePlan = userSelectedRatePlan;
	}

	/**
	 * Example under AuSsSimple (21 per unit): 45 s rounds up to 2 units, giving 42.0.
	 */
	@Override
	public float calculateRateForNumber( String phoneNumber, long callTimeInSeconds )
	{
		final RatePlan userSelectedRatePlan = findRatePlanById( this.userSelectedRatePlan );
		return userSelectedRatePlan.calculateRate( callTimeInSeconds );
	}
}
