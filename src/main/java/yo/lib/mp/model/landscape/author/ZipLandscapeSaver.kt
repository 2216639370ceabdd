package yo.lib.mp.model.landscape.author

import core.AppContext
import core.Logger
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes manifest, photo and mask as one uncompressed zip file "<name>.yla" among the authored landscapes;
 * the landscape id is "file://" and its path. The zip is written to a temp file first, which then replaces
 * the landscape's file, so a failed write leaves the existing one intact.
 */
class ZipLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray,
) : LandscapeSaver {
    override fun save(): String? {
        val dirPath = LandscapeUtils.authoredLandscapesDir.path()
        // A given id is saved over in place. Without one, the first free name is taken and its
        // counter stored. No free name means null is returned.
        val path = landscapeId?.removePrefix("file://") ?: LandscapeUtils.findLandscapeName {
            LocalFile(dirPath, "$it.yla").exists()
        }?.let {
            GeneralSettings.savedAuthorLandscapeCounter = it.counter
            "$dirPath/${it.name}.yla"
        } ?: return null
        val file = File(path)
        // The temp file sits beside the target, so the rename stays in one folder. The unique
        // suffix gives each save its own temp file.
        val tmpFile = File(path + "_" + AppContext.uniqueSuffix() + "_temp")
        Logger.info(logTag, "writing to temp file $tmpFile")
        try {
            file.parentFile?.mkdirs()
            ZipOutputStream(tmpFile.outputStream().buffered()).use { os ->
                val blobs = listOf("landscape.ywlj" to manifestJson.toByteArray(), "photo.jpg" to photo, "mask.png" to mask)
                for ((name, bytes) in blobs) {
                    val entry = ZipEntry(name)
                    // A STORED entry needs its size and CRC set before putNextEntry, or
                    // ZipOutputStream throws.
                    entry.method = ZipEntry.STORED
                    ZipLandscapeSafSaver.configureBlobZipEntry(bytes, entry)
                    os.putNextEntry(entry)
                    ZipLandscapeSafSaver.writeBlob(os, bytes)
                    os.closeEntry()
                }
            }
        } catch (e: IOException) {
            // Any IOException, from mkdirs through the last entry, deletes the partial temp file
            // and reports failure.
            Logger.error(logTag, "failed saving: $e")
            tmpFile.delete()
            return null
        }
        // renameTo reports failure by returning false, not by throwing, so the result must be
        // checked.
        if (!tmpFile.renameTo(file)) {
            Logger.error(logTag, "failed renaming temp file to $file")
            tmpFile.delete()
            return null
        }
        // The id keeps the full path, so passing it back later saves over the same file.
        return "file://$path"
    }
}
