// Working replacement of the engine's platform facade: the Android context the program was given, the main
// thread, the wall clock, and facts about the device. On a plain JVM, where no context was given, it is no
// Android: sdkVersion and the screen sizes are 0 there.
package common

import android.content.Context
import android.os.Build
import core.Threads
import rs.lib.mp.thread.ThreadController

object Platform {
    private var context: Context? = null

    /** The program hands its Android context in once, at start. */
    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = context ?: throw IllegalStateException("Platform has no Android context")

    val isAndroid: Boolean
        get() = context != null

    val sdkVersion: Int
        get() = if (isAndroid) Build.VERSION.SDK_INT else 0

    val osName: String
        get() = if (isAndroid) "Android" else System.getProperty("os.name")

    val screenWidth: Int
        get() = context?.resources?.displayMetrics?.widthPixels ?: 0

    val screenHeight: Int
        get() = context?.resources?.displayMetrics?.heightPixels ?: 0

    /** Android's phone test: the screen's smallest width is under 600 dp. */
    val isPhone: Boolean
        get() = (context?.resources?.configuration?.smallestScreenWidthDp ?: Int.MAX_VALUE) < 600

    @JvmStatic
    fun mainThread(): ThreadController = Threads.mainThread()

    @JvmStatic
    fun timeMs(): Long = System.currentTimeMillis()
}
