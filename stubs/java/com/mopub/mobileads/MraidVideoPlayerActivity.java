// Stand-in for the MoPub SDK's MraidVideoPlayerActivity: declared in the manifest; the stand-in shows nothing in it.
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
