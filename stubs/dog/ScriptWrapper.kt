// Working replacement of the engine's script wrapper: a script that runs another one as its own, so that the
// wrapped script can be swapped without changing the game object's script slot.
package dog

import script.Script

class ScriptWrapper(private var script: Script?) : Script() {
    fun getCurrentScript(): Script? = script

    override fun doStart() {
        script?.start()
    }

    override fun doTick(deltaMs: Long) {
        script?.tick(deltaMs)
    }

    override fun doFinish() {
        script?.finish()
    }

    override fun doCancel() {
        script?.cancel()
    }
}
