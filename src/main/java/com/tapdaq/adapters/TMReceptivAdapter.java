/*
 * Connects the mediation SDK's video and rewarded-video requests to the MediabrixAPI singleton.
 * initialise creates the one AdListener and starts the SDK, and it must run first because every
 * load and show method calls setData on that listener. A load stores its advert in the listener
 * and asks the SDK for a zone. The SDK's events then set the readiness flags, save the shared id
 * and pass load, display, click, reward and close events to TapdaqAdEventHandler on the UI thread.
 * A show goes ahead only when its type's flag is set; onAdReady sets the flag and onAdClosed
 * clears it.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

public class TMReceptivAdapter extends TMAdapter
{
    /**
     * Set by onAdReady for a type 3 advert and cleared by onAdClosed; showRewardedVideo reads it
     * through isAdReady.
     */
    private boolean mIsRewardedVideoReady = false;
    /**
     * Works like the rewarded flag but for type 2, and stays at the default false until a video
     * zone reports ready.
     */
    private boolean mIsVideoReady;
    /**
     * Stays null unless initialise gets a context and both ids, so the load and show methods need
     * initialise to have succeeded.
     */
    private AdListener mAdListener;

    @Override
    public void initialise(Activity context)
    {
        super.initialise(context);

        // If the context, base URL or app id is missing, the SDK is not initialised and no
        // listener is created.
        if (context != null && getBaseUrl(context) != null && getAppId(context) != null)
        {
            MediabrixAPI.setDebug(TLog.isDebugEnabled());
            MediabrixAPI.getInstance().onResume(context);
            // A single listener serves every load and show; each call replaces its activity and
            // advert through setData, so only the latest request gets show callbacks, while a
            // load's ready or unavailable event finds its advert by zone.
            mAdListener = new AdListener(context);
            MediabrixAPI.getInstance().initialize(context, getBaseUrl(context), getAppId(context), mAdListener);
        }
    }

    @Override
    public boolean isInitialised(Context context)
    {
        // Checks configuration rather than SDK state: both ids must be present and both SDK
        // activity classes must pass isActivityAvailable, whether or not initialise has run.
        return getAppId(context) != null && getBaseUrl(context) != null
                && isActivityAvailable(context, AdViewActivity.class)
                && isActivityAvailable(context, ClickOutActivity.class);
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(Activity activity, int adType, String placementTag)
    {

        // 2 = video, 3 = rewarded video
        switch (adType)
        {
            case 2:
                return mIsVideoReady;
            case 3:
                return mIsRewardedVideoReady;
        }

        // Any ad type other than 2 or 3 always reports not ready.
        return false;
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest adRequest)
    {
        // The advert is built and given its timeout before the id check, so the failure path below
        // reports against this same advert.
        TapdaqAd tapdaqAd = new TapdaqAd(adRequest, getName(),
                getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (getVideoId(activity) != null)
        {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, tapdaqAd, adRequest.getListener());
            // Only the request is sent here; the result comes later in onAdReady or
            // onAdUnavailable, which find this advert by its type.
            MediabrixAPI.getInstance().load(activity, getVideoId(activity));
        }
        else
        {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");

            TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
            // A missing id is reported at once on the calling thread, while SDK failures are
            // posted to the UI thread.
            eventHandler.OnDidFailToLoad(activity, tapdaqAd, adRequest, error);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest)
    {
        TapdaqAd tapdaqAd = new TapdaqAd(adRequest, getName(),
                getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (getRewardedVideoId(activity) != null)
        {
            MediabrixAPI.getInstance().onResume(activity);
            // setData stores this advert under type 3, so a ready event for the rewarded zone
            // reaches it even if a video load has since replaced mAdvert.
            mAdListener.setData(activity, tapdaqAd, adRequest.getListener());
            MediabrixAPI.getInstance().load(activity, getRewardedVideoId(activity));
        }
        else
        {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");

            TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
            eventHandler.OnDidFailToLoad(activity, tapdaqAd, adRequest, error);
        }
    }

    @Override
    public void showVideo(final Activity activity, String placementTag, TMAdListenerBase listener)
    {
        // The request uses the shared id that onAdReady stored under the same key (type 2 plus
        // this placement tag), so show events carry the loaded advert's id.
        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(2, placementTag)), 2, placementTag, listener);

        TapdaqAd ad = new TapdaqAd(request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        // When no video is ready, nothing is shown and the listener gets no callback at all.
        if (isAdReady(activity, ad.getType(), ad.getPlacementTag()))
        {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, ad, request.getListener());
            MediabrixAPI.getInstance().show(activity, getVideoId(activity));
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, String placementTag, String payload, TMAdListenerBase listener)
    {
        // The payload goes only to the base implementation; nothing below reads it.
        super.showRewardedVideo(activity, placementTag, payload, listener);

        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(3, placementTag)), 3, placementTag, listener);
        TapdaqAd ad = new TapdaqAd(request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        if (isAdReady(activity, ad.getType(), ad.getPlacementTag()))
        {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, ad, request.getListener());
            // Unlike showVideo, this shows the rewarded zone id, which matches the id the rewarded
            // load used.
            MediabrixAPI.getInstance().show(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void onResume(Context context)
    {
        super.onResume(context);
        // The SDK is resumed after the base class, so the SDK tracks the host's lifecycle.
        MediabrixAPI.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context)
    {
        super.onPause(context);
        // Pausing follows the same order as onResume: base class first, then the SDK.
        MediabrixAPI.getInstance().onPause(context);
    }

    @Override
    public String getAdapterVersion()
    {
        return "6.1.1";
    }

    @Override
    public int getID()
    {
        return 11;
    }

    private class AdListener implements IAdEventsListener
    {

        /**
         * The activity of the latest setData; destroy clears it, and events that check it are then
         * dropped until the next setData.
         */
        private Activity mActivity;
        /**
         * The advert of the latest load or show, which display, click, reward and close events
         * report against.
         */
        private TapdaqAd mAdvert;
        // The last advert set per ad type, so a load's events reach it after another load
        private final Map<Integer, TapdaqAd> mAdverts = new HashMap<>();

        AdListener(Activity activity)
        {
            mActivity = activity;
        }

        void setData(Activity activity, TapdaqAd advert, TMAdListenerBase listener)
        {
            mActivity = activity;
            mAdvert = advert;
            mAdvert.setAdListener(listener);
            // A second load of the same type overwrites the first entry, so only the newest advert
            // of each type gets ready and unavailable events.
            mAdverts.put(advert.getType(), advert);
        }

        /**
         * Only the current pair is cleared; mAdverts keeps its entries so later zone lookups still
         * work.
         */
        void destroy()
        {
            mActivity = null;
            mAdvert = null;
        }

        @Override
        public void onStarted(String placementId)
        {
            TLog.debug("onStarted: "+placementId);
            // A start event during the waiting state marks the adapter initiated; either way, the
            // current activity and advert are then cleared.
            if (isWaitingState())
            {
                setState(mActivity, ADAPTER_STATUS.INITIATED);
            }

            destroy();
        }

        @Override
        public void onAdRewardConfirmation(String placementId)
        {
            TLog.debug("onAdRewardConfirmation: "+placementId);

            if (mActivity != null)
            {
                // The reward is looked up by the placement tag of the advert being shown.
                final TMReward reward = getReward(mAdvert.getPlacementTag());
                // Captured, since the close event may run destroy() before the Runnable runs.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        eventHandler.OnRewardVerified(activity, advert, reward, true);
                    }
                });
            }
        }

        @Override
        public void onAdClosed(String placementId)
        {
            TLog.debug("onAdClosed: "+placementId);
            // Clearing the flag for the closed type means another show needs a new load and a new
            // ready event first.
            switch (mAdvert.getType())
            {
                case 2:
                    mIsVideoReady = false;
                    break;
                case 3:
                    mIsRewardedVideoReady = false;
                    break;
            }

            if (mActivity != null)
            {
                // The activity and advert are captured before destroy() runs below, because the
                // posted Runnable executes later on the UI thread, when both are already null.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        eventHandler.OnDidClose(activity, advert);
                    }
                });
            }
            destroy();
        }

        @Override
        public void onAdReady(String placementId)
        {
            TLog.debug("onAdReady: "+placementId);
            // The zone tells which load is ready, since a later load may have replaced mAdvert;
            // this relies on setData having run for that load.
            final TapdaqAd advert = mAdverts.get(placementId.equals(getVideoId(mActivity)) ? 2 : 3);
            // For example, if the ready zone differs from the video id, the lookup uses key 3, the
            // rewarded advert is chosen and the rewarded flag is set.
            switch (advert.getType())
            {
                case 2:
                    mIsVideoReady = true;
                    break;
                case 3:
                    mIsRewardedVideoReady = true;
                    break;
            }

            // This key, made from the advert's type and placement tag, is the one showVideo and
            // showRewardedVideo read back to rebuild their requests.
            setSharedId(getSharedKey(advert.getType(), advert.getPlacementTag()), advert.getSharedId());

            if (mActivity != null)
            {
                // The activity is captured, so a destroy() before this Runnable runs does not
                // leave it with null fields.
                final Activity activity = mActivity;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        // The posted load event uses the advert found by zone, not mAdvert, so it
                        // reports the load that actually finished.
                        eventHandler.OnDidLoad(advert);
                    }
                });
            }
        }

        @Override
        public void onAdUnavailable(String placementId)
        {
            TLog.debug("onAdUnavailable: "+placementId);
            // The error is built even when no activity is set, but it is reported only inside the
            // check below.
            final TMAdError error = new TMAdError(19000, "Failed to load ad");
            if (mActivity != null)
            {
                // Same capture as in onAdClosed: destroy() runs before the Runnable, so the
                // Runnable must not read mActivity or mAdvert.
                final Activity activity = mActivity;
                // Any zone other than the video id counts as rewarded, so the failure goes to the
                // latest type 3 advert.
                final TapdaqAd advert = mAdverts.get(placementId.equals(getVideoId(mActivity)) ? 2 : 3);
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        eventHandler.OnDidFailToLoad(activity, advert, advert.getAdRequest(), error);
                    }
                });
            }
            // destroy clears only the current pair; the map entry for this type stays until the
            // next load of that type.
            destroy();
        }

        @Override
        public void onAdShown(String placementId)
        {
            TLog.debug("onAdShown: "+placementId);
            // Shown and clicked events do not call destroy, so the close event that follows still
            // finds the same activity and advert.
            if (mActivity != null)
            {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        eventHandler.OnDidDisplay(advert);
                    }
                });
            }
        }

        @Override
        public void onAdClicked(String placementId)
        {
            TLog.debug("onAdClicked: "+placementId);
            // A click after destroy, or before any setData, is only logged and not forwarded.
            if (mActivity != null)
            {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler eventHandler = new TapdaqAdEventHandler(activity.getApplicationContext());
                        eventHandler.OnDidClick(advert);
                    }
                });
            }
        }
    }
}
