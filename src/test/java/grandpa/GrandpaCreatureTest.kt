/*
 * Drives a TestVillage through the horse's passes on stages 0 to 6 and checks each pass by the
 * horse's logged state changes and by the Spine clips it starts on each track. horseStates reads
 * the state log, and horseClips takes each logged line for the horse with " > " and keeps the
 * quoted clip name. vehicle looks for the cart or the sleigh among the actor layer's children by
 * body name. The tests cover walking passes, cart passes, sleigh passes that carry the grandpa's
 * skeleton, the cart fallback when his controller allows no action, and the grazing, kicking, tail
 * and mane timing. After each test TestVillage.restore runs.
 */
package grandpa

import app.actor.TestVillage
import app.fitness.GrandpaActor
import app.actor.TestVillage.Companion.SCREEN_WIDTH
import core.AppContext
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.spine.SpineObject
import script.IdleScript
import skeleton.GameObject

class GrandpaCreatureTest {
    /**
     * This is a var because the tests that loop over stages start each round with a fresh village.
     */
    private var village = TestVillage()

    @After
    fun restore() = TestVillage.restore()

    private fun horseStates() = village.states("horse")

    /** The clips the horse started on [track] so far, in order. */
    private fun horseClips(track: Int) = village.lines.filter { it.contains("===  horse: tr$track: ") && it.contains(" > ") }
        .map { it.substringAfter(" > \"").substringBefore("\"") }

    /**
     * Returns null when there is no such child, so checkNotNull asserts that the vehicle exists
     * and assertNull asserts that it does not.
     */
    private fun vehicle(name: String) = village.landscape.getActorLayer().children
        .firstOrNull { it is GameObject && it.getBody().getName() == name } as GameObject?

    private fun spine(obj: GameObject): SpineObject = obj.getBody().getSpineObject()

    @Test
    fun onStages0And1And6ItEntersJustOffScreenRunsToItsFirstNodeStopsAndWalksOn() {
        // Each pair is a stage and the index of its first node: stage 0 goes to node 0, stage 1 to
        // node 1 and stage 6 to node 11.
        for ((stage, firstNode) in listOf(0 to 0, 1 to 1, 6 to 11)) {
            village = TestVillage()
            village.startHorse(stage)
            // Only stage 1 enters from the left, with x between -100 and 0 and direction 2. The
            // others enter with x between SCREEN_WIDTH and SCREEN_WIDTH + 100 and direction 1.
            val fromRight = stage != 1
            val x = village.horse.x
            assertTrue("stage $stage x $x", if (fromRight) x > SCREEN_WIDTH && x < SCREEN_WIDTH + 100f else x < 0f && x > -100f)
            assertEquals(if (fromRight) 1 else 2, village.horse.getDirection())
            village.runUntil(60000) { horseStates().any { it.startsWith("STOP_WALK") } }
            // It stops within 30 units of its first node's x.
            assertEquals(village.node(firstNode).x, village.horse.worldX, 30f)
            village.runUntil(60000) { horseStates().size > 6 }
            // The first five states are the run in, the stop and the restart at walking pace, with
            // the node index in the MOVE entry.
            assertEquals(listOf("SET_MODE_RUN 0", "MOVE $firstNode", "STOP_WALK 0", "SET_MODE_WALK 0", "START_WALK 0"), horseStates().take(5))
            assertTrue(village.horse.script!!.isRunning)
        }
        // Walking on between its stage's nodes, it turns (the turn clip, then the walk) whenever its way goes back.
        village.runUntil(600000) { horseClips(0).contains("walk/turn") }
        // Waits two more seconds so that the clip after the turn has started.
        village.run(2000)
        val clips = horseClips(0)
        assertTrue(clips[clips.indexOf("walk/turn") + 1].let { it.startsWith("walk/") && it != "walk/turn" })
    }

    @Test
    fun onStages2And3ItPullsACartWithARandomSkinWhoseWheelsFollowItsTrackAndLeaves() {
        // Stage 2 ends at node 22 and stage 3 at node 24.
        for ((stage, node) in listOf(2 to 22, 3 to 24)) {
            village = TestVillage()
            val pass = village.startHorse(stage)
            val cart = checkNotNull(vehicle("cart"))
            assertTrue(spine(cart).getSkeleton().getSkin() in listOf("harvest", "haymaking", "pigs"))
            // Stage 2 enters from the left and stage 3 from the right; each leaves on the other
            // side.
            assertTrue(if (stage == 2) village.horse.x < 0f else village.horse.x > SCREEN_WIDTH)
            village.run(3000)
            val wheels = checkNotNull(spine(cart).getState().getCurrent(0))
            // Puts the wheels out of step on purpose. After one 20 ms step their track time
            // matches the horse's track 0 again to within 1e-4, so the cart follows the horse's
            // track every frame.
            wheels.trackTime = 0.7f
            village.run(20)
            assertEquals(spine(village.horse).getState().getCurrent(0)!!.trackTime, wheels.trackTime, 1e-4f)
            // The cart keeps the horse's world x exactly and sits one unit below it in z.
            assertEquals(village.horse.worldX, cart.worldX, 0f)
            assertEquals(village.horse.worldZ - 1, cart.worldZ, 0f)

            village.runUntil(120000) { !pass.isRunning }
            // The pass ends past its last node, 150 units to the right on stage 2 and 150 to the
            // left on stage 3, for example at node 22's x + 150.
            val offset = if (stage == 2) 150 else -150
            assertEquals(listOf("SET_X_OFFSET $offset", "MOVE_X_OFFSET $node", "END 0"), horseStates().takeLast(3))
            assertEquals(village.node(node).x + offset, village.horse.worldX, 30f)
            // Nothing hides it after END: its pass ends off screen.
            assertTrue(if (stage == 2) village.horse.x > SCREEN_WIDTH else village.horse.x < 0f)
            // At the end of the pass the cart is taken out of its parent and disposed.
            assertNull(cart.parent)
            assertTrue(cart.isDisposed)
            // The mane track plays nothing while it pulls; only the tail moves.
            assertTrue(horseClips(2).isEmpty() && horseClips(1).isNotEmpty())
        }
    }

