/*
 * Purges expired files under the app's appdata folder. It loads the recorded file entities, walks
 * every file on disk, matches each one to an entity by path, and collects paths that are expired
 * or have no record. SafeMoveFilesTask moves those paths into an appdata folder in the temp dir.
 * The task finishes when the move reports back, or at once when there is nothing to purge.
 */
package yo.lib.mp.model.appdata

import dh.FileEntity
import i5.SafeMoveFilesTask
import core.AndroidContextProvider as ContextHolder
import core.Logger
import rs.lib.mp.file.FileStorage
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import monitoring.CrashReporter
import y6.TimeUtil
import yo.lib.mp.model.options.GeneralOptions
import java.io.File

class PurgeAppdataFilesTask : Task() {
    /**
     * When true, every file matched by its own or a folder entity counts as expired, whatever its
     * expiration time.
     */
    var debugPurgeAll: Boolean = false
    private var expiredEntities: ArrayList<FileEntity>? = null

    override fun doStart() {
        loadAppdataFileEntities()
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(fileEntities: List<FileEntity>) {
        val context = ContextHolder.instance.context
        val now = TimeUtil.gmtNow()
        val appdataDir = File(context.filesDir, "appdata")
        val appdataFiles = ArrayList<File>()
        deepCollectFiles(appdataDir, appdataFiles)
        val files = ArrayList<String>()

        Logger.log("Purging AppData files...")
        val appdataDirPath = appdataDir.path
        val expiredEntities = ArrayList<FileEntity>()
        for (file in appdataFiles) {
            val path = file.path
            if (!path.startsWith(appdataDirPath)) {
                val reporter = CrashReporter.instance
                reporter.setString("path", path)
                reporter.setString("parentPath", appdataDirPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // The +1 skips the separator, so a file appdata/a/b.png gives the relative path
            // a/b.png.
            val relativePath = file.path.substring(appdataDir.path.length + 1)
            var found = false
            for (entity in fileEntities) {
                // A match has three cases: the entity is the file itself, a folder above the file,
                // or a path below the file. The first match ends the search, and only the first
                // two cases can mark the file expired.
                if (relativePath == entity.path || relativePath.startsWith("${entity.path}/") || entity.path.startsWith("$relativePath/")) {
                    val expirationTs = TimeUtil.parseGmt(entity.expirationGmt)
                    // The expiry time is parsed on each match; a file counts as expired once the
                    // current time is past it.
                    val isExpired = now > expirationTs || debugPurgeAll
                    if (relativePath == entity.path || relativePath.startsWith("${entity.path}/")) {
                        if (isExpired) {
                            expiredEntities.add(entity)
                            Logger.log(relativePath + " expired")
                            val entityPath = entity.path
                            // When the entity is a folder, the folder path is queued only once
                            // instead of each file in it, so a folder entity with three files adds
                            // one path.
                            if (relativePath.startsWith("${entityPath}/")) {
                                if (!files.contains(entityPath)) files.add(entityPath)
                            } else {
                                files.add(relativePath)
                            }
                        } else {
                            Logger.log(
                                relativePath + " expires in " +
                                        ((expirationTs - now) / 86400000f).toString() + " days"
                            )
                        }
                    }
                    found = true
                    break
                }
            }
            this.expiredEntities = expiredEntities
            // A file with no matching entity is reported and queued for moving as well.
            if (!found && !files.contains(relativePath)) {
                val reporter = CrashReporter.instance
                reporter.setString("relativePath", relativePath)
                reporter.setInt("installVersionCode", GeneralOptions.installVersionCode)
                reporter.recordException(Exception("file entity not found"))
                Logger.log(relativePath + " file missing in records")
                files.add(relativePath)
            }
        }
        // With nothing to move, the task finishes at once.
        if (files.size == 0) {
            Logger.log("No files to purge. Done.")
            done()
            return
        }
        val dstDir = File(FileStorage.instance.tempDir, "appdata")
        val filePaths = files.toTypedArray()
        val task = SafeMoveFilesTask(appdataDir, dstDir, filePaths)
        task.onFinishCallback = onMoveFiles
        task.start()
    }

    private val onMoveFiles = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val safeMoveFilesTask = event.task as SafeMoveFilesTask
            val okCopyFiles = safeMoveFilesTask.okCopyFiles
            // If copying failed, the error is reported with the paths and the task finishes
            // without touching expiredEntities.
            if (!okCopyFiles) {
                val reporter = CrashReporter.instance
                val copiedFiles = safeMoveFilesTask.paths.contentToString()
                reporter.setString("copiedFiles", copiedFiles)
                reporter.recordException(Exception("Failed to copy files"))
                done()
                return
            }
            val ok = safeMoveFilesTask.isSuccess
            val srcDir = safeMoveFilesTask.srcDir
            val dstDir = safeMoveFilesTask.dstDir
            val paths = safeMoveFilesTask.paths.joinToString("\n")
            val msg = """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=${okCopyFiles}, ok=$ok
    srcDir=$srcDir
    dstDir=$dstDir
    paths=$paths
    """.trimIndent()
            Logger.log(msg)
            cleanExpiredEntities()
            done()
        }
    }

    /**
     * Drops entries whose expiration time has passed from the list kept in expiredEntities.
     * Entries added only because of debugPurgeAll stay in the list.
     */
    private fun cleanExpiredEntities() {
        val now = TimeUtil.gmtNow()
        val expiredEntities = expiredEntities ?: return
        val iterator = expiredEntities.iterator()
        while (iterator.hasNext()) {
            if (now > TimeUtil.parseGmt(iterator.next().expirationGmt)) {
                iterator.remove()
            }
        }
    }

    /**
     * Recurses into folders and adds only files that are not folders. The filter always returns
     * false, so listFiles is used only for its walk and its result is dropped.
     */
    private fun deepCollectFiles(dir: File, results: ArrayList<File>) {
        dir.listFiles { _, fileName ->
            if (fileName == null) return@listFiles false
            val file = File(dir, fileName)
            if (file.isDirectory) {
                deepCollectFiles(file, results)
                return@listFiles false
            }
            results.add(file)
            false
        }
    }
}
