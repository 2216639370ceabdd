// Stand-in for the engine's renderer (the renderer is not rebuilt): the thread it draws on, the stage it draws and
// whether it is disposed. It draws nothing.
package rs.lib.mp.pixi

import core.Threads
import rs.lib.mp.thread.ThreadController

open class Renderer(val threadController: ThreadController = Threads.mainThread()) {
    val stage = Stage()

    var isDisposed = false
        private set

    init {
        stage.setRenderer(this)
    }

    fun dispose() {
        isDisposed = true
    }
}
