// Working replacement of the engine's logger: one line a call, handed to [printer] (stdout by default).
package core

object Logger {
    /** Where the lines go; a test or the host may point it elsewhere. */
    @JvmStatic
    var printer: (String) -> Unit = { println(it) }

    private fun write(level: String, tag: String?, msg: String) {
        printer(if (tag == null) "$level $msg" else "$level [$tag] $msg")
    }

    fun debug(msg: String) = write("D", null, msg)
    fun debug(tag: String, msg: String) = write("D", tag, msg)
    fun info(msg: String) = write("I", null, msg)
    fun info(tag: String, msg: String) = write("I", tag, msg)
    fun i(tag: String, msg: String) = write("I", tag, msg)
    fun log(msg: String) = write("I", null, msg)
    fun warn(msg: String) = write("W", null, msg)
    fun error(tag: String, msg: String) = write("E", tag, msg)
    fun logException(t: Throwable) = write("E", null, getStackTrace(t, true))

    fun getStackTrace(t: Throwable, full: Boolean): String =
        if (full) t.stackTraceToString() else t.toString()
}
