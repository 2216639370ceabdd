// Working replacement of the engine's repeater: while enabled it runs its action every delayMs on the main
// thread; counter counts the runs since it was enabled.
package core

import timer.TimeoutTimer

class Repeater(delayMs: Long, action: () -> Unit) {
    constructor(action: () -> Unit) : this(DEFAULT_DELAY_MS, action)

    private val timer = TimeoutTimer(delayMs, 0)

    init {
        timer.onTick.add { action() }
    }

    val counter: Int
        get() = timer.tickCount

    fun start() {
        if (!timer.isRunning) timer.start()
    }

    fun stop() = timer.stop()

    fun setEnabled(enabled: Boolean) = if (enabled) start() else stop()

    companion object {
        const val DEFAULT_DELAY_MS = 5000L
    }
}
