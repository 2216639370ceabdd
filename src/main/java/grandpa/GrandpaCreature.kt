/*
 * Drives a horse actor: it picks where it enters the scene, plans random wandering, grazing and
 * kicking routes, and plays its Spine animations. In cart or sleigh stages it also drags a
 * separate vehicle object. States below 1000 go to the WalkingActor base class, and states from
 * 1000 up are handled here: setState starts their animations and updateFrame applies movement
 * force until track 0 finishes. A grandpa child object in the same container is looked up by name.
 * Its script is paused and its skeleton is seated on the sleigh while a sleigh exists, and both
 * are released in dispose.
 */
package grandpa

import app.actor.WalkingActor
import core.AppContext
import core.DirectionUtils
import core.Logger
import geom.Vector2
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.GameObject
import randomizer.WeightedRandom
import body.SpineBodyController
import app.fitness.DogController as ScriptGrandpaController

class GrandpaCreature(skeletonCreature: GameObject, private var stage: Int) : WalkingActor(skeletonCreature) {
    /**
     * Cart or sleigh that follows the actor each frame. It is assigned only inside the whenReady
     * callback, so it stays null until the vehicle's assets are ready, and updateFrame skips the
     * follow step until then.
     */
    private var vehicle: GameObject? = null

    /**
     * Timer for one optional overlay animation: timer i drives Spine track i + 1. A startTime of 0
     * means disarmed, and updateLegTimers skips such timers in mode 2.
     */
    class LegTimer {
        var startTime: Long = 0
        var delay = 0f

        constructor(delay: Float, startTime: Long) {
            this.delay = delay
            this.startTime = startTime
        }
    }

    /**
     * Selects the winter node set in stageIndices. Only placeAtStart stage 6 sets it, and nothing
     * in this class sets it back to false.
     */
    private var winter = false


    override var walkSpeed : Float
    override var runSpeed : Float
    private var controller: ScriptGrandpaController
    private var legTimers: Array<LegTimer>

    // Stages 2..5 pull a cart or a sleigh
    private val isMidStage: Boolean
        get() = stage in 2..5

    /**
     * Builds a new array on every read, so callers get a copy of either the winter or the summer
     * node set.
     */
    private val stageIndices: Array<Int>
        get() {
            return if (winter) {
                arrayOf(15, 11, 29, 30, 31)
            } else arrayOf(5, 0, 23, 1, 21)
        }

    /**
     * Returns null when the container has no child named "grandpa" or when that child is not a
     * GameObject.
     */
    private fun findGrandpaCreature(): GameObject? {
        val child = container.getChildByNameOrNull("grandpa")
        if (child is GameObject) {
            return child
        }
        return null
    }

    private val grandpaSpineObject: SpineObject?
        get() {
            val creature = findGrandpaCreature()
            val body = creature?.body
            return body?.spineObject
        }

    /**
     * Reads speed from the phase of the track 0 animation, where progress is trackTime /
     * trackDuration. For "run/end", progress 0.1 gives run speed, 0.5 gives walk speed and 0.9
     * gives 0. For "walk/walk_pasture", walk speed applies only in the windows [0, 0.16), [0.48,
     * 0.672) and from 0.976 on, so the horse moves in steps. An empty track or a null animation
     * name yields 0.
     */
    override fun getCurrentSpeed(): Float {
        val state = spine.getState()
        val current = state.getCurrent(0)
        if (current != null) {
            val name = current.animationName
            val animation = name ?: return 0f
            val progress = current.trackTime / current.trackDuration

            return when (animation) {
                "run/end" ->
                    if (progress < 0.20731707f) {
                        getRunSpeed()
                    } else if (progress < 0.79268295f) {
                        getWalkSpeed()
                    } else {
                        0f
                    }

                "walk/walk_pasture" ->
                    if (progress < 0.16f || progress >= 0.48f && progress < 0.672f || progress >= 0.976f) getWalkSpeed() else 0f

                else -> super.getCurrentSpeed()
            }
        }
        return 0f
    }

