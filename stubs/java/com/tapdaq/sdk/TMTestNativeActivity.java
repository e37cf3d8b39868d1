// Stand-in for the Tapdaq SDK's TMTestNativeActivity: shows the native advert passed as JSON.
package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;

public class TMTestNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        String json = getIntent().getStringExtra("Ad");
        TMNativeAd ad = json != null ? new Gson().fromJson(json, TMNativeAd.class) : null;
        view.setText(ad != null ? ad.title + "\n" + ad.body : "No ad");
        setContentView(view);
    }
}
