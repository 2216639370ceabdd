/*
 * Checks SpriteTreeDownloadTask against a MockWebServer, and SpriteTreePart against files in a
 * temporary folder. zip serves an archive whose .bin entries list the sprite names and whose other
 * entries hold three bytes. download asks for "tree" at 2 with version 5, into its own directory
 * path in each test. Part records its attach and detach calls and has a load permission that the
 * test switches before each refresh. Before each test, setUp gives Platform the Robolectric
 * application, and the server shuts down after each test.
 */
package landscape

import common.Platform
import net.zendezo.runUntilFinished
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SpriteTreeTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * A single stage serves both the downloads and the parts in a test.
     */
    private val landscape = Stage(Renderer())

    @Before
    fun setUp() = Platform.setContext(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.shutdown()

    private fun zip(vararg names: String): MockResponse {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (name in names) {
                zip.putNextEntry(ZipEntry(name))
                // Each .bin line is a path of names: "trunk/leaf" puts leaf under trunk, and
                // "bird" is a child of the root.
                zip.write(if (name.endsWith(".bin")) "trunk/leaf\nbird\n".toByteArray() else byteArrayOf(1, 2, 3))
            }
        }
        return MockResponse().setBody(Buffer().write(out.toByteArray()))
    }

    private fun download(dirPath: String) =
        SpriteTreeDownloadTask(landscape, "tree", 2, server.url("/l").toString(), dirPath).apply { version = 5 }

    @Test
    fun aServedZipGivesTheSpriteTreeAndOneChange() {
        server.enqueue(zip("tree.png", "tree.bin"))
        val task = download("landscapes/a")
        var changes = 0
        // changedEvent fires once for a successful download.
        task.changedEvent.add { changes++ }
        task.start()
        runUntilFinished(task)
        assertTrue(task.isSuccess)
        assertEquals(1, changes)
        assertEquals("/l/tree_2.zip?5", server.takeRequest().path)
        val root = task.spriteTree!!.root
        assertEquals("tree", root.name)
        assertNotNull((root.getChildByName("trunk") as Container).getChildByNameOrNull("leaf"))
        assertNotNull(root.getChildByNameOrNull("bird"))
    }

    @Test
    fun aServerErrorFailsAndARetryAfterTheFixSucceeds() {
        // The first request gets a 500 and the retry gets the zip.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(zip("tree.png", "tree.bin"))
        val task = download("landscapes/b")
        task.start()
        runUntilFinished(task)
        assertEquals("loadError", (task.error as RsError).id)
        assertTrue(task.isUserCanRetryAfterError)
        // retry(true) sends a "manual: true" header on the second request; the first request is
        // taken only to reach it.
        task.retry(true)
        runUntilFinished(task)
        assertTrue(task.isSuccess)
        assertNotNull(task.spriteTree)
        server.takeRequest()
        assertEquals("true", server.takeRequest().getHeader("manual"))
    }

    @Test
    fun aZipWithoutTheExpectedFilesFails() {
        // The archive lacks tree.bin, so the task fails with a message naming the zip and leaves
        // spriteTree null.
        server.enqueue(zip("tree.png"))
        val task = download("landscapes/c")
        task.start()
        runUntilFinished(task)
        assertEquals("Files missing in tree_2.zip", task.error!!.message)
        assertNull(task.spriteTree)
    }

    private class Part(path: String) : SpriteTreePart(path, "tree", "Tree") {
        var allowed = true
        val events = ArrayList<String>()

        override fun isLoadAllowed() = allowed
        override fun onSpriteAttached() { events.add("attached") }
        override fun onSpriteDetached() { events.add("detached") }
        /**
         * Shows the whole tree, whose root is named "tree".
         */
        override fun createSprite(spriteTree: SpriteTree): Container = spriteTree.root
    }

    private fun part(withFiles: Boolean): Part {
        // This is the base path without extension; the part's files are base.png and base.bin.
        val base = File(folder.root, "tree").path
        if (withFiles) {
            File("$base.png").writeBytes(byteArrayOf(1, 2, 3))
            File("$base.bin").writeText("trunk")
        }
        // The part is attached before the test activates it.
        return Part(base).also { it.attach(landscape) }
    }

    @Test
    fun aPartShowsItsPreloadedSpriteOnlyWhileActiveAndAllowed() {
        val part = part(withFiles = true)
        // Nothing is shown until the part is active.
        assertTrue(part.container.children.isEmpty())
        part.setActive(true)
        assertEquals("tree", part.container.children.single().name)
        part.allowed = false
        part.refresh()
        assertTrue(part.container.children.isEmpty())
        // Shown again from the first preload: a new one would fail now.
        folder.root.listFiles()!!.forEach { it.delete() }
        part.allowed = true
        part.refresh()
        assertEquals(1, part.container.children.size)
        part.setActive(false)
        // Each show and each hide fires one event.
        assertEquals(listOf("attached", "detached", "attached", "detached"), part.events)
    }

    @Test
    fun aFailedPreloadAttachesNothing() {
        val part = part(withFiles = false)
        // The files are missing, so activating the part shows nothing and fires no attach.
        part.setActive(true)
        assertTrue(part.container.children.isEmpty())
        assertTrue(part.events.isEmpty())
    }
}
