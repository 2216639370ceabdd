/*
 * Runs one creature through a loop of scripts. startIdle plays an IdleScript with a random delay.
 * When it ends, decideListener calls chooseAction, which picks a behavior from a table chosen by
 * the Mood level and plays it with idleListener. When the behavior ends, idleListener calls
 * startIdle again. actionState is advanced every frame and reset on each world change event.
 * placeAtStart must run first, since it registers that handler and starts the loop, and reset
 * removes the handler.
 */
package app.fitness

import core.AppContext
import core.DebugFlags
import skeleton.GameObject
import dog.DogScript
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import math.MathUtils
import randomizer.Randomizer
import randomizer.WeightedRandom
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.Container
import script.IdleScript
import script.Script
import village.Landscape
import app.actor.VillageLandscape

class DogController(private val skelCreature: GameObject) : ActorController(skelCreature) {
    /**
     * Read by each start method, actWithDog, chooseAction and isActionAllowed. Setting it stops
     * nothing already playing; it only changes what the next request starts.
     */
    var paused = false

    private val landscapeView = skelCreature.landscapeView

    /**
     * Construction throws unless the landscape view's landscape is a VillageLandscape that has a
     * landscape.
     */
    private val landscape: Landscape = checkNotNull((landscapeView.getLandscape() as? VillageLandscape)?.getLandscape())

    /**
     * Holds the children that the dog getter and isChickenLoaded look up by name.
     */
    private val container: Container = landscape.getContainer()

    /**
     * Supplies the eating mode in startEat.
     */
    private val random = Randomizer(1)

    /**
     * Seeded with AppContext.current(), so the idle delays follow a sequence fixed by that value.
     */
    private val delayRandomizer = Random(AppContext.current())

    /**
     * Mood read by every decision. Its level selects the table in chooseAction and its weight
     * skews the level 1 table. isReady gates each Woodcutter choice, and its variant goes to each
     * behavior through setHomeOutVariant.
     */
    val actionState = Mood(landscapeView)

    private val seasons = listOf("holiday", "normal")

    /**
     * Chosen once per controller from the two names above with the default generator, so separate
     * controllers can differ.
     */
    val season = seasons.random(Random.Default)

    /**
     * Looked up by name on each access. It is null when no child is named dog or that child is not
     * a GameObject, and then the dog branches of chooseAction throw through checkNotNull.
     */
    private val dog: GameObject?
        get() {
            return container.getChildByNameOrNull("dog") as? GameObject
        }

    /**
     * Closes the idle half of the loop: a finished IdleScript leads to the next chooseAction.
     */
    private val decideListener: Script.Listener = object : Script.Listener {
        override fun onScriptFinished(s: Script) {
            chooseAction()
        }
    }

    /**
     * Closes the behavior half of the loop: a finished behavior leads back to startIdle.
     */
    private val idleListener: Script.Listener = object : Script.Listener {
        override fun onScriptFinished(s: Script) {
            startIdle()
        }
    }

    /**
     * Answers whether the chicken's spine object is loaded. It returns false while the game state
     * is busy, when no GameObject named chicken exists, or when its body or spine object is null.
     * Level 1 picks again instead of action 2 while this is false.
     */
    private fun isChickenLoaded(): Boolean {
        if (isBusy()) {
            return false
        }
        val chicken = container.getChildByNameOrNull("chicken") as? GameObject ?: return false

        val spineBodyController = chicken.getBody()
        return spineBodyController?.getSpineObject()?.isLoaded() ?: false
    }

    private fun isBusy(): Boolean {
        return skelCreature.getContext().gameState.isBusy()
    }

    private fun isNight(): Boolean {
        return landscapeView.getWorld().clock.isNight()
    }

    /**
     * True only when not paused and the current script is a running IdleScript, so startWalking
     * acts only during an idle wait.
     */
    fun isActionAllowed(): Boolean {
        if (paused) return false
        val script = currentScript ?: return false
        return script is IdleScript && script.isRunning
    }

    private fun resetActionState() {
        actionState.reset()
    }

    /**
     * Kept in a field so the same instance passed to add in placeAtStart can be passed to remove
     * in reset.
     */
    private val onWorldChange = { _: Any? -> resetActionState() }

