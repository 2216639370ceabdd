package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile

/** The landscapes in a folder the user picked, reached through the Storage Access Framework. */
class LandscapeStorage(val root: DocumentFile) {
    enum class StorageDirType(val dirName: String) {
        /** The landscapes the user made. */
        MY("my"),
    }

    /** The folder of [type] under the root, made when missing; null when the root or the folder can't be had. */
    fun findOrCreateDir(type: StorageDirType): DocumentFile? {
        if (!root.exists()) return null
        // An entry of that name that is not a folder is passed over and createDirectory is asked
        // for one. Null comes back when that fails.
        return root.findFile(type.dirName)?.takeIf { it.isDirectory } ?: root.createDirectory(type.dirName)
    }
}
