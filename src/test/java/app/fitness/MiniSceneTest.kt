/*
 * Tests MiniScene, MiniSceneBehavior and Lounge by reading the log lines and grandpa states that
 * TestVillage records. Some tests replace Logger.printer with a wrapper that forwards every line
 * to the previous printer. The wrapper notes the time, or whether the umbrella is in a hand, when
 * a given line goes by. Lounge is checked by reading WalkingActor's private currentCmd field
 * through reflection. This records each command object the scene issues in turn.
 */
package app.fitness

import app.actor.TestVillage
import app.actor.WalkingActor
import core.AppContext
import core.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import skeleton.GameObject

class MiniSceneTest {
    private val village = TestVillage()
    private val spine = village.grandpa.getBody().getSpineObject()

    @After
    fun restore() = TestVillage.restore()

    /**
     * Returns the umbrella's skeleton only while it sits in the object_l or object_r slot, and
     * null otherwise.
     */
    private fun umbrellaInHand() = (village.landscape.getActorLayer().getChildByName("umbrella") as GameObject).getBody()
        .getSpineObject().takeIf { it === spine.getSlotSkeleton("object_l") || it === spine.getSlotSkeleton("object_r") }

    @Test
    fun miniSceneWalksToRandomNodesPlaysTwoToFourClipsThereAndLeavesAfter60Seconds() {
        val scene = village.startScene { c, g -> MiniScene(c, g, c.actionState) }
        val start = AppContext.currentTimeMillis()
        val planned = ArrayList<Long>()
        val print = Logger.printer
        // Each "grandpa.addRouteToNode(" line records the milliseconds since the scene started.
        // The line is still printed as usual.
        Logger.printer = { if ("grandpa.addRouteToNode(" in it) planned.add(AppContext.currentTimeMillis() - start); print(it) }
        village.runUntil(200000) { !scene.isRunning }
        // Every route but the last is planned by 60020 ms, and the last at 59980 ms or later. That
        // is 60 seconds with a 20 ms margin either way.
        assertTrue("$planned", planned.dropLast(1).all { it <= 60020 } && planned.last() >= 59980)
        val clip = "D ===grandpa.setState\\((FORGOT|IT_SEEMS|LOOK IN SKY|SCRATCH_BEARD|SCRATCH_HEAD|FLOWER), 0\\)"
        val to = "D ===grandpa.addRouteToNode\\("
        val passes = village.lines.filter { Regex("$to.*|$clip").matches(it) }.joinToString("\n")
        // One or more passes, each a route to a listed node followed by two to four clip lines.
        // The log then ends on a route to node 2 with no clips after it.
        assertTrue(passes, Regex("($to(7|9|34|2|3|18|1|23|0|5)\\) size:\\d+(\n$clip){2,4}\n)+${to}2\\) size:\\d+").matches(passes))
        val steps = village.grandpaStates().joinToString(",")
        assertTrue(steps, Regex("SKEL_MAN 0,SKIN_DEFAULT 0,HOME_OUT 0,1007 0,.*,HOME_IN 0,END 0").matches(steps))
    }

    @Test
    fun rainInTheMiniSceneSendsHimHomeUnderTheUmbrella() {
        val scene = village.startScene { c, g -> MiniScene(c, g, c.actionState) }
        // Rain begins 15000 into the scene. After 9900 more, no 1008 step may have appeared yet.
        village.run(15000)
        village.context.weather.sky.precipitation.isRain = true
        village.run(9900)
        assertTrue("1008 0" !in village.grandpaStates())
        var heldWhenClosing = false
        val print = Logger.printer
        // Notes whether the umbrella is held at the moment state 1009 is set.
        Logger.printer = { if (it.endsWith("setState(1009, 0)")) heldWhenClosing = umbrellaInHand() != null; print(it) }
        village.runUntil(120000) { !scene.isRunning }
        val steps = village.grandpaStates().joinToString(",")
        // After 1008 he routes to node 2, optionally with moves that end at MOVE 2, then plays
        // 1009 and goes in.
        assertTrue(steps, Regex(".*,1008 0,ROUTE_TO_NODE 2,((MOVE \\d+,)*MOVE 2,)?1009 0,HOME_IN 0,END 0").matches(steps))
        // He is holding the umbrella when 1009 starts, and no longer holding it at the end.
        assertEquals(listOf(true, null), listOf(heldWhenClosing, umbrellaInHand()))
    }

