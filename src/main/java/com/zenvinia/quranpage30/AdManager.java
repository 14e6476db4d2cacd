package com.zenvinia.quranpage30;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens were written for, which can't be had here: no network
 * is joined and no ad is requested, so the ad container stays empty.
 */
public class AdManager {
    /** Would load a banner into the container (null when the layout has none). */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the loaded ads. */
    public static void refresh() {
    }
}
