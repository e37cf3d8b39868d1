// Stand-in for the Tapdaq SDK's Tapdaq: starts the network adapters from the launch config and
// sends loads and shows by placement to an adapter that can take them.
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAdOptions;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Tapdaq {
    private static final String TAG = "Tapdaq";
    /** What the SDK's server hands out at launch: the networks' adapters and credentials. */
    static final String LAUNCH_CONFIG = "tapdaq_launch.json";
    public static final int NO_ADAPTER_ERROR = 1004;

    private static Tapdaq sInstance;

    private TapdaqConfig mConfig = new TapdaqConfig(null);

    public static synchronized Tapdaq getInstance() {
        if (sInstance == null) {
            sInstance = new Tapdaq();
        }
        return sInstance;
    }

    /** Creates, initialises and registers the adapters that the launch config names. */
    public void initialize(Activity activity, String applicationId, String clientKey) {
        TMService.getInstance().clear();
        if (applicationId == null || clientKey == null) {
            Log.e(TAG, "Application id and client key are required");
            return;
        }
        // In this stub the launch config is read from a resource beside this class, whereas the
        // SDK fetches it from Tapdaq's servers when it initialises.
        try (InputStream in = Tapdaq.class.getResourceAsStream(LAUNCH_CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            mConfig = new TapdaqConfig(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + LAUNCH_CONFIG, e);
            return;
        }
        JSONObject launch = mConfig.getLaunch();
        JSONArray networks = launch.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            try {
                TMAdapter adapter = (TMAdapter) Class.forName(network.getString("adapter")).getDeclaredConstructor().newInstance();
                Map<String, String> keys = new HashMap<>();
                JSONObject credentials = network.getJSONObject("credentials");
                for (Iterator<String> it = credentials.keys(); it.hasNext(); ) {
                    String key = it.next();
                    keys.put(key, credentials.getString(key));
                }
                JSONArray tags = network.getJSONArray("placements");
                String[] placements = new String[tags.length()];
                for (int j = 0; j < placements.length; j++) {
                    placements[j] = tags.getString(j);
                }
                adapter.setCredentials(keys, placements, launch.optLong("timeout_ms", 10000));
                adapter.initialise(activity);
                TMService.getInstance().register(adapter);
                Log.d(TAG, "Registered " + adapter.getName());
            } catch (Exception e) {
                Log.e(TAG, "Cannot start adapter " + network, e);
            }
        }
    }

    public TapdaqConfig config(Context context) {
        return mConfig;
    }

    public void onResume(Activity activity) {
        for (TMAdapter adapter : TMService.getInstance().getAllAdapters()) {
            adapter.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (TMAdapter adapter : TMService.getInstance().getAllAdapters()) {
            adapter.onPause(activity);
        }
    }

    private static boolean canServe(TMAdapter adapter, Context context, int type) {
        switch (type) {
            case 1: return adapter.canDisplayInterstitial(context);
            case 2: return adapter.canDisplayVideo(context);
            case 3: return adapter.canDisplayRewardedVideo(context);
            case 5: return adapter.canDisplayOfferwall(context);
            case 6: return adapter.canDisplayNative(context);
            default: return false;
        }
    }

    private void fail(Activity activity, TDAdRequest request, String message) {
        Log.w(TAG, message);
        new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, null, request,
                new TMAdError(NO_ADAPTER_ERROR, message));
    }

    private void load(Activity activity, int type, String placement, TDMediatedNativeAdOptions options, TMAdListenerBase listener) {
        TDAdRequest request = new TDAdRequest(UUID.randomUUID().toString(), type, placement, options, listener);
        // Only the first matching adapter is asked; if its load then fails, the stub does not move
        // on to another network as the SDK's mediation waterfall does.
        for (TMAdapter adapter : TMService.getInstance().getAllAdapters()) {
            if (placement != null && canServe(adapter, activity, type) && Arrays.asList(adapter.getPlacements()).contains(placement)) {
                switch (type) {
                    case 1: adapter.loadInterstitial(activity, request); break;
                    case 2: adapter.loadVideo(activity, request); break;
                    case 3: adapter.loadRewardedVideo(activity, request); break;
                    case 5: adapter.loadOfferwall(activity, request); break;
                    default: adapter.loadNativeAd(activity, request); break;
                }
                return;
            }
        }
        fail(activity, request, "No network can load ad type " + type + " for placement " + placement);
    }

    private void show(Activity activity, int type, String placement, TMAdListenerBase listener) {
        for (TMAdapter adapter : TMService.getInstance().getAllAdapters()) {
            if (placement != null && canServe(adapter, activity, type) && adapter.isAdReady(activity, type, placement)) {
                switch (type) {
                    case 1: adapter.showInterstitial(activity, placement, listener); break;
                    case 2: adapter.showVideo(activity, placement, listener); break;
                    case 3: adapter.showRewardedVideo(activity, placement, null, listener); break;
                    default: adapter.showOfferwall(activity, listener); break;
                }
                return;
            }
        }
        fail(activity, new TDAdRequest(null, type, placement, listener), "No ad of type " + type + " ready for placement " + placement);
    }

    public void loadInterstitial(Activity activity, String placement, TMAdListener listener) {
        load(activity, 1, placement, null, listener);
    }

    public void loadVideo(Activity activity, String placement, TMAdListener listener) {
        load(activity, 2, placement, null, listener);
    }

    public void loadRewardedVideo(Activity activity, String placement, TMAdListener listener) {
        load(activity, 3, placement, null, listener);
    }

    public void loadOfferwall(Activity activity, TMAdListener listener) {
        load(activity, 5, "default", null, listener);
    }

    public void loadMediatedNativeAd(Activity activity, String placement, TDMediatedNativeAdOptions options, TMAdListener listener) {
        load(activity, 6, placement, options, listener);
    }

    public void showInterstitial(Activity activity, String placement, TMAdListener listener) {
        show(activity, 1, placement, listener);
    }

    public void showVideo(Activity activity, String placement, TMAdListener listener) {
        show(activity, 2, placement, listener);
    }

    public void showRewardedVideo(Activity activity, String placement, TMAdListener listener) {
        show(activity, 3, placement, listener);
    }

    public void showOfferwall(Activity activity, TMAdListener listener) {
        show(activity, 5, "default", listener);
    }

    /** The first adapter that serves banners of this size, or null. */
    public TMAdapter getBannerAdapter(Context context, TMAdSize size) {
        for (TMAdapter adapter : TMService.getInstance().getAllAdapters()) {
            if (adapter.isBannerAvailable(context, size)) {
                return adapter;
            }
        }
        return null;
    }

    /* Tapdaq's own native adverts: no network here serves them. */

    public boolean isNativeAdvertReady(Context context, CreativeType type, String placement) {
        // Always false in this stub, whereas the SDK reports whether a Tapdaq native advert of
        // that type has loaded.
        return false;
    }

    public TMNativeAd getNativeAdvert(Context context, CreativeType type, String placement, TMAdListener listener) {
        return null;
    }

    public void loadNativeAdvert(Activity activity, CreativeType type, String placement, TMAdListener listener) {
        fail(activity, new TDAdRequest(null, 4, placement, listener), "No network serves " + type + " adverts");
    }
}
