// Working replacement of the engine's colour-transform helpers. A transform is four multipliers (r, g, b, a) and
// then four offsets; each helper returns a new array.
package shader

import geom.Color

object ColorTransformUtil {
    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /** [transform] with its colour multipliers replaced by [color] (its alpha scales the alpha multiplier). */
    fun setColor(transform: FloatArray, color: Color): FloatArray {
        val out = transform.copyOf()
        out[0] = color.rgb.x
        out[1] = color.rgb.y
        out[2] = color.rgb.z
        out[3] = transform[3] * color.alpha
        return out
    }

    /** [a] at t = 0 to [b] at t = 1. */
    fun interpolate(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}
