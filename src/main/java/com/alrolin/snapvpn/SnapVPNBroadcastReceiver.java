/*
 * Reacts to connectivity broadcasts. Each one first notifies SnapProxyService, then reconciles the
 * VPN with the network state: it stops the VPN when the network drops and restarts it when
 * MainActivity wants it connected. For sponsored users it disconnects after a configured time
 * since the last ad view. Those disconnects post a notification, and the same text is not repeated
 * within an interval. Ad-view time and notification state are read from and written to the
 * aov_settings preferences.
 */
package com.alrolin.snapvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.weltadex.dash.actclient.ActAPI;

public class SnapVPNBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SnapVPNBroadcastReceiver";
    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000. It is used when the
     * local_notif_interval config is 0 or missing.
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000;
    private SharedPreferences adManagerSharedPref = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Loaded on the first broadcast and reused afterwards; both helpers below depend on it
        // being set here.
        if (adManagerSharedPref == null) {
            //ensure shared pref is initialized
            adManagerSharedPref = context.getSharedPreferences("aov_settings", 0);
        }
        String action = intent.getAction();
        // Only connectivity changes are handled; any other action falls through to the return.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(TAG, "Connectivity changed");
            // The proxy service is notified of every connectivity change before the state checks
            // below run.
            context.startService(new Intent(context, SnapProxyService.class).putExtra("network", ActAPI.CONNECTIVITY_CHANGE));
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    Log.e(TAG, "Active Network info:" + activeNetwork);
                    // Connected VPN with no live network: the tunnel is stopped rather than left
                    // up.
                    if (!activeNetwork.isConnected()) {
                        if (ActAPI.isVpnConnected()) {
                            ActAPI.stopVPN();
                        }
                    } else {
                        //when sponsored users connect look for the periodic disconnect timeout
                        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                            disconnectVpnIfRequired(context);
                        } else if (MainActivity.getInstance().shouldBeConnected() && !ActAPI.isVpnConnected()) {
                            MainActivity.getInstance().startVPN();
                        }
                    }
                } else {
                    Log.e(TAG, "No active network connectivity exist.");
                    if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                        disconnectVpnIfRequired(context);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to find network state:" + e.getMessage());
            }
        }

        return;
    }

    /**
     * Compares now, in seconds, with the stored last ad-view time, so both that time and the
     * timeout are treated as seconds. With a last view at 1000, a timeout of 600 and now at 1700,
     * the gap of 700 exceeds 600 and the VPN is stopped; at 1600 the gap is 600, which is not
     * greater, so nothing happens. A stored value of 0 for either one disables the check.
     */
    private void disconnectVpnIfRequired(Context context) {
        try {
            long lastAdViewTS = adManagerSharedPref.getLong("ts_last_ad_view", 0);
            int fallbackDisconnectTimout = AppConfig.getInt("vpn_periodic_timeout_interval", 0);

            long now = System.currentTimeMillis() / 1000;

            if (lastAdViewTS > 0 && fallbackDisconnectTimout > 0) {
                //we have a potential disconnect requirement
                if ((now - lastAdViewTS) > fallbackDisconnectTimout) {
                    //over the limit, time to disconnect user!
                    Log.i(TAG, "Periodic time out reached, taking action.");
                    MainActivity.getInstance().stopVPN();

                    showNotification(context, "FreeVPN", context.getString(R.string.fallback_disconnect_msg));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error @ disconnectVpnIfRequired: " + e.toString());
        }
    }

    /**
     * Skips the notification only when the last notified text matches msg, ignoring case, and it
     * was shown less than the interval ago. A different text is always shown. After posting, it
     * records the time in milliseconds and the text for the next comparison.
     */
    private void showNotification(Context context,
                                  String title, String msg) {

        //if the same message was notified recently, bail out.
        String currMsg = null;

        currMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);
        if (currMsg != null && currMsg.equalsIgnoreCase(msg)) {
            //same message text, check the timeout
            long lastNotifiedTime = adManagerSharedPref.getLong("last_local_notif_timestamp", 0);
            long notifInterval = AppConfig.getLong("local_notif_interval", 0);
            if (notifInterval == 0) {
                notifInterval = DEFAULT_NOTIFICATION_INTERVAL;
            }
            if (lastNotifiedTime > 0 && (System.currentTimeMillis() - lastNotifiedTime) < notifInterval) {
                Log.d(TAG, "Notification is not due yet, will not notify.");
                return;
            }
        }

        Intent i = new Intent(context, MainActivity.class);
        PendingIntent pIntent =
                PendingIntent.getActivity(context, 0, i, 0);


        Notification.Builder notificationBuilder =
                new Notification.Builder(context)
                        .setSmallIcon(R.drawable.snapvpnlogo_round)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(pIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true);

        // BigTextStyle and build() are only available from API 16; older devices use
        // getNotification() below.
        if (Build.VERSION.SDK_INT >= 16) {
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id makes each new notification replace the previous one from this receiver
        // instead of stacking.
        int notificationId = 123456;
        if (Build.VERSION.SDK_INT >= 16) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            notificationManager.notify(notificationId, notificationBuilder.getNotification());
        }
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, msg).apply();
    }
}
