// Stand-in for HyprMX's HyprMXIf: holds the initialisation listener.
package com.hyprmx.android.sdk.core;

public interface HyprMXIf {

    interface HyprMXInitializationListener {

        void initializationComplete();

        void initializationFailed();
    }
}
