/*
 * Drives a grandpa actor that walks to a dig spot and loops a dig animation, adding its own
 * commands numbered 2000 and up to those of GrandpaActor. planRoute appends command pairs to
 * route, and setState starts the matching animation. updateFrame moves the actor during digging
 * and ends DIG once the actor strays stateArg units from targetPoint. The event listener, a
 * 1-in-10 treasure roll or more than 120 elapsed seconds switch planning to a fixed exit sequence.
 * Mood intensity scales how fast the dig animations play through speedFactor.
 */
package app.fitness

import core.DebugFlags
import core.DirectionUtils
import core.Logger
import geom.Vector2
import skeleton.GameObject

class Digger(controller: DogController, gameObject: GameObject, private val mood: Mood) : GrandpaActor(controller, gameObject) {


    /**
     * Set only by the eventDispatcher listener; once true, planRoute plans the exit and
     * updateFrame leaves DIG on the next frame.
     */
    private var activated = false

    /**
     * Indexed by command value minus 2000, so the order must match DIG, DIG_START and
     * DIG_TREASURE.
     */
    private val digAnimations = arrayOf("dig", "dig_start", "dig_treasure")

    /**
     * DIG distances are measured from this point; placeAtStart sets it, and every start of DIG
     * resets it to the actor's own position.
     */
    private var targetPoint = Vector2(0f, 0f)

    private var speedFactor = 1f

    init {

        setFacingMode(1)
        eventDispatcher.add {
            activated = true
            route.add(Pair(9, 0))
        }
    }

    companion object {
        private val DIG = 2000
        private val DIG_START = 2001
        private val DIG_TREASURE = 2002
    }

    /**
     * Only the three dig animations take speedFactor; all others keep the base time scale.
     */
    override fun getTrackTimeScale(trackIndex: Int, animationName: String): Float {
        for (a in digAnimations) {
            if (a == animationName) {
                return speedFactor
            }
        }
        return super.getTrackTimeScale(trackIndex, animationName)
    }


    override fun getCurrentSpeed(): Float {
        val entry = spineObject.getState().getCurrent(0)
        // Stays 0 when track 0 has no entry or no name, and during "dig" outside the window below,
        // so the actor holds still.
        var result = 0f
        if (entry != null) {
            val animationName = entry.getAnimationName()
            if (animationName != null) {
                // Normalized phase within the current loop; e.g. a track time of 1.5 s on a 2 s
                // animation gives 0.75, which falls inside the movement window.
                val l = entry.getTrackTime() / entry.getTrackDuration() % 1
                if (animationName == digAnimations[0]) {
                    // only during digging anim
                    if (0.67391306f <= l && l <= 0.8152174f) {
                        // set dig phase - apply little movement
                        result = walkSpeed * 0.5f
                    }
                } else {
                    result = super.getCurrentSpeed()
                }
            }
        }

        return result
    }

    override fun setState(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + gameObject.name + ".setState(" + getCommandName(value) + ", " + arg + ")")
        }
        // Values below 2000 belong to the base class and never reach the lookup into
        // digAnimations.
        if (value < 2000) {
            super.setState(value, arg)
            return
        }
        setStateIndex(value)
        stateArg = arg
        when (value) {
            DIG -> {
                // Re-anchoring here makes the 300-unit limit in updateFrame count from where this
                // dig began.
                targetPoint = worldPosition
                playAnimation(0, digAnimations[value - 2000], true)
            }
            DIG_START, DIG_TREASURE -> {
                playAnimation(0, digAnimations[value - 2000], false)
            }
        }
    }

    override fun planRoute() {

        // True when track 0 is already playing "dig"; otherwise digging is opened with DIG_START
        // first.
        val isFirstDigAnim = trackAnimations[0] == digAnimations[0]

        if (activated || getElapsedSec() > 120) {
            route.add(Pair(14, 2))
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
        } else {
            if (isFirstDigAnim) {
                // About a 1-in-10 chance per plan of finding treasure, after which the actor
                // leaves by the same exit sequence.
                if (clock.nextInt(10) == 0) {
                    route.add(Pair(DIG_TREASURE, 0))
                    route.add(Pair(14, 2))
                    route.add(Pair(1004, 0))
                    route.add(Pair(5, 0))
                } else {
                    //target point left of actor
                    val leftDistToTarget = gameObject.getWorldX() - targetPoint.x
                    if (leftDistToTarget > 0 && Math.abs(leftDistToTarget) > 150) {
                        route.add(Pair(1006, 0))
                    } else if (leftDistToTarget < 0 && Math.abs(leftDistToTarget) > 150) {
                        route.add(Pair(1006, 1))
                    }
                    // The 300 becomes stateArg, the distance from targetPoint at which updateFrame
                    // ends DIG.
                    route.add(Pair(DIG, 300))
                }
            } else {
                route.add(Pair(DIG_START, 0))
                route.add(Pair(DIG, 300))
            }
        }
    }

    override fun getCommandName(value: Int): String {
        var result: String
        when (value) {
            DIG -> result = "DIGS"
            DIG_START -> result = "DIG_START"
            DIG_TREASURE -> result = "TREASURE"
            else -> result = super.getCommandName(value)
        }
        return result
    }


    override fun placeAtStart() {
        // Picks node 36 or node 20 with equal odds.
        val r = listOf(36, 20).random()
        route.add(Pair(1001, 0))
        route.add(Pair(1002, 0))
        route.add(Pair(1005, 0))
        if (r == 20) {
            // For node 20 the target is derived from that node and the offset from node 3 scaled
            // by 0.99; the offset is also passed, truncated to Int, as the args of commands 12 and
            // 13.
            val dist = navMesh.getNode(r).getPosition().sub(navMesh.getNode(3).getPosition()).mul(0.99f)
            targetPoint = navMesh.getNode(r).getPosition().add(dist)
            route.add(Pair(14, 3))
            route.add(Pair(12, dist.x.toInt()))
            route.add(Pair(13, dist.y.toInt()))
            route.add(Pair(11, r))
        } else {
            targetPoint = navMesh.getNode(r).getPosition()
            route.add(Pair(14, r))
        }
        super.placeAtStart()
    }

    override fun updateFrame(timeMs: Long) {
        super.updateFrame(timeMs)
        // e.g. with speedMultiplier 1, intensity 0 gives 0.7 and intensity 1 gives 1.0, so lower
        // intensity slows the dig animations.
        speedFactor = (0.3f * mood.getIntensity() + 0.7f) / speedMultiplier
        val dt = timeMs / 1000f
        when (state) {
            DIG -> {
                val dir = DirectionUtils.sign(direction)
                val speed = getCurrentSpeed()
                // While getCurrentSpeed is 0, the second argument is 6 instead of transitionTime.
                applyForce(Vector2(dir * speed, 0f), if (speed > 0) transitionTime else 6f, dt)
                val leftDistToTarget = Math.abs(gameObject.getWorldX() - targetPoint.x)
                // The state ends when the event listener has fired or the actor has drifted at
                // least stateArg units from targetPoint horizontally.
                if (activated || leftDistToTarget >= stateArg) {
                    setState(3)
                }
            }
            DIG_START, DIG_TREASURE -> {
                moveThenInvoke(0, dt)
            }
        }
    }

    override fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        // "dig_start" is not in this check and falls through to the base class.
        if (walkAnim == digAnimations[0] || walkAnim == digAnimations[2]) {
            return if (rotated) "rotation/rotation" else null
        }
        return super.getHandAnim(walkAnim, rotated)
    }

}
