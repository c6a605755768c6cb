package app.compat

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Permission state of the app, as PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
object PermissionCompat {
    @JvmStatic
    fun check(context: Context, permission: String): Int {
        return ContextCompat.checkSelfPermission(context, permission)
    }
}
