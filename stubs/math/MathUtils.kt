// Working replacement of the engine's math helpers.
package math

import kotlin.math.hypot

object MathUtils {
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** 0 at [edge0] to 1 at [edge1] along a smooth curve; [edge0] may be the larger one, for a falling edge. */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f)
        return t * t * (3f - 2f * t)
    }

    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)
}
