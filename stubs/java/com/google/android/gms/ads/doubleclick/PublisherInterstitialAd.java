// Stand-in for the Google Mobile Ads SDK's PublisherInterstitialAd. There is no ad server here:
// every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), so no ad is ever loaded or shown.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        if (adListener != null) {
            // Fails at once, inside loadAd, while the library reports the result of a load later,
            // asynchronously.
            adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
