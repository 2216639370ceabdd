/*
 * Records when app data files expire. It turns an age into a GMT expiry time, formats it, and
 * writes it with the file path to the options database in a task on a background thread.
 */
package yo.lib.mp.model.appdata

import core.Threads
import rs.lib.mp.task.ThreadTask
import y6.TimeUtil
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {
    companion object {
        /**
         * Seven days in milliseconds (7 × 86,400,000).
         */
        const val TEXTURE_EXPIRATION_AGE_MS = 7 * 86400000L
        const val LANDSCAPE_EXPIRATION_AGE_MS = 7 * 86400000L
    }

    fun markFileUsage(filePath: String, ageMs: Long) {
        val expirationGmt = TimeUtil.gmtNow() + ageMs
        setFileExpirationGmt(filePath, expirationGmt)
    }

    fun setFileExpirationGmt(filePath: String, expirationGmt: Long) {
        // A formatting result of null stops the call here, before any database task is started.
        val gmtString = TimeUtil.formatGmt(expirationGmt) ?: throw IllegalStateException("gmtString is null")
        InsertTask(filePath, gmtString).start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String): ThreadTask(Threads.backgroundThread()) {
        override fun doRun() {
            MpOptionsDatabaseAccess.db.appdataFileQueries.insert(filePath, expirationGmt)
        }
    }
}
