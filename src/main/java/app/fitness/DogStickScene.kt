/*
 * Runs a scene in which this actor throws a stick for a dog that is a sibling in the same
 * container, in repeated rounds. placeAtStart checks that the dog can take part, hides the actor
 * at route node 2, queues the opening steps, takes control of the dog's script and hooks its
 * finish event. planRoute then queues state 2000 and 2001 pairs until delayCounter runs out, and
 * after that queues the exit steps and releases the dog. In state 2000, updateFrame draws the
 * dog's depth toward the actor. In state 2001 it flies the stick along an arc once the throw
 * animation fires its stick event.
 */
package app.fitness

import app.actor.VillageLandscape
import core.AppContext
import core.DebugFlags
import core.Logger
import dog.DogScript
import dog.ScriptWrapper
import math.MathUtils
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.GameObject
import kotlin.math.pow
import kotlin.random.Random

class DogStickScene(controller: DogController?, obj: GameObject, private val mood: Mood, private val ignoreLimits: Boolean = false) :
    GrandpaActor(controller, obj) {

    private val dog get() = getContainer().getChildByNameOrNull("dog") as? GameObject
    /**
     * Uses the dog's script when it is a DogScript, or else the current script inside a
     * ScriptWrapper. Like dog and stick, it is looked up again on every access.
     */
    private val dogScript
        get() = dog?.script as? DogScript ?: (dog?.script as? ScriptWrapper)?.getCurrentScript() as? DogScript
    private val stick: GameObject? get() = getContainer().getChildByNameOrNull("stick") as? GameObject
    /**
     * Passed as the argument of the first queued step and reset to 0 after each placement.
     */
    private var startState = 0
    private var throwTimer = 0f
    private var delayCounter = 0
    private var stickThrown = false
    private var hitTriggered = false

    init {
        setFacingMode(1)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug()) Logger.debug("===${this.obj.name}.setState(${getCommandName(state)}, $arg)")
        // States below 2000 belong to the base actor. Only 2000 and 2001 are handled here.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }

        this.state = state
        stateArg = arg
        when (state) {
            2000 -> {
                hitTriggered = false
            }
            2001 -> {
                // The throw only starts while this scene still controls the dog. The stick stays
                // hidden until the animation reports the release.
                if (dogScript?.isControlled() == true) {
                    stickThrown = false
                    stick?.isVisible = false
                    val track = playAnimation(0, "dog/throw_stick", false, true)
                    track?.setListener(landscape.getThreadController()) { _: SpineAnimationState, type: Int, _: SpineTrackEntry, name: String ->
                        if (type == 5 && name == "stick") {
                            stickThrown = true
                        }
                    }
                }
            }
        }
    }

    override fun planRoute() {
        // Post-decrement: with delayCounter 3, the calls that see 3, 2 and 1 queue throw rounds,
        // and the one that sees 0 queues the exit. So there are 3 or 4 throws.
        if (delayCounter-- == 0) {
            getSteps().add(Pair(1, 2))
            getSteps().add(Pair(1004, 0))
            getSteps().add(Pair(5, 0))
            dogScript?.releaseControl()
        } else {
            getSteps().add(Pair(2000, 0))
            getSteps().add(Pair(2001, 0))
        }
    }

    override fun reset() {
        super.reset()
        dogScript?.releaseControl()
        stick?.isVisible = false
    }

    override fun placeAtStart() {
        val script = dogScript
        val dogInstance = dog
        if (script == null || dogInstance == null) {
            Logger.warn("Failed to find dog")
            finish()
            return
        }
        // Unless ignoreLimits is set, the scene ends when the dog is in mode 4, deeper than worldZ
        // 350, or less than 0.9 opaque.
        if (!ignoreLimits && (script.getMode() == 4 || dogInstance.worldZ > 350f || dogInstance.content.alpha < 0.9f)) {
            finish()
            return
        }

        val rnd = Random(AppContext.currentTimeMillis())

        val p = getRouteMap().getNode(2).getPosition()
        obj.worldX = p.x
        obj.worldZ = p.y + 2f
        getView().alpha = 0f

        // nextInt's upper bound is exclusive, so this is 3 or 4.
        delayCounter = rnd.nextInt(3, 5)
        getSteps().add(Pair(4, startState))
        getSteps().add(Pair(1001, 0))
        getSteps().add(Pair(1002, 0))
        getSteps().add(Pair(1005, 0))

        if (mood.isGood()) {
            getSteps().add(Pair(1007, 0))
        }

        addRouteToNode(1)
        getSteps().add(Pair(1006, 0))

        script.takeControl(5)

        // Clears earlier handlers so they cannot pile up across runs. The new handler hides the
        // stick and gives the dog command 5 with argument 1.
        script.getFinishEvent().removeAll()
        script.getFinishEvent().add {
            stickThrown = false
            stick?.isVisible = false
            script.setCommand(5, 1)
        }

        // The base placement runs only after the steps are queued and the dog is taken.
        super.placeAtStart()
        startState = 0
    }

    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        val dt = ms * 0.001f

        when (state) {
            2000 -> {
                val script = dogScript ?: run { setState(3); return }
                val dog = dog ?: run { setState(3); return }
                if (!script.isControlled()) {
                    setState(3)
                    return
                }

                // Once a dog command is running, including the one started below at 70 units, the
                // approach state ends.
                if (script.isCommandRunning()) {
                    setState(3)
                } else {
                    val d = Math.abs(dog.worldX - obj.worldX)
                    if (!hitTriggered && d <= 70f) {
                        script.startCommand(5, 1)
                        hitTriggered = true
                    }
                    // The blend weight grows with horizontal distance and is clamped at 100. At d
                    // = 100 or more the dog's Z is unchanged, at d = 50 it moves halfway to
                    // targetZ, and at 0 it reaches targetZ.
                    val f = MathUtils.clamp(d / 100f, 0f, 1f)
                    val targetZ = if (script.getCurrentState() == 1000) {
                        // A random factor of 0.5 gives an offset of 0, and factors of 0 and 1 give
                        // -3 and +3.
                        obj.worldZ + (6f * script.getRandomFactor() + -3f)
                    } else {
                        obj.worldZ - (dog.directionSign * 3f)
                    }
                    dog.worldZ = targetZ + (dog.worldZ - targetZ) * f
                }
            }
            2001 -> {
                val script = dogScript ?: run { setState(3); return }
                val dog = dog ?: run { setState(3); return }
                val stick = stick ?: run { setState(3); return }
                if (!script.isControlled()) {
                    setState(3)
                    return
                }
                // Until the stick is released, the round ends if the dog's command stops.
                if (!stickThrown) {
                    if (!script.isCommandRunning()) {
                        setState(3)
                        return
                    }
                } else {
                    if (!stick.isVisible) {
                        stick.isVisible = true
                        throwTimer = 0f
                    }
                    // The stick flies in an arc from in front of the actor to the dog
                    val f = MathUtils.clamp(throwTimer / 0.6f, 0f, 1f)
                    // Parabola that is 0 at f = 0 and f = 1 and peaks at 1 at f = 0.5. The stick's
                    // Y therefore goes from -60 up to -80 mid-flight and back.
                    val offset = 1f - ((2f * f - 1f).pow(2))
                    val startX = obj.worldX - 70f
                    stick.worldX = startX + (dog.worldX + 32f - startX) * f
                    stick.worldY = -60f - offset * 20f
                    stick.worldZ = obj.worldZ
                    // Spins from -45° to -405° over the flight, converted to radians. Meanwhile
                    // the scale shrinks from 0.5 to 0.3.
                    stick.rotation = (-45f - 360f * f) * 0.017453292f
                    stick.scale = -0.19999999f * f + 0.5f
                    throwTimer += dt
                }

            }
            else -> {}
        }
    }

    override fun dispose() {
        super.dispose()
        // The scene manager is told only when the landscape is a VillageLandscape.
        val village = landscape.getLandscape() as? VillageLandscape ?: return
        village.getSceneManager().onSceneFinished()
    }
}
