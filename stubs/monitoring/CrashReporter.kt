// Stand-in for the crash reporting service, which is not rebuilt: the keys and the exceptions reported go to
// the log.
package monitoring

import core.Logger

object CrashReporter {
    @JvmStatic
    val instance: CrashReporter
        get() = this

    fun setString(key: String, value: String?) = Logger.info(TAG, "$key=$value")

    fun setInt(key: String, value: Int) = Logger.info(TAG, "$key=$value")

    fun setBoolean(key: String, value: Boolean) = Logger.info(TAG, "$key=$value")

    fun recordException(t: Throwable) = Logger.error(TAG, "recorded $t")

    fun reportException(t: Throwable) = recordException(t)

    fun report(t: Throwable) = recordException(t)

    private const val TAG = "CrashReporter"
}
