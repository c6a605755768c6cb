/*
 * Builds the rows of a weather-source settings screen and republishes them through ObservableValue
 * fields, with row clicks sent out through propertyClickEvent. The view sets the two dialog
 * listeners and calls onViewCreated, which reloads the location first and then adds the rows. A
 * row click becomes a request code, and that code comes back through handleActivityResult to
 * rebuild the rows. The water temperature, UV and rain chance rows depend on whether the selected,
 * effective and stored provider ids are "foreca" or "foreca-nowcasting". checkSourceMismatch
 * either asks the user to confirm or forces those providers.
 */
package app.stations

import androidx.lifecycle.ViewModel
import app.config.AppRegistry
import app.config2.Log2
import app.i18n.Localization
import app.location.LocationInfo
import app.request.DialogModel
import app.request.IntentParams
import app.request.MessageOptions
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import weather.WeatherManager

class WeatherSettingsViewModel : ViewModel() {
    companion object

    /**
     * Set by the view; while it is null, showPropertyWarning builds its dialog text but nothing is
     * shown.
     */
    @JvmField
    var warningDialogListener: (((DialogModel) -> Unit))? = null
    /**
     * Invoked by checkSourceMismatch when a stored provider is outside the foreca pair; while
     * null, the mismatch is dropped silently.
     */
    @JvmField
    var confirmDialogListener: (((DialogModel) -> Unit))? = null


    @JvmField
    val sourceItems = ObservableValue(LocationRecord(false))
    @JvmField
    val extraItems = ObservableValue(LocationRecord(false))
    @JvmField
    val fixWeatherEvent = ObservableValue(MessageOptions(false))
    @JvmField
    val waterTempItems = ObservableValue(MessageOptions(false))
    @JvmField
    val uvIndexItems = ObservableValue(MessageOptions(false))
    @JvmField
    val rainChanceItems = ObservableValue(MessageOptions(false))

    @JvmField
    val locationItems = ObservableValue(LocationRecord(false))

    @JvmField
    val propertyClickEvent = EventDispatcher<IntentParams>()

    private val preferences = WeatherSettingsController()

    /**
     * With reset true, the stored choices are cleared first. In every case both provider ids are
     * forced to the foreca pair, then the rows are re-added without the fix-weather row.
     */
    private fun loadItems(reset: Boolean) {
        if (reset) {
            preferences.clearProvider("current")
            preferences.clearProvider("forecast")
        }
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        WeatherManager.setProviderId("forecast", "foreca")
        addDetailItems()
        addCurrentWeatherItem()
        addForecastItem()
        addLocationItem()
    }

    private fun isForecaProvider(providerId: String?) = "foreca" == providerId || "foreca-nowcasting" == providerId

    private fun addCurrentWeatherItem() {
        val item = LocationRecord(true, 0, Localization.translate("Current weather"))
        sourceItems.addItem(item)
    }

    private fun addForecastItem() {
        val type = "forecast"
        // The forecast row shows "Default" both when no provider is selected and when the selected
        // id has no name.
        val providerId = WeatherManager.getSelectedProviderId(type)
        var value = Localization.translate("Default")
        if (providerId != null) {
            value = WeatherManager.getProviderName(providerId) ?: Localization.translate("Default")
        }
        val item = LocationRecord(true, 1, Localization.translate("Weather forecast"))
        item.providerName = value
        sourceItems.addItem(item)
    }

    private fun addLocationItem() {
        val location = preferences.currentLocation
        // With no current location, the location row is built with a null title.
        val item = LocationRecord(true, 5, location?.getName())
        locationItems.addItem(item)
    }

    private fun addFixWeatherItem() {
        val model = AppRegistry.billing
        val item = MessageOptions(true)
        item.text = Localization.translate("Fix Weather")
        // The row is enabled only when the billing model's homeId is exactly "#home".
        item.enabled = "#home" == model.homeId
        fixWeatherEvent.addItem(item)
    }

    private fun addDetailItems() {
        val availableWaterTemp = isWaterTempAvailable()
        // The water temperature and UV rows are both enabled only while isWaterTempAvailable is
        // false, and the rain chance row only while isRainChanceAvailable is false.
        waterTempItems.addItem(MessageOptions(true, 2, Localization.translate("Water temperature")).apply { enabled = !availableWaterTemp })
        uvIndexItems.addItem(MessageOptions(true, 3, Localization.translate("UV index")).apply { enabled = !availableWaterTemp })
        rainChanceItems.addItem(MessageOptions(true, 4, Localization.translate("Rain chance")).apply { enabled = !isRainChanceAvailable() })
    }

