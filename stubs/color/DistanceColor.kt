// Stand-in for the renderer's distance colouring (the renderer is not rebuilt): a colour transform (four
// multipliers, then four offsets) is dimmed by the light and fades towards a haze colour with the distance.
package color

import scene.Light

object DistanceColor {
    private val haze = floatArrayOf(0.6f, 0.7f, 0.8f)

    fun computeTransform(light: Light, transform: FloatArray, distanceMeters: Float) {
        val fade = (distanceMeters / 1000f).coerceIn(0f, 0.5f)
        for (i in 0 until 3) {
            transform[i] *= light.getIntensity() * (1f - fade)
            transform[4 + i] += haze[i] * fade * light.getIntensity()
        }
    }
}
