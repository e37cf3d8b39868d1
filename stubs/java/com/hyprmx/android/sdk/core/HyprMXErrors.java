// Stand-in for HyprMX's HyprMXErrors: display errors; the stand-in reports none.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
}
