/*
 * Enforces two limits while a sponsored VPN session is connected, and posts local notifications
 * about them. onHandleIntent reads the app name, messages and icon from the intent, then runs the
 * session-time check followed by the data-usage check. Each check returns early when the
 * rewarded-ads setting is on and rewarded minutes remain. Hitting a hard limit notifies, records
 * that the VPN should stay disconnected and stops it, while the soft data limit only notifies.
 * showNotification throttles repeats of the same message using values kept in the lazily opened
 * preferences field.
 */
package com.weltadex.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;

public class UsageCheckService extends IntentService {
    private static final String TAG = "UsageCheckService";
    /**
     * Fallback throttle window in milliseconds for repeating the same notification, used when the
     * local_notif_interval setting is 0 (3,600,000 ms).
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000; //1 hr
    /**
     * Fallback soft data limit used when soft_limit is 0: 50 * 1000 * 1024 = 51,200,000 bytes.
     */
    private static final int DEFAULT_SOFT_LIMIT_BYTES = 50 * 1000 * 1024;
    /**
     * Fallback hard data limit used when hard_limit is 0: 200 * 1000 * 1024 = 204,800,000 bytes.
     */
    private static final int DEFAULT_HARD_LIMIT_BYTES = 200 * 1000 * 1024;
    private static final String APP_SETTINGS = "aov_settings";
    /**
     * Preference key holding the text of the last posted notification; showNotification compares
     * the next message against it to decide whether the throttle applies.
     */
    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";

    /**
     * Set on the first handled intent and reused afterwards; checkUsageFromInterface and
     * showNotification read it without a null check, so they rely on onHandleIntent having set it
     * first.
     */
    private SharedPreferences adManagerSharedPref = null;

