// Stand-in for the Google Mobile Ads SDK, which can't be had here: contacts no ad server.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Here initialize ignores both arguments and does nothing, unlike the real SDK, which begins
 * initializing itself.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
