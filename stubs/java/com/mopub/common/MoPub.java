// Stand-in for the MoPub SDK's MoPub: initialisation, reported on the main looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub {
    private static final String TAG = "MoPub";

    /**
     * This stub only logs and calls back, while the real MoPub SDK also sets up its mediation
     * networks.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        Log.d(TAG, "initializeSdk " + configuration.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }
}
