/*
 * Finds a content URI's display name and whether it names a photo or a landscape file. Document
 * URIs go through DocumentFile and are judged by extension alone. Other URIs are queried through
 * the content resolver, where an image/ MIME type also marks a photo. Anything that is neither,
 * can't be read, or is refused with a SecurityException gives null.
 */
package app.content

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import app.alarms.CursorUtils
import app.config2.Log2
import java.util.Locale

/**
 * What a content URI holds: its display name, and whether it is a photo or a landscape file
 * (".yla"), read from the content provider.
 */
object ContentResolverUtils {
    class FileInfo(
        @JvmField val name: String,
        @JvmField val isPhoto: Boolean,
        @JvmField val isLandscape: Boolean,
    )

    private fun isPhotoName(name: String): Boolean {
        /**
         * Locale.US keeps the lowercasing the same in every device language, so "PHOTO.JPG" still
         * matches.
         */
        val lower = name.lowercase(Locale.US)
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
    }

    private fun isLandscapeName(name: String): Boolean = name.lowercase(Locale.US).endsWith(".yla")

    /** Name and kind of the content; null unless it is a landscape or a photo, or can't be read. */
    @JvmStatic
    fun getFileInfo(context: Context, uri: Uri): FileInfo? {
        try {
            if (DocumentFile.isDocumentUri(context, uri)) {
                val doc = DocumentFile.fromSingleUri(context, uri) ?: return null
                if (!doc.exists()) return null
                val name = doc.name ?: return null
                val info = FileInfo(name, isPhotoName(name), isLandscapeName(name))
                return if (info.isPhoto || info.isLandscape) info else null
            }
            val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
            cursor.use {
                if (!it.moveToFirst()) return null
                // A missing display name becomes empty, so the file can still count as a photo by
                // its MIME type but never as a landscape.
                val name = CursorUtils.getString(it, OpenableColumns.DISPLAY_NAME) ?: ""
                val mime = CursorUtils.getString(it, MediaStore.MediaColumns.MIME_TYPE)
                val isLandscape = isLandscapeName(name)
                // For example, a name "scan" with MIME image/png counts as a photo, while "x.yla"
                // is a landscape whatever its MIME type.
                val isPhoto = isPhotoName(name) || (mime != null && mime.startsWith("image/"))
                return if (isPhoto || isLandscape) FileInfo(name, isPhoto, isLandscape) else null
            }
        } catch (e: SecurityException) {
            Log2.logMessage("ContentResolverUtils", "getFileInfo: no access to $uri, $e")
            return null
        }
    }

    @JvmStatic
    fun getContentInfo(context: Context, uri: Uri): FileInfo? = getFileInfo(context, uri)
}
