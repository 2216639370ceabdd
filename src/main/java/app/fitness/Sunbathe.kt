/*
 * Places an actor partway along one of two nav edges and runs a sunbathing cycle. States 2000 to
 * 2006 each play one entry of animations at a fixed speed and zero the velocity. planRoute queues
 * one idle variant at a time, picked by weight and by whether track 0 shows a flipped animation.
 * Once the first dispatcher event sets ready, or 120 seconds pass, it queues the stop and the walk
 * back to node 2 to leave.
 */
package app.fitness

import core.DebugFlags
import core.Logger
import geom.Vector2
import randomizer.WeightedRandom
import skeleton.GameObject
import kotlin.random.Random

class Sunbathe(dogController: DogController?, obj: GameObject, mood: Mood) : GrandpaActor(dogController, obj) {
    private var ready = false
    /**
     * For example, a speedMultiplier of 1.5 gives a time scale of 0.5 for every sunbathe
     * animation.
     */
    private val speed = 0.75f / speedMultiplier
    private val animations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
    )

    init {
        setFacingMode(1)

        // Until this first event arrives, planRoute keeps choosing idle variants instead of
        // leaving.
        eventDispatcher.once {
            ready = true
        }
    }

    override fun getHandAnim(walkAnim: String, isDiagonal: Boolean): String? {
        // animations[1] is sunbathe/end. It gets the rotation hand animation only on a diagonal,
        // and null otherwise.
        return if ((walkAnim == animations[1])) {
            if (isDiagonal) "rotation/rotation" else null
        } else {
            super.getHandAnim(walkAnim, isDiagonal)
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        if (animations.contains(name)) {
            return speed
        }
        return super.getTrackTimeScale(trackIndex, name)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && this.isDebug) {
            Logger.debug("===" + actor.name + ".setState(" + this.getCommandName(state) + ", " + arg + ")")
        }
        if (state < 2000) {
            super.setState(state, arg)
        } else {
            this.setStateIndex(state)
            this.setStateArg(arg)
            when (state) {
                2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                    // The state minus 2000 indexes animations, so 2006 plays sunbathe/rotation2.
                    playAnimation(0, this.animations[state - 2000], false)
                    // Velocity is zeroed so the actor stays in place while the animation plays.
                    val zero = Vector2(0f)
                    velocity.x = zero.x
                    velocity.z = zero.y
                }
            }
        }
    }

    override fun updateFrame(frameDurationMs: Long) {
        super.updateFrame(frameDurationMs)
        val dt = frameDurationMs.toFloat() / 1000f
        when (state) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                moveThenInvoke(0, dt)
            }
        }

    }

    override fun planRoute() {
        val list = listOf(animations[4], animations[5])
        // Track 0 shows idle_stomach after 2004 and rotation after 2005. Either one counts as
        // flipped.
        val isFlipped = list.contains(trackAnimations[0])
        if (ready || elapsedTime > 120f) {
            if (isFlipped) {
                // A flipped actor first plays 2006 (rotation2) before the 2001 stop.
                route.add(Pair(2006, 0));
            }
            route.add(Pair(2001, 0));
            addRouteToNode(2)
            route.add(Pair(1004, 0));
            route.add(Pair(5, 0));
        } else {
            if (isFlipped) {
                // With weights 3 to 1, a flipped actor stays in 2004 with 75% chance and plays
                // 2006 otherwise.
                if (WeightedRandom(Pair(3f, 0), Pair(1f, 1)).pick() == 0) {
                    route.add(Pair(2004, 0))
                } else {
                    route.add(Pair(2006, 0));
                }
            } else {
                // Weights 2, 2 and 1 give 2002 and 2003 a 40% chance each, and 2005 a 20% chance.
                val idleVariant = WeightedRandom(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2)).pick()
                when (idleVariant) {
                    0 -> route.add(Pair(2002, 0))
                    1 -> route.add(Pair(2003, 0))
                    else -> route.add(Pair(2005, 0))
                }
            }
        }
    }

    override fun getCommandName(state: Int): String {
        return when (state) {
            2000 -> "SUNBATHE_START"
            2001 -> "SUNBATHE_STOP"
            2002 -> "IDLE_1"
            2003 -> "IDLE_2"
            2004 -> "IDLE_FLIPPED"
            2005 -> "ROTATION_TO"
            2006 -> "ROTATION_FROM"
            else -> super.getCommandName(state)
        }
    }

    override fun placeAtStart() {
        // random edge between two nodes; the start spot lies 40..60% along it
        val segPair = mapOf(2 to 0, 3 to 1).entries.random(Random)
        val fraction = clock.nextFloat() * 0.2f + 0.4f
        // The vector runs from the key node toward the value node, scaled by fraction. Edge 2→0
        // starts from node 2, and edge 3→1 starts from node 3.
        val seg = navMesh.getNode(segPair.value).getPosition().sub(navMesh.getNode(segPair.key).getPosition())
            .mul(fraction)
        route.add(Pair(1001, 0))
        route.add(Pair(1003, 0))
        route.add(Pair(1005, 0))
        // Only the 3→1 edge adds the extra (1, 3) entry.
        if (segPair.value == 1) {
            route.add(Pair(1, 3))
        }
        // The components are negated and then truncated toward zero. A segment of (10.7, -3.2)
        // gives 12 with -10 and 13 with 3.
        route.add(Pair(12, -seg.x.toInt()))
        route.add(Pair(13, -seg.y.toInt()))
        // State 11 receives the edge's value node, either 0 or 1.
        route.add(Pair(11, segPair.value))
        route.add(Pair(2000, 0))
        super.placeAtStart()
    }
}
