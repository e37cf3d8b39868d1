// Stand-in for HyprMX's ConsentStatus: the user's consent passed at initialisation.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_GIVEN
}
