package com.torvevio.libye.elynaapp;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad network, which is not part of this app: no ads are loaded or shown. */
public class AdHelper {

    /** Would put a banner ad into adLayout; the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ad views; there are none. */
    public static void resume() {
    }
}
