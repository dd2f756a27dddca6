/*
 * Holds a carrier's id and its list of RatePlan objects, and lets subclasses register plans and
 * look them up by id. Each concrete carrier decides in calculateRateForNumber which plan prices a
 * call. Plans are added in subclass constructors, and later lookups read the same list.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class Carrier
{
	private static final String LOG_TAG = "Carrier";

	private final String id;
	private List<RatePlan> ratePlans = new LinkedList<RatePlan>();

	public Carrier( String id )
	{
		ManagedLog.d( LOG_TAG, "Carrier() id=" + id );
		this.id = id;
		ratePlans.clear();
	}

	public abstract float calculateRateForNumber( String phoneNumber, long callTimeInSeconds );

	/**
	 * Adds the plan only when no plan with the same id is listed; a duplicate is logged as a
	 * warning and dropped, so the first plan registered under an id wins.
	 */
	protected void addRatePlan( RatePlan newRateplan )
	{
		boolean isExisted = false;
		// findRatePlanById never returns null and throws when the id is absent, so for a new id
		// the catch path is the normal one and isExisted stays false.
		try
		{
			isExisted = null != findRatePlanById( newRateplan.getId() );
		}
		catch ( RatePlanNotFoundException e )
		{
			ManagedLog.d( LOG_TAG, "can't add rate plan" + newRateplan.getId() );
		}

		if ( isExisted )
		{
			ManagedLog.w( LOG_TAG, "A RatePlan with id " + newRateplan.getId() + " already exists for carrier " + this.id + "!" );
		}
		else
		{
			ManagedLog.v( LOG_TAG, "Added RatePlan with id " + newRateplan.getId() + " to carrier " + this.id );
			ratePlans.add( newRateplan );
		}
	}

	/**
	 * Linear scan that returns the first plan whose id equals the argument. When nothing matches,
	 * including an empty list or a null argument (equals(null) is false), it throws the unchecked
	 * RatePlanNotFoundException instead of returning null.
	 */
	protected RatePlan findRatePlanById( String strRatePlanId )
	{
		ManagedLog.v( LOG_TAG, "Looking for RatePlan with id " + strRatePlanId + " in carrier " + this.id );

		Iterator<RatePlan> iterator = ratePlans.iterator();
		while ( iterator.hasNext() )
		{
			RatePlan curRatePlan = iterator.next();
			ManagedLog.v( LOG_TAG, "Carrier " + this.id + " has a RatePlan with id " + curRatePlan.getId() );
			if ( curRatePlan.getId().equals( strRatePlanId ) )
			{
				ManagedLog.v( LOG_TAG, "RatePlan with id " + strRatePlanId + " found in carrier " + this.id );
				return curRatePlan;
			}
		}

		String strMessage = "RatePlan with id " + strRatePlanId + " not found in carrier " + this.id;
		ManagedLog.v( LOG_TAG, strMessage );
		throw new RatePlanNotFoundException( strMessage );
	}
}
