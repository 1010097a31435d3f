/*
 * Every method here returns at once and ignores its arguments.
 */
package com.mivorio.dev842139.app982151;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK: every call loads no ad, so the ad layouts stay empty.
 */
public class AdLoader {
    public static void init() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement, boolean flag) {
    }

    public static void refresh() {
    }
}
