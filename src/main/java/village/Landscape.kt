package village

import rs.lib.mp.pixi.Container

/**
 * The village as its actors see it: the container they all stand in.
 */
class Landscape(private val container: Container) {
    /**
     * In the village this is the actor layer, the same container the ItemHolder holds.
     */
    fun getContainer(): Container = container
}
