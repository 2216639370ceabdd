/*
 * Adapts an Android key event, reading repeat count live from the wrapped native event.
 */
package app.input

import rs.lib.mp.pixi.KeyEvent

class KeyInputEvent(nativeEvent: android.view.KeyEvent, time: Long) : KeyEvent(nativeEvent.action, nativeEvent.keyCode, time) {
   private val event = nativeEvent

   override val repeatCount: Int
      get() = event.repeatCount
}
