package com.weltadex.common;

import android.util.Log;

/**
 * Reports app events for analytics. The analytics service is not part of this build, so each
 * event is logged.
 */
public class GAManager {
    private static final String TAG = "GAManager";

    public static void reportEvent(String event) {
        // Events only reach the log; nothing is sent.
        Log.i(TAG, "Event: " + event);
    }
}
