// Plain stand-in for the engine's environment facts: the engine's nano monitor is not part of this
// program, so it is never supported here.
package environment

object Environment {
    @JvmStatic
    fun isNanoMonitorSupported(): Boolean = false
}
