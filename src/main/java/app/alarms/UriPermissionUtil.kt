package app.alarms

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Persisted read/write access to document URIs (storage access framework).
 */
object UriPermissionUtil {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun releasePermission(context: Context, uri: Uri) {
        try {
            context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
        } catch (e: SecurityException) {
            // the permission was not held
        }
    }

    /** The app holds persisted read and write access to the URI. */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
    }
}
