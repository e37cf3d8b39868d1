// Stand-in for the Tapdaq SDK's Utils: view ids for views built in code.
package com.tapdaq.sdk.helpers;

import android.view.View;

public class Utils {
    public static int generateViewId() {
        return View.generateViewId();
    }
}
