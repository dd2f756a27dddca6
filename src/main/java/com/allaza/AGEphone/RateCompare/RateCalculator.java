/*
 * Compares the cost of a finished call under the user's mobile carrier plan with its cost under
 * the CarrierNtt plans. compareRatesForCall checks a profile setting, the call direction, the
 * number's type and the final SIP status. It then matches the plan name against the Docomo, AU or
 * Softbank plan ids and fills a RateComparisonResult. Every carrier object is built fresh and
 * given its plan before pricing, so nothing is shared between calculations. When any check fails,
 * the result keeps its zero defaults.
 */
package com.allaza.AGEphone.RateCompare;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

public class RateCalculator
{
	private static final String LOG_TAG = "RateCalculator";

	/**
	 * Fields default to zero and empty strings, so a caller gets a zero comparison whenever the
	 * calculation is skipped or stops early.
	 */
	public static class RateComparisonResult
	{
		private float firstCarrierRate = 0;
		private float secondCarrierRate = 0;
		/**
		 * Mobile carrier cost minus NTT cost for the same call; it is positive when the NTT plan
		 * is cheaper.
		 */
		private float difference = 0;

		private String carrierName = "";
		private String plan = "";
		private long duration = 0;
		private String phoneNumber = "";

		public float getFirstCarrierRate()
		{
			return firstCarrierRate;
		}

		public float getSecondCarrierRate()
		{
			return secondCarrierRate;
		}

		public float getDifference()
		{
			return difference;
		}

	}

	public static RateComparisonResult compareRatesForCall( SipGeneralSettings.CarrierPlan carrierPlan, boolean bIsOutgoingCall, final String phoneNumber, final long connectDuration, final int lastStatus )
	{
		RateComparisonResult comparisonResult = new RateComparisonResult();
		// The plan name comes from carrierPlan's toString and must equal one of the carriers' plan
		// id constants for any branch below to run.
		final String plan = carrierPlan.toString();
		ManagedLog.d( LOG_TAG, "phone number: " + phoneNumber + " duration: " + connectDuration / 1000 + " plan: " + plan + " isOutgoing: " + bIsOutgoingCall );

		boolean bEnableRateCompare = false;
		final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		try
		{
			// Any settings exception is swallowed and leaves the flag false, which turns the
			// comparison off. Boolean.parseBoolean also yields false for any text other than
			// "true" (ignoring case), including null.
			bEnableRateCompare = Boolean.parseBoolean( settingsAccessor.readCurrentProfileStringValue( SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE ) );
		}
		catch ( SettingsAccessor.NoCurrentProfileException e )
		{

		}
		catch ( Exceptions.SettingBaseException e )
		{

		}

		ManagedLog.d( LOG_TAG, "enableRateCompare : %b", bEnableRateCompare );
		// Only outgoing calls to numbers that match an NTT pattern get past this check, so NTT
		// pricing below does not reach its unsupported-number branch.
		if ( bEnableRateCompare && bIsOutgoingCall && ( CarrierNtt.isLandLine( phoneNumber ) || CarrierNtt.isMobile( phoneNumber ) ) )
		{

			// Calls ending with any other final status leave the result at its defaults.
			if ( SipTypes.SIP_RESPONSE_CODE_OK == lastStatus )
			{
				comparisonResult.phoneNumber = phoneNumber;
				// Integer division truncates to whole seconds, e.g. 45999 becomes 45. A call under
				// one second becomes 0, which RatePlan then bills as one unit.
				comparisonResult.duration = connectDuration / 1000;
				comparisonResult.plan = plan;
				ManagedLog.d( LOG_TAG, "Check if we are using Enabled Profile: " + true );

				try
				{
					// Plan ids differ across carriers, so at most one of these three blocks runs.
					// A plan that matches none leaves the carrier name empty and the rates zero.
					if ( comparisonResult.plan.equals( CarrierDocomo.RATE_PLAN_DOCOMO_TYPE_S_VALUE_ID ) || comparisonResult.plan.equals( CarrierDocomo.RATE_PLAN_DOCOMO_TYPE_SS_VALUE_ID )
						|| comparisonResult.plan.equals( CarrierDocomo.RATE_PLAN_DOCOMO_TYPE_M_VALUE_ID ) )
					{
						comparisonResult.carrierName = "Docomo";
						// Order matters for partial results: if a later call throws, the fields
						// already set keep their values and the rest stay zero.
						comparisonResult.firstCarrierRate = getDocomoRates( comparisonResult.duration, comparisonResult.plan );
						comparisonResult.difference = compareNttRatesToDocomoRates( comparisonResult.phoneNumber, comparisonResult.duration, comparisonResult.plan );
						comparisonResult.secondCarrierRate = getNttRates( comparisonResult.phoneNumber, comparisonResult.duration );
					}
					if ( comparisonResult.plan.equals( CarrierAu.RATE_PLAN_AU_M_SIMPLE_ID ) || comparisonResult.plan.equals( CarrierAu.RATE_PLAN_AU_S_SIMPLE_ID )
						|| comparisonResult.plan.equals( CarrierAu.RATE_PLAN_AU_SS_SIMPLE_ID ) )
					{
						comparisonResult.carrierName = "AU";
						comparisonResult.firstCarrierRate = getAuRates( comparisonResult.duration, comparisonResult.plan );
						comparisonResult.difference = compareNttRatesToAuRates( comparisonResult.phoneNumber, comparisonResult.duration, comparisonResult.plan );
						comparisonResult.secondCarrierRate = getNttRates( comparisonResult.phoneNumber, comparisonResult.duration );
					}
					if ( comparisonResult.plan.equals( CarrierSoftbank.RATE_PLAN_SOFTBANK_WHITE_ID ) || comparisonResult.plan.equals( CarrierSoftbank.RATE_PLAN_SOFTBANK_DOUBLE_WHITE_ID ) )
					{
						comparisonResult.carrierName = "Softbank";
						comparisonResult.firstCarrierRate = getSoftbankRates( comparisonResult.duration, comparisonResult.plan );
						comparisonResult.difference = compareNttRatesToSoftbankRates( comparisonResult.phoneNumber, comparisonResult.duration, comparisonResult.plan );
						comparisonResult.secondCarrierRate = getNttRates( comparisonResult.phoneNumber, comparisonResult.duration );
					}

				}
				catch ( UnsupportedPhoneNumberTypeException e )
				{
					ManagedLog.w( LOG_TAG, e.getMessage() );
				}
				catch ( RatePlanNotFoundException e )
				{
					ManagedLog.w( LOG_TAG, e.getMessage() );
				}
			}
		}

		return comparisonResult;
	}

