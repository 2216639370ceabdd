// Stand-in for the engine's landscape projector (the renderer is not rebuilt): a plain perspective from a camera
// FOCAL units in front of depth 0 and HEIGHT units above the ground, looking along +z, at world x 0, which shows at
// screen x [centerX] (the middle of the screen). Screen x grows to the right and screen y downwards; world y is
// height, 0 on the ground and negative above it. The screen-to-world
// conversions are the exact inverses of project(); screenToWorldZ takes the point to be on the ground.
package scene

import geom.ActorMotion
import geom.Vector2

class Projector(private val centerX: () -> Float = { 0f }) {
    /** World units from the camera to depth 0. */
    fun getCameraDistance(): Float = FOCAL

    /** Screen units a world unit covers at depth [worldZ]. */
    fun getScale(worldZ: Float): Float = FOCAL / (FOCAL + worldZ)

    fun project(p: ActorMotion): Vector2 {
        val scale = getScale(p.getValues()[2])
        return Vector2(p.getValues()[0] * scale + centerX(), (p.getValues()[1] + HEIGHT) * scale)
    }

    fun screenToWorldZ(screenY: Float): Float = HEIGHT * FOCAL / screenY - FOCAL

    fun screenToWorldX(screenX: Float, worldZ: Float): Float = (screenX - centerX()) / getScale(worldZ)

    fun screenToWorldY(screenY: Float, worldZ: Float): Float = screenY / getScale(worldZ) - HEIGHT

    companion object {
        private const val FOCAL = 1000f
        private const val HEIGHT = 400f
    }
}
