package yo.lib.mp.model.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.AndroidContextProvider
import yo.lib.mp.model.options.GeneralOptions
import java.io.File

/** The app's storage folder, which the user picks (GeneralOptions.storageYoWindowFolder). */
object YoStorage {
    /** The picked folder: a document tree uri, or a file uri; null when none is picked. */
    fun rootFolder(): DocumentFile? {
        // Nothing is picked, so this returns null before any parsing.
        val uri = Uri.parse(GeneralOptions.storageYoWindowFolder ?: return null)
        // A file uri names a plain folder, and fromTreeUri takes only document tree uris.
        if (uri.scheme == "file") return DocumentFile.fromFile(File(uri.path!!))
        return DocumentFile.fromTreeUri(AndroidContextProvider.instance.context, uri)
    }
}
