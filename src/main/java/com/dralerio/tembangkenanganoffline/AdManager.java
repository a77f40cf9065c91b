package com.dralerio.tembangkenanganoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load a banner from: it shows no ad, so the banner
 * space stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Does nothing, so the layout keeps whatever the screen put in it and no ad is ever added.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
