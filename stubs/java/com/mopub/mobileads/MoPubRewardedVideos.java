// Stand-in for the MoPub SDK's MoPubRewardedVideos: loads answer with a blank test video on the
// main looper; a show plays it for PLAY_MS, then reports completed with a reward, then closed.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final String TAG = "MoPubRewardedVideos";
    public static final long PLAY_MS = 2000;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = new HashSet<>();
    private static MoPubRewardedVideoListener sListener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /**
     * The settings are ignored and no ad request is made, unlike MoPub; any non-null ad unit id
     * loads.
     */
    public static void loadRewardedVideo(final String adUnitId, MediationSettings... settings) {
        Log.d(TAG, "load " + adUnitId);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null) {
                    if (sListener != null) sListener.onRewardedVideoLoadFailure("", MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                sLoaded.add(adUnitId);
                if (sListener != null) sListener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!sLoaded.remove(adUnitId)) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sListener != null) sListener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                }
            });
            return;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) sListener.onRewardedVideoStarted(adUnitId);
            }
        });
        // The reward is fixed here, and completion and close follow PLAY_MS rather than playback
        // and the user as in MoPub.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("Coins", 10, true));
                    sListener.onRewardedVideoClosed(adUnitId);
                }
            }
        }, PLAY_MS);
    }
}
