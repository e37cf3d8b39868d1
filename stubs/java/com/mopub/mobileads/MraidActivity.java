// Stand-in for the MoPub SDK's MraidActivity: declared in the manifest; the stand-in shows nothing in it.
package com.mopub.mobileads;

import android.app.Activity;

public class MraidActivity extends Activity {
}
