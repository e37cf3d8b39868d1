// Stand-in for HyprMX's RewardedPlacementListener: placement events plus the reward.
package com.hyprmx.android.sdk.placement;

public interface RewardedPlacementListener extends PlacementListener {

    void onAdRewarded(Placement placement, String rewardName, int rewardValue);
}
