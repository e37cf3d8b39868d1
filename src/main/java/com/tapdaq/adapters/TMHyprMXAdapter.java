/*
 * Connects the HyprMX SDK to the Tapdaq adapter framework for rewarded video. initialise creates
 * the HyprMX helper on the UI thread, using a user ID that is kept across launches.
 * loadRewardedVideo prepares a HyprMXPresentation with a new TMHyprMXListener and files both under
 * the shared key of type and placement. The listener's callbacks update mAdReady and the shared ID
 * and send Tapdaq load, failure, reward and close events. showRewardedVideo checks that the
 * presentation can show, then starts TMHyprMXActivity, which gets the same presentation and
 * listener through getRewardInterstitial and getRewardListener.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXOfferHolder;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity;
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.OnOffersAvailableBaseListener;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;
import com.hyprmx.android.sdk.videoplayer.HyprMXVideoPlayerActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.storage.StorageBase;
import com.tapdaq.sdk.storage.StorageProvider;

import java.util.HashMap;
import java.util.Map;

public class TMHyprMXAdapter extends TMAdapter
{
    /**
     * Storage key for the user ID handed to HyprMX, so the same ID is reused on later launches.
     */
    private static final String HYPRMX_USER_ID_KEY = "HYPRMX_USER_ID";

    // Ad ready state per shared key
    private Map<String, Boolean> mAdReady = new HashMap<>();

    /**
     * Stays null until the UI-thread runnable in initialise runs, and isInitialised reports false
     * while it is null.
     */
    private HyprMXHelper mHyprMXHelper;

    // Listener per shared key, so each presentation reports to the load that prepared it
    private Map<String, TMHyprMXListener> mHyprMXListeners = new HashMap<>();

    /**
     * Must match the ID TMHyprMXActivity passes to TMService.getAdapter, or the host activity
     * finishes without showing anything.
     */
    public int getID() { return 10; }

    /**
     * Type 3 is the rewarded type that showRewardedVideo also uses, so this looks up the
     * presentation loadRewardedVideo stored in mAds under the same shared key.
     */
    HyprMXPresentation getRewardInterstitial(String placement) {
        return getAd(HyprMXPresentation.class, 3, placement);
    }

    /**
     * The listener of the last rewarded load of that placement, the one its presentation was
     * prepared with.
     */
    TMHyprMXListener getRewardListener(String placement) {
        // HashMap.get returns null when no rewarded load has run for the placement.
        return mHyprMXListeners.get(getSharedKey(3, placement));
    }

    /*============================================================================================*/
    /*========================================   Initialisation  =================================*/
    /*============================================================================================*/

    /*----------------------------------------------------------*/
    /*---------------------- INITIALIZATION --------------------*/
    /*----------------------------------------------------------*/
    public void initialise(final Activity activity)
    {
        super.initialise(activity);

        // Without an activity or keys, the helper is never created, so isInitialised stays false
        // and every load fails with error 1100.
        if (activity != null && mKeys != null) {

            final String distKey = getAppKey(activity);
            final String propKey = getAppId(activity);

            StorageBase storage = StorageProvider.getInstance(activity);

            String userId;
            // Reuses a stored ID if one exists; otherwise a new UUID is generated and saved so
            // later launches pick it up.
            if (storage.contains(HYPRMX_USER_ID_KEY)) {
                userId = storage.getString(HYPRMX_USER_ID_KEY);
            } else {
                userId = TMDevice.getUUID();
            }
            if (!storage.contains(HYPRMX_USER_ID_KEY)) {
                storage.putString(HYPRMX_USER_ID_KEY, userId);
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            final String sUserId = userId;


            // HyprMX debug logging follows the Tapdaq log setting.
            HyprMXLog.enableDebugLogs(TLog.isDebugEnabled());

            // The helper is created, and the state set to INITIATED, only once this runnable runs
            // on the UI thread. A load made before that sees isInitialised as false.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHyprMXHelper = HyprMXHelper.getInstance(activity, distKey, propKey, sUserId, false);
                    setState(activity, ADAPTER_STATUS.INITIATED);
                }
            });
        }
    }

    @Override
    public boolean isInitialised(Context context)
    {
        // Besides the SDK being initialised, every activity launched by HyprMX and by this adapter
        // must pass isActivityAvailable. If any one fails, loading and rewarded display are both
        // refused.
        return mHyprMXHelper != null
                && mHyprMXHelper.isInitialized()
                && isActivityAvailable(context, TMHyprMXActivity.class)
                && isActivityAvailable(context, HyprMXOfferViewerActivity.class)
                && isActivityAvailable(context, HyprMXRequiredInformationActivity.class)
                && isActivityAvailable(context, HyprMXNoOffersActivity.class)
                && isActivityAvailable(context, HyprMXVideoPlayerActivity.class);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        // Display only needs initialisation here; whether an ad is loaded for a placement is
        // answered by isAdReady.
        return isInitialised(context);
    }
    /*============================================================================================*/
    /*========================================   Allow Ad Requests  ==============================*/
    /*============================================================================================*/

    @Override
    public boolean isAdReady(Activity activity, int type, String placement)
    {
        // Only onOffersAvailable stores true. Keys never loaded, or reset after no offers,
        // completion or cancellation, report false.
        if (mAdReady.containsKey(getSharedKey(type, placement)))
        {
            return mAdReady.get(getSharedKey(type, placement));
        } else {
            return false;
        }
    }

    /*============================================================================================*/
    /*========================================   Load Ad Requests  ===============================*/
    /*============================================================================================*/

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {
        // Built before the initialisation check so that the failure event and the listener both
        // refer to this advert, with withTimeout applied for the request.
        final TapdaqAd advert = new TapdaqAd(adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

        if(isInitialised(activity))
        {
            final HyprMXPresentation presentation = new HyprMXPresentation();

            // A new listener per load replaces any earlier one for the key. This keeps the
            // presentation and TMHyprMXActivity reporting to this load's advert.
            TMHyprMXListener listener = new TMHyprMXListener(activity, advert);
            mHyprMXListeners.put(getSharedKey(advert.getType(), advert.getPlacementTag()), listener);
            presentation.prepare(listener);

            // The presentation is stored right after prepare starts, but readiness is only
            // signalled once onOffersAvailable sets mAdReady.
            mAds.put(getSharedKey(advert.getType(), advert.getPlacementTag()), presentation);
        }
        else
        {
            TMAdError adError = new TMAdError(1100, "Ad network SDK not initialised");
            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(activity.getApplicationContext());
            handler.OnDidFailToLoad(activity, advert, adRequest, adError);
        }
    }

    /*============================================================================================*/
    /*================================   Display Ad Requests  ====================================*/
    /*============================================================================================*/

    /*----------------------------------------------------------*/
    /*---------------------  DISPLAY VIDEOS --------------------*/
    /*----------------------------------------------------------*/
    @Override
    public void showRewardedVideo(final Activity activity, final String placementTag, String userData, final TMAdListenerBase adListener)
    {
        super.showRewardedVideo(activity, placementTag, userData, adListener);

        // The request carries the shared ID that onOffersAvailable recorded for this key, so
        // display events match the load that succeeded.
        TDAdRequest request = new TDAdRequest(getSharedId(getSharedKey(3, placementTag)), 3, placementTag, adListener);
        final TapdaqAd advert = new TapdaqAd(request, getName(), getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        HyprMXPresentation presentation = getAd(HyprMXPresentation.class, advert.getType(), advert.getPlacementTag());
        // The host activity is started only after HyprMX confirms it can show; when it cannot, or
        // nothing is loaded for this placement, no display or failure event is sent.
        if (presentation == null)
        {
            return;
        }
        // canShowAd answers through a callback, and the anonymous listener captures activity and
        // advert to launch the host later.
        presentation.canShowAd(new HyprMXOfferHolder.OnCanShowAdListener() {
            @Override
            public void onCanShowAd(boolean canShow) {
                if (canShow) {
                    // The placement extra lets TMHyprMXActivity find this presentation and its
                    // listener again under the type 3 shared key.
                    Intent intent = new Intent(activity, TMHyprMXActivity.class);
                    intent.putExtra("placement", advert.getPlacementTag());
                    activity.startActivity(intent);

                    // OnDidDisplay is sent as soon as the host activity is started, before HyprMX
                    // reports anything about the offer being shown.
                    TapdaqAdEventHandler handler = new TapdaqAdEventHandler(activity.getApplicationContext());
                    handler.OnDidDisplay(advert);
                }
            }
        });
    }

    /*============================================================================================*/
    /*====================================   Network Version  ====================================*/
    /*============================================================================================*/

    @Override
    public String getAdapterVersion() {
        return "6.1.1";
    }

    /**
     * One instance is created per load and holds that load's activity and advert. It is the
     * prepare listener for offer availability and also the listener that
     * HyprMXHelper.processActivityResult receives from TMHyprMXActivity.
     */
    class TMHyprMXListener implements OnOffersAvailableBaseListener, OnOffersAvailableResponseListener, HyprMXHelper.HyprMXListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        TMHyprMXListener(Activity activity, TapdaqAd advert)
        {
            this.mActivity = activity;
            this.mAdvert = advert;
        }

        @Override
        public void onOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
            TLog.debug("onOffersAvailable");
            // Readiness and this load's shared ID are recorded under the key before OnDidLoad is
            // sent, so a show triggered by the load event finds both.
            mAdReady.put(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), true);
            TMHyprMXAdapter.this.setSharedId(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), mAdvert.getSharedId());

            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(mActivity.getApplicationContext());
            handler.OnDidLoad(mAdvert);
        }

        @Override
        public void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
            TLog.debug("onNoOffersAvailable");

            // After the failure event, mAdReady is set false for the key.
            TMAdError adError = new TMAdError(15000, "Failed to load ad");
            TLog.error(adError.getErrorMessage());

            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(mActivity.getApplicationContext());
            handler.OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), adError);
            mAdReady.put(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), false);
        }

        @Override
        public void onError(int statusCode, Exception e) {
            TLog.debug("onError");
            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(mActivity.getApplicationContext());
            // Sends the same error code and message as onNoOffersAvailable. mAdReady is not
            // touched here.
            handler.OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), new TMAdError(15000, "Failed to load ad"));
        }

        @Override
        public void onOfferCompleted(Offer offer) {
            TLog.debug("onOfferCompleted");
            // With the presentation removed, a later showRewardedVideo for this placement returns
            // early until another load runs.
            mAds.remove(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()));

            Activity activity = mActivity;
            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(activity.getApplicationContext());
            // Events go out in order: video complete, then reward verified as true, then close.
            handler.OnVideoComplete(mAdvert);

            // The reward is built from the offer's reward text and quantity for this placement.
            TMReward reward = getReward(mAdvert.getPlacementTag(), offer.getRewardText(), offer.getRewardQuantity());
            handler.OnRewardVerified(activity, mAdvert, reward, true);

            handler.OnDidClose(activity, mAdvert);

            mAdReady.put(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), false);

            // Clears the activity reference once the offer has ended.
            mActivity = null;
        }

        @Override
        public void onOfferCancelled(Offer offer) {
            TLog.debug("onOfferCancelled");
            // Cleanup matches onOfferCompleted, but no video-complete event is sent and the reward
            // is reported as not verified.
            mAds.remove(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()));

            TMReward reward = getReward(mAdvert.getPlacementTag(), offer.getRewardText(), offer.getRewardQuantity());

            TapdaqAdEventHandler handler = new TapdaqAdEventHandler(mActivity.getApplicationContext());
            handler.OnRewardVerified(mActivity, mAdvert, reward, false);
            handler.OnDidClose(mActivity, mAdvert);

            mAdReady.put(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), false);

            mActivity = null;
        }

        @Override
        public void onNoContentAvailable() {
            // Only logged; no Tapdaq event is sent and mAdReady is left unchanged.
            TLog.debug("onNoContentAvailable");
        }

        @Override
        public void onUserOptedOut() {
            // Only logged; no Tapdaq event is sent for an opt-out.
            TLog.debug("onUserOptedOut");
        }
    }
}
