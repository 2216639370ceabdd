// Working replacement of the engine's sprite tree load task: a task that gives a sprite tree for a renderer.
// params are the renderer's load options, handed on as they are (the stand-in renderer applies none).
package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

open class SpriteTreeLoadTask(val renderer: Renderer) : CompositeTask() {
    var spriteTree: SpriteTree? = null
        protected set

    var params: Any? = null
}
