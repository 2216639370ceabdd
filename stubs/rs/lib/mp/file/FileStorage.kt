// Working replacement of the engine's file storage: the app's folders on this device.
package rs.lib.mp.file

import common.Platform
import java.io.File

object FileStorage {
    @JvmStatic
    val instance: FileStorage
        get() = this

    /** Where the app puts files it may lose: the app's cache folder. */
    val tempDir: File
        get() = Platform.getContext().cacheDir

    val rootPath: String
        get() = Platform.getContext().filesDir.path

    /** The app's folder on external storage, null where there is none. */
    val secondaryRootPath: String?
        get() = Platform.getContext().getExternalFilesDir(null)?.path
}
