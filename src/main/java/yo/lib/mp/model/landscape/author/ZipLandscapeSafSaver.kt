/*
 * Saves a landscape as an uncompressed zip file with the ".yla" extension in the user's landscape
 * folder, using the Storage Access Framework. save writes the zip to a temp document and renames
 * any existing file of the same name to a backup. It then renames the temp document to the final
 * name and deletes the backup. Exceptions are logged and yield null. writeToZip stores the
 * manifest, photo and mask in that order as STORED entries. The companion helpers supply the size
 * and CRC such entries need before writing.
 */
package yo.lib.mp.model.landscape.author

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import util.StreamUtils

import saf.SafUtils

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import core.AndroidContextProvider
import core.AppContext
import core.Logger

import okhttp3.internal.closeQuietly

import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage

class ZipLandscapeSafSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray,
) : LandscapeSaver {
    private val context: Context = AndroidContextProvider.instance.context

    override fun save(): String? {
        // Stays null until the last step, so every early return and caught exception yields null.
        var landscapeId: String? = null
        try {
            val landscapeStorage = YoStorage.getLandscapeStorage() ?: return null
            val landscapeDir = landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            if (landscapeDir == null || !landscapeDir.exists()) {
                Logger.info("ZipLandscapeSafSaver", "can not find landscape dir $landscapeDir")
                return null
            }
            // A given id is parsed as a document URI, and its display name becomes the file to
            // overwrite. If it cannot be resolved, a new name is chosen below.
            var landscapeFileName: String? = this.landscapeId?.let { landscapeId ->
                DocumentFile.fromSingleUri(context, Uri.parse(landscapeId))?.name
            }

            if (landscapeFileName == null) {
                // Candidate names are probed with the ".yla" suffix among landscapeDir's children.
                // The counter of the name found is stored in GeneralSettings.
                landscapeFileName = LandscapeUtils.findLandscapeName { landscapeIdBase ->
                    SafUtils.findChild(landscapeDir, "$landscapeIdBase.yla")?.exists() == true
                }?.let {
                    GeneralSettings.savedAuthorLandscapeCounter = it.counter
                    "${it.name}.yla"
                }
            }

            if (landscapeFileName == null) {
                return null
            }

            // For example, "abc.yla" is staged as "abc.yla_<millis>_temp", so the live file is
            // untouched while the zip is written.
            val tmpName = landscapeFileName + "_" + System.currentTimeMillis() + "_temp"
            val tmpFile = landscapeDir.createFile("application/yowindow", tmpName)
            if (tmpFile == null) {
                Logger.info("ZipLandscapeSafSaver", "problem creating temp file")
                return null
            }

            Logger.info("ZipLandscapeSafSaver", "writing to temp file ${tmpFile.uri}")
            val outputStream = context.contentResolver.openOutputStream(tmpFile.uri)
            if (outputStream == null) {
                Logger.info("ZipLandscapeSafSaver", "Failed to open OutputStream")
                return null
            }
            // writeToZip closes the zip stream it wraps around outputStream.
            writeToZip(outputStream)
            outputStream.flush()
            outputStream.closeQuietly()

            // A backup is sought only when overwriting an existing id, because a newly chosen name
            // was picked not to exist.
            val landscapeBackupFile = if (this.landscapeId != null) landscapeDir.findFile(landscapeFileName) else null
            val landscapeBackupSaved =
                if (landscapeBackupFile != null && landscapeBackupFile.exists()) {
                    // The original is renamed aside rather than deleted, so it survives until the
                    // temp file takes its name. A failed rename returns null and leaves the temp
                    // file in place.
                    val backupRenamed = landscapeBackupFile.renameTo("${landscapeFileName}_${AppContext.uniqueSuffix()}_old")
                    if (!backupRenamed) {
                        Logger.info("ZipLandscapeSafSaver", "failed renaming!")
                        return null
                    }
                    true
                } else
                    false

            Logger.info("ZipLandscapeSafSaver", "renaming temp file to normal")
            // A failed final rename is only logged, and save still returns an id.
            if (!tmpFile.renameTo(landscapeFileName)) {
                Logger.info("ZipLandscapeSafSaver", "failed renaming!")
            } else if (landscapeBackupSaved) {
                Logger.info("ZipLandscapeSafSaver", "deleting old file backup ok=${landscapeBackupFile?.delete()}")
            }
            // The id is the temp document's URI, read after the rename.
            landscapeId = tmpFile.uri.toString()
        } catch (e: Exception) {
            Logger.error("ZipLandscapeSafSaver", "failed saving: $e")
            Logger.logException(e)
        }
        return landscapeId
    }

    private fun writeToZip(stream: OutputStream) {
        Logger.debug("ZipLandscapeSafSaver", "writeToZip")
        // For STORED entries, ZipOutputStream requires size, compressed size and CRC to be set
        // before putNextEntry; otherwise it throws ZipException.
        val os = ZipOutputStream(BufferedOutputStream(stream))
        try {
            os.setLevel(ZipEntry.STORED)

            val manifestBytes = manifestJson.toByteArray(Charset.forName("utf-8"))
            val manifestEntry = ZipEntry("landscape.ywlj")
            manifestEntry.method = ZipEntry.STORED
            Logger.debug("ZipLandscapeSafSaver", "writeToZip: writing manifest blob ...")
            configureBlobZipEntry(manifestBytes, manifestEntry)
            os.putNextEntry(manifestEntry)
            writeBlob(os, manifestBytes)

            val photoEntry = ZipEntry("photo.jpg")
            photoEntry.method = ZipEntry.STORED
            Logger.debug("ZipLandscapeSafSaver", "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, photoEntry)
            os.putNextEntry(photoEntry)
            writeBlob(os, photo)

            val maskEntry = ZipEntry("mask.png")
            maskEntry.method = ZipEntry.STORED
            Logger.debug("ZipLandscapeSafSaver", "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, maskEntry)
            os.putNextEntry(maskEntry)
            writeBlob(os, mask)

            os.flush()
            // Each putNextEntry closes the previous entry, so only the last one needs closing
            // here.
            os.closeEntry()
        } finally {
            // The stream is closed even when writing fails, and the exception still reaches save's
            // catch.
            StreamUtils.closeQuietly(os)
        }
        Logger.debug("ZipLandscapeSafSaver", "writeToZip: finished")
    }

    companion object {
        /**
         * Stored bytes are written as they are, so compressedSize equals size; a 3-byte array
         * gives size 3, compressedSize 3 and its CRC32.
         */
        fun configureBlobZipEntry(bytes: ByteArray, zipEntry: ZipEntry) {
            val crc = CRC32()

            crc.update(bytes, 0, bytes.size)
            zipEntry.size = bytes.size.toLong()
            zipEntry.compressedSize = bytes.size.toLong()
            zipEntry.crc = crc.value
        }

        fun writeBlob(outputStream: OutputStream, bytes: ByteArray) {
            // Writes the whole array in one call and flushes straight after.
            outputStream.write(bytes, 0, bytes.size)
            outputStream.flush()
            Logger.debug("ZipLandscapeSafSaver", "writePhotoBlob: " + bytes.size + " bytes written")
        }
    }
}
