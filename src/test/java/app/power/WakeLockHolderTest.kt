/*
 * Checks that WakeLockHolder keeps one Android wake lock held from the first acquire to the
 * release that balances it, and that it rejects an acquire made off the main thread. Before each
 * test, setUp gives Platform the Robolectric application.
 */
package app.power

import common.Platform
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WakeLockHolderTest {
    @Before
    fun setUp() {
        Platform.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun holdsOneAndroidWakeLockFromFirstAcquireToLastRelease() {
        // Only this first acquire returns true; the lock it makes is the latest one the shadow
        // power manager saw.
        assertTrue(WakeLockHolder.acquireWakeLock())
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // A nested acquire returns false and makes no new lock.
        assertFalse(WakeLockHolder.acquireWakeLock())
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        assertFalse(WakeLockHolder.releaseWakeLock())
        assertTrue(lock.isHeld)
        // Only the release that balances the first acquire returns true and frees the lock.
        assertTrue(WakeLockHolder.releaseWakeLock())
        assertFalse(lock.isHeld)
        assertFalse(WakeLockHolder.isHeld())
    }

    @Test
    fun refusesCallsOffMainThreadAndReleaseWhileNothingHeld() {
        var error: Throwable? = null
        // join waits for the worker thread, so error is set before the check below.
        thread { error = runCatching { WakeLockHolder.acquireWakeLock() }.exceptionOrNull() }.join()
        assertTrue(error is IllegalStateException)
        // A release with nothing held returns false rather than throwing.
        assertFalse(WakeLockHolder.releaseWakeLock())
        assertFalse(WakeLockHolder.isHeld())
    }
}
