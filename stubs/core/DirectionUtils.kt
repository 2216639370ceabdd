// Working replacement of the engine's direction helpers: direction 1 is left, 2 is right.
package core

object DirectionUtils {
    /** -1 for left, 1 for right. */
    fun sign(direction: Int): Float = if (direction == 2) 1f else -1f

    fun opposite(direction: Int): Int = if (direction == 2) 1 else 2
}
