/*
 * Finds the ValdeRoOption with the given id; checkNotNull throws IllegalStateException if none
 * matches.
 */
package app.valdero

abstract class EnumIdLookup {
    companion object {
        @JvmStatic
        fun findById(id: String): ValdeRoOption {
        return checkNotNull(ValdeRoOption.values().firstOrNull { it.id == id })
    }
    }
}
