// Stand-in for the MoPub SDK's MediationSettings: network-specific settings of a rewarded load.
package com.mopub.common;

public interface MediationSettings {
}
