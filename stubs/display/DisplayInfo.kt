// Working replacement of the engine's display facts: the display metrics of the Android context that the
// program was given; none on a plain JVM.
package display

import android.util.DisplayMetrics
import common.Platform

object DisplayInfo {
    @JvmStatic
    fun metrics(): DisplayMetrics? = if (Platform.isAndroid) Platform.getContext().resources.displayMetrics else null
}
