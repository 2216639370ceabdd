/*
 * Adapts an Android motion event to the library's motion event. The constructor passes the action
 * and first-pointer coordinates up and stores the native event, and every pointer query casts it
 * back and delegates. The casts rely on the constructor storing an android.view.MotionEvent.
 */
package app.input

import rs.lib.mp.pixi.MotionEvent

class MotionInputEvent : MotionEvent {
   /**
    * The raw action can carry the pointer index bits for multi-touch, which actionIndex reads
    * separately.
    */
   constructor(nativeEvent: android.view.MotionEvent, time: Long) : super(nativeEvent.action, nativeEvent.x, nativeEvent.y, time) {
      this.setNativeEvent(nativeEvent)
   }

   override fun findPointerIndex(pointerId: Int): Int {
      return (this.getNativeEvent() as android.view.MotionEvent).findPointerIndex(pointerId)
   }

   override val actionIndex: Int
      get() = (this.getNativeEvent() as android.view.MotionEvent).getActionIndex()

   override val pointerCount: Int
      get() = (this.getNativeEvent() as android.view.MotionEvent).getPointerCount()

   override fun getPointerId(pointerIndex: Int): Int {
      return (this.getNativeEvent() as android.view.MotionEvent).getPointerId(pointerIndex)
   }

   /**
    * pointerIndex runs from 0 to pointerCount - 1 and is not a pointer id; map an id with
    * findPointerIndex first.
    */
   override fun getX(pointerIndex: Int): Float {
      return (this.getNativeEvent() as android.view.MotionEvent).getX(pointerIndex)
   }

   override fun getY(pointerIndex: Int): Float {
      return (this.getNativeEvent() as android.view.MotionEvent).getY(pointerIndex)
   }
}
