// Stand-in for the Tapdaq SDK's TMDevice: screen density and a fresh user id.
package com.tapdaq.sdk.helpers;

import android.content.Context;

import java.util.UUID;

public class TMDevice {
    public static float getDeviceScaleAsFloat(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
