package migration

import android.content.Context
import android.os.Build
import app.photo.PhotoLandscapeHelper
import java.io.File

/**
 * Moving user landscapes to shared storage (Android 10+): needed while the old public landscape
 * folder still holds landscape files.
 */
object StorageMigration {
    @JvmStatic
    fun isRequired(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val dir = File(PhotoLandscapeHelper(context).getLandscapeDir(1))
        val files = dir.listFiles() ?: return false
        return files.any { it.isFile && it.name.endsWith(".yla", ignoreCase = true) }
    }
}
