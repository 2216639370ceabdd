/*
 * Downloads a sprite-tree zip for one landscape file, then loads the sprite tree from disk. doInit
 * adds a ThreadTask on the platform main thread that builds a LoadTask. LoadTask first waits for
 * any DownloadGate check task, then runs a LandscapeZipDownloadTask. On success,
 * ZipDownloadListener adds a SpriteTreeDiskLoadTask on the renderer's thread, and
 * LoadTask.doFinish stores its sprite tree. doRetry repeats the chain with a fresh main-thread
 * task. In beta builds a static map keyed by zip URL reports a crash when two tasks for the same
 * URL and renderer run at once.
 */
package landscape

import java.util.HashMap

import common.Flags
import core.Logger as Log
import common.Platform
import monitoring.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.Directory
import rs.lib.mp.file.DownloadGate
import rs.lib.mp.file.FileStorage
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

class SpriteTreeDownloadTask(val landscape: Stage, val fileName: String, private val index: Int, dirUrl: String, dirPath: String) : SpriteTreeLoadTask(landscape.renderer) {
    /**
     * Appended as a query string when non-zero; it must be set before zipUrl is first read,
     * because that value is computed lazily only once.
     */
    var version = 0
    private var mainThreadTask: ThreadTask? = null

    // Dispatched when the load task starts.
    var changedEvent = Signal()
    /**
     * Passed as the priority of the disk load task built in ZipDownloadFactory.
     */
    var loadPriority = 2

    /**
     * Example: fileName "trees", index 3 and version 7 give dirUrl + "/trees_3.zip?7"; with
     * version 0 the "?7" part is omitted.
     */
    private val zipUrl by lazy {
        val zipName = "${fileName}_$index.zip"
        var zipUrl = "$dirUrl/$zipName"
        if (version != 0) {
            zipUrl += "?${version}"
        }
        zipUrl
    }

    init {
        // Checks that construction runs on the renderer's thread.
        renderer.threadController.checkThread()
    }

