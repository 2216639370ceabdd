package landscape

import component.Component
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer

/**
 * A part of a landscape, shown in its own [container]. Switching it on refreshes it and switching it off deactivates
 * it; its owner calls [refresh] again when what the part depends on changes.
 */
abstract class LandscapeComponent(val id: String, val title: String) : Component() {
    /**
     * Null until attach. Reading renderer before that throws with this part's id.
     */
    private var landscape: Stage? = null

    val container = Container()

    val renderer: Renderer
        get() = checkNotNull(landscape) { "$id is not in a landscape" }.renderer

    /** Puts the part into [landscape]: it draws with the landscape's renderer, its container on the renderer's stage. */
    fun attach(landscape: Stage) {
        this.landscape = landscape
        landscape.renderer.stage.addChild(container)
    }

    override fun setActive(value: Boolean) {
        // Setting the current value again does nothing, so refresh and deactivate run only on a
        // real change.
        if (isActive == value) return
        // The state changes first, so isActive is already the new value inside refresh.
        super.setActive(value)
        if (value) refresh() else deactivate()
    }

    open fun refresh() {
    }

    open fun deactivate() {
    }

    open fun dispose() {
    }
}
