/*
 * Checks HttpDownloadTask, which writes a response body to a file in a directory, and
 * HttpDownloadGroup, which keeps the body in memory, both against a MockWebServer. It also checks
 * how NetworkState and InternetLock affect a download. runUntilFinished idles the main looper and
 * sleeps in turn until the task finishes, and gives up after ten seconds. download starts a task
 * and waits for it, and errorId reads the RsError id of a failed task.
 */
package net.zendezo

import android.net.ConnectivityManager
import android.os.Looper
import common.Platform
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import telemetry.Analytics
import java.io.File

/** Lets okhttp's and the IO threads work and the main looper run what they post, until [task] finished. */
internal fun runUntilFinished(task: Task) {
    // The ten second wall-clock limit makes a task that never finishes fail the test instead of
    // hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!task.isFinished) {
        check(System.currentTimeMillis() < deadline) { "$task did not finish" }
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeping lets the worker threads advance between two idles of the main looper.
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class HttpDownloadTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    private lateinit var dir: File

    @Before
    fun setUp() {
        Platform.setContext(RuntimeEnvironment.getApplication())
        // The directory is not made here; the first test makes it for its stale file, and the
        // others leave it to the download.
        dir = File(folder.root, "downloads")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun download(path: String) =
        HttpDownloadTask(server.url(path).toString(), dir.path).also { it.start(); runUntilFinished(it) }

    private val Task.errorId
        get() = (error as RsError).id

    @Test
    fun downloadsTheServedBytesIntoTheDirectoryReplacingAStaleTempFile() {
        // Holds 8192 bytes that count 0, 1, 2 and so on, wrapping as byte values.
        val bytes = ByteArray(8192) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // A stale temporary file with the target's name plus ".download" must be gone after the
        // download.
        File(dir, "tree_2.zip.download").apply { parentFile!!.mkdirs(); writeText("stale") }
        val task = download("/files/tree_2.zip")
        assertTrue(task.isSuccess)
        val file = File(dir, "tree_2.zip")
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(file.absolutePath, task.resultFile!!.path())
        assertFalse(File(dir, "tree_2.zip.download").exists())
        // progressUnits reach 100 when the task finishes.
        assertEquals(100, task.progressUnits)
        // An analytics event download_file is logged, with the file name as its name param.
        assertTrue(Analytics.events.any { it.name == "download_file" && it.params["name"] == "tree_2.zip" })
    }

    @Test
    fun a404EndsInLoadErrorAndAManualRetrySendsTheManualHeader() {
        server.enqueue(MockResponse().setResponseCode(404))
        // The 404 answers the first request and "data" answers the retry.
        server.enqueue(MockResponse().setBody("data"))
        val task = download("/f.txt")
        assertEquals("loadError", task.errorId)
        // The first request is not manual, so it carries no manual header.
        assertNull(server.takeRequest().getHeader("manual"))
        task.retry(true)
        runUntilFinished(task)
        assertTrue(task.isSuccess)
        assertEquals("true", server.takeRequest().getHeader("manual"))
        // The file is named after the last path segment.
        assertEquals("data", File(dir, "f.txt").readText())
    }

    @Test
    fun offlineTheStateChangesAndAFailureEndsInNoConnection() {
        var changes = 0
        NetworkState.instance.onChange.add { changes++ }
        // Simulates a lost network with no active network info and onLost on each callback; idling
        // delivers exactly one change.
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        manager.setActiveNetworkInfo(null)
        manager.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NetworkState.isConnected())
        assertEquals(1, changes)
        // While offline, a 404 ends in noConnection instead of loadError.
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("noConnection", download("/f.txt").errorId)
    }

    @Test
    fun aLockedInternetFailsAtOnceAndAUrlWithNoPathSegmentEndsInAnErrorBothWithoutARequest() {
        // With the internet locked, start fails at once without idling. The finally block unlocks
        // it for the rest of the test and for other tests.
        InternetLock.locked = true
        try {
            val task = HttpDownloadTask(server.url("/f.txt").toString(), dir.path)
            task.start()
            assertEquals("internetAccessLocked", task.errorId)
        } finally {
            InternetLock.locked = false
        }
        // "/" has no path segment to name a file, so it ends in loadError. requestCount 0 shows
        // that neither download sent a request.
        assertEquals("loadError", download("/").errorId)
        assertEquals(0, server.requestCount)
    }

    private fun fetch(response: MockResponse, processed: MutableList<String>): HttpDownloadGroup {
        server.enqueue(response)
        val group = HttpDownloadGroup(server.url("/hello").toString())
        // Headers, the manual flag, query params and the processor are all set before start.
        group.headers = mapOf("X-App" to "village")
        group.manual = true
        group.setRequestParams(mapOf("v" to "2"))
        group.setProcessor { processed.add(String(it)) }
        group.start()
        runUntilFinished(group)
        return group
    }

    @Test
    fun aGroupFetchesTheBodyIntoMemoryAndHandsItToItsProcessorOnce() {
        val processed = ArrayList<String>()
        val group = fetch(MockResponse().setBody("hello"), processed)
        assertTrue(group.isSuccess)
        assertEquals("hello", String(group.getData()!!))
        assertEquals(200, group.getStatusCode())
        assertEquals("OK", group.getStatusText())
        assertEquals(listOf("hello"), processed)
        val request = server.takeRequest()
        // The request params are appended to the URL as the query ?v=2.
        assertEquals("/hello?v=2", request.path)
        assertEquals("village", request.getHeader("X-App"))
        assertEquals("true", request.getHeader("manual"))
    }

    @Test
    fun aResponseWithNoBodyLeavesNoDataAndCallsNoProcessor() {
        val processed = ArrayList<String>()
        // A 204 has no body, so the group still succeeds but keeps no data and does not call its
        // processor.
        val group = fetch(MockResponse().setResponseCode(204), processed)
        assertTrue(group.isSuccess)
        assertNull(group.getData())
        assertEquals(204, group.getStatusCode())
        assertTrue(processed.isEmpty())
    }
}
