// Working replacement of the dog's own script (another part of the program, not in this one): the dog keeps to
// the sequence it was given until someone takes control of it with a mode of their own; while controlled it runs
// the commands it is given. A command runs for COMMAND_MS times its argument (at least once) and then ends, which
// dispatches the finish signal with the command; the dog's state is STATE_COMMAND while one runs, else STATE_IDLE.
// Each command draws a new random factor (0 to 1) that callers use to vary the dog's moves.
package dog

import core.AppContext
import kotlin.random.Random
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import skeleton.GameObject

class DogScript(actor: GameObject) : ActorScript(actor) {
    private val finishEvent = Signal()
    private val random = Random(AppContext.getRandomSeed())
    private var sequence = 0
    private var controlled = false
    private var controlMode = 0
    private var command = 0
    private var commandLeftMs = 0L
    private var pendingCommand: Pair<Int, Int>? = null
    private var randomFactor = 0f

    fun getFinishEvent(): Signal = finishEvent

    /** The dog's own sequence, which is its mode while nobody controls it. */
    fun setSequence(sequence: Int) {
        this.sequence = sequence
    }

    fun getMode(): Int = if (controlled) controlMode else sequence

    fun isControlled(): Boolean = controlled

    fun takeControl(mode: Int) {
        cancelCommand()
        controlled = true
        controlMode = mode
    }

    fun releaseControl() {
        if (!controlled) return
        cancelCommand()
        controlled = false
    }

    /** Starts [command] on the dog's next tick. */
    fun setCommand(command: Int, arg: Int) {
        pendingCommand = Pair(command, arg)
    }

    fun startCommand(command: Int, arg: Int) {
        pendingCommand = null
        this.command = command
        commandLeftMs = COMMAND_MS * maxOf(1, arg)
        randomFactor = random.nextFloat()
    }

    fun isCommandRunning(): Boolean = command != 0

    /** Stops the running or pending command; the finish signal is not dispatched. */
    fun cancelCommand() {
        command = 0
        pendingCommand = null
    }

    fun getCurrentState(): Int = if (command != 0) STATE_COMMAND else STATE_IDLE

    fun getRandomFactor(): Float = randomFactor

    override fun updateFrame(delta: Long) {
        pendingCommand?.let { startCommand(it.first, it.second) }
        if (command == 0) return
        commandLeftMs -= delta
        if (commandLeftMs <= 0L) {
            val ended = command
            command = 0
            finishEvent.dispatch(ended)
        }
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_COMMAND = 1000
        const val COMMAND_MS = 1500L
    }
}
