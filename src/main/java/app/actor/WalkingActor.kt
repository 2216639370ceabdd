/*
 * Drives a Spine-animated creature across a navigation mesh by running a queue of (command,
 * argument) pairs. The THINKING state takes the next pair from `route` and hands it to `setState`.
 * Subclasses refill the queue through `planRoute` once it is empty. Each frame, `updateFrame`
 * advances the current state and returns to THINKING when a move reaches its node, a timer runs
 * out, or a start or stop animation finishes. Movement integrates force into velocity, then
 * converts the horizontal part into a screen-space step through the landscape projector and back
 * into world coordinates. Track 0 carries the walk, turn, idle and transition animations, which
 * are chosen from `moveMode` and the heading.
 */
package app.actor

import body.SpineBodyController
import core.AppContext
import core.DebugFlags
import core.DirectionUtils
import core.Logger
import skeleton.GameObject
import geom.ActorMotion
import geom.Vector2
import math.MathUtils
import navigation.NavMesh
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.LandscapeView
import yo.lib.mp.model.weather.MomentWeather
import kotlin.random.Random

/**
 * Subclasses supply `runSpeed`, `walkSpeed` and `planRoute`, and can override the animation hooks.
 * `state` holds one of the companion command codes, and route entries use the same codes.
 */
abstract class WalkingActor(skeletonCreature: GameObject) : ActorScript(skeletonCreature) {
    protected val landscape: LandscapeView = skeletonCreature.landscapeView

    @get:JvmName("actorLayer")
    protected val container: Container = (landscape.getLandscape() as VillageLandscape).getActorLayer()

    protected fun getContainer(): Container = container

    /**
     * The actor's content must be a SpineObject, or construction throws.
     */
    protected val spineObject = actor.content as SpineObject

    protected val spine: SpineObject get() = spineObject

    /**
     * Read only once, to seed `dryWeather`; `updateFrame` reads the current weather from the
     * context on every frame.
     */
    private val weather: MomentWeather = landscape.getContext().getWeather()

    /**
     * Keyed by the name of the child display object to attach. An entry's `obj` stays null until
     * `attachPendingSkeletons` succeeds.
     */
    protected val attachments = HashMap<String, Attachment>()

    protected open val speedMultiplier: Float = 1f

    /**
     * Seeded from the current time on first access; the random offset in `setState` uses the
     * default `Random`, not this one.
     */
    protected val clock: Random by lazy {
        Random(AppContext.currentTimeMillis())
    }

    var state: Int = ACTOR_STATE_THINKING
        protected set

    protected fun setStateIndex(state: Int) { this.state = state }

    protected val creature: GameObject get() = actor

    /**
     * A FIFO of (command code, argument) pairs. For move commands the argument is a nav-mesh node
     * index. `advanceRoute` removes entries from the front; ROUTE_TO_NODE inserts at the front.
     */
    @get:JvmName("routeSteps")
    protected val route = ArrayList<Pair<Int, Int>>()

    protected fun getRoute(): ArrayList<Pair<Int, Int>> = route

    /**
     * Construction throws IllegalStateException when the landscape has no nav mesh.
     */
    protected val navMesh: NavMesh = checkNotNull(landscape.getLandscape().getNavMesh())

    @set:JvmName("assignDirection")
    protected var direction = 1

    protected fun setDirection(value: Int) { direction = value }

    /**
     * The start point of the current move segment, which the arrival test in `updateFrame`
     * measures from.
     */
    protected var lastPosition: Vector2 = Vector2(0f)

    /**
     * Multiplies the walk speed in `getCurrentSpeed` and the time scale of walk animations on
     * track 0.
     */
    protected var walkSpeedFactor: Float = 1f
        private set

    protected fun setWalkSpeedFactor(value: Float) { walkSpeedFactor = value }

    /**
     * The prefix for animation names such as "walk/default" or "run/stop". `setRunMode` and
     * `setWalkMode` switch it.
     */
    protected var moveMode: String = "walk"
        private set

    protected fun setMoveMode(value: String) { moveMode = value }

    /**
     * Added to the node position to form a move target, with x matching world X and y matching
     * world Z. MOVE resets it; SET_X/SET_Z_OFFSET change one component; MOVE_RANDOM_OFFSET
     * replaces it.
     */
    protected var offset: Vector2 = Vector2(0f)

    protected var facingMode = FACING_MODE_ALLOW_MIRROR
        private set

    protected fun setFacingMode(value: Int) { facingMode = value }

    /**
     * Subtracted from world X/Z when reading the position and added back when writing it.
     */
    protected val origin: Vector2 = Vector2(0f)

    @get:JvmName("velocityMotion")
    protected var velocity = ActorMotion(0f)

    protected fun getVelocity(): ActorMotion = velocity

    /** Stops the actor where it stands: no more speed across or in depth. */
    protected fun stopMoving() {
        // The vertical component (index 1) is left as is, so a fall or lift already under way
        // continues.
        velocity.getValues()[0] = 0f
        velocity.getValues()[2] = 0f
    }

    protected var maxSpeed = 100f
        private set

    protected fun setMaxSpeed(value: Float) { maxSpeed = value }

    private val maxWalkForce = 100f

    private val maxRunForce = 200f

    /**
     * The cap on horizontal speed in `integrateForce`, applied only while it is above 1.0001.
     */
    protected var forceLimit: Float = 50f
        private set

