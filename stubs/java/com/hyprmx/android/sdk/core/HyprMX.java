// Stand-in for HyprMX's HyprMX: initialises on the main looper a moment later and hands out placements.
package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

public final class HyprMX implements HyprMXIf {

    public static final HyprMX INSTANCE = new HyprMX();

    private static final long DELAY_MS = 100;

    private HyprMX() {
    }

    /**
     * The ids and consent are ignored in this stub, and initialisation always completes;
     * initializationFailed is never called.
     */
    public void initialize(Context context, String distributorId, String userId,
            ConsentStatus consentStatus, final HyprMXInitializationListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.initializationComplete();
            }
        }, DELAY_MS);
    }

    public Placement getPlacement(String placementName) {
        return new Placement(placementName);
    }
}