	/**
	 * Builds a Docomo carrier set to the given plan and a fresh NTT carrier, and returns the
	 * Docomo cost minus the NTT cost.
	 */
	private static float compareNttRatesToDocomoRates( final String phoneNumber, final long duration, final String docomoRatePlanName )
		throws RatePlanNotFoundException,
			UnsupportedPhoneNumberTypeException
	{
		final CarrierNtt ntt = new CarrierNtt();
		final CarrierDocomo docomo = new CarrierDocomo();
		docomo.setUserSelectedRatePlan( docomoRatePlanName );
		return compareRates( docomo, ntt, phoneNumber, duration );
	}

	/**
	 * Same as the Docomo variant, with AU as the first carrier.
	 */
	private static float compareNttRatesToAuRates( final String phoneNumber, final long duration, final String auRatePlanName )
		throws RatePlanNotFoundException,
			UnsupportedPhoneNumberTypeException
	{
		final CarrierNtt ntt = new CarrierNtt();
		final CarrierAu au = new CarrierAu();
		au.setUserSelectedRatePlan( auRatePlanName );
		return compareRates( au, ntt, phoneNumber, duration );
	}

	/**
	 * Same pattern with Softbank; an id that is not a Softbank plan throws
	 * RatePlanNotFoundException.
	 */
	private static float compareNttRatesToSoftbankRates( final String phoneNumber, final long duration, final String softbankRatePlanName )
		throws RatePlanNotFoundException,
			UnsupportedPhoneNumberTypeException
	{
		final CarrierNtt ntt = new CarrierNtt();
		final CarrierSoftbank softbank = new CarrierSoftbank();
		softbank.setUserSelectedRatePlan( softbankRatePlanName );
		return compareRates( softbank, ntt, phoneNumber, duration );
	}

	/**
	 * Throws UnsupportedPhoneNumberTypeException for numbers that match neither NTT pattern.
	 */
	private static float getNttRates( final String phoneNumber, final long duration )
	{
		final CarrierNtt ntt = new CarrierNtt();
		final float nttRate = ntt.calculateRateForNumber( phoneNumber, duration );
		return nttRate;
	}

	/**
	 * Docomo pricing ignores the number, hence null.
	 */
	private static float getDocomoRates( final long duration, final String docomoRatePlanName )
	{
		final CarrierDocomo docomo = new CarrierDocomo();
		docomo.setUserSelectedRatePlan( docomoRatePlanName );
		final float docomoRate = docomo.calculateRateForNumber( null, duration );
		return docomoRate;
	}

	private static float getAuRates( final long duration, final String auRatePlanName )
	{
		final CarrierAu au = new CarrierAu();
		au.setUserSelectedRatePlan( auRatePlanName );
		final float auRate = au.calculateRateForNumber( null, duration );
		return auRate;
	}

	private static float getSoftbankRates( final long duration, final String softbankRatePlanName )
	{
		final CarrierSoftbank softbank = new CarrierSoftbank();
		softbank.setUserSelectedRatePlan( softbankRatePlanName );
		final float nttRate = softbank.calculateRateForNumber( null, duration );
		return nttRate;
	}

	/**
	 * Both carriers are priced with the same number and duration, and carrierA is priced first, so
	 * if it throws carrierB is never priced. Example: costs of 42.0 and 21.0 give 21.0.
	 */
	private static float compareRates( final Carrier carrierA, final Carrier carrierB, final String phoneNumber, final long callTimeInSeconds )
		throws RatePlanNotFoundException,
			UnsupportedPhoneNumberTypeException
	{
		final float carrierARate = carrierA.calculateRateForNumber( phoneNumber, callTimeInSeconds );
		ManagedLog.d( LOG_TAG, "compareRates carrierA= " + carrierARate );
		final float carrierBRate = carrierB.calculateRateForNumber( phoneNumber, callTimeInSeconds );
		ManagedLog.d( LOG_TAG, "compareRates carrierB= " + carrierBRate );
		ManagedLog.d( LOG_TAG, "rateCarrierA: " + carrierARate + " rateCarrierB: " + carrierBRate );

		return ( carrierARate - carrierBRate );
	}
}
