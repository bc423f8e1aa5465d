package com.mivorio.dev693312.app717373;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the layout as
 * it is.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void showBanner(Activity activity, LinearLayout layout) {
    }

    public static void addAdView(Activity activity, LinearLayout layout, AdBanner.Direction direction) {
    }

    public static void loadAds(Activity activity, LinearLayout layout) {
    }

    public static void showAds(Activity activity, LinearLayout layout) {
    }

    public static void showAds(Activity activity, LinearLayout layout, AdConfig.AdType type, boolean suppressAdMob) {
    }

    public static void onRestart() {
    }
}
