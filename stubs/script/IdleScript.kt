// Working replacement of the engine's idle script: it does nothing and finishes once its ticks have added up to
// the given milliseconds.
package script

class IdleScript(private val delayMs: Int) : Script() {
    private var elapsedMs = 0L

    override fun doStart() {
        elapsedMs = 0L
        if (delayMs <= 0) finish()
    }

    override fun doTick(deltaMs: Long) {
        elapsedMs += deltaMs
        if (elapsedMs >= delayMs) finish()
    }
}
