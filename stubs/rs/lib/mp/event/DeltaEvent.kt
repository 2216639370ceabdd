// Working replacement of the engine's tick event: the milliseconds that passed since the host's last tick.
package rs.lib.mp.event

class DeltaEvent(val delta: Long) : Event()
