/*
 * Reports whether the app holds a runtime permission by asking the context for its grant state.
 */
package device

import android.content.Context
import android.content.pm.PackageManager

/**
 * Runtime permission checks.
 */
object PermissionUtil {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
