/*
 * Tests DogStickScene and SwimmingDuck through grandpa's recorded states, the log lines, and
 * DogScript queries on the village dog. stick and swim start the scenes; swim also runs 20 once
 * before it returns. The stick tests check that the dog is controlled during the scene and
 * released afterwards. They also check the conditions under which the scene refuses to start. The
 * swim tests check how the mood's intensity, the duck flag and rain shape the route, the laps and
 * the way home.
 */
package app.fitness

import app.actor.TestVillage
import dog.DogScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StickSwimTest {
    private val village = TestVillage()

    @After
    fun restore() = TestVillage.restore()

    private fun TestVillage.stick(ignoreLimits: Boolean = false) =
        startScene { c, g -> DogStickScene(c, g, c.actionState, ignoreLimits) }

    private fun TestVillage.swim(duck: Boolean) = startScene { c, g -> SwimmingDuck(c, g, duck, c.actionState) }.also { run(20) }

    private fun TestVillage.dogScript() = dog.script as DogScript

    @Test
    fun stickTakesTheDogPlaysThreeOrFourRoundsReleasesItGoesHomeAndTellsTheSceneManager() {
        var told = 0
        // Counts how many times the scene manager is told that a scene finished.
        village.landscape.getSceneManager().onSceneFinish.add { told++ }
        val scene = village.stick()
        // Right after the start the dog is already controlled and in mode 5.
        assertTrue(village.dogScript().isControlled() && village.dogScript().getMode() == 5)
        // The throw plays while the command that the dog's approach started still runs.
        village.runUntil { scene.state == 2001 }
        assertTrue(village.dogScript().isCommandRunning())
        village.runUntil { !scene.isRunning }
        val steps = village.grandpaStates()
        // Each round plays the dog's throw_stick clip once, so counting those lines gives the
        // number of rounds.
        val rounds = village.lines.count { it.contains("> \"dog/throw_stick\"") }
        assertTrue(rounds in 3..4)
        // Keeps MOVE 1 and the 2000/2001 states. With three rounds this gives MOVE 1, then "2000
        // 0","2001 0" three times.
        assertEquals(listOf("MOVE 1") + List(rounds) { listOf("2000 0", "2001 0") }.flatten(),
            steps.filter { it.startsWith("200") || it == "MOVE 1" })
        assertEquals(listOf("2001 0", "MOVE 2", "HOME_IN 0", "END 0"), steps.takeLast(4))
        assertTrue(!village.dogScript().isControlled() && told == 1)
    }

    @Test
    fun withoutADogOrWithItFarOffHiddenOrBusyTheStickFinishesAtOnceUnlessLimitsAreIgnored() {
        // The four cases: the dog far off at z 400, half transparent, busy in sequence 4, or
        // removed from the layer.
        val cases = listOf<(TestVillage) -> Unit>({ it.dog.worldZ = 400f }, { it.dog.content.alpha = 0.5f },
            { it.dogScript().setSequence(4) }, { it.landscape.getActorLayer().removeChild(it.dog) })
        for (case in cases) {
            val v = TestVillage().also(case)
            // In each case the scene has stopped at once, recorded no steps, and left the dog
            // uncontrolled.
            assertTrue(!v.stick().isRunning && v.grandpaStates().isEmpty() && !v.dogScript().isControlled())
        }
        val far = TestVillage().also(cases[0])
        // With limits ignored, the far dog is taken anyway. A removed dog still ends the scene at
        // once.
        assertTrue(far.stick(true).isRunning && far.dogScript().isControlled() && !TestVillage().also(cases[3]).stick(true).isRunning)
    }

    @Test
    fun swimmingAsTheDogHeRunsOutToNode18JumpsInSwimsLapsByTheMoodComesAshoreAndGoesHome() {
        val scene = village.swim(false)
        village.runUntil { scene.state == 2000 }
        assertEquals(18, village.nodeAt(village.grandpa))
        village.runUntil(300000) { !scene.isRunning }
        val steps = village.grandpaStates()
        assertEquals(listOf("SKEL_MAN 0", "SKIN_NAKED 0", "HOME_RUN_OUT 0", "SET_MODE_RUN 0", "MOVE 18", "SET_MODE_WALK 0", "JUMP 0"),
            steps.take(7))
        assertEquals(4, steps.count { it == "SWIM 550" }) // round(0.8 * 5) laps
        assertEquals(listOf("SURFACE 0", "COME_ASHORE 0", "MOVE 2", "HOME_IN 0", "END 0"), steps.takeLast(5))
    }

    @Test
    fun calmHeWalksOutTheDogTestsTheWaterFirstAndTheDuckTurnsAtEachEndOfItsLaps() {
        for (duck in listOf(false, true)) {
            val v = TestVillage()
            v.controller.actionState.setIntensity(0.3f) // round(1.5) = 2 laps
            val scene = v.swim(duck)
            v.runUntil(300000) { !scene.isRunning }
            val steps = v.grandpaStates()
            if (duck) {
                // As the duck he sets walk mode on both sides of MOVE 18 and jumps in without
                // testing the water.
                assertEquals(listOf("HOME_OUT 0", "DUCK_SET_MODE_WALK 0", "MOVE 18", "DUCK_SET_MODE_WALK 0", "JUMP 0"), steps.subList(2, 7))
                // Two laps give three alternating flips.
                assertEquals(listOf("DUCK_FLIP 0", "DUCK_FLIP 1", "DUCK_FLIP 0"), steps.filter { it.startsWith("DUCK_FLIP") })
            } else {
                // As the calm dog he plays 1007, walks to node 18, and tests the water before
                // jumping.
                assertEquals(listOf("HOME_OUT 0", "1007 0", "SET_MODE_WALK 0", "MOVE 18", "TRY_WATER 0", "JUMP 0"), steps.subList(2, 8))
                assertEquals(2, steps.count { it == "SWIM 550" })
            }
            assertEquals(listOf(if (duck) "DUCK_COME_ASHORE 0" else "COME_ASHORE 0", "MOVE 2", "HOME_IN 0", "END 0"), steps.takeLast(4))
        }
    }

    @Test
    fun aDuckThatQuacksSwimsOnOnceTheQuackEnds() {
        // Each of five laps quacks half the time; one of three swims quacks for sure but once in 30,000.
        val quacked = (1..3).any {
            val v = TestVillage()
            v.controller.actionState.setIntensity(1f)
            val scene = v.swim(true)
            v.runUntil(600000) { !scene.isRunning }
            assertEquals("END 0", v.grandpaStates().last())
            // A 2017 step marks a quack. Each run, quacking or not, has to finish on END 0.
            v.grandpaStates().contains("2017 0")
        }
        assertTrue(quacked)
    }

    /** Rain sets in once [wet] holds; the steps from the route it puts in place (its SET_MODE_WALK) on. */
    private fun rainRun(duck: Boolean, calm: Boolean, wet: (SwimmingDuck) -> Boolean): List<String> {
        val v = TestVillage()
        if (calm) v.controller.actionState.setIntensity(0.3f)
        val scene = v.swim(duck)
        v.runUntil { wet(scene) }
        // Rain starts on the first tick at which wet held.
        v.context.weather.sky.precipitation.isRain = true
        v.runUntil(300000) { !scene.isRunning }
        val steps = v.grandpaStates()
        // Fewer than the four laps the default mood gives, so the rain has cut the plan short.
        assertTrue(steps.count { it == "SWIM 550" || it == "DUCK_FLIP 0" } < 4)
        // The last walk-mode step is the one the rain route sets.
        return steps.drop(steps.lastIndexOf("SET_MODE_WALK 0"))
    }

    @Test
    fun rainReplacesThePlanWithComingOutOfTheWaterAndGoingHome() {
        val home = listOf("MOVE 2", "HOME_IN 0", "END 0")
        // Caught in the water as the duck, he flips once, swims 90 and comes ashore.
        assertEquals(listOf("SET_MODE_WALK 0", "DUCK_FLIP 0", "DUCK_SWIM 90", "DUCK_COME_ASHORE 0") + home,
            rainRun(true, false) { it.state == 2000 })
        assertEquals(listOf("SWIM 140", "IDLE 500", "COME_ASHORE 0") + home, rainRun(false, false) { it.state == 2000 }.takeLast(6))
        // Calm and rained on at once, he switches to walk mode and goes straight home.
        assertEquals(listOf("SET_MODE_WALK 0") + home, rainRun(false, true) { true })
    }
}