    override fun setState(stateType: Int, stateArg: Int) {
        if (isDebug()) {
            Logger.log("===" + actor.name + ".setState(" + getCommandName(stateType) + ", " + stateArg + ")")
        }
        // Codes below 1000 belong to the base class, and all custom codes in the companion start
        // at 1000.
        if (stateType < 1000) {
            super.setState(stateType, stateArg)
            return
        }
        setStateIndex(stateType)
        setStateArg(stateArg)
        when (state) {
            TURN -> {
                // Alpha is set back to 1 here because placeAtStart hides the actor with alpha 0.
                spine.setAlpha(1f)
                stopMoving()
                playAnimation(0, moveMode + "/turn", false)
            }

            WALK_PASTURE -> {
                playAnimation(0, "walk/walk_pasture", false)
                // The loop runs stateArg + 1 times, so stateArg 1 queues two repeats after the
                // first clip, three pasture walks in total.
                if (stateArg >= 0) {
                    for (i in 0..stateArg) {
                        playAnimation(0, "walk/walk_pasture", false, true)
                    }
                }
                // Track 2 lowers the head and then loops the down pose, which is queued after the
                // start clip.
                playAnimation(2, "idle/head_down_start", false)
                playAnimation(2, "idle/head_down_default", true, true)
            }

            WALK_PASTURE_STOP -> {
                playAnimation(0, "walk/default", true)
                playAnimation(2, "idle/head_up", false)
            }

            KICKS -> {
                playAnimation(0, "idle/kicks", false)
                // With stateArg n this queues n extra kicks, so stateArg 2 gives three kicks.
                if (stateArg >= 1) {
                    for (i in 1..stateArg) {
                        playAnimation(0, "idle/kicks", false, true)
                    }
                }
            }

            WAVING -> {
                playAnimation(0, "idle/waving_mane", false)
            }
        }
    }

    /**
     * Rules are checked in order and the first match wins. For example, walk/default to walk/turn
     * blends in 0.2 s, and any transition into or out of walk/walk_pasture blends in 0.4 s.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == "walk/default" && next == "walk/turn") {
            0.2f
        } else if (cur == "walk/default" && next == "walk/end") {
            0.1f
        } else if (cur == "walk/walk_pasture" || next == "walk/walk_pasture") {
            0.4f
        } else if (cur == "walk/default" && next.startsWith("idle/")) {
            0.25f
        } else if (cur == "run/default" && next == "run/turn") {
            0.5f
        } else if (cur == "run/default" && next == "run/end") {
            0.25f
        } else {
            super.getMixDuration(cur, next)
        }
    }

    override fun planRoute() {
        // Cart and sleigh stages keep the fixed route set in placeAtStart and never plan a random
        // one.
        if (isMidStage) {
            return
        }
        // Chooses among route modes 0, 1 and 2 with weights 2, 1 and 1.
        val mode =
            WeightedRandom(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2)).pick()
        when (mode) {
            0 -> {
                // Starts from the stage node nearest the current position. The loop then draws
                // targets until one differs from the start, which always ends because the set
                // holds five nodes.
                val startIndex =
                    navMesh.findNearestNode(worldPosition, stageIndices.toIntArray())
                var finishIndex: Int
                do {
                    finishIndex = stageIndices.random()
                } while (finishIndex == startIndex)
                addRouteBetween(startIndex, finishIndex)
            }

            1 -> {
                // nextInt with an IntRange is inclusive, so the pasture walk gets a repeat
                // argument of 1 to 3.
                route.add(Pair(WALK_PASTURE, clock.nextInt(IntRange(1, 3))))
                route.add(Pair(WALK_PASTURE_STOP, 0))
            }

            2 -> {
                route.add(Pair(7, 0))
                route.add(Pair(KICKS, clock.nextInt(IntRange(1, 3))))
                route.add(Pair(6, 0))
            }
        }
    }

    @JvmName("currentRunSpeed") fun getRunSpeed(): Float {
        return runSpeed
    }

    /**
     * Clears the overlay tracks first. If a vehicle exists, it resumes the grandpa script paused
     * in onStart, detaches the seated skeleton and removes the vehicle from the container.
     */
    override fun dispose() {
        super.dispose()
        updateLegTimers(1)
        val cart = vehicle
        if (cart != null) {
            val script = findGrandpaCreature()?.getScript()

            val grandpaController = script as? ScriptGrandpaController

            grandpaController?.paused = false

            val cartBody = cart.body as SpineBodyController
            val cartSpine = cartBody.spineObject
            cartSpine.removeSkeletonFromSlot("Grandpa")
            container.removeChild(cart)
            cart.dispose()
        }
    }

