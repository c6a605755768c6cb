package storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * A landscape archive addressed by a content or file URI.
 */
object LandscapeArchive {

    /**
     * The archive document; exists() tells whether it is still there.
     */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): DocumentFile? = DocumentFile.fromSingleUri(context, uri)
}
