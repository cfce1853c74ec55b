package com.mivorio.dev127586.app859697;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: there is no ad network here, so requests only go to the
 * log and the ad layout stays empty.
 */
public final class AdManager {

    private static final String TAG = "AdManager";

    private AdManager() {
    }

    /** Asks for an ad to be shown in container. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        Log.i(TAG, "ad requested by " + activity.getClass().getSimpleName());
    }

    /** Forgets loaded ads, so the next request loads fresh ones. */
    public static void reset() {
        Log.i(TAG, "reset");
    }
}
