// Working replacement of the engine's touch event on the stage: its action and where it is, in stage
// coordinates. A listener that handles it marks it consumed.
package rs.lib.mp.pixi

class RsMotionEvent(val action: Int, val x: Float, val y: Float) {
    var consumed = false

    fun isDown(): Boolean = action == ACTION_DOWN

    fun isCancel(): Boolean = action == ACTION_CANCEL

    companion object {
        const val ACTION_DOWN = 0
        const val ACTION_CANCEL = 3
    }
}
