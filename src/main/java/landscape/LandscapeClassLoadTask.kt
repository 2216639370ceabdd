/*
 * Loads a landscape by its id. It resolves a stage factory from the registry, falling back to the
 * village landscape for unknown ids, then syncs the landscape info as a child task. The stage is
 * created, set up and given its own load task only after that sync succeeds, and only then is
 * loaded set. On finish the task logs the load time when loaded, and disposes the stage if the
 * task was cancelled after loading.
 */
package landscape

import core.Logger as Log
import common.Platform
import context.LandscapeContext
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(landscapeContext: LandscapeContext, landscapeId: String) : LandscapeLoadTask(landscapeContext, landscapeId) {

    private lateinit var info: LandscapeInfo

    /**
     * Set only once the stage has been set up; it gates both the timing log and the stage disposal
     * in doFinish.
     */
    private var loaded = false

    init {
        setName("LandscapeClassLoadTask, landscapeId=" + landscapeId)
    }

    override fun doInit() {
        super.doInit()
        val landscapeCollection = landscapeContext.landscapeRegistry
        var stageFactory = landscapeCollection.findFactory(landscapeId)
        if (stageFactory == null) {
            Log.warn("landscape not found, id=" + landscapeId)
            landscapeId = VILLAGE_ID
            stageFactory = landscapeCollection.findFactory(VILLAGE_ID)
            if (stageFactory == null) {
                throw IllegalStateException("Required value was null.")
            }
        }
        val info = LandscapeInfo(landscapeId)
        this.info = info
        val l = info.syncToMainInfo()
        l.onFinishCallback = Task.Callback { e: TaskEvent ->
            if (!l.isSuccess) return@Callback
            setStage(stageFactory())
            // When the stage or the context owner is already disposed, the callback stops without
            // an error and loaded stays false.
            if (getStage().isDisposed) return@Callback
            if (landscapeContext.owner.isDisposed) return@Callback
            check(!info.getViews().isEmpty())
            getStage().setup(landscapeContext, info)
            loaded = true
            val stageTask = getStage().createLoadTask()
            add(stageTask, false)
        }
        add(l, false)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) {
            val stageInfo = checkNotNull(getStage().info)
            Log.info("\"" + stageInfo.getManifest().getName() + "\" landscape load time: " + (Platform.timeMs() - startMs) / 1000f + " sec")
        }
        if (isCancelled && loaded) {
            getStage().dispose()
        }
    }

    companion object {
        /** The landscape that an unknown id falls back to. */
        const val VILLAGE_ID = "com.yowindow.village"
    }
}
