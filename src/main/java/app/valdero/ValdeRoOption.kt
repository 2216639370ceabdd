package app.valdero

/**
 * The options that EnumIdLookup finds by id. The code gives no ids: these are the two that the names of
 * ValdeRoResult's fields support.
 */
enum class ValdeRoOption(val id: String) {
    /**
     * A lookup by id matches these strings, not the constant names.
     */
    NEW_LANDSCAPE("newLandscape"),
    LANDSCAPE_UPDATED("landscapeUpdated"),
}
