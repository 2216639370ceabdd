// Stand-in for the engine's Android pixi renderer (the renderer is not rebuilt): it draws nothing, but
// walks the display tree as a renderer would, giving each visible object its world transform and clip
// rectangle and calling its render hooks. worldTransform and worldClipRect are the state that a node
// drawing a subtree of its own (renderObject) sets around that call.
package rs.lib.mp.android.pixi

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Node
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.Stage

class AndroidPixiRenderer {
    var worldTransform: FloatArray? = null
    var worldClipRect: Rect? = null

    /** One frame: the stage and everything on it, from the identity transform with no clip. */
    fun render(stage: Stage) {
        walk(stage, floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f), null)
    }

    /** Draws [node] under the current worldTransform and worldClipRect. */
    fun renderObject(node: Node) {
        walk(node, worldTransform ?: floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f), worldClipRect)
    }

    private fun walk(obj: DisplayObject, parent: FloatArray, parentClip: Rect?) {
        if (!obj.isVisible) return
        val (a, b, c, d, tx) = parent
        val ty = parent[5]
        val sx = obj.scaleX
        val sy = obj.scaleY
        val t = floatArrayOf(a * sx, b * sx, c * sy, d * sy, a * obj.x + c * obj.y + tx, b * obj.x + d * obj.y + ty)
        obj.setWorldTransform(t)
        obj.setWorldClipRect(parentClip)
        obj.render()
        if (obj !is Container) return
        var clip = parentClip
        if (obj is ui.Container && obj.isClipping) {
            val x2 = t[0] * obj.getWidth() + t[2] * obj.getHeight() + t[4]
            val y2 = t[1] * obj.getWidth() + t[3] * obj.getHeight() + t[5]
            val own = Rect(minOf(t[4], x2), minOf(t[5], y2), Math.abs(x2 - t[4]), Math.abs(y2 - t[5]))
            clip = if (parentClip == null) own else intersect(parentClip, own)
        }
        for (child in obj.children.toList()) walk(child, t, clip)
    }

    private fun intersect(r: Rect, s: Rect): Rect {
        val x = maxOf(r.x, s.x)
        val y = maxOf(r.y, s.y)
        val w = maxOf(0f, minOf(r.x + r.width, s.x + s.width) - x)
        val h = maxOf(0f, minOf(r.y + r.height, s.y + s.height) - y)
        return Rect(x, y, w, h)
    }
}
