package yo.lib.mp.model.landscape

import common.Platform
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.options.GeneralSettings

object LandscapeUtils {
    /** Where the landscapes the user made are saved, in the app's files folder. */
    val authoredLandscapesDir: LocalFile
        get() = LocalFile(Platform.getContext().filesDir.path, "landscapes/author")

    class FoundLandscapeName(val name: String, val counter: Int)

    /**
     * The first name "landscape_<counter>" after the stored counter that [isTaken] does not call taken, with
     * its counter; null when the next thousand are all taken.
     */
    fun findLandscapeName(isTaken: (String) -> Boolean): FoundLandscapeName? {
        // A stored counter of 5 tries landscape_6 through landscape_1005.
        val first = GeneralSettings.savedAuthorLandscapeCounter + 1
        // until excludes its end, so exactly 1000 names are tried.
        for (counter in first until first + 1000) {
            val name = "landscape_$counter"
            if (!isTaken(name)) return FoundLandscapeName(name, counter)
        }
        return null
    }
}
