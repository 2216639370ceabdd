// Stand-in for the ad SDK's interstitial (not rebuilt): a placeholder loaded through Advertising, shown once
// per load; close() is the user closing it. A disposed one gets no more answers.
package ads

class Interstitial internal constructor(
    private val advertising: Advertising,
    val id: String,
    private val listener: AdListener,
) {
    var isLoaded = false
        private set
    var isLoading = false
        private set
    private var isShowing = false
    private var isDisposed = false

    internal fun load() {
        if (isDisposed || isLoading) return
        isLoading = true
        advertising.answer({
            if (!isDisposed) {
                isLoading = false
                isLoaded = true
                listener.onAdLoaded()
            }
        }, {
            if (!isDisposed) {
                isLoading = false
                listener.onAdFailedToLoad(it, Advertising.FAILURE_MESSAGE)
            }
        })
    }

    fun show() {
        check(isLoaded) { "interstitial $id is not loaded" }
        isLoaded = false
        isShowing = true
        listener.onAdImpression()
    }

    fun close() {
        if (!isShowing) return
        isShowing = false
        listener.onAdClosed()
    }

    fun dispose() {
        isDisposed = true
    }
}
