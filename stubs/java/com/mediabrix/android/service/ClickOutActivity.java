// Stand-in for the MediaBrix SDK's ClickOutActivity: declared in the manifest; the stand-in shows nothing in it.
package com.mediabrix.android.service;

import android.app.Activity;

public class ClickOutActivity extends Activity {
}
