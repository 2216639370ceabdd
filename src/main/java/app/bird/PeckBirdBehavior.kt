/*
 * Drives a walking bird that moves between nav-mesh nodes 20, 25 and 26, pecks there, and runs off
 * when tapped nearby or when a scheduled delay runs out. Behaviour is built as a route of
 * (command, argument) pairs. planRoute appends waits, pecks and moves. queueMoveState replaces the
 * route with a run start followed by a move to node 27 or 28. Commands 1000 and 1001 are handled
 * here, and lower numbers pass to WalkingActor. placeAtStart registers the stage touch listener
 * and reset removes it.
 */
package app.bird

import app.actor.WalkingActor
import skeleton.GameObject
import geom.ActorMotion
import core.DebugFlags
import core.Logger
import math.MathUtils
import app.nav.findNodeIndex
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent

public class PeckBirdBehavior(skelCreature: GameObject) : WalkingActor(skelCreature) {
    /**
     * Argument for the command 4 that placeAtStart queues; nothing here changes it from 0.
     */
    private var startState: Int = 0
    /**
     * Milliseconds left before onDelayExpired fires; zero or below means no delay is pending.
     */
    private var delayTimer: Int = 0
    override val walkSpeed = 45f
    override val runSpeed = 300f

    /**
     * Node indices where the bird pecks; also used by canStartPecking and as startWalk's targets.
     */
    private val peckingNodes = listOf(20, 25, 26)

    init {
        setFacingMode(1)
        setForceLimit(1f)
        baseStep = 1f
        stepLength = 1f
        randomOffsetRange = 40f
        setTransitionTime(4f)
    }

    /**
     * Every event is marked consumed, including taps far from the bird.
     */
    private fun onStageMotion(w: RsMotionEvent?) {
        w as RsMotionEvent
        w.consumed = true
        // A tap close to the bird sends it running off to one side
        if (w.isDown() && !w.isCancel() && creature.parent != null) {
            val point = Point(w.x, w.y)
            // globalToLocal writes back into the same point, so the distance is measured in the
            // parent's space, like creature.x and creature.y.
            creature.parent?.globalToLocal(point, point)
            if (MathUtils.distance(point.x, point.y, creature.x, creature.y) < 40.0f) {
                // Flees away from the tap: a bird at x 100 tapped at x 120 with the same y is 20
                // away, under 40, and the tap is to the right, so node 27.
                queueMoveState(if (point.x > creature.x) 27 else 28)
            }
        }
    }

    private fun onDelayExpired() {
        queueMoveState(listOf(27, 28).random())
    }

    /**
     * Clearing first drops any pending route. 1001 comes before the move so run mode and speed are
     * set before heading to the node.
     */
    private fun queueMoveState(node: Int) {
        route.clear()
        route.add(Pair(1001, 0))
        route.add(Pair(10, node))
        setState(3)
    }


    /**
     * Commands below 1000 go to WalkingActor; 1000 and 1001 are handled below.
     */
    override fun setState(state: Int, arg: Int) {
        if (isDebug() && DebugFlags.verbose) {
            Logger.debug("===" + creature.name + ".setState(" + getCommandName(state) + ", " + arg + ")")
        }
        if (state < 1000) {
            super.setState(state, arg)
            if (state == 1 || state == 10) {
                if (moveMode == "walk") {
                    // Walk faster while still far from node 25
                    val target = navMesh.getNode(25).position
                    // Speed is tripled beyond 200 units from node 25: 250 units away gives 135,
                    // 150 away gives 45.
                    setMaxSpeed(if (worldPosition.sub(target).length() > 200f) walkSpeed * 3f else walkSpeed)
                }
            }
            return
        }
        // Custom commands record index and argument themselves because super.setState is not
        // called.
        setStateIndex(state)
        setStateArg(arg)
        when (state) {
            1000 -> {
                // Restores the alpha that placeAtStart set to 0.
                spineObject.setAlpha(1f)
                // The argument is the peck duration in milliseconds, counted down in updateFrame.
                setStateTimer(arg.toLong())
                playAnimation(0, "peck/default", true)
            }

            1001 -> {
                spineObject.setAlpha(1f)
                setMoveMode("run")
                setMaxSpeed(runSpeed - clock.nextInt(70))
            }
        }
    }

