// Stand-in for AdinCube's AdinCube: serves blank test ads on the main looper, fetches nothing.
package com.adincube.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdinCube {

    private static final long DELAY_MS = 100;

    // State is static like the SDK's calls, so there is no in-flight flag: one left set by a
    // dropped post would block every later load.
    private AdinCube() {
    }

    private static void post(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /**
     * The key is ignored in this stub, unlike AdinCube, which keeps it to identify the app to its
     * ad servers.
     */
    public static void setAppKey(String appKey) {
    }

    public static final class UserConsent {

        public static void ask(Activity activity) {
        }
    }

    public static final class Interstitial {

        private static AdinCubeInterstitialEventListener listener;
        private static boolean ready;

        // Caches the interstitial: answered with onAdCached a moment later.
        public static void init(Activity activity) {
            if (ready) return;
            post(new Runnable() {
                public void run() {
                    ready = true;
                    if (listener != null) listener.onAdCached();
                }
            }, DELAY_MS);
        }

        public static void setEventListener(AdinCubeInterstitialEventListener eventListener) {
            listener = eventListener;
        }

        public static boolean isReady(Activity activity) {
            return ready;
        }

        /**
         * Nothing is displayed in this stub and only the shown and hidden callbacks are posted,
         * whereas AdinCube opens a full-screen ad.
         */
        public static void show(Activity activity) {
            if (!ready) return;
            ready = false;
            post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onAdShown();
                }
            }, DELAY_MS);
            post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onAdHidden();
                }
            }, 2 * DELAY_MS);
        }
    }

    public static final class Rewarded {

        private static AdinCubeRewardedEventListener listener;
        private static boolean ready;

        public static void setEventListener(AdinCubeRewardedEventListener eventListener) {
            listener = eventListener;
        }

        public static void fetch(Activity activity) {
            if (ready) return;
            post(new Runnable() {
                public void run() {
                    ready = true;
                    if (listener != null) listener.onAdFetched();
                }
            }, DELAY_MS);
        }

        public static boolean isReady(Activity activity) {
            return ready;
        }

        /**
         * Nothing is displayed or watched in this stub, yet onAdCompleted always follows, unlike
         * AdinCube, which rewards only a finished video.
         */
        public static void show(Activity activity) {
            if (!ready) return;
            ready = false;
            post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onAdShown();
                }
            }, DELAY_MS);
            post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onAdCompleted();
                }
            }, 2 * DELAY_MS);
            post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onAdHidden();
                }
            }, 3 * DELAY_MS);
        }
    }
}
