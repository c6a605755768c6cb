package permissions

/**
 * Permission lists used by the screen models.
 */
object PermissionConstants {
    @JvmStatic
    fun getLocationPermissions(): Array<String> = LocationPermissions.get()
}
