/*
 * Tests WalkingActor through Walker, a subclass that takes a fixed list of route commands (code,
 * argument) in placeAtStart and records where each move ended. Each test adds a walker at a node
 * of the started village and starts it. It then ticks until the script stops or a condition holds,
 * and checks the recorded ends, the speed, the state or the facing. Because planRoute is empty,
 * the given commands are the whole route. restore() resets the debug flags and the logger after
 * each test.
 */
package app.actor

import geom.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import skeleton.GameObject

class WalkingActorTest {
    /** An actor that plays the given route commands and records where each move ended. */
    private class Walker(obj: GameObject, private val commands: List<Pair<Int, Int>>, facing: Int = 2) : WalkingActor(obj) {
        override val walkSpeed = 45f
        override val runSpeed = 300f
        val ended = ArrayList<Pair<Int, Vector2>>()
        var resets = 0
        /**
         * Only the x and z parts of velocity count, so vertical motion doesn't add to the measured
         * speed.
         */
        val groundSpeed get() = Vector2(velocity.values[0], velocity.values[2]).length()

        init {
            setFacingMode(facing)
            baseStep = 1f
            stepLength = 1f
        }

        override fun placeAtStart() {
            // The route holds only these commands, since planRoute adds nothing.
            route.addAll(commands)
        }

        override fun planRoute() {}

        override fun onCommandEnded(node: Int) {
            // Tests compare these ends with node positions, allowing 3 units.
            ended.add(node to worldPosition)
        }

        override fun reset() {
            // The route test expects exactly one reset by the time the script stops.
            resets++
        }
    }

    /**
     * The landscape is started once here; each walker is started by start() after it is added.
     */
    private val village = TestVillage().also { it.landscape.start() }

    @After
    fun restore() = TestVillage.restore()

    private fun start(atNode: Int, commands: List<Pair<Int, Int>>, facing: Int = 2): Walker {
        val obj = village.addActor(atNode) { Walker(it, commands, facing) }
        return (obj.script as Walker).also { it.start() }
    }

    @Test
    fun routeToNodeWalksThePathNodeByNodeAndEndFinishesTheScript() {
        // 14 routes to node 2, and 5 ends the script.
        val walker = start(20, listOf(14 to 2, 5 to 0))
        village.runUntil { !walker.isRunning }
        // findPath begins with the start node 20, so drop(1) leaves the nodes the moves should end
        // at, in order.
        val path = village.landscape.getNavMesh().findPath(20, 2).drop(1)
        assertEquals(path, walker.ended.map { it.first })
        for ((node, at) in walker.ended) assertTrue(at.sub(village.node(node)).length() < 3f)
        assertFalse(walker.isRunning)
        assertEquals(1, walker.resets)
    }

    @Test
    fun offsetCommandsShiftTheMoveTargetAndAPlainMoveDropsTheOffset() {
        // 12 and 13 set an x offset of 30 and a y offset of -20, and 11 moves to 25 with them. 1
        // to 20 is a plain move, so it ends on node 20 itself. The offset commands end no move,
        // which leaves two ends.
        val walker = start(20, listOf(12 to 30, 13 to -20, 11 to 25, 1 to 20, 5 to 0))
        village.runUntil { !walker.isRunning }
        assertEquals(listOf(25, 20), walker.ended.map { it.first })
        assertTrue(walker.ended[0].second.sub(village.node(25).add(Vector2(30f, -20f))).length() < 3f)
        assertTrue(walker.ended[1].second.sub(village.node(20)).length() < 3f)
    }

    @Test
    fun runModeRunsTheMovesUntilWalkModeComesBack() {
        val walker = start(20, listOf(9 to 0, 1 to 25, 8 to 0, 1 to 20, 5 to 0))
        var ran = 0L
        var fastest = 0f
        // Adds 20 ms for each tick spent in run mode and keeps the highest ground speed, until the
        // first move (under run mode) ends.
        village.runUntil { if (walker.isRunMode) ran += 20; fastest = maxOf(fastest, walker.groundSpeed); walker.ended.size == 1 }
        // Its run force would give it 300 / (2 * 0.9); the force limit holds it at 50, twice its walk of 45 / (2 * 0.9).
        assertEquals(50f, fastest, 0.01f)
        // After the walk mode command, run mode must stay off to the end.
        val walked = village.runUntil { assertFalse(walker.isRunMode); !walker.isRunning }
        // The run took some time but less than half of the walk time.
        assertTrue(ran > 0 && ran * 2 < walked)
    }

    @Test
    fun idleAndDelayCountAtMost50msATickAndWalkStartLastsItsClip() {
        // 2 idles 1000 ms, 4 delays 1000 ms, and 6 starts the walk.
        val walker = start(20, listOf(2 to 1000, 4 to 1000, 6 to 0, 5 to 0))
        village.run(980)
        assertEquals(2, walker.state)
        village.run(20)
        assertEquals(4, walker.state)
        // At 200 ms a tick only 50 ms count, so these 19 ticks give 950 ms of the delay, and the
        // next tick completes its 1000.
        village.run(3800, step = 200)
        assertEquals(4, walker.state)
        village.run(200, step = 200)
        assertEquals(6, walker.state)
        // The walk start's clip, one second long, has played 0.2 s of it in that tick.
        village.run(700)
        assertEquals(6, walker.state)
        village.run(200)
        assertFalse(walker.isRunning)
    }

    @Test
    fun facingModesFaceTheWayItsOppositeOrAlwaysRight() {
        // 25 is to the left of 20 and 26 to the right; direction 1 is left and 2 right.
        val expected = mapOf(2 to listOf(1, 2), 1 to listOf(2, 1), 3 to listOf(2, 2))
        for ((mode, directions) in expected) {
            val facing = listOf(25, 26).map { node ->
                val walker = start(20, listOf(1 to node), facing = mode)
                village.runUntil { walker.ended.isNotEmpty() }
                // The walker is removed before the next one so the actor layer doesn't fill up.
                walker.actor.direction.also { village.landscape.getActorLayer().removeChild(walker.actor) }
            }
            assertEquals("facing mode $mode", directions, facing)
        }
    }
}
