package app.actor

import app.fitness.DogController
import app.nav.findNodeIndex
import body.SpineBodyController
import context.LandscapeContext
import core.DebugFlags
import core.Logger
import geom.Vector2
import grandpa.GrandpaCreature
import host.loadVillage
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import scene.LandscapeView
import script.Script
import skeleton.GameObject

/**
 * The village as the host runs it: a landscape context and view, the village landscape that LandscapeClassLoadTask
 * loads on them, the host's ticks. The village's horse waits without its pass until [startHorse] gives it one.
 */
class TestVillage(raining: Boolean = false) {
    val context = LandscapeContext()
    val view = LandscapeView(context)
    val lines = ArrayList<String>()
    val landscape: VillageLandscape
    val grandpa: GameObject
    val dog: GameObject
    val horse: GameObject

    /** The grandpa's own script, as the village built it. */
    val controller: DogController

    init {
        DebugFlags.enabled = true
        DebugFlags.isDebug = true
        DebugFlags.verbose = true
        // Every log line is kept here; states() and the tests read the setState lines back from
        // it.
        Logger.printer = { lines.add(it) }
        // Set before loading, so the actors start in that weather.
        context.weather.sky.precipitation.isRain = raining
        landscape = loadVillage(view)
        grandpa = landscape.getActorLayer().getChildByName("grandpa") as GameObject
        dog = landscape.getActorLayer().getChildByName("dog") as GameObject
        controller = grandpa.script as DogController
        horse = landscape.getActorLayer().getChildByName("horse") as GameObject
        // The horse keeps no script, and does nothing, until startHorse gives it one.
        horse.script = null
    }

    /** Gives the village's horse its pass on [stage] and starts the village, as the host does. */
    fun startHorse(stage: Int): GrandpaCreature {
        val pass = GrandpaCreature(horse, stage)
        horse.script = pass
        landscape.start()
        return pass
    }

    /** Makes [make]'s scene the grandpa's script in place of his controller, and starts the village, as the host does. */
    fun <T : Script> startScene(make: (DogController, GameObject) -> T): T {
        val scene = make(controller, grandpa)
        grandpa.script = scene
        landscape.start()
        return scene
    }

    /** The steps of [actor] so far, leaving out the THINKING between them: what each `===actor.setState(NAME, arg)` line names, as "NAME arg". */
    fun states(actor: String): List<String> = lines.filter { it.contains("===$actor.setState(") }
        .map { it.substringAfter(".setState(").removeSuffix(")").replace(", ", " ") }.filter { !it.startsWith("THINKING") }

    fun grandpaStates() = states("grandpa")

    fun node(id: Int): Vector2 = landscape.getNavMesh().getNode(id).position

    fun at(obj: GameObject) = Vector2(obj.worldX, obj.worldZ)

    fun nodeAt(obj: GameObject) = landscape.getNavMesh().findNodeIndex(at(obj))

    /**
     * Only whole steps are ticked: run(30) with a step of 20 ticks once, for 20 ms.
     */
    fun run(ms: Long, step: Long = 20) = repeat((ms / step).toInt()) { view.host().tick(step) }

    /** Ticks until [done], at most [maxMs]; the milliseconds that took. */
    fun runUntil(maxMs: Long = 60000, done: () -> Boolean): Long {
        var ms = 0L
        // Counted in 20 ms ticks. This returns 0 when [done] already holds, and [maxMs] or a
        // little more when it never does.
        while (!done() && ms < maxMs) {
            view.host().tick(20)
            ms += 20
        }
        return ms
    }

    fun tap(x: Float, y: Float) =
        view.host().requireStage().onMotion.dispatch(RsMotionEvent(RsMotionEvent.ACTION_DOWN, x, y))

    /** Puts an actor at node [atNode] with the script [make] gives it, as the village does with its own. */
    fun addActor(atNode: Int, make: (GameObject) -> WalkingActor): GameObject {
        val obj = GameObject(view, SpineBodyController(context, SpineObject()))
        obj.name = "walker"
        obj.worldX = node(atNode).x
        obj.worldZ = node(atNode).y
        landscape.getActorLayer().addChild(obj)
        obj.script = make(obj)
        return obj
    }

    companion object {
        /** The stage width loadVillage gives the host. */
        const val SCREEN_WIDTH = 1280f

        /**
         * The flags and the printer are global, so each test restores them afterwards.
         */
        fun restore() {
            DebugFlags.enabled = false
            DebugFlags.isDebug = false
            DebugFlags.verbose = false
            Logger.printer = { println(it) }
        }
    }
}
