// Working replacement of the engine's Storage Access Framework helpers, handing on to androidx DocumentFile.
package saf

import androidx.documentfile.provider.DocumentFile

object SafUtils {
    fun findChild(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)
}
