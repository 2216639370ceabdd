/*
 * Tests WellBucket and Woodcutter through grandpa's states, the log lines, his spine's track 0 and
 * its hand slot. The well test checks that the well's clip keeps time with his own while he takes
 * water. It also checks the bucket clip changes after that step. The woodcutter tests check that
 * the number of swings follows the mood and weather, that idles follow chops at low energy, and
 * that rain cuts the chopping short. Each woodcutter run ends with the same walkBack steps.
 */
package app.fitness

import app.actor.TestVillage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import skeleton.GameObject

class WellWoodcutterTest {
    private val village = TestVillage()
    private val spine = village.grandpa.getBody().getSpineObject()
    private val layer = village.landscape.getActorLayer()
    /**
     * The steps common to every woodcutter ending, from FINISH through to END.
     */
    private val walkBack = listOf("FINISH 0", "COLLECT 0", "1006 1", "MOVE 34", "MOVE 2", "MOVE 2", "HOME_IN 0", "END 0")

    @After
    fun restore() = TestVillage.restore()

    /**
     * CHOP and FAIL states each count as a swing.
     */
    private fun swings() = village.grandpaStates().filter { it.startsWith("CHOP") || it.startsWith("FAIL") }

    private fun woodcutter() = village.startScene { c, g -> Woodcutter(c, g, c.actionState) }

    @Test
    fun wellBucketWalksTo33TakesWaterWithTheWellsClipInStepAndGoesHome() {
        val well = (layer.getChildByName("well_spn") as GameObject).getBody().getSpineObject()
        val scene = village.startScene { c, g -> WellBucket(c, g) }
        village.runUntil { scene.state == 2000 }
        assertEquals(33, village.nodeAt(village.grandpa))
        var inStep = 0
        // On every tick of state 2000, the well's single clip has to keep within 0.01 of grandpa's
        // track time.
        while (scene.state == 2000) {
            val clip = well.getState().getCurrent(0)!!
            assertEquals("animation", clip.animationName)
            assertEquals(spine.getState().getCurrent(0)!!.trackTime, clip.trackTime, 0.01f)
            inStep++
            village.run(20)
        }
        village.runUntil { !scene.isRunning }
        assertTrue(inStep > 10)
        assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0", "MOVE 33", "TAKE_WATER 0",
            "MOVE 2", "HOME_IN 0", "END 0"), village.grandpaStates())
        // He goes out with the empty bucket and comes back with the full one.
        val clips = village.lines.filter { it.contains("===  grandpa: tr0: ") || it.contains("TAKE_WATER") }
        val taken = clips.indexOfFirst { it.contains("TAKE_WATER") }
        assertTrue(clips.take(taken).none { it.contains("walk_full_bucket") } && clips.drop(taken).any { it.contains("> \"well/walk_full_bucket\"") })
    }

    @Test
    fun woodcutterChopsAsTheMoodsEnergySaysCollectsTheFirewoodIntoHisHandAndWalksBack() {
        val scene = woodcutter()
        val firewood = (layer.getChildByName("firewood") as GameObject).getBody().getSpineObject()
        village.runUntil { scene.state == 1006 }
        // While state 1006 lasts, the firewood skeleton sits in his center_obj slot.
        assertSame(firewood, spine.getSlotSkeleton("center_obj"))
        village.runUntil { !scene.isRunning }
        // energy 0.8 on a clear day: 0.8 * 18 swings, at most 5; at level 3 no idles
        assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0", "1007 0", "MOVE 34", "MOVE 35", "START 0"), village.grandpaStates().take(7))
        assertEquals(5, swings().size)
        // Seven opening steps plus five swings make 12, so everything after them is walkBack.
        assertEquals(walkBack, village.grandpaStates().drop(12))
        assertNull(spine.getSlotSkeleton("center_obj"))
    }

    @Test
    fun aTiredWoodcutterSwingsLessAndAtLevel1IdlesAfterEveryChop() {
        // Grey weather and intensity 0.2 bring the swings down to three.
        village.view.getWorld().weatherType = 2
        village.controller.actionState.setIntensity(0.2f)
        val scene = woodcutter()
        village.runUntil { !scene.isRunning }
        assertEquals(3, swings().size)
        val chopping = village.grandpaStates().dropWhile { it != "START 0" }.drop(1).takeWhile { it != "FINISH 0" }
        assertTrue(chopping.contains("CHOP 0") && !village.grandpaStates().contains("1007 0"))
        // An equal number of CHOP 0 and IDLE 0 between START and FINISH means an idle after every
        // chop.
        assertEquals(chopping.count { it == "CHOP 0" }, chopping.count { it == "IDLE 0" })
    }

    @Test
    fun rainSettingInAfterTheStartStripsTheRemainingChops() {
        val scene = woodcutter()
        village.run(20)
        village.context.weather.sky.precipitation.isRain = true
        var at = -1
        // Each event overwrites at with the current step count, so after the run it holds the
        // count at the last event.
        scene.eventDispatcher.add { at = village.grandpaStates().size }
        village.runUntil { !scene.isRunning }
        // The step just before that last event is a swing, and fewer than five swings happened.
        assertTrue(swings().size < 5 && village.grandpaStates()[at - 1].let { it.startsWith("CHOP") || it.startsWith("FAIL") })
        assertEquals(walkBack, village.grandpaStates().drop(at))
    }
}
