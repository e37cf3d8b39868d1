/*
 * Hosts one full-screen ad per launch, registering callbacks with the shared ad network manager
 * and tearing them down when done. onCreate picks the ad type from the intent and wires opened,
 * clicked, closed and optional reward callbacks. It then either schedules a periodic buy prompt or
 * requests the ad after a 500 ms delay. Timers race the ad: a default ad replaces a slow
 * interstitial, a rewarded ad that does not open counts as failed, and an optional dialog offers
 * to skip to the main screen. closeActivity cancels every timer and clears every callback before
 * finishing, and the button handlers hand work to the app helper just before closing.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weltadex.common.AppConfig;
import com.weltadex.common.GAManager;

public class AdActivity extends Activity {

    /**
     * Built in onCreate from the instance hash so log lines from overlapping instances can be told
     * apart.
     */
    private String TAG;
    private AdNetworkManager adNetworkManager = null;
    private IAppHelper appHelper = null;

    /**
     * Holds the most recently created instance; the buy prompt and progress hiding pass this
     * rather than the enclosing instance.
     */
    static private AdActivity thisActivity = null;
    /**
     * When true, a completed reward also logs the reward details and shows them in an alert.
     */
    static boolean debug = false;

    private static final String TS_LAST_BUY_PROMPT = "ts_last_buy_prompt";

    /**
     * Preference key for the current buy-prompt interval in seconds; it starts at one day and
     * doubles each time a prompt is scheduled.
     */
    private static final String PREF_BUY_PROMPT_INTERVAL = "BUY_PROMPT_INTERVAL";
    private static final long BUY_PROMPT_SHOW_INTERVAL_SEC = 24 * 60 * 60; // 1 Day
    /**
     * Cap applied when the interval is read: 1,209,600 seconds.
     */
    private static final long MAX_BUY_PROMPT_SHOW_INTERVAL_SEC = 14 * 24 * 60 * 60; // 2 Weeks


    /**
     * Seconds since the epoch of the last buy prompt; overwritten from preferences in onCreate,
     * where an unset value reads as 0.
     */
    private long utcLastBuyPrompt = -1L;

    /**
     * Keeps the field and the stored preference in step.
     */
    private void setUtcLastBuyPrompt(long utcLastBuyPrompt){
        this.utcLastBuyPrompt = utcLastBuyPrompt;
        appHelper.saveAppPreference(TS_LAST_BUY_PROMPT, this.utcLastBuyPrompt);
    }

    /**
     * Returns true when a buy prompt is scheduled, in which case onCreate requests no ad. Example:
     * stored 86,400 and a last prompt over a day ago schedules a prompt and stores 172,800; later
     * prompts store 345,600, 691,200, 1,382,400, then the read is capped at 1,209,600, so stores
     * settle at 2,419,200 while the wait stays at two weeks.
     */
    private boolean showBuyIfRequired(){
        long curTimeInSeconds = System.currentTimeMillis()/1000;

        long showBuyPromptAfterInterval = appHelper.getAppPreference(PREF_BUY_PROMPT_INTERVAL, BUY_PROMPT_SHOW_INTERVAL_SEC);

        showBuyPromptAfterInterval = Math.min(showBuyPromptAfterInterval, MAX_BUY_PROMPT_SHOW_INTERVAL_SEC);

        // With a last prompt of 0 the first check passes, since the clock reading far exceeds any
        // interval.
        if(curTimeInSeconds - utcLastBuyPrompt > showBuyPromptAfterInterval){
            // double up the interval for next time
            showBuyPromptAfterInterval = showBuyPromptAfterInterval *2;
            appHelper.saveAppPreference(PREF_BUY_PROMPT_INTERVAL, showBuyPromptAfterInterval);
            // The interval is saved now, but the prompt time is saved only when the delayed
            // runnable runs.
            showBuyMsgHandler.postDelayed(showBuyMsgRunnable, 500);
            return true;
        }
        return false;
    }

    private Handler showBuyMsgHandler = new Handler();
    private Runnable showBuyMsgRunnable = new Runnable() {
        @Override
        public void run() {
            appHelper.showOptionToBuy(thisActivity);
            setUtcLastBuyPrompt(System.currentTimeMillis()/1000);
        }
    };

    private static Handler showAdHandler = new Handler();

    private Handler rewardedAdFailedToOpenHandler = new Handler();
    /**
     * Armed for 5 seconds when a rewarded ad is requested; if the opened callback has not
     * cancelled it by then, the reward is recorded as failed and the activity closes.
     */
    private Runnable rewardedAdFailedToOpenRunnable = new Runnable() {
        @Override
        public void run() {
            //Rewarded ad failed to display
            appHelper.processAdResult(AdNetworkManager.AdType.REWARDED, false);
            Log.d(TAG, "Rewarded Ad failed to display, request to try again later.");
            Toast.makeText(getApplicationContext(), "Not able to show the rewarded video at this time, please try again later.", Toast.LENGTH_LONG).show();
            closeActivity();
        }
    };

    private Handler showDefaultAdHandler = new Handler();
    /**
     * Armed for ad_attempt_timeout seconds when an interstitial is requested; if the ad has not
     * opened by then, the default ad activity is started and this one closes.
     */
    private Runnable showDefaultAdRunnable = new Runnable() {
        @Override
        public void run() {

            showDefaultAd();

            Log.d(TAG, "Showing default ad");

            closeActivity();

        }
    };

    private Handler skipAdViewHandler = new Handler();
    /**
     * Offers, over whatever activity the helper reports as current, to leave the ad and connect
     * the VPN. YES forecloses at once, NO asks again in 20 seconds, and a missing current activity
     * or a failed show forecloses after one second.
     */
    private Runnable skipAdViewRunnable = new Runnable() {
        @Override
        public void run() {

            try{

                Activity currentActivity = appHelper.getCurrentActivity();

                if(null==currentActivity){

                    Log.e(TAG, "Couldn't find the ad activity, cannot provide option to skip. will foreclose ad.");
                    foreCloseAd(1);

                }else {

                    AlertDialog optionToSkipAdDlg = new AlertDialog.Builder(currentActivity).create();
                    optionToSkipAdDlg.setMessage("Would you like to connect VPN now?");
                    optionToSkipAdDlg.setCancelable(false);
                    optionToSkipAdDlg.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            foreCloseAd(0);
                        }
                    });
                    optionToSkipAdDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            skipAdViewHandler.postDelayed(skipAdViewRunnable, 20000);
                        }
                    });

                    try {
                        optionToSkipAdDlg.show();
                    } catch (Exception e) {
                        Log.e(TAG, "optionToSkipAdDlg Exception " + e.getMessage() + ", Will foreclose ad.");
                        foreCloseAd(1);
                    }
                }

            }catch (Exception e){

                Log.e(TAG, "Exception while trying to show option to skip ad, foreclosing the ad." + e.getMessage());
                // An unexpected error forecloses with no delay.
                foreCloseAd(0);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so every later log line, including those from callbacks, has a
        // tag.
        TAG = "AdActivity@" + AdActivity.this.hashCode();
        super.onCreate(savedInstanceState);

        thisActivity = this;

        appHelper = AdNetworkManager.getAppHelper();
        // appHelper is used without a null check here and throughout, so AdNetworkManager must
        // already hold a helper when this activity starts.
        appHelper.setAdView(thisActivity);

        utcLastBuyPrompt = appHelper.getAppPreference(TS_LAST_BUY_PROMPT, 0L);

        adNetworkManager = AdNetworkManager.getInstance();

        // When the manager is missing, the activity finishes before any callback or timer is
        // registered, so there is nothing to tear down.
        if(null==adNetworkManager){
            Log.e(TAG, "Something went wrong, AdNetworkManager isn't initialized properly. Closing the ad view operation.");
            finish();
            return;
        }

        Intent intent = getIntent();

        AdNetworkManager.AdType adType;
        if(null!=intent) {
            // The extra holds an AdType ordinal and must lie within the enum's range; when it is
            // absent the interstitial ordinal is used.
            adType = AdNetworkManager.AdType.values()[intent.getIntExtra("adType",AdNetworkManager.AdType.INTERSTITIAL.ordinal())];
        }else{
            adType = AdNetworkManager.AdType.INTERSTITIAL;
        }

        // The reward callback is registered only when the caller asks for it; it records a
        // successful rewarded result and closes.
        if(null!=intent && intent.getBooleanExtra("shouldReward", false)) {

            adNetworkManager.onRewardCompleted(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Rewarded completed");

                    hideProgress();

                    try {
                        appHelper.processAdResult(AdNetworkManager.AdType.REWARDED, true);

                        if(debug) {
                            String rewardDetails = RewardManager.getInstance(getApplicationContext()).getRewardDetailsDebug();
                            Log.d(TAG, rewardDetails);
                            AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext()).create();
                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage(rewardDetails);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Showing Alert Message
                            alertDialog.show();
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Exception while recording the reward:" + e.getMessage());
                    }

                    closeActivity();

                }
            });
        }

        // Closing reports a result only for interstitials; a rewarded result comes from the reward
        // callback or the failure timer instead.
        adNetworkManager.onAdClosed(adType, new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Ad closed");

                hideProgress();

                if(adType == AdNetworkManager.AdType.INTERSTITIAL) {
                    appHelper.processAdResult(adType, true);
                }

                closeActivity();
            }
        });

        adNetworkManager.onAdOpened(adType, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Ad opened");

                hideProgress();

                GAManager.reportEvent("Ad opened");
                // Opening cancels the default-ad and rewarded-failure timers but not the skip
                // timer, then clears this callback so it runs at most once per registration.
                showDefaultAdHandler.removeCallbacksAndMessages(null);
                rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);

                adNetworkManager.onAdOpened(adType, null);
            }
        });

        adNetworkManager.onAdClicked(adType, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Ad clicked");

                hideProgress();

                GAManager.reportEvent("Ad Clicked");

                // Clearing the callback after the first click makes later clicks in the same ad
                // unreported.
                adNetworkManager.onAdClicked(adType, null);
            }
        });

        // Callbacks are registered before this check, so they stay in place while a buy prompt is
        // shown instead of an ad.
        if(!showBuyIfRequired()) {
            if (adType == AdNetworkManager.AdType.REWARDED) {

                if (!adNetworkManager.isAdReady(adType)) {
                    Log.d(TAG, "Rewarded ad not available at this time");
                    Toast.makeText(getApplicationContext(), "Rewarded ad not available at this time, please try again later.", Toast.LENGTH_LONG).show();
                    // Finishes directly, with no closeActivity, so the callbacks registered above
                    // stay registered. No ad is shown.
                    finish();
                    return;
                } else {
                    rewardedAdFailedToOpenHandler.postDelayed(rewardedAdFailedToOpenRunnable, 5000);
                }
            } else {
                // Defaults to 15 seconds, after which the default ad is shown.
                final int AD_ATTEMPT_TIMEOUT = AppConfig.getInt("ad_attempt_timeout", 15);
                showDefaultAdHandler.postDelayed(showDefaultAdRunnable, AD_ATTEMPT_TIMEOUT * 1000);


                // The default of -1 leaves the skip dialog off; any positive value arms it after
                // that many seconds.
                final int MIN_SKIP_AD_TIMEOUT = AppConfig.getInt("skip_ad_timeout", -1);
                if (MIN_SKIP_AD_TIMEOUT > 0) {
                    skipAdViewHandler.postDelayed(skipAdViewRunnable, MIN_SKIP_AD_TIMEOUT * 1000);
                }
            }
            // The fallback timers were started before this 500 ms delay, so their windows include
            // it; only interstitials pass true as the second argument.
            showAdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GAManager.reportEvent("Displaying Ad");
                    adNetworkManager.showAd(adType, adType == AdNetworkManager.AdType.INTERSTITIAL);
                }
            }, 500);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The lifecycle overrides only log; none of them cancels timers or callbacks, which is left to
     * closeActivity.
     */
    @Override
    protected void onDestroy(){
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop(){
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause(){
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart(){
        Log.i(TAG, "onRestart");
        super.onRestart();
    }
    @Override
    protected void onStart(){
        Log.i(TAG, "onStart");
        super.onStart();
    }

    /**
     * Cancels every pending timer and sets each callback slot for both ad types to null, including
     * the reward callback, before finishing.
     */
    private void closeActivity(){
        Log.d(TAG, "closeActivity");
        showDefaultAdHandler.removeCallbacksAndMessages(null);
        skipAdViewHandler.removeCallbacksAndMessages(null);
        rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);

        if(null!=adNetworkManager) {
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.REWARDED, null);

            adNetworkManager.onAdClosed(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClosed(AdNetworkManager.AdType.REWARDED, null);

            adNetworkManager.onAdClicked(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClicked(AdNetworkManager.AdType.REWARDED, null);

            adNetworkManager.onAdOpened(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdOpened(AdNetworkManager.AdType.REWARDED, null);

            adNetworkManager.onRewardCompleted(null);
        }
        finish();
    }

    /**
     * Starts the default ad on top; callers close this activity right after.
     */
    public void showDefaultAd(){
        startActivity(new Intent(this,DefaultAdActivity.class));
    }

    /**
     * The purchase call is posted on a fresh handler that closeActivity does not clear, so it
     * still runs 100 ms after the activity finishes.
     */
    public void  onBtnBuyNowClick(View view){
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                appHelper.handlePurchase();
            }
        }, 100);
        Toast.makeText(this, "Buy Data Now", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Received request to buy plan");
        closeActivity();
    }
    public void  onBtnCommercialBreakClick(View view){

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                appHelper.showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
        }, 100);
        Log.d(TAG, "Received request for commercial break");
        closeActivity();
    }
    public void  onBtnVideoRewardClick(View view){
        skipAdViewHandler.removeCallbacksAndMessages(null);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appHelper.showAd(AdNetworkManager.AdType.REWARDED, true);
                    }
                }, 100);
                Log.d(TAG, "Received request for rewarded video");
                closeActivity();
    }
    /**
     * Passes the shared static instance, which is the most recently created one.
     */
    public void hideProgress(){
        appHelper.hideProgress(thisActivity);
    }

    /**
     * closeActivity clears skipAdViewHandler first, so the launch posted afterwards is not
     * removed; it reopens the helper's main activity with CLEAR_TOP after delaySeconds * 1000 ms.
     */
    private void foreCloseAd(final int delaySeconds){
        Log.i(TAG, "ForeClosing Ad in " + delaySeconds + " seconds.");
        closeActivity();
        skipAdViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), appHelper.getMainActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
            }
        }, delaySeconds * 1000);
    }

}
