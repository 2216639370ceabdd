/*
 * Tests DogController, the grandpa's own script. It checks the alternation of IdleScript and
 * scenes, and how chooseAction picks by weather type, mood (actionState), night and busy game
 * state. It also checks that a world change resets the mood only while the controller runs, along
 * with actWithDog and startWalking. Picks are counted by class simple name over many direct
 * chooseAction calls.
 */
package app.fitness

import app.actor.TestVillage
import core.DebugFlags
import dog.DogScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import script.IdleScript
import script.Script

class DogControllerTest {
    private val village = TestVillage()
    private val controller = village.controller
    private val mood = controller.actionState

    @After
    fun restore() = TestVillage.restore()

    /** Ticks [ms]; each script the controller played, with the time it started. */
    private fun played(ms: Long): List<Pair<Long, Script>> {
        val seen = ArrayList<Pair<Long, Script>>()
        for (t in 0 until ms step 20) {
            // A script is recorded only when it differs by identity from the last one recorded,
            // with the tick time it was first seen.
            controller.currentScript?.let { if (seen.lastOrNull()?.second !== it) seen.add(t to it) }
            village.run(20)
        }
        return seen
    }

    /** The scene classes [n] picks in a row give, by count. */
    private fun picks(n: Int): Map<String, Int> {
        // Starts the landscape only once, so repeated calls don't restart it.
        if (!controller.isRunning) village.landscape.start()
        return (1..n).map { controller.chooseAction(); controller.currentScript!!.javaClass.simpleName }.groupingBy { it }.eachCount()
    }

    @Test
    fun itIdlesThenPlaysScenesOneAfterAnotherWithIdlesBetween() {
        village.context.weather.sky.precipitation.isRain = true
        village.landscape.start()
        assertTrue(controller.currentScript is IdleScript)
        val seen = played(90000)
        assertTrue(seen.size > 20)
        for ((a, b) in seen.zipWithNext()) {
            assertTrue(a.second is IdleScript != b.second is IdleScript)
            // An idle lasts 4000 ms, give or take one 20 ms tick.
            if (a.second is IdleScript) assertEquals(4000.0, (b.first - a.first).toDouble(), 21.0)
            else assertTrue(b.second is IdleScript && !a.second.isRunning)
        }
        val doors = village.grandpaStates().filter { it.startsWith("FIST") || it.startsWith("GUN") }
        // Each MiniSceneBehavior logs one FIST or GUN step.
        assertEquals(seen.count { it.second is MiniSceneBehavior }, doors.size)
        assertTrue(doors.any { it.startsWith("FIST") } && doors.any { it.startsWith("GUN") })
    }

    @Test
    fun withoutTheDebugFlagsItPicksAtOnceAndInWeather4ItWaits20To30Seconds() {
        DebugFlags.enabled = false
        village.landscape.start()
        // With debug flags off, a GrandpaActor is already running at start.
        assertTrue(controller.currentScript is GrandpaActor && controller.currentScript!!.isRunning)

        val stormy = TestVillage()
        stormy.view.getWorld().weatherType = 4
        stormy.landscape.start()
        val idle = stormy.controller.currentScript as IdleScript
        val ms = stormy.runUntil(40000) { stormy.controller.currentScript !== idle }
        // The idle lasts 20 to 30 s, plus one tick, when the weather type is 4.
        assertTrue("$ms", ms in 20000..30020 && stormy.controller.currentScript is GrandpaActor)
    }

    @Test
    fun itPicksByTheMoodsLevelWithTheCodesWeights() {
        val lively = picks(700)
        assertEquals(setOf("FitnessActor", "SwimmingDuck", "Digger", "DogStickScene", "Woodcutter", "MushroomPicker"), lively.keys)
        // SwimmingDuck is picked more often than each other scene.
        assertTrue(lively.toString(), lively.all { it.key == "SwimmingDuck" || it.value < lively.getValue("SwimmingDuck") })

        village.view.getWorld().weatherType = 2
        // Resets the mood so the calm picks start from its reset level.
        mood.reset()
        val calm = picks(300)
        assertEquals(setOf("Fisherman", "Sunbathe", "MiniSceneBehavior", "WellBucket", "FitnessActor", "MiniScene"), calm.keys)
        mood.setIntensity(1f)
        assertTrue(picks(200).containsKey("Woodcutter"))
        village.context.gameState.setBusy(true)
        assertTrue(!picks(200).containsKey("MiniSceneBehavior"))
    }

    @Test
    fun aWorldChangeResetsTheMoodOnlyWhileTheControllerRuns() {
        village.landscape.start()
        mood.setIntensity(0.9f)
        village.view.getWorld().weatherType = 2
        // The weather change while running brings intensity 0.9 down to 0.4.
        assertEquals(0.4f, mood.getIntensity(), 0.0001f)
        controller.cancel()
        mood.setIntensity(0.9f)
        village.view.getWorld().weatherType = 0
        assertEquals(0.9f, mood.getIntensity(), 0f)
    }

    @Test
    fun atNightOnlyTheNightActionPlays() {
        village.view.getWorld().clock.setStartHour(22f)
        village.view.getWorld().weatherType = 2
        assertEquals(setOf("WellBucket", "IdleScript"), picks(100).keys)
        village.view.getWorld().weatherType = 0
        assertEquals(setOf("IdleScript"), picks(50).keys)
    }

    @Test
    fun actWithDogRetriesOnceTheDogIsReady() {
        var told = 0
        // told counts scene finishes heard through the scene manager.
        village.landscape.getSceneManager().onSceneFinish.add { told++ }
        village.landscape.start()
        village.dog.worldZ = 400f
        controller.actWithDog(village.dog) { it.setHomeOutVariant(1) }
        val scene = controller.currentScript as DogStickScene
        val dog = village.dog.script as DogScript
        // One scene finish has been heard, the dog is controlled and the stick scene runs.
        assertTrue(scene.isRunning && dog.isControlled() && told == 1)
        scene.cancel()
        assertEquals(3, dog.getMode())
    }

    @Test
    fun walkingPlaysAtTheDoorOnlyFromAnIdleAndCalmsTheMood() {
        village.context.weather.sky.precipitation.isRain = true
        village.landscape.start()
        mood.setIntensity(0.01f)
        controller.startWalking()
        // 0.01 becomes 0.05, and later 0.12 also becomes 0.05, so startWalking sets the mood to
        // 0.05.
        assertEquals(0.05f, mood.getIntensity(), 0f)
        controller.startWalking()
        village.run(2000)
        village.context.weather.sky.precipitation.isRain = false
        village.view.getWorld().timeState.setBusy(true)
        village.run(1000)
        mood.setIntensity(0.12f)
        controller.startWalking()
        assertEquals(0.05f, mood.getIntensity(), 0f)
        // Three startWalking calls log only two door steps, GUN and then PEEP OUT CANDLE.
        assertEquals(listOf("GUN 0", "PEEP OUT CANDLE 0"), village.grandpaStates().filter { it[0] in "FGP" })
    }
}
