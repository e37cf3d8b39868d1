/*
 * Decides when full-screen ads are shown, launches them, and records when the last one was viewed.
 * init creates the single instance once, gets or initializes the AdNetworkManager, and queues an
 * interstitial preload 500 ms later. showAdsIfRequired checks sponsorship, rewarded mode and a
 * 120-second interval, stores the callback and ad count in static fields, and starts AdActivity.
 * processAdResult handles each finished ad: it chains further interstitials while the count stays
 * positive and one is ready, otherwise it prefetches and runs the stored callback once. The last
 * view time is cached in memory and saved through IAppHelper preferences, together with the app's
 * received-byte count.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.weltadex.common.AppConfig;
import com.weltadex.common.GAManager;
import com.weltadex.dash.actclient.ActAPI;

public class AdViewManager
{
    private static final String TAG="AdViewManager";

    // Preference storage strings
    public static final String TS_LAST_AD_VIEW="ts_last_ad_view";
    /**
     * Holds the received-byte count at the last ad view, written by setLastAdViewBytes and
     * resetLastAdViewBytes.
     */
    public static final String LAST_AD_VIEW_BYTES="last_ad_view_bytes";

    private static final long AD_SHOW_INTERVAL_SEC=120;      // Number of seconds between displaying interstitials

    /**
     * Set only by init; every instance method dereferences it, so init must run before any other
     * call.
     */
    private static AdNetworkManager adNetworkManager;

    /**
     * Static, so resetLastAdViewBytes can use it without an instance; the private constructor
     * writes it.
     */
    private static IAppHelper appHelper;

    private static AdViewManager staticInstanceAdViewManager=null;

    /**
     * Seconds since the epoch; -1 means the preference has not been read yet, and 0 means no
     * preference was stored.
     */
    private long utcLastAdView = -1;

    // Code for handling fetching of ads on a timer

    private static Runnable _onAdFinishedCallback;                  // The runnable to be run when the displaying of an ad finishes
    private static int _numInterstitialsToShow;                     // The number of interstitials to show before firing the callback.

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that calls init,
     * and that thread must have one.
     */
    private Handler adPreloadHandler = new Handler();

    private Runnable adPreloadRunnable = new Runnable()
    {
        public void run()
        {
            adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);          // Preload an interstitial
        }
    };


    /**
     * Only init calls this, which keeps at most one instance.
     */
    private AdViewManager(IAppHelper appHelper)
    {
        this.appHelper = appHelper;
    }

    // Initialise the static instances
    public static void init(IAppHelper appHelper)
    {
        // Repeated calls do nothing; a null helper creates no instance, so getInstance stays null.
        if(staticInstanceAdViewManager==null && appHelper !=null) {
            staticInstanceAdViewManager = new AdViewManager(appHelper);
            // Reuses an existing AdNetworkManager, or else initializes one with the same helper so
            // both share it.
            adNetworkManager=AdNetworkManager.getInstance();
            if(adNetworkManager==null) {
                AdNetworkManager.init(appHelper);
                adNetworkManager=AdNetworkManager.getInstance();
            }
            staticInstanceAdViewManager.initAds();
        }
    }

    public static AdViewManager getInstance() {
        return staticInstanceAdViewManager;
    }

    public void onPauseCB(Context context)
    {
        adNetworkManager.onPauseCB(context);
    }

    public void onResumeCB(Context context)
    {
        adNetworkManager.onResumeCB(context);
    }

    public void setAdViewedNow() {
        setUTCLastAdView(System.currentTimeMillis()/1000);
        setLastAdViewBytes();
    }

    public long getUTCLastAdView()
    {
        // Reads the preference only on the first call; later calls use the cached field.
        if (utcLastAdView<0) utcLastAdView = appHelper.getAppPreference(TS_LAST_AD_VIEW, 0L);
        //it will be 0 if preference is not set
        if (utcLastAdView == 0) {
            // On first run the absent timestamp is seeded with now, so the first ad waits a full
            // interval. For example, nothing stored gives 0, then now is stored and returned, and
            // isAdDue sees about 0 seconds elapsed and returns false.
            setAdViewedNow();
        }
        return utcLastAdView;
    }

    private void setUTCLastAdView(long utcLastAdView) {
        this.utcLastAdView = utcLastAdView;
        appHelper.saveAppPreference(TS_LAST_AD_VIEW,utcLastAdView);
    }

    private void setLastAdViewBytes() {
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES,AdViewManager.getUsageBytes());
    }

    public static long getUsageBytes()
    {
        // Counts bytes received by this app's UID, as reported by TrafficStats.
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    public static void resetLastAdViewBytes(Context context,long value)
    {
        // Writes the given value directly as the new byte baseline.
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES,value);
    }

    /**
     * Are we due an ad?
     */
    private boolean isAdDue()
    {
        // Checked before debug mode, so debug mode never forces ads during a reward period.
        if (isInRewardedMode()) return false;       // Don't show ads if we're in rewarded mode.

        if (AppConfig.isInDebugAdMode()) {
            return true;
        }

        long utcLastAdView = getUTCLastAdView();
        boolean isAdDue = false;
        long now=System.currentTimeMillis()/1000;
        long secondsSinceLastAd = now - utcLastAdView;
        // The comparison is strict: with a last view at 1000, now 1120 gives 120 and no ad, while
        // now 1121 gives 121 and an ad is due.
        if (utcLastAdView> 0 && secondsSinceLastAd > AD_SHOW_INTERVAL_SEC) {
            isAdDue = true;
        }
        return isAdDue;
    }

    /**
     * Return if we have rewarded video support.
     */
    private boolean isRewardedAdEnabled()
    {
        // Only a config value of exactly 1 turns rewarded ads on; a missing key defaults to 0.
        return AppConfig.getInt("enable_rewarded_ads", 0) == 1 ? true : false;
    }

    /**
     * Are we currently in rewarded video mode?
     */
    public boolean isInRewardedMode()
    {
        int rewardedMinutesRemaining = 0;

        // If the RewardManager lookup or query throws, the remaining minutes stay 0 and the app
        // counts as not in rewarded mode.
        try {
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            rewardedMinutesRemaining = rewardManager.getRewardedMinutesRemaining();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Needs both the config flag and unexpired reward minutes.
        return isRewardedAdEnabled() && rewardedMinutesRemaining > 0 ? true : false;
    }

    /**
     * Show an ad of the specified type
     */
    public void showAd(AdNetworkManager.AdType adType, boolean interstitialShouldReward)
    {
        Intent intent = new Intent(appHelper.getCurrentActivity(), AdActivity.class);
        // The type travels as its ordinal, so reordering AdType constants changes which type the
        // receiver reads back.
        intent.putExtra("adType", adType.ordinal());
        intent.putExtra("shouldReward", interstitialShouldReward);
        appHelper.getCurrentActivity().startActivity(intent);
    }

    public void showAdsIfRequired(int numAdsToShow, Boolean shouldReward, Runnable callback)
    {
        boolean adsDone = false;

        // A count below 1, an unsponsored account or an ad that is not yet due skips all ads and
        // runs the callback at once.
        if (numAdsToShow >= 1 && ActAPI.isSponsored() && isAdDue()) {
            _onAdFinishedCallback = callback;
            _numInterstitialsToShow = numAdsToShow;

            // See if we should show a rewarded video (e.g. there is one ready and we have that option enabled.
            int doShowRewarded = AppConfig.getInt("show_rewarded_for_interstitial", 0);
            // shouldReward is unboxed here, so callers must pass a non-null value.
            if (shouldReward && doShowRewarded == 1 && adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else {
                if (AppConfig.isInDebugAdMode() && doShowRewarded == 1 && shouldReward) {
                    Toast.makeText(appHelper.getAppContext(), "Rewarded ad not ready", Toast.LENGTH_LONG).show();
                }
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
            adsDone = true;
        }

        // With no ad launched the callback runs synchronously; otherwise it waits for
        // processAdResult.
        if (!adsDone && callback != null) {
            callback.run();
            _onAdFinishedCallback = null;
        }
    }

    public void processAdResult(AdNetworkManager.AdType adType, boolean adRewarded)
    {
        // Every finished ad, of either type, restarts the interval and the byte baseline.
        setAdViewedNow();

        if (adType == AdNetworkManager.AdType.INTERSTITIAL) {
            // With a count of 2, the first result leaves 1 and, if one is ready, shows another and
            // returns without the callback; the second leaves 0 and falls through.
            _numInterstitialsToShow--;
            if (adRewarded) {
                recordReward();
            }

            if (_numInterstitialsToShow > 0) {
                // If no interstitial is ready, the remaining count is dropped and the callback
                // runs now.
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                    showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                    return;
                }
            }
        } else if (adType == AdNetworkManager.AdType.REWARDED) {
            if (adRewarded) {
                recordReward();
            }
        }

        // Refills the cache only after the chain ends, so a chained show does not trigger a load.
        preFetchAd();

        // Cleared after running so a later result cannot fire it again.
        if (_onAdFinishedCallback != null) {
            _onAdFinishedCallback.run();
            _onAdFinishedCallback = null;
        }
    }

    /**
     * Show a single ad
     */
    public void showOneAd()
    {
        if (isRewardedAdEnabled()) {        // Show a rewarded video if possible, and prompt user if one isn't ready.
            if (AppConfig.getInt("force_reward_normal_ads", 0) == 1) {
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                    // A count of 1 makes processAdResult end the chain after this ad.
                    _numInterstitialsToShow = 1;        // Show a single interstitial.

                    showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                } else {
                    Toast.makeText(appHelper.getAppContext(), "Rewarded ad not available at this time, please try again later.", Toast.LENGTH_LONG).show();
                }
            } else if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else if (AppConfig.getInt("enable_rewarded_fallback", 0) == 1 && adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                // Fall back to showing an interstitial
                _numInterstitialsToShow = 1;        // Show a single interstitial.

                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            } else {
                Toast.makeText(appHelper.getAppContext(), "Rewarded video not available at this time, please try again later.", Toast.LENGTH_LONG).show();
            }
        } else {        // Show the interstitial if it's available.
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                _numInterstitialsToShow = 1;        // Show a single interstitial.
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            } else {
                Toast.makeText(appHelper.getAppContext(), "Ad not available at this time, please try again later.", Toast.LENGTH_LONG).show();
            }
        }

        // report it
        GAManager.reportEvent("Manual ad request");
    }

    private void initAds()
    {
        Log.e(TAG,"Init ad");
        // The preload runs 500 ms after init, not at once.
        adPreloadHandler.postDelayed(adPreloadRunnable, 500);
    }

    /**
     * Preload ad(s)
     */
    private void preFetchAd()
    {
        Log.d(TAG,"Prefetching ad...");

        adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);        // Always prefetch an interstitial

        // Rewarded videos are loaded only while the config flag is 1.
        if (isRewardedAdEnabled()) {            // Prefetch a rewarded video if enabled.
            adNetworkManager.loadAd(AdNetworkManager.AdType.REWARDED);
        }
    }

    /**
     * Helper method to record a reward.
     */
    public void recordReward()
    {
        try {
            // Any exception is logged and swallowed; if RewardManager throws,
            // appHelper.rewardRecorded is skipped.
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            rewardManager.recordReward();
            appHelper.rewardRecorded();
        } catch (Exception e) {
            Log.e(TAG, "Exception while recording the reward:" + e.getLocalizedMessage());
        }
    }
}
