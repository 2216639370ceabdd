package app.actor

import actor.ItemHolder
import app.bird.PeckBirdBehavior
import app.fitness.DogController
import body.SpineBodyController
import dog.DogScript
import navigation.NavEdge
import navigation.NavMesh
import navigation.NavNode
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import geom.Vector2
import scene.Landscape
import scene.LandscapeView
import skeleton.GameObject

/**
 * The village landscape: it shows itself in [view], keeps the actor layer on the host's stage with the actors and
 * their scripts, and walks them on the village's nav mesh. The layer holds the chickens, the dog, the grandpa (at
 * home, his controller as his script), the house's door, the well, the splashes and the stick; the items the grandpa
 * carries join it once loaded. Once started it ticks all the scripts, and then all the actors' animations, on every
 * tick of the landscape's context.
 */
class VillageLandscape(private val view: LandscapeView) : Landscape {
    private val actorLayer = Container()

    private val navMesh = loadNavMesh()

    private val landscape = village.Landscape(actorLayer)

    private val itemHolder = ItemHolder(actorLayer)

    private val sceneManager = SceneManager()

    val home: Home

    init {
        view.setLandscape(this)
        view.host().requireStage().addChild(actorLayer)
        repeat(CHICKEN_COUNT) { addChicken() }
        val dog = addActor("dog", navMesh.getNode(1).position.add(DOG_OFFSET))
        dog.script = DogScript(dog)
        home = Home(addActor("door", navMesh.getNode(2).position.add(DOOR_OFFSET)))
        val grandpa = addActor("grandpa", navMesh.getNode(2).position.add(DOOR_OFFSET))
        grandpa.content.alpha = 0f
        grandpa.script = DogController(grandpa)
        addActor("well_spn", navMesh.getNode(33).position)
        addActor("splash", navMesh.getNode(18).position)
        addActor("splash_loop", navMesh.getNode(18).position).content.isVisible = false
        addActor("stick", navMesh.getNode(1).position).isVisible = false
    }

    fun getStage(): VillageLandscape = this

    fun getActorLayer(): Container = actorLayer

    fun getLandscape(): village.Landscape = landscape

    fun getItemHolder(): ItemHolder = itemHolder

    fun getSceneManager(): SceneManager = sceneManager

    override fun getNavMesh(): NavMesh = navMesh

    fun start() {
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.script?.start()
        }
        view.getContext().tickSignal.add(::onTick)
    }

    private fun onTick(e: Any?) {
        val deltaMs = (e as DeltaEvent).delta
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.script?.tick(deltaMs)
        }
        for (child in ArrayList(actorLayer.children)) {
            (child as? GameObject)?.getBody()?.getSpineObject()?.update(deltaMs / 1000f)
        }
    }

    private fun addActor(name: String, at: Vector2): GameObject {
        val obj = GameObject(view, SpineBodyController(view.getContext(), SpineObject(view.getSpineManager())))
        obj.name = name
        obj.worldX = at.x
        obj.worldZ = at.y
        actorLayer.addChild(obj)
        return obj
    }

    private fun addChicken() {
        val chicken = GameObject(view, SpineBodyController(view.getContext(), SpineObject()))
        chicken.name = "chicken"
        actorLayer.addChild(chicken)
        chicken.script = PeckBirdBehavior(chicken)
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

        /** The door stands just behind the entrance node; the dog waits by node 1, where the grandpa plays with it. */
        private val DOOR_OFFSET = Vector2(0f, 7f)
        private val DOG_OFFSET = Vector2(40f, -20f)

        /** Reads the mesh from its data file: `node <id> <x> <z>` and `edge <id> <id>` lines, `#` comments. */
        private fun loadNavMesh(): NavMesh {
            val nodes = HashMap<Int, NavNode>()
            val edges = ArrayList<NavEdge>()
            val stream = checkNotNull(VillageLandscape::class.java.getResourceAsStream("/village/navmesh.txt"))
            for (line in stream.bufferedReader().use { it.readLines() }) {
                val f = line.trim().split(Regex("\\s+"))
                when (f[0]) {
                    "node" -> nodes[f[1].toInt()] = NavNode(f[2].toFloat(), f[3].toFloat())
                    "edge" -> edges.add(NavEdge(f[1].toInt(), f[2].toInt()))
                }
            }
            return NavMesh(List(nodes.size) { nodes.getValue(it) }, edges)
        }
    }
}
