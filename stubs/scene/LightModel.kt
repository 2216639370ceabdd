// Stand-in for the renderer's light model (the renderer is not rebuilt): it lights a colour transform (four
// multipliers, then four offsets) by the scene's light, as the renderer would before drawing.
package scene

import color.DistanceColor

class LightModel {
    val light = Light()

    /** Lights [transform] in place for an object [distanceMeters] away; [name] is the light's part of the scene. */
    fun applyLight(transform: FloatArray, distanceMeters: Float, name: String) {
        DistanceColor.computeTransform(light, transform, distanceMeters)
    }
}
