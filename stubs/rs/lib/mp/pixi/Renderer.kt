// Stand-in for the engine's renderer (the renderer is not rebuilt): the thread it draws on, the stage it draws and
// whether it is disposed, which it never is here: the host that disposes it is not part of this program. It draws
// nothing.
package rs.lib.mp.pixi

import core.Threads
import rs.lib.mp.thread.ThreadController

open class Renderer(val threadController: ThreadController = Threads.mainThread()) {
    val stage = Stage()

    val isDisposed = false

    init {
        stage.setRenderer(this)
    }
}
