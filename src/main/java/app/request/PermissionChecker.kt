package app.request

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Answers whether a permission is granted and whether asking for it needs an explanation first.
 */
interface PermissionChecker {

    fun hasPermission(permission: PermissionType): Boolean

    fun shouldShowRationale(permission: PermissionType): Boolean

    fun isGranted(permission: PermissionType): Boolean = hasPermission(permission)

    /**
     * True when the user should first be told why the permission is needed.
     */
    fun canRequest(permission: PermissionType): Boolean = shouldShowRationale(permission)

    companion object {

        /**
         * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
         */
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int =
            ContextCompat.checkSelfPermission(context, permission)

        @JvmStatic
        fun check(context: Context, permission: String): Int =
            ContextCompat.checkSelfPermission(context, permission)

        @JvmStatic
        fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

        @JvmStatic
        fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
    }
}
