/*
 * Turns a landscape archive into files. doInit queues an HTTP download into the directory. The
 * download's callback queues the unzip step only when the download succeeded and gave a file. The
 * unzip step runs on the background thread: it writes each entry under the directory, deletes the
 * archive, then checks the expected files.
 */
package landscape

import core.Threads
import net.zendezo.HttpDownloadTask
import rs.lib.mp.RsError
import rs.lib.mp.file.Directory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.ThreadTask
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Downloads [landscape]'s "<fileName>_<index>.zip" from [url] into [dir], unpacks it there on the background thread
 * and checks that the expected files came with it; the zip itself is deleted.
 */
class LandscapeZipDownloadTask(val landscape: Stage, val fileName: String, val index: Int, private val url: String, val dir: Directory) : CompositeTask() {
    /**
     * Paths relative to dir; when the list is empty, nothing is checked.
     */
    private var expectedFiles: List<String> = emptyList()
    private var manual = false

    fun setExpectedFiles(files: List<String>) {
        expectedFiles = files
    }

    /**
     * Must be set before the task inits, because doInit copies it onto the download.
     */
    fun setManual(manual: Boolean) {
        this.manual = manual
    }

    override fun doInit() {
        setName("LandscapeZipDownloadTask, url=$url")
        val download = HttpDownloadTask(url, dir.path)
        download.manual = manual
        download.onFinishCallback = Task.Callback {
            val zip = download.resultFile
            // The unzip step is added from the finish callback, so it follows the download; a
            // failed download adds nothing.
            if (download.isSuccess && zip != null) add(UnzipTask(File(zip.path())))
        }
        add(download)
    }

    private inner class UnzipTask(private val zip: File) : ThreadTask(Threads.backgroundThread()) {
        override fun doRun() {
            ZipInputStream(zip.inputStream()).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    val file = File(dir.path, entry.name)
                    if (entry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    // An entry can name a file in a folder that has no directory entry of its own,
                    // so its parent folders are made first.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                }
            }
            zip.delete()
            val missing = expectedFiles.filter { !File(dir.path, it).isFile }
            // The check runs after the archive is deleted, so the files that were unpacked stay on
            // disk when this error fails the task.
            if (missing.isNotEmpty()) throw RsError("error", "Files missing in ${zip.name}", "missing=$missing")
        }
    }
}
