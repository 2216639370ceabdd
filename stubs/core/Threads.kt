// Working replacement of the engine's thread registry: the main and the background thread controllers.
package core

import rs.lib.mp.thread.ThreadController

object Threads {
    private val main by lazy { ThreadController.createMain() }
    private val background by lazy { ThreadController.createWorker("background") }

    @JvmStatic
    fun mainThread(): ThreadController = main

    @JvmStatic
    fun backgroundThread(): ThreadController = background
}
