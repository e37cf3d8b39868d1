// Stand-in for the MediaBrix SDK's MediabrixAPI: events come on the main looper; a load answers
// with a blank test ad; a show reports shown, then after PLAY_MS the reward (for zones whose name
// holds "reward") and closed.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediabrixAPI {
    private static final String TAG = "MediabrixAPI";
    public static final long PLAY_MS = 2000;

    private static MediabrixAPI sInstance;
    private static boolean sDebug;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mReady = new HashSet<>();
    private IAdEventsListener mListener;

    public static synchronized MediabrixAPI getInstance() {
        if (sInstance == null) {
            sInstance = new MediabrixAPI();
        }
        return sInstance;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public void onResume(Context context) {
        if (sDebug) Log.d(TAG, "onResume");
    }

    public void onPause(Context context) {
        if (sDebug) Log.d(TAG, "onPause");
    }

    public void initialize(Context context, String baseUrl, final String appId, IAdEventsListener listener) {
        mListener = listener;
        mReady.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onStarted(appId);
            }
        });
    }

    /**
     * Every zone becomes ready here, so onAdUnavailable and onAdClicked are never sent.
     */
    public void load(Context context, final String zone) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    Log.e(TAG, "load before initialize");
                    return;
                }
                mReady.add(zone);
                mListener.onAdReady(zone);
            }
        });
    }

    public void show(Context context, final String zone) {
        if (mListener == null || !mReady.remove(zone)) {
            Log.e(TAG, "No ad loaded for zone " + zone);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdShown(zone);
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (zone.toLowerCase(Locale.ENGLISH).contains("reward")) {
                    mListener.onAdRewardConfirmation(zone);
                }
                mListener.onAdClosed(zone);
            }
        }, PLAY_MS);
    }
}
