/*
 * Answers permission queries for a plain Context and owns the mapping from PermissionType to
 * Android manifest permission names, which ActivityPermissionChecker reuses. Grant checks go to
 * ContextCompat and rationale checks go to DeviceUtils.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import app.alarms.ContextCompat
import app.alarms.DeviceUtils
import app.request.PermissionChecker
import app.request.PermissionType

class ContextPermissionChecker(private val context: Context) : PermissionChecker {

    override fun hasPermission(permission: PermissionType): Boolean {
        return ContextCompat.isGranted(context, toAndroidName(permission))
    }

    override fun shouldShowRationale(permission: PermissionType): Boolean {
        return DeviceUtils.isPermissionPermanentlyDenied(context as Activity, toAndroidName(permission))
    }

    companion object PermissionNames {
        fun toAndroidName(permission: PermissionType): String {
            // The when is exhaustive over the enum, so adding a PermissionType fails compilation
            // until it is mapped here.
            return when (permission) {
                PermissionType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
                PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
            }
        }
    }
}
