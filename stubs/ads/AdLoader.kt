// Stand-in for the ad SDK's native ad loader (not rebuilt): each load ends, as Advertising answers, with a
// new placeholder NativeAd for the loaded-listener or a failure for the AdListener.
package ads

class AdLoader internal constructor(
    private val advertising: Advertising,
    private val loadedListener: NativeAd.OnNativeAdLoadedListener,
    private val adListener: AdListener,
) {
    fun load() = advertising.answer(
        { loadedListener.onNativeAdLoaded(NativeAd(adListener)) },
        { adListener.onAdFailedToLoad(it, Advertising.FAILURE_MESSAGE) },
    )
}
