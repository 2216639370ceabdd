package net.zendezo

import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task

/**
 * A task that downloads [url] into the directory [destinationPath].
 *
 * @param url download URL
 * @param destinationPath directory to save the downloaded file in.
 */
abstract class DownloadTask(val url: String, val destinationPath: String) : Task() {
    /** True when the user started the download himself. */
    var manual = false

    /** The downloaded file, once written. */
    var resultFile: LocalFile? = null

    /** Where the task was made, for DownloadAnalytics. */
    val constructionStack: Throwable = Throwable("DownloadTask constructed")
}
