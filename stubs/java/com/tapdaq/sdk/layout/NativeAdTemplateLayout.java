// Stand-in for the Tapdaq SDK's NativeAdTemplateLayout: shows a mediated native ad's text.
package com.tapdaq.sdk.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;

public class NativeAdTemplateLayout extends TextView {
    public NativeAdTemplateLayout(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public void populate(TDMediatedNativeAd ad) {
        setText(ad.getTitle() + "\n" + ad.getBody());
    }

    public void clear() {
        setText("");
    }
}
