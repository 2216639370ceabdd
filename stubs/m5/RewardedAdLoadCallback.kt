// Stand-in for the ad SDK's rewarded-ad load callback (not rebuilt): no-ops unless overridden.
package m5

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {
    }

    open fun onRewardedAdFailedToLoad(errorCode: Int) {
    }
}
