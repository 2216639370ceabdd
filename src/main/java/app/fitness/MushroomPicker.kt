/*
 * Drives a grandpa actor carrying a basket that searches around nav node 36, playing an it-seemed
 * or pluck animation and then moving back near targetPoint. planRoute picks an animation at random
 * and appends walking commands, setState plays that animation, and updateFrame runs moveThenInvoke
 * while it plays. The event listener or more than 120 elapsed seconds switch planning to a fixed
 * exit sequence at normal walk speed.
 */
package app.fitness

import body.SpineBodyController
import randomizer.WeightedRandom
import core.DebugFlags
import core.Logger
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import skeleton.GameObject

class MushroomPicker(controller: DogController, gameObject: GameObject, private val mood: Mood) : GrandpaActor(controller, gameObject) {
    companion object {
        private val IT_SEEMS = 2000
        private val PLUCK = 2001
    }

    /**
     * Set only by the eventDispatcher listener; once true, planRoute plans the exit.
     */
    private var activated = false

    private val animationNames = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")

    private var targetPoint = Vector2(0f, 0f)

    /**
     * Fixed at construction, so both pluck animations play at 1/speedMultiplier.
     */
    private var speedFactor = 1f / speedMultiplier

    /**
     * Used both as the nav node index for targetPoint and as the arg of command 11.
     */
    private val pluckOffset = 36

    init {
        setFacingMode(1)
        eventDispatcher.add {
            activated = true
            route.add(Pair(9, 0))
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, animationName: String): Float {
        for (a in animationNames) {
            if (a == animationName) {
                return speedFactor
            }
        }
        return super.getTrackTimeScale(trackIndex, animationName)
    }

    override fun setState(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.debug("===" + gameObject.name + ".setState(" + getCommandName(value) + ", " + arg + ")")
        }
        if (value < 2000) {
            super.setState(value, arg)
            return
        }
        setStateIndex(value)
        stateArg = arg

        when (value) {
            IT_SEEMS, PLUCK -> {
                // Value minus 2000 indexes animationNames, so IT_SEEMS plays the first entry and
                // PLUCK the second, each once.
                playAnimation(0, animationNames[value - 2000], false)
            }
        }

    }

    override fun planRoute() {
        if (activated || getElapsedSec() > 2*60) {
            route.add(Pair(14, 2))
            route.add(Pair(1004, 0))
            route.add(Pair(5, 0))
            setWalkSpeedFactor(1f)
        } else {
            // Equal weights; a pick of 0 adds no animation for this plan.
            val command = WeightedRandom(
                    Pair(1f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2)
            ).pick()
            when (command) {
                1 -> {
                    route.add(Pair(IT_SEEMS, 0))
                }
                2 -> {
                    route.add(Pair(PLUCK, 0))
                }
            }

            val treshold = 50
            val leftDistToTarget = targetPoint.x - worldPosition.x
            val leftFacing = gameObject.getDirection() == 2
            // A turn is queued when facing left with the target more than 700 units (50 × 14) to
            // the right, or when facing right with the target to the left; e.g. facing left with
            // leftDistToTarget 800 gives (1006, 1).
            if ((leftDistToTarget > treshold * 14 && leftFacing) || (leftDistToTarget < 0 && !leftFacing)) {
                route.add(Pair(1006, if (leftFacing) 1 else 0))
            } else {
                val xOffset = (if (leftFacing) -treshold else treshold)
                // e.g. facing right with a target x of 1000 and a worldX of 600 gives
                // leftDistToTarget 400 and an arg of -400 + 50 = -350, walked at 0.6 walk speed.
                route.add(Pair(12, -leftDistToTarget.toInt() + xOffset))
                route.add(Pair(11, pluckOffset))
                setWalkSpeedFactor(0.6f)
            }
        }
    }

    override fun getCommandName(value: Int): String {
        var result: String
        when (value) {
            IT_SEEMS -> result = "IT_SEEMS"
            PLUCK -> result = "PLUCK"
            else -> result = super.getCommandName(value)
        }
        return result
    }

    override fun placeAtStart() {
        // The same point is used for repositioning in every later plan.
        targetPoint = navMesh.getNode(pluckOffset).getPosition()
        route.add(Pair(1001, 0))
        route.add(Pair(1002, 0))
        route.add(Pair(1005, 0))
        route.add(Pair(14, pluckOffset))
        setSkipDirectionChange(true)
        attachItemToHand(1, 1, "basket", 0f, 1f, Vector2(0f, -45f))
        super.placeAtStart()
    }

    override fun updateFrame(timeMs: Long) {
        super.updateFrame(timeMs)
        val dt = timeMs / 1000f
        when (state) {
            IT_SEEMS, PLUCK -> {
                moveThenInvoke(0, dt)
            }
        }
    }

    override fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        if (walkAnim == animationNames[0] || walkAnim == animationNames[1]) {
            return if (rotated) "rotation/rotation" else null
        }
        return super.getHandAnim(walkAnim, rotated)
    }

    override fun onStart() {
        super.onStart()
        val controller = SpineBodyController(landscape.getContext(), SpineObject(landscape.getSpineManager()))
        controller.setDirectory("grandpa")
        controller.setName("grandpa")
        controller.setSkeletonFiles(arrayOf("basket.skel"))
        controller.setAnimationName("animation")
        val content = GameObject(landscape, controller)
        content.name = "basket"
        content.setScale(1f)
        // The basket joins the hand's item container only once it is ready, and it is not added if
        // getItemHolder or its container is null.
        content.whenReady {
            getItemHolder()?.getContainer()?.addChild(content)
        }
    }
}
