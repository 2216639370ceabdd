/*
 * Picks the LandscapeSaver that matches the chosen storage kind and runs it. It returns the id
 * that saver reports, or null.
 */
package yo.lib.mp.model.landscape.author

import core.Logger

class AuthorLandscapeSaver(val landscapeId: String?, val storage: Storage) {
    enum class Storage {
        ZipFile,
        ZipSafFile,
        Directory;
    }

    fun save(manifestJson: String?, photo: ByteArray?, mask: ByteArray?): String? {
        Logger.info("AuthorLandscapeSaver", "saving to " + storage + " -> " + landscapeId)
        val saver: LandscapeSaver =
            when (storage) {
                Storage.Directory -> DirectoryLandscapeSaver(landscapeId, manifestJson, photo, mask)
                // Both zip storages need all three parts, and checkNotNull throws
                // IllegalStateException for a missing one. Directory storage accepts nulls and
                // skips those files.
                Storage.ZipFile -> ZipLandscapeSaver(landscapeId, checkNotNull(manifestJson), checkNotNull(photo), checkNotNull(mask))
                Storage.ZipSafFile -> ZipLandscapeSafSaver(landscapeId, checkNotNull(manifestJson), checkNotNull(photo), checkNotNull(mask))
            }
        val landscapeId = saver.save()
        Logger.info("AuthorLandscapeSaver", "landscaped saved landscapeId=" + landscapeId)
        return landscapeId
    }
}
