/*
 * Requests Android runtime permissions for an activity or fragment and routes each result to a
 * listener keyed by request code. Default listeners are registered once and kept across results,
 * while one-shot listeners are stored per pending request and removed when its result arrives. A
 * request answers at once when every permission is already granted, so the system dialog and
 * onRequestPermissionsResult only run for missing ones. The host must forward its
 * onRequestPermissionsResult here, and after reset any read of activity throws.
 */
package permissions

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import androidx.fragment.app.Fragment
import app.compat.PermissionCompat
import app.config2.Analytics
import app.device2.ArrayFormatter
import app.logging.FormattedLog

class PermissionUiController {
    /**
     * Values are nullable, so registerDefaultCallback can store null, which the lookups treat the
     * same as no entry.
     */
    private val defaultCallbacks = SparseArray<PermissionResultListener?>()
    private var requestCallbacks = SparseArray<PermissionResultListener>()
    private var hostActivity: Activity? = null
    private var fragment: Fragment? = null

    constructor(activity: Activity) {
        this.hostActivity = activity
    }

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    private fun storeCallback(requestCode: Int, callback: PermissionResultListener) {
        // Only one pending one-shot request is allowed per code; a second request before its
        // result throws IllegalStateException.
        check(!this.hasCallback(requestCode)) { "Permission is already being requested on this code, requestCode=$requestCode" }
        this.requestCallbacks.put(requestCode, callback)
    }

    fun reset() {
        this.fragment = null
        this.hostActivity = null
        this.requestCallbacks.clear()
        this.defaultCallbacks.clear()
    }

    val activity: Activity
        get() = checkNotNull(hostActivity ?: fragment?.requireActivity())

    fun hasDefaultCallback(requestCode: Int): Boolean {
        return defaultCallbacks[requestCode] != null
    }

    fun hasCallback(requestCode: Int): Boolean {
        return requestCallbacks[requestCode] != null
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        FormattedLog.logFormat("PermissionUiController", "onRequestPermissionsResult: code=%d", requestCode)
        // Analytics is tracked only when the first requested permission is fine location, and it
        // is judged by the first grant result alone.
        if (permissions.isNotEmpty()) {
            if (Manifest.permission.ACCESS_FINE_LOCATION == permissions[0]) {
                val allowed = grantResults[0] == PackageManager.PERMISSION_GRANTED
                Analytics.track(
                    if (allowed) "geo_location_access_allowed" else "geo_location_access_denied",
                    null
                )
            }
        }

        val defaultCallback = defaultCallbacks[requestCode]
        val requestCallback = requestCallbacks[requestCode]
        // A one-shot callback wins over a default one for the same code; a result for an unknown
        // code throws.
        val callback = requestCallback ?: defaultCallback ?: error("callback not found for code, requestCode=$requestCode")
        if (requestCallback != null) {
            requestCallbacks.remove(requestCode)
        }
        callback.onResult(grantResults)
    }

    /**
     * Specifies activity callback for special request codes flow
     */
    fun registerDefaultCallback(requestCode: Int, callback: PermissionResultListener?) {
        // Registering fails with IllegalArgumentException while a default or a pending one-shot
        // callback already exists for the code.
        require(defaultCallbacks[requestCode] == null) { "Default callback already registered for $requestCode" }
        require(requestCallbacks[requestCode] == null) { "Callback already registered for $requestCode" }
        this.defaultCallbacks.put(requestCode, callback)
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        FormattedLog.logFormat("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, ArrayFormatter.format(permissions))

        val callback = checkNotNull(defaultCallbacks[requestCode]) { "No default callback for request code $requestCode" }
        this.requestPermissionsWithCallback(requestCode, permissions, callback)
    }

    @TargetApi(23)
    fun requestPermissionsWithCallback(requestCode: Int, permissions: Array<String>, callback: PermissionResultListener) {
        FormattedLog.logFormat("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, ArrayFormatter.format(permissions))

        // Zero-filled, and PERMISSION_GRANTED is 0, so an untouched array reports every permission
        // as granted.
        val grants = IntArray(permissions.size)

        // Runtime permissions do not exist before API 23, so every permission counts as granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(grants)
            return
        }

        for (i in permissions.indices) {
            grants[i] = PermissionCompat.check(activity, permissions[i])
        }

        if (grants.all { it == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(grants)
            return
        }

        // When a default callback exists, the passed one is not stored, so the result is delivered
        // to the default callback instead.
        if (defaultCallbacks[requestCode] == null) {
            storeCallback(requestCode, callback)
        }

        // A fragment-built controller asks through the fragment, so the fragment's
        // onRequestPermissionsResult receives the answer.
        if (fragment != null) {
            fragment!!.requestPermissions(permissions, requestCode)
        }
        hostActivity?.requestPermissions(permissions, requestCode)
    }
}
