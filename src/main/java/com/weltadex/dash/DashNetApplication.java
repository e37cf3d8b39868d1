package com.weltadex.dash;

import android.app.Application;

/**
 * The app's Application class. ActProxySettings looks it up by name to reach the mLoadedApk field
 * that android.app.Application holds.
 */
public class DashNetApplication extends Application {
}
