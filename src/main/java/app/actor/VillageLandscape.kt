package app.actor

import app.bird.PeckBirdBehavior
import body.SpineBodyController
import navigation.NavEdge
import navigation.NavMesh
import navigation.NavNode
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import scene.Landscape
import scene.LandscapeView
import skeleton.GameObject

/**
 * The village landscape: it shows itself in [view], keeps the actor layer on the host's stage with the actors and
 * their scripts, and walks them on the village's nav mesh. Once started it ticks the scripts, and then the actors'
 * animations, on every tick of the landscape's context.
 */
class VillageLandscape(private val view: LandscapeView) : Landscape {
    private val actorLayer = Container()

    private val navMesh = loadNavMesh()

    init {
        view.setLandscape(this)
        view.host().requireStage().addChild(actorLayer)
        repeat(CHICKEN_COUNT) { addChicken() }
    }

    fun getStage(): VillageLandscape = this

    fun getActorLayer(): Container = actorLayer

    override fun getNavMesh(): NavMesh = navMesh

    fun start() {
        for (child in actorLayer.children) {
            (child as? GameObject)?.script?.start()
        }
        view.getContext().tickSignal.add(::onTick)
    }

    private fun onTick(e: Any?) {
        val deltaMs = (e as DeltaEvent).delta
        for (child in ArrayList(actorLayer.children)) {
            if (child !is GameObject) continue
            child.script?.tick(deltaMs)
            child.getBody().getSpineObject().update(deltaMs / 1000f)
        }
    }

    private fun addChicken() {
        val chicken = GameObject(view, SpineBodyController(view.getContext(), SpineObject()))
        chicken.name = "chicken"
        actorLayer.addChild(chicken)
        chicken.script = PeckBirdBehavior(chicken)
    }

    companion object {
        private const val CHICKEN_COUNT = 3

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
