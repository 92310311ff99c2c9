/*
 * Both calls ignore their arguments and return at once.
 */
package com.calrera.muraioffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens call it where ads would be
 * loaded or refreshed, and it shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
