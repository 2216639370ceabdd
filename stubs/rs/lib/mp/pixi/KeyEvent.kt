// Stand-in for the engine's key event (the engine is not rebuilt): the key's action, code and time, as the
// host hands them in. A platform subclass may read more (the repeat count) from its native event.
package rs.lib.mp.pixi

open class KeyEvent(val action: Int, val keyCode: Int, val time: Long) {
    open val repeatCount: Int = 0
}
