/*
 * Drives a character through a fitness routine. placeAtStart fills the base class's route with
 * (state, argument) pairs, and setState plays the animation for each exercise id from 2000 up,
 * passing lower ids to GrandpaActor. The variant picks one of three exercise builders. The mood
 * adds an optional stretch and sets the playback speed of most exercise animations through
 * moodScale, which updateFrame refreshes every frame. updateFrame also slides the actor sideways
 * during the moonwalk, and it switches to state 3 once a one-shot exercise on track 0 has
 * finished. The moonwalk leaves instead through an event listener on its rotation track.
 */
package app.fitness

import core.AppContext
import core.DebugFlags
import core.Logger
import geom.Vector2
import skeleton.GameObject
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

/**
 * variant 0, 1 and 2 select the workout, plank and lotus blocks in placeAtStart. Any other value
 * leaves no exercise block between the surrounding route steps.
 */
class FitnessActor(
    controller: DogController,
    gameObject: GameObject,
    private val variant: Int,
    private val mood: Mood,
) : GrandpaActor(controller, gameObject) {

    /**
     * Stays at 1 until the first updateFrame recomputes it from the mood.
     */
    private var moodScale = 1f
    /**
     * Assigned when either moonwalk state starts, and read only in updateFrame's moonwalk
     * branches, which run after setState has set it.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    init {
        setFacingMode(1)
    }

    override fun planRoute() {

    }

    override fun placeAtStart() {
        // Nav point 2 is the start. Its y coordinate becomes world z, shifted by 2.
        val startPoint = navMesh.getPoint(2).getPosition()
        actor.setWorldX(startPoint.getX())
        actor.setWorldZ(startPoint.getY() + 2)
        // The actor starts fully transparent.
        spineObject.setAlpha(0f)

        // Only the lotus variant can be scared, with a one in two chance from clock.
        val scared = variant == 2 && clock.nextInt(2) == 0

        // The route is played in insertion order: skeleton, skin, home out, optional stretch, the variant's
        // exercise block, then leave and finish.
        getRoute().add(Pair(SKEL_MAN, 0))
        getRoute().add(Pair(SKIN_DEFAULT, 0))
        getRoute().add(Pair(HOME_OUT, 0))
        if (mood.isGood()) {
            getRoute().add(Pair(STRETCH, 0))
        }
        // Base state 1 is entered with several arguments. When scared the sequence is 9, 7, 8, the
        // exercise block, then 7, 9, 2. Otherwise it is 9, the block, then 2.
        getRoute().add(Pair(1, 9))
        if (scared) {
            getRoute().add(Pair(1, 7))
            getRoute().add(Pair(1, 8))
        }
        when (variant) {
            0 -> {
                buildWorkoutSequence()
            }
            1 -> {
                buildPlankSequence()
            }
            2 -> {
                buildLotosSequence()
            }
        }
        if (scared) {
            getRoute().add(Pair(1, 7))
            getRoute().add(Pair(1, 9))
        }
        getRoute().add(Pair(1, 2))
        getRoute().add(Pair(HOME_IN, 0))
        getRoute().add(Pair(FINISH, 0))

        // The base placement runs only after the whole route has been filled.
        super.placeAtStart()
    }

    override fun updateFrame(frameDelta: Long) {
        super.updateFrame(frameDelta)
        // animation speed between 0.7 and 1.3 depending on the mood
        moodScale = 0.7f + mood.getIntensity() * (1.3f - 0.7f)
        // For moodScale, intensity 0 gives 0.7, 1 gives 1.3, and 0.5 gives 0.7 + 0.5 × 0.6 = 1.0.
        when (state) {
            MOON_WALK_RIGHT -> {
                val point = navMesh.getPoint(9).getPosition()
                val x2 = point.add(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                // f is the share of the moonwalk track already played, clamped to 0..1 by w. For
                // example, trackTime 1 and remaining 3 give w = 0.25, which puts x at point 9's x
                // + 17.5 of the 70-unit slide to the right.
                val f = max(trackTime / (trackTime + trackMoonwalk.trackRemainingTime), 0f)
                val w = min(f, 1f)
                actor.setWorldX(point.getX() + (x2.getX() - point.getX()) * w)
            }
            MOON_WALK_LEFT -> {
                val point = navMesh.getPoint(9).getPosition()
                val x2 = point.add(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                val f = max(trackTime / (trackTime + trackMoonwalk.trackRemainingTime), 0f)
                val w = min(f, 1f)
                // This mirrors the right walk, going from the far end back to point 9. w = 0.25
                // gives x2's x − 17.5.
                actor.setWorldX(x2.getX() + (point.getX() - x2.getX()) * w)
            }
            START_PRESS, STOP_PRESS, PRESS, BREATH,
            PLANK_START,PLANK_IDLE,PLANK_STOP, WORKOUT1, WORKOUT2, WORKOUT3, WORKOUT4, SLOPES, WHEEL, SITUP,
            LOTOS1_START, LOTOS1_IDLE, LOTOS1_STOP, LOTOS2_START, LOTOS2_IDLE, LOTOS2_FLY, LOTOS2_STOP, HEADSTAND -> {
                // Each one-shot exercise ends here: once track 0 is empty or complete, the actor
                // switches to state 3, the same state the moonwalk listener uses.
                val track = tracks[0]
                if (track == null || track.isComplete()) {
                    setState(3)
                }
            }
        }
    }

    /**
     * Supplies readable names for the debug log in setState. Unknown ids fall through to the base
     * class.
     */
    override fun getCommandName(id: Int): String {
        val s = when(id) {
            START_PRESS -> "START_PRESS"
            STOP_PRESS -> "STOP_PRESS"
            PRESS -> "PRESS"
            BREATH -> "BREATH"
            PLANK_START -> "PLANK_START"
            PLANK_IDLE -> "PLANK_IDLE"
            PLANK_STOP -> "PLANK_STOP"
            WORKOUT1 -> "WORKOUT1"
            WORKOUT2 -> "WORKOUT2"
            WORKOUT3 -> "WORKOUT3"
            WORKOUT4 -> "WORKOUT4"
            SLOPES -> "SLOPES"
            WHEEL -> "WHEEL"
            SITUP -> "SITUP"
            MOON_WALK_RIGHT -> "moon_walk_right"
            MOON_WALK_LEFT -> "moon_walk_left"
            LOTOS1_START -> "LOTOS1_START"
            LOTOS1_IDLE -> "LOTOS1_IDLE"
            LOTOS1_STOP -> "LOTOS1_STOP"
            LOTOS2_START -> "LOTOS2_START"
            LOTOS2_IDLE -> "LOTOS2_IDLE"
            LOTOS2_FLY -> "LOTOS2_FLY"
            LOTOS2_STOP -> "LOTOS2_STOP"
            HEADSTAND -> "HEADSTAND"
            else -> super.getCommandName(id)
        }
        return s
    }

    override fun setState(state: Int, stateArg: Int) {
        // Captured before setStateIndex overwrites it, so the WHEEL case can tell whether it
        // follows another wheel.
        val oldState = this.state
        if (DebugFlags.enabled && isDebug()) Logger.debug("===" + actor.name + ".setState(" + getCommandName(state)+ ", " + stateArg + ")")
        // Ids below 2000 are base-class commands (skeleton, skin, home out and in, stretch, finish); only ids from 2000
        // up are handled here.
        if (state < 2000) {
            super.setState(state, stateArg)
            return
        }
        // State and argument are recorded before the animation starts, so updateFrame's branch
        // matches the new state on the next frame.
        setStateIndex(state)
        setStateArg(stateArg)
        when (state) {
            START_PRESS -> {
                playAnimation(0, "fitness/press_start", false)
                // Writes the Vector2's components into the velocity's x and z slots (indices 0 and
                // 2), leaving index 1 untouched, so the actor exercises in place.
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            STOP_PRESS -> {
                playAnimation(0, "fitness/press_finish", false, true)
            }
            PRESS -> {
                playAnimation(0, "fitness/press_anmation", false, true)
            }
            BREATH -> {
                playAnimation(0, "fitness/breath_after_workout", false, true)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            PLANK_START -> {
                playAnimation(0, "fitness/workout_plank_start", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            PLANK_IDLE -> {
                playAnimation(0, "fitness/workout_plank_idle", false, true)
            }
            PLANK_STOP -> {
                playAnimation(0, "fitness/workout_plank_finish", false, true)
            }
            WORKOUT1 -> {
                playAnimation(0, "fitness/workout_1", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            WORKOUT2 -> {
                playAnimation(0, "fitness/workout_2", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            WORKOUT3 -> {
                playAnimation(0, "fitness/workout_3", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            WORKOUT4 -> {
                playAnimation(0, "fitness/workout_4", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            SLOPES -> {
                playAnimation(0, "fitness/slopes", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            WHEEL -> {
                // The fourth argument is true only when the previous state was also WHEEL.
                // buildPlankSequence queues two wheels back to back, so the second one gets true.
                playAnimation(0, "fitness/wheel", false, (oldState == WHEEL))
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            SITUP -> {
                playAnimation(0, "fitness/sit_up1", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            MOON_WALK_RIGHT -> {
                // checkNotNull throws IllegalStateException if playAnimation returns null. The
                // track is kept so updateFrame can read its progress.
                val track = checkNotNull(playAnimation(0, "fitness/moon_walk", false))
                trackMoonwalk = track
                // The rotation is also played on track 0, after the moonwalk. On event type 3 its
                // listener faces the actor in direction 2 and moves on to state 3, so this state
                // does not rely on updateFrame's completion check.
                val rotationTrack = playAnimation(0, "rotation/rotation", false, true)
                rotationTrack?.setListener(landscape.getThreadController()) { _, type, _, _ ->
                    if (type == 3) {
                        direction = 2
                        updateFacing()
                        setState(3)
                    }
                }
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            MOON_WALK_LEFT -> {
                // Passes true as the fourth argument, unlike the right walk. Its rotation listener
                // turns the actor back to direction 1.
                val track = checkNotNull(playAnimation(0, "fitness/moon_walk", false, true))
                trackMoonwalk = track
                val rotationTrack = playAnimation(0, "rotation/rotation", false, true)
                rotationTrack?.setListener(landscape.getThreadController()) { _, type, _, _ ->
                    if (type == 3) {
                        direction = 1
                        updateFacing()
                        setState(3)
                    }
                }
            }
            LOTOS1_START -> {
                playAnimation(0, "fitness/lotos_position_start", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            LOTOS1_IDLE -> {
                playAnimation(0, "fitness/lotos_position_idle", false, true)
            }
            LOTOS1_STOP -> {
                playAnimation(0, "fitness/lotos_position_finish", false, true)
            }
            LOTOS2_START -> {
                playAnimation(0, "fitness/lotos_face_start", false)
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getX()
                velocity.getData()[2] = zero.getY()
            }
            LOTOS2_IDLE -> {
                playAnimation(0, "fitness/lotos_face_idle", false, true)
            }
            LOTOS2_FLY -> {
                playAnimation(0, "fitness/lotos_face_idle_levetation", false, true)
            }
            LOTOS2_STOP -> {
                playAnimation(0, "fitness/lotos_face_finish", false, true)
            }
            HEADSTAND -> {
                playAnimation(0, "fitness/headstand", false)
            }
        }
    }

    /**
     * For the press finish, the breath and the lotus-position finish, the hand animation is the
     * rotation animation. Every other animation uses the base choice.
     */
    override fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        var z2 = true
        when (walkAnim) {
            "fitness/press_finish", "fitness/breath_after_workout", "fitness/lotos_position_finish" -> z2 = false
        }
        return if (z2) super.getHandAnim(walkAnim, rotated) else "rotation/rotation"
    }

    /**
     * The listed exercise animations play at moodScale, between 0.7 and 1.3. The breath, the idle
     * loops and every lotus animation keep the base class's time scale.
     */
    override fun getTrackTimeScale(track: Int, name: String) : Float {
        when(name) {
            "fitness/moon_walk" -> return moodScale
            "fitness/workout_plank_start" -> return moodScale
            "fitness/workout_plank_finish" -> return moodScale
            "fitness/press_finish" -> return moodScale
            "fitness/headstand" -> return moodScale
            "fitness/wheel" -> return moodScale
            "fitness/workout_1" -> return moodScale
            "fitness/workout_2" -> return moodScale
            "fitness/workout_3" -> return moodScale
            "fitness/workout_4" -> return moodScale
            "fitness/press_start" -> return moodScale
            "fitness/press_anmation" -> return moodScale
            "fitness/slopes" -> return moodScale
            "fitness/sit_up1" -> return moodScale
        }
        return super.getTrackTimeScale(track, name)
    }

    companion object {

        /**
         * Base-class command ids. All are below 2000, so setState forwards them to GrandpaActor.
         */
        private const val SKEL_MAN = 1001
        private const val SKIN_DEFAULT = 1002
        private const val HOME_OUT = 1005
        private const val FINISH = 5
        private const val STRETCH = 1007
        private const val HOME_IN = 1004

        /**
         * Local command ids run contiguously from 2000 to 2023. setState's threshold depends on
         * every one of them being at least 2000.
         */
        private const val START_PRESS = 2000
        private const val STOP_PRESS = 2001
        private const val PRESS = 2002
        private const val BREATH = 2003

        private const val PLANK_START = 2004
        private const val PLANK_IDLE = 2005
        private const val PLANK_STOP = 2006

        private const val WORKOUT1 = 2007
        private const val WORKOUT2 = 2008
        private const val WORKOUT3 = 2009
        private const val WORKOUT4 = 2010
        private const val SLOPES = 2011
        private const val WHEEL = 2012
        private const val SITUP = 2013
        private const val MOON_WALK_RIGHT = 2014
        private const val MOON_WALK_LEFT = 2015

        private const val LOTOS1_START = 2016
        private const val LOTOS1_IDLE = 2017
        private const val LOTOS1_STOP = 2018
        private const val LOTOS2_START = 2019
        private const val LOTOS2_IDLE = 2020
        private const val LOTOS2_FLY = 2021
        private const val LOTOS2_STOP = 2022
        private const val HEADSTAND = 2023
    }

    /**
     * Queues all seven blocks exactly once, in shuffled order, then a closing BREATH.
     */
    private fun buildPlankSequence() {
        // The seeded generator decides only the repeat counts. shuffled() uses Kotlin's default
        // Random, so the block order does not follow the seed.
        val random = Random(AppContext.getRandomSeed())
        for (it in (0..6).shuffled()) {
            when (it) {
                0 -> {
                    getRoute().add(Pair(START_PRESS, 0))
                    // The upper bound of nextInt is exclusive, giving 3 to 6 presses between start
                    // and stop.
                    for (i in 0 until random.nextInt(3, 7)) {
                        getRoute().add(Pair(PRESS, 0))
                    }
                    getRoute().add(Pair(STOP_PRESS, 0))
                }
                1 -> {
                    getRoute().add(Pair(PLANK_START, 0))
                    // Between 2 and 5 plank holds.
                    for (i in 0 until random.nextInt(2, 6)) {
                        getRoute().add(Pair(PLANK_IDLE, 0))
                    }
                    getRoute().add(Pair(PLANK_STOP, 0))
                }
                2 -> {
                    getRoute().add(Pair(SLOPES, 0))
                }
                3 -> {
                    // nextInt(2, 3) can only return 2, so exactly two wheels are queued.
                    for (i in 0 until  random.nextInt(2, 3)) {
                        getRoute().add(Pair(WHEEL, 0))
                    }
                }
                4 -> {
                    getRoute().add(Pair(SITUP, 0))
                }
                5 -> {
                    // Right then left, so the actor ends the slide back at nav point 9's x.
                    getRoute().add(Pair(MOON_WALK_RIGHT, 0))
                    getRoute().add(Pair(MOON_WALK_LEFT, 0))
                }
                6 -> {
                    getRoute().add(Pair(HEADSTAND, 0))
                }
            }
        }
        getRoute().add(Pair(BREATH, 0))
    }

    private fun buildWorkoutSequence() {
        // Picks two different workouts out of four, in random order.
        for (it in (0..3).shuffled().take(2)) {
            when (it) {
                0 -> {
                    getRoute().add(Pair(WORKOUT1, 0))
                }
                1 -> {
                    getRoute().add(Pair(WORKOUT2, 0))
                }
                2 -> {
                    getRoute().add(Pair(WORKOUT3, 0))
                }
                3 -> {
                    getRoute().add(Pair(WORKOUT4, 0))
                }
            }
        }
        getRoute().add(Pair(BREATH, 0))
    }

    private fun buildLotosSequence() {
        val random = Random(AppContext.getRandomSeed())
        // Taking 2 of a two-element list keeps both blocks, so only their order is random.
        for (it in (0..1).shuffled().take(2)) {
            when (it) {
                0 -> {
                    getRoute().add(Pair(LOTOS1_START, 0))
                    getRoute().add(Pair(LOTOS1_IDLE, 0))
                    getRoute().add(Pair(LOTOS1_STOP, 0))
                }
                1 -> {
                    getRoute().add(Pair(LOTOS2_START, 0))
                    // Three or four idle loops.
                    for (i in 0 until random.nextInt(3, 5)) {
                        getRoute().add(Pair(LOTOS2_IDLE, 0))
                    }
                    // A one-in-two chance of the levitation loop before the stop. Unlike the other
                    // two builders, no BREATH is queued after this block.
                    if (random.nextBoolean()) {
                        getRoute().add(Pair(LOTOS2_FLY, 0))
                    }
                    getRoute().add(Pair(LOTOS2_STOP, 0))
                }
            }
        }
    }
}
