/*
 * Plays one of six short scenes, chosen by stateOffset, as custom state 2000 plus that offset.
 * placeAtStart queues the entire plan, because planRoute adds nothing. States 2000, 2003, 2004 and
 * 2005 play on the spot beside route node 2. States 2001 and 2002 walk a path out to a node, play
 * there and walk back the same way. setState sets up the pose and animations for each scene.
 * updateFrame watches track 0 to hide the actor and switch to state 3 when an in-place scene ends.
 * For the candle scene it also drives the flickering light through view color transforms each
 * frame.
 */
package app.fitness

import app.bird.PeckBirdBehavior
import core.DebugFlags
import core.Logger
import geom.Color
import geom.Vector2
import geom.Vector3
import math.MathUtils
import rs.lib.mp.gl.actor.Actor2d
import shader.ColorTransformUtil
import shader.ShaderMath
import skeleton.GameObject

class MiniSceneBehavior(controller: DogController?, obj: GameObject, private val stateOffset: Int) : GrandpaActor(controller, obj) {
    /**
     * Indexed by state - 2000. The shaman entry is also used as a prefix for its start, idle,
     * dance and finish sub-animations.
     */
    private val animations = arrayOf(
        "mini_scene/shake_ones_fist", "feed_chicken", "schaman",
        "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle"
    )

