/*
 * Implements the ad library's IAppHelper callbacks for this app. It hands out the application
 * context, the activity in front, string resources and a preference store, and it passes ad
 * display and ad results to the AdViewManager singleton. The constructor registers an activity
 * lifecycle listener on the Application, so currentActivity follows whichever activity resumed
 * last, and showAlert builds its dialog on that activity. Preferences use the same "aov_settings"
 * file as MainActivity, so keys written here and there share one namespace. Both the purchase
 * prompt and handlePurchase lead to PurchasesActivity.
 */
package com.alrolin.snapvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;

/**
 * The app's side of the ads: its screens, preferences and resources. Preferences share the store
 * of MainActivity's intended VPN state.
 */
public class AppHelper implements IAppHelper {
    private static final String TAG = "AppHelper";
    /**
     * Same file name as MainActivity's APP_SETTINGS, so both classes read and write one
     * preferences store; mode 0 passed with it is Context.MODE_PRIVATE.
     */
    private static final String APP_SETTINGS = "aov_settings";

    /**
     * Held instead of the activity, so toasts, resource lookups and started activities don't
     * depend on any one screen staying alive.
     */
    private final Context appContext;
    private final SharedPreferences settings;
    /**
     * Starts as the constructing activity and is replaced only in onActivityResumed; it isn't
     * reset when an activity pauses or is destroyed, so it holds the last resumed one.
     */
    private Activity currentActivity;

    public AppHelper(Activity activity) {
        appContext = activity.getApplicationContext();
        settings = appContext.getSharedPreferences(APP_SETTINGS, 0);
        currentActivity = activity;
        // Registered on the Application, so the listener sees every activity of the app, not only
        // the one passed to the constructor.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume updates the tracked activity; every other callback in this listener
                // is empty.
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public String getAppId() {
        return appContext.getPackageName();
    }

    @Override
    public void hideProgress(Activity activity) {
        // The view is looked up in the given activity, which may have no adProgress view; a null
        // result means there is nothing to hide.
        View progress = activity.findViewById(R.id.adProgress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDefaultAdView(Activity activity) {
        // Replaces the activity's whole content view with the fallback ad layout; setAdView below
        // does the same with the regular ad layout.
        activity.setContentView(R.layout.activity_default_ad);
    }

    @Override
    public void setAdView(Activity activity) {
        activity.setContentView(R.layout.activity_ad);
    }

    @Override
    public void showAd(AdNetworkManager.AdType adType, boolean showDefaultAd) {
        // Requires AdViewManager to have been initialised, which MainActivity.onCreate does with
        // an AppHelper; processAdResult below has the same precondition.
        AdViewManager.getInstance().showAd(adType, showDefaultAd);
    }

    @Override
    public void processAdResult(AdNetworkManager.AdType adType, boolean wasWatched) {
        AdViewManager.getInstance().processAdResult(adType, wasWatched);
    }

    @Override
    public void rewardRecorded() {
        Log.i(TAG, "Reward recorded");
        showToast("Thanks for watching: ad-free time added");
    }

    @Override
    public String getDefaultAdAppStoreURI() {
        return appContext.getString(R.string.default_ad_store_uri);
    }

    @Override
    public void showToast(String message) {
        // Uses the application context, so a toast can be shown even when no activity is in front.
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAlert(String message) {
        // The dialog is built on the last resumed activity, so that activity must still be
        // showing; OK with a null listener only dismisses the dialog.
        new AlertDialog.Builder(currentActivity).setMessage(message).setPositiveButton("OK", null).show();
    }

    @Override
    public String getAppPreference(String key, String defaultVal) {
        return settings.getString(key, defaultVal);
    }

    @Override
    public boolean getAppPreference(String key, boolean defaultVal) {
        return settings.getBoolean(key, defaultVal);
    }

    @Override
    public int getAppPreference(String key, int defaultVal) {
        return settings.getInt(key, defaultVal);
    }

    @Override
    public long getAppPreference(String key, long defaultVal) {
        return settings.getLong(key, defaultVal);
    }

    @Override
    public void saveAppPreference(String key, String val) {
        // apply() writes to disk asynchronously, but the new value is visible to the next get at
        // once; the other saveAppPreference overloads behave the same.
        settings.edit().putString(key, val).apply();
    }

    @Override
    public void saveAppPreference(String key, boolean val) {
        settings.edit().putBoolean(key, val).apply();
    }

    @Override
    public void saveAppPreference(String key, int val) {
        settings.edit().putInt(key, val).apply();
    }

    @Override
    public void saveAppPreference(String key, long val) {
        settings.edit().putLong(key, val).apply();
    }

    @Override
    public void showOptionToBuy(Activity activity) {
        // Dialog on the given activity: "View plans" goes through handlePurchase, while "Not now"
        // has no listener and only dismisses.
        new AlertDialog.Builder(activity)
                .setMessage("Go ad-free with a Snap VPN plan?")
                .setPositiveButton("View plans", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlePurchase();
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    @Override
    public void handleConfigUpdate(String data) {
        // Only logs the new config; AppConfig has already parsed and stored it before calling
        // here.
        Log.i(TAG, "App config updated: " + data);
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void handlePurchase() {
        Intent intent = new Intent(appContext, PurchasesActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @Override
    public String getResource_admob_interstitial_ad_unit_id() {
        // Each resource getter from here on reads one string resource through the application
        // context on every call.
        return appContext.getString(R.string.admob_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_hyprmx_rewarded_ad_unit_id() {
        return appContext.getString(R.string.hyprmx_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_mopub_interstitial_ad_unit_id() {
        return appContext.getString(R.string.mopub_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_hyprmx_interstitial_ad_unit_id() {
        return appContext.getString(R.string.hyprmx_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_mopub_rewarded_ad_unit_id() {
        return appContext.getString(R.string.mopub_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_admob_rewarded_ad_unit_id() {
        return appContext.getString(R.string.admob_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_adincube_interstitial_ad_unit_id() {
        return appContext.getString(R.string.adincube_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_fb_interstitial_ad_unit_id() {
        return appContext.getString(R.string.fb_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_tapdaq_client_key() {
        return appContext.getString(R.string.tapdaq_client_key);
    }

    @Override
    public String getResource_tapdaq_application_id() {
        return appContext.getString(R.string.tapdaq_application_id);
    }

    @Override
    public String getResource_tapdaq_interstitial_video_ad_unit_id() {
        return appContext.getString(R.string.tapdaq_interstitial_video_ad_unit_id);
    }

    @Override
    public String getResource_tapdaq_interstitial_static_ad_unit_id() {
        return appContext.getString(R.string.tapdaq_interstitial_static_ad_unit_id);
    }

    @Override
    public String get_Resource_tapdaq_rewarded_ad_unit_id() {
        return appContext.getString(R.string.tapdaq_rewarded_ad_unit_id);
    }
}
