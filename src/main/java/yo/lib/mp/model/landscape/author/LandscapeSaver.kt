package yo.lib.mp.model.landscape.author

/** Saves an authored landscape and returns its id, or null when saving failed. */
interface LandscapeSaver {
    /**
     * Defaults to the implementing class's simple name, used to tag log lines.
     */
    val logTag: String
        get() = javaClass.simpleName

    fun save(): String?
}
