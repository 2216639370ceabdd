// Stand-in for the ad SDK's listener of one ad (not rebuilt): each callback is a no-op unless overridden.
package ads

abstract class AdListener {
    open fun onAdClicked() {
    }

    open fun onAdClosed() {
    }

    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
    }

    open fun onAdImpression() {
    }

    open fun onAdLoaded() {
    }
}
