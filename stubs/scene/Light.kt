// Stand-in for the renderer's landscape light (the renderer is not rebuilt): how bright the scene is lit, 0 to 1,
// which the host sets (1 by day).
package scene

class Light {
    private var intensity = 1f

    fun getIntensity(): Float = intensity

    fun setIntensity(intensity: Float) {
        this.intensity = intensity.coerceIn(0f, 1f)
    }
}