    /**
     * Starts a MiniSceneBehavior whose variant depends on the mood level and world time. If
     * paused, it falls back to idling instead.
     */
    fun startWalking() {
        if (paused) {
            startIdle()
            return
        }
        if (!isActionAllowed()) {
            return
        }
        var b: GrandpaActor
        if (actionState.getLevel() == 0) {
            // The smoothStep result with edges 0.1 and 0, compared to 0.5, chooses between scene
            // variants 3 and 0.
            if (MathUtils.smoothStep(actionState.getIntensity(), 0.1f, 0f) > 0.5f) {
                b = MiniSceneBehavior(this, skelCreature, 3)
            } else {
                b = MiniSceneBehavior(this, skelCreature, 0)
            }
        } else {
            // Above level 0, a busy world time state selects variant 5, otherwise 4.
            if (landscapeView.getWorld().timeState.isBusy()) {
                b = MiniSceneBehavior(this, skelCreature, 5)
            } else {
                b = MiniSceneBehavior(this, skelCreature, 4)
            }
        }
        // Intensity drops after each walk. Level 0 sets it to 0.05. Other levels subtract 0.1 with
        // a floor of 0.05, so 0.3 becomes 0.2 and 0.12 becomes 0.05.
        if (actionState.getLevel() == 0) {
            actionState.setIntensity(0.05f)
        } else {
            actionState.setIntensity(max(0.05f, actionState.getIntensity() - 0.1f))
        }
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    /**
     * Plays a DogStickScene after letting beforeRun adjust it. The caller's beforeRun is where the
     * home-out variant gets set.
     */
    fun actWithDog(dogActor: GameObject, beforeRun: (GrandpaActor) -> Unit) {
        if (paused) return
        var b = DogStickScene(this, skelCreature, actionState)
        beforeRun(b)
        playScript(b, idleListener)
        if (b.isRunning) return
        // The approach could not start yet: retry once the dog is ready
        dogActor.whenReady {
            // The dog's script must be a DogScript or checkNotNull throws. Its sequence is set to
            // 3 before a second scene, built with the extra true argument, is passed through
            // beforeRun and played.
            checkNotNull(dogActor.getScript() as? DogScript).setSequence(3)
            b = DogStickScene(this, skelCreature, actionState, true)
            beforeRun(b)
            playScript(b, idleListener)
        }
    }

    fun startWander() {
        if (paused) return
        val b = WellBucket(this, skelCreature)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startRun() {
        if (paused) return
        // Raises the mood by 1 before the Woodcutter run starts.
        actionState.increase(1f)
        playScript(Woodcutter(this, skelCreature, actionState), idleListener)
    }

    fun startSniff(mirrored: Boolean) {
        if (paused) return
        val b = SwimmingDuck(this, skelCreature, mirrored, actionState)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startSpin() {
        if (paused) return
        val b = Lounge(this, skelCreature)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startLie() {
        if (paused) return
        val b = Fisherman(this, skelCreature)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startSit() {
        if (paused) return
        val b = Sunbathe(this, skelCreature, actionState)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startDig() {
        if (paused) return
        val b = Digger(this, skelCreature, actionState)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startEat() {
        if (paused) return
        // The mode comes from random here, while startDrink passes mode 2.
        val mode = random.nextInt(3)
        val b = FitnessActor(this, skelCreature, mode, actionState)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    fun startDrink() {
        if (paused) return
        val b = FitnessActor(this, skelCreature, 2, actionState)
        b.setHomeOutVariant(actionState.getVariant())
        playScript(b, idleListener)
    }

    /**
     * Picks and plays the next behavior, doing nothing once disposed or inactive. Levels 0 to 3
     * each have their own table of (weight, action) pairs. Any other level matches no branch and
     * starts no script.
     */
    fun chooseAction() {
        if (this.isDisposed || !this.isActive) {
            return
        }
        if (paused) {
            startIdle()
            return
        }
        // Weighted pick of the next action, depending on the mood level
        when (actionState.getLevel()) {
            0 -> {
                // Level 0 offers only scene variants 0 and 3, with equal weights.
                val picker = WeightedRandom(
                    Pair(1f, 0),
                    Pair(1f, 1)
                )
                var b: GrandpaActor
                when (picker.pick()) {
                    0 -> {
                        b = MiniSceneBehavior(this, skelCreature, 0)
                    }

                    1 -> {
                        b = MiniSceneBehavior(this, skelCreature, 3)
                    }

                    else ->
                        throw Exception("Unknown action")
                }
                b.setHomeOutVariant(actionState.getVariant())
                playScript(b, idleListener)
            }

            1 -> {
                // The weight shifts the odds between actions. At w = 0 the weights are 1, 2, 2.5,
                // 3, 4, 5, 2.5 (sum 20). At w = 0.5 every weight is 2.5 (sum 17.5). At w = 1 they
                // are 4, 3, 2.5, 2, 1, 0, 2.5 (sum 15).
                val w = actionState.getWeight()
                val picker = WeightedRandom(
                    Pair(1f + 3f * w, 0), Pair(2f + 1f * w, 1),
                    Pair(2.5f, 2), Pair(3f - 1f * w, 3), Pair(4f - 3f * w, 4),
                    Pair(5f - 5f * w, 5), Pair(2.5f, 6)
                )
                var action: Int
                // Pick again while the chosen action cannot be performed
                while (true) {
                    action = picker.pick()
                    // Action 2 needs a loaded chicken and action 5 needs a ready mood. Otherwise a
                    // new pick is drawn from the same table.
                    if (action == 2 && !isChickenLoaded()) continue
                    if (action == 5 && !actionState.isReady()) continue
                    break
                }
                // At night only action 3, the WellBucket, goes ahead; every other pick turns into
                // an idle wait.
                if (isNight() && action != 3) {
                    startIdle()
                    return
                }
                var b: GrandpaActor
                when (action) {
                    0 -> {
                        b = Fisherman(this, skelCreature)
                    }

                    1 -> {
                        b = Sunbathe(this, skelCreature, actionState)
                    }

                    2 -> {
                        b = MiniSceneBehavior(this, skelCreature, 1)
                    }

                    3 -> {
                        b = WellBucket(this, skelCreature)
                    }

                    4 -> {
                        b = FitnessActor(this, skelCreature, 2, actionState)
                    }

                    5 -> {
                        b = Woodcutter(this, skelCreature, actionState)
                    }

                    6 -> {
                        b = MiniScene(this, skelCreature, actionState)
                    }

                    else ->
                        throw Exception("Unknown action")
                }
                b.setHomeOutVariant(actionState.getVariant())
                playScript(b, idleListener)
            }

            2 -> {
                // Eleven actions, ten with weight 1 and MiniScene with 0.4. Action 8 is drawn
                // again until the mood is ready.
                val picker = WeightedRandom(
                    Pair(1f, 0), Pair(1f, 1), Pair(1f, 2), Pair(1f, 3),
                    Pair(1f, 4), Pair(1f, 5), Pair(1f, 6), Pair(1f, 7), Pair(1f, 8),
                    Pair(1f, 9), Pair(0.4f, 10)
                )
                var action: Int
                while (true) {
                    action = picker.pick()
                    if (action != 8 || actionState.isReady()) {
                        break
                    }
                }
                // At level 2, night sends every pick to idle, unlike level 1, which keeps action
                // 3.
                if (isNight()) {
                    startIdle()
                    return
                }
                var b: GrandpaActor
                when (action) {
                    0 -> {
                        b = FitnessActor(this, skelCreature, 0, actionState)
                    }

                    1 -> {
                        b = FitnessActor(this, skelCreature, 1, actionState)
                    }

                    2 -> {
                        b = SwimmingDuck(this, skelCreature, false, actionState)
                    }

                    3 -> {
                        b = SwimmingDuck(this, skelCreature, true, actionState)
                    }

                    4 -> {
                        b = Fisherman(this, skelCreature)
                    }

                    5 -> {
                        b = Digger(this, skelCreature, actionState)
                    }

                    6 -> {
                        b = Sunbathe(this, skelCreature, actionState)
                    }

                    7 -> {
                        val dogActor = dog
                        // actWithDog plays its own script and sets the variant through beforeRun.
                        // This branch therefore returns instead of reaching the shared playScript
                        // below.
                        actWithDog(checkNotNull(dogActor)) { s: GrandpaActor ->
                            s.setHomeOutVariant(actionState.getVariant())
                        }
                        return
                    }

                    8 -> {
                        b = Woodcutter(this, skelCreature, actionState)
                    }

                    9 -> {
                        b = MushroomPicker(this, skelCreature, actionState)
                    }

                    10 -> {
                        b = MiniScene(this, skelCreature, actionState)
                    }

                    else ->
                        throw Exception("Unknown action")
                }
                b.setHomeOutVariant(actionState.getVariant())
                playScript(b, idleListener)
            }

            3 -> {
                // Seven equally weighted actions. Action 5, the Woodcutter, is drawn again until
                // the mood is ready, and action 4 hands off to actWithDog.
                val picker = WeightedRandom(
                    Pair(1f, 0), Pair(1f, 1), Pair(1f, 2), Pair(1f, 3),
                    Pair(1f, 4), Pair(1f, 5), Pair(1f, 6)
                )
                var action: Int
                while (true) {
                    action = picker.pick()
                    if (action == 5) {
                        if (actionState.isReady()) break
                    } else break
                }
                if (isNight()) {
                    startIdle()
                    return
                }
                var b: GrandpaActor
                when (action) {
                    0 -> {
                        b = FitnessActor(this, skelCreature, 1, actionState)
                    }

                    1 -> {
                        b = SwimmingDuck(this, skelCreature, false, actionState)
                    }

                    2 -> {
                        b = SwimmingDuck(this, skelCreature, true, actionState)
                    }

                    3 -> {
                        b = Digger(this, skelCreature, actionState)
                    }

                    4 -> {
                        val dogActor = dog
                        actWithDog(checkNotNull(dogActor)) { s: GrandpaActor ->
                            s.setHomeOutVariant(actionState.getVariant())
                        }
                        return
                    }

                    5 -> {
                        b = Woodcutter(this, skelCreature, actionState)
                    }

                    6 -> {
                        b = MushroomPicker(this, skelCreature, actionState)
                    }

                    else ->
                        throw Exception("Unknown action")
                }
                b.setHomeOutVariant(actionState.getVariant())
                playScript(b, idleListener)
            }
        }
    }

    /**
     * Starts the idle wait that leads to the next chooseAction, unless the controller is disposed
     * or inactive.
     */
    fun startIdle() {
        if (this.isDisposed || !this.isActive) {
            return
        }
        val delay: Int
        // Weather type 4 uses the night range. When DebugFlags.enabled is false both ranges are
        // 20000 to 30000, so the choice only matters with the flag set.
        if (landscapeView.getWorld().weatherType == 4) {
            delay = delayRandomizer.nextInt(nightDelayRange)
        } else {
            delay = delayRandomizer.nextInt(dayDelayRange)
        }
        playScript(IdleScript(delay), decideListener)
    }

    /**
     * Undoes the registration made in placeAtStart, so world changes stop resetting the mood.
     */
    override fun reset() {
        super.reset()
        landscapeView.getWorld().getEvents().onChange.remove(onWorldChange)
    }

    /**
     * Subscribes to world changes and clears the mood before the loop starts. Weather type 4 or
     * the debug flag begins with an idle wait; otherwise a behavior is chosen at once.
     */
    override fun placeAtStart() {
        landscapeView.getWorld().getEvents().onChange.add(onWorldChange)
        resetActionState()
        if (landscapeView.getWorld().weatherType == 4 || DebugFlags.enabled) {
            startIdle()
        } else {
            chooseAction()
        }
        super.placeAtStart()
    }

    override fun updateFrame(delta: Long) {
        super.updateFrame(delta)
        // delta is scaled by 0.001 before it advances the mood, so a value of 16 advances it by
        // 0.016.
        actionState.advance(delta.toFloat() * 0.001f)
    }

    companion object {
        /**
         * Inclusive ranges for nextInt. With DebugFlags enabled the day delay is 4000 or 4001;
         * otherwise it is any value from 20000 to 30000.
         */
        private val dayDelayRange = if (DebugFlags.enabled) IntRange(4000, 4001) else IntRange(
            20000,
            30000
        )

        private val nightDelayRange = IntRange(20000, 30000)
    }
}
