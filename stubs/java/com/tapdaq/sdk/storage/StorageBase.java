// Stand-in for the Tapdaq SDK's StorageBase: string values kept in SharedPreferences.
package com.tapdaq.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageBase {
    private final SharedPreferences mPrefs;

    StorageBase(Context context) {
        mPrefs = context.getSharedPreferences("tapdaq_storage", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
