package app.adsupport

import app.config.AppRegistry
import app.config.StoreType
import app.config2.AppContextHolder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Whether ads can be served on this device: the ad network needs Google Play services, and it is
 * not used in the Huawei and Amazon editions.
 */
object AdSupport {
    fun isSupported(): Boolean {
        if (AppRegistry.store == StoreType.HUAWEI || AppRegistry.store == StoreType.AMAZON) {
            return false
        }
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContextHolder.getContext())
        return status == ConnectionResult.SUCCESS
    }
}
