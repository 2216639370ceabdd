/*
 * Drives the lifecycle of one banner ad for a window and leaves the platform work to subclasses
 * through the abstract do* hooks. start() registers for screen events, then runs updateBanner,
 * updateStub, updateAdsContainerHeight and updatePause. updatePause works out isPaused from window
 * and screen state and calls pause() or resume(). The model change listeners are subscribed only
 * while unpaused, and each one leads to updateBanner, which decides whether to delete, reload,
 * load or keep the banner. Subclasses report results through adLoaded() and adFailedToLoad(),
 * which update the loading flags and the stub, and both are ignored after dispose().
 */
package yo.lib.mp.model.ad

import core.DebugFlags
import core.Logger
import core.MpContext
import core.Repeater
import core.Threads
import ads.Advertising
import ads.BannerAd
import ads.BannerSize
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import monitoring.CrashReporter
import display.ScreenState
import yo.lib.mp.model.YoModel

abstract class BannerController(private val mpContext: MpContext) {
    var canOpenWindow = false
    protected var isDisposing = false
    private var onLicenseChange: LicenseChangeListener
    val onAdClicked = Signal()
    protected var isLastRequestFailed: Boolean = false
    private var onRemoteConfigChange: RemoteConfigChangeListener
    private var isOrientationChanging: Boolean = false
    private var loadRepeater: Repeater
    protected var isLoaded: Boolean = false
    protected var isLoading: Boolean = false
    protected var isReloadPending: Boolean = false
    private var onLocationManagerChange: LocationManagerChangeListener
    protected var isRunning: Boolean = false
    private var isStubVisible: Boolean = false


