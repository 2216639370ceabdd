// Stand-in for the engine's landscape base (the engine is not rebuilt): what a landscape view shows. The
// program's landscape class implements it.
package scene

import navigation.NavMesh

interface Landscape {
    /** The ways the landscape's actors walk on, or null when it has none. */
    fun getNavMesh(): NavMesh?
}
