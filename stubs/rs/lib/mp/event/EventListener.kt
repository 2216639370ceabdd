// Working replacement of the engine's event listener interface.
package rs.lib.mp.event

fun interface EventListener<in T> {
    fun onEvent(event: T)
}
