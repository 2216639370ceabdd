// Stand-in for the engine's motion (touch) event (the engine is not rebuilt): the first pointer's position,
// and the platform's native event, which a platform subclass queries for the other pointers. The action and
// the time that it is made with are not kept: only the engine reads them. On its own it answers as a
// single-pointer event.
package rs.lib.mp.pixi

open class MotionEvent(action: Int, val x: Float, val y: Float, time: Long) {
    private var nativeEvent: Any? = null

    fun getNativeEvent(): Any? = nativeEvent

    fun setNativeEvent(e: Any?) {
        nativeEvent = e
    }

    open val actionIndex: Int
        get() = 0

    open val pointerCount: Int
        get() = 1

    open fun findPointerIndex(pointerId: Int): Int = if (pointerId == 0) 0 else -1

    open fun getPointerId(pointerIndex: Int): Int = 0

    open fun getX(pointerIndex: Int): Float = x

    open fun getY(pointerIndex: Int): Float = y
}
