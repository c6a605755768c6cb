package app.request

/**
 * The runtime permissions the app asks for.
 */
enum class PermissionType {
    STORAGE,
    LOCATION
}
