/*
 * Downloads one URL into a file in destinationPath, named after the URL's last path segment.
 * doStart and doRetry create a Main-dispatcher scope and launch downloadFile, unless the internet
 * lock is on, in which case the task ends with an error at once. The body is streamed on the IO
 * dispatcher into a ".download" temp file, with progress posted on Main, and the temp file is then
 * renamed to the target name. Exceptions from the coroutine go to DownloadErrorHandler, which ends
 * the task with a connection or load error, and doFinish cancels the scope.
 */
package net.zendezo

import telemetry.Analytics
import android.net.Uri
import i18n.Strings as I18n
import java.io.File
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import core.DebugFlags
import core.Logger
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.TaskEvent

/**
 * A download task.
 *
 * @constructor creates a task.
 * @param url download URL
 * @param destinationPath directory to save the downloaded file in.
 */
class HttpDownloadTask(url: String, destinationPath: String): DownloadTask(url, destinationPath) {
    private var request: Request? = null
    /**
     * Created fresh by doStart and doRetry; cancelScope cancels it and clears it together with
     * job.
     */
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    /**
     * Does nothing when no scope exists, so calling it again after a retry or finish has no
     * effect.
     */
    private fun cancelScope() {
        val s = scope
        if (s != null) {
            s.cancel()
            job = null
            scope = null
        }
    }

    private fun startDownload(manual: Boolean) {
        // Checked before launching, so a locked state finishes the task without any network call
        // or file being created.
        if (InternetLock.isLocked()) {
            val e = RsError("internetAccessLocked", I18n.translate("Update error"))
            e.setDetails("InternetLock activated")
            errorFinish(e)
            return
        }

        // With this handler in the launch context, any exception from downloadFile goes to
        // DownloadErrorHandler, including the IOException for unsuccessful replies and the
        // checkNotNull failure for a URL without path segments.
        val h = DownloadErrorHandler(CoroutineExceptionHandler.Key,  this)
        // doStart and doRetry assign scope just before calling this, so the safe call launches the
        // coroutine.
        job = scope?.launch(h) { downloadFile(manual) }
    }

    private suspend fun downloadFile(manual: Boolean) {
        var targetFile: File? = null
        var tempFile: File? = null
        val dirFile = File(destinationPath)
        withContext(Dispatchers.IO) {
            dirFile.mkdirs()
            // For a URL whose path ends in /files/map.zip, the target is map.zip and the temp file
            // is map.zip.download.
            val lastSegment = checkNotNull(Uri.parse(url).lastPathSegment)
            targetFile = File(dirFile, lastSegment)
            tempFile = File(dirFile, targetFile!!.name + ".download")
            // Removes a partial file left by an earlier attempt; sink(false) below also opens it
            // without appending.
            if (tempFile!!.exists()) {
                tempFile!!.delete()
            }
        }
        val tf = targetFile!!
        val td = tempFile!!

        Analytics.logEvent("download_file", HashMap<String, String>().apply {
            put("name", tf.name)
        })
        Logger.i(TAG, "download_file, path=${tf.path}")

        DownloadAnalytics.trackDownload(url, constructionStack, name, manual)

        val request = Request.Builder().url(url).addHeader("Cache-Control", "no-cache")
        if(manual) request.addHeader("manual", "true")
        val req = request.build()
        this.request = req


        withContext(Dispatchers.IO) {
            Logger.i(TAG, "performing request $url")
            val response = HttpClientHolder.getClient().newCall(req).execute()

            Logger.i(TAG, "performing response=$response $url")
            // The response is closed before throwing to release the connection; the exception then
            // reaches DownloadErrorHandler.
            if (!response.isSuccessful) throw IOException("Error response code ${response.code}").also { response.close() }

            val body = response.body
            // With a null body no temp file is written, so the rename below fails and the task
            // ends with the save error.
            if (body != null) {
                // contentLength is -1 when unknown, which makes the percentage negative; it is
                // then reported as 0. With 2,048 of 8,192 bytes read, p is 25.
                val total = body.contentLength()
                var progress = 0L
                val source = body.source()

                val sink = td.sink(false).buffer()
                val buffer = sink.buffer
                // Reads at most 8,192 bytes per call directly into the sink's buffer; -1 marks the
                // end of the stream.
                var bytesRead = source.read(buffer, 8192)
                while (bytesRead != -1L) {
                    // Writes complete segments through to the file, leaving a partial tail
                    // buffered until flush.
                    sink.emitCompleteSegments()
                    progress += bytesRead
                    val p = (100 * progress / total).toInt()
                    val p2 = p.coerceIn(0, 100)

                    // Each chunk switches to Main to report progress, and the IO loop waits for
                    // that before reading on.
                    withContext(Dispatchers.Main) {
                        if (DebugFlags.enabled) Logger.i(TAG, "downloadProgress: $p2 of 100 for $url")
                        this@HttpDownloadTask.progress(p2, 100)
                    }

                    bytesRead = source.read(buffer, 8192)
                }
                sink.flush()
                sink.close()
                source.close()
            }
        }

        Logger.i(TAG, "onDownloadComplete(), uri=$url")

        // A cancelled task returns here without renaming the file or reporting success or failure.
        if (isCancelled) return

        // renameTo returns false rather than throwing, so a failed rename ends the task through
        // errorFinish with a generic error.
        if (td.renameTo(tf)) {
            resultFile = LocalFile(tf.absolutePath)
            handleSuccess()
        } else {
            Logger.i(TAG, "downloadFile: ERROR renaming ${td.absolutePath} to ${tf.absolutePath}")
            resultFile = LocalFile(tf.absolutePath)
            val error = RsError("error", I18n.translate("Error"), "Error saving download file")
            errorFinish(error)
        }
    }

    private fun handleSuccess() {
        val p = resultFile
        // downloadFile assigns resultFile just before calling this, so the check passes on that
        // path.
        checkNotNull(p)
        Logger.i(TAG, "Download success, file path=${p.path()}, exists=${p.exists()}")
        done()
    }

    /**
     * Hook. Cancels the download scope when the task finishes.
     *
     * @param e event.
     */
    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    /**
     * Hook. Restarts the download in a new scope.
     *
     * @param manual indicates if the download is started manually by the user.
     */
    override fun doRetry(manual: Boolean) {
        // Clears the error from the failed attempt so the restarted task does not carry it.
        error = null
        // Cancelling the old scope first stops any download still running before a new one starts
        // in a fresh scope.
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * Hook. Starts the download.
     */
    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    companion object {
        private const val TAG = "HttpDownload"
    }

    /**
     * Passing CoroutineExceptionHandler.Key to AbstractCoroutineContextElement lets the coroutine
     * machinery find this element as the launch's exception handler.
     */
    class DownloadErrorHandler(key: CoroutineExceptionHandler.Key, private val task: HttpDownloadTask) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val uri = task.url
            Logger.i(TAG, "onDownloadError(), error=$exception, uri=$uri")

            var m = I18n.translate("Network error")
            val id: String
            // Chooses "noConnection" when the device reports no network and "loadError" otherwise;
            // both errors carry the URL in their details.
            if (!NetworkState.isConnected()) {
                m = I18n.translate("No connection")
                id = "noConnection"
            } else {
                id = "loadError"
            }
            val e = RsError(id, m)
            e.setDetails("url=${task.url}")
            task.errorFinish(e)
        }
    }
}