    private var adsContainerHeight = 0
    /**
     * Starts true, so the first updatePause call from start() finds a change and resumes when the
     * window and screen are active.
     */
    var isPaused = true
    /**
     * Changes here are ignored for pausing until start() runs, whereas the isWindowPaused setter
     * calls updatePause even when not running.
     */
    var isWindowStopped: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }
    var isWindowPaused = false
        set(value) {
            if (field == value) return
            field = value
            updatePause()
        }
    var isPortraitOrientation = false
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            // While paused the reload is deferred, because isReloadPending makes the next
            // updateBanner, run by resume(), take the reload branch.
            if (isPaused) {
                isReloadPending = true
                return
            }
            // isOrientationChanging is true only around these three calls, so updateBanner reloads
            // instead of keeping the current banner.
            isOrientationChanging = true
            updateBanner()
            updateStub()
            updateAdsContainerHeight()
            isOrientationChanging = false
        }

    var isVisible = false
        set(v) {
            if (field == v) return
            field = v
            if (!isRunning) return
            updateBanner()
        }

    /**
     * Starts at the provider's default size, and every real change recomputes the container
     * height.
     */
    protected var bannerSize: BannerSize = advertising.defaultBannerSize
        set(v) {
            if (field == v) return
            field = v
            updateAdsContainerHeight()
        }

    init {
        // The repeater retries loads only after a failure: adFailedToLoad may start it, and
        // adLoaded and dispose stop it.
        loadRepeater = Repeater(4000, LoadRepeaterAction(this))
        onLicenseChange = LicenseChangeListener(this)
        onRemoteConfigChange = RemoteConfigChangeListener(this)
        onLocationManagerChange = LocationManagerChangeListener(this)
    }

    private fun loadBanner() {
        isLoading = true
        doLoadBanner()
    }

    protected abstract fun doLoadBanner()

    /**
     * Calls doGetBanner and then starts a new load without first clearing isLoaded.
     */
    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }

    private fun updateStub() {
        var titleLeft = Strings.get("Remove ads")
        val licenseManager = YoModel.licenseManager
        val textLeft: String
        val percent = licenseManager.discountPercent
        // Example: in sale mode with discountPercent 30 and no introductory subscription tried,
        // the content is the localized "Sale! {0}% off" with 30 filled in, and the left title
        // becomes "Get Full Version". Otherwise the content is empty and the title stays "Remove
        // ads".
        if (licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            textLeft = Strings.format("Sale! {0}% off", "" + percent.toString())
            titleLeft = Strings.get("Get Full Version")
        } else {
            textLeft = ""
        }

        // The title passed on is "Advertising" only when canUnlockForPeople holds, and otherwise
        // it is the left title chosen above.
        val titleRight = if (licenseManager.canUnlockForPeople) {
            Strings.get("Advertising")
        } else {
            titleLeft
        }

        doUpdateStub(titleRight, textLeft)
    }


    private fun deleteBanner() {
        isLoaded = false
        isLoading = false
        doDeleteBanner()
    }

    private fun onScreenOff(event: Any?) {
        updatePause()
    }

    private fun onScreenOn(event: Any?) {
        updatePause()
    }

    private fun setStubVisible(isVisible: Boolean) {
        if (isStubVisible == isVisible) return
        isStubVisible = isVisible
        doStubVisibleChange(isVisible)
    }

    protected abstract fun doStubVisibleChange(visible: Boolean)

    private fun updatePause() {
        // Paused if any of three things holds: the window is paused, the window is stopped, or the
        // screen is off. For example, a stopped window with the screen on still pauses. Only a
        // change in the result calls pause() or resume().
        val pause =
                isWindowPaused || isWindowStopped || !ScreenState.isScreenOn
        if (isPaused == pause) return
        isPaused = pause
        if (pause) {
            pause()
            return
        }
        resume()
    }

    private fun updateAdsContainerHeight() {
        // Skipped while ads are disabled, so the last height pushed to the subclass stays in
        // place.
        if (!areAdsEnabled) return
        // Converts the banner height to pixels by density and truncates: height 50 at density 2.75
        // gives 137.5, stored as 137.
        val pixelHeight = (bannerSize.height * mpContext.density).toInt()
        adsContainerHeight = pixelHeight
        doUpdateAdsContainerHeight(adsContainerHeight)
    }

    protected abstract fun doUpdateAdsContainerHeight(height: Int)

    val advertising: Advertising
        get() = YoAdvertisingAccess.advertising


    /**
     * Ads show only for a free license with no no-ads purchase and no trial, and only when the
     * model reports ads available.
     */
    protected val areAdsEnabled: Boolean get() {
        return YoModel.licenseManager.isFree && YoModel.isAdsAvailable() && !YoModel.licenseManager.isNoAdsPurchased && !YoModel.licenseManager.isTrial
    }

    protected abstract fun doUpdateStub(title: String, content: String)

    fun dispose() {
        // Set first, so any adLoaded or adFailedToLoad that arrives later returns early.
        isDisposing = true
        loadRepeater.stop()
        if (!isRunning) return
        isRunning = false
        ScreenState.onScreenOn.remove(this::onScreenOn)
        ScreenState.onScreenOff.remove(this::onScreenOff)

        // A finished banner goes through doGetBanner, while one still loading is deleted, which
        // also clears the loading flags.
        if (!isLoading) {
            doGetBanner()
        } else {
            deleteBanner()
        }
        // Setting isWindowPaused runs updatePause, so a controller that was unpaused calls pause()
        // and drops its model listeners.
        isWindowPaused = true
    }

    protected abstract fun doDeleteBanner()

    protected fun adFailedToLoad() {
        if (isDisposing) {
            return
        }
        isLoaded = false
        isLoading = false
        setStubVisible(true)
        isLastRequestFailed = true
        doGetBanner()
        // Only this one provider id retries automatically through loadRepeater. For any other id
        // the repeater is stopped, and the stub stays shown until updateBanner runs again.
        if (advertising.providerId == "myTarget") {
            loadRepeater.start()
        } else {
            loadRepeater.stop()
        }
    }

    protected fun adLoaded() {
        if (isDisposing) {
            return
        }
        isLoaded = true
        isLoading = false

        loadRepeater.stop()

        // A banner that finishes loading while paused is still marked loaded, so resume() hides
        // the stub instead of loading again.
        if (isPaused) {
            doGetBanner()
        }

        setStubVisible(false)
    }

    protected abstract fun doPause()

    private fun pause() {
        // Shows the stub and unsubscribes all three model listeners, so license, config and
        // location changes are ignored until resume() adds them back.
        Logger.info(DebugFlags.logTag, "BannerController.pause()")
        doPause()
        doGetBanner()
        setStubVisible(true)

        val licenseManager = YoModel.licenseManager
        licenseManager.onChange.remove(onLicenseChange)
        YoModel.remoteConfig.onChange.remove(onRemoteConfigChange)
        YoModel.locationManager.onChange.remove(onLocationManagerChange)
    }

    protected abstract fun doGetBanner(): BannerAd

    protected fun getAdaptiveBannerSize(): BannerSize {
        // A zero width is reported to the crash reporter but is still passed on to the provider.
        if (doGetWindowWidth() == 0) {
            CrashReporter.report(IllegalStateException("windowWidth is 0"))
        }

        return advertising.getAdaptiveBannerSize(doGetWindowWidth())
    }

    protected abstract fun doGetWindowWidth(): Int

    private fun resume() {
        Logger.info(DebugFlags.logTag, "BannerController.resume()")

        val licenseManager = YoModel.licenseManager
        // Subscribes again before updateBanner, so later changes reach it. The stub is shown only
        // if no banner has loaded.
        licenseManager.onChange.add(onLicenseChange)
        YoModel.remoteConfig.onChange.add(onRemoteConfigChange)
        YoModel.locationManager.onChange.add(onLocationManagerChange)

        doGetBanner()
        setStubVisible(!isLoaded)
        doResume()
        updateBanner()
    }

    protected abstract fun doResume()

    fun start() {
        // isRunning is set first because the property setters ignore changes while it is false.
        // updatePause comes last so resume() can subscribe the listeners and refresh the banner.
        isRunning = true
        ScreenState.onScreenOn.add(this::onScreenOn)
        ScreenState.onScreenOff.add(this::onScreenOff)
        updateBanner()
        updateStub()
        updateAdsContainerHeight()
        updatePause()
    }

    fun updateBanner() {
        // Must run on the main thread.
        Threads.mainThread().checkThread()
        doUpdateBanner()
        // With ads disabled, any banner that is loading or loaded is deleted and nothing new
        // starts.
        if (!areAdsEnabled) {
            if (isLoading || isLoaded) {
                deleteBanner()
            }
            return
        }
        // A pending reload or an orientation change forces a new load even when a banner exists.
        // The pending flag is cleared here so it is used only once.
        if (isReloadPending || isOrientationChanging) {
            isReloadPending = false
            reloadBanner()
            return
        }
        // Otherwise a loaded or in-flight banner is kept, and a load starts only when there is
        // neither.
        if (isLoading || isLoaded) return

        loadBanner()
    }

    protected abstract fun doUpdateBanner()

    private class LicenseChangeListener(private val controller: BannerController) : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            controller.updateBanner()
        }

    }

    private class RemoteConfigChangeListener(private val controller: BannerController) : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            controller.updateBanner()
        }

    }

    private class LoadRepeaterAction(private val controller: BannerController) : () -> Unit {
        override fun invoke() {
            // A tick while a request is in flight does nothing, so retries never overlap.
            if (!controller.isLoading) {
                controller.loadBanner()
            }
        }

    }

    private class LocationManagerChangeListener(private val controller: BannerController) : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // Location changes matter only while a load is in flight, and that request is then
            // replaced through the reload branch of updateBanner.
            if (!controller.isLoading) return
            controller.isReloadPending = true
            controller.updateBanner()
        }

    }

    companion object {
        const val BANNER_ID = 1
        const val TRACE = false
    }
}
