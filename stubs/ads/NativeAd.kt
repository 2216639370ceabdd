// Stand-in for the ad SDK's native ad (not rebuilt): a placeholder that an AdLoader delivers to its
// loaded-listener; close() is the user closing it, which its loader's AdListener hears.
package ads

class NativeAd internal constructor(private val listener: AdListener) {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    var isDestroyed = false
        private set

    fun close() {
        if (!isDestroyed) listener.onAdClosed()
    }

    fun destroy() {
        isDestroyed = true
    }
}
