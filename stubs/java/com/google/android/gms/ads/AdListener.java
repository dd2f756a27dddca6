// Stand-in for the Google Mobile Ads SDK's AdListener (the ads library is not served by the
// registries this project can reach). Callbacks of an interstitial ad; all do nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
