/*
 * Connects the MoPub SDK to the Tapdaq adapter model. initialise starts MoPub on the UI thread and
 * marks the adapter ready from MoPub's callback. The load methods create MoPub banners,
 * interstitials or rewarded videos, and the show methods display what was loaded. Ad unit ids are
 * read as credential strings whose keys are built from form factor, orientation and banner size.
 * Three inner listeners turn MoPub callbacks into TapdaqAdEventHandler events. Loading must come
 * before showing: load callbacks record a shared id under a type-and-placement key that the show
 * methods read back, and interstitial loads also cache the loaded object in the inherited mAds
 * map.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubBrowser;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.Locale;
import java.util.Set;

public class TMMoPubAdapter extends TMAdapter
{
    @Override
    public void initialise(final Activity activity)
    {
        // super.initialise runs even for a null activity; in that case the MoPub start is skipped
        // and no state is set here.
        super.initialise(activity);
        if (activity != null)
        {
            try
            {
                // runOnUiThread runs the runnable at once when called on the UI thread, so only
                // then can an exception from initializeSdk reach the catch below; otherwise the
                // catch covers only the posting.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MoPub.initializeSdk
                                (
                                     activity,
                                     new SdkConfiguration.Builder(getBannerId(activity, TMBannerAdSizes.STANDARD)).build(),
                                     new SdkInitializationListener()
                                     {
                                         @Override
                                         public void onInitializationFinished()
                                         {
                                             // READY is set only when MoPub reports completion,
                                             // not when initialise returns, so the adapter is not
                                             // ready in between.
                                             setState(activity, ADAPTER_STATUS.READY);
                                         }
                                     }
                                );
                    }
                });
            }
            catch (Exception e)
            {
                TLog.error(e);
                setState(activity, ADAPTER_STATUS.FAILED);
            }
        }
    }

    /**
     * Maps the size to a key suffix by comparing names, then reads the credential
     * "banner_id_<phone|tablet>_<size>". For example, a medium rectangle on a phone reads
     * "banner_id_phone_medium". A size matching none of the four leaves the suffix empty, so the
     * key becomes "banner_id_tablet_".
     */
    private String getBannerId(Context context, TMAdSize adSize)
    {
        String size = "";
        if (adSize.name.equals(TMBannerAdSizes.STANDARD.name))
        {
            size = "standard";
        }
        else if (adSize.name.equals(TMBannerAdSizes.MEDIUM_RECT.name))
        {
            size = "medium";
        }
        else if (adSize.name.equals(TMBannerAdSizes.LEADERBOARD.name))
        {
            size = "leaderboard";
        }
        else if (adSize.name.equals(TMBannerAdSizes.SKYSCRAPER.name))
        {
            size = "skyscraper";
        }

        return getCredentialsString(String.format(Locale.ENGLISH, "banner_id_%s_%s",
                                                  TDDeviceInfo.isTablet(context) ? "tablet" : "phone",
                                                  size));
    }

    @Override
    protected String getInterstitialId(Context context)
    {
        // Orientation is read at call time, so a tablet held in landscape reads
        // "interstitial_id_tablet_landscape". A rotation between calls can change the id.
        return getCredentialsString(String.format(Locale.ENGLISH, "interstitial_id_%s_%s",
                                                  TDDeviceInfo.isTablet(context) ? "tablet" : "phone",
                                                  TDDeviceInfo.isDevicePortrait(context) ? "portrait" : "landscape"));
    }

    @Override
    protected String getVideoId(Context context)
    {
        // Same key scheme as interstitials with a video prefix, for example
        // "video_interstitial_id_phone_portrait".
        return getCredentialsString(String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s",
                                                  TDDeviceInfo.isTablet(context) ? "tablet" : "phone",
                                                  TDDeviceInfo.isDevicePortrait(context) ? "portrait" : "landscape"));
    }

    @Override
    protected String getRewardedVideoId(Context context)
    {
        // Rewarded ids vary only by form factor, so a repeat lookup in isAdReady or
        // showRewardedVideo gives the same unit the load used, whatever the orientation.
        return getCredentialsString(String.format(Locale.ENGLISH, "rewarded_video_id_%s",
                                                  TDDeviceInfo.isTablet(context) ? "tablet" : "phone"));
    }

    @Override
    public boolean isInitialised(Context context)
    {
        // True when at least one banner size, the interstitial id or the rewarded id resolves to
        // non-null; the video id is not checked.
        return getBannerId(context, TMBannerAdSizes.STANDARD) != null ||
                getBannerId(context, TMBannerAdSizes.MEDIUM_RECT) != null ||
                getBannerId(context, TMBannerAdSizes.LEADERBOARD) != null ||
                getBannerId(context, TMBannerAdSizes.SKYSCRAPER) != null ||
                getInterstitialId(context) != null ||
                getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size)
    {
        // Banners need only the browser activity to pass isActivityAvailable, plus an id for the
        // requested size.
        return isActivityAvailable(context, MoPubBrowser.class) &&
                getBannerId(context, size) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context context)
    {
        return isActivityAvailable(context, MoPubActivity.class) &&
                isActivityAvailable(context, MoPubBrowser.class) &&
                getInterstitialId(context) != null;
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return isActivityAvailable(context, MoPubActivity.class) &&
                isActivityAvailable(context, MoPubBrowser.class) &&
                getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        // Rewarded video needs five activity classes to pass, plus an id; if any is missing,
        // loadRewardedVideo reports a load failure instead.
        return isActivityAvailable(context, MoPubActivity.class) &&
                isActivityAvailable(context, MoPubBrowser.class) &&
                isActivityAvailable(context, MraidActivity.class) &&
                isActivityAvailable(context, MraidVideoPlayerActivity.class) &&
                isActivityAvailable(context, RewardedMraidActivity.class) &&
                getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(final Activity activity, final int type, final String placementTag)
    {
        MoPubInterstitial ad;
        switch (type)
        {
            // 1 = interstitial, 2 = video, 3 = rewarded video
            case 1:
            case 2:
                // Interstitial and video both use MoPubInterstitial. Readiness depends on the
                // object found for this type and placement tag, so it stays false until
                // onInterstitialLoaded caches it.
                ad = getAd(MoPubInterstitial.class, type, placementTag);
                return ad != null && ad.isReady();
            case 3:
                // Rewarded ads are not cached in mAds. MoPub is asked directly by ad unit id, so
                // the placement tag plays no part for type 3.
                return MoPubRewardedVideos.hasRewardedVideo(getRewardedVideoId(activity));
            default:
                return false;
        }

    }

    @Override
    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TDAdRequest request)
    {
        // The TapdaqAd is built before the id check so the missing-id path below can report its
        // failure against it.
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        String id = getBannerId(activity, adSize);
        if (id != null)
        {
            MoPubView moPubView = new MoPubView(activity);
            moPubView.setAdUnitId(id);
            moPubView.loadAd();
            moPubView.setBannerAdListener(new BannerListener(activity, tpqAd));
            // The view is returned while loading is still in progress; BannerListener later
            // delivers the load result.
            return moPubView;
        }
        else
        {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");
            // With no id, the failure goes through the event handler and the caller gets null
            // instead of a view.
            new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, tpqAd, request, error);
        }

        return null;
    }

    @Override
    public void destroyBanner(View banner)
    {
        // super runs first; destroy is called only on MoPub views, and other views are left to
        // super alone.
        super.destroyBanner(banner);
        if (banner instanceof MoPubView)
        {
            ((MoPubView) banner).destroy();
        }
    }

    @Override
    public void loadInterstitial(Activity activity, TDAdRequest request)
    {
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        if (canDisplayInterstitial(activity))
        {
            // This listener is used only for the load result; on success it stores the
            // interstitial in mAds under the type 1 key.
            MoPubInterstitial moPubInterstitial = new MoPubInterstitial(activity, getInterstitialId(activity));
            moPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, tpqAd));
            moPubInterstitial.load();
        }
        else
        {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, tpqAd, request, error);
        }
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest request)
    {
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        if (canDisplayVideo(activity))
        {
            // Same path as interstitials but with the video id, so a successful load is cached
            // under the type 2 key.
            MoPubInterstitial moPubInterstitial = new MoPubInterstitial(activity, getVideoId(activity));
            moPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, tpqAd));
            moPubInterstitial.load();
        }
        else
        {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, tpqAd, request, error);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest request)
    {
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        if(canDisplayRewardedVideo(activity))
        {
            // The rewarded listener is set through a static MoPub call, so it replaces any
            // listener set by an earlier load or show.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, tpqAd));
            // An empty anonymous MediationSettings passes no extra settings with the request.
            MediationSettings rewardedSettings = new MediationSettings() {};
            MoPubRewardedVideos.loadRewardedVideo(getRewardedVideoId(activity), rewardedSettings);
        }
        else
        {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, tpqAd, request, error);
        }
    }

    @Override
    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener)
    {
        int type = 1;
        // The request is rebuilt from the shared id that onInterstitialLoaded stored under this
        // type and placement, so show events link back to the loaded request.
        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(type, placementTag)), type, placementTag, listener);
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        // If no cached interstitial is ready, the call returns without showing anything or
        // reporting an event.
        if (isAdReady(activity, tpqAd.getType(), tpqAd.getPlacementTag()))
        {
            MoPubInterstitial moPubInterstitial = getAd(MoPubInterstitial.class, tpqAd.getType(), tpqAd.getPlacementTag());
            // A new listener replaces the load listener, which dropped its activity after the load
            // result; display, click and dismiss callbacks need a live activity.
            moPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, tpqAd));
            moPubInterstitial.show();
        }
    }

    @Override
    public void showVideo(Activity activity, String placementTag, TMAdListenerBase listener)
    {
        int type = 2;
        // Type 2 selects the video entry that loadVideo's listener cached, and the request reuses
        // its stored shared id.
        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(type, placementTag)), type, placementTag, listener);
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        if (isAdReady(activity, tpqAd.getType(), tpqAd.getPlacementTag()))
        {
            MoPubInterstitial moPubInterstitial = getAd(MoPubInterstitial.class, tpqAd.getType(), tpqAd.getPlacementTag());
            moPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, tpqAd));
            moPubInterstitial.show();
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, String placementTag, String userData, TMAdListenerBase listener)
    {
        // super gets the call, including userData, before the availability check, so it runs even
        // when no video is shown.
        super.showRewardedVideo(activity, placementTag, userData, listener);
        int type = 3;
        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(type, placementTag)), type, placementTag, listener);
        TapdaqAd tpqAd = new TapdaqAd(request, getName(), this.getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        // Uses the same MoPub availability check as isAdReady's type 3 case; nothing happens when
        // no video is loaded.
        if (MoPubRewardedVideos.hasRewardedVideo(getRewardedVideoId(activity)))
        {
            // A fresh listener carries the current activity, because the load listener cleared its
            // own once loading succeeded.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, tpqAd));
            MoPubRewardedVideos.showRewardedVideo(getRewardedVideoId(activity));
        }
    }

    @Override
    public String getAdapterVersion()
    {
        return "6.1.1";
    }

    @Override
    public int getID()
    {
        return 12;
    }

    /**
     * Forwards MoPub banner callbacks for one TapdaqAd. Load results and clicks become Tapdaq
     * events; expand and collapse are only logged.
     */
    private class BannerListener implements MoPubView.BannerAdListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        BannerListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView)
        {
            TLog.debug("onBannerLoaded");
            new TapdaqAdEventHandler(moPubView.getContext()).OnDidLoad(mAdvert);
            // The activity is dropped after the load outcome; banner callbacks, also those of a
            // refresh, use the view's context instead.
            mActivity = null;
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode)
        {
            TLog.debug("onBannerFailed");
            // All three listeners use the same code 17000 for every MoPub failure; the MoPub error
            // name carries the detail.
            TMAdError error = new TMAdError(17000, errorCode.name());
            new TapdaqAdEventHandler(moPubView.getContext()).OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onBannerClicked(MoPubView moPubView)
        {
            TLog.debug("onBannerClicked");
            new TapdaqAdEventHandler(moPubView.getContext()).OnDidClick(mAdvert);
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView)
        {
            TLog.debug("onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView)
        {
            TLog.debug("onBannerCollapsed");
        }
    }

    /**
     * Serves both interstitial and video ads. One instance handles the load result, and a second,
     * created at show time, handles display, click and dismissal.
     */
    private class MoPubListener implements MoPubInterstitial.InterstitialAdListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        MoPubListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial)
        {
            // Records the request's shared id so showInterstitial or showVideo can rebuild a
            // request with the same id later.
            setSharedId(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), mAdvert.getSharedId());
            // The ad is cached before OnDidLoad too, so isAdReady is already true there.
            mAds.put(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), interstitial);

            // The handler is built from the application context before mActivity is cleared on the
            // next line.
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
        {
            // MoPub's error name becomes the message, and the stored request is passed so the
            // failure is tied to the original load.
            TMAdError error = new TMAdError(17000, errorCode.name());
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial)
        {
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidDisplay(mAdvert);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial)
        {
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidClick(mAdvert);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial)
        {
            // Close is reported first, while mActivity is still set. The interstitial is then
            // destroyed and removed, so isAdReady for this type and placement is false until a new
            // load.
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidClose(mActivity, mAdvert);

            interstitial.destroy();
            mAds.remove(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()));
            mActivity = null;
        }
    }

    /**
     * Rewarded loads record only the shared id; MoPub keeps the video itself and is asked for it
     * by ad unit id.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        RewardedVideoListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId)
        {
            // Stores the shared id under the type 3 key, which showRewardedVideo reads back when
            // it rebuilds its request.
            setSharedId(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), mAdvert.getSharedId());

            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
        {
            TMAdError error = new TMAdError(17000, errorCode.name());
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId)
        {
            // Display is reported when playback starts, using the activity given at show time.
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidDisplay(mAdvert);
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
        {

        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId)
        {
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidClick(mAdvert);
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId)
        {
            // Close uses mActivity before clearing it; completion, if it comes after close, would
            // find no activity.
            new TapdaqAdEventHandler(mActivity.getApplicationContext()).OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> rewardedSet, @NonNull MoPubReward reward)
        {
            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(mActivity.getApplicationContext());
            // Completion is reported before reward verification. The Tapdaq reward is built from
            // the placement tag and MoPub's label and amount, and MoPub's success flag is passed
            // on as the verification result.
            handler.OnVideoComplete(mAdvert);
            TMReward tapdaqReward = getReward(mAdvert.getPlacementTag(), reward.getLabel(), reward.getAmount());
            handler.OnRewardVerified(mActivity, mAdvert, tapdaqReward, reward.isSuccessful());
        }
    }
}
