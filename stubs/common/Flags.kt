// Working replacement of the engine's build flags: whether this is a beta build (not unless the host says so).
package common

object Flags {
    var isBeta = false
}
