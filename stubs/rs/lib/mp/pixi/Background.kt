// Stand-in for the engine's background quad (the renderer is not rebuilt): its size, the colour transform
// and the per-vertex values are kept and draw nothing.
package rs.lib.mp.pixi

open class Background : DisplayObject() {
    var width = 0f
    var height = 0f
    private var colorTransform: FloatArray? = null

    /** Four vertices, four channels each. */
    private val vertexValues = FloatArray(16)

    fun setColorTransform(ct: FloatArray?) {
        colorTransform = ct
    }

    fun setVertexValue(vertex: Int, channel: Int, value: Float) {
        vertexValues[vertex * 4 + channel] = value
    }
}
