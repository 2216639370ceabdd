// Stand-in for the ad SDK's banner (not rebuilt): a placeholder whose load the Advertising stand-in answers.
package ads

class BannerAd internal constructor(private val advertising: Advertising, private val listener: AdListener) {
    fun load() = advertising.answer({ listener.onAdLoaded() }, { listener.onAdFailedToLoad(it, Advertising.FAILURE_MESSAGE) })
}
