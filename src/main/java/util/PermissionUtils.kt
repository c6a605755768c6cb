/*
 * Checks whether the app holds a runtime permission by comparing ContextCompat.checkSelfPermission
 * with PERMISSION_GRANTED. The other two functions only delegate to that check, so all three give
 * the same answer.
 */
package util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * True when the app holds the permission.
     */
    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean = isPermissionGranted(context, permission)

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean = isPermissionGranted(context, permission)
}
