/*
 * Interface through which the ad code reaches the host app: its context and current activity, view
 * setup for ad screens, ad display and result hooks, and typed preference storage. It also covers
 * store and purchase flows, config updates, and the ad unit IDs and keys for each ad network.
 * AdViewManager and DefaultAdActivity call it instead of app classes, so each app supplies its own
 * implementation.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;

public interface IAppHelper
{
    Context getAppContext();

    /**
     * AdViewManager uses the result both as the Intent context and to start AdActivity, so it must
     * return a live activity.
     */
    Activity getCurrentActivity();

    String getAppId();

    void hideProgress(Activity activity);

    void setDefaultAdView(Activity activity);

    void setAdView(Activity activity);

    // Show the specified type of ad
    void showAd(AdNetworkManager.AdType adType, boolean showDefaultAd);

    // Process the result of the ad (e.g. record a reward if it was successfully watched)
    void processAdResult(AdNetworkManager.AdType adType, boolean wasWatched);

    // Handle the reward being recorded (e.g. inform the user that they received a reward)
    void rewardRecorded();

    String getDefaultAdAppStoreURI();

    void showToast(String message);

    void showAlert(String message);

    /**
     * The overload is picked by the default's type; AdViewManager passes 0L, so its timestamps go
     * through the long versions.
     */
    String getAppPreference(String key, String defaultVal);
    boolean getAppPreference(String key, boolean defaultVal);
    int getAppPreference(String key, int defaultVal);
    long getAppPreference(String key, long defaultVal);

    /**
     * A key should be saved and read with the same value type as its getter.
     */
    void saveAppPreference(String key, String val);
    void saveAppPreference(String key, boolean val);
    void saveAppPreference(String key, int val);
    void saveAppPreference(String key, long val);

    void showOptionToBuy(Activity activity);

    void handleConfigUpdate(String data);

    Class<?> getMainActivityClass();

    void handlePurchase();

    /**
     * The ad unit IDs and keys for each network are returned as plain strings.
     */
    String getResource_admob_interstitial_ad_unit_id();
    String getResource_hyprmx_rewarded_ad_unit_id();
    String getResource_mopub_interstitial_ad_unit_id();
    String getResource_hyprmx_interstitial_ad_unit_id();
    String getResource_mopub_rewarded_ad_unit_id();
    String getResource_admob_rewarded_ad_unit_id();
    String getResource_adincube_interstitial_ad_unit_id();
    String getResource_fb_interstitial_ad_unit_id();
    String getResource_tapdaq_client_key();
    String getResource_tapdaq_application_id();
    String getResource_tapdaq_interstitial_video_ad_unit_id();
    String getResource_tapdaq_interstitial_static_ad_unit_id();
    String get_Resource_tapdaq_rewarded_ad_unit_id();
}
