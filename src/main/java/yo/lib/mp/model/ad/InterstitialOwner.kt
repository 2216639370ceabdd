/*
 * Wraps one interstitial ad, identified by id, that is created lazily from the shared advertising
 * object on the first load. Its listener sends load results to onLoadFinish and closes to
 * onClosed. After each close it requests the next ad at once.
 */
package yo.lib.mp.model.ad

import core.DebugFlags
import core.Logger

import ads.AdError
import ads.AdListener
import m5.GdprController
import ads.Interstitial

import rs.lib.mp.event.Signal

open class InterstitialOwner(private val id: String, gdprController: GdprController?) {
    var gdprController: GdprController? = gdprController
        private set
    var onLoadFinish = Signal()
    var onClosed = Signal()
    private val adListener = object : AdListener() {

        // Closing the ad clears isReady, notifies onClosed and immediately starts loading a
        // replacement.
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Logger.warn("Admob.interstitial.onAdFailedToLoad()")
            val error = AdError().apply { this.errorCode = errorCode }
            // Failure dispatches onLoadFinish too, with the error, so listeners must check isLoaded
            // to tell success from failure.
            onLoadFinish.dispatch(error)
        }

        override fun onAdImpression() {
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            Logger.info(DebugFlags.logTag, "Admob.interstitial.onAdLoaded()")
            // After dispose, a late load result is not passed on.
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }
    }
    private var isReady = false

    /**
     * Set by the first load(). The getters and dispose() check it so that they never create the
     * interstitial through the lazy property.
     */
    protected var wasLoaded = false
    private var isDisposing = false


    fun dispose() {
        isDisposing = true
        if (wasLoaded) interstitial.dispose()
    }

    protected val interstitial: Interstitial by lazy {
        YoAdvertisingAccess.advertising.createInterstitial(id, adListener)
    }

    val isLoaded: Boolean get() {
        if (wasLoaded) {
            return interstitial.isLoaded
        }

        return false
    }

    val isLoading: Boolean get() {
        if (wasLoaded) {
            return interstitial.isLoading
        }
        return false
    }

    fun load() {
        wasLoaded = true
        if (isDisposing) return

        val advertising = YoAdvertisingAccess.advertising

        advertising.loadInterstitial(interstitial)
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000f
    }
}
