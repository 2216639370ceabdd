// Stand-in for the renderer's landscape light (the renderer is not rebuilt): how bright the scene is lit, 0 to 1.
// The host program that would dim it at night is not part of this one, so it is lit as by day (1).
package scene

class Light {
    fun getIntensity(): Float = 1f
}