    private val remoteDir = Directory(FileStorage.rootPath, dirPath)
    /**
     * Null when FileStorage has no secondary root path.
     */
    private var localDir: Directory? = FileStorage.secondaryRootPath?.let { Directory(it, dirPath) }
    /**
     * Captured in beta builds so that a later duplicate launch can report where this task was
     * started.
     */
    private var launchStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        if (Flags.isBeta) {
            launchStack = RuntimeException()
            val stage = checkNotNull(renderer.stage)
            stageName = stage.name
        }
        isUserCanRetryAfterError = true
    }

    override fun doInit() {
        setName("SpriteTreeDownloadTask(), $zipUrl")
        val stage = checkNotNull(renderer.stage)
        if (Flags.isBeta) {
            launchStack = RuntimeException()
            stageName = stage.name
            val pending = launchMap[zipUrl]
            // Only a duplicate on the same renderer, compared by hash code, is reported; the map
            // entry is then overwritten with this task.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                val reporter = CrashReporter
                reporter.setString("stageName", stageName)
                reporter.setString("zipUrl", zipUrl)
                reporter.setBoolean("pending.finished", pending.isFinished)
                reporter.setBoolean("pending.cancelled()", pending.isCancelled)
                reporter.setString("pending.error", "" + pending.error)
                reporter.setInt("renderer.hash", renderer.hashCode())
                reporter.setInt("pending.renderer.hash", pending.renderer.hashCode())
                if (pending.launchStack != null) {
                    reporter.setString("pending.stack", Log.getStackTrace(pending.launchStack!!, true))
                }
                reporter.reportException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            launchMap[zipUrl] = this
        }
        val mainThreadTask: ThreadTask = ThreadTask(Platform.mainThread(), MainThreadTaskFactory())
        mainThreadTask.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl")
        // If the main-thread task ends cancelled while this task is not, this task is cancelled
        // too, carrying the cancellation upward.
        mainThreadTask.onFinishCallback = Task.Callback {
            if (!this@SpriteTreeDownloadTask.isCancelled && mainThreadTask.isCancelled) {
                this@SpriteTreeDownloadTask.cancel()
            }
        }
        add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    /**
     * Throws if the previous main-thread task is still running. manual becomes the manual flag of
     * the zip download.
     */
    override fun doRetry(manual: Boolean) {
        // Clears the previous error before the new attempt is added.
        error = null
        if (mainThreadTask?.isRunning == true) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val mainTaskFactory = MainThreadTaskFactory()
        mainTaskFactory.manual = manual
        val mainThreadTask: ThreadTask = ThreadTask(Platform.mainThread(), mainTaskFactory)
        mainThreadTask.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl")
        add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (Flags.isBeta) {
            launchMap.remove(zipUrl)
        }
        // A cancelled finish can leave the main-thread task still running, so it is cancelled here
        // explicitly.
        if (isCancelled) {
            val t = mainThreadTask
            if (t != null && t.isRunning) {
                Log.info("Before mainThreadTask.cancel()")
                t.cancel()
            }
        }
        mainThreadTask = null
    }

    override fun toString(): String = super.toString() + ", zipUrl=$zipUrl"

    /**
     * Runs on the main thread in order: the optional gate check task, then the zip download, then
     * the disk load added by ZipDownloadListener; manual is forwarded to the zip download.
     */
    private inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        var loadTask: ThreadTask? = null
        private val finishListener: Task.Callback = ZipDownloadListener(this@SpriteTreeDownloadTask, this)

        private fun createZipTask(): Task? {
            // A null check task means there is no gate to wait for, and doInit starts the download
            // at once.
            val zipTask = DownloadGate.createCheckTask() ?: return null
            zipTask.onFinishCallback = Task.Callback {
                onCacheCheckFinish()
            }
            return zipTask
        }

        private fun onCacheCheckFinish() {
            startZipDownload()
        }

        override fun doInit() {
            setName("LoadTask(), fileName=${fileName}")
            val zipTask = createZipTask()
            if (zipTask != null) {
                add(zipTask)
                return
            }
            startZipDownload()
        }

        private fun startZipDownload() {
            DownloadGate.register(this)
            val zipTask = LandscapeZipDownloadTask(landscape, fileName, index, zipUrl, remoteDir)
            // The zip is expected to contain the .png and .bin files named after fileName.
            zipTask.setExpectedFiles(listOf(fileName + ".png", fileName + ".bin"))
            zipTask.setManual(manual)
            zipTask.onFinishCallback = finishListener
            add(zipTask)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // Success implies the disk load task was added by ZipDownloadListener;
                // checkNotNull fails otherwise.
                val diskLoadTask = checkNotNull(loadTask)
                val result = diskLoadTask.task as SpriteTreeDiskLoadTask
                spriteTree = result.spriteTree
                // A successful disk load with no sprite tree is reported to the crash reporter
                // rather than thrown, and spriteTree stays null.
                if (spriteTree == null) {
                    val reporter = CrashReporter
                    reporter.setString("diskLoadTask.error", result.error?.toString())
                    reporter.setBoolean("diskLoadTask.isSuccess", result.isSuccess)
                    reporter.setBoolean("diskLoadTask.isStarted", result.isStarted)
                    reporter.reportException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            loadTask = null
        }

        override fun doStart() {
            super.doStart()
            // Dispatches changedEvent with a null payload each time a LoadTask starts, including
            // on every retry.
            changedEvent.dispatch(null)
        }
    }


    private inner class MainThreadTaskFactory() : TaskBuilder {
        var manual: Boolean = false

        override fun build(): Task {
            return LoadTask(manual)
        }
    }

    private class ZipDownloadListener(
        private val owner: SpriteTreeDownloadTask,
        private val loadTask: LoadTask
    ) : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val zipDownloadTask = e.task as LandscapeZipDownloadTask

            // A failed zip download adds no disk load, and a disposed renderer fails the LoadTask
            // with an error instead of loading.
            if (!zipDownloadTask.isSuccess) return
            if (owner.renderer.isDisposed) {
                loadTask.errorFinish(RsError("error", "Error"))
                return
            }
            // Prepare and load SpriteTree structure from file
            val thread = owner.renderer.threadController
            val diskLoadTask: ThreadTask = ThreadTask(thread, ZipDownloadFactory(owner, zipDownloadTask))
            loadTask.add(diskLoadTask)
            // Recorded so that LoadTask.doFinish can read the sprite tree from this task.
            loadTask.loadTask = diskLoadTask
        }
    }

    private class ZipDownloadFactory(private val owner: SpriteTreeDownloadTask, val zip: LandscapeZipDownloadTask) : TaskBuilder {
        override fun build(): Task {
            // The disk path is the zip task's directory joined with its file name, and the owner's
            // params are copied onto the loader.
            val spriteTreeLoadTask: SpriteTreeLoadTask = SpriteTreeDiskLoadTask(owner.renderer, zip.dir.path + "/" + zip.fileName, owner.loadPriority)
            spriteTreeLoadTask.params = owner.params
            return spriteTreeLoadTask
        }
    }

    companion object {
        // Running tasks by zip URL, to detect parallel loads of the same file.
        private var launchMap = HashMap<String, SpriteTreeDownloadTask>()
    }
}
