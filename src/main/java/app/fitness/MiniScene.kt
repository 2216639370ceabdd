/*
 * Drives an actor that walks to random nav nodes and plays short gestures, states 2000 to 2005,
 * one for each entry in animations. After 60 seconds of elapsed time it heads to node 2 and leaves
 * instead. A speed factor is recomputed from mood intensity in every updateFrame and applied to
 * gesture tracks through getTrackTimeScale. The first dispatcher event replaces the pending route
 * with a fixed exit sequence, unless the state is already 1004 or 5.
 */
package app.fitness

import core.DebugFlags
import core.Logger
import randomizer.Randomizer
import skeleton.GameObject
import kotlin.random.Random

class MiniScene(dogController: DogController?, obj: GameObject, private val mood: Mood) : GrandpaActor(dogController, obj) {
    /**
     * Draws the gesture indices used in planRoute.
     */
    private val random = Randomizer(2)
    private val animations: Array<String> = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
    )

    private var speedFactor: Float = 1f

    init {
        setFacingMode(1)
        setWalkSpeedFactor(0.65f)

        eventDispatcher.once {
            resetIdleQueue()
        }
    }

    private fun resetIdleQueue() {
        // States 1004 and 5 are the last two entries of the exit queued below, so an actor that
        // has already reached them keeps its route.
        if (!listOf(1004, 5).contains(state)) {
            route.clear()
            route.add(Pair(1008, 0))
            route.add(Pair(14, 2))
            route.add(Pair(1009, 0))
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        // Only gesture animations get the mood-driven scale; walking and the other animations keep
        // the base scale.
        if (name in animations) return speedFactor
        return super.getTrackTimeScale(trackIndex, name)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + actor.name + ".setState(" + getCommandName(state) + ", " + arg + ")")
        }
        // Codes below 2000 go to the base class. Higher codes index animations by state - 2000, so
        // 2003 plays scratch_beard.
        if (state < 2000) {
            super.setState(state, arg)
        } else {
            this.setStateIndex(state)
            this.setStateArg(arg)
            when (state) {
                2000, 2001, 2002, 2003, 2004, 2005 -> {
                    playAnimation(0, animations[state - 2000], false)
                }
            }
        }
    }

    override fun planRoute() {
        // Once elapsed time passes 60, each plan sends the actor to node 2 and then queues the
        // exit.
        if (elapsedTime > 60f) {
            addRouteToNode(2)
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
        } else {
            val nodes = listOf(7, 9, 34, 2, 3, 18, 1, 23, 0, 5)
            // retry random nodes until a route is added
            while (addRouteToNode(nodes.random(Random)) == 0) {
            }
            // Each wander is followed by a run of gestures whose length is drawn from clock.
            val count = clock.nextInt(2, 5)
            for (i in 0 until count) {
                // Each gesture is 2000 plus an index bounded by animations.size, which matches the
                // range handled in setState.
                route.add(Pair(2000 + random.nextInt(animations.size), 0))
            }
        }

    }

    override fun getCommandName(state: Int): String {
        return when (state) {
            2000 -> "FORGOT"
            2001 -> "IT_SEEMS"
            2002 -> "LOOK IN SKY"
            2003 -> "SCRATCH_BEARD"
            2004 -> "SCRATCH_HEAD"
            2005 -> "FLOWER"
            else -> super.getCommandName(state)
        }

    }

    override fun placeAtStart() {
        val p = navMesh.getNode(2).getPosition()
        actor.worldX = p.x
        actor.worldZ = p.y + 2
        spineObject.alpha = 0f
        route.add(Pair(1001, 0))
        route.add(Pair(1002, 0))
        route.add(Pair(1005, 0))
        // The extra 1007 entry is queued only when the mood is good.
        if (mood.isGood()) {
            route.add(Pair(1007, 0))
        }
        super.placeAtStart()
    }

    override fun updateFrame(frameDurationMs: Long) {
        super.updateFrame(frameDurationMs)
        // 0.7 at mood level 0 down to 0.5 at mood level 1
        speedFactor = (0.5f - 0.7f) * mood.getIntensity() + 0.7f
        val dt = frameDurationMs.toFloat() * 0.001f
        when (state) {
            2000, 2001, 2002, 2003, 2004, 2005 -> {
                // While a gesture plays, track 0 is advanced by the frame time in seconds.
                moveThenInvoke(0, dt)
            }
        }

    }

    override fun getHandAnim(walkAnim: String, isDiagonal: Boolean): String? {
        animations.forEach {
            if ((walkAnim == it)) {
                // A diagonal walk on a gesture animation uses the rotation hand animation. A
                // non-diagonal one falls through to super.
                if (isDiagonal) return "rotation/rotation"
            }
        }
        return super.getHandAnim(walkAnim, isDiagonal)
    }

    override fun onFinish() {
        super.onFinish()
        // The umbrella is added after the base finish handling has run.
        addUmbrella()
    }
}
