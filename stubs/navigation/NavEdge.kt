// Working replacement of the engine's nav-mesh edge: a straight way on the ground between two nodes.
package navigation

class NavEdge(private val startNode: Int, private val endNode: Int) {
    fun getStartNode(): Int = startNode

    fun getEndNode(): Int = endNode
}
