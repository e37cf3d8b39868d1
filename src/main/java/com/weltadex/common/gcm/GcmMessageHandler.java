package com.weltadex.common.gcm;

import android.os.Bundle;
import android.util.Log;

import com.weltadex.common.NotificationHelper;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Handles GCM notifications and delegates to NotificationHelper for displaying it
 */
public class GcmMessageHandler extends GcmListenerService {
    private static final String TAG = "GcmMessageHandler";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(TAG, "Received message: from:" + from + ", data:" + data);
        try {

            // Every key is read here before the helper is called, so a missing value shows up as
            // null for strings and 0 for the icon rather than failing.
            String product_code = data.getString("product_code");
            String body = data.getString("body");
            String title = data.getString("title");
            int icon_resId = data.getInt("notifIconResId", 0);

            //Can be populated by sending value for key 'tag' with the notification payload, otherwise 0.
            int tag = data.getInt("tag", 0);
            // Any exception from reading the bundle or notifying is caught below and only printed,
            // so one bad message never stops the listener.
            NotificationHelper.notify(getBaseContext(), product_code, body, title, icon_resId, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
