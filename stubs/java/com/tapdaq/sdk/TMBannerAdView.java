// Stand-in for the Tapdaq SDK's TMBannerAdView: holds the banner view that an adapter loads.
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.TMAdSize;

import java.util.UUID;

public class TMBannerAdView extends FrameLayout {
    private TMAdapter mAdapter;
    private ViewGroup mBanner;

    public TMBannerAdView(Context context) {
        super(context);
    }

    /** Loads through the first adapter that serves this size. */
    public void load(Activity activity, TMAdSize size, TMAdListener listener) {
        TMAdapter adapter = Tapdaq.getInstance().getBannerAdapter(activity, size);
        if (adapter == null) {
            listener.didFailToLoad(new TMAdError(Tapdaq.NO_ADAPTER_ERROR, "No network serves " + size.name + " banners"));
            return;
        }
        load(activity, size, adapter, listener);
    }

    public void load(Activity activity, TMAdSize size, TMAdapter adapter, TMAdListener listener) {
        destroy(activity);
        ViewGroup banner = adapter.loadAd(activity, size, new TDAdRequest(UUID.randomUUID().toString(), 0, "default", listener));
        if (banner != null) {
            mAdapter = adapter;
            mBanner = banner;
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void destroy(Context context) {
        if (mBanner != null) {
            removeView(mBanner);
            mAdapter.destroyBanner(mBanner);
            mBanner = null;
            mAdapter = null;
        }
    }
}
