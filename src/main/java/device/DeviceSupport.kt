package device

import android.content.Context
import android.location.LocationManager
import android.os.Build
import app.config2.AppContextHolder

/**
 * What the device offers: location services.
 */
object DeviceSupport {
    /**
     * True when location services (GPS or network location) are switched on.
     */
    @JvmStatic
    fun isLocationEnabled(): Boolean {
        val context = AppContextHolder.getContext()
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
