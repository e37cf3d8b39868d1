// Stand-in for the Tapdaq SDK's TMAdapter: the base of network adapters; capabilities are false
// and loads fail unless an adapter overrides them.
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TMMediationNetworks;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

public class TMAdapter {
    public enum ADAPTER_STATUS { EMPTY, WAITING, INITIATED, READY, FAILED }

    /** Loaded ads by shared key (type and placement). */
    protected final Map<String, Object> mAds = new HashMap<>();
    /** The network's credentials from the launch config; null until the SDK sets them. */
    protected Map<String, String> mKeys;

    private final Map<String, String> mSharedIds = new HashMap<>();
    private final int mNetworkId;
    private String[] mPlacements = new String[0];
    private long mTimeout = 10000;
    private ADAPTER_STATUS mState = ADAPTER_STATUS.EMPTY;
    private String mUserData;

    public TMAdapter() {
        this(-1);
    }

    /** A placeholder for a network that has no adapter. */
    public TMAdapter(int networkId) {
        mNetworkId = networkId;
    }

    public void setCredentials(Map<String, String> keys, String[] placements, long timeout) {
        mKeys = keys;
        mPlacements = placements;
        mTimeout = timeout;
    }

    public int getID() {
        return mNetworkId;
    }

    public String getName() {
        return TMMediationNetworks.getName(getID());
    }

    public String getAdapterVersion() {
        return "";
    }

    public String[] getPlacements() {
        return mPlacements;
    }

    public void initialise(Activity activity) {
        if (mKeys != null) {
            setState(activity, ADAPTER_STATUS.WAITING);
        }
    }

    public ADAPTER_STATUS getState() {
        return mState;
    }

    protected void setState(Context context, ADAPTER_STATUS state) {
        TLog.debug(getName() + " state " + state);
        mState = state;
    }

    protected boolean isWaitingState() {
        return mState == ADAPTER_STATUS.WAITING;
    }

    public void onResume(Context context) {}

    public void onPause(Context context) {}

    /* Credentials */

    protected String getCredentialsString(String key) {
        return mKeys != null ? mKeys.get(key) : null;
    }

    protected String getAppId(Context context) {
        return getCredentialsString("app_id");
    }

    protected String getAppKey(Context context) {
        return getCredentialsString("app_key");
    }

    protected String getBaseUrl(Context context) {
        return getCredentialsString("base_url");
    }

    protected String getInterstitialId(Context context) {
        return getCredentialsString("interstitial_id");
    }

    protected String getVideoId(Context context) {
        return getCredentialsString("video_id");
    }

    protected String getRewardedVideoId(Context context) {
        return getCredentialsString("rewarded_video_id");
    }

    public long getTimeout(int type) {
        return mTimeout;
    }

    public boolean isPublisherKeys() {
        return false;
    }

    public String getVersionID(Context context) {
        return Tapdaq.getInstance().config(context).getVersionId();
    }

    /* Capabilities */

    public boolean isInitialised(Context context) {
        return false;
    }

    public boolean isBannerAvailable(Context context, TMAdSize size) {
        return false;
    }

    public boolean canDisplayInterstitial(Context context) {
        return false;
    }

    public boolean canDisplayVideo(Context context) {
        return false;
    }

    public boolean canDisplayRewardedVideo(Context context) {
        return false;
    }

    public boolean canDisplayOfferwall(Context context) {
        return false;
    }

    public boolean canDisplayNative(Context context) {
        return false;
    }

    public boolean isAdReady(Activity activity, int type, String placement) {
        return false;
    }

    protected boolean isActivityAvailable(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        TLog.error("Class " + activity.getName() + " missing from AndroidManifest.xml");
        return false;
    }

    /* Loaded ads and shared ids */

    public String getSharedKey(int type, String placement) {
        return type + ":" + placement;
    }

    public String getSharedId(String sharedKey) {
        return mSharedIds.get(sharedKey);
    }

    public void setSharedId(String sharedKey, String sharedId) {
        mSharedIds.put(sharedKey, sharedId);
    }

    protected <T> T getAd(Class<T> cls, int type, String placement) {
        Object ad = mAds.get(getSharedKey(type, placement));
        return cls.isInstance(ad) ? cls.cast(ad) : null;
    }

    protected TMReward getReward(String placement) {
        return Tapdaq.getInstance().config(null).getReward(placement, mUserData);
    }

    protected TMReward getReward(String placement, String name, int value) {
        return new TMReward(placement, name, value, mUserData);
    }

    /* Loads: an adapter that does not serve a type fails it through the listener */

    private void unsupported(Activity activity, TDAdRequest request) {
        TapdaqAd ad = new TapdaqAd(request, getName(), getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));
        new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, ad, request,
                new TMAdError(1000, getName() + " does not serve ad type " + request.getType()));
    }

    public ViewGroup loadAd(Activity activity, TMAdSize size, TDAdRequest request) {
        unsupported(activity, request);
        return null;
    }

    public void loadInterstitial(Activity activity, TDAdRequest request) {
        unsupported(activity, request);
    }

    public void loadVideo(Activity activity, TDAdRequest request) {
        unsupported(activity, request);
    }

    public void loadRewardedVideo(Activity activity, TDAdRequest request) {
        unsupported(activity, request);
    }

    public void loadOfferwall(Activity activity, TDAdRequest request) {
        unsupported(activity, request);
    }

    public void loadNativeAd(Activity activity, TDAdRequest request) {
        unsupported(activity, request);
    }

    /* Shows: nothing to show unless an adapter overrides them */

    public void showInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        TLog.debug(getName() + ": no interstitial to show");
    }

    public void showVideo(Activity activity, String placement, TMAdListenerBase listener) {
        TLog.debug(getName() + ": no video to show");
    }

    /** Keeps the publisher's data for the reward of this show. */
    public void showRewardedVideo(Activity activity, String placement, String userData, TMAdListenerBase listener) {
        mUserData = userData;
    }

    public void showOfferwall(Activity activity, TMAdListenerBase listener) {
        TLog.debug(getName() + ": no offerwall to show");
    }

    public void destroyBanner(View banner) {
        TLog.debug(getName() + ": banner destroyed");
    }
}
