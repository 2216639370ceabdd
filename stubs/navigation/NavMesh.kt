// Working replacement of the engine's navigation mesh: nodes on the ground, joined both ways by edges, with
// shortest paths (Dijkstra over the edge lengths) and nearest node and edge look-ups. A node's id is its index.
package navigation

import geom.Vector2

class NavMesh(private val nodes: List<NavNode>, private val edges: List<NavEdge>) {
    fun getNode(id: Int): NavNode = nodes[id]

    fun getPoint(id: Int): NavNode = getNode(id)

    fun findNode(id: Int): NavNode = getNode(id)

    /** The shortest path from [from] to [to], both included, so path[0] is [from]; empty when [to] is out of reach. */
    fun findPath(from: Int, to: Int): IntArray {
        val distance = FloatArray(nodes.size) { Float.POSITIVE_INFINITY }
        val previous = IntArray(nodes.size) { -1 }
        val done = BooleanArray(nodes.size)
        distance[from] = 0f
        while (true) {
            val current = nodes.indices.filter { !done[it] && distance[it].isFinite() }.minByOrNull { distance[it] }
                ?: return IntArray(0)
            if (current == to) break
            done[current] = true
            for (edge in edges) {
                val next = when (current) {
                    edge.getStartNode() -> edge.getEndNode()
                    edge.getEndNode() -> edge.getStartNode()
                    else -> continue
                }
                val d = distance[current] + nodes[next].getPosition().sub(nodes[current].getPosition()).length()
                if (d < distance[next]) {
                    distance[next] = d
                    previous[next] = current
                }
            }
        }
        val path = ArrayList<Int>()
        var node = to
        while (node >= 0) {
            path.add(0, node)
            node = previous[node]
        }
        return path.toIntArray()
    }

    /** The shortest path to [to] from the node nearest to [position]. */
    fun findPathFrom(position: Vector2, to: Int): IntArray = findPath(findNearestNode(position), to)

    /** The node nearest to [position], or -1 when the mesh has none. */
    fun findNearestNode(position: Vector2): Int =
        nodes.indices.minByOrNull { nodes[it].getPosition().sub(position).lengthSquared() } ?: -1

    /** Of the nodes [candidates], the one nearest to [position]. */
    fun findNearestNode(position: Vector2, candidates: IntArray): Int =
        candidates.minBy { nodes[it].getPosition().sub(position).lengthSquared() }

    fun findNearestEdge(position: Vector2): NavEdge? = edges.minByOrNull { edge ->
        val start = nodes[edge.getStartNode()].getPosition()
        val along = nodes[edge.getEndNode()].getPosition().sub(start)
        val t = if (along.lengthSquared() > 0f) (position.sub(start).dot(along) / along.lengthSquared()).coerceIn(0f, 1f) else 0f
        start.add(along.mul(t)).sub(position).lengthSquared()
    }
}