    override fun getCommandName(stateType: Int): String {
        when (stateType) {
            TURN -> return "TURN"
            WALK_PASTURE -> return "WALK_PASTURE"
            WALK_PASTURE_STOP -> return "WALK_PASTURE_STOP"
            KICKS -> return "KICKS"
            WAVING -> return "WAVING"
        }
        return super.getCommandName(stateType)
    }

    /**
     * The cast throws if there is no grandpa child or if its script is not a
     * ScriptGrandpaController, so this actor needs that child to exist when it is constructed.
     */
    init {
        walkSpeed = 120f
        runSpeed = 500f
        val creature = findGrandpaCreature()
        val script = creature?.getScript()
        controller = script as ScriptGrandpaController
        // Both timers start disarmed with startTime 0.
        legTimers = arrayOf(LegTimer(0f, 0), LegTimer(0f, 0))
        setFacingMode(2)
        setForceLimit(1f)
        baseStep = 1f
        stepLength = 1f
        setTransitionTime(4f)
    }

    /**
     * Hides the actor, chooses an entry side and start position for the stage and fills a fixed
     * route, then hands over to the base class.
     */
    override fun placeAtStart() {
        route.clear()
        spine.setAlpha(0f)
        setMaxSpeed(walkSpeed)
        val grandpaController = controller
        // When the grandpa controller refuses an action, sleigh stages fall back to cart stages: 4
        // becomes 2 and 5 becomes 3. onStart reads the lowered value.
        if (stage in 4..5 && !grandpaController.isActionAllowed()) {
            stage -= 2
        }
        val sa = stageIndices
        when (stage) {
            0 -> {
                // Starts at the right edge of the stage plus 100 world units. The max keeps the
                // start from falling left of the destination node.
                val screenPoint = Point(landscape.view.stage.width, 0f)
                val dest = navMesh.getNode(sa[1]).position
                val alphaPos = navMesh.getNode(sa.first()).position
                actor.setWorldZ(alphaPos.y)
                actor.setScreenX(container.globalToLocal(screenPoint, screenPoint).x)
                actor.setWorldX(actor.getWorldX() + 100)
                actor.setWorldX(Math.max(actor.getWorldX(), dest.x))
                direction = 1
                updateFacing()
                route.add(Pair(9, 0))
                route.add(Pair(1, sa[1]))
                route.add(Pair(7, 0))
                route.add(Pair(8, 0))
                route.add(Pair(6, 0))
            }

            1 -> {
                // Mirror of stage 0: starts at the left edge minus 100, and the min keeps it no
                // further right than the destination node.
                val screenPoint = Point(0f, 0f)
                val dest = navMesh.getNode(sa[sa.size - 2]).position
                val alphaPos = navMesh.getNode(sa.last()).position
                actor.setWorldZ(alphaPos.y)
                actor.setScreenX(container.globalToLocal(screenPoint, screenPoint).x)
                actor.setWorldX(actor.getWorldX() - 100)
                actor.setWorldX(Math.min(actor.getWorldX(), dest.x))
                direction = 2
                updateFacing()
                route.add(Pair(9, 0))
                route.add(Pair(1, sa[sa.size - 2]))
                route.add(Pair(7, 0))
                route.add(Pair(8, 0))
                route.add(Pair(6, 0))
            }

            2, 4 -> {
                // Cart and sleigh stages use fixed nodes instead of stageIndices. Stages 2 and 4
                // enter from the left and head to node 22.
                val screenPoint = Point(0f, 0f)
                val dest = navMesh.getNode(1).position
                val alphaPos = navMesh.getNode(24).position
                actor.setWorldZ(alphaPos.y)
                actor.setScreenX(container.globalToLocal(screenPoint, screenPoint).x)
                actor.setWorldX(actor.getWorldX() - 100)
                actor.setWorldX(Math.min(actor.getWorldX(), dest.x))
                direction = 2
                updateFacing()
                addRouteToNode(22)
                route.add(Pair(12, 150))
                route.add(Pair((11), 22))
                route.add(Pair((5), 0))
            }

            3, 5 -> {
                // Stages 3 and 5 enter from the right and head to node 24, with the sign of the
                // second argument flipped compared with stages 2 and 4.
                val screenPoint = Point(landscape.view.stage.width, 0f)
                val dest = navMesh.getNode(1).position
                val alphaPos = navMesh.getNode(24).position
                actor.setWorldZ(alphaPos.y)
                actor.setScreenX(container.globalToLocal(screenPoint, screenPoint).x)
                actor.setWorldX(actor.getWorldX() + 100)
                actor.setWorldX(Math.max(actor.getWorldX(), dest.x))
                direction = 1
                updateFacing()
                addRouteToNode(24)
                route.add(Pair(12, -150))
                route.add(Pair((11), 24))
                route.add(Pair((5), 0))
            }

            6 -> {
                // Set before stageIndices is read below, so this stage uses the winter node set.
                winter = true
                val screenPoint = Point(landscape.view.stage.width, 0f)
                val dest = navMesh.getNode(stageIndices[1]).position
                val alphaPos = navMesh.getNode(stageIndices.first()).position
                actor.setWorldZ(alphaPos.y)
                actor.setScreenX(container.globalToLocal(screenPoint, screenPoint).x)
                actor.setWorldX(actor.getWorldX() + 100)
                actor.setWorldX(Math.max(actor.getWorldX(), dest.x))
                direction = 1
                updateFacing()
                route.add(Pair((9), 0))
                route.add(Pair((1), stageIndices[1]))
                route.add(Pair((7), 0))
                route.add(Pair((8), 0))
                route.add(Pair((6), 0))
            }
        }
        super.placeAtStart()
        updateFacing()
    }

