package yo.lib.mp.model.landscape.author

import core.AppContext
import core.Logger

import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.LocalFile

import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings

class DirectoryLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String?,
    private val photo: ByteArray?,
    private val mask: ByteArray?,
) : LandscapeSaver{
    /**
     * landscape id is landscape folder path
     */
    override fun save(): String? {
        Logger.info(logTag, "saving $landscapeId ...")
        val landscapeId = this.landscapeId ?: LandscapeUtils.findLandscapeName {
            LocalFile(LandscapeUtils.authoredLandscapesDir.path(), it).exists()
        }?.let {
            GeneralSettings.savedAuthorLandscapeCounter = it.counter
            it.name
        }?.let { "file://" + LandscapeUtils.authoredLandscapesDir.path() + "/" + it }
        if (landscapeId == null) return null

        // An id without the prefix is used unchanged as a path.
        val landscapeDirPath = landscapeId.removePrefix("file://")

        val landscapeDir = LocalFile(landscapeDirPath)

        // Staging beside the target keeps partial writes out of the live folder.
        val landscapeTmpDir = LocalFile(landscapeDirPath + "_" + AppContext.uniqueSuffix())

        if (landscapeTmpDir.exists()) {
            Logger.info(logTag, "removing existing temp dir... ")
            landscapeTmpDir.delete()
        }

        Logger.info(logTag, "creating temp directory ${landscapeTmpDir.path()}")

        if (!landscapeTmpDir.mkdirs()) return null

        // Each part is optional, and a null part is simply absent from the new folder, since
        // nothing is copied from the old one.
        if (manifestJson != null) {
            Logger.info(logTag, "writing manifest ...")

            val file = LocalFile(landscapeTmpDir.path() + "/landscape.ywlj")
            if (!FileUtils.writeText(file.path(), manifestJson)) return null
        }
        if (photo != null) {
            Logger.info(logTag, "writing photo ...")

            val file = LocalFile(landscapeTmpDir.path() + "/photo.jpg")
            if (!FileUtils.writeBytes(file.path(), photo)) return null
        }
        if (mask != null) {
            Logger.info(logTag, "writing mask ...")

            val file = LocalFile(landscapeTmpDir.path() + "/mask.png")
            if (!FileUtils.writeBytes(file.path(), mask)) return null
        }

        val oldDirName = landscapeDirPath + "_" + AppContext.uniqueSuffix() + "_old"
        val oldDir = LocalFile(oldDirName)
        if (landscapeDir.exists()) {
            Logger.info(logTag, "renaming old dir")

            // The old folder is kept under an "_old" name instead of deleted, so its content
            // survives until the new folder holds the target name.
            if (!landscapeDir.renameTo(oldDir)) {
                Logger.info(logTag, "failed renaming!")
                return null
            }

        }
        Logger.info(logTag, "renaming temp dir to normal")
        // A failed rename is only logged, and the id is still returned.
        if (!landscapeTmpDir.renameTo(landscapeDir) ) {
            Logger.info(logTag, "failed renaming!")
        }
        else if (oldDir.exists()) {
            Logger.info(logTag, "deleting old dir backup")
            // The backup is removed only after the temp folder has taken the target name.
            oldDir.delete()
        }
        Logger.info(logTag, "saving finished")
        return landscapeId
    }

}
