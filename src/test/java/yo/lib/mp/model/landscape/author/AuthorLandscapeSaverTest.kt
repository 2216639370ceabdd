/*
 * Tests AuthorLandscapeSaver.save, which writes a manifest, a photo and a mask as landscape.ywlj,
 * photo.jpg and mask.png. Storage.Directory writes them into a folder, Storage.ZipFile writes an
 * uncompressed .yla zip into the authored landscapes directory, and Storage.ZipSafFile writes that
 * zip into a my folder of the storage set in GeneralOptions. New names come from
 * GeneralSettings.savedAuthorLandscapeCounter and skip names already taken. save returns the
 * landscape id, a file URI string, or null when nothing is saved.
 */
package yo.lib.mp.model.landscape.author

import android.net.Uri
import android.os.Looper
import common.Platform
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.landscape.author.AuthorLandscapeSaver.Storage
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class AuthorLandscapeSaverTest {
    private val manifest = """{"name":"My"}"""
    private val photo = byteArrayOf(1, 2, 3, 4)
    private val mask = byteArrayOf(9, 8, 7)
    private lateinit var authorDir: File

    @Before
    fun setUp() {
        Platform.setContext(RuntimeEnvironment.getApplication())
        // With the counter at 4, the next name tried is landscape_5.
        GeneralSettings.savedAuthorLandscapeCounter = 4
        authorDir = File(LandscapeUtils.authoredLandscapesDir.path())
    }

    @After
    fun tearDown() {
        // Clearing the picked storage keeps a ZipSafFile test from affecting the next test; idling
        // runs whatever the saver posted to the main looper.
        GeneralOptions.storageYoWindowFolder = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The entries must come in this order and be STORED, which means they are not compressed.
     */
    private fun assertZip(file: File) = ZipFile(file).use { zip ->
        val entries = zip.entries().toList()
        assertEquals(listOf("landscape.ywlj", "photo.jpg", "mask.png"), entries.map { it.name })
        assertTrue(entries.all { it.method == ZipEntry.STORED })
        val bytes = entries.map { zip.getInputStream(it).readBytes() }
        assertEquals(manifest, String(bytes[0]))
        assertArrayEquals(photo, bytes[1])
        assertArrayEquals(mask, bytes[2])
    }

    @Test
    fun directorySaveTakesTheNextFreeNameAndReplacesItsContentOnTheNextSave() {
        // landscape_5 is already taken, so the save goes on to landscape_6 and the counter ends at
        // 6.
        File(authorDir, "landscape_5").mkdirs()
        val id = AuthorLandscapeSaver(null, Storage.Directory).save(manifest, photo, mask)!!
        val dir = File(authorDir, "landscape_6")
        assertEquals("file://" + dir.path, id)
        assertEquals(6, GeneralSettings.savedAuthorLandscapeCounter)
        assertEquals(manifest, File(dir, "landscape.ywlj").readText())
        assertArrayEquals(photo, File(dir, "photo.jpg").readBytes())
        assertArrayEquals(mask, File(dir, "mask.png").readBytes())

        // Saving with an existing id writes into the same folder and replaces its content: a null
        // photo removes photo.jpg, and no new folder is made.
        assertEquals(id, AuthorLandscapeSaver(id, Storage.Directory).save("{}", null, mask))
        assertEquals(setOf("landscape_5", "landscape_6"), authorDir.list()!!.toSet())
        assertEquals(setOf("landscape.ywlj", "mask.png"), dir.list()!!.toSet())
        assertEquals("{}", File(dir, "landscape.ywlj").readText())
    }

    @Test
    fun zipSaveWritesAStoredYlaThatReadsBack() {
        val id = AuthorLandscapeSaver(null, Storage.ZipFile).save(manifest, photo, mask)!!
        val file = File(authorDir, "landscape_5.yla")
        assertEquals("file://" + file.path, id)
        assertZip(file)
        // The directory holds only the zip, with no other file left beside it.
        assertEquals(listOf(file.name), authorDir.list()!!.toList())
    }

    @Test
    fun zipSaveWithAMissingPartThrowsBeforeWriting() {
        // A zip needs all three parts, so a null photo throws IllegalStateException before the
        // directory is created or the counter moves.
        val e = runCatching { AuthorLandscapeSaver(null, Storage.ZipFile).save(manifest, null, mask) }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
        assertFalse(authorDir.exists())
        assertEquals(4, GeneralSettings.savedAuthorLandscapeCounter)
    }

    @Test
    fun safSaveWritesTheZipIntoTheMyFolderOfThePickedStorage() {
        val root = File(RuntimeEnvironment.getApplication().filesDir, "picked")
        root.mkdirs()
        GeneralOptions.storageYoWindowFolder = Uri.fromFile(root).toString()
        // A counter at 0 gives landscape_1 as the first name.
        GeneralSettings.savedAuthorLandscapeCounter = 0

        val id = AuthorLandscapeSaver(null, Storage.ZipSafFile).save(manifest, photo, mask)
        val file = File(root, "my/landscape_1.yla")
        assertEquals(Uri.fromFile(file).toString(), id)
        assertEquals(listOf(file.name), File(root, "my").list()!!.toList())
        assertZip(file)
        // With the counter back at 0 (app data cleared, the picked folder kept), a new save takes the next free name.
        GeneralSettings.savedAuthorLandscapeCounter = 0
        AuthorLandscapeSaver(null, Storage.ZipSafFile).save(manifest, photo, mask)
        assertEquals(setOf(file.name, "landscape_2.yla"), File(root, "my").list()!!.toSet())
    }

    @Test
    fun safSaveWithoutAPickedStorageSavesNothing() {
        // With no storage set, save returns null and leaves the counter at 4.
        assertNull(AuthorLandscapeSaver(null, Storage.ZipSafFile).save(manifest, photo, mask))
        assertEquals(4, GeneralSettings.savedAuthorLandscapeCounter)
    }
}
