/*
 * Tests PeckBirdBehavior as the village's chicken uses it. The tests cover where chickens appear
 * and where they peck, keeping still in rain, running from taps and from a scheduled delay,
 * startPecking, and the event after long rain. Checks read the chicken's logged setState lines
 * from village.lines, its state number, or its position against nav nodes. Each test starts the
 * landscape itself. The rain test builds a second village with rain on from the start.
 */
package app.bird

import app.actor.TestVillage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import skeleton.GameObject

class PeckBirdBehaviorTest {
    private val village = TestVillage()
    private val chicken = village.landscape.getActorLayer().getChildByName("chicken") as GameObject
    /**
     * Tests treat state 1000 as pecking and 1001 and 10 as parts of a run.
     */
    private val bird = chicken.script as PeckBirdBehavior

    @After
    fun restore() = TestVillage.restore()

    /**
     * The trailing comma makes the name match whole, so one state name doesn't match a longer one
     * that begins with it.
     */
    private fun states(name: String) = village.lines.filter { it.contains("===chicken.setState($name, ") }

    /** Ticks until the chicken is within reach of [node]: the 40 units of its random offset, and a step. */
    private fun runOffTo(node: Int) {
        village.runUntil(20000) { village.at(chicken).sub(village.node(node)).length() <= 45f }
        assertEquals(node, village.nodeAt(chicken))
    }

    @Test
    fun chickensAppearBetweenNodes20And26AndPeckAtTheirNodes() {
        village.landscape.start()
        val from = village.node(20)
        val way = village.node(26).sub(from)
        // t is the chicken's projection on the segment from 20 to 26: 0 at node 20 and 1 at node
        // 26, so 0.5 is halfway. A point within 0.01 of the segment at t means it lies on it.
        val t = village.at(chicken).sub(from).dot(way) / way.lengthSquared()
        assertTrue(t in 0f..1f && from.add(way.mul(t)).sub(village.at(chicken)).length() < 0.01f)

        val peckedAt = HashSet<Int>()
        // 12000 ticks of 20 ms, four minutes of village time.
        repeat(240000 / 20) {
            village.run(20)
            if (bird.state == 1000) peckedAt.add(village.nodeAt(chicken))
        }
        assertTrue(peckedAt.toString(), peckedAt.size >= 2 && peckedAt.all { it in listOf(20, 25, 26) })
        assertTrue(states("PECK").isNotEmpty() && states("IDLE").isNotEmpty())
        // The number after the comma is the target node.
        val targets = states("MOVE_RANDOM_OFFSET").map { it.substringAfter(", ").trimEnd(')').toInt() }
        assertTrue(targets.toString(), targets.size >= 3 && targets.all { it in listOf(20, 25, 26) })
    }

    @Test
    fun inRainTheyOnlyWait() {
        val wet = TestVillage(raining = true)
        wet.landscape.start()
        val hen = wet.landscape.getActorLayer().getChildByName("chicken") as GameObject
        // The first 100 ms pass before the resting place is taken.
        wet.run(100)
        val place = wet.at(hen)
        wet.run(30000)
        assertEquals(0f, wet.at(hen).sub(place).length(), 0.001f)
        val set = wet.lines.filter { it.contains("===chicken.setState(") }
        assertTrue(set.any { it.contains("(IDLE, ") })
        assertTrue(set.all { it.contains("(IDLE, ") || it.contains("(THINKING, ") || it.contains("(DELAY, ") })
    }

    @Test
    fun aTapNearAChickenSendsItRunningAwayFromTheTap() {
        village.landscape.start()
        village.run(100)
        // All chickens start on one line across the screen, so a tap 60 above this one is far from every one.
        village.tap(chicken.x, chicken.y - 60f)
        village.run(100)
        assertTrue(states("START_RUN").isEmpty())

        // A tap 20 to its right sends it off at once, without a tick, towards 27; a tap to its
        // left sends it towards 28.
        village.tap(chicken.x + 20f, chicken.y)
        assertEquals(1001, bird.state)
        runOffTo(27)

        village.tap(chicken.x - 20f, chicken.y)
        runOffTo(28)
    }

    @Test
    fun scheduleDelaySendsItRunningOnceThatTimeHasPassed() {
        village.landscape.start()
        village.run(100)
        // At 100 ms, 2000 ms is scheduled; at 1100 ms, 300 ms. No run by 2060 ms and one by 2120
        // means the shorter, later delay didn't start it at 1400.
        bird.scheduleDelay(2000)
        village.run(1000)
        bird.scheduleDelay(300)
        village.run(960)
        assertTrue(states("START_RUN").isEmpty())
        village.run(60)
        assertEquals(1, states("START_RUN").size)
        village.run(20)
        assertEquals(10, bird.state)
        assertTrue(states("MOVE_RANDOM_OFFSET").last().let { it.endsWith("27)") || it.endsWith("28)") })
        village.run(5000)
        assertEquals(1, states("START_RUN").size)
    }

    @Test
    fun startPeckingSendsItRunningToNode20MovingTowardsItsRouteNodeFacingItsWayAndEndingTheCommandPastIt() {
        village.landscape.start()
        village.run(100)
        village.tap(chicken.x + 20f, chicken.y)
        runOffTo(27)
        // It gets there and walks back to the right; then it runs on to 20.
        village.run(4000)
        // Only the lines logged after startPecking are checked.
        village.lines.clear()
        bird.startPecking()
        var x = chicken.worldX
        val ms = village.runUntil(20000) {
            // worldX never falls, so it keeps heading right, to 20.
            assertTrue(chicken.worldX >= x)
            x = chicken.worldX
            // The chicken's mirror mode turns it to the side opposite to its walking direction.
            assertEquals(1, chicken.direction)
            bird.state != 1001 && bird.state != 10
        }
        assertTrue(ms in 1000..19000)
        assertTrue(village.at(chicken).sub(village.node(20)).length() <= 45f)
        assertEquals(20, village.nodeAt(chicken))
        // Compares the whole logged line, with the logger's "D " prefix.
        assertTrue(states("START_RUN").size == 1 && states("MOVE_RANDOM_OFFSET").contains("D ===chicken.setState(MOVE_RANDOM_OFFSET, 20)"))
    }

    @Test
    fun tenSecondsOfUnbrokenRainDispatchItsEventOnce() {
        village.landscape.start()
        var events = 0
        bird.eventDispatcher.add { events++ }
        village.run(1000)
        village.context.weather.sky.precipitation.isRain = true
        // Rain begins at 1000 ms; there is no event 9900 ms in and one by 10100. A 100 ms dry
        // spell restarts the count, so the second event needs another 10 s.
        village.run(9900)
        assertEquals(0, events)
        village.run(200)
        assertEquals(1, events)
        village.run(20000)
        assertEquals(1, events)
        village.context.weather.sky.precipitation.isRain = false
        village.run(100)
        village.context.weather.sky.precipitation.isRain = true
        village.run(9900)
        assertEquals(1, events)
        village.run(200)
        assertEquals(2, events)
    }
}
