// Working replacement of the engine's shader helpers, on the CPU: a flame's flicker and the perceived brightness
// of a light.
package shader

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

object ShaderMath {
    /** 1 at rest, dipping by up to [amplitude] as two waves of about [frequency] per second beat at time [t] s. */
    fun flicker(t: Float, frequency: Float, amplitude: Float): Float {
        val wave = sin(2f * PI.toFloat() * frequency * t) * sin(2f * PI.toFloat() * frequency * 0.37f * t)
        return 1f - amplitude * (0.5f + 0.5f * wave)
    }

    /** A light intensity (0 to 1) as the eye sees it. */
    fun brightness(intensity: Float): Float = sqrt(intensity.coerceIn(0f, 1f))
}
