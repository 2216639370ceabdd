// Working replacement of the engine's timer: started, it dispatches onTick every delayMs on the main thread,
// repeatCount times in all (0: until stopped); stop() or a new start() drops the ticks still due.
package timer

import core.Threads
import rs.lib.mp.event.Signal

class TimeoutTimer(private val delayMs: Long, private val repeatCount: Int) {
    val onTick = Signal()

    var isRunning = false
        private set

    /** Ticks since the last start. */
    var tickCount = 0
        private set

    private var run = 0

    fun start() {
        stop()
        isRunning = true
        tickCount = 0
        schedule(run)
    }

    fun stop() {
        isRunning = false
        run++
    }

    private fun schedule(run: Int) {
        Threads.mainThread().postDelayed(delayMs) {
            if (run == this.run) {
                tickCount++
                if (tickCount == repeatCount) isRunning = false
                onTick.dispatch(null)
                if (isRunning && run == this.run) schedule(run)
            }
        }
    }
}
