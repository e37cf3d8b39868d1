// Stand-in for HyprMX's older SDK's HyprMXRequiredInformationActivity: declared in the manifest; the stand-in shows nothing in it.
package com.hyprmx.android.sdk.activity;

import android.app.Activity;

public class HyprMXRequiredInformationActivity extends Activity {
}
