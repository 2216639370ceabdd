// Working replacement of the engine's script: a piece of behaviour that the host starts, ticks with the
// milliseconds that passed, and that ends itself with finish() or is cancelled from outside. Ticks reach it only
// while it runs. Finishing runs doFinish, then tells the listener, then disposes the script; cancelling runs
// doCancel and disposes it without telling the listener.
package script

abstract class Script {
    var isRunning = false
        private set

    /** Told once the script finishes by itself; the controller that plays the script sets it. */
    var listener: Listener? = null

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
        listener?.onScriptFinished(this)
        dispose()
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        doCancel()
        dispose()
    }

    open fun dispose() {
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doFinish() {
    }

    protected open fun doCancel() {
    }

    interface Listener {
        fun onScriptFinished(s: Script)
    }
}
