/*
 * Tests BannerController through a subclass that records each platform hook as a string, in call
 * order, while its loads go through Advertising. Advertising posts each load's answer to the main
 * looper, so a test sees the loaded or failed state only after idling the Robolectric main looper.
 * Broadcasts and delayed retries are also delivered through that looper. setUp installs a fresh
 * Advertising and refreshes the licence manager before any controller starts. tearDown disposes
 * every controller a test started.
 */
package yo.lib.mp.model.ad

import ads.AdListener
import ads.Advertising
import ads.BannerAd
import android.content.Intent
import android.os.Looper
import common.Platform
import core.MpContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerControllerTest {
    /** The platform's part, as the platform gives it: records each hook and loads through the ad SDK. */
    private class TestBanner : BannerController(MpContext(2.5f)) {
        /**
         * Entries look like "load", "stub true" or "height 125", so a test can compare the exact
         * order of hooks with one list.
         */
        val calls = ArrayList<String>()
        private var banner: BannerAd? = null
        val lastRequestFailed
            get() = isLastRequestFailed

        /**
         * The listener forwards the two ad results to the controller's own adLoaded and
         * adFailedToLoad, which decide the next hooks such as hiding the stub or retrying.
         */
        override fun doLoadBanner() {
            calls += "load"
            // The field is assigned only after load() returns, but Advertising posts its answer,
            // so the listener always runs after banner is set.
            banner = advertising.createBanner(bannerSize, object : AdListener() {
                override fun onAdLoaded() = adLoaded()

                override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) = adFailedToLoad()
            }).also { it.load() }
        }

        override fun doStubVisibleChange(visible: Boolean) {
            calls += "stub $visible"
        }

        override fun doUpdateAdsContainerHeight(height: Int) {
            calls += "height $height"
        }

        override fun doUpdateStub(title: String, content: String) {
            calls += "text $title|$content"
        }

        override fun doDeleteBanner() {
            calls += "delete"
        }

        override fun doPause() {
            calls += "pause"
        }

        /**
         * Holds only after doLoadBanner has run, because banner stays null until then.
         */
        override fun doGetBanner(): BannerAd = banner!!

        override fun doGetWindowWidth() = 360

        override fun doResume() {
            calls += "resume"
        }

        override fun doUpdateBanner() {
        }
    }

    /**
     * Every controller started is kept here so tearDown can dispose it, including those started
     * inline in an assertion and never held in a variable.
     */
    private val controllers = ArrayList<TestBanner>()

    private fun start() = TestBanner().also { controllers += it; it.start() }

    /** Started, its banner loaded, its calls so far dropped. */
    private fun startLoaded() = start().also { idle(); it.calls.clear() }

    /**
     * Runs everything already posted to the main looper, which includes the ad answers that
     * Advertising posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling right after sending makes any registered receiver, such as the controller's screen
     * on/off handling, run before the next step of the test.
     */
    private fun broadcast(action: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        idle()
    }

    @Before
    fun setUp() {
        // BannerController and the licence manager need the platform context before their first
        // use.
        Platform.setContext(RuntimeEnvironment.getApplication())
        // A new Advertising per test drops any failLoads set by an earlier test.
        YoAdvertisingAccess.advertising = Advertising()
        YoModel.licenseManager.update()
    }

    @After
    fun tearDown() = controllers.forEach { it.dispose() }

    @Test
    fun startedWithAdsOnItLoadsOneBannerSizedByDensityAndShowsTheStubUntilLoaded() {
        val banner = start()
        // The hooks run synchronously in start(), before any answer arrives; the expected 125
        // equals the banner height of 50 from Advertising times the 2.5 given to MpContext.
        assertEquals(listOf("load", "text Remove ads|", "height 125", "stub true", "resume"), banner.calls)
        idle()
        // Only after idling does the posted onAdLoaded reach adLoaded, which hides the stub.
        assertEquals("stub false", banner.calls.last())
    }

    @Test
    fun itPausesWhileTheWindowIsPausedOrTheScreenIsOffAndResumesAfter() {
        val banner = startLoaded()
        banner.isWindowPaused = true
        // Setting the same paused value twice yields a single pause, so the window case records
        // one cycle like the screen case.
        banner.isWindowPaused = true
        banner.isWindowPaused = false
        broadcast(Intent.ACTION_SCREEN_OFF)
        broadcast(Intent.ACTION_SCREEN_ON)
        // On pause the stub is shown, and on resume it is hidden again; the window and the screen
        // each record this full cycle once.
        val cycle = listOf("pause", "stub true", "stub false", "resume")
        assertEquals(cycle + cycle, banner.calls)
    }

    @Test
    fun anOrientationChangeReloadsAndALicenceThatDisablesAdsDropsTheBanner() {
        val banner = startLoaded()
        // The reload repeats the load, text and height hooks of start() but not the stub and
        // resume hooks, because the controller is already showing and resumed.
        banner.isPortraitOrientation = true
        assertEquals(listOf("load", "text Remove ads|", "height 125"), banner.calls)
        idle()
        banner.calls.clear()
        YoModel.licenseManager.update(isNoAdsPurchased = true)
        assertEquals(listOf("delete"), banner.calls)
        // A second update with the same licence records no second delete.
        YoModel.licenseManager.update(isNoAdsPurchased = true)
        assertEquals(listOf("delete"), banner.calls)
    }

    @Test
    fun aMyTargetFailureIsRetriedAfterFourSecondsAndALateFailureAfterDisposeIsIgnored() {
        // This provider id is the one whose failures the test expects to be retried; failLoads
        // makes every load, including the retry, fail with code 3.
        YoAdvertisingAccess.advertising = Advertising("myTarget").apply { failLoads(3) }
        val failing = start()
        val disposed = start()
        // Disposed before the posted failure arrives, so that failure must leave this controller's
        // flag and load count untouched.
        disposed.dispose()
        idle()
        assertTrue(failing.lastRequestFailed)
        assertFalse(disposed.lastRequestFailed)
        // Advances the looper clock by 4 s and runs the delayed posts that fall in that time,
        // which include the one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(2, failing.calls.count { it == "load" })
        assertEquals(1, disposed.calls.count { it == "load" })
        failing.dispose()
        // After dispose, 8 s more of looper time brings no further load, although the retry had
        // failed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000))
        assertEquals(2, failing.calls.count { it == "load" })
    }

    @Test
    fun theStubTextsFollowTheLicenceManager() {
        YoModel.licenseManager.update(isSaleMode = true, discountPercent = 30)
        // calls[0] is always "load", so calls[1] holds the stub texts as title|content; a sale at
        // 30 percent puts both into the text.
        assertEquals("text Get Full Version|Sale! 30% off", start().calls[1])
        YoModel.licenseManager.update(canUnlockForPeople = true)
        assertEquals("text Advertising|", start().calls[1])
    }
}
