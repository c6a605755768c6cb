/*
 * Answers permission queries for an activity held through a weak reference. Each PermissionType is
 * mapped to its Android name by ContextPermissionChecker, and the checks are delegated to
 * ContextCompat and DeviceUtils.
 */
package permissions

import android.app.Activity
import app.alarms.ContextCompat
import app.alarms.DeviceUtils
import app.request.PermissionChecker
import app.request.PermissionType
import java.lang.ref.WeakReference

class ActivityPermissionChecker(activity: Activity) : PermissionChecker {
    private val activityRef = WeakReference(activity)
    /**
     * Throws IllegalStateException once the activity has been garbage collected.
     */
    private val activity: Activity
        get() = checkNotNull(activityRef.get())

    override fun hasPermission(permission: PermissionType): Boolean {
        return ContextCompat.isGranted(activity, ContextPermissionChecker.toAndroidName(permission))
    }

    override fun shouldShowRationale(permission: PermissionType): Boolean {
        return DeviceUtils.isPermissionPermanentlyDenied(activity, ContextPermissionChecker.toAndroidName(permission))
    }
}