    @Test
    fun fistGunPeepOutAndCandlePlayAtTheDoorAndEndHidden() {
        // Taken from the outer village and compared against each fresh village inside the loop.
        val door = village.node(2)
        for ((offset, name) in listOf(0 to "FIST", 3 to "GUN", 4 to "PEEP OUT", 5 to "PEEP OUT CANDLE")) {
            val village = TestVillage()
            val spine = village.grandpa.getBody().getSpineObject()
            val scene = village.startScene { c, g -> MiniSceneBehavior(c, g, offset) }
            // Each of these behaviours starts visible, 65 to the left of the door.
            assertEquals(listOf(door.x - 65f, 1f), listOf(village.grandpa.worldX, spine.alpha))
            village.runUntil(5000) { !scene.isRunning }
            assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "$name 0", "END 0"), village.grandpaStates())
            // Each one ends exactly at the door's x and y, with alpha 0.
            assertEquals(listOf(door.x, door.y, 0f), listOf(village.grandpa.worldX, village.grandpa.worldZ, spine.alpha))
        }
    }

    @Test
    fun feedChickenWalksTo20AndSendsEveryChickenThereShamanDancesAtAnotherNodeAndBothWalkBackHome() {
        for ((offset, name, nodes) in listOf(Triple(1, "FEED_CHICKEN", listOf(20)), Triple(2, "SHAMAN", listOf(9, 0, 1, 3)))) {
            val village = TestVillage()
            val scene = village.startScene { c, g -> MiniSceneBehavior(c, g, offset) }
            village.runUntil { !scene.isRunning }
            val steps = village.grandpaStates()
            val at = steps.indexOf("$name 0")
            // The steps from index 3 up to the named clip are the walk out to its node.
            val walk = steps.subList(3, at)
            assertEquals(listOf("SKEL_MAN 0", "SKIN_DEFAULT 0", "HOME_OUT 0"), steps.take(3))
            // The way back repeats the walk without its last node, in reverse, then ends with MOVE
            // 2. For instance, walk [MOVE 9, MOVE 0] gives [MOVE 9, MOVE 2, HOME_IN 0, END 0].
            assertEquals(walk.dropLast(1).reversed() + listOf("MOVE 2", "HOME_IN 0", "END 0"), steps.drop(at + 1))
            assertTrue(walk.last(), walk.last().removePrefix("MOVE ").toInt() in nodes)
            val played = village.lines.drop(village.lines.indexOf("D ===grandpa.setState($name, 0)") + 1)
            // Counts the chicken run starts that follow the clip, up to the next grandpa line.
            val runs = played.takeWhile { "grandpa" !in it }.count { it == "D ===chicken.setState(START_RUN, 0)" }
            // The names of the schaman/ clips, in the order they were played.
            val dance = played.filter { "> \"schaman/" in it }.joinToString(",") { it.substringAfter("> \"schaman/").substringBefore("\"") }
            assertEquals(if (offset == 1) 3 else 0, runs)
            assertTrue(dance, if (offset == 1) dance == "" else Regex("start,(idle,dance|dance,idle),finish").matches(dance))
        }
    }

    @Test
    fun loungeWalksItsRoundUnderTheUmbrellaRoundAfterRound() {
        val scene = village.startScene { c, g -> Lounge(c, g) }
        val round = listOf(1005 to 0, 1006 to 0, 1008 to 0) + listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { 1 to it } + listOf(1009 to 0, 1004 to 0)
        // currentCmd is private to WalkingActor, so it is read by reflection.
        val command = WalkingActor::class.java.getDeclaredField("currentCmd").apply { isAccessible = true }
        val commands = ArrayList<Any>()
        val umbrellaOnTheWay = HashSet<Boolean>()
        village.runUntil(200000) {
            // Compared by identity, so that each new command object counts even if it equals the
            // previous one.
            if (commands.lastOrNull() !== command.get(scene)) commands.add(command.get(scene))
            if (scene.state == 1) umbrellaOnTheWay.add(umbrellaInHand() != null)
            // The run stops once more than two rounds have been recorded. The list then holds two
            // full rounds and the first command of the third.
            commands.size > 2 * round.size
        }
        assertEquals(round + round + round.take(1), commands)
        assertEquals(setOf(true), umbrellaOnTheWay)
    }
}
