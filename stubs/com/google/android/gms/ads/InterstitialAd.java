// Stand-in for the Google Mobile Ads SDK, which can't be had here: contacts no ad server.
// loadAd tells the listener at once that the ad loaded; show counts the ads shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int shownCount = 0;

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The unit id is ignored here; the real SDK needs one before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        shownCount++;
    }
}
