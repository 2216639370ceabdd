// Stand-in for the ad SDK's rewarded ad (not rebuilt): a placeholder whose load Advertising answers.
package m5

import ads.Advertising

class RewardedAd internal constructor(private val advertising: Advertising) {
    var isLoaded = false
        private set

    fun load(callback: RewardedAdLoadCallback) = advertising.answer({
        isLoaded = true
        callback.onRewardedAdLoaded()
    }, { callback.onRewardedAdFailedToLoad(it) })
}
