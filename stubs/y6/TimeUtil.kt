// Working replacement of the engine's GMT time helper: a time is milliseconds since 1970 in GMT, 0 meaning
// unset; as text it is ISO-8601 in GMT (2024-05-01T10:00:00Z).
package y6

import java.time.Instant
import java.time.format.DateTimeParseException

object TimeUtil {
    @JvmStatic
    fun nowGmt(): Long = System.currentTimeMillis()

    @JvmStatic
    fun gmtNow(): Long = nowGmt()

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    /** Null for an unset time, so that no key is written for it. */
    @JvmStatic
    fun formatGmt(time: Long): String? = if (isUnset(time)) null else Instant.ofEpochMilli(time).toString()

    /** Unset for a null or unreadable text. */
    @JvmStatic
    fun parseGmt(text: String?): Long {
        if (text == null) return 0L
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }
}
