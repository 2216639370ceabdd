/*
 * Checks InterstitialOwner, NativeSplashAdOwner with its NativeSplashAdLoadTask, and
 * RewardedVideoOwner against an Advertising whose loads the test scripts: failLoads gives an error
 * code, silenceLoads never answers and answerLoaded succeeds. Owners report results only after the
 * main looper is idled, and idleFor moves the clock on to reach repeater delays and timeouts.
 * counted hangs a counter on a signal, and errorCodes records each finish's errorCode in order.
 * setUp gives Platform the Robolectric application and installs the counting Advertising.
 */
package yo.lib.mp.model.ad

import ads.AdListener
import ads.Advertising
import ads.Interstitial
import android.net.ConnectivityManager
import android.os.Looper
import common.Platform
import core.AppContext
import core.Repeater
import m5.AdLoadResult
import m5.GdprController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import telemetry.Analytics
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AdOwnersTest {
    /**
     * Counts the interstitials created, to show that disposing an owner before any load creates
     * none.
     */
    private var interstitialsCreated = 0
    private val advertising = object : Advertising() {
        override fun createInterstitial(id: String, listener: AdListener): Interstitial {
            interstitialsCreated++
            return super.createInterstitial(id, listener)
        }
    }

    @Before
    fun setUp() {
        Platform.setContext(RuntimeEnvironment.getApplication())
        // Owners reach their Advertising through YoAdvertisingAccess, so they use this counting
        // one.
        YoAdvertisingAccess.advertising = advertising
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Counts the dispatches of this signal. */
    private fun Signal.counted() = AtomicInteger().also { n -> add { n.incrementAndGet() } }

    /** Shows its ad as the platform's screen does, and the user closes it. */
    private class ShownInterstitialOwner : InterstitialOwner("inter-1", null) {
        /**
         * Shows the ad and closes it, as a user would.
         */
        fun showAndClose() {
            interstitial.show()
            interstitial.close()
        }
    }

    @Test
    fun anInterstitialLoadsAndAfterACloseLoadsTheNext() {
        val owner = ShownInterstitialOwner()
        val finishes = owner.onLoadFinish.counted()
        val closes = owner.onClosed.counted()
        owner.load()
        idle()
        assertEquals(1, finishes.get())
        assertTrue(owner.isLoaded)
        owner.showAndClose()
        assertEquals(1, closes.get())
        // Closing the ad starts the next load at once, and the next idle finishes it.
        assertTrue(owner.isLoading)
        idle()
        assertEquals(2, finishes.get())
        assertTrue(owner.isLoaded)
    }

    @Test
    fun disposeBeforeAnyLoadCreatesNoInterstitialAndAFailedLoadStillFinishes() {
        val unused = InterstitialOwner("inter-2", GdprController())
        // A new owner is neither loaded nor loading.
        assertFalse(unused.isLoaded || unused.isLoading)
        unused.dispose()
        assertEquals(0, interstitialsCreated)
        // After this call loads fail with code 3; the load still fires onLoadFinish once but
        // leaves the owner unloaded.
        advertising.failLoads(3)
        val owner = InterstitialOwner("inter-3", null)
        val finishes = owner.onLoadFinish.counted()
        owner.load()
        idle()
        assertEquals(1, finishes.get())
        assertFalse(owner.isLoaded)
    }

    private fun splashOwner() = NativeSplashAdOwner(AppContext(), "splash-1", null)

    private fun NativeSplashAdOwner.errorCodes() = ArrayList<Int>().also { codes ->
        onLoadFinish.add { result: AdLoadResult -> codes += result.errorCode }
    }

    @Test
    fun aNativeSplashLoadHoldsTheAdReportsNoErrorAndALoadWhileHoldingItFinishesAtOnce() {
        val owner = splashOwner()
        val codes = owner.errorCodes()
        owner.load()
        assertTrue(owner.isLoading)
        idle()
        assertTrue(owner.isLoaded)
        assertFalse(owner.isLoading)
        assertEquals(listOf(AdLoadResult.NO_ERROR), codes)
        // A load while the owner still holds an ad finishes at once with a second result and
        // starts no new loading.
        owner.load()
        assertEquals(2, codes.size)
        assertFalse(owner.isLoading)
    }

    @Test
    fun aNativeSplashFailureReportsItsCodeAndALoadAfterDisposeDoesNothing() {
        advertising.failLoads(3)
        val owner = splashOwner()
        val codes = owner.errorCodes()
        owner.load()
        idle()
        // The failure's code, 3, is reported as given.
        assertEquals(listOf(3), codes)
        assertFalse(owner.isLoaded || owner.isLoading)
        owner.dispose()
        // After dispose, a load does not start.
        owner.load()
        assertFalse(owner.isLoading)
    }

    @Test
    fun aSilentSdkTimesTheSplashTaskOutAfterTimeoutMsAndLogsIt() {
        // The SDK never answers, so only the task's timeout can end it.
        advertising.silenceLoads()
        val task = NativeSplashAdLoadTask(splashOwner())
        task.timeoutMs = 1000
        task.start()
        // At 999 ms the task is still running, and 1 ms later it fails with timeout and logs the
        // result to analytics.
        idleFor(999)
        assertFalse(task.isFinished)
        idleFor(1)
        assertEquals("timeout", (task.error as RsError).id)
        val logged = Analytics.events.last()
        assertEquals("post_splash_interstitial_load" to mapOf("result" to "timeout"), logged.name to logged.params)
    }

    @Test
    fun closingTheSplashAdDestroysItAndLoadsTheNext() {
        val owner = splashOwner()
        owner.load()
        idle()
        val shown = owner.ad!!
        shown.close()
        // The closed ad is destroyed and a new load starts, which brings a different ad.
        assertTrue(shown.isDestroyed)
        assertTrue(owner.isLoading)
        idle()
        assertTrue(owner.isLoaded)
        assertNotSame(shown, owner.ad)
    }

    private fun rewardedOwner() = object : RewardedVideoOwner("rewarded-1", null) {}

    @Test
    fun aRewardedVideoLoads() {
        val owner = rewardedOwner()
        val loaded = owner.onAdLoaded.counted()
        owner.load()
        idle()
        assertEquals(1, loaded.get())
        assertTrue(owner.isLoaded)
        assertFalse(owner.isLoading)
    }

    @Test
    fun onlineANetworkErrorIsLoadedAgainAfterTheRepeatersDelayButNoFillIsNot() {
        val owner = rewardedOwner()
        val errors = owner.onAdLoadError.counted()
        val loaded = owner.onAdLoaded.counted()
        // With code 3 there is no reload: after a full repeater delay rewardedAd is still the same
        // object.
        advertising.failLoads(3)
        owner.load()
        idle()
        val noFill = owner.rewardedAd
        idleFor(Repeater.DEFAULT_DELAY_MS)
        assertSame(noFill, owner.rewardedAd)
        advertising.failLoads(2)
        owner.load()
        idle()
        assertEquals(2, errors.get())
        // Two errors have been seen, and lastLoadError holds the latest code, 2.
        assertEquals(2, owner.lastLoadError)
        advertising.answerLoaded()
        // Code 2 is loaded again after exactly Repeater.DEFAULT_DELAY_MS: nothing has loaded 1 ms
        // before the delay, and the ad loads at the delay.
        idleFor(Repeater.DEFAULT_DELAY_MS - 1)
        assertEquals(0, loaded.get())
        idleFor(1)
        assertEquals(1, loaded.get())
    }

    @Test
    fun offlineAFailureWaitsForAConnectionAndDisposeStopsTheWaiting() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        @Suppress("DEPRECATION")
        val online = connectivity.activeNetworkInfo
        val manager = shadowOf(connectivity)
        // Takes the device offline with no active network info; the online info is kept to restore
        // it later.
        manager.setActiveNetworkInfo(null)
        advertising.failLoads(2)
        val waiting = rewardedOwner()
        val disposed = rewardedOwner()
        waiting.load()
        disposed.load()
        idle()
        // After the repeater's delay the failed owner waits for a connection instead of loading.
        idleFor(Repeater.DEFAULT_DELAY_MS)
        assertTrue(waiting.isWaitingForConnectionToLoad)
        assertFalse(waiting.isLoading)
        // Disposing this owner ends its wait, so its rewardedAd stays the failed one after the
        // network returns.
        disposed.dispose()
        val failed = disposed.rewardedAd
        advertising.answerLoaded()
        manager.setActiveNetworkInfo(online)
        // Restores the network and calls onAvailable on each callback, which lets the waiting
        // owner load.
        manager.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle()
        assertTrue(waiting.isLoaded)
        assertSame(failed, disposed.rewardedAd)
    }
}