    override fun updateFrame(time: Long) {
        super.updateFrame(time)
        // Scales the frame time by 0.001 into seconds before it is passed to applyForce.
        val dt = time * 0.001f
        if (state != 1) {
            if (state != TURN) {
                when (state) {
                    WALK_PASTURE, KICKS, WAVING -> {
                        // Direction 2 pushes toward positive x and any other direction pushes
                        // toward negative x. When the current speed is 0, a transition time of 4
                        // is used instead of transitionTime.
                        val dir = if (direction == 2) 1.0f else -1.0f

                        val speed = getCurrentSpeed()
                        val transition = if (speed > 0.0f) transitionTime else 4.0f
                        val force = Vector2(speed * dir, 0.0f)
                        applyForce(force, transition, dt)

                        val entry = tracks.get(0)
                        // The custom state ends when track 0 is empty or complete, and the actor
                        // then switches to base state 3.
                        if (entry == null || entry.isComplete()) {
                            setState(3)
                        }
                    }

                    WALK_PASTURE_STOP -> {
                        val dir = if (direction == 2) 1.0f else -1.0f

                        val speed = getCurrentSpeed()
                        val transition = if (speed > 0.0f) transitionTime else 4.0f
                        val force = Vector2(speed * dir, 0.0f)
                        applyForce(force, transition, dt)

                        // The stop state waits for the head-up clip on track 2 instead of the walk
                        // loop on track 0, because track 0 loops.
                        val entry = tracks.get(2)
                        if (entry == null || entry.isComplete()) {
                            setState(3)
                        }
                    }
                }
            } else {
                // While turning, a zero force brakes the actor. The facing is flipped only once
                // the turn clip ends.
                val force = Vector2(0.0f)
                applyForce(force, 4.0f, dt)

                val entry = tracks.get(0)
                if (entry == null || entry.isComplete()) {
                    direction = DirectionUtils.opposite(direction)
                    updateFacing()
                    setState(3)
                }
            }
        } else {
            // Overlay animations on tracks 1 and 2 are fired only in base state 1.
            updateLegTimers(2)
        }
        // The vehicle copies the actor's direction and position, with z lowered by 1.
        vehicle?.setDirection(actor.getDirection())
        vehicle?.setWorldX(actor.getWorldX())
        vehicle?.setWorldY(actor.getWorldY())
        vehicle?.setWorldZ(actor.getWorldZ() - 1)

        // Keep the vehicle animation in step with the main track
        val cart = vehicle?.body
        // Copying trackTime keeps the vehicle's default clip in phase with the actor's main track.
        val cartSpine = (cart as? SpineBodyController)?.spineObject
        if (cartSpine != null) {
            val current = cartSpine.getState().getCurrent(0)
            val entry = tracks.get(0)
            if (entry != null && current != null) {
                current.trackTime = entry.trackTime
            }
        }
    }

