package yo.lib.mp.model.landscape

/** What a landscape says of itself. */
class LandscapeManifest(private val name: String) {
    /**
     * For the village this is "Village".
     */
    fun getName(): String = name
}
