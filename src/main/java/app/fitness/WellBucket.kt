/*
 * Drives a well-visit actor whose walking, home-in and home-out animations come from the well set.
 * State 2000 also starts a separate well spine, found by the name well_spn in the container.
 * During that state, updateFrame copies the actor's track time onto the well's track 0 on every
 * frame and switches to state 3 once the actor's track completes. getCurrentSpeed gives well walk
 * animations the plain walk speed times walkSpeedFactor.
 */
package app.fitness

import core.DebugFlags
import core.Logger
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import skeleton.GameObject

/**
 * Walks from node 2 to node 33, takes water, then walks back and leaves. The whole route is queued
 * in placeAtStart, so planRoute adds nothing.
 */
class WellBucket(dogController: DogController?, obj: GameObject) : GrandpaActor(dogController, obj) {

    init {
        setFacingMode(1)
    }

    override fun getWalkAnim(angle: Float, rotated: Boolean): String {
        // Other move modes use the base animations. For an angle of 20 or more, a rotated walk
        // uses diagonal_walk_45 and an unrotated walk uses diagonal_walk_from_45.
        return if (moveMode == "walk") {
            if (rotated) {
                // Below an angle of 20, a diagonal walk shows the empty bucket when direction is
                // 1 and the full bucket otherwise. A straight walk always shows the empty bucket.
                if (angle < 20) {
                    if (direction == 1) {
                        "well/walk_empty_bucket"
                    } else {
                        "well/walk_full_bucket"
                    }
                } else {
                    "well/diagonal_walk_45"
                }
            } else if (angle < 20) {
                "well/walk_empty_bucket"
            } else {
                "well/diagonal_walk_from_45"
            }
        } else super.getWalkAnim(angle, rotated)
    }

    override fun planRoute() {
    }

    override fun getHomeInPair(): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getHomeOutPair(): Pair<String, String> {
        // Calling this also sets direction 1 and refreshes facing, so the actor turns whenever the
        // pair is requested.
        setDirection(1)
        updateFacing()
        return Pair("well/home_out", "open_home_out")
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // home_out starts with no blend, and home_in_45 blends over 0.25 seconds.
        if (next.contains("home_out")) return 0f
        if (next.contains("home_in_45")) return 0.25f
        return super.getMixDuration(cur, next)
    }

    private fun getWellCreature(): GameObject {
        return container.getChildByName("well_spn") as GameObject
    }

    private fun getWellSpine(): SpineObject {
        return getWellCreature().getBody().getSpineObject()
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + actor.name + ".setState(" + getCommandName(state) + ", " + arg + ")")
        }
        if (state < 2000) {
            super.setState(state, arg)
        } else {
            this.setStateIndex(state)
            this.setStateArg(arg)
            when (state) {
                2000 -> {
                    playAnimation(0, "well/take_water", false)
                    // The well's track 0 starts together with the actor's take_water, so
                    // updateFrame can match their times.
                    getWellSpine().setAnimation(0, "animation", false, false)
                    val zero = Vector2(0f)
                    velocity.x = zero.x
                    velocity.z = zero.y
                }
            }
        }
    }

    override fun getCommandName(state: Int): String {
        return when (state) {
            2000 -> "TAKE_WATER"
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
        addRouteBetween(2, 33)
        route.add(Pair(2000, 0))
        addRouteBetween(33, 2)
        route.add(Pair(1004, 0))
        route.add(Pair(5, 0))
        super.placeAtStart()
    }

    override fun updateFrame(frameDurationMs: Long) {
        super.updateFrame(frameDurationMs)
        if (state == 2000) {
            // keep the well animation in step with the actor's track
            val entry = tracks[0]
            val spineState = getWellSpine().state
            val wellTrack = spineState.getCurrent(0)
            // Time is copied only while both tracks exist.
            if (entry != null && wellTrack != null) {
                wellTrack.trackTime = entry.trackTime
            }
            // A missing or completed actor track ends the state. State 3 is below 2000, so it goes
            // to the base class.
            if (entry == null || entry.isComplete()) {
                setState(3)
            }
        }
    }

    override fun getCurrentSpeed(): Float {
        // With no animation on track 0, the speed is 0.
        val moveAnimation = spineObject.state.getCurrent(0)?.animationName ?: return 0f
        // Any well animation whose name contains walk, including the diagonal ones, moves at the
        // walk speed.
        return if (moveAnimation.startsWith("well/") && moveAnimation.contains("walk")) walkSpeed * walkSpeedFactor else super.getCurrentSpeed()
    }
}
