// Stand-in for the engine's background quad (the renderer is not rebuilt): its size is kept; the colour
// transform and the per-vertex values are taken and not kept. It draws nothing.
package rs.lib.mp.pixi

open class Background : DisplayObject() {
    var width = 0f
    var height = 0f

    fun setColorTransform(ct: FloatArray?) {
    }

    fun setVertexValue(vertex: Int, channel: Int, value: Float) {
    }
}
