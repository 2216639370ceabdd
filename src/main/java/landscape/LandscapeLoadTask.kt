package landscape

import common.Platform
import context.LandscapeContext
import rs.lib.mp.task.CompositeTask

/** Loads the landscape [landscapeId] for [landscapeContext] into a stage; [startMs] is when the load began. */
abstract class LandscapeLoadTask(protected val landscapeContext: LandscapeContext, protected var landscapeId: String) : CompositeTask() {
    private var stage: Stage? = null

    protected var startMs = 0L
        private set

    /** The stage, once the load made it. */
    fun getStage(): Stage = stage ?: throw IllegalStateException("No stage yet, landscapeId=$landscapeId")

    protected fun setStage(stage: Stage) {
        this.stage = stage
    }

    override fun doInit() {
        // Zero until the task initialises.
        startMs = Platform.timeMs()
    }
}
