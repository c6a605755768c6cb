/*
 * Holds the state for a screen that picks a forecast weather provider, either the app-wide default
 * or the provider for one location given as "extra_location_id". loadFromBundle sets the title and
 * the initial selection. providerItems is built lazily on first access, from the static provider
 * id list, with the row matching the selection checked. onProviderSelected records the choice, and
 * tryApplyChanges, saveAndClose or resetAndClose write it through WeatherManager or settings and
 * then invoke onClose. onConfirmDialog lets the view ask the user first, and onCleared drops both
 * callbacks.
 */
package app.stations

import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.core.Host
import app.request.DialogModel
import i18n.Localizer
import java.util.ArrayList
import app.location.LocationInfo
import location.LocationInfoCache
import platform.Flags
import core.Logger
import rs.lib.mp.event.ObservableProperty
import weather.WeatherManager

class ForecastSettingsViewModel: ViewModel() {
    private var selectedId: String? = null
    private var editedLocationId: String? = null
    private var hasChanged: Boolean = false
    @JvmField
    var onConfirmDialog: ((DialogModel)->Unit)? = null
    @JvmField
    var onClose: (()->Unit)? = null
    /**
     * Set only when a location id was loaded, which switches tryApplyChanges to saving on the
     * location's settings.
     */
    private var isConfirmPending: Boolean = false
    @JvmField
    val title = ObservableProperty("")
    private val settings = ForecastSettings()
    @get:JvmName("lazyProviderItems")
    private val providerItems: List<ProviderItem> by lazy {
        buildItems()
    }

    private fun buildItems(): MutableList<ProviderItem> {
        val list = mutableListOf<ProviderItem>()
        val info = Host.instance.locationManager
        val loc = info.resolveId(editedLocationId ?: info.selectedId)
        // A true value adds the "nws" provider to the list (see buildProviderIds).
        val nonEmbeddedLocation = loc != null && LocationInfoCache.get(loc).isSpecialLandscapeB

        for (source in getProviderItemsFor(nonEmbeddedLocation)) {
            val item = ProviderItem(source.id, source.title, source.summary)
            item.updateWeather(WeatherData())
            // A null selection maps to "", which checks the Default row whose id is "".
            item.checked = getSelectedIdOrEmpty() == source.id
            list.add(item)
        }
        return list
    }

    override fun onCleared() {
        onConfirmDialog = null
        onClose = null
    }

    fun getLocation(): LocationInfo {
        return checkNotNull(settings.getLocation())
    }

    private fun getSelectedIdOrEmpty(): String {
        return selectedId ?: ""
    }

    fun getSelectedProviderName(): String {
        // Falls back from the selected id to the effective "forecast" provider, then to "". An
        // unknown provider name becomes "".
        var id = WeatherManager.getProviderName(selectedId ?: WeatherManager.getEffectiveProviderId("forecast") ?: "")
        if (id == null) id = ""
        return id
    }

    private fun setSelectedId(id: String?) {
        // Empty ids are rejected. Callers turn "" into null, which stands for the default
        // provider.
        require(id != "")
        selectedId = id
    }

    fun getProviderItems(): List<ProviderItem> {
        return providerItems
    }

    private fun showConfirmDialog() {
        val dialog = DialogModel()
        dialog.message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", getSelectedProviderName(), settings.getLocation()?.getName())
        onConfirmDialog?.invoke(dialog)
    }

    /**
     * If changes where done show confirmation dialog
     * return true if dialog was shown and application of changes is pending user's choice
     */
    fun tryApplyChanges(): Boolean {
        // Without a recorded change nothing is written and false is returned. In location mode the
        // choice goes straight to settings and the screen closes. Otherwise, if settings already
        // has a forecast provider id, the confirm dialog is shown and true is returned. If not,
        // the default provider is set directly.
        if (!hasChanged) return false
        if (isConfirmPending) {
            settings.setProviderId(selectedId, true)
            onClose?.invoke()
            return false
        }
        if (settings.getProviderId("forecast") != null) {
            showConfirmDialog()
            return true
        }
        applyChanges(false)
        return false
    }

    private fun applyChanges(resetLocationSettings: Boolean) {
        Logger.info("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        // When true, the forecast provider stored in settings is cleared before selectedId becomes
        // the default.
        if (resetLocationSettings) {
            settings.clearProvider("forecast")
        }
        WeatherManager.setDefaultProviderId("forecast", selectedId)
    }

    fun resetAndClose() {
        applyChanges(true)
        onClose?.invoke()
    }

    fun saveAndClose() {
        applyChanges(false)
        onClose?.invoke()
    }

    fun onProviderSelected(i: Int) {
        val source = providerItems[i]
        Logger.info("ForecastSettingsViewModel", "changeSelectedProviderId: " + source.providerId)
        var selectedId:String? = source.providerId
        // The Default row's "" id is stored as null, matching setSelectedId's rule.
        if (selectedId == "") selectedId = null
        if (selectedId != this.selectedId) {
            // hasChanged stays true even if the user later returns to the original provider.
            hasChanged = true
        }
        setSelectedId(selectedId)
    }

    fun loadFromBundle(arguments: Bundle?) {
        // No bundle or no location key means default mode: the location is reset and the global
        // "forecast" selection is loaded.
        if (arguments == null || !arguments.containsKey("extra_location_id")) {
            settings.resetLocation()
            title.setValue(Localizer.translate("Weather forecast"))
            setSelectedId(WeatherManager.getSelectedProviderId("forecast"))
            return
        }

        // A key that is present with a null value returns without changing any state.
        val locationId = arguments.getString("extra_location_id") ?: return
        settings.setLocationId(locationId)
        editedLocationId = locationId

        title.setValue(Localizer.translate("Weather forecast") + " - " + getLocation().getName())
        setSelectedId(settings.getProviderId("forecast"))
        isConfirmPending = true
    }

    companion object {
        @JvmStatic
        fun getProviderItemsFor(nonEmbeddedLocation: Boolean): List<ProviderInfo> {
            return buildProviderItems(nonEmbeddedLocation)
        }

        fun buildProviderIds(nonEmbeddedLocation: Boolean): List<String> {
            // The list starts with "" for Default, then the normal or alternative forecast
            // providers depending on Flags, then "nws" for a non-embedded location. For example, 3
            // providers plus "nws" give 5 ids.
            var providers = WeatherManager.FORECAST_PROVIDERS
            if (Flags.useAltForecastProviders) {
                providers = WeatherManager.ALT_FORECAST_PROVIDERS
            }
            val providerIds = ArrayList<String>()
            providerIds.add("")
            for (provider in providers) {
                providerIds.add(provider)
            }
            if (nonEmbeddedLocation) {
                providerIds.add("nws")
            }
            return providerIds
        }

        fun buildProviderItems(nonEmbeddedLocation: Boolean): List<ProviderInfo> {
            val providerIds = buildProviderIds(nonEmbeddedLocation)
            val providerItems = ArrayList<ProviderInfo>(providerIds.size)
            for ((index, provider) in providerIds.withIndex()) {
                var name = WeatherManager.getProviderName(provider)
                if (name == null) name = ""
                val item = ProviderInfo()
                if (provider == "foreca-nowcasting") item.summary = "By Foreca"
                item.id = provider
                item.title = name
                // Index 0 is always the "" entry, so it gets the translated "Default" title
                // instead of a provider name.
                if (index == 0) item.title = Localizer.translate("Default")
                providerItems.add(item)
            }
            return providerItems
        }
    }
}
