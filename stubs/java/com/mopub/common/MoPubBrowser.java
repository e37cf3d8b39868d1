// Stand-in for the MoPub SDK's MoPubBrowser: declared in the manifest; the stand-in opens no page.
package com.mopub.common;

import android.app.Activity;

public class MoPubBrowser extends Activity {
}
