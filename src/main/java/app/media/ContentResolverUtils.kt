/*
 * Classifies a content URI as a landscape archive or an image and reports its display name.
 * getInfo sends document URIs to a DocumentFile lookup that judges only the name's extension.
 * Other URIs go to a content resolver query that also checks the MIME type. Either path returns
 * null when the content is not recognized, and getInfo also turns some exceptions into null.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import app.alarms.CursorUtils
import app.file.FileUtils
import app.config2.Log2
import java.util.Locale

object ContentResolverUtils {
    class ContentInfo {
        @JvmField
        var isLandscape: Boolean = false
        @JvmField
        var isImage: Boolean = false
        @JvmField
        var name: String = ""
    }

    /**
     * Reads only the first row of the query; for example, a display name "Photo.JPG" lowercases to
     * "photo.jpg" and sets isImage. The name and MIME checks are independent, so both flags can
     * end up true.
     */
    private fun queryInfo(context: Context, uri: Uri): ContentInfo? {
        var r: Uri = uri

        var cursor = context.getContentResolver().query(r, null, null, null, null)
        var ok = false
        var info = ContentInfo()
        var name: String? = ""
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME)
                var mime = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE)
                if (!name.isNullOrEmpty()) {
                    var nameLowercase = name.lowercase(Locale.getDefault())
                    if (nameLowercase.endsWith(".yla")) {
                        info.isLandscape = true
                        ok = true
                    } else if (nameLowercase.endsWith(".jpeg")
                        || nameLowercase.endsWith(".jpg")
                        || nameLowercase.endsWith(".png")
                    ) {
                        info.isImage = true
                        ok = true
                    }
                }

                if ("application/yowindow" == mime) {
                    info.isLandscape = true
                    ok = true
                }

                if (FileUtils.isImageMimeType(mime)) {
                    info.isImage = true
                    ok = true
                }
            }
            cursor.close()
        }
        // Content recognized by neither name nor MIME type, or a null or empty cursor, yields null
        // instead of an info.
        if (!ok) return null
        info.name = name ?: ""
        return info
    }

    private fun queryDocumentInfo(context: Context, uri: Uri): ContentInfo? {
        var r: Uri = uri

        var doc = DocumentFile.fromSingleUri(context, r) ?: return null
        if (!doc.exists()) return null
        var info = ContentInfo()
        // A document without a name cannot be classified and yields null.
        info.name = doc.name ?: return null
        doc.type
        var name = info.name
        var nameLowercase = name.lowercase(Locale.getDefault())
        var ok = false
        if (nameLowercase.endsWith(".yla")) {
            info.isLandscape = true
            ok = true
        } else if (nameLowercase.endsWith(".jpeg") || nameLowercase.endsWith(".jpg") || nameLowercase.endsWith(".png")) {
            info.isImage = true
            ok = true
        }
        if (!ok) return null
        return info
    }

    @JvmStatic
    fun getInfo(context: Context, uri: Uri): ContentInfo? {
        // A SecurityException or an IllegalStateException is logged and returns null; an
        // IllegalArgumentException is rethrown on API levels below 29 and otherwise returns null.
        try {
            if (DocumentFile.isDocumentUri(context, uri)) {
                return queryDocumentInfo(context, uri)
            }
            return queryInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            Log2.logMessage("getInfoSafe", "getInfoSafe: error opening " + uri)
            Log2.logMessage("getInfoSafe", "getInfoSafe: error " + e)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            if (Build.VERSION.SDK_INT < 29) throw e
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return null
    }

}
