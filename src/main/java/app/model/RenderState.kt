package app.model

import app.core.HostController
import app.location.LocationController
import app.location.LocationManager
import app.moment.MomentModel

/**
 * What a landscape screen shows (AppBase.getModel()): the location on screen with its weather
 * (location), and the moment, its weather and sky built on it (momentModel). The forecast panel
 * reads the same location. Made once per screen when the GL surface is created; active while the
 * screen runs.
 */
class RenderState(val appId: String) {
    @get:JvmName("locationValue")
    val location: LocationController = LocationController(HostController.getInstance().model.locationManager, appId)

    @get:JvmName("momentModelValue")
    val momentModel: MomentModel = MomentModel(location, appId)

    private var disposed = false

    fun getLocation(): LocationController = location

    /**
     * The host's location manager the location is picked from.
     */
    val locationManager: LocationManager
        get() = location.locationManager

    fun getMomentModel(): MomentModel = momentModel

    /**
     * The moment of the screen with its controller, weather and day.
     */
    fun getDayModel(): MomentModel = momentModel

    /**
     * The location whose forecast the forecast panel shows.
     */
    fun getForecastModel(): LocationController = location

    /**
     * While active the moment follows the location's weather and time.
     */
    fun setActive(value: Boolean) {
        momentModel.setEnabled(value)
    }

    /**
     * The moment model goes before the location it was built on.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        momentModel.dispose()
        location.dispose()
    }
}
