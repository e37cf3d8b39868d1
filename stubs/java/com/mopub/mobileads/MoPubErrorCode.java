// Stand-in for the MoPub SDK's MoPubErrorCode: why a load or playback failed.
package com.mopub.mobileads;

/**
 * Only two codes here; MoPub's enum has many more, such as NO_FILL.
 */
public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID,
    VIDEO_NOT_AVAILABLE
}