    @JvmName("currentWalkSpeed") fun getWalkSpeed(): Float {
        return walkSpeed
    }

    /**
     * Creates the stage's vehicle asynchronously. Until whenReady fires, vehicle stays null.
     */
    override fun onStart() {
        super.onStart()
        // Stages 2 and 3 pull a cart
        if (stage >= 2 && stage < 4) {
            val animalContainer = SpineBodyController(landscape.context, SpineObject(landscape.spineManager))
            animalContainer.setDirectory("horse")
            animalContainer.setName("cart")
            animalContainer.setSkeletonFiles(arrayOf("cart.skel"))
            animalContainer.setAnimationName("default")
            val cart = GameObject(landscape, animalContainer)

            cart.setScale(actor.getScale())
            cart.whenReady {
                // Each cart gets one of three skins picked at random.
                animalContainer.spineObject.getSkeleton().setSkin(
                    listOf("harvest", "haymaking", "pigs").random()
                )
                animalContainer.spineObject.setAnimation(0, "default", true, false)

                container.addChild(cart)

                vehicle = cart
            }
        }
        // Stages 4 and 5 pull a sleigh with grandpa seated on it
        if (stage in 4..5) {
            val animalContainer = SpineBodyController(landscape.context, SpineObject(landscape.spineManager))
            animalContainer.setDirectory("horse")
            animalContainer.setName("sleigh")
            animalContainer.setSkeletonFiles(arrayOf("sleigh.skel"))
            animalContainer.setAnimationName("default")
            val sleigh = GameObject(landscape, animalContainer)
            sleigh.setScale(actor.getScale())
            sleigh.whenReady {
                animalContainer.spineObject.setAnimation(0, "default", true, false)
                container.addChild(sleigh)

                vehicle = sleigh

                // checkNotNull throws IllegalStateException if the grandpa child or its spine
                // object is missing at this point.
                val grandpa = checkNotNull(findGrandpaCreature())
                val grandpaSpine = checkNotNull(grandpaSpineObject)
                val script = grandpa.getScript()

                script as ScriptGrandpaController

                // The grandpa script is paused so that it does not drive the skeleton while it
                // rides. dispose unpauses it.
                script.paused = true
                script.startIdle()

                grandpaSpine.setAlpha(0f)
                grandpaSpine.setSkeleton("grandpa.skel")
                grandpaSpine.getSkeleton().setSkin("normal")
                grandpaSpine.getSkeleton().setToSetupPose()
                grandpaSpine.setAnimation(0, "sleigh/idle", true, false)

                // The vertical offset is scaled by the ratio of the two scales: a grandpa scale of
                // 1 with a sleigh scale of 0.5 gives -0.75 × 1 / 0.5 = -1.5.
                animalContainer.spineObject.attachSkeletonToSlot(
                    "Grandpa",
                    "Grandpa",
                    0.0f,
                    -0.75f * grandpa.getScale() / sleigh.getScale(),
                    180.0f,
                    0.0f,
                    0.0f,
                    -200.0f,
                    -500.0f,
                    0.0f,
                    grandpaSpine
                )
            }
        }
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        forceNew: Boolean,
        reverse: Boolean
    ): SpineTrackEntry? {
        // The track 0 entry is captured before the call so that a change to it can be detected.
        // Queued clips that leave the current entry unchanged do not reset the timers.
        val prev0 = tracks.get(0)
        val entry = super.playAnimation(trackIndex, name, loop, forceNew, reverse)
        if (trackIndex == 0 && prev0 != tracks.get(0)) {
            // Locomotion clips arm the overlay timers, and any other clip on track 0 clears tracks
            // 1 and 2.
            if (setOf("walk/default", "run/default", "walk/stay")
                    .contains(trackAnimations.get(0))
            ) {
                updateLegTimers(0)
            } else {
                updateLegTimers(1)
            }
        }
        return entry
    }

