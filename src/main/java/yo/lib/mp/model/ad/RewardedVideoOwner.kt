/*
 * Loads one rewarded ad at a time for the placement id and reports what happens to it through
 * signals. load asks the shared advertising instance for a new RewardedAd and passes it
 * AdLoadCallback, which clears isLoading and dispatches onAdLoaded or onAdLoadError. After a
 * failed load, the owner waits for a NetworkState change if there is no connection; with a
 * connection, it enables a Repeater for two error codes. dispose drops all signal listeners and
 * stops both retry paths.
 */
package yo.lib.mp.model.ad

import core.Repeater
import core.DebugFlags
import core.Logger
import m5.GdprController
import m5.RewardedAd
import m5.RewardedAdLoadCallback
import net.zendezo.NetworkState
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

abstract class RewardedVideoOwner(
    val id: String,
    private val gdprController: GdprController?
) {
    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }

    var isLoading = false
        private set

    var isRewarded: Boolean = false
        protected set

    /**
     * Subscribe to this event to get Ad closed notification
     */
    val onAdClosed = Signal()

    /**
     * Subscribe to this event to get Ad loaded notification
     */
    val onAdLoaded = Signal()

    /**
     * Subscribe to this event to get Ad load error notification
     */
    val onAdLoadError = Signal()

    /**
     * Subscribe to this event to get rewarded notification
     */
    val onRewarded = Signal()

    private val autoRepeaterToLoad: Repeater
    var rewardedAd: RewardedAd? = null
        private set
    var lastLoadError: Int = 0
        private set
    var isWaitingForConnectionToLoad: Boolean = false

    init {
        autoRepeaterToLoad = Repeater(this::autoRepeatLoad)
        // Reading this lateinit property throws here if YoAdvertisingAccess.advertising was never
        // set, so a missing setup shows up at construction.
        YoAdvertisingAccess.advertising
    }

    private val adLoadCallback: RewardedAdLoadCallback = AdLoadCallback()
    val onConnectionChange: EventListener<Any?> = OnConnectionChange()

    /**
     * Called by the repeater; load itself returns early while a request is pending or an ad is
     * already loaded.
     */
    private fun autoRepeatLoad() {
        Logger.log(LOG_TAG + ".autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        load()
    }

    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkState.instance.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)
    }

    /**
     * True only when an ad object exists and reports itself loaded; a null ad counts as not
     * loaded.
     */
    val isLoaded: Boolean
        get() = rewardedAd?.isLoaded == true

    fun load() {
        // One request at a time; a loaded ad is kept until it is used.
        if (isLoading || isLoaded) return
        isLoading = true
        // The new ad object replaces any earlier one before its load result is known.
        rewardedAd = YoAdvertisingAccess.advertising.createRewardedAd(id).also { it.load(adLoadCallback) }
    }

    protected fun log(message: String) {
        if (!DebugFlags.isDebug) return
        Logger.info(LOG_TAG, message)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    private inner class AdLoadCallback : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false
            onAdLoaded.dispatch(null)
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=$errorCode")
            lastLoadError = errorCode
            isLoading = false
            onAdLoadError.dispatch(null)
            // start auto-repeater only if there is an Internet connection
            val networkState = NetworkState.instance
            // With no connection, the owner waits for a network change instead of retrying now.
            // With a connection, only codes 0 and 2, logged below as internal and network errors,
            // turn on the repeater, so code 3 gets no retry here.
            if (!networkState.isConnected) {
                isWaitingForConnectionToLoad = true
                networkState.onChange.add(onConnectionChange)
            } else if (errorCode == 0 || errorCode == 2) {
                autoRepeaterToLoad.setEnabled(true)
            }
            if (errorCode == 0) {
                log("Internal error")
            }
            if (errorCode == 2) {
                log("Network error")
            }
            if (errorCode == 3) {
                log("No fill")
            }
        }
    }

    private inner class OnConnectionChange : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val networkState = NetworkState.instance
            // The listener is removed before load, so one restored connection triggers one load.
            if (!networkState.isConnected) return  // we must have Internet connection
            networkState.onChange.remove(this)
            load()
        }
    }
}
