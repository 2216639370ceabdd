/*
 * Drives a dog or duck actor, chosen by isDuck, through a swimming outing. The outing is a queue
 * of (state, arg) pairs in route; states from 2000 up are handled here and lower ones pass to the
 * superclass. placeAtStart fills the whole queue up front from mood and clock, and the event
 * handler in init replaces it with a shorter exit sequence. setState starts each state's animation
 * and stores targets in xOffset and targetX. updateFrame then moves the actor and, for most
 * states, calls setState(3) once that state's end condition holds. The duck's turn-around finishes
 * asynchronously through SpineFlipListener and ResumeSwimAction posted on the landscape's thread
 * controller.
 */
package app.fitness

import app.actor.VillageLandscape
import core.DebugFlags
import core.Logger
import geom.Vector2
import kotlin.math.roundToInt
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.GameObject
import stage.EventSource

class SwimmingDuck(
    controller: DogController,
    obj: GameObject,
    private val isDuck: Boolean,
    private val mood: Mood
) :
    GrandpaActor(controller, obj) {
    /**
     * Signed distance from the actor to targetX, taken when a swim or slide state starts.
     * Afterwards only its sign is used: it picks the travel direction and which side of targetX
     * ends the state.
     */
    private var xOffset = 0f
    /**
     * Absolute X at which states 2003, 2012, 2013 and 2016 stop, measured from navMesh node 18.
     */
    private var targetX = 0f
    /**
     * Playback speed for the swimming loops in getTrackTimeScale, recomputed every frame in
     * updateFrame from mood intensity.
     */
    private var speedScale: Float = 1f
    /**
     * These getters look up children by name on every access, so each is null whenever the
     * container has no GameObject child with that name; every use goes through ?. calls.
     */
    private val splashSpine: SpineObject?
        get() = this.splashActor?.body?.spineObject
    private val splashActor: GameObject?
        get() = container.getChildByNameOrNull("splash") as? GameObject

    private val splashLoopSpine: SpineObject?
        get() = this.splashLoopActor?.body?.spineObject

    private val splashLoopActor: GameObject?
        get() = container.getChildByNameOrNull("splash_loop") as? GameObject

    init {
        setFacingMode(1)
        // Whenever the dispatcher fires, the remaining route is thrown away and replaced with an
        // exit sequence, unless the actor is already coming ashore (2005 or 2015). Example: a dog
        // in state 2000 facing direction 1 gets 8, 2000, 2003/140, 2002/500, 2005, then 1/2, 1004,
        // 5.
        this.eventDispatcher.add {
            if (listOf(2005, 2015).contains(state)) return@add
            route.clear()
            route.add(Pair(8, 0))
            // States 2000 and 2007 are queued again, so the jump or water test still plays before
            // the exit.
            if (listOf(2000, 2007).contains(state)) {
                route.add(Pair(state, 0))
            }
            // && binds tighter than ||, so this means state 4, or any state from 2000 except 2007,
            // 2008, 2010 and 2011; those four skip the way out of the water.
            if (state == 4 || state >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(
                    state
                )
            ) {
                if (isDuck) {
                    // duck turns around and comes ashore

                    route.add(Pair(2014, 0))
                    // After turning to direction 1 (2014 with arg 0), the duck swims to node 18's
                    // X plus 90.
                    route.add(Pair(2012, 90))
                    route.add(Pair(2015, 0))
                } else {
                    // come out of the water
                    if (state == 2004 || state == 4) {
                        // In state 2004 or 4, surface first; 2001 with arg 0 turns to direction 1.
                        // Otherwise, when facing direction 2, dive and then surface so the dog
                        // ends up facing direction 1.
                        route.add(Pair(2001, 0))
                    } else if (direction == 2) {
                        route.add(Pair(2004, 0))
                        route.add(Pair(2001, 0))
                    }

                    // Swim to node 18's X plus 140 × 1.421875 = 199.0625, idle for 500, then climb
                    // out.
                    route.add(Pair(2003, 140))
                    route.add(Pair(2002, 500))
                    route.add(Pair(2005, 0))
                }
            }

            // Same closing tail as placeAtStart; setState(3) starts it.
            route.add(Pair(1, 2))
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
            setState(3)
        }
    }

    /**
     * Scales only the four swimming loops. With speedScale = 0.6 × intensity + 0.7, intensity 1
     * plays them at 1.3× and intensity 0 at 0.7×.
     */
    override fun getTrackTimeScale(i: Int, name: String): Float {
        return when (name) {
            "duck/swimming",
            "duck/swimming_idle",
            "swimming/swim",
            "duck/swimming_idle2" -> this.speedScale
            else -> super.getTrackTimeScale(i, name)
        }
    }

    override fun getCurrentSpeed(): Float {
        // No current animation on track 0 means a speed of 0. duck/krya_krya gets a fixed 0.1, and
        // everything else uses the superclass value.
        val animationName = this.spineObject.state.getCurrent(0)?.animationName ?: return 0f
        when (animationName) {
            "duck/krya_krya" -> {
                return 0.1f
            }
        }

        return super.getCurrentSpeed()
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) Logger.debug("===" + actor.name + ".setState(" + getCommandName(state) + ", " + arg + ")")
        // States below 2000 belong to the superclass. From 2000 on, the index and arg are stored
        // here before the animation starts, so updateFrame sees the new state.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setStateIndex(state)
        setStateArg(arg)

        var track: SpineTrackEntry? = null
        when (state) {
            2000 -> {
                val prefix = if (isDuck) "duck" else "swimming"

                // The jump is picked from the track 0 animation name: any name containing "run"
                // gives the running jump.
                if (trackAnimations[0].contains("run")) {
                    // the dog is running
                    playAnimation(0, "$prefix/jump_after_run", false)
                } else {
                    playAnimation(0, "$prefix/jump_water", false)
                }
            }
            2001 -> {
                // arg 1 turns to direction 2 and anything else to direction 1. updateFacing
                // applies it at once, unlike state 2014.
                setDirection(if (arg == 1) 2 else 1)
                updateFacing()
                playAnimation(0, "swimming/float", false)

            }
            2002 -> {
                // The arg is the idle time, counted down in updateFrame.
                setStateTimer(arg.toLong())
                playAnimation(0, "swimming/idle", true)
            }
            2003 -> {
                // Target is node 18's X plus arg × 1.421875; for example, arg 550 gives an offset
                // of 782.03125. The splash loop shown here follows the actor in updateFrame and is
                // hidden again on arrival and in states 2001, 2004 and 2007.
                this.targetX = this.navMesh.findNode(18).position.x + arg * 1.421875f
                this.xOffset = this.targetX - actor.worldX
                playAnimation(0, "swimming/swim", true)
                splashLoopSpine?.setAnimation(0, "animation", true, false)
                splashLoopSpine?.alpha = 0.5f
                splashLoopSpine?.visible = true
            }
            2004 -> {
                playAnimation(0, "swimming/dive", false)
            }
            2005 -> {
                // Zeroes velocity components 0 and 2 (a zero vector's x and y), so no swimming
                // drift carries into the climb-out.
                this.velocity.values[0] = Vector2(0.0f).x
                this.velocity.values[2] = Vector2(0.0f).y
                playAnimation(0, "swimming/get_out_of_water", false)
                playAnimation(0, "swimming/shake_after_water", false, true)
            }
            2007 -> {
                // Picks one of the two water-testing variants at random.
                if (clock.nextBoolean())
                    playAnimation(0, "swimming/testing_water", false)
                else
                    playAnimation(0, "swimming/testing_water2", false)
            }
            2008 -> {
                this.setDirection(2)
                this.updateFacing()
                // Snaps to node 2's X with fixed Y 0 and Z 457 and makes the actor visible again
                // after placeAtStart hid it. It also runs open_home_out_run on the skeleton object
                // at speedMultiplier.
                this.actor.worldX = this.navMesh.findNode(2).position.x
                this.actor.worldY = 0.0f
                this.actor.worldZ = 457.0f
                spineObject.alpha = 1f
                playAnimation(0, "home_out/home_out_run", false)
                track = getSkeletonObject()?.setAnimation(0, "open_home_out_run", false, false)
                track?.timeScale = this.speedMultiplier
            }
            2010 -> {
                spineObject.alpha = 1f
                // Sets the movement mode and animation override, then leaves the state at once
                // through setState(3).
                this.setRunMode()
                this.setAnimOverride("duck/run")
                this.setState(3)
            }
            2011 -> {
                spineObject.alpha = 1f
                this.setWalkMode()
                this.setAnimOverride("duck/walk")
                this.setState(3)
            }
            2012 -> {
                // Unlike 2003, the arg is not scaled: arg 350 with node 18 at X 100 gives targetX
                // 450.
                this.targetX = this.navMesh.findNode(18).position.x + arg
                this.xOffset = this.targetX - actor.worldX
                playAnimation(0, "duck/swimming", true)
            }
            2013 -> {
                this.targetX = this.navMesh.findNode(18).position.x + arg
                this.xOffset = this.targetX - actor.worldX
                playAnimation(0, "duck/swimming_idle", true)
            }
            2014-> {
                // turn around unless already facing the requested way
                val direction = if (arg == 1) 2 else 1
                if (this.direction == direction) {

                    // Already facing that way, so the rotation is skipped and the superclass gets
                    // state 3 directly.
                    super.setState(3, 0)
                } else {
                    this.setDirection(direction)
                    // Direction is set now, but updateFacing waits for callback value 3 of this
                    // rotation track. Then the rotation plays again with zero mix and
                    // SpineFlipListener, whose own callback 3 ends in resumeAfterFlip. Meanwhile
                    // updateFrame only calls applyForce with a zero vector.
                    track = playAnimation(0, "duck/rotation", false)
                    track?.setListener(landscape.threadController) { _, i, _, _ ->
                        when (i) {
                            3 -> {
                                updateFacing()
                                track = playAnimation(0, "duck/rotation", false, false, true)
                                track?.mixDuration = 0f
                                track?.setListener(
                                    landscape.threadController,
                                    SpineFlipListener(this@SwimmingDuck)
                                )
                            }
                        }
                    }
                }
            }
            2015 -> {

                // Clears horizontal velocity before the duck climbs out; updateFrame then moves it
                // left.
                this.velocity.values[0] = Vector2(0.0f).x
                this.velocity.values[2] = Vector2(0.0f).y
                playAnimation(0, "duck/get_out_of_water", false)
            }
            2016 -> {
                this.targetX = this.navMesh.findNode(18).position.x + arg
                this.xOffset = this.targetX - actor.worldX
                // Same targeting as 2012, with the sit-back loop.
                playAnimation(0, "duck/swimming_idle2", true)
            }
            2017 -> {

                // State 2017 sets no target; updateFrame drives it through moveThenInvoke.
                playAnimation(0, "duck/krya_krya", false)
            }
        }
    }

    /**
     * Checks run in order and the first match wins. So a next of "swimming/float" gives 0 whatever
     * cur is, and the substring test catches both "home_out/home_out_run" and "duck/home_out".
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0.0f
        }
        if (next == "swimming/swim") {
            return 0.5f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0.0f
        }
        return super.getMixDuration(cur, next)
    }

    internal fun getEventSource(): EventSource {
        // Returns the landscape, whose threadController is the one SpineFlipListener posts to.
        return this.landscape
    }

    internal fun resumeAfterFlip() {
        // Final step of the duck's turn-around, reached through ResumeSwimAction.
        setState(3, 0)
    }

    override fun planRoute() {
        // do nothing, the route is built in placeAtStart
    }

    override fun reset() {
        // Also hides the looping splash, which state 2003 makes visible.
        super.reset()
        this.splashLoopSpine?.visible = false

    }

    override fun getCommandName(i: Int): String {
        // Debug names for this class's states; 2017 and anything below 2000 fall through to the
        // superclass names.
        return when (i) {
            2000 -> {
                "JUMP"
            }
            2001 -> {
                "SURFACE"
            }
            2002 -> {
                "IDLE"
            }
            2003 -> {
                "SWIM"
            }
            2004 -> {
                "DIVE"
            }
            2005 -> {
                "COME_ASHORE"
            }
            2007 -> {
                "TRY_WATER"
            }
            2008 -> "HOME_RUN_OUT"
            2010 -> "DUCK_SET_MODE_RUN"
            2011 -> "DUCK_SET_MODE_WALK"
            2012 -> "DUCK_SWIM"
            2013 -> "DUCK_SLIDE"
            2014 -> "DUCK_FLIP"
            2015 -> "DUCK_COME_ASHORE"
            2016 -> "DUCK_SIT_BACK"
            else -> {
                super.getCommandName(i)
            }
        }
    }

    override fun placeAtStart() {
        // Starts at navMesh node 2, with the node's Y plus 2 used as world Z. The actor stays
        // invisible (alpha 0) until a state such as 2008, 2010 or 2011 sets alpha back to 1.
        val vec = this.navMesh.findNode(2).position
        this.actor.worldX = vec.x
        this.actor.worldZ = vec.y + 2f
        spineObject.alpha = 0f

        route.add(Pair(1001, 0))
        route.add(Pair(1003, 0))
        // The lead-in differs by mood and isDuck. Energetic dogs use 2008, and energetic ducks
        // switch to run mode with 2010 and back to walk with 2011. Calm ducks use 2011 twice, and
        // calm dogs end with the water test 2007, adding 1007 only in a good mood.
        if (mood.isEnergetic()) {
            if (isDuck) {

                route.add(Pair(1005, 0))
                route.add(Pair(2010, 0))
                route.add(Pair(1, 18))
                route.add(Pair(2011, 0))

            } else {
                route.add(Pair(2008, 0))
                route.add(Pair(9, 0))
                route.add(Pair(1, 18))
                route.add(Pair(8, 0))
            }
        } else {
            if (isDuck) {
                route.add(Pair(1005, 0))
                route.add(Pair(2011, 0))
                route.add(Pair(1, 18))
                route.add(Pair(2011, 0))
            } else {
                route.add(Pair(1005, 0))
                if (this.mood.isGood()) {
                    route.add(Pair(1007, 0))
                }

                route.add(Pair(8, 0))
                route.add(Pair(1, 18))
                route.add(Pair(2007, 0))
            }
        }
        route.add(Pair(2000, 0))
        // Example: intensity 0.5 gives 2.5, which roundToInt rounds up to 3 laps; intensity 0.05
        // gives 0.25, which rounds to 0 and is raised to 1. For varTime, weight 0.5 gives 4500 +
        // 6000 = 10500, the upper bound of the duck's random waits.
        val laps = (mood.getIntensity() * 5f).roundToInt().coerceAtLeast(1)
        val varTime = (mood.getWeight() * 9000).toInt() + 6000
        for (index in 0 until laps) {
            if (isDuck) {

                // Each duck lap swims out to node 18 + 350, then either slides (2013) or sits back
                // (2016) and waits. It may add 2017, then turns to direction 1 with 2014 arg 0.
                route.add(Pair(2012,350))

                if (clock.nextBoolean()) {
                    route.add(Pair(2013,750))
                } else {
                    route.add(Pair(2016,750))   // sit back
                    route.add(Pair(4, clock.nextInt(4000, varTime)))
                }
                if (clock.nextBoolean()) {
                    route.add(Pair(2017, 0))   // krya krya
                }
                route.add(Pair(2014, 0))
                // Every lap but the last swims back to node 18 + 450, slides or sits, and turns to
                // direction 2 with 2014 arg 1. The last lap instead swims to 350 and slides to 90.
                if (index < laps - 1) {
                    route.add(Pair(2012,450))
                    if (clock.nextBoolean()) {
                        // slide in the water

                        route.add(Pair(2013,200))
                    } else {
                        route.add(Pair(2016,200))
                        route.add(Pair(4, clock.nextInt(4000, varTime)))
                    }

                    route.add(Pair(2014, 1))
                } else {
                    route.add(Pair(2012,350))

                    // slide for the last lap
                    route.add(Pair(2013,90))


                }

            } else {
                // Each dog lap waits, surfaces facing direction 2 and idles for a random time. It
                // then swims to node 18 + 782.03125 (550 × 1.421875) and dives, and repeats the
                // same facing direction 1 back to node 18 + 199.0625.
                route.add(Pair(4, clock.nextInt(3000, 5000)))
                route.add(Pair(2001, 1))
                route.add(Pair(2002, clock.nextInt(1000, 5000)));
                route.add(Pair(2003,550))
                route.add(Pair(2004, 0))

                route.add(Pair(4, clock.nextInt(3000, 5000)))
                route.add(Pair(2001, 0))
                route.add(Pair(2002, clock.nextInt(1000, 5000)));
                route.add(Pair(2003,140))
                route.add(Pair(2004, 0));
            }
        }
        // After the laps the duck climbs out directly, while the dog waits 500, surfaces facing
        // direction 1 and comes ashore.
        if(isDuck) {
            route.add(Pair(2015, 0))

        } else {
            route.add(Pair(4, 500))
            route.add(Pair(2001, 0))
            route.add(Pair(2005, 0))
        }
        route.add(Pair(1, 2))
        route.add(Pair(1004, 0))
        route.add(Pair(5, 0))
        super.placeAtStart()

    }

    override fun updateFrame(l: Long) {
        super.updateFrame(l)
        // l is scaled by 0.001 and used as the time step for applyForce and for the per-frame
        // movement below; e.g. intensity 0.5 gives speedScale 1.0.
        val f = l * 0.001f
        this.speedScale = 0.59999996f * this.mood.getIntensity() + 0.7f
        when (this.state) {
            2000 -> {
                // During the jump the duck is pushed forward at walkSpeed × walkSpeedFactor, while
                // the dog gets applyForce with a zero vector. Both wait for the jump animation on
                // track 0 to finish.
                if (isDuck) {

                    applyForce(Vector2(walkSpeed * walkSpeedFactor, 0.0f), 2f, f)
                } else {
                    applyForce(Vector2(0.0f), 2f, f)
                }
                val trackEntry = tracks[0]
                if (trackEntry != null && !trackEntry.isComplete) {
                    return
                }
                // On landing the dog is moved right by a fixed 149.29688 in one step. The one-shot
                // splash is placed at its new X, at Y 10 and at its Z.
                if (!isDuck) {
                    // moving to the right
                    this.actor.worldX = this.actor.worldX + 149.29688f;
                    this.splashActor?.worldX = this.actor.worldX;
                    this.splashActor?.worldY = 10f;
                    this.splashActor?.worldZ = this.actor.worldZ;
                    this.splashSpine?.setAnimation(0, "animation", false, false);

                }
                this.setState(3)
            }
            2001, 2004, 2007 -> {
                // Keeps the swim splash loop transparent every frame while surfacing, diving or
                // testing the water, and leaves once the animation completes.
                this.splashLoopSpine?.alpha = 0f;
                val trackEntry = tracks[0]
                if (trackEntry != null && !trackEntry.isComplete) {

                    return
                }
                this.setState(3)
            }
            2002 -> {
                // Each frame takes at most 50 off the timer, so a frame with l = 200 only removes
                // 50. The state ends once the timer reaches zero or below.
                setStateTimer(stateTimer - Math.min(50L, l))
                if (stateTimer <= 0L) {
                    this.setState(3)
                }
            }
            2003 -> {

                // Constant-speed swim in the xOffset direction: f = 0.016 with walkSpeedFactor 1
                // moves 0.016 × 50 × 1.421875 = 1.1375 per frame. The splash loop trails 35 ×
                // 1.421875 = 49.765625 behind, and reaching or passing targetX ends the state.
                this.actor.worldX += Math.signum(this.xOffset) * f * 50.0f * 1.421875f * walkSpeedFactor
                splashLoopActor?.worldX = actor.worldX - Math.signum(this.xOffset) * 35f * 1.421875f
                splashLoopActor?.worldZ = this.actor.worldZ
                if (this.xOffset > 0.0f && this.actor.worldX >= this.targetX) {
                    setState(3)
                    splashLoopSpine?.visible = false;
                } else if (this.xOffset < 0.0f && this.actor.worldX <= this.targetX) {
                    setState(3)
                    splashLoopSpine?.alpha = 0f

                }
            }
            2005 -> {
                // Moves left by 33 × 1.421875 per unit of f only while get_out_of_water is
                // current, so the shake that follows does not move. The state ends when track 0
                // completes.
                val track = this.spineObject.state.getCurrent(0)
                if (track?.animationName == "swimming/get_out_of_water") {
                    actor.worldX = actor.worldX - f * 33.0f * 1.421875f;
                }
                val trackEntry = tracks[0]
                if (trackEntry != null && trackEntry.isComplete) {
                    setState(3)
                }
            }
            2008 -> {
                // A missing track ends the state at once. After 1 unit of track time the Z changes
                // from 457 to 455. The state ends 0.6 before the animation's end: with trackTime
                // 2.0 and 0.5 remaining, the duration is 2.5, and 2.0 > 1.9 ends it.
                val track = tracks[0]

                if (track == null) {
                    setState(3)
                    return
                }
                if (track.trackTime > 1f) {
                    actor.worldZ = 455.0f
                }
                val trackDuration = track.trackTime + track.trackRemainingTime

                if (track.isComplete || track.trackTime > trackDuration - 0.6f) {
                    setState(3)
                }
            }
            2012 -> {
                // Pushes along the xOffset sign with strength walkSpeedFactor × 2.5 until targetX
                // is reached or passed.
                applyForce(Vector2(walkSpeedFactor * 2.5f * Math.signum(this.xOffset), 0.0f), 2f, f)
                if (this.xOffset > 0.0f && this.actor.worldX >= this.targetX) {
                    setState(3)
                } else if (this.xOffset < 0.0f && this.actor.worldX <= this.targetX) {
                    setState(3)
                }
            }
            2013 -> {
                // Sliding calls applyForce with a zero vector and factor 0.3. The state ends at
                // targetX or once horizontal speed drops below 0.1, so a slide that stops short
                // still finishes.
                applyForce(Vector2(0.0f), 0.3f, f)
                if (this.xOffset > 0.0f && this.actor.worldX >= this.targetX
                    || this.xOffset < 0.0f && this.actor.worldX <= this.targetX
                    || Math.abs(this.velocity.values[0]) < 0.1f
                ) {
                    setState(3)
                }
            }
            2014 -> {
                // No end check here; the flip ends through the animation listeners set in
                // setState.
                applyForce(Vector2(0.0f), 0.2f, f)
            }
            2015 -> {
                val track = this.spineObject.state.getCurrent(0)
                if (track?.animationName == "duck/get_out_of_water") {
                    // Same climb-out as 2005, but at 33 per unit of f without the 1.421875 scale.
                    actor.worldX = actor.worldX - f * 33.0f;
                }
                val trackEntry = tracks[0]
                if (trackEntry != null && trackEntry.isComplete) {
                    setState(3)
                }

            }
            2016 -> {
                // Same end rule as 2013.
                applyForce(Vector2(0.0f), 0.3f, f)
                if (this.xOffset > 0.0f && this.actor.worldX >= this.targetX
                    || this.xOffset < 0.0f && this.actor.worldX <= this.targetX
                    || Math.abs(this.velocity.values[0]) < 0.1f
                ) {
                    setState(3)
                }
            }
            2017 -> {
                // transitionTime is set to 0.2 only around moveThenInvoke and restored right
                // after, so other states keep their own value.
                val previousTransitionTime = this.transitionTime
                setTransitionTime(0.2f)
                this.moveThenInvoke(0, f)
                setTransitionTime(previousTransitionTime)
            }
        }
    }

    override fun getHomeInPair(): Pair<String, String> {
        // Ducks use their own home animation pairs, while dogs keep the superclass's.
        return if (isDuck) Pair("duck/home_in", "open_home_in") else super.getHomeInPair()
    }

    override fun getHomeOutPair(): Pair<String, String> {
        return if (isDuck) Pair("duck/home_out", "open_home_out") else super.getHomeOutPair()
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the home only when the landscape is a VillageLandscape; otherwise nothing more
        // happens.
        val landscape = this.landscape.getLandscape() as? VillageLandscape ?: return
        landscape.home.refresh()
    }
}
