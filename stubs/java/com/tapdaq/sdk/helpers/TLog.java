// Stand-in for the Tapdaq SDK's TLog: the SDK's log, written to android.util.Log.
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {
    private static final String TAG = "Tapdaq";
    private static boolean sDebug = true;

    public static boolean isDebugEnabled() {
        return sDebug;
    }

    public static void debug(String message) {
        if (sDebug) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
