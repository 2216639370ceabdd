// Working replacement of the engine's actor script: a script that drives one game object. Starting it places
// the actor (placeAtStart), each tick runs updateFrame, finishing it runs onFinish and then resets the actor
// (reset), and cancelling it resets the actor.
package rs.lib.mp.gl.actor

import script.Script
import skeleton.GameObject

abstract class ActorScript(val actor: GameObject) : Script() {
    override fun doStart() {
        placeAtStart()
    }

    override fun doTick(deltaMs: Long) {
        updateFrame(deltaMs)
    }

    override fun doFinish() {
        onFinish()
        reset()
    }

    override fun doCancel() {
        reset()
    }

    protected open fun placeAtStart() {
    }

    protected open fun updateFrame(delta: Long) {
    }

    protected open fun onFinish() {
    }

    open fun reset() {
    }
}