    /**
     * Peck and idle blend for one second in either direction; other pairs use the inherited
     * duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        val currentAnim = cur
        if (currentAnim == "peck/default" && next == "idle/default") {
            return 1.0f
        }
        return if (currentAnim == "idle/default" && next == "peck/default") 1.0f else super.getMixDuration(
            currentAnim,
            next
        )
    }

    override fun planRoute() {
        val nodeIndex: Int
        // Adds nothing while the animation state is null.
        if (spineObject.getState().isNull) {
            return
        }
        var animIndex: Int = 0
        if (landscape.host().context.weather.isRaining()) {
            // In rain the bird only waits 3000–5999 ms and does not move.
            route.add(Pair(2, Random.nextInt(3000, 6000)))
        } else {
            nodeIndex = navMesh.findNodeIndex(worldPosition)
            if (peckingNodes.contains(nodeIndex)) {
                if (clock.nextBoolean()) {
                    route.add(Pair(1000, Random.nextInt(1000, 3000)))
                }
                // Each round appends a wait and then a peck of 5000–8999 ms.
                var cnt = clock.nextInt(1, 3)
                animIndex = 0
                while (animIndex < cnt) {
                    route.add(Pair(2, Random.nextInt(3000, 6000)))
                    route.add(Pair(1000, Random.nextInt(5000, 9000)))
                    animIndex++
                }
            }
            // Int.MAX_VALUE from findNodeIndex is treated as no node, so no move is queued.
            if (nodeIndex != Int.MAX_VALUE) {
                route.add(Pair(8, 0))
                // Move on to one of the other pecking nodes
                when (nodeIndex) {

                    20 -> {
                        route.add(
                            Pair(
                                10,
                                listOf(
                                    25,
                                    26
                                ).random()
                            )
                        )
                    }

                    25 ->
                        route.add(
                            Pair(
                                10,
                                listOf(
                                    20,
                                    26
                                ).random()
                            )
                        ) else -> route.add(Pair(10, listOf(20, 25).random()))
                }
            }
        }
    }

    override fun reset() {
        super.reset()
        // Undoes the listener registration made in placeAtStart.
        landscape.host().requireStage().onMotion.remove(this::onStageMotion)
    }

    override fun getCommandName(command: Int): String {
        when (command) {
            1000 -> return "PECK"
            1001 -> return "START_RUN"
            else -> return super.getCommandName(command)
        }
    }

    /**
     * Cancels any pending delay before sending the bird at walk speed to a random pecking node.
     */
    public fun startWalk() {
        delayTimer = 0
        setMoveMode("walk")
        setMaxSpeed(walkSpeed)
        route.clear()
        route.add(Pair(10, peckingNodes.random()))
        setState(3)
    }

    override fun placeAtStart() {
        val sg1 = navMesh.getNode(20).position
        val sg2 = navMesh.getNode(26).position

        // Start at a random point between nodes 20 and 26
        val intp = sg1.interpolate(sg2, clock.nextFloat())
        spineObject.getState().clearTracks()
        spineObject.getSkeleton().setSkin("")
        spineObject.getSkeleton().setToSetupPose()
        // The bird stays invisible until command 1000 or 1001 sets alpha back to 1.
        spineObject.setAlpha(0f)
        creature.worldX = intp.x + origin.x
        creature.worldZ = intp.y + origin.y
        setMaxSpeed(walkSpeed)
        setDirection(if (clock.nextBoolean() == false) 2 else 1)
        route.clear()
        route.add(Pair(4, startState))
        super.placeAtStart()
        updateFacing()
        // Paired with the removal in reset.
        landscape.host().requireStage().onMotion.add(this::onStageMotion)
    }

    public fun canStartPecking(): Boolean {
        val nodeIndex = navMesh.findNodeIndex(worldPosition)

        // True only on a pecking node while not in run mode.
        return peckingNodes.contains(nodeIndex) && !isRunMode
    }

    override fun updateFrame(dt: Long) {
        if (delayTimer > 0) {
            delayTimer -= dt.toInt()
            // A delay of 30 with dt 50 drops to -20 and fires once. Later frames skip the check
            // because the timer is no longer positive.
            if (delayTimer <= 0) {
                onDelayExpired()
            }
        }

        super.updateFrame(dt)
        val f = dt * 0.001f
        when (state) {
            1000 -> {
                integrateForce(ActorMotion(0.0f), transitionTime, f)
                // At most 50 ms is taken per frame, so a 120 ms frame only removes 50.
                setStateTimer(stateTimer - min(50L, dt))
                if (stateTimer <= 0) {
                    setState(3)
                }
            }

            // Start-run lasts one frame before state 3 is set.
            1001 -> setState(3)
        }
    }

    public fun startPecking() {
        // Uses the same run-then-move path as a flee, targeting node 20.
        queueMoveState(20)
    }

    public fun scheduleDelay(msec: Int) {
        // Requests made while a delay is pending are ignored and do not extend it.
        if (delayTimer <= 0) {
            delayTimer = msec
        }
    }

    override fun onCommandEnded(i: Int) {
        // Every ended command returns to walk mode, whatever i is.
        setWalkMode()
    }


    companion object
}
