package landscape

import context.LandscapeContext
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape, as the landscape registry's factory makes it for a landscape id. It draws with [renderer]. The loader
 * sets it up with its context and info, then runs the task that [createLoadTask] gives.
 */
open class Stage(val renderer: Renderer) {
    /**
     * Context and info stay null until setup.
     */
    var context: LandscapeContext? = null
        private set

    var info: LandscapeInfo? = null
        private set

    var isDisposed = false
        private set

    open fun setup(context: LandscapeContext, info: LandscapeInfo) {
        this.context = context
        this.info = info
    }

    /** What the landscape loads before it shows; here nothing, so the task finishes at once. */
    open fun createLoadTask(): Task = CompositeTask()

    open fun dispose() {
        // Only marks the stage. Subclasses that override this should call it.
        isDisposed = true
    }
}
