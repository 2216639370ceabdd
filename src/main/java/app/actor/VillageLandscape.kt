package app.actor

import actor.ItemHolder
import app.bird.PeckBirdBehavior
import app.fitness.DogController
import body.SpineBodyController
import context.LandscapeContext
import dog.DogScript
import grandpa.GrandpaCreature
import kotlin.random.Random
import landscape.LandscapeClassLoadTask
import landscape.Stage
import navigation.NavEdge
import navigation.NavMesh
import navigation.NavNode
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.SpineObject
import geom.Vector2
import scene.Landscape
import scene.LandscapeView
import skeleton.GameObject
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The village landscape: it shows itself in [view], keeps the actor layer on the host's stage with the actors and
 * their scripts, and walks them on the village's nav mesh. The layer holds the chickens, the dog, the grandpa (at
 * home, his controller as his script), the house's door, the well, the splashes, the stick and the umbrella; the items the grandpa
 * carries join it once loaded. Once started it ticks all the scripts, and then all the actors' animations, on every
 * tick of the landscape's context.
 * The landscape loader makes it for the village id ([offer]) and sets it up on its context's view; the horse joins the
 * layer there, on a pass of a stage the village picks. The first tick starts it, unless it was started before.
 */
class VillageLandscape(renderer: Renderer) : Stage(renderer), Landscape {
    private lateinit var view: LandscapeView

    /**
     * The one container shared by the actors, the village.Landscape and the ItemHolder. Setup puts
     * it on the host's stage.
     */
    private val actorLayer = Container()

    /**
     * Loaded while the landscape is constructed, so a missing or malformed mesh file makes
     * construction throw.
     */
    private val navMesh = loadNavMesh()

    private val landscape = village.Landscape(actorLayer)

    private val itemHolder = ItemHolder(actorLayer)

    private val sceneManager = SceneManager()

    lateinit var home: Home
        private set

    /**
     * Only start() sets this. The first tick calls start() unless it already ran.
     */
    private var started = false

    override fun setup(context: LandscapeContext, info: LandscapeInfo) {
        super.setup(context, info)
        // addActor reads view, so it must be set before any actor is made.
        view = context.view
        view.setLandscape(this)
        view.host().requireStage().addChild(actorLayer)
        repeat(CHICKEN_COUNT) {
            // Each chicken's script places it when it starts.
            val chicken = addActor("chicken", Vector2(0f))
            chicken.script = PeckBirdBehavior(chicken)
        }
        val dog = addActor("dog", navMesh.getNode(1).position.add(DOG_OFFSET))
        dog.script = DogScript(dog)
        home = Home(addActor("door", navMesh.getNode(2).position.add(DOOR_OFFSET)))
        // Placed at the door like the door itself, and fully transparent at first.
        val grandpa = addActor("grandpa", navMesh.getNode(2).position.add(DOOR_OFFSET))
        grandpa.content.alpha = 0f
        grandpa.script = DogController(grandpa)
        addActor("well_spn", navMesh.getNode(33).position)
        addActor("splash", navMesh.getNode(18).position)
        addActor("splash_loop", navMesh.getNode(18).position).content.isVisible = false
        addActor("stick", navMesh.getNode(1).position).isVisible = false
        addActor("umbrella", navMesh.getNode(2).position.add(DOOR_OFFSET))
        val horse = addActor("horse", navMesh.getNode(24).position)
        // nextInt(7) gives a stage from 0 to 6.
        horse.script = GrandpaCreature(horse, Random.nextInt(HORSE_STAGES))
        // Subscribed last, so the first tick finds every actor in place.
        context.tickSignal.add(::onTick)
    }

    fun getActorLayer(): Container = actorLayer

    fun getLandscape(): village.Landscape = landscape

    fun getItemHolder(): ItemHolder = itemHolder

    fun getSceneManager(): SceneManager = sceneManager

    override fun getNavMesh(): NavMesh = navMesh

    fun start() {
        started = true
        // Iterates a copy, so a script that adds or removes children during start does not disturb
        // the loop.
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.script?.start()
        }
    }

    private fun onTick(e: Any?) {
        if (!started) start()
        // The context's tick signal must carry a DeltaEvent, or this cast throws.
        val deltaMs = (e as DeltaEvent).delta
        // All scripts tick before any animation updates, so every actor's animation sees this
        // tick's script changes.
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.script?.tick(deltaMs)
        }
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.getBody()?.getSpineObject()?.update(deltaMs / 1000f)
        }
    }

    private fun addActor(name: String, at: Vector2): GameObject {
        // Each actor gets a body and spine object of its own.
        val obj = GameObject(view, SpineBodyController(view.getContext(), SpineObject(view.getSpineManager())))
        obj.name = name
        obj.worldX = at.x
        // The mesh is flat, and its second coordinate is the world's z.
        obj.worldZ = at.y
        actorLayer.addChild(obj)
        return obj
    }

    /** Tells who listens when a scene of the village has finished. */
    class SceneManager {
        val onSceneFinish = Signal()

        fun onSceneFinished() = onSceneFinish.dispatch(null)
    }

    /** The grandpa's house: refreshing it shows its door closed again, at the start of its clip. */
    class Home(val door: GameObject) {
        fun refresh() {
            val spine = door.getBody().getSpineObject()
            spine.getState().clearTracks()
            spine.alpha = 1f
        }
    }

    companion object {
        private const val CHICKEN_COUNT = 3

        /** The horse walks about (stages 0, 1, and 6 in winter), pulls a cart (2, 3) or the grandpa's sleigh (4, 5). */
        private const val HORSE_STAGES = 7

        /** The door stands just behind the entrance node; the dog waits by node 1, where the grandpa plays with it. */
        private val DOOR_OFFSET = Vector2(0f, 7f)
        private val DOG_OFFSET = Vector2(40f, -20f)

        /** Offers the village to the program's landscape loading, under the village id: its main info and its class. */
        fun offer(context: LandscapeContext) {
            val id = LandscapeClassLoadTask.VILLAGE_ID
            // Registering the main info here is what lets syncToMainInfo find the village.
            LandscapeInfo.mainInfos[id] = LandscapeInfo(id, LandscapeManifest("Village"), listOf(LandscapeViewInfo()))
            // Each load gets a new landscape with a new renderer.
            context.landscapeRegistry.register(id) { VillageLandscape(Renderer()) }
        }

        /** Reads the mesh from its data file: `node <id> <x> <z>` and `edge <id> <id>` lines, `#` comments. */
        private fun loadNavMesh(): NavMesh {
            val nodes = HashMap<Int, NavNode>()
            val edges = ArrayList<NavEdge>()
            val stream = checkNotNull(VillageLandscape::class.java.getResourceAsStream("/village/navmesh.txt"))
            for (line in stream.bufferedReader().use { it.readLines() }) {
                // Trimming first keeps leading spaces from making an empty first field. Blank and
                // `#` lines match neither kind and are skipped.
                val f = line.trim().split(Regex("\\s+"))
                when (f[0]) {
                    "node" -> nodes[f[1].toInt()] = NavNode(f[2].toFloat(), f[3].toFloat())
                    "edge" -> edges.add(NavEdge(f[1].toInt(), f[2].toInt()))
                }
            }
            // Node ids must run from 0 to n-1 without a gap. A gap makes getValue throw.
            return NavMesh(List(nodes.size) { nodes.getValue(it) }, edges)
        }
    }
}
