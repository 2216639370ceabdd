// Working replacement of the engine's Android context holder: answers the context the program gave
// common.Platform.
package core

import android.content.Context
import common.Platform

class AndroidContextProvider private constructor() {
    val context: Context
        get() = Platform.getContext()

    companion object {
        @JvmStatic
        val instance = AndroidContextProvider()
    }
}
