/*
 * Hosts the HyprMX rewarded presentation. On creation it gets the adapter registered under ID 10,
 * the ID TMHyprMXAdapter.getID returns. It then shows the presentation prepared for the
 * "placement" extra. HyprMX activity results are passed back together with the listener from that
 * same load.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;

public class TMHyprMXActivity extends Activity
{
    private TMHyprMXAdapter.TMHyprMXListener mHyprMXListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TMAdapter adapter = TMService.getInstance().getAdapter(10);

        // If no HyprMX adapter is registered, there is nothing to show, so the activity closes
        // itself at once.
        if(adapter != null && adapter instanceof TMHyprMXAdapter)
        {
            TMHyprMXAdapter hyprMXAdapter = (TMHyprMXAdapter)adapter;
            HyprMXPresentation rewardInterstitial = hyprMXAdapter.getRewardInterstitial(getIntent().getStringExtra("placement"));

            // The listener is kept so onActivityResult can send HyprMX's outcome to the callbacks
            // of the load that prepared this presentation.
            mHyprMXListener = hyprMXAdapter.getRewardListener(getIntent().getStringExtra("placement"));

            rewardInterstitial.show(this);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        TLog.debug("onActivityResult");

        // The result is handed to HyprMX with that load's listener before the finish decision, so
        // its completion or cancellation callbacks still get the outcome when the activity closes
        // here.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode, data, mHyprMXListener);

        // Stay open only while the offer viewer (request 17) has not returned result 1 or 2
        if (requestCode != 17 || resultCode == 1 || resultCode == 2) {
            finish();
        }
    }
}
