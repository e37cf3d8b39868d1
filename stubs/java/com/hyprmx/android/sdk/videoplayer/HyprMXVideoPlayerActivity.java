// Stand-in for HyprMX's older SDK's HyprMXVideoPlayerActivity: declared in the manifest; the
// stand-in plays its offers in HyprMXOfferViewerActivity.
package com.hyprmx.android.sdk.videoplayer;

import android.app.Activity;

public class HyprMXVideoPlayerActivity extends Activity {
}