    @Test
    fun onStages4And5ItPullsTheSleighWithTheGrandpaOnItWhileHisControllerIdles() {
        for (stage in listOf(4, 5)) {
            village = TestVillage()
            val pass = village.startHorse(stage)
            val sleigh = checkNotNull(vehicle("sleigh"))
            val grandpaSpine = spine(village.grandpa)
            // The grandpa's own Spine object is the same instance held in the sleigh's "Grandpa"
            // slot, using his normal skin and the sleigh/idle clip.
            assertSame(grandpaSpine, spine(sleigh).getSlotSkeleton("Grandpa"))
            assertEquals("grandpa.skel", grandpaSpine.getSkeletonFile())
            assertEquals("normal", grandpaSpine.getSkeleton().getSkin())
            assertEquals("sleigh/idle", grandpaSpine.getState().getCurrent(0)!!.getAnimationName())
            // While he rides, his alpha stays 0 and his controller is paused.
            assertEquals(0f, grandpaSpine.alpha, 0f)
            assertTrue(village.controller.paused)

            // Paused, his controller only idles, however many idles end meanwhile.
            while (pass.isRunning) {
                // Checked every second for the whole pass.
                assertTrue(village.controller.currentScript is IdleScript)
                village.run(1000)
            }
            // When the pass ends, the controller resumes, the slot is emptied and the sleigh is
            // removed.
            assertFalse(village.controller.paused)
            assertNull(spine(sleigh).getSlotSkeleton("Grandpa"))
            assertNull(sleigh.parent)
            // The first script after his idle is a GrandpaActor.
            village.runUntil(30000) { village.controller.currentScript !is IdleScript }
            assertTrue(village.controller.currentScript is GrandpaActor)
        }
    }

    @Test
    fun whenTheGrandpasControllerAllowsNoActionTheSleighStagesBecomeTheCartStages() {
        // With DebugFlags off, the controller allows no action, so stage 5 gets a cart that enters
        // from the right and the controller is never paused.
        DebugFlags.enabled = false
        village.startHorse(5)
        assertFalse(village.controller.isActionAllowed())
        assertNull(vehicle("sleigh"))
        assertTrue(checkNotNull(vehicle("cart")).parent != null && village.horse.x > SCREEN_WIDTH)
        assertFalse(village.controller.paused)
    }

    @Test
    fun itGrazesWithTheHeadDownThenUpAndKicksAndItsTailAndManeKeepToTheirTimers() {
        village.startHorse(0)
        val tails = ArrayList<Long>()
        val end = AppContext.now() + 1_800_000
        // Steps 20 ms at a time until a kick, a graze stop and five tail clips have been seen, and
        // fails once app time passes 30 minutes (1,800,000 ms).
        while (horseStates().none { it.startsWith("KICKS") } || horseStates().none { it.startsWith("WALK_PASTURE_STOP") } || tails.size < 5) {
            // seen marks the clips that had started before this step, so only tail clips that
            // start in it are timestamped.
            val seen = horseClips(1).size
            village.run(20)
            if (horseClips(1).drop(seen).any { it.startsWith("idle/tail") }) tails.add(AppContext.now())
            assertTrue(AppContext.now() < end)
        }
        // Runs ten more seconds so the clips after the last counted state are also logged.
        village.run(10000)
        val states = horseStates()
        // Grazing n more times plays the grazing clip n + 2 times, with the head down, then up as it walks again.
        val graze = states.first { it.startsWith("WALK_PASTURE ") }
        assertEquals("WALK_PASTURE_STOP 0", states[states.indexOf(graze) + 1])
        // n comes from the state text, so "WALK_PASTURE 3" gives 3 and expects five walk_pasture
        // clips followed by walk/default.
        val n = graze.substringAfter(" ").toInt()
        val clips = horseClips(0)
        val from = clips.indexOf("walk/walk_pasture")
        assertEquals(List(n + 2) { "walk/walk_pasture" }, clips.subList(from, from + n + 2))
        assertEquals("walk/default", clips[from + n + 2])
        // Neigh clips are filtered out, so only the head down, hold and up sequence of the graze
        // is compared.
        val head = horseClips(2).filter { it.startsWith("idle/head_") && it != "idle/head_neighs" }
        assertEquals(listOf("idle/head_down_start", "idle/head_down_default", "idle/head_up"), head.take(3))
        // Kicking n more times plays the kick n + 1 times, between a stop and a new start.
        val kicks = states.first { it.startsWith("KICKS ") }
        assertEquals(listOf("STOP_WALK 0", kicks, "START_WALK 0"), states.subList(states.indexOf(kicks) - 1, states.indexOf(kicks) + 2))
        // For example, "KICKS 2" expects three kick clips in a row.
        val k = kicks.substringAfter(" ").toInt()
        val firstKick = clips.indexOf("idle/kicks")
        assertEquals(List(k + 1) { "idle/kicks" }, clips.subList(firstKick, firstKick + k + 1))
        // A tail clip (1 s) plays again only after its random delay of at least 1 s has passed too.
        assertTrue(tails.zipWithNext().all { (a, b) -> b - a >= 2000 })
        // The mane track does play its waving clip during this pass.
        assertTrue(horseClips(2).any { it == "idle/waving_mane" })
    }
}
