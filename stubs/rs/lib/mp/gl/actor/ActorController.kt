// Working replacement of the engine's actor controller: the actor script of a game object that plays other scripts
// on it, one at a time. playScript cancels the current one (its listener is not told) and starts the new one at once;
// each tick of the controller ticks the current script. Finishing or cancelling the controller cancels its current
// script (reset); disposing it marks it disposed.
package rs.lib.mp.gl.actor

import script.Script
import skeleton.GameObject

abstract class ActorController(actor: GameObject) : ActorScript(actor) {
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

    override fun dispose() {
        isDisposed = true
    }

    public override fun updateFrame(delta: Long) {
        currentScript?.tick(delta)
    }

    override fun reset() {
        currentScript?.cancel()
        currentScript = null
    }
}
