// Stand-in for HyprMX's older SDK's HyprMXNoOffersActivity: declared in the manifest; the stand-in shows nothing in it.
package com.hyprmx.android.sdk.activity;

import android.app.Activity;

public class HyprMXNoOffersActivity extends Activity {
}
