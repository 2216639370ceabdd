/*
 * Drives a grandpa actor that swaps to a fisherman skeleton, walks to a fishing spot and cycles
 * through fishing animations until 120 seconds have passed. placeAtStart queues the setup
 * commands, and planRoute appends one fishing command per plan. setState starts that command's
 * animation and shows or hides the fish slot. updateFrame calls setState(3) once track 0 finishes.
 * Commands below 2000 go to GrandpaActor.
 */
package app.fitness

import randomizer.Randomizer
import core.DebugFlags
import core.Logger
import geom.Vector2
import kotlin.random.Random
import skeleton.GameObject

class Fisherman(controller: DogController, gameObject: GameObject) : GrandpaActor(controller, gameObject) {

    companion object {
        private val SKEL_FISHERMAN = 2000
        private val START_FISHING = 2001
        private val STOP_FISHING = 2002
        private val FISHING_IDLE = 2003
        private val FISHING_IDLE_SLEEP = 2004
        private val FISHING_SUCCESS = 2005
        private val FISHING_FAIL = 2006
    }

    /**
     * Makes sure FISHING_FAIL is planned at most once per actor.
     */
    private var hasFailed = false

    /**
     * Separate from clock; it picks which of the three outcome commands runs.
     */
    private val random = Randomizer(1)
    private var fishAlpha = 1f

    init {
        setFacingMode(0)
        setForceLimit(1f)
    }

    /**
     * The blend into the cast and the blend from the finish pose back to walking each take 0.9 s;
     * all other pairs use the base duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        return super.getMixDuration(cur, next)
    }

    private fun setFishAlpha(a: Float) {
        fishAlpha = a
        // Alpha goes in the fourth element; the other seven entries stay fixed.
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f))
    }

    override fun setState(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + gameObject.name + ".setState(" + getCommandName(value) + ", " + arg + ")")
        }
        if (value < 2000) {
            super.setState(value, arg)
            return
        }
        when (value) {
            SKEL_FISHERMAN -> {
                setStateIndex(value)
                // Track 0's recorded animation is cleared before the skeleton swap, then
                // walk_normal plays on the new skeleton and state 3 is set straight away.
                trackAnimations[0] = ""
                spineObject.setSkeleton("fisherman.skel")
                playAnimation(0, "walk_normal")
                setState(3)
            }
            START_FISHING -> {
                // START_FISHING turns the actor to direction 1 and STOP_FISHING to direction 2;
                // updateFrame turns back to 1 when stopping finishes.
                setDirection(1)
                playAnimation(0, "fishing_start", false, false)
                setStateIndex(value)
            }
            STOP_FISHING -> {
                setDirection(2)
                playAnimation(0, "fishing_finish", false, false)
                setFishAlpha(0f)
                setStateIndex(value)
            }
            FISHING_IDLE -> {
                playAnimation(0, "fishing_idle", false, false)
                setFishAlpha(0f)
                setStateIndex(value)
            }
            FISHING_IDLE_SLEEP -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                // Sleep start, idle and end are issued in order on track 0; the later two pass
                // true as the fourth argument, where every other state passes false.
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                setFishAlpha(0f)
                setStateIndex(value)
            }
            FISHING_SUCCESS -> {
                playAnimation(0, "fishing_success", false, false)
                // The upper bound of nextInt is exclusive, so one of fish_1, fish_2 or fish_3 is
                // shown at full alpha; every other fishing state hides the fish.
                spineObject.setAttachment("fish", "fish_" + Random.nextInt(1, 4))
                setFishAlpha(1f)
                setStateIndex(value)
            }
            FISHING_FAIL -> {
                playAnimation(0, "fishing_fail", false, false)
                setFishAlpha(0f)
                setStateIndex(value)
            }
        }
    }

    override fun planRoute() {
        val elapsedSec = getElapsedSec()

        // After 120 s the actor stops fishing and follows the fixed exit commands.
        if (elapsedSec > 120) {
            route.add(Pair(STOP_FISHING, 0))
            route.add(Pair(1, 2))
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
        } else {
            // A 1-in-6 roll, made only while no fail has happened yet.
            if (!hasFailed && clock.nextInt(6) == 0) {
                route.add(Pair(FISHING_FAIL, 0))
                hasFailed = true
            } else {
                // 0, 1 or 2 maps to FISHING_IDLE, FISHING_IDLE_SLEEP or FISHING_SUCCESS; e.g. 2
                // gives 2005.
                val num = random.nextInt(3)
                route.add(Pair(FISHING_IDLE + num, 0))
            }
        }
    }

    override fun getCommandName(value: Int): String {
        val name: String
        when (value) {
            SKEL_FISHERMAN -> name = "SKEL_FISHERMAN"
            START_FISHING -> name = "START_FISHING"
            STOP_FISHING -> name = "STOP_FISHING"
            FISHING_IDLE -> name = "FISHING_IDLE"
            FISHING_IDLE_SLEEP -> name = "FISHING_IDLE_SLEEP"
            FISHING_SUCCESS -> name = "FISHING_SUCCESS"
            FISHING_FAIL -> name = "FISHING_FAIL"
            else -> name = super.getCommandName(value)
        }
        return name
    }

    override fun placeAtStart() {
        // Starts at node 2, offset by 2 on z and fully transparent.
        val start = navMesh.getNode(2).getPosition()
        gameObject.setWorldX(start.x)
        gameObject.setWorldZ(start.y + 2f)
        spineObject.setAlpha(0f)
        spineObject.update(0f)
        // The skeleton swap is queued first, and START_FISHING last, after the (1, 3) and (1, 18)
        // entries.
        route.add(Pair(SKEL_FISHERMAN, 0))
        route.add(Pair(1002, 0))
        route.add(Pair(1005, 0))
        route.add(Pair(1, 3))
        route.add(Pair(1, 18))
        route.add(Pair(START_FISHING, 0))
        super.placeAtStart()
    }

    override fun updateFrame(timeMs: Long) {
        super.updateFrame(timeMs)
        val dt = 0.001f * timeMs.toFloat()
        when (state) {
            START_FISHING -> {
                // A zero target force with 4 as the second argument is applied while the cast
                // plays.
                applyForce(Vector2(0f), 4f, dt)
                val trackEntry = tracks[0]
                // A missing or completed track 0 entry ends the state; the same check ends every
                // other fishing state.
                if (trackEntry == null || (trackEntry.isComplete())) {
                    setState(3)
                }
            }
            STOP_FISHING -> {
                val trackEntry = tracks[0]
                if (trackEntry == null || (trackEntry.isComplete())) {
                    setDirection(1)
                    setState(3)
                }
            }
            FISHING_IDLE, FISHING_IDLE_SLEEP, FISHING_SUCCESS, FISHING_FAIL -> {
                val trackEntry = tracks[0]
                if (trackEntry == null || (trackEntry.isComplete())) {
                    setState(3)
                }
            }
        }
    }

}
