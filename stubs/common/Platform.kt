// Working replacement of the engine's platform facade: the Android context the program was given, the main
// thread and the wall clock.
package common

import android.content.Context
import core.Threads
import rs.lib.mp.thread.ThreadController

object Platform {
    private var context: Context? = null

    @JvmStatic
    fun getInstance(): Platform = this

    /** The program hands its Android context in once, at start. */
    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = context ?: throw IllegalStateException("Platform has no Android context")

    @JvmStatic
    fun mainThread(): ThreadController = Threads.mainThread()

    @JvmStatic
    fun timeMs(): Long = System.currentTimeMillis()
}
