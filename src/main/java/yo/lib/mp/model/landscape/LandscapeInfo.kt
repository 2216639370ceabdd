package yo.lib.mp.model.landscape

import core.Threads
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.ThreadTask

/**
 * What the program knows of the landscape [id]: its manifest and its views. The main infos are the program's own,
 * kept on the main thread, one for each landscape it offers; an info made for a load syncs to the main one.
 */
class LandscapeInfo(val id: String, private var manifest: LandscapeManifest? = null, views: List<LandscapeViewInfo> = emptyList()) {
    /**
     * Keeps its own copy of the given list.
     */
    private val views = ArrayList(views)

    fun getManifest(): LandscapeManifest = manifest ?: throw IllegalStateException("No manifest, landscapeId=$id")

    /**
     * The live list. A sync's changes show through a reference taken earlier.
     */
    fun getViews(): List<LandscapeViewInfo> = views

    /** A task that copies the main info's manifest and views into this info on the main thread; it fails when there is no main info. */
    fun syncToMainInfo(): Task = object : ThreadTask(Threads.mainThread()) {
        override fun doRun() {
            // Read on the main thread, where the main infos are kept.
            val main = mainInfos[id] ?: throw RsError("landscapeNotFound", "Landscape not found", "landscapeId=$id")
            // The manifest object is shared with the main info. The views list is this info's own,
            // but its elements are shared.
            manifest = main.manifest
            views.clear()
            views.addAll(main.views)
        }
    }

    companion object {
        /** The main infos by landscape id; the program puts one here for each landscape it offers. */
        val mainInfos = HashMap<String, LandscapeInfo>()
    }
}
