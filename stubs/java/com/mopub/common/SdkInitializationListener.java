// Stand-in for the MoPub SDK's SdkInitializationListener: told when the SDK is ready.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
