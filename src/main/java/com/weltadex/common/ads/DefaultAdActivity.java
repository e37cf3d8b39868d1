/*
 * Full-screen fallback ad: creation hands the activity to the helper's setDefaultAdView to build
 * its content. The close handler marks the last ad as an interstitial and records a reward, and
 * the install handler opens the store page the helper supplies.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weltadex.common.GAManager;

public class DefaultAdActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AdNetworkManager.getAppHelper().setDefaultAdView(this);
    }

    public void closeActivity(View v)
    {
        // Reward the user for watching
        try {
            // A failure while getting the managers or recording the reward is only logged, and
            // finish still runs, so the screen closes either way.
            AdNetworkManager adNetworkManager = AdNetworkManager.getInstance();
            adNetworkManager.setLastAdType(AdNetworkManager.AdType.INTERSTITIAL);
            RewardManager rewardManager = RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext());
            rewardManager.recordReward();
        } catch (Exception e) {
            Log.d("DefaultAdAcitivity", "RewardManager threw exception: " + e.getLocalizedMessage());
        }

        finish();
    }

    public void onBtnInstallClick(View v)
    {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        // The helper's string is parsed as a Uri and opened with ACTION_VIEW.
        storeIntent.setData(Uri.parse(AdNetworkManager.getAppHelper().getDefaultAdAppStoreURI()));
        startActivity(storeIntent);
        Toast.makeText(this, "Installing FreeVPN", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Runs on each resume, so returning to this screen reports the event again.
        GAManager.reportEvent("Default Ad");
    }
}
