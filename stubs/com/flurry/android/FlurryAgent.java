// Stand-in for Flurry (com.flurry.android), an ad and analytics service that is not rebuilt: an ad
// is available once ads were initialised in a started session, and getAd shows a plain placeholder.
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class FlurryAgent {

    private static boolean sSessionStarted;
    private static boolean sAdsInitialized;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sSessionStarted = true;
    }

    public static void onEndSession(Context context) {
        sSessionStarted = false;
        sAdsInitialized = false;
    }

    public static void initializeAds(Context context) {
        sAdsInitialized = sSessionStarted;
    }

    public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
        return sSessionStarted && sAdsInitialized;
    }

    public static void getAd(Context context, String adSpace, ViewGroup group, FlurryAdSize size, long timeout) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x6a, 0x1b, 0x9a));
        ad.setGravity(Gravity.CENTER);
        group.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