    init {
        setFacingMode(1)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug()) Logger.debug("===${this.obj.name}.setState(${getCommandName(state)}, $arg)")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        this.state = state
        stateArg = arg
        when (state) {
            2001 -> {
                // Every child matching "chicken" that has a script starts pecking when the feeding
                // begins.
                getContainer().queryChildren(Regex("chicken")).forEach { chicken ->
                    val actor = chicken as Actor2d
                    if (actor.script != null) {
                        val script = actor.script as PeckBirdBehavior
                        script.startPecking()
                    }
                }
                // The same animation is requested twice, the second time with true as the fourth
                // argument, as the shaman sequence does for its follow-on parts.
                playAnimation(0, animations[state - 2000], false)
                playAnimation(0, animations[state - 2000], false, true)
            }
            2002 -> {
                val anim = animations[state - 2000]
                playAnimation(0, "$anim/start", false)
                // Chooses at random whether idle or dance comes first. Start always leads and
                // finish always ends.
                if (clock.nextBoolean()) {
                    playAnimation(0, "$anim/idle", false, true)
                    playAnimation(0, "$anim/dance", false, true)
                } else {
                    playAnimation(0, "$anim/dance", false, true)
                    playAnimation(0, "$anim/idle", false, true)
                }
                playAnimation(0, "$anim/finish", false, true)
            }
            2000, 2003, 2004, 2005 -> {
                // In-place scenes stand 65 units left of node 2, at Y -7 and 2 units deeper,
                // facing direction 2, and made visible.
                val p = getRouteMap().getNode(2).getPosition()
                obj.worldX = p.x - 65f
                obj.worldY = -7f
                obj.worldZ = p.y + 2f

                setDirection(2)
                updateFacing()
                getView().alpha = 1f

                trackAnimations[0] = ""

                playAnimation(0, animations[state - 2000], false)

                // The skeleton's own animation names differ from the array entries, so the track
                // is set directly on the skeleton. Its speed is matched to speedMultiplier.
                val track = getSkeletonObject()?.setAnimation(0, when (state) {
                    2003 -> "go out with a gun"
                    2004 -> "peep_out"
                    2005 -> "peep_out_candle"
                    else -> "shake one's fist"
                }, false, false)
                track?.timeScale = speedMultiplier
                val motion = velocity
                val zero = Vector2(0f)
                // Zeroes the X and Z parts of the velocity so the actor does not drift during an
                // in-place scene.
                motion.data[0] = zero.x
                motion.data[2] = zero.y
            }
        }
    }

    override fun planRoute() {
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The in-place scenes start with no blend from the previous animation.
        return if (next == animations[0] || next == animations[3] || next == animations[4] || next == animations[5]) 0f
        else super.getMixDuration(cur, next)
    }

    override fun getCommandName(state: Int): String {
        return when (state) {
            2000 -> "FIST"
            2001 -> "FEED_CHICKEN"
            2002 -> "SHAMAN"
            2003 -> "GUN"
            2004 -> "PEEP OUT"
            2005 -> "PEEP OUT CANDLE"
            else -> super.getCommandName(state)
        }
    }

    override fun placeAtStart() {
        val p = getRouteMap().getNode(2).getPosition()
        obj.worldX = p.x
        obj.worldZ = p.y + 2f
        getView().alpha = 0f

        // Used only for state 2002. Feeding overrides the pick with node 20.
        val nodes = listOf(9, 0, 1, 3)

        val state = stateOffset + 2000
        getSteps().add(Pair(1001, 0))
        getSteps().add(Pair(1002, 0))

        if (listOf(2000, 2003, 2004, 2005).contains(state)) {
            getSteps().add(Pair(state, 0))
        } else {
            var node = nodes.random()
            if (state == 2001) {
                // Feeding chickens always uses node 20 instead of a random pick from
                // nodes.
                node = 20 // Feed chicken event
            }

            // With a path [a, b, c] the queue gets walks to b and c, the scene state, then walks
            // to b and a. The first loop skips index 0, the current spot. The second loop starts
            // one before the end, so the actor returns to where it started.
            val path = getRouteMap().findPathFrom(worldPosition, node)

            getSteps().add(Pair(1005, 0))

            for (i in 1 until path.size) {
                getSteps().add(Pair(1, path[i]))
            }
            getSteps().add(Pair(state, 0))
            for (i in path.size - 2 downTo 0) {
                getSteps().add(Pair(1, path[i]))
            }
            getSteps().add(Pair(1004, 0))
        }

        // Every variant ends with step 5, after the scene and any walk back.
        getSteps().add(Pair(5, 0))

        super.placeAtStart()
    }

    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        val dt = ms * 0.001f

        when (state) {
            2000, 2003, 2004 -> {
                val track = tracks[0]
                // When track 0 is gone or finished, the actor goes back to node 2 at ground level,
                // hidden, and switches to state 3.
                if ((track == null) || track.isComplete) {
                    val p = getRouteMap().getNode(2).getPosition()
                    obj.worldX = p.x
                    obj.worldY = 0f
                    obj.worldZ = p.y
                    getView().alpha = 0f
                    setState(3)
                }
            }
            2001, 2002 -> {
                moveThenInvoke(0, dt)
            }
            2005 -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    val p = getRouteMap().getNode(2).getPosition()
                    obj.worldX = p.x
                    obj.worldY = 0f
                    obj.worldZ = p.y
                    getView().alpha = 0f

                    // Also restores the colors that the candle lighting below changed.
                    resetColor()

                    setState(3)
                }
                else {
                    // Fraction of the track played. a and b smooth-step this fraction against
                    // edges near the start and near the end. Their product with the flicker gives
                    // the candle alpha, so the glow fades in and out over the scene.
                    val f = track.trackTime / track.trackDuration
                    val a = MathUtils.smoothStep(f, 0f, 0.11818182f)
                    val b = MathUtils.smoothStep(f, 1f, 0.8954545f)
                    val h0: Float = ShaderMath.flicker(elapsedTime, 30f, 0.25f)
                    val candleColor = Color(1f, 0.6f, 0.1f, a * b * h0)
                    val lightIntensity: Float = ShaderMath.brightness(landscape.getLightModel().light.getIntensity())

                    val inputTransform = getView().requestColorTransform()
                    // Keeps a copy of the requested transform from before the light model is
                    // applied to inputTransform. The blend below uses it as the far end.
                    val baseTransform = ColorTransformUtil.copy(inputTransform)
                    landscape.getLightModel().applyLight(inputTransform, obj.distanceMeters, "light")
                    // Candle color scaled by its alpha and by 0.5. At alpha 1 this gives (0.5,
                    // 0.3, 0.05).
                    val color = Color(
                        candleColor.rgb.times(candleColor.alpha).times(0.5f), 1f
                    )
                    // Blends from the candle-tinted transform toward the copied one by scene
                    // brightness, so the tint is weakest in bright light.
                    val outputTransform = ColorTransformUtil.interpolate(
                            ColorTransformUtil.setColor(inputTransform, color),
                            baseTransform,
                            lightIntensity
                    )
                    getView().setColorTransform(outputTransform)
                    getView().applyColorTransform()

                    // The candle and flame slots get a bright flat color at 1.75 with the candle
                    // alpha. The glare slot gets the candle color times 1.75 at 60% of that alpha.
                    getView().setSlotColorTransform("candle", ColorTransformUtil.setColor(inputTransform, Color(Vector3(1.75f), candleColor.alpha)), true)
                    getView().setSlotColorTransform("flame", ColorTransformUtil.setColor(inputTransform, Color(Vector3(1.75f), candleColor.alpha)), true)

                    val glareTransform = ColorTransformUtil.setColor(inputTransform, Color(candleColor.rgb.times(1.75f), candleColor.alpha * 0.6f))

                    getView().setSlotColorTransform("fx_0003_glare_2", glareTransform, true)

                }
            }
        }
    }

    override fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        // Any walk animation that matches a scene animation gets the rotation hand animation.
        // Others fall back to the base choice.
        for (a in animations) {
            if (walkAnim == a) return "rotation/rotation"
        }
        return super.getHandAnim(walkAnim, rotated)
    }
}
