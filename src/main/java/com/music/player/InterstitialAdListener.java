/*
 * Ad callback tied at construction to one interstitial: as soon as that ad finishes loading it
 * calls show on the same ad, so loading and display happen in one step.
 */
package com.music.player;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the interstitial as soon as it has loaded.
 */
public class InterstitialAdListener extends AdListener {
    public InterstitialAd interstitialAd;

    public InterstitialAdListener(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onAdLoaded() {
        interstitialAd.show();
    }
}
