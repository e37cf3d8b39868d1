// Stand-in for HyprMX's older SDK's HyprMXOfferViewerActivity: plays a blank test offer for
// PLAY_MS and returns RESULT_COMPLETED; back returns RESULT_CANCELLED.
package com.hyprmx.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXOfferViewerActivity extends Activity {
    public static final int RESULT_COMPLETED = 1;
    public static final int RESULT_CANCELLED = 2;
    public static final long PLAY_MS = 2000;
    private static final String EXTRA_TEXT = "hyprmx_reward_text";
    private static final String EXTRA_QUANTITY = "hyprmx_reward_quantity";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static Intent newIntent(Context context, Offer offer) {
        Intent intent = new Intent(context, HyprMXOfferViewerActivity.class);
        if (offer != null) {
            intent.putExtra(EXTRA_TEXT, offer.getRewardText());
            intent.putExtra(EXTRA_QUANTITY, offer.getRewardQuantity());
        }
        return intent;
    }

    public static Offer getOffer(Intent data) {
        if (data == null) {
            return new Offer(null, 0);
        }
        return new Offer(data.getStringExtra(EXTRA_TEXT), data.getIntExtra(EXTRA_QUANTITY, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("HyprMX test offer");
        setContentView(view);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWith(RESULT_COMPLETED);
            }
        }, PLAY_MS);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELLED);
    }

    private void finishWith(int result) {
        mHandler.removeCallbacksAndMessages(null);
        setResult(result, new Intent().putExtras(getIntent()));
        finish();
    }
}
