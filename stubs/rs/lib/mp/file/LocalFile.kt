// Working replacement of the engine's local file: a file or folder on this machine's file system.
package rs.lib.mp.file

import java.io.File

class LocalFile(path: String) {
    private val file = File(path)

    constructor(parentPath: String, name: String) : this(File(parentPath, name).path)

    fun path(): String = file.path

    fun exists(): Boolean = file.exists()

    /** Deletes the file, or the folder with all it holds. */
    fun delete(): Boolean = file.deleteRecursively()

    fun mkdirs(): Boolean = file.mkdirs()

    fun renameTo(dest: LocalFile): Boolean = file.renameTo(dest.file)
}