    /**
     * Mode 0 arms both timers, mode 1 clears overlays and disarms the timers, and mode 2 fires any
     * timer that is due. Unknown modes do nothing.
     */
    private fun updateLegTimers(mode: Int) {
        when (mode) {
            0 -> {
                val timer = legTimers.get(0)
                // Timer 0 waits 1 to 2 s and timer 1 waits 1 to 3 s.
                timer.delay = Random.nextFloat() * 1.0f + 1.0f
                legTimers.get(1).delay = Random.nextFloat() * 2.0f + 1.0f
                legTimers.get(0).startTime = AppContext.now()
                legTimers.get(1).startTime = AppContext.now()
            }

            1 -> {
                for (i in 0..<legTimers.size) {
                    val track = i + 1
                    clearTrack(track, 0.2f)
                    legTimers.get(i).startTime = 0
                }
            }

            2 -> {
                val time = AppContext.now()
                for (i in 0..<legTimers.size) {
                    val track = i + 1
                    val timer = legTimers.get(i)
                    if (timer.startTime != 0L) {
                        val trackEntry = tracks.get(track)
                        val dur =
                            if (trackEntry == null) 0f else trackEntry.getAnimationEnd() - trackEntry.getAnimationStart()

                        // A timer is due when elapsed seconds minus the current clip length exceed
                        // its delay. For example, 4000 ms elapsed with a 1.5 s clip and a 2 s
                        // delay gives 4 − 1.5 = 2.5, which is more than 2, so it fires.
                        if ((time - timer.startTime) * 0.001f - dur <= timer.delay) {
                            continue
                        }
                        if (track == 1) {
                            val animation =
                                listOf("idle/tail", "idle/tail_1", "idle/tail_2", "idle/tail_3").random()
                            playAnimation(track, animation, false)
                            // A tail flick rearms the timer with a 1 to 2.5 s delay.
                            timer.delay = Random.nextFloat() * 1.5f + 1.0f
                        } else if (track == 2) {
                            // In cart and sleigh stages the head overlay is skipped but the timer
                            // still rearms. While running, only the mane wave is chosen.
                            if (!isMidStage) {
                                val animation: String
                                if (trackAnimations.get(0) == "run/default") {
                                    animation = listOf("idle/waving_mane").random()
                                } else {
                                    animation = listOf("idle/waving_mane", "idle/head_neighs").random()
                                }
                                playAnimation(track, animation, false)
                            }
                            timer.delay = Random.nextFloat() * 2.0f + 2.0f
                        } else {
                            continue
                        }
                        // Restarting from now measures the next delay from this firing.
                        timer.startTime = AppContext.now()
                    }
                }
            }
        }
    }

    /**
     * Codes from 1000 up are routed to this class by setState and getCommandName.
     */
    companion object {
        const val KICKS: Int = 1004
        const val WAVING: Int = 1005
        private const val TURN = 1000
        private const val WALK_PASTURE = 1002
        private const val WALK_PASTURE_STOP = 1003
    }
}
