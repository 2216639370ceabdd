/*
 * Checks LandscapeClassLoadTask and EventSubscribingTask. offer puts a main info into
 * LandscapeInfo.mainInfos and registers a factory that makes a TestStage and records it in stages.
 * The load tests start a task, idle the main looper and then inspect the one stage made: its
 * context, its info, its load and what a cancel does. Logger.printer collects the log lines in
 * each test. tearDown sends logging back to println and clears the main infos. The last test feeds
 * ticks through the view's host and counts the deltas a subscriber gets.
 */
package landscape

import android.os.Looper
import context.LandscapeContext
import core.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.Task
import scene.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeLoadTest {
    private val context = LandscapeContext()
    private val view = LandscapeView(context)
    private val lines = ArrayList<String>()
    private val stages = ArrayList<TestStage>()

    /** A landscape whose own load runs until the test ends it. */
    private class TestStage : Stage(Renderer()) {
        // The test ends this task with done(), so the landscape's own load stays running until
        // then.
        val load = Task()

        override fun createLoadTask(): Task = load
    }

    private fun offer(id: String, name: String) {
        LandscapeInfo.mainInfos[id] = LandscapeInfo(id, LandscapeManifest(name), listOf(LandscapeViewInfo()))
        // Every stage the factory makes goes into stages, so single() also asserts that exactly
        // one was made.
        context.landscapeRegistry.register(id) { TestStage().also { stages.add(it) } }
    }

    @Before
    fun setUp() {
        Logger.printer = { lines.add(it) }
        offer("test.meadow", "Meadow")
    }

    @After
    fun tearDown() {
        Logger.printer = { println(it) }
        LandscapeInfo.mainInfos.clear()
    }

    private fun load(id: String) = LandscapeClassLoadTask(context, id).also {
        it.start()
        // Idling the main looper runs what the task posted, so the stage exists by the time load
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRegisteredLandscapeIsMadeSyncedSetUpAndLoaded() {
        val task = load("test.meadow")
        val stage = stages.single()
        assertSame(stage, task.getStage())
        assertSame(context, stage.context)
        assertEquals("Meadow", stage.info!!.getManifest().getName())
        // The class load task succeeds only after the stage's own load is done, and then logs the
        // load time.
        assertTrue(stage.load.isRunning)
        stage.load.done()
        assertTrue(task.isSuccess)
        assertTrue(lines.any { it.startsWith("I \"Meadow\" landscape load time: ") })
        assertFalse(stage.isDisposed)
    }

    @Test
    fun anUnknownIdFallsBackToTheVillageWithAWarningAndCancellingDisposesTheStage() {
        // The village id is registered so the fallback has a factory to call.
        offer(LandscapeClassLoadTask.VILLAGE_ID, "Village")
        val task = load("test.nowhere")
        assertTrue(lines.contains("W landscape not found, id=test.nowhere"))
        assertEquals(LandscapeClassLoadTask.VILLAGE_ID, stages.single().info!!.id)
        // Cancelling after the fallback disposes the stage that was made.
        task.cancel()
        assertTrue(stages.single().isDisposed)
    }

    @Test
    fun aLandscapeWithNoMainInfoFailsWithoutAStage() {
        // With no main info, the factory is never called, so no stage exists.
        LandscapeInfo.mainInfos.clear()
        val task = load("test.meadow")
        assertEquals("landscapeNotFound", (task.error as RsError).id)
        assertTrue(stages.isEmpty())
    }

    private class Ticks(context: LandscapeContext) : EventSubscribingTask(context) {
        val deltas = ArrayList<Long>()

        override fun onDelta(e: DeltaEvent) {
            deltas.add(e.delta)
        }
    }

    @Test
    fun aSubscriberGetsOneCallPerTickWhileActiveOnly() {
        val ticks = Ticks(context)
        // This tick comes before activation and is not seen. The repeated setActive(true) still
        // gives one call per tick, so only 16 and 20 are recorded, and 30 is not because it comes
        // after deactivation.
        view.host().tick(10)
        ticks.setActive(true)
        ticks.setActive(true)
        view.host().tick(16)
        view.host().tick(20)
        ticks.setActive(false)
        view.host().tick(30)
        assertEquals(listOf(16L, 20L), ticks.deltas)
    }
}
