/*
 * Owns one native splash ad and its loading. load starts a NativeSplashAdLoadTask and keeps it in
 * loadTask while it runs. On finish it clears loadTask and sends an AdLoadResult through
 * onLoadFinish, with an error code when the task failed with an AdLoadError. Closing the ad
 * destroys it and starts the next load, unless dispose has set isDisposing.
 */
package yo.lib.mp.model.ad

import core.AppContext
import m5.AdLoadResult
import m5.GdprController
import ads.NativeAd
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

class NativeSplashAdOwner(
    val context: AppContext,
    val id: String,
    gdprController: GdprController?,
) {
    var ad: NativeAd? = null
    val gdprController: GdprController? = gdprController
    @JvmField
    var loadTask: NativeSplashAdLoadTask? = null
    var isDisposing = false
    val isLoading: Boolean
        get() = loadTask != null
    val isLoaded: Boolean
        get() = ad != null
    @JvmField
    var onLoadFinish = Signal()

    fun dispose() {
        isDisposing = true
    }

    fun onAdClicked() {
    }

    fun onAdClosed() {
        ad?.destroy()
        ad = null
        load()
    }

    fun load() {
        if (isDisposing) return
        // Only one load can run at a time: calling load while a task is still running throws
        // IllegalStateException.
        check(loadTask == null) { "loadTask is not null" }
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.add { e: Event ->
            loadTask = null
            val result = AdLoadResult()
            val error = task.error as? AdLoadError
            if (error != null) {
                result.errorCode = error.code
            }
            onLoadFinish.dispatch(result)
        }
        loadTask = task
        task.start()
    }
}