    /**
     * Empties every observable and the click dispatcher and drops both dialog listeners, so the
     * view cannot receive calls after the model is cleared.
     */
    override fun onCleared() {
        waterTempItems.clear()
        uvIndexItems.clear()
        rainChanceItems.clear()
        sourceItems.clear()
        extraItems.clear()
        fixWeatherEvent.clear()
        propertyClickEvent.clear()
        warningDialogListener = null
        confirmDialogListener = null
        locationItems.clear()
        super.onCleared()
    }

    /**
     * Throws IllegalStateException when the controller has no current location.
     */
    fun requireLocation() : LocationInfo = checkNotNull(preferences.currentLocation)

    fun handleActivityResult(requestCode: Int): Boolean {
        Log2.debug("WeatherSettingsViewModel", "handleActivityResult: $requestCode")
        // Codes 1 and 2 come from the source rows, so the controller commits their changes before
        // the rebuild. Code 3 comes from the location row and only rebuilds. Any other code
        // returns false, for example 7.
        if ((requestCode == 1) ||
                (requestCode == 2)) {
            preferences.applyChanges()
        } else if (requestCode != 3) {
            return false
        }
        addCurrentWeatherItem()
        addForecastItem()
        addDetailItems()
        addLocationItem()
        return true
    }

    fun isRainChanceAvailable(): Boolean {
        // True when either the effective forecast provider or the stored forecast setting is in
        // the foreca pair; a null setting leaves only the effective provider to decide.
        val foreca = isForecaProvider(WeatherManager.getEffectiveProviderId("forecast"))
        val settingValue = preferences.getSettingValue("forecast")
        val value: Boolean =
                (settingValue != null && isForecaProvider(settingValue)) || foreca
        return value
    }

    fun isWaterTempAvailable(): Boolean {
        val providerId = WeatherManager.getSelectedProviderId("forecast")
        val foreca = isForecaSource(providerId)
        val current = isForecaSource(WeatherManager.getSelectedProviderId("current"))
        val value1 = preferences.getSettingValue("current")
        val value2 = preferences.getSettingValue("forecast")
        // A stored value of null counts as matching. For example, selected "foreca" and
        // "foreca-nowcasting" with a stored current value of "x" gives false.
        val value = (value1 == null || isForecaSource(value1)) && (value2 == null || isForecaSource(value2))
        return foreca && current && value
    }

    fun isForecaSource(providerId: String?) = "foreca" == providerId || "foreca-nowcasting" == providerId

    fun showPropertyWarning(on: Boolean, state: MessageOptions) {
        // Returns without building a dialog unless on is true.
        if (!on) return
        val required = Localization.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", state.text.toString(), WeatherManager.getProviderName(
            "foreca"))
        val start = Localization.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca"))
        val model = DialogModel()
        model.text = "$required\n\n$start"
        warningDialogListener?.invoke(model)
    }

    fun resetToDefaults() {
        loadItems(true)
    }

    fun refreshDetailItems() {
        addDetailItems()
    }

    fun onPropertyClick(index: Int) {
        Log2.debug("WeatherSettingsViewModel", "onPropertyClick: $index")
        // Row index to the request code of the screen to open
        val flags = when (index) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> -1
        }
        propertyClickEvent.dispatch(IntentParams(flags))
    }

    fun onViewCreated() {
        Log2.debug("WeatherSettingsViewModel", "onViewCreated")
        // The location is reloaded before any rows are added, so the location row gets the fresh
        // name. Only this path adds the fix-weather row.
        preferences.reloadLocation()
        addCurrentWeatherItem()
        addForecastItem()
        addFixWeatherItem()
        addDetailItems()
        addLocationItem()
    }

    fun onViewDestroyed() {
        Log2.debug("WeatherSettingsViewModel", "onViewDestroyed")
    }

    fun onDetailsChanged() {
        addDetailItems()
    }

    fun checkSourceMismatch() {
        val value1 = preferences.getSettingValue("current")
        val value2 = preferences.getSettingValue("forecast")
        // A null stored value is treated as matching. Only a non-null id outside the foreca pair
        // raises the confirmation, and it returns before loadItems runs.
        if ((value2 != null && !isForecaSource(value2)) || (value1 != null && !isForecaSource(value1))) {
            val model = DialogModel()
            model.text = Localization.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName("foreca"), preferences.currentLocation?.getName())
            confirmDialogListener?.invoke(model)
            return
        }
        // No mismatch was found, so the foreca providers are applied and the rows are rebuilt
        // without clearing the stored choices.
        loadItems(false)
    }
}
