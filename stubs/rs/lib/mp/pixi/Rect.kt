// Working replacement of the engine's rectangle: a value, equal when its coordinates are.
package rs.lib.mp.pixi

data class Rect(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    fun copyFrom(r: Rect) {
        x = r.x
        y = r.y
        width = r.width
        height = r.height
    }
}
