// Working replacement of the engine's actor controller: the script of a game object that plays other scripts on
// it, one at a time. playScript cancels the current one (its listener is not told) and starts the new one at once;
// each tick of the controller ticks the current script. Finishing or cancelling the controller cancels its current
// script; disposing it marks it disposed.
package rs.lib.mp.gl.actor

import script.Script
import skeleton.GameObject

abstract class ActorController(val actor: GameObject) : Script() {
    var currentScript: Script? = null
        private set

    var isDisposed = false
        private set

    /** True while the controller itself runs (started and not yet finished, cancelled or disposed). */
    val isActive: Boolean
        get() = isRunning && !isDisposed

    fun playScript(script: Script, listener: Script.Listener) {
        currentScript?.cancel()
        currentScript = script
        script.listener = listener
        script.start()
    }

    override fun doStart() {
        placeAtStart()
    }

    override fun doTick(deltaMs: Long) {
        updateFrame(deltaMs)
    }

    override fun doFinish() {
        reset()
    }

    override fun doCancel() {
        reset()
    }

    override fun dispose() {
        isDisposed = true
    }

    protected open fun placeAtStart() {
    }

    open fun updateFrame(deltaMs: Long) {
        currentScript?.tick(deltaMs)
    }

    open fun reset() {
        currentScript?.cancel()
        currentScript = null
    }
}
