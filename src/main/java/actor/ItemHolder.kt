package actor

import rs.lib.mp.pixi.Container

/**
 * Where the items an actor carries (umbrella, basket, firewood) are put once loaded, so that the actor finds them
 * by name and attaches them to its hands.
 */
class ItemHolder(private val container: Container) {
    /**
     * In the village this is the actor layer itself, the container the actors stand in.
     */
    fun getContainer(): Container? = container
}
