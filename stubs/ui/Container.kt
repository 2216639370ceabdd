// Stand-in for the UI library's container (the renderer is not rebuilt): the display container with its
// size, which may clip its children to its own rectangle (the renderer works out the clip rectangle).
package ui

open class Container : rs.lib.mp.pixi.Container() {
    var isClipping = false
        private set

    fun setClipping(clip: Boolean) {
        isClipping = clip
    }
}
