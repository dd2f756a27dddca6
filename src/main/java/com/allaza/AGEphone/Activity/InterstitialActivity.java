/*
 * Activity whose only job is to load one full-screen interstitial ad, show it, and close itself.
 * onCreate applies the user's orientation setting, builds the ad on the application context,
 * attaches a listener and starts the load. The listener then drives the rest. A successful load
 * shows the ad through showInterstitial. A failed load or a closed ad finishes the activity, so
 * every listener outcome ends the activity.
 */
package com.allaza.AGEphone.Activity;

import android.content.Context;
import android.os.Bundle;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class InterstitialActivity extends BaseActivityClasses.BaseActivity {
	private PublisherInterstitialAd interstitialAd;

	private static final String LOG_TAG = "InterstitialManager";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* call base method in order to initialize super class */
		super.onCreate(savedInstanceState);
		ManagedLog.d(LOG_TAG, "initialize");

		/* call user interface methods in order to determine correct orientation */
		UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);

		// The ad object is built on the application context rather than on this activity.
		Context context = ApplicationBase.getContext();

		// Create an ad
		interstitialAd = new PublisherInterstitialAd(context);
		interstitialAd.setAdUnitId(AD_UNIT_ID);

		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

		PublisherAdRequest adRequest = builder.build();

		// The listener is attached before loadAd below, so the load result is delivered to it.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				String errorReason = getErrorReason(errorCode);
				ManagedLog.d(LOG_TAG, "onAdFailedToLoad error = %s", errorReason);
				// Nothing can be shown after a failed load, so the activity closes itself right
				// away.
				finish();
			}

			@Override
			public void onAdLoaded() {
				ManagedLog.d(LOG_TAG, "onAdLoaded");
				showInterstitial();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Closing the ad also closes this activity.
				finish();
			}
		});

		interstitialAd.loadAd(adRequest);

	}

	/**
	 * The isLoaded guard makes a call made before loading has completed do nothing.
	 */
	public void showInterstitial() {

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Maps an ad error code to a log label, for example ERROR_CODE_NO_FILL gives "No fill"; any
	 * code not listed yields an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
			case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case PublisherAdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
		}
		return errorReason;
	}

}
