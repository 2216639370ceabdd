// Working replacement of the engine's stream helpers.
package util

import java.io.Closeable
import java.io.IOException

object StreamUtils {
    /** Closes [c], ignoring a failure to close. */
    fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: IOException) {
        }
    }
}