    protected fun setForceLimit(value: Float) { forceLimit = value }

    /**
     * The screen step used when the blend in `integrateForce` is 0. With the defaults and the
     * largest blend of 0.5, the step is 49.765625 + (20 − 49.765625) × 0.5 = 34.8828125.
     */
    protected var baseStep: Float = 49.765625f

    protected var stepLength: Float = 20f

    /**
     * The damping passed to `integrateForce` while moving or idling. A larger value brakes the
     * velocity harder.
     */
    protected var transitionTime = 2f
        private set

    protected fun setTransitionTime(value: Float) { transitionTime = value }

    /**
     * Parallel to `trackAnimations`, one slot per track index from 0 to 3; `playAnimation` keeps
     * the two in step.
     */
    protected val tracks = arrayOfNulls<SpineTrackEntry>(4)

    /**
     * An empty string marks a track as empty; `clearTrack` and `playAnimation` both test for it.
     */
    protected val trackAnimations = Array(4) { "" }

    private var dryWeather = !weather.sky.precipitation.isRain

    /**
     * Dispatched with null once rain has lasted 10 seconds without a break; see the end of
     * `updateFrame`.
     */
    val eventDispatcher = Signal()

    /**
     * Accumulated in seconds by `updateFrame`.
     */
    protected var elapsedTime = 0f
        private set

    /**
     * Milliseconds left in IDLE or DELAY, counted down by `updateFrame`.
     */
    protected var stateTimer: Long = 0
        private set

    protected fun setStateTimer(value: Long) { stateTimer = value }

    @set:JvmName("assignStateArg")
    protected var stateArg: Int = 0

    protected fun setStateArg(value: Int) { stateArg = value }

    /**
     * Set by `advanceRoute`. The move states read their target node from here, so they expect to
     * have been entered through a route command.
     */
    protected lateinit var currentCmd: Pair<Int, Int>

    /**
     * The upper bound of the random offset radius used by MOVE_RANDOM_OFFSET.
     */
    protected var randomOffsetRange: Float = 0f

    @get:JvmName("isDebugOn")
    protected var isDebug = DebugFlags.isDebug

    protected fun isDebug(): Boolean = isDebug

    /**
     * Filled in by `doStart` from whether "walk/turn" exists; `startMove` plays turn animations
     * only when it is true.
     */
    private var hasTurnAnimation = false

    private var has45Animation = false

    /**
     * Added to the constant upward-axis force on the next `integrateForce` call, then cleared.
     */
    private var pendingLift = 0f

    /**
     * The last time the weather showed no rain. The time since then is the length of the current
     * rain.
     */
    private var lastRainCheckMillis = 0L

    /**
     * True while a fallback walk animation plays. It lets the move states steer straight at the
     * target even when the actor is not facing it.
     */
    private var reversePlayback: Boolean = false

    protected abstract val runSpeed: Float

    protected abstract val walkSpeed: Float

    /**
     * Runs on every frame and on each `attachSkeleton` call, and retries every entry whose `obj`
     * is still null. An entry is skipped until a GameObject with that name exists in the actor
     * layer and its Spine object has a texture. The child's body must be a SpineBodyController, or
     * the cast throws. After a successful attach, `obj` is set and the entry is never attached
     * again.
     */
    private fun attachPendingSkeletons() {
        for (entry in attachments.entries) {
            if (entry.value.obj == null) {
                val key = entry.key
                var child: GameObject? = null
                val displayObject = container.getChildByNameOrNull(key)
                if (displayObject is GameObject) {
                    child = displayObject
                }
                if (child == null) {
                    continue
                }
                val body = child.getBody()
                val spine = (body as SpineBodyController).getSpineObject()
                val texture = spine.getTexture()
                if (texture == null) {
                    continue
                }
                val value = entry.value
                spineObject.attachSkeletonToSlot(
                    value.slot,
                    value.bone,
                    value.mass,
                    value.scale,
                    value.angBias,
                    value.sx,
                    value.sy,
                    value.x,
                    value.y,
                    value.mixDuration,
                    spine
                )
                value.obj = spine
            }
        }
    }


