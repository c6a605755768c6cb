package app.request

import permissions.PermissionResultListener

class PermissionRequest(
    /** The permissions to request. */
    var permissions: Array<String>,
) {
    var handler: PermissionResultListener? = null

    var enabled: Boolean = true

    var tag: String? = null

    var requestCode: Int = 0

    /** Returns a new instance holding the same values. */
    fun copy(): PermissionRequest {
        // The permissions array and handler are shared, not duplicated, so changes to the array
        // show in both instances.
        val request = PermissionRequest(permissions)
        request.handler = handler
        request.enabled = enabled
        request.tag = tag
        request.requestCode = requestCode
        return request
    }
}
