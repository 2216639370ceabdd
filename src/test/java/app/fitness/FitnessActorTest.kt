/*
 * Tests FitnessActor scenes by playing each variant to its end in a TestVillage and matching
 * grandpa's recorded states against regular expressions. play starts the scene, runs it until it
 * stops, and asserts that grandpa finished with zero alpha. It returns his states with a trailing
 * " 0" removed. block cuts out the steps between leaving node 9 and the last return to node 2,
 * which is where the variants differ. Each test ends with the @After restore, which resets
 * TestVillage.
 */
package app.fitness

import app.actor.TestVillage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FitnessActorTest {
    @After
    fun restore() = TestVillage.restore()

    /** Plays [variant] to its end in a village of weather [weatherType]: his steps. */
    private fun play(variant: Int, weatherType: Int = 0, village: TestVillage = TestVillage()): List<String> {
        // Set before startScene, so the weather is already in place when the scene begins.
        village.view.getWorld().weatherType = weatherType
        val scene = village.startScene { c, g -> FitnessActor(c, g, variant, c.actionState) }
        village.runUntil(120000) { !scene.isRunning }
        assertTrue(!scene.isRunning && village.grandpa.content.alpha == 0f)
        // Only a literal " 0" suffix goes: "HOME_OUT 0" becomes "HOME_OUT" and "1007 0" becomes
        // "1007", while "MOVE 9" is kept as it is.
        return village.grandpaStates().map { it.removeSuffix(" 0") }
    }

    /**
     * Takes the steps strictly between the first "MOVE 9" and the last "MOVE 2" and joins them
     * with commas. For [..., "MOVE 9", "WORKOUT1", "WORKOUT3", "BREATH", "MOVE 2", ...] it gives
     * "WORKOUT1,WORKOUT3,BREATH".
     */
    private fun block(steps: List<String>) = steps.subList(steps.indexOf("MOVE 9") + 1, steps.lastIndexOf("MOVE 2")).joinToString(",")

    @Test
    fun workoutLeavesHomeStretchesDoesTwoDifferentWorkoutsBreathesAndGoesHome() {
        val steps = play(0)
        assertEquals(listOf("SKEL_MAN", "SKIN_DEFAULT", "HOME_OUT", "1007", "MOVE 9"), steps.take(5))
        assertEquals(listOf("MOVE 2", "HOME_IN", "END"), steps.takeLast(3))
        val block = block(steps)
        // The negative lookahead on the backreference \1 rejects a second workout with the same
        // digit, so "WORKOUT2,WORKOUT2,BREATH" fails.
        assertTrue(block, Regex("WORKOUT(\\d),WORKOUT(?!\\1)\\d,BREATH").matches(block))
    }

    @Test
    fun plankPlaysEachOfItsSevenBlocksOnceAndTheMoonwalkTakesHim70UnitsAndBack() {
        val village = TestVillage()
        val at9 = village.node(9).x
        var farthest = 0f
        var back = 0f
        // Measured from node 9's x on each tick: the largest offset seen in state 2014, and the
        // latest offset seen in state 2015.
        village.context.tickSignal.add {
            val state = (village.grandpa.script as GrandpaActor).state
            if (state == 2014) farthest = maxOf(farthest, village.grandpa.worldX - at9)
            if (state == 2015) back = village.grandpa.worldX - at9
        }
        val block = block(play(1, village = village))
        val blocks = listOf(
            "START_PRESS(,PRESS){3,6},STOP_PRESS", "PLANK_START(,PLANK_IDLE){2,5},PLANK_STOP", "SLOPES", "WHEEL,WHEEL",
            "SITUP", "moon_walk_right,moon_walk_left", "HEADSTAND",
        )
        assertTrue(block, Regex("((${blocks.joinToString("|")}),){7}BREATH").matches(block))
        // Each pattern has to match exactly once. Together with the {7} count above, this means
        // all seven blocks appear, with none repeated.
        for (b in blocks) assertEquals(b, 1, Regex(b).findAll(block).count())
        assertEquals(70f, farthest, 0.01f)
        assertEquals(0f, back, 0.01f)
    }

    @Test
    fun lotosPlaysBothBlocksAndScaredHeStepsTo7And8OnlyInAGreyMoodWithoutStretching() {
        val lotos1 = "LOTOS1_START,LOTOS1_IDLE,LOTOS1_STOP"
        val lotos2 = "LOTOS2_START,LOTOS2_IDLE,LOTOS2_IDLE,LOTOS2_IDLE(,LOTOS2_IDLE)?(,LOTOS2_FLY)?,LOTOS2_STOP"
        val seen = HashSet<Boolean>()
        // The outcome is random, so the scene runs up to 12 times and stops as soon as both a
        // scared and a calm run have been seen.
        repeat(12) {
            if (seen.size == 2) return@repeat
            val steps = play(2, weatherType = 2)
            assertTrue(steps.toString(), "1007" !in steps)
            val block = block(steps)
            val scared = block.startsWith("MOVE 7,MOVE 8,")
            val exercise = "($lotos1,$lotos2|$lotos2,$lotos1)"
            // A scared run wraps the two lotos blocks in "MOVE 7,MOVE 8," before them and ",MOVE
            // 7,MOVE 9" after them. A calm run holds the two blocks alone, in either order.
            assertTrue(block, Regex(if (scared) "MOVE 7,MOVE 8,$exercise,MOVE 7,MOVE 9" else exercise).matches(block))
            seen.add(scared)
        }
        assertEquals(2, seen.size)
    }
}
