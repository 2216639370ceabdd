/*
 * Tests four scenes of the grandpa: Digger, Fisherman, MushroomPicker and Sunbathe. startScene
 * puts each in place of his DogController and gives it the controller; all but Fisherman also get
 * its actionState. seconds() measures AppContext's clock from construction, and the checks expect
 * it to advance with the village's ticks. Steps come from grandpaStates as "NAME arg". Each scene
 * is expected to begin with a skeleton, a skin and HOME_OUT, and to end with HOME_IN and END at
 * node 2. Rain, or a bare dispatch on the scene's eventDispatcher, must send him home early.
 */
package app.fitness

import app.actor.TestVillage
import app.actor.WalkingActor
import core.AppContext
import geom.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import skeleton.GameObject

class DiggerFishermanMushroomSunbatheTest {
    private val village = TestVillage()
    private val start = AppContext.currentTimeMillis()
    /**
     * The fisherman and picker tests read this object's skeleton file and slots.
     */
    private val spine = village.grandpa.getBody().getSpineObject()

    @After
    fun restore() = TestVillage.restore()

    private fun seconds() = (AppContext.currentTimeMillis() - start) / 1000f

    private fun dig() = village.startScene { c, g -> Digger(c, g, c.actionState) }

    private fun pick() = village.startScene { c, g -> MushroomPicker(c, g, c.actionState) }

    private fun sunbathe() = village.startScene { c, g -> Sunbathe(c, g, c.actionState) }

    /** Rain from now on, till [scene] hears of it; the steps taken before then. */
    private fun rain(scene: WalkingActor): Int {
        // -1 means the scene hasn't heard yet; the once handler records how many steps were logged
        // by then.
        var before = -1
        scene.eventDispatcher.once { before = village.grandpaStates().size }
        village.context.weather.sky.precipitation.isRain = true
        village.runUntil { before >= 0 }
        return before
    }

    private fun assertHome(steps: List<String>) {
        assertEquals(listOf("HOME_IN 0", "END 0"), steps.takeLast(2))
        assertEquals(2, village.nodeAt(village.grandpa))
    }

    /** Ticks till [scene] is over, well before 120 s, and he is home; his steps from the [from]th on. */
    private fun homeSoon(scene: WalkingActor, from: Int): List<String> {
        village.runUntil { !scene.isRunning }
        // Home under 60 s shows rain cut the 120 s scene short.
        assertTrue(seconds() < 60f)
        return village.grandpaStates().drop(from).also { assertHome(it) }
    }

    @Test
    fun theDiggerDigsAtNode36OrPastNode20AndGoesHomeWhenADigEndsAfter120Seconds() {
        val digger = dig()
        // State 2001 is taken as being at the dig spot.
        village.runUntil { digger.state == 2001 }
        val at = village.at(village.grandpa)
        // The point on the line from node 3 through 20, nearly as far past 20 as 3 is before it.
        // With node 3 at x 0 and 20 at x 100, it is at x 199.
        val past20 = village.node(20).add(village.node(20).sub(village.node(3)).mul(0.99f))
        assertTrue(at.sub(village.node(36)).length() < 10f || at.sub(past20).length() < 10f)
        village.runUntil(300000) { digger.state != 2001 && digger.state != 2000 }
        assertTrue(seconds() > 120f)
        village.runUntil(300000) { !digger.isRunning }
        val steps = village.grandpaStates()
        // After the dig starts, one DIGS 300 and then the way home: a single dig ends the scene
        // after 120 s.
        assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0"), steps.take(3))
        val dug = steps.indexOf("DIG_START 0")
        assertEquals(listOf("DIGS 300", "ROUTE_TO_NODE 2"), steps.subList(dug + 1, dug + 3))
        assertHome(steps)
    }

