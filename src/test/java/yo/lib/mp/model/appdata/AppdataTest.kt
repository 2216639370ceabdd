/*
 * Checks that AppdataRepository keeps one expiration record per path in the options database. It
 * also checks that PurgeAppdataFilesTask moves files under filesDir/appdata whose record has
 * expired, or which have no record, to the same relative path under cacheDir/appdata. Record
 * writes and the purge show their results only after work on the background thread and then on the
 * main looper has run. Each test therefore pumps both threads through runUntil until its condition
 * holds.
 */
package yo.lib.mp.model.appdata

import android.os.Looper
import common.Platform
import core.Threads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import y6.TimeUtil
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppdataTest {
    private val repository = AppdataRepository()
    private lateinit var appdataDir: File
    private lateinit var tempAppdataDir: File

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Platform.setContext(app)
        appdataDir = File(app.filesDir, "appdata")
        tempAppdataDir = File(app.cacheDir, "appdata")
    }

    /** Lets the background thread and then the main looper run what they hold, until [finished]. */
    private fun runUntil(finished: () -> Boolean) {
        // At most 20 rounds of posting a countdown to the background thread, waiting up to 5 s for
        // it, then idling the main looper; the test fails if finished never returns true.
        repeat(20) {
            val latch = CountDownLatch(1)
            Threads.backgroundThread().post { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            // The return leaves runUntil itself, since repeat is inline and its lambda allows a
            // non-local return.
            if (finished()) return
        }
        fail("did not finish")
    }

    private fun records() = MpOptionsDatabaseAccess.db.appdataFileQueries.selectAll()

    /**
     * Each file's text is its own relative path, so after a purge readText shows that the file
     * arrived at the matching path with its content intact.
     */
    private fun file(dir: File, path: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(path) }

    @Test
    fun markingAFileWritesOneRecordThatEachUseMovesForward() {
        val before = TimeUtil.gmtNow()
        repository.markFileUsage("textures/sky.png", AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)
        runUntil { records().isNotEmpty() }
        val first = TimeUtil.parseGmt(records().single().expirationGmt)
        // The expiration is the marking time plus the given age, so it can be no earlier than
        // before plus that age.
        assertTrue(first >= before + AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)

        // Marking the same path again with a longer age moves the one record forward; single()
        // fails if a second record were added.
        repository.markFileUsage("textures/sky.png", 2 * AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)
        runUntil { TimeUtil.parseGmt(records().single().expirationGmt) > first }
        assertEquals("textures/sky.png", records().single().path)
    }

    @Test
    fun anUnsetExpirationThrowsBeforeAnyRecordIsWritten() {
        // An expiration of 0 is refused on the calling thread with IllegalStateException.
        val e = runCatching { repository.setFileExpirationGmt("a.png", 0L) }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
        // One pumping round lets any write that was queued reach the database before the check for
        // no records.
        runUntil { true }
        assertTrue(records().isEmpty())
    }

    @Test
    fun purgeMovesExpiredAndUnrecordedFilesToTempAndKeepsTheRest() {
        val now = TimeUtil.gmtNow()
        for (path in listOf("keep.png", "old.png", "dir/a.bin", "dir/b.bin", "orphan.txt", "dirx.png")) file(appdataDir, path)
        repository.setFileExpirationGmt("keep.png", now + 86400000L)
        repository.setFileExpirationGmt("old.png", now - 86400000L)
        // A record on a directory covers the files inside it, so dir/a.bin and dir/b.bin expire
        // together.
        repository.setFileExpirationGmt("dir", now - 86400000L)
        // "dir" is no record of "dirx.png", which has its own
        repository.setFileExpirationGmt("dirx.png", now + 86400000L)

        val task = PurgeAppdataFilesTask()
        task.start()
        runUntil { task.isFinished }

        assertTrue(task.isSuccess)
        // Only the two files with a future expiration remain, and the empty dir directory is gone
        // as well.
        assertEquals(setOf("keep.png", "dirx.png"), appdataDir.list()!!.toSet())
        for (path in listOf("old.png", "dir/a.bin", "dir/b.bin", "orphan.txt")) {
            assertEquals(path, File(tempAppdataDir, path).readText())
        }
    }

    @Test
    fun purgeWithNothingToPurgeTouchesNoFile() {
        val kept = file(appdataDir, "textures/sky.png")
        // A record on the directory textures keeps textures/sky.png, which has no record of its
        // own.
        repository.markFileUsage("textures", AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)

        val task = PurgeAppdataFilesTask()
        task.start()
        runUntil { task.isFinished }

        assertTrue(task.isSuccess && kept.exists())
        // The temp directory is created only when something is moved.
        assertFalse(tempAppdataDir.exists())
    }
}
