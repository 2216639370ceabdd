package app.valdero

abstract class EnumIdLookup {
    companion object {
        @JvmStatic
        fun findById(id: String): ValdeRoOption {
        // Throws if no option has this id. With duplicate ids, the first match wins.
        return ValdeRoOption.values().firstOrNull { it.id == id } ?: throw IllegalStateException("Required value was null.")
    }
    }
}
