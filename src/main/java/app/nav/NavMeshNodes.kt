package app.nav

import geom.Vector2
import navigation.NavMesh

/**
 * The node an actor at [position] stands at: the nearest one. Int.MAX_VALUE when the mesh has no node.
 */
fun NavMesh.findNodeIndex(position: Vector2): Int {
    val node = findNearestNode(position)
    // A negative result from findNearestNode means the mesh has no node.
    return if (node < 0) Int.MAX_VALUE else node
}