    /**
     * Appends every node of the path except `path[0]` as MOVE commands and returns the full path
     * length. A path of 0 or 1 nodes adds nothing.
     */
    protected fun addRouteBetween(start: Int, destination: Int): Int {
        val path = navMesh.findPath(start, destination)
        val size = path.size
        for (i in 1 until size) {
            route.add(Pair(ACTOR_STATE_MOVE, path[i]))
        }
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + actor.name + ".addRouteToNode(" + start + "," + destination + ") size:" + path.size)
            for (i in 1 until size) {
                Logger.debug("===    " + i + ") " + path[i])
            }
        }
        return path.size
    }

    /**
     * A second call with the same `actorName` replaces the earlier entry. The attach is tried at
     * once and retried each frame until it succeeds.
     */
    fun attachSkeleton(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, actorName: String) {
        val attachment = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, null)
        attachments[actorName] = attachment
        attachPendingSkeletons()
    }

    /**
     * Only walk animations on track 0 follow `walkSpeedFactor`; everything else plays at 1.
     */
    protected open fun getTrackTimeScale(trackIndex: Int, animName: String): Float {
        return if (animName.startsWith("walk/") && trackIndex == 0) walkSpeedFactor else 1f
    }

    /**
     * The speed comes from the name of the current track-0 animation. For example, "walk/45" gives
     * walkSpeed × walkSpeedFactor, "run/default" gives runSpeed unscaled, and "walk/turn" or
     * "idle" gives 0, so the actor is not driven during turns.
     */
    protected open fun getCurrentSpeed(): Float {
        val trackEntry = spineObject.getState().getCurrent(0)
        if (trackEntry != null) {
            val animationName = trackEntry.getAnimationName()
            if (animationName != null && !animationName.endsWith("/turn")) {
                if (animationName.startsWith("walk")) {
                    return walkSpeed * walkSpeedFactor
                }
                if (animationName.startsWith("run")) {
                    return runSpeed
                }
            }
        }
        return 0f
    }

    protected open fun getMixDuration(cur: String, next: String): Float {
        return 0f
    }

    /**
     * Pushes along `direction` at the current speed. Damping jumps to 6 when that speed is zero,
     * which brakes harder. Once the track entry is gone or complete, it runs `lambda` and returns
     * to THINKING, which takes the next command.
     */
    protected fun moveThenInvoke(trackIndex: Int, dt: Float, lambda: () -> Unit = {}) {
        val directionSign = DirectionUtils.sign(this.direction)
        val speed = getCurrentSpeed()
        val damping = if (speed > 1.0E-8f) transitionTime else 6f
        applyForce(Vector2(directionSign * speed, 0f), damping, dt)
        val entry = tracks[trackIndex]
        if (entry == null || entry.isComplete()) {
            lambda()
            setState(ACTOR_STATE_THINKING)
        }
    }

    /**
     * `state` and `stateArg` are set before the branch runs. Several branches call
     * `setState(THINKING)`, which takes the next route command, so one call can chain through
     * several commands in the same frame.
     */
    protected open fun setState(state: Int, arg: Int = 0) {
        val previousState = this.state
        this.state = state
        this.stateArg = arg
        when (state) {
            ACTOR_STATE_MOVE -> {
                // A plain MOVE always heads to the exact node, discarding earlier offsets.
                offset = Vector2(0f)
                startMove(arg)
            }

            ACTOR_STATE_IDLE -> {
                spineObject.setAlpha(1f)
                this.stateTimer = arg.toLong()
                // The first name that exists wins, so a mode-specific idle such as "run/idle" is
                // preferred over the generic ones.
                val candidates = listOf(moveMode + "/idle", "idle/default", "idle")
                for (animationName in candidates) {
                    if (spineObject.getState().hasAnimation(animationName)) {
                        // When a transition exists, it plays first and the idle is then forced
                        // with `forceNew`; otherwise the idle loops, reusing a running entry of
                        // the same name.
                        val transition = getTransitionAnimation(trackAnimations[0], animationName)
                        if (transition != null && spineObject.getState().hasAnimation(transition)) {
                            playAnimation(0, transition, false, false)
                            playAnimation(0, animationName, true, true)
                            return
                        }
                        playAnimation(0, animationName, true, false)
                        return
                    }
                }
                // The state stays IDLE and its timer still runs out, so the route continues after
                // `arg` milliseconds.
                Logger.warn(actor.name + ".setState() Can't find animation for idle")
            }

            ACTOR_STATE_THINKING -> {
                advanceRoute(previousState)
            }

            ACTOR_STATE_DELAY -> {
                this.stateTimer = arg.toLong()
            }

            ACTOR_STATE_END -> {
                finish()
            }

            ACTOR_START_WALK -> {
                // Non-looping. `updateFrame` returns to THINKING when it completes. If the
                // animation is missing, `playAnimation` nulls the track slot, so that happens on
                // the next frame.
                playAnimation(0, moveMode + "/start", false)
            }

            ACTOR_STOP_WALK -> {
                // For example, in run mode it tries "run/stop", then "run/end", then
                // "run/run_finish".
                val candidates = listOf(moveMode + "/stop", moveMode + "/end", moveMode + "/" + moveMode + "_finish")
                for (animationName in candidates) {
                    if (spineObject.getState().hasAnimation(animationName)) {
                        val transition = this.getTransitionAnimation(this.trackAnimations[0], animationName)
                        if (transition != null && spineObject.getState().hasAnimation(transition)) {
                            this.playAnimation(0, transition, false, false)
                            this.playAnimation(0, animationName, false, true)
                            return
                        }
                        // An argument of 0 forces a new entry; a nonzero argument reuses a
                        // matching entry that has not finished.
                        this.playAnimation(0, animationName, false, arg == 0)
                        return
                    }
                }
                Logger.warn(actor.name + ".setState() Can't find animation to stop walking")
            }

            ACTOR_SET_MODE_WALK -> {
                spineObject.setAlpha(1f)
                // Mode changes take no time; the next command starts at once.
                setWalkMode()
                setState(ACTOR_STATE_THINKING)
            }

            ACTOR_SET_MODE_RUN -> {
                spineObject.setAlpha(1f)
                setRunMode()
                setState(ACTOR_STATE_THINKING)
            }

            ACTOR_STATE_MOVE_RANDOM_OFFSET -> {
                // The radius is uniform in [0, randomOffsetRange), so an offset of zero range
                // always moves to the exact node.
                val angle = Random.nextFloat() * 360f
                val distance = Random.nextFloat() * randomOffsetRange
                offset = Vector2(distance, 0f).rotate(angle)
                startMove(arg)
            }

            ACTOR_STATE_MOVE_X_OFFSET -> {
                // Unlike MOVE, the current offset is kept, so earlier SET_X/SET_Z_OFFSET commands
                // apply to this move.
                startMove(arg)
            }

            ACTOR_STATE_SET_X_OFFSET -> {
                // The offset stays until a MOVE or MOVE_RANDOM_OFFSET replaces it.
                offset.setX(arg.toFloat())
                setState(ACTOR_STATE_THINKING)
            }

            ACTOR_STATE_SET_Z_OFFSET -> {
                offset.setY(arg.toFloat())
                setState(ACTOR_STATE_THINKING)
            }

            ACTOR_STATE_ROUTE_TO_NODE -> {
                val path = navMesh.findPathFrom(worldPosition, arg)
                val size = path.size
                // Inserted in front of the remaining route
                for (index in 1 until size) {
                    // Inserting at index − 1 keeps the path order. For example, path [a, b, c]
                    // turns route [x] into [b, c, x], because `path[0]` is dropped.
                    route.add(index - 1, Pair(ACTOR_STATE_MOVE, path[index]))
                }
                setState(ACTOR_STATE_THINKING)
            }
        }
    }

    /**
     * Does nothing when the track is already marked empty. Otherwise it mixes the track to empty
     * over `mixDuration` and marks it empty.
     */
    protected fun clearTrack(trackIndex: Int, mixDuration: Float = 0f) {
        if (trackAnimations[trackIndex] == "") {
            return
        }
        spineObject.getState().setEmptyAnimation(trackIndex, mixDuration)
        trackAnimations[trackIndex] = ""
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===  ${actor.name}: tr$trackIndex: ----- mix=$mixDuration")
        }
    }

    protected val worldPosition: Vector2
        get() = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(origin)

    fun toScreenPosition(posWS: Vector2): Vector2 {
        // The vector's y is treated as world Z, at height 0.
        return landscape.getProjector().project(ActorMotion(posWS.getX(), 0f, posWS.getY()))
    }

    fun toIsometric(posIS: Vector2): ActorMotion {
        // The inverse of `toScreenPosition`: screen y gives world Z first, and that Z is then
        // needed to recover world X and Y.
        val worldZ = landscape.getProjector().screenToWorldZ(posIS.getY())
        return ActorMotion(
            landscape.getProjector().screenToWorldX(posIS.getX(), worldZ),
            landscape.getProjector().screenToWorldY(posIS.getY(), worldZ),
            worldZ
        )
    }

    /**
     * Calls `onFacingChanged` only when the actor's actual direction changed.
     */
    protected fun updateFacing() {
        val oldDirection = actor.getDirection()
        when (facingMode) {
            FACING_MODE_ALLOW_MIRROR -> actor.setDirection(this.direction)
            FACING_MODE_FORCE_MIRROR -> actor.setDirection(DirectionUtils.opposite(this.direction))
            else -> actor.setDirection(2)
        }
        if (oldDirection != actor.getDirection()) {
            onFacingChanged()
        }
    }

    protected fun applyForce(force: Vector2, damping: Float, dt: Float) {
        // Maps the 2D (x, z) force into 3D with no vertical part.
        integrateForce(ActorMotion(force.getX(), 0f, force.getY()), damping, dt)
    }

    /**
     * A long frame is capped at 0.1 s, so a 0.5 s frame moves as if only 0.1 s passed. For
     * example, with damping 2, vx 10 and force x 50, acceleration x = 50 − 10 × 2 × 0.9 = 32 and
     * the new vx is 13.2.
     */
    protected fun integrateForce(force: ActorMotion, damping: Float, dt: Float) {
        val step = dt.coerceAtMost(0.1f)
        val position = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(origin)


        val gravity = ActorMotion(0f, pendingLift + 100f, 0f)
        pendingLift = 0f

        val previousVelocity = velocity
        val acceleration = force.add(gravity).sub(velocity.mul(damping).mul(0.9f))
        val newVelocity = velocity.add(acceleration.mul(step))
        velocity = newVelocity
        // Only the horizontal part is capped; vertical velocity is untouched.
        if (forceLimit > 1.0001f) {
            val limited = Vector2(newVelocity.getValues()[0], newVelocity.getValues()[2]).limit(forceLimit)
            newVelocity.getValues()[0] = limited.getX()
            newVelocity.getValues()[2] = limited.getY()
        }
        // The mean of the old and new velocity is what moves the actor this step.
        val averageVelocity = previousVelocity.add(velocity).mul(0.5f)
        actor.setWorldY(actor.getWorldY() + averageVelocity.getValues()[1] * step)
        // World Y is kept at or below 0. Reaching 0 snaps to 0 and zeroes vertical velocity, so
        // the constant positive vertical force settles the actor there.
        if (this.actor.getWorldY() >= 0f) {
            this.actor.setWorldY(0f)
            velocity.getValues()[1] = 0f
            averageVelocity.getValues()[1] = 0f
        }
        // Horizontal motion is skipped when world X is above 10000 or the horizontal speed is
        // negligible.
        if (position.getX() > 10000f || Vector2(averageVelocity.getValues()[0], averageVelocity.getValues()[2]).lengthSquared() <= 1.0E-6f) {
            return
        }
        // Horizontal motion is done on screen: only the direction comes from projecting the world
        // target, and the step length comes from the blended stride.
        val target = position.add(Vector2(averageVelocity.getValues()[0], averageVelocity.getValues()[2]).mul(step))
        val screenPosition = toScreenPosition(position)
        val screenDelta = toScreenPosition(target).sub(screenPosition)
        if (screenDelta.lengthSquared() <= 1.0E-6f) {
            return
        }
        screenDelta.normalize()
        // Step size blends from baseStep towards stepLength as the screen direction turns vertical
        val slope = (2f * screenDelta.getAngle()) / Math.PI.toFloat()
        val blend = MathUtils.clamp(slope, 0f, 0.5f)
        val base = baseStep
        // The screen distance is the blended step × the projector scale at this depth × world
        // speed × speed multiplier, so the same speed covers fewer pixels farther back when the
        // scale shrinks.
        val distance = (base + ((stepLength - base) * blend)) * landscape.getProjector().getScale(position.getY()) * averageVelocity.length() * getSpeedMultiplierValue()
        val newWorld = toIsometric(screenPosition.add(screenDelta.mul(step).mul(distance)))
        val newPosition = Vector2(newWorld.getValues()[0], newWorld.getValues()[2]).add(origin)
        this.actor.setWorldX(newPosition.getX())
        this.actor.setWorldZ(newPosition.getY())

        val worldX = this.actor.getWorldX()
        // The position is already written when these checks throw, so a NaN or infinite result
        // stops the frame with an IllegalStateException.
        if (!worldX.isInfinite() && !worldX.isNaN()) {
            val worldZ = this.actor.getWorldZ()
            if (worldZ.isInfinite() || worldZ.isNaN()) {
                throw IllegalStateException("Check failed.")
            }
            return
        }
        throw IllegalStateException("Check failed.")
    }

    /**
     * Gives readable names for logging; unknown codes fall back to their number.
     */
    open fun getCommandName(command: Int): String = when (command) {
        ACTOR_STATE_MOVE -> "MOVE"
        ACTOR_STATE_IDLE -> "IDLE"
        ACTOR_STATE_THINKING -> "THINKING"
        ACTOR_STATE_DELAY -> "DELAY"

        ACTOR_STATE_END -> "END"
        ACTOR_START_WALK -> "START_WALK"
        ACTOR_STOP_WALK -> "STOP_WALK"
        ACTOR_SET_MODE_WALK -> "SET_MODE_WALK"

        ACTOR_SET_MODE_RUN -> "SET_MODE_RUN"
        ACTOR_STATE_MOVE_RANDOM_OFFSET -> "MOVE_RANDOM_OFFSET"
        ACTOR_STATE_MOVE_X_OFFSET -> "MOVE_X_OFFSET"
        ACTOR_STATE_SET_X_OFFSET -> "SET_X_OFFSET"

        ACTOR_STATE_SET_Z_OFFSET -> "SET_Z_OFFSET"
        ACTOR_STATE_ROUTE_TO_NODE -> "ROUTE_TO_NODE"
        else -> command.toString()
    }

    /**
     * `onStart` runs before the Spine state is cleared and reset to the setup pose. Turn and 45°
     * animations are detected last, and THINKING then takes the first command.
     */
    override fun doStart() {
        super.doStart()
        // placeAtStart may have finished the script already.
        if (!isRunning) return
        onStart()
        spineObject.setPlaying(true)
        spineObject.getState().clearTracks()
        spineObject.getState().setEmptyAnimations(0f)
        spineObject.getSkeleton().setToSetupPose()
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        this.hasTurnAnimation = spineObject.getState().hasAnimation("walk/turn")
        this.has45Animation = spineObject.getState().hasAnimation("walk/45") || spineObject.getState().hasAnimation("walk/from_45")
        setState(ACTOR_STATE_THINKING)
    }


    protected open fun getSpeedMultiplierValue(): Float {
        return speedMultiplier
    }

    /**
     * `delta` is in milliseconds and `dt` is in seconds. THINKING does nothing here; a new command
     * is taken only when `setState(THINKING)` runs again.
     */
    override fun updateFrame(delta: Long) {

        attachPendingSkeletons()

        val dt = delta * 0.001f
        elapsedTime += dt
        when (state) {
            ACTOR_STATE_THINKING -> {}
            ACTOR_STATE_IDLE -> {
                integrateForce(ActorMotion(0f), transitionTime, dt)
                // The countdown drops by at most 50 ms per frame, so slow frames stretch waits.
                // For example, a 2000 ms idle at 200 ms frames lasts 40 frames, which is 8 s.
                this.stateTimer -= Math.min(50L, delta)
                if (this.stateTimer <= 0L) {
                    setState(ACTOR_STATE_THINKING)
                }
            }

            ACTOR_STATE_MOVE,
            ACTOR_STATE_MOVE_RANDOM_OFFSET,
            ACTOR_STATE_MOVE_X_OFFSET,
                -> {
                val position = worldPosition
                val target = navMesh.getNode(currentCmd.second).getPosition().add(offset)
                val segment = target.sub(lastPosition)
                // The position is projected onto the segment from `lastPosition` to the target.
                // For example, from (0,0) to (10,0) with the actor at (10.5, 3): progress is 105,
                // length² is 100, the ratio is 1.05, and the move ends.
                val progress = segment.dot(position.sub(lastPosition))
                val segmentLengthSquared = segment.dot(segment)
                // The step ends once the actor has passed the target along the segment
                if (progress / segmentLengthSquared >= 1f || segment.lengthSquared() < 1.0E-6f) {
                    onCommandEnded(currentCmd.second)
                    setState(ACTOR_STATE_THINKING)
                } else if (!isFacingTarget && !reversePlayback) {
                    val speed = getCurrentSpeed()
                    // When the actor does not yet face the target, force acts only along x, with
                    // the sign opposite to `target.x − position.x`. The speed is 0 while a turn
                    // animation plays.
                    applyForce(Vector2((-Math.signum(target.getX() - position.getX())) * speed, 0f), transitionTime, dt)
                } else {
                    applyForce(target.sub(position).normalized().mul(getCurrentSpeed()), transitionTime, dt)
                }
            }

            ACTOR_STATE_DELAY -> {
                this.stateTimer -= Math.min(50L, delta)
                if (this.stateTimer <= 0L) {
                    setState(ACTOR_STATE_THINKING)
                }
            }

            ACTOR_START_WALK,
            ACTOR_STOP_WALK
                -> {
                moveThenInvoke(0, dt)
            }
        }
        // The clock restarts whenever it is not raining. After 10 s of unbroken rain, the event
        // fires once on the change from dry, and cannot fire again until a dry frame resets
        // `dryWeather`.
        if (!landscape.getContext().getWeather().sky.precipitation.isRain) {
            lastRainCheckMillis = AppContext.currentTimeMillis()
        }
        val rainDuration = AppContext.currentTimeMillis() - lastRainCheckMillis
        var dry = true
        if (rainDuration >= 10000L) {
            if (dryWeather) {
                eventDispatcher.dispatch(null)
            }
            dry = false
        }
        dryWeather = dry
    }

    /**
     * The fraction of the current track-0 entry played. Track time keeps growing on a looping
     * entry, so the value can pass 1, and a zero duration gives NaN or infinity.
     */
    val trackProgress: Float
        get() {
            val trackEntry = spineObject.getState().getCurrent(0)
            if (trackEntry != null) {
                return trackEntry.getTrackTime() / trackEntry.getTrackDuration()
            }
            return 0f
        }

    /**
     * Only these walk names have transitions. For example, "walk/default" to "walk/from_45" gives
     * "walk/0_45", and "walk/from_45" to "walk/stop" gives "walk/45_0". Every other pair,
     * including all run names, gives null.
     */
    protected open fun getTransitionAnimation(cur: String, next: String): String? {
        when (cur) {
            "walk/start", "walk/stop", "walk/turn", "walk/default" -> {
                if (next == "walk/from_45") {
                    return "walk/0_45"
                }
            }

            "walk/from_45" -> {
                when (next) {
                    "walk/start", "walk/stop", "walk/turn", "walk/default" -> {
                        return "walk/45_0"
                    }
                }
            }
        }
        return null
    }

    val isRunMode: Boolean
        get() = state == ACTOR_STATE_MOVE && moveMode == "run"

    open fun onStart() {
    }

    /**
     * FORCE_MIRROR expects the actor to face opposite to `direction`; any mode other than the two
     * mirror modes counts as always facing.
     */
    private val isFacingTarget: Boolean
        get() {
            return when (facingMode) {
                FACING_MODE_ALLOW_MIRROR -> actor.getDirection() == direction
                FACING_MODE_FORCE_MIRROR -> actor.getDirection() == DirectionUtils.opposite(direction)
                else -> true
            }
        }

    protected open fun onFacingChanged() {
    }

    protected open fun onCommandEnded(node: Int) {
    }

    /**
     * A same-name request without `forceNew` returns the stored entry if it has not finished or
     * the request loops. On track 0 and on busy tracks the animation is set directly; an empty
     * higher track is set to empty first, so the new animation mixes in from empty. The time scale
     * is the speed multiplier × the track scale. For example, 1.5 × a walk factor of 0.8 gives
     * 1.2.
     */
    protected open fun playAnimation(trackIndex: Int, name: String, loop: Boolean = true, forceNew: Boolean = false, reverse: Boolean = false): SpineTrackEntry? {
        val sameName = name == trackAnimations[trackIndex]
        var entry: SpineTrackEntry?
        if (sameName && !forceNew) {
            entry = tracks[trackIndex]
            if ((entry != null && !entry.isComplete()) || loop) {
                return entry
            }
        }
        if (trackIndex <= 0 || trackAnimations[trackIndex] != "") {
            entry = spineObject.setAnimation(trackIndex, name, loop, forceNew)
        } else {
            spineObject.getState().setEmptyAnimation(trackIndex, 0f)
            entry = spineObject.getState().addAnimation(trackIndex, name, loop, 0f)
        }
        // No entry means the animation is missing. The slot is cleared so later reuse checks and
        // `moveThenInvoke` see an empty track.
        if (entry.isNull()) {
            trackAnimations[trackIndex] = ""
            this.tracks[trackIndex] = null
            val message = "===" + actor.name + ": No such animation \"" + name + "\" track:" + trackIndex
            Logger.warn(if (spineObject.getState().isNull()) message + " (state.isNull=true)" else message)
            return null
        }
        // Read before `trackAnimations` is updated below, so the mix depends on the outgoing
        // animation name.
        val mixDuration = getMixDuration(trackAnimations[trackIndex], name)
        val timeScale = getSpeedMultiplierValue() * getTrackTimeScale(trackIndex, name)
        entry.setMixDuration(mixDuration)
        entry.setTimeScale(timeScale)
        if (reverse) {
            entry.setReverse(true)
            spineObject.update(0f)
        }
        // Applies the new pose at once instead of waiting for the next frame.
        spineObject.update(0f)

        if (DebugFlags.enabled && isDebug) {
            val trackDuration = entry.getTrackDuration()
            var message = "===  ${actor.name}: tr$trackIndex: \"${trackAnimations[trackIndex]}\" > \"$name\" mix=$mixDuration loop=$loop dur=$trackDuration"
            if (timeScale != 1.0f) {
                message += " speed=$timeScale"
            }
            if (reverse) {
                message += " reverse"
            }
            Logger.debug(message)

            if (name == trackAnimations[trackIndex]) {
                val actorName = actor.name
                val previous = tracks[trackIndex]
                Logger.debug("===  $actorName: condition to reuse: ${!forceNew} && (${previous != null && !previous.isComplete()} || $loop)")
            }
        }

        // Recorded last, so the debug lines above still show the previous name.
        trackAnimations[trackIndex] = name
        tracks[trackIndex] = entry
        return entry
    }

    /**
     * Returns 0 without adding anything when no edge is near. Otherwise it picks one end of the
     * nearest edge as the start. For example, on edge (0,0)–(10,0) at (5,0) heading for a node at
     * (20,0), `startDot` is −75 and `endDot` is 75. The signs differ and `startDot` is negative,
     * so the end node is chosen.
     */
    protected fun addRouteToNode(node: Int): Int {
        val edge = navMesh.findNearestEdge(worldPosition) ?: return 0

        val nodePosition = navMesh.getNode(node).getPosition()
        val toNode = worldPosition.sub(nodePosition)
        val startDot = worldPosition.sub(navMesh.getNode(edge.getStartNode()).getPosition()).dot(toNode)
        val endDot = worldPosition.sub(navMesh.getNode(edge.getEndNode()).getPosition()).dot(toNode)
        val startNode: Int
        startNode = if (Math.signum(startDot) != Math.signum(endDot)) {
            if (Math.signum(startDot) > 0f) edge.getStartNode() else edge.getEndNode()
        } else {
            // When both dot products share a sign, the edge end closer to the destination is used.
            val startDistance = nodePosition.sub(navMesh.getNode(edge.getStartNode()).getPosition()).lengthSquared()
            val endDistance = nodePosition.sub(navMesh.getNode(edge.getEndNode()).getPosition()).lengthSquared()
            if (startDistance < endDistance) edge.getStartNode() else edge.getEndNode()
        }

        val path = navMesh.findPath(startNode, node)
        if (path.isNotEmpty()) {
            // Skip the first node when the actor already stands on it
            var first = if (worldPosition.sub(
                    navMesh.getNode(
                        path[0]
                    ).getPosition()
                ).length() > 10f
            ) 0 else 1
            for (index in first until path.size) {
                route.add(Pair(ACTOR_STATE_MOVE, path[index]))
            }
            if (DebugFlags.enabled && isDebug) {
                Logger.debug("===" + actor.name + ".addRouteToNode(" + node + ") size:" + path.size)
                val size = path.size
                for (index in first until size) {
                    Logger.debug("===    " + index + ") " + path[index])
                }
            }
        } else if (toNode.length() > 10f) {
            route.add(Pair(ACTOR_STATE_MOVE, node))
            if (DebugFlags.enabled && isDebug) {
                Logger.debug("===" + actor.name + ".addRouteToNode(" + node + ") size:" + path.size)
                Logger.debug("===    " + "0" + ") " + node)
            }
        }
        return path.size
    }

    /**
     * Direction comes from the screen-space delta to the target. A direction change with a turn
     * animation plays the turn first, and the walk animation starts later from the entry listener.
     */
    protected open fun startMove(node: Int) {
        spineObject.setAlpha(1f)
        lastPosition = worldPosition
        val target = this.navMesh.getNode(node).getPosition().add(offset)
        val delta = worldDelta(lastPosition, target)

        var newDirection: Int = if (delta.getX() > 0f) 2 else 1

        if (this.hasTurnAnimation && this.direction != newDirection) {
            this.direction = newDirection
            val turnAnimation = "$moveMode/turn"
            val transition = getTransitionAnimation(this.trackAnimations[0], turnAnimation)
            if (spineObject.getState().hasAnimation(turnAnimation)) {
                var entry: SpineTrackEntry?
                if (transition != null && spineObject.getState().hasAnimation(transition)) {
                    playAnimation(0, transition, false, false);
                    entry = playAnimation(0, turnAnimation, false, true)
                } else {
                    entry = playAnimation(0, turnAnimation, false, false);
                }
                if (entry != null) {
                    // The walk animation starts only when this listener reports event type 3.
                    entry.setListener(landscape.getThreadController()) { _, eventType, _, _ ->
                        if (eventType == 3) {
                            playWalkAnimation(delta)
                        }
                    }
                    return
                }
                return
            }
            playWalkAnimation(delta)
            return
        }
        this.direction = newDirection
        playWalkAnimation(delta);
        return
    }

    /**
     * The walk variant is picked from the heading angle, converted from radians to degrees. For
     * example, 30° forward gives "walk/45", 75° gives "walk/90", and under 10° gives
     * "walk/default"; backward headings use the "from_" names. A missing variant falls back to
     * default with a warning.
     */
    private fun playWalkAnimation(delta: Vector2) {
        var animName = "$moveMode/default"
        if (this.has45Animation) {
            val heading = delta.normalized()
            val forward = heading.getY() > -0.1f
            val degrees = heading.getAngle() * 57.29578f
            animName = if (forward) {
                if (degrees < 10f) animName else if (degrees < 60f) "$moveMode/45" else "$moveMode/90"
            } else {
                if (degrees < 10f) animName else if (degrees < 60f) "$moveMode/from_45" else "$moveMode/from_90";
            }
            val found = spineObject.getState().hasAnimation(animName)
            if (found) {
                // no-op
            } else {
                Logger.warn("=== ${actor.name}: can't find : \"$animName\". Animation can look weird")
                animName = "$moveMode/default"
            }
        }


        if (this.spineObject.getState().hasAnimation(animName)) {
            val transition = getTransitionAnimation(this.trackAnimations[0], animName)
            if (transition != null && this.spineObject.getState().hasAnimation(transition)) {
                this.playAnimation(0, transition, false, false)
                this.playAnimation(0, animName, true, true)
                updateFacing()
                reversePlayback = false
                return
            }
            this.playAnimation(0, animName, true, false)
            updateFacing()
            reversePlayback = false
            return
        }
        // The mirrored fallbacks set `reversePlayback` and, unlike the others, skip
        // `updateFacing`.
        val mirrorAnimation = if (this.direction == 1) "walk_normal" else "walk_flip"
        if (this.spineObject.getState().hasAnimation(mirrorAnimation)) {
            this.playAnimation(0, mirrorAnimation);
            reversePlayback = true
            return
        }
        if (this.spineObject.getState().hasAnimation(moveMode)) {
            this.playAnimation(0, moveMode);
            updateFacing()
            reversePlayback = true
            return
        }
        Logger.warn("" + actor.name + ".setState() Can't find animation for walk (moveMode=${this.moveMode})")
    }

    /**
     * Measured in screen space, which is why `startMove` and `playWalkAnimation` judge direction
     * and angle as they appear on screen.
     */
    protected fun worldDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return toScreenPosition(dstWS).sub(toScreenPosition(srcWS))
    }

    protected fun setRunMode() {
        this.moveMode = "run"
        this.maxSpeed = runSpeed
    }

    protected fun setWalkMode() {
        this.moveMode = "walk"
        this.maxSpeed = walkSpeed
    }

    /**
     * Called when the route is empty on THINKING. If it adds nothing, the actor stays in THINKING
     * until something calls `setState` again.
     */
    abstract fun planRoute()

    private fun advanceRoute(previousState: Int) {
        if (route.isEmpty()) {
            planRoute()
            if (route.isEmpty()) {
                return
            }
        }

        // Removes the front command before applying it, so commands that refill or reorder the
        // route see it already gone.
        currentCmd = route[0]
        route.removeFirst()
        applyCommand(currentCmd, previousState)
    }

    /**
     * state is set back to the state that came before THINKING, so setState sees that state as
     * the previous one.
     */
    private fun applyCommand(command: Pair<Int, Int>, previousState: Int) {
        state = previousState
        setState(
            command.first,
            command.second
        )
    }

    /**
     * `obj` stays null until the Spine object has been attached to the slot.
     */
    data class Attachment(var slot: String, var bone: String, val mass: Float, val scale: Float, val angBias: Float, val sx: Float, val sy: Float, val x: Float, val y: Float, val mixDuration: Float, var obj: SpineObject?)

    companion object {
        /**
         * These values are both actor states and route command codes; `setState` handles each one.
         */
        private const val ACTOR_STATE_MOVE = 1
        private const val ACTOR_STATE_IDLE = 2
        private const val ACTOR_STATE_THINKING = 3
        private const val ACTOR_STATE_DELAY = 4
        private const val ACTOR_STATE_END = 5
        private const val ACTOR_START_WALK = 6
        private const val ACTOR_STOP_WALK = 7
        private const val ACTOR_SET_MODE_WALK = 8
        private const val ACTOR_SET_MODE_RUN = 9
        private const val ACTOR_STATE_MOVE_RANDOM_OFFSET = 10
        private const val ACTOR_STATE_MOVE_X_OFFSET = 11
        private const val ACTOR_STATE_SET_X_OFFSET = 12
        private const val ACTOR_STATE_SET_Z_OFFSET = 13
        private const val ACTOR_STATE_ROUTE_TO_NODE = 14

        /**
         * ALLOW_MIRROR faces `direction`; FORCE_MIRROR faces its opposite.
         */
        private const val FACING_MODE_FORCE_MIRROR = 1
        private const val FACING_MODE_ALLOW_MIRROR = 2
    }
}