    @Test
    fun before120SecondsADigOf300UnitsIsFollowedByAnotherTillTheTreasureSendsHimHome() {
        val digger = dig()
        var rounds = 0
        while (digger.state != 2002 && seconds() < 120f) {
            village.runUntil { digger.state == 2000 || digger.state == 2002 }
            // He is moved on by a whole dig, to and fro, so each ends at once.
            if (digger.state == 2000) village.grandpa.worldX += if (rounds++ / 2 % 2 == 0) 310f else -310f
            // One tick lets the scene notice the move.
            village.run(20)
        }
        village.runUntil(120000) { !digger.isRunning }
        val steps = village.grandpaStates()
        assertEquals(1, steps.count { it == "DIG_START 0" })
        // One DIGS per round, under a single DIG_START.
        assertEquals(rounds, steps.count { it == "DIGS 300" })
        assertEquals("ROUTE_TO_NODE 2", steps[steps.indexOf("TREASURE 0") + 1])
        assertHome(steps)
    }

    @Test
    fun rainEndsTheDigAtOnceAndHeRunsHome() {
        val digger = dig()
        village.runUntil { digger.state == 2000 }
        val x = village.grandpa.worldX
        val before = rain(digger)
        // He heard of the rain while still within 300 units of the dig's start.
        assertTrue(digger.state != 2000 && Math.abs(village.grandpa.worldX - x) < 300f)
        val steps = homeSoon(digger, before)
        assertEquals(listOf("SET_MODE_RUN 0", "ROUTE_TO_NODE 2"), steps.take(2))
        assertTrue(steps.none { it.startsWith("DIG") || it.startsWith("TREASURE") })
    }

    @Test
    fun theFishermanWalksTo3And18FishesWithAtMostOneFailAndStopsAfter120Seconds() {
        val fisher = village.startScene { c, g -> Fisherman(c, g) }
        village.runUntil { fisher.state == 2001 }
        assertEquals(18, village.nodeAt(village.grandpa))
        assertEquals("fisherman.skel", spine.skeletonFile)
        while (fisher.state != 2002 && seconds() < 200f) {
            village.run(20)
            // The caught fish shows while he lands it, and only then.
            if (fisher.state in 2003..2006) {
                // The fish slot's color transform value at index 3 is 1 only in state 2005, and 0
                // in the rest of 2003 to 2006.
                assertEquals(if (fisher.state == 2005) 1f else 0f, spine.getSlotColorTransform("fish")!![3], 0f)
            }
        }
        // Fishing stops (state 2002) between 120 and 126 s.
        assertTrue(seconds() in 120f..126f)
        village.runUntil { !fisher.isRunning }
        val steps = village.grandpaStates()
        assertEquals(listOf("SKEL_FISHERMAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0", "MOVE 3", "MOVE 18", "START_FISHING 0"), steps.take(6))
        assertTrue(steps.count { it == "FISHING_FAIL 0" } <= 1)
        assertTrue(listOf("FISHING_IDLE 0", "FISHING_IDLE_SLEEP 0", "FISHING_SUCCESS 0").all { it in steps })
        // dropLast(2) leaves out HOME_IN and END.
        assertEquals(listOf("STOP_FISHING 0", "MOVE 2"), steps.dropLast(2).takeLast(2))
        assertHome(steps)
    }

    @Test
    fun theMushroomPickerTakesTheBasketToNode36SeemsAndPlucksAlongThePatchAndLeavesAfter120Seconds() {
        val picker = pick()
        // After one tick the basket's spine object hangs in his object_r slot.
        village.run(20)
        val basket = village.landscape.getActorLayer().getChildByName("basket") as GameObject
        assertSame(basket.getBody().getSpineObject(), spine.getSlotSkeleton("object_r"))
        village.runUntil { picker.state >= 2000 }
        // He must stay from 760 units left of node 36 to 60 right of it while picking.
        val patch = village.node(36).x - 760f..village.node(36).x + 60f
        while (picker.state != 14 && picker.state != 1 && seconds() < 200f) {
            assertTrue(village.grandpa.worldX in patch)
            village.run(20)
        }
        assertTrue(seconds() > 120f)
        village.runUntil { !picker.isRunning }
        // The basket is taken off his slot by the end.
        assertNull(spine.getSlotSkeleton("object_r"))
        val steps = village.grandpaStates()
        assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0", "ROUTE_TO_NODE 36"), steps.take(4))
        assertTrue(listOf("MOVE 36", "IT_SEEMS 0", "PLUCK 0", "1006 0", "1006 1").all { it in steps })
        assertHome(steps)
    }

