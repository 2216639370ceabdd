/*
 * Loads one native ad into a NativeSplashAdOwner as a Task. It finishes with done() when the ad
 * arrives, or at once if the owner already has one loaded. When timeoutMs is non-zero, a timer
 * started in doStart ends the task with a timeout error and logs an analytics event. A load
 * failure ends it with an AdLoadError. Failure callbacks that arrive after cancel or finish are
 * ignored.
 */
package yo.lib.mp.model.ad

import core.DebugFlags
import core.Logger

import ads.AdListener
import ads.AdLoader
import ads.NativeAd

import i18n.Strings

import rs.lib.mp.RsError
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import telemetry.Analytics

import timer.TimeoutTimer

class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner) : Task() {
    private var adLoader: AdLoader? = null

    @JvmField
    var timeoutMs = 0L
    private val timeoutTick = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            errorFinish(RsError("timeout", Strings.get("Error")))
            Analytics.logEvent("post_splash_interstitial_load", hashMapOf("result" to "timeout"))
        }
    }
    /**
     * Initialized only in doStart when timeoutMs is non-zero, so doFinish checks the same
     * condition before touching it.
     */
    private lateinit var timeoutTimer: TimeoutTimer
    private var adListener = object : AdListener() {
        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            if (isCancelled) return
            if (isFinished) return
            Logger.warn(
                "Admob.native.onAdFailedToLoad(), errorCode=" + errorCode
            )
            val e = AdLoadError(errorCode)
            errorFinish(e)
        }
    }

    override fun doCancel() {

    }

    private inner class NativeAdLoadedListener : NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(nativeAd: NativeAd) {
            Logger.info(DebugFlags.logTag, "Admob.onUnifiedNativeAdLoaded()")
            // An ad that arrives after cancellation is destroyed, and the task is not finished
            // here.
            if (isCancelled) {
                nativeAd.destroy()
                return
            }
            if (isFinished) return
            // If the owner is being disposed, the ad is destroyed, but the task still completes
            // with done().
            if (owner.isDisposing) {
                nativeAd.destroy()
            } else {
                owner.ad = nativeAd
            }
            done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        Logger.debug("NativeSplashAdLoadTask.doFinish()")
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Logger.debug("NativeSplashAdLoadTask.doStart()")
        if (timeoutMs != 0L) {
            timeoutTimer = TimeoutTimer(timeoutMs, 1)
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }
        if (!owner.isLoaded) {
            val advertising = YoAdvertisingAccess.advertising
            val loader = advertising.createNativeAdLoader(owner.context, owner.id, NativeAdLoadedListener(), adListener)
            adLoader = loader
            loader.load()
            return
        }
        done()
    }
}
