// Stand-in for the MoPub SDK's RewardedMraidActivity: declared in the manifest; the stand-in shows nothing in it.
package com.mopub.mobileads;

import android.app.Activity;

public class RewardedMraidActivity extends Activity {
}
