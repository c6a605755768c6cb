package permissions

import android.Manifest

/**
 * The permissions asked for when the app wants the device location. Fine location comes first:
 * callers decide on the first grant result.
 */
object LocationPermissions {
    @JvmStatic
    fun get(): Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
}
