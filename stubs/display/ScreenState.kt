// Working replacement of the engine's screen state: whether the screen is on, and onScreenOn / onScreenOff
// dispatched on the main thread when Android's screen broadcasts report a change. It watches the context
// common.Platform holds from the first ask of isScreenOn; with no Android context the screen counts as on.
package display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import common.Platform
import rs.lib.mp.event.Signal

object ScreenState {
    val onScreenOn = Signal()
    val onScreenOff = Signal()

    private var watched: Context? = null
    private var screenOn = true

    val isScreenOn: Boolean
        get() {
            watch()
            return screenOn
        }

    private fun watch() {
        if (!Platform.isAndroid || Platform.getContext() === watched) return
        val context = Platform.getContext()
        watched = context
        screenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                val on = intent.action == Intent.ACTION_SCREEN_ON
                if (context !== watched || on == screenOn) return
                screenOn = on
                (if (on) onScreenOn else onScreenOff).dispatch(null)
            }
        }, filter)
    }
}
