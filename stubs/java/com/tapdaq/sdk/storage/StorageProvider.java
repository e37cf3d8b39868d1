// Stand-in for the Tapdaq SDK's StorageProvider: hands out the SDK's storage.
package com.tapdaq.sdk.storage;

import android.content.Context;

public class StorageProvider {
    public static StorageBase getInstance(Context context) {
        return new StorageBase(context.getApplicationContext());
    }
}
