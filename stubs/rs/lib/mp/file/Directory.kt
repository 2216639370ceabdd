// Working replacement of the engine's directory: a folder below one of the app's storage roots.
package rs.lib.mp.file

import java.io.File

class Directory(val root: String, val relativePath: String) {
    val path: String = File(root, relativePath).path
}