    public UsageCheckService() {
        super("UsageCheckService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.i(TAG, "Service running");

        if(null == adManagerSharedPref) {
            adManagerSharedPref = getApplicationContext().getSharedPreferences("aov_settings", MODE_PRIVATE);
        }

        String appName = workIntent.getStringExtra("appName");
        String hardLimitMsg = workIntent.getStringExtra("hardLimitMsg");
        String softLimitMsg = workIntent.getStringExtra("softLimitMsg");
        // Missing extras give null strings and icon id 0, which are passed on unchanged.
        int iconResId = workIntent.getIntExtra("appIconResId", 0);
        // The time check receives a fixed disconnect message instead of the hardLimitMsg extra, so
        // its notification text differs from the data check's and is throttled separately by
        // showNotification.
        checkAdFreeVPNTimeConsumed(appName,
                "VPN Time Consumed. Disconnecting.", iconResId);

        checkUsageFromInterface(appName, hardLimitMsg, softLimitMsg, iconResId);

    }

    private
    void checkAdFreeVPNTimeConsumed(String appName, String hardLimitMsg, int appIconResId) {
        Log.i(TAG, "checkAdFreeVPNTimeConsumed called");
        // Both checks act only when the session is sponsored and the VPN is up; otherwise nothing
        // is read or written.
        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            try {

                IAppHelper appHelper = null;

                int rewardedAdsEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
                int rewardedMinutes = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
                // The limit is skipped only when both conditions hold: rewarded ads are enabled
                // (nonzero) and at least one rewarded minute remains.
                if (0 != rewardedAdsEnabled && rewardedMinutes > 0) {
                    // rewarded minutes are available, we won't check for the time limit
                } else {
                    appHelper = AdNetworkManager.getAppHelper();
                    long vpnConnectTime = 0;

                    // The connect start time comes from the app helper when one exists, otherwise
                    // from the settings file; it is compared below with a clock in seconds, so it
                    // is expected in seconds.
                    if (null != appHelper) {
                        vpnConnectTime = appHelper.getAppPreference("vpn_connect_start_time", 0L);
                    } else {
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
                        vpnConnectTime = sharedPreferences.getLong("vpn_connect_start_time", 0);
                    }

                    long curTimeInSeconds = System.currentTimeMillis() / 1000;

                    // A value of 0 turns the time limit off entirely, unlike the data limits,
                    // which fall back to defaults.
                    final long MIN_VPN_SESSION_TIME_SECONDS = AppConfig.getLong("vpn_min_session_seconds", 0);

                    if (0 != MIN_VPN_SESSION_TIME_SECONDS) {
                        // Example: start 1,000, now 1,700, limit 600 gives 700 > 600, so the
                        // session ends. If no start time was stored, the default 0 makes the
                        // elapsed value the whole clock reading, which exceeds any nonzero limit.
                        if ((curTimeInSeconds - vpnConnectTime) > MIN_VPN_SESSION_TIME_SECONDS) {
                            Log.d(TAG, "VPN Timeout Reached, taking action.");

                            showNotification(appName, hardLimitMsg, appIconResId);

                    /* Disconnect the VPN */
                            Log.d(TAG, "Disconnecting...");

                            // Clearing vpnShouldBeConnected before stopVPN records that the
                            // disconnect is wanted; the flag goes to the same place the start time
                            // was read from.
                            if (null != appHelper) {
                                appHelper.saveAppPreference("vpnShouldBeConnected", false);
                            } else {
                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
                                sharedPreferences.edit().putBoolean("vpnShouldBeConnected", false).apply();
                            }

                            ActAPI.stopVPN();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to check usage from interface: " + e.toString());
            }
        }
    }

    private
    void checkUsageFromInterface(String appName, String hardLimitMsg, String softLimitMsg, int appIconResId) {
        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            try {

                int rewardedAdsEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
                int rewardedMinutes = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
                if(0!=rewardedAdsEnabled && rewardedMinutes>0) {
                    // rewarded minutes are available, we won't check for the hard limit
                }
                else {

                    long adViewedUsage = adManagerSharedPref.getLong("last_ad_view_bytes", 0L);
                    long curUsage = AdViewManager.getUsageBytes();
                    // Usage is measured from the byte counter saved when an ad was last viewed. A
                    // counter at or below that checkpoint means it restarted, so the checkpoint is
                    // moved to the current value and no limit is judged this round.
                    if (curUsage <= adViewedUsage) {
                        //possibly the service stopped, all the stats get reset
                        Log.d(TAG, "Looks like interface stats are reset, curUsage:" + curUsage + ", adViewedUsage:" + adViewedUsage);
                        // reset the last displayed ad usage values, and start-over again
                        AdViewManager.resetLastAdViewBytes(getApplicationContext(), curUsage);
                        return;
                    }
                    // Example: checkpoint 10,000,000 and counter 70,000,000 give 60,000,000 bytes;
                    // with default limits that is below 204,800,000, so no disconnect, but at
                    // least 51,200,000, so the soft message is sent.
                    long currentBytes = curUsage - adViewedUsage;

                    Log.d(TAG, curUsage + "," + adViewedUsage + "," + currentBytes);

                    final long MIN_HARD_LIMIT_BYTES = AppConfig.getLong("hard_limit", 0);
                    final long HARD_LIMIT_BYTES = 0 == MIN_HARD_LIMIT_BYTES ? DEFAULT_HARD_LIMIT_BYTES : MIN_HARD_LIMIT_BYTES;

                    // The hard limit is tested first and returns, so usage over both limits gets
                    // only the hard-limit notification.
                    if (currentBytes >= HARD_LIMIT_BYTES) {
                        Log.d(TAG, "Hard Limit Reached, taking action.");

                        showNotification(appName, hardLimitMsg, appIconResId);

                /* Disconnect the VPN */
                        Log.d(TAG, "Disconnecting...");

                        // Unlike the time check, there is no fallback to the "aov_settings"
                        // preferences when no app helper exists; only the VPN is stopped.
                        IAppHelper appHelper = AdNetworkManager.getAppHelper();
                        if (null != appHelper) {
                            appHelper.saveAppPreference("vpnShouldBeConnected", false);
                        }
                        ActAPI.stopVPN();
                        return;
                    }

                    final long MIN_SOFT_LIMIT_BYTES = AppConfig.getLong("soft_limit", 0);
                    // As with the hard limit, a configured 0 selects the built-in default rather
                    // than turning the check off.
                    final long SOFT_LIMIT_BYTES = 0 == MIN_SOFT_LIMIT_BYTES ? DEFAULT_SOFT_LIMIT_BYTES : MIN_SOFT_LIMIT_BYTES;

                    if (currentBytes >= SOFT_LIMIT_BYTES) {
                        Log.d(TAG, "Soft Limit Reached, taking action.");
                        showNotification(appName, softLimitMsg, appIconResId);
                    } else {
                        Log.d(TAG, "No limit reached. lastCheckpointBytes:" + adViewedUsage + ", currentBytes:" + curUsage);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to check usage from interface: " + e.toString());
            }
        }
    }

    private void showNotification(String appName, String msg, int appIconResId){
        String msgToNotify = msg;
        // Throttling applies only when the new message equals the last one ignoring case; a
        // different message goes straight to posting.
        String lastNotifiedMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);

        if(null != lastNotifiedMsg) {
            if (lastNotifiedMsg.equalsIgnoreCase(msgToNotify)) {
                long lastNotificationTimestamp = adManagerSharedPref.getLong("last_local_notif_timestamp", 0L);
                final long MIN_LOCAL_NOTIF_INTERVAL = AppConfig.getLong("local_notif_interval", 0);
                final long LOCAL_NOTIF_INTERVAL = 0 == MIN_LOCAL_NOTIF_INTERVAL ? DEFAULT_NOTIFICATION_INTERVAL : MIN_LOCAL_NOTIF_INTERVAL;

                // A stored timestamp of 0 never suppresses. Example: with the default 3,600,000 ms
                // window, a repeat 20 minutes (1,200,000 ms) after the last one is dropped.
                if (lastNotificationTimestamp > 0 && (System.currentTimeMillis() - lastNotificationTimestamp) < LOCAL_NOTIF_INTERVAL) {
                    Log.d(TAG, "Notification is not due yet, will not notify.");
                    return;
                }
            }
        }

        try {
            // Every message is posted under the fixed id 123456.
            NotificationHelper.notify(getApplicationContext(),null, msgToNotify, appName,appIconResId, 123456);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to send local notification");
            e.printStackTrace();
            return;
        }

        // Both values are saved only after a successful post; msg and msgToNotify hold the same
        // text.
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, msg).apply();

    }

}