    @Test
    fun rainSendsTheMushroomPickerRunningHomeWithoutAnotherPick() {
        val picker = pick()
        village.runUntil { picker.state >= 2000 }
        val steps = homeSoon(picker, rain(picker))
        assertTrue(steps.none { it == "IT_SEEMS 0" || it == "PLUCK 0" })
        assertEquals("ROUTE_TO_NODE 2", steps[steps.indexOf("SET_MODE_RUN 0") + 1])
    }

    @Test
    fun heSunbathes40To60PercentAlongAnEdgeInHisIdleVariantsAndLeavesAfter120Seconds() {
        val sun = sunbathe()
        village.runUntil { sun.state == 2000 }
        // The three steps before the one that reached state 2000 log the spot's x offset, its y
        // offset and node b.
        val offsets = village.grandpaStates().takeLast(4).take(3).map { it.substringAfter(' ').toInt() }
        val b = offsets[2]
        // Node b is 0 or 1, and its edge runs from 2 or 3 respectively.
        val a = mapOf(0 to 2, 1 to 3).getValue(b)
        val spot = village.node(b).add(Vector2(offsets[0].toFloat(), offsets[1].toFloat()))
        val edge = village.node(b).sub(village.node(a))
        // Projection of the spot on the edge from a to b: 0.5 is its middle, and 0.39 to 0.61
        // allows 40 to 60 percent.
        val along = spot.sub(village.node(a)).dot(edge) / edge.lengthSquared()
        assertTrue(along in 0.39f..0.61f && spot.sub(village.node(a).add(edge.mul(along))).length() < 2f)
        assertTrue(village.at(village.grandpa).sub(spot).length() < 15f)
        village.runUntil(200000) { sun.state == 2001 }
        assertTrue(seconds() in 120f..124f)
        village.runUntil { !sun.isRunning }
        val steps = village.grandpaStates()
        assertEquals(listOf("SKEL_MAN 0", "SKIN_NAKED 0", "HOME_OUT 0"), steps.take(3))
        // Between getting down and getting up, exactly these five kinds of step occur.
        val lying = steps.subList(steps.indexOf("SUNBATHE_START 0") + 1, steps.indexOf("SUNBATHE_STOP 0"))
        assertEquals(setOf("IDLE_1 0", "IDLE_2 0", "ROTATION_TO 0", "IDLE_FLIPPED 0", "ROTATION_FROM 0"), lying.toSet())
        assertHome(steps)
    }

    @Test
    fun rainGetsTheSunbatherUpAndHomeBefore120Seconds() {
        val sun = sunbathe()
        village.runUntil { sun.state == 2002 || sun.state == 2003 }
        val steps = homeSoon(sun, rain(sun))
        // Any ROTATION_FROM may come first; the next step is getting up.
        assertEquals("SUNBATHE_STOP 0", steps.first { it != "ROTATION_FROM 0" })
    }

    @Test
    fun onHisStomachHeRollsBackBeforeHeGetsUp() {
        val sun = sunbathe()
        village.runUntil(110000) { sun.state == 2004 || sun.state == 2005 }
        // A dispatch without rain ends the scene just as rain does.
        sun.eventDispatcher.dispatch(null)
        village.runUntil { !sun.isRunning }
        val steps = village.grandpaStates()
        val up = steps.indexOf("SUNBATHE_STOP 0")
        assertEquals("ROTATION_FROM 0", steps[up - 1])
        assertTrue(steps[up - 2] == "ROTATION_TO 0" || steps[up - 2] == "IDLE_FLIPPED 0")
    }
}
