package yo.lib.mp.model.landscape

import rs.lib.mp.event.Signal

/** One view of a landscape. Its parts (the water mask) invalidate it when they change. */
class LandscapeViewInfo {
    /** Dispatched with this view on every change of a part, for the landscape info that owns the view. */
    val onChange = Signal()

    /**
     * Parts call this on every change; each listener receives this view.
     */
    fun invalidate() {
        onChange.dispatch(this)
    }
}
