// Working replacement of the engine's landscape world: its clock (the local hour, read from the app clock that
// the host's ticks advance, so it is night from 21:00 to 6:00), its time state (busy while the time is being
// moved by hand), its weather type, and the change signal, dispatched whenever one of them is set.
package scene

import core.AppContext
import rs.lib.mp.event.Signal

class World {
    val clock = Clock()
    val timeState = TimeState()
    private val events = Events()

    var weatherType = 0
        set(value) {
            field = value
            events.onChange.dispatch(this)
        }

    fun getEvents(): Events = events

    inner class Clock {
        private var startHour = 12f

        /** The hour of the day (0 to 24) when the app clock read 0. */
        fun setStartHour(hour: Float) {
            startHour = hour
            events.onChange.dispatch(this@World)
        }

        fun getHour(): Float = (startHour + AppContext.currentTimeMillis() / 3_600_000f) % 24f

        fun isNight(): Boolean = getHour().let { it < 6f || it >= 21f }
    }

    inner class TimeState {
        private var busy = false

        fun isBusy(): Boolean = busy

        fun setBusy(busy: Boolean) {
            this.busy = busy
            events.onChange.dispatch(this@World)
        }
    }

    class Events {
        val onChange = Signal()
    }
}
