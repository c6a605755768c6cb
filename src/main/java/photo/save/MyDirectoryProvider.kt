/*
 * Callable object that returns the MY directory from landscapeStorage.ensureDir and turns a null
 * result into an IOException.
 */
package photo.save

import androidx.documentfile.provider.DocumentFile
import app.storage.AppGlobals
import app.storage2.LandscapeStorage
import java.io.IOException

internal object MyDirectoryProvider {
    operator fun invoke(): DocumentFile {
        val landscapeStorage = AppGlobals.landscapeStorage
        return landscapeStorage.ensureDir(LandscapeStorage.DirType.MY) ?: throw IOException("Unable to open my directory")
    }
}
