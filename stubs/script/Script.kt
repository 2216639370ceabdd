// Working replacement of the engine's script: a piece of behaviour that the host starts, ticks with the
// milliseconds that passed, and that ends itself with finish(). Ticks reach it only while it runs.
package script

abstract class Script {
    var isRunning = false
        private set

    fun start() {
        isRunning = true
        doStart()
    }

    fun tick(deltaMs: Long) {
        if (isRunning) doTick(deltaMs)
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        doFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doFinish() {
    }
}
