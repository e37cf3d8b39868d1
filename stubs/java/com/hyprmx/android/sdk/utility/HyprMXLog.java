// Stand-in for HyprMX's older SDK's HyprMXLog: the SDK's debug log switch.
package com.hyprmx.android.sdk.utility;

import android.util.Log;

public class HyprMXLog {
    private static boolean sDebug;

    public static void enableDebugLogs(boolean enabled) {
        sDebug = enabled;
    }

    public static void d(String message) {
        if (sDebug) Log.d("HyprMX", message);
    }
}
