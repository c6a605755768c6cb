/*
 * Builds the per-widget view of a location: a LocationController bound to the host's location
 * manager and set to the widget's location, a MomentModel on top of it, and an icon picker.
 * dispose releases the two models.
 */
package app.widget

import app.core.HostController
import app.device.DeviceInfo
import app.location.LocationController
import app.moment.MomentModel
import yo.lib.gl.ui.weather.WeatherIconPicker

class WidgetModel(val info: WidgetInfo) {
    val model: LocationController
    val modelTask: MomentModel
    var iconPicker: WeatherIconPicker
        private set


    // Names the widget controllers use for the same parts.
    fun getRecord(): WidgetInfo = info

    fun getWidgetRecord(): WidgetInfo = info

    fun getLocationController(): LocationController = model

    fun getLocation(): LocationController = model

    fun getLocationManager(): LocationController = model

    fun getMomentModel(): MomentModel = modelTask

    fun getState(): MomentModel = modelTask

    fun dispose() {
        // The moment model is built on the location controller, so it is disposed first.
        modelTask.dispose()
        model.dispose()
    }

    init {
        val locationId = info.locationId
        var model1: LocationController?
        if (locationId == null) {
            throw IllegalStateException("locationId is null");
        }
        model1 = LocationController(HostController.getInstance().model.locationManager, "widget")
        model1.selectLocation(info.locationId)
        val locationUpdater = model1.updater
        locationUpdater.weatherCache.useLongExpiry = true
        model = model1
        // Availability is read once here, so the caches are switched on or off only at
        // construction.
        val isAvailable: Boolean = DeviceInfo.isAvailable
        model.updater.weatherCache.setEnabled(isAvailable)
        model.updater.forecastCache.setActive(isAvailable)
        modelTask = MomentModel(model, "widget model, id=" + info.widgetId)
        iconPicker = WeatherIconPicker()

    }
}
