// Working replacement of the engine's file helpers: whole-file writes that answer false where they fail.
package rs.lib.mp.file

import core.Logger
import java.io.File
import java.io.IOException

object FileUtils {
    fun writeText(path: String, text: String): Boolean = write(path) { File(path).writeText(text) }

    fun writeBytes(path: String, bytes: ByteArray): Boolean = write(path) { File(path).writeBytes(bytes) }

    private fun write(path: String, block: () -> Unit): Boolean = try {
        block()
        true
    } catch (e: IOException) {
        Logger.error("FileUtils", "can not write $path: $e")
        false
    }
}
