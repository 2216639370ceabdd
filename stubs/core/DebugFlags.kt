// Working replacement of the engine's debug switches: plain flags that the host sets.
package core

object DebugFlags {
    @JvmStatic
    var enabled = false

    @JvmStatic
    var isDebug = false

    @JvmStatic
    var verbose = false

    @JvmStatic
    var logTag = "village"
}
