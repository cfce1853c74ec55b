package com.mivorio.dev127586.app859697;

import android.util.Log;

/**
 * Stand-in for the outside analytics service: there is none here, so events only go to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** Logs one event, e.g. ("Radio", "Play", "Radio243949"). */
    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
