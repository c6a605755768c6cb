package app.storage

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.config2.AppContextHolder
import app.request.PermissionChecker
import app.request.PermissionType

/**
 * Permission answers from the application context: granted or not; with no activity at hand it
 * never asks for an explanation first.
 */
class DefaultStorageBackend : PermissionChecker {

    override fun hasPermission(permission: PermissionType): Boolean {
        val name = when (permission) {
            PermissionType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(AppContextHolder.getContext(), name) == PackageManager.PERMISSION_GRANTED
    }

    override fun shouldShowRationale(permission: PermissionType): Boolean = false
}
