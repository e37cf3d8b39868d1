// Stand-in for the MediaBrix SDK's AdViewActivity: declared in the manifest; the stand-in shows nothing in it.
package com.mediabrix.android.service;

import android.app.Activity;

public class AdViewActivity extends Activity {
}
