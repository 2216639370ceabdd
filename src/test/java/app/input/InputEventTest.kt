/*
 * Robolectric tests that KeyInputEvent and MotionInputEvent report the values of the native
 * Android event they wrap. The time passed to their constructors is kept separate from the native
 * event's own times.
 */
package app.input

import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputEventTest {
    @Test
    fun keyEventKeepsActionCodeAndTimeAndReadsRepeatCountFromNativeEvent() {
        // The native event's own times are 0. The wrapper's 1000 is passed separately, and the
        // last argument sets the repeat count to 3.
        val event = KeyInputEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 3), 1000L)
        assertEquals(KeyEvent.ACTION_UP, event.action)
        assertEquals(KeyEvent.KEYCODE_A, event.keyCode)
        assertEquals(1000L, event.time)
        assertEquals(3, event.repeatCount)
    }

    @Test
    fun motionEventAnswersEachPointerFromNativeEvent() {
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 5 }, MotionEvent.PointerProperties().apply { id = 9 })
        val coords = arrayOf(
            MotionEvent.PointerCoords().apply { x = 10f; y = 20f },
            MotionEvent.PointerCoords().apply { x = 30f; y = 40f },
        )
        // Pointer index 1 is packed into the action bits through ACTION_POINTER_INDEX_SHIFT, so
        // actionIndex reads 1.
        val action = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val event = MotionInputEvent(MotionEvent.obtain(0L, 0L, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0), 500L)
        // x without an index gives pointer 0's coordinate.
        assertEquals(10f, event.x)
        assertEquals(2, event.pointerCount)
        assertEquals(1, event.actionIndex)
        assertEquals(9, event.getPointerId(1))
        assertEquals(30f, event.getX(1))
        assertEquals(40f, event.getY(1))
        assertEquals(1, event.findPointerIndex(9))
        // An id that no pointer has gives -1.
        assertEquals(-1, event.findPointerIndex(7))
    }
}
