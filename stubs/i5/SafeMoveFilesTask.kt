// Working replacement of the engine's safe move: copies the files or folders first, and deletes the sources
// only when every copy succeeded, on the background thread. A failed copy leaves the sources and removes the
// copies; okCopyFiles tells which case it was, isSuccess whether the deletes succeeded too.
package i5

import core.Threads
import rs.lib.mp.task.ThreadTask
import java.io.File
import java.io.IOException

class SafeMoveFilesTask(val srcDir: File, val dstDir: File, val paths: Array<String>) : ThreadTask(Threads.backgroundThread()) {
    @Volatile
    var okCopyFiles = false
        private set

    override fun doRun() {
        try {
            paths.forEach { File(srcDir, it).copyRecursively(File(dstDir, it), overwrite = true) }
        } catch (e: IOException) {
            paths.forEach { File(dstDir, it).deleteRecursively() }
            throw e
        }
        okCopyFiles = true
        val failed = paths.filter { !File(srcDir, it).deleteRecursively() }
        if (failed.isNotEmpty()) throw IOException("can not delete $failed in $srcDir")
    }
}
