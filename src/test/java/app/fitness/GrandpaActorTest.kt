/*
 * Tests GrandpaActor behaviour through Steps, a subclass that plays a fixed route of (state,
 * argument) pairs in place of a planned one. Each test starts a scene in the shared village and
 * advances it with run or runUntil. It then checks grandpa's position and alpha, whether the
 * door's clip time matches his own, how long a turn takes, and which hand slot holds an item. Some
 * tests build extra TestVillage instances so that two runs can be compared side by side.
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

class GrandpaActorTest {
    private val village = TestVillage()
    private val spine = village.grandpa.getBody().getSpineObject()

    /** A scene of the given steps only. */
    private class Steps(c: DogController, g: GameObject, private val steps: List<Pair<Int, Int>>) : GrandpaActor(c, g) {
        override fun placeAtStart() {
            route.addAll(steps)
            super.placeAtStart()
        }

        override fun planRoute() {}

        fun bringUmbrella() = addUmbrella()

        // updateFacing follows setDirection so that held items move to the slot for the new side.
        fun face(direction: Int) {
            setDirection(direction)
            updateFacing()
        }
    }

    private fun start(vararg steps: Pair<Int, Int>) = village.startScene { c, g -> Steps(c, g, steps.toList()) }

    @After
    fun restore() = TestVillage.restore()

    @Test
    fun homeOutFadesHimInAtTheDoorAndHomeInTakesHimBackInWithTheDoorInStep() {
        val door = village.landscape.home.door.getBody().getSpineObject()
        // Route: leave home (1005), step 1 with argument 9, go back in (1004), then 5. At the
        // start he stands at node 2's x, z 457, with alpha 0.
        val scene = start(1005 to 0, 1 to 9, 1004 to 0, 5 to 0)
        assertEquals(listOf(village.node(2).x, 457f, 0f), listOf(village.grandpa.worldX, village.grandpa.worldZ, spine.alpha))
        assertTrue(door.getState().getCurrent(0)!!.animationName!!.startsWith("open_home_out"))
        var alpha = -1f
        village.run(20)
        // The alpha may never drop while state 1005 lasts, so he only fades in.
        while (scene.state == 1005) {
            assertTrue(spine.alpha >= alpha)
            alpha = spine.alpha
            village.run(20)
        }
        village.runUntil { scene.state == 1004 }
        var inStep = 0
        while (scene.isRunning) {
            val clip = spine.getState().getCurrent(0)!!
            // On every tick that plays a home_in clip, the door's track time has to equal his
            // exactly.
            if (clip.animationName!!.startsWith("home_in")) {
                assertEquals(clip.trackTime, door.getState().getCurrent(0)!!.trackTime, 0f)
                inStep++
            }
            village.run(20)
        }
        // More than ten matching ticks prove that the in-step check above really ran.
        assertTrue(inStep > 10)
        assertEquals(0f, spine.alpha, 0f)
        assertEquals(village.node(2).x, village.grandpa.worldX, 1f)
    }

    @Test
    fun aTurnPlaysOnlyWhenHeFacesTheOtherWay() {
        // The same route with 1006 argument 1 here and 0 in the other village. The first keeps
        // direction 2 and the second ends at 1, taking at least 1000 longer according to
        // runUntil's returned counts.
        val same = start(1005 to 0, 1006 to 1, 5 to 0)
        val sameMs = village.runUntil { !same.isRunning }
        val other = TestVillage()
        val turning = other.startScene { c, g -> Steps(c, g, listOf(1005 to 0, 1006 to 0, 5 to 0)) }
        val turnMs = other.runUntil { !turning.isRunning }
        assertEquals(2, village.grandpa.direction)
        assertEquals(1, other.grandpa.direction)
        assertTrue("$sameMs $turnMs", turnMs - sameMs >= 1000)
        // From an idle, which has no rotation clip, he turns at once.
        val idle = TestVillage()
        val still = idle.startScene { c, g -> Steps(c, g, listOf(1005 to 0, 2 to 100, 1006 to 0, 5 to 0)) }
        idle.runUntil { !still.isRunning }
        assertEquals(1, idle.grandpa.direction)
    }

    @Test
    fun anItemIsHeldOnceItIsThereAndChangesHandsWhenHeTurns() {
        val layer = village.landscape.getActorLayer()
        // With the umbrella taken out of the layer, the attach request below has no item to hold
        // yet.
        layer.removeChild(layer.getChildByName("umbrella"))
        val scene = start(4 to 5000, 5 to 0)
        scene.attachItemToHand(0, 0, "umbrella", 0f, 0.93f)
        village.run(100)
        // After 100 of run time the left slot is still empty, because no umbrella exists.
        assertNull(spine.getSlotSkeleton("object_l"))
        scene.bringUmbrella()
        village.run(20)
        val umbrella = layer.getChildByName("umbrella") as GameObject
        // Once the umbrella is back, the pending attach puts its skeleton into object_l.
        assertSame(umbrella.getBody().getSpineObject(), spine.getSlotSkeleton("object_l"))
        // Facing direction 1 moves the item from object_l to object_r at once, with no run in
        // between.
        scene.face(1)
        assertNull(spine.getSlotSkeleton("object_l"))
        assertSame(umbrella.getBody().getSpineObject(), spine.getSlotSkeleton("object_r"))
        village.runUntil { !scene.isRunning }
        // When the scene ends, the hand slot is cleared.
        assertNull(spine.getSlotSkeleton("object_r"))
    }
}
