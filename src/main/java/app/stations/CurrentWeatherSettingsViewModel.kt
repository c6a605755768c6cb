/*
 * Drives a settings screen where the user picks the current-weather provider and, optionally, a
 * nearby weather station, either globally or for one location when init receives
 * extra_location_id. init must run first: it builds the provider list, which replaces itemsEvent,
 * and then starts an asynchronous station load whose state changes rewrite the station section of
 * that same list. Clicks and activity results go through selectStation and selectItemAt, which
 * flip isChecked on shared items and report each change through onItemChange. On back,
 * onBackPressed decides whether to save, offer a forecast switch through a dialog, or ask for
 * confirmation, and the dialog callbacks lead back into the persist methods before onFinish.
 */
package app.stations

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.config.AppRegistry
import app.config.TrialState
import app.config2.DebugFlags
import app.config2.Log2
import app.datetime.TimeUtils
import app.i18n.Localization
import app.location.WeatherStation
import app.math.AppUtil
import app.request.DialogModel
import app.request.IntentParams
import rs.lib.mp.event.ObservableValue
import weather.WeatherManager

/**
 * Screen model for choosing the current weather provider and weather station.
 */
class CurrentWeatherSettingsViewModel : ViewModel() {

    /**
     * Stored by init; only isStationSettingsAllowed reads it, and a null bundle counts as allowed.
     */
    private var arguments: Bundle? = null

    /**
     * Snapshot of subscription.isLocked taken in init and refreshed by refreshIfPremiumChanged, so
     * a change is reported once per switch.
     */
    private var wasPremium = false
    /**
     * Set when a provider row is selected and reset by selectStation; onBackPressed uses it to
     * decide whether anything needs saving.
     */
    private var providerChanged = false
    /**
     * Set only on the global path of applyForecastChoice; it makes persistProvider(true) clear the
     * location's forecast setting as well.
     */
    private var forecastRequested = false
    /**
     * Once set by the dialog's decline action, shouldOfferForecast returns false for the rest of
     * this model's life.
     */
    private var forecastDismissed = false
    /**
     * True when init received a location id; it switches saving from global WeatherManager calls
     * to per-location calls on locationPrefs.
     */
    private var hasLocation = false
    /**
     * providerListController is always created by init through refreshProviders, but
     * stationListController only when station settings are allowed, which is why onCleared guards
     * its use.
     */
    private lateinit var providerListController: WeatherProviderListController
    private lateinit var stationListController: StationListController

    private val titleEvent = ObservableValue("")
    private val itemsEvent = ObservableValue<List<ListItem>>(emptyList())
    private val subscription: TrialState get() = AppRegistry.trialState
    private val locationPrefs = WeatherSettingsController()

    /**
     * View callbacks, all nulled in onCleared so the model keeps no reference to the view after it
     * is cleared.
     */
    var onItemChange: ((ListItem) -> Unit)? = null
    var onOpenDialog: ((DialogModel) -> Unit)? = null
    var onShowConfirmation: ((String) -> Unit)? = null
    var onOpenLink: ((String) -> Unit)? = null
    var onStartActivity: ((IntentParams) -> Unit)? = null
    var onStationChosen: ((ListItem) -> Unit)? = null
    var onPremiumRequired: (() -> Unit)? = null
    var onOpenSecondaryDialog: ((DialogModel) -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    val title: ObservableValue<String> get() = titleEvent

    val items: ObservableValue<List<ListItem>> get() = itemsEvent

    /**
     * A station counts as selected only if a checked TYPE_STATION row is in the current list
     * snapshot.
     */
    private fun hasSelectedStation(): Boolean =
        itemsEvent.value.any { it.type == ListItemType.TYPE_STATION && it.isChecked }

    private fun onProviderSelected(item: ListItem) {
        Log2.debug(TAG, "onProviderSelected: ${item}")

        providerChanged = true

        // With a location, picking a provider clears the location's station choice by passing null
        // provider and station.
        if (hasLocation) {
            locationPrefs.onStationSelected(null, null, true)
        }

        validateSingleSelection()
    }

    private fun onStationSelected(item: StationListItem) {
        Log2.debug(TAG, "onStationSelected: $item")
        // Items with isAeris may only be selected when subscription.isLocked is true; onItemClick
        // enforces this before calling here.
        check(!item.isAeris || subscription.isLocked)

        // A station row with an empty itemId is saved with a null provider id.
        val providerId = if ("" == item.itemId) null else item.providerId
        locationPrefs.onStationSelected(providerId, item.station, false)
        validateSingleSelection()
    }

    private fun handleStationLoadingStatus(status: LoadState) {
        AppUtil.flushQueue()
        Log2.debug(TAG, "handleStationLoadingStatus: $status")

        // Works on a copy and assigns it at the end, so observers of itemsEvent receive a new list
        // instead of an in-place change.
        val list = itemsEvent.value.toMutableList()

        if (status == LoadState.PROGRESS) {
            // While loading, the whole station section, including the header tagged "s", is
            // removed and replaced by one loading row.
            list.removeAll { it.type == ListItemType.TYPE_ADD_CUSTOM_WEATHER_STATION
                    || it.type == ListItemType.TYPE_ERROR
                    || it.type == ListItemType.TYPE_STATION
                    || it.tag == "s"
            }
            list.add(ListItem(ListItemType.TYPE_LOADING))
        } else if (status == LoadState.ERROR) {
            list.removeAll { it.type == ListItemType.TYPE_LOADING
                    || it.tag == "s"
            }

            // Keeps at most one checked row: if a provider row is already checked, the
            // controller's checked station is unchecked before being re-added.
            val checkFound = list.any { it.isChecked }
            val stations = checkNotNull(stationListController.stations)
            if (!stations.isEmpty()) {
                list.add(createStationsEntry())
            }

            // Example: provider "x" checked and station B checked in the controller gives
            // checkFound true, so B is added unchecked.
            val checkedStation = stations.firstOrNull { it.isChecked }
            checkedStation?.isChecked = !checkFound

            list.addAll(stations)
            list.add(ListItem(ListItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                text = Localization.translate("Add your weather station")))
            // The error row is appended after the add-station row, so it is the last row of the
            // list.
            list.add(ErrorItem( Localization.translate("Retry"),
                Localization.translate("Error")))
        } else {
            val stations = checkNotNull(stationListController.stations)
            // With no stations, no section header is added; only the add-station row is appended
            // after stale station and loading rows are removed.
            if (stations.isEmpty()) {
                list.removeAll { it.type == ListItemType.TYPE_STATION
                        || it.type == ListItemType.TYPE_LOADING
                }
                list.add(ListItem(ListItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                    text = Localization.translate("Add your weather station")))
            } else {
                list.add(createStationsEntry())
                // update station list section
                val updatedStations = checkNotNull(stationListController.stations)
                list.removeAll { it.type == ListItemType.TYPE_STATION
                        || it.type == ListItemType.TYPE_LOADING
                }
                list.addAll(updatedStations)
                list.add(ListItem(ListItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                    text = Localization.translate("Add your weather station")))
            }
        }

        itemsEvent.value = list
    }

    private fun refreshProviders() {
        val forecastLocation = checkNotNull(locationPrefs.getForecastLocation())
        val currentLocation = checkNotNull(locationPrefs.currentLocation)

        // Order of choice: the global "current" id, replaced by the location's own id when
        // hasLocation, then null becomes "", and an attached station overrides all of it with
        // null.
        var selectedProviderId: String? = WeatherManager.getSelectedProviderId("current")
        if (hasLocation) {
            selectedProviderId = currentLocation.getProviderId("current")
        }
        selectedProviderId = selectedProviderId ?: ""

        if (currentLocation.getStationInfo() != null) {
            selectedProviderId = null
        }

        providerListController = WeatherProviderListController(forecastLocation, selectedProviderId)
        // Provider row changes from the controller are forwarded to the view through the same
        // onItemChange callback used for stations.
        providerListController.items.add { item -> onItemChange?.invoke(checkNotNull(item)) }
        val providersList = ArrayList<ListItem>()
        providersList.add(HeaderItem(Localization.translate("Weather service"), "p"))
        providersList.addAll(providerListController.getItems())

        // Replaces the whole list, so this must run before station loading appends its section.
        itemsEvent.value = providersList

        providerListController.loadWeather()
    }

    private fun setupStationList() {
        val args = createBundle()
        stationListController = StationListController(args)
        // Every station load state comes back through handleStationLoadingStatus, which rebuilds
        // the list.
        stationListController.stateListener = { status -> handleStationLoadingStatus(status) }
        stationListController.itemListener = { item -> onItemChange?.invoke(item) }
        // Reassigns the current list to itself once loading finishes.
        stationListController.onDone = { items.value = items.value }

        stationListController.loadStationsAsync()
    }

    private fun applyForecastChoice() {
        if (hasLocation) {
            // Location path: stores the forecast provider on the location, saves current settings
            // and finishes without any confirmation.
            locationPrefs.onForecastProviderSelected("foreca", true)
            saveLocationSettings()
            onFinish?.invoke()
            return
        }
        // Global path: the forecast provider is written immediately; finishing waits if
        // promptForCurrentProvider shows a confirmation.
        forecastRequested = true
        WeatherManager.setProviderId("forecast", "foreca")
        if (promptForCurrentProvider()) {
            onFinish?.invoke()
        }
    }

    private fun markForecastDismissed() {
        forecastDismissed = true
    }

    private fun skipForecastOffer() {
        if (hasLocation) {
            saveLocationSettings()
            onFinish?.invoke()
            return
        }
        if (promptForCurrentProvider()) {
            onFinish?.invoke()
        }
    }

    private fun selectStation(station: StationListItem) {
        // A station choice cancels a pending provider change, so onBackPressed no longer treats
        // the provider as changed.
        providerChanged = false
        updateSelection(station)
        val index = itemsEvent.value.indexOfFirst {
            it is StationListItem && it.itemId == station.itemId
        }
        // Routes through selectItemAt so the same onStationSelected save path runs as for a list
        // tap.
        selectItemAt(index)
    }

    private fun offerForecastSwitch() {
        val providerName = WeatherManager.getProviderName("foreca")
        val text = Localization.format("Receive Weather Forecast from \"{0}\" as well?", providerName)

        val dialogModel = DialogModel()
        dialogModel.message = text
        // Confirm applies the forecast provider, skip saves without it, and decline only stops the
        // offer from appearing again; decline does not finish.
        dialogModel.onConfirm = { applyForecastChoice() }
        dialogModel.onSkip = { skipForecastOffer() }
        dialogModel.onDecline = { markForecastDismissed() }

        onOpenDialog?.invoke(dialogModel)
    }

    private fun offerStationConfirm() {
        val stationName = getCurrentStationName()
        val locationName = locationPrefs.currentLocation?.getName() ?: ""
        val text = Localization.format(
            "Do you want to use \"{0}\" for \"{1}\"?",
            stationName,
            locationName
        )

        onShowConfirmation?.invoke(text)
    }

    private fun persistProvider(clearForecast: Boolean) {
        val selectedProviderId = getSelectedProviderId()

        // clearForecast removes the location's "current" setting, and its "forecast" setting too
        // when a forecast was applied in this session.
        if (clearForecast) {
            locationPrefs.clearProvider("current")
            if (forecastRequested) {
                locationPrefs.clearProvider("forecast")
            }
        }

        // The global default is written in both modes, and it is null when the checked provider
        // has an empty id or nothing is checked.
        WeatherManager.setDefaultProviderId("current", selectedProviderId)
    }

    private fun promptForCurrentProvider(): Boolean {
        // When the location already stores a "current" setting, the user is asked first and the
        // caller must not finish; onConfirmProvider and onDeclineProvider are the public paths
        // that persist and call onFinish.
        val storedStation = locationPrefs.getSettingValue("current")
        if (storedStation != null) {
            offerStationConfirm()
            return false
        }
        persistProvider(false)
        return true
    }

    private fun saveLocationSettings() {
        val selectedProviderId = getSelectedProviderId()
        val noStationSelected = !hasSelectedStation()
        locationPrefs.onCurrentProviderSelected(selectedProviderId, noStationSelected, true)
    }

    /**
     * Runs only in debug builds and throws if two or more rows are checked at once.
     */
    fun validateSingleSelection() {
        if (DebugFlags.isDebug) {
            val selectedCount = itemsEvent.value.count { it.isChecked }
            check(selectedCount < 2)
        }
    }

    private fun updateSelection(station: StationListItem) {
        val snapshotItems = itemsEvent.value
        // Only the first checked row is cleared, which is enough while the single-selection rule
        // holds.
        val currentlyChecked = snapshotItems.firstOrNull { it.isChecked }
        if (currentlyChecked != null) {
            currentlyChecked.isChecked = false
            onItemChange?.invoke(currentlyChecked)
        }

        val itemToCheck = snapshotItems.firstOrNull {
            it is StationListItem && it.itemId == station.itemId
        }
        if (itemToCheck != null) {
            itemToCheck.isChecked = true
            onItemChange?.invoke(itemToCheck)
        }
    }

    private fun hasPremiumChanged(): Boolean {
        return wasPremium != subscription.isLocked
    }

    // Builds a bundle with location data for StationListController
    private fun createBundle(): Bundle {
        val bundle = Bundle()
        val coords = locationPrefs.locationCoords
        bundle.putDouble(StationListController.EXTRA_LATITUDE, coords.latitude)
        bundle.putDouble(StationListController.EXTRA_LONGITUDE, coords.longitude)
        val location = locationPrefs.currentLocation
        // The location id and night flag are added only when a location is loaded; the coordinates
        // are always present.
        if (location != null) {
            bundle.putString(StationListController.EXTRA_LOCATION_ID, location.id)
            val nowMillis = TimeUtils.nowMillis()
            val isNight = locationPrefs.isNightAt(nowMillis, location)
            bundle.putBoolean(StationListController.EXTRA_IS_NIGHT, isNight)
        }
        return bundle
    }

    private fun createStationsEntry(): ListItem {
        val location = checkNotNull(locationPrefs.currentLocation)
        val stationsEntry = HeaderItem(
            location.getName() + " - " + Localization.translate("Weather stations"),
            "s")
        stationsEntry.expanded = true
        stationsEntry.subtitle = Localization.translate("Map")
        return stationsEntry
    }

    private fun isStationSettingsAllowed(): Boolean {
        // Missing bundle or missing key both default to true.
        return arguments?.getBoolean("allow_station_settings", true) ?: true
    }

    private fun getCurrentStationName(): String {
        var selectedProviderId = getSelectedProviderId()
        // Falls back to the effective global "current" provider when no provider row is checked.
        selectedProviderId = selectedProviderId ?: WeatherManager.getEffectiveProviderId("current")
        return WeatherManager.getProviderName(selectedProviderId ?: "") ?: ""
    }

    private fun getSelectedProviderId(): String? {
        val selected = itemsEvent.value.firstOrNull { it.isChecked && it.type == ListItemType.TYPE_PROVIDER }
            ?: return null
        // Rows of TYPE_PROVIDER are assumed to be IdListItem; an empty id means null, the same as
        // no selection.
        val selectedProviderId = (selected as IdListItem).itemId
        return if ("" == selectedProviderId) null else selectedProviderId
    }

    private fun shouldOfferForecast(): Boolean {
        if (forecastDismissed) {
            return false
        }

        val selectedId = getSelectedProviderId()
        // This local value shadows the field and is true only for the two ids listed, whatever the
        // field holds.
        val providerChanged = "foreca" == selectedId
            || "foreca-nowcasting" == selectedId

        // The offer is skipped when the forecast setting already equals the offered id, read from
        // the location or from WeatherManager depending on hasLocation.
        if (hasLocation) {
            return providerChanged
                && "foreca" != locationPrefs.getSettingValue("forecast")
        }

        return providerChanged
            && "foreca" != WeatherManager.getSelectedProviderId("forecast")
    }

    fun onActivityResult(requestCode: Int, data: Intent?) {
        // Request code 11 is the code onHeaderButtonClick starts the station screen with; results
        // without data, or with an id not in the loaded stations, are ignored.
        if (requestCode == 11) {
            if (data == null) return
            val stationId = data.getStringExtra("station_id")
            val station = stationListController.stations!!.firstOrNull { it.itemId == stationId }
                ?: return
            selectStation(station)
            onStationChosen?.invoke(station)
            return
        }
    }

    fun onBackPressed(): Boolean {
        Log2.debug(TAG, "onBackPressed: providerChanged=" + providerChanged + ", stationSelected=" + hasSelectedStation())
        val stationSelected = hasSelectedStation()
        // Returning false lets the caller handle back normally; true means this model has taken
        // over and will finish or show a dialog.
        if (hasLocation) {
            if (!stationSelected && !providerChanged) {
                return false
            }
            if (!stationSelected && shouldOfferForecast()) {
                offerForecastSwitch()
                return true
            }

            saveLocationSettings()
            onFinish?.invoke()
            return true
        }

        // Global mode acts only on a provider change without a station: offer the forecast switch,
        // else persist, and keep the screen when a confirmation was shown.
        if (providerChanged && !stationSelected) {
            if (shouldOfferForecast()) {
                offerForecastSwitch()
                return true
            }
            if (!promptForCurrentProvider()) {
                return true
            }
        }

        return false
    }

    /**
     * Called when the header button is clicked; requests the station screen
     * for the current location.
     */
    fun onHeaderButtonClick() {
        Log2.debug(TAG, "onHeaderButtonClick")
        val coords = locationPrefs.locationCoords
        val location = locationPrefs.currentLocation ?: return
        val intent = StationFactory.StationFactoryInstance.createArguments(
            coords.latitude,
            coords.longitude,
            location.id
        )
        // Uses request code 11 so the result is handled in onActivityResult.
        val params = IntentParams(11, intent)
        onStartActivity?.invoke(params)
    }

    fun onItemClick(position: Int) {
        Log2.debug(TAG, "onItemClick: $position")
        val item = itemsEvent.value[position]
        // Only station rows are expected here; provider rows reach selection through selectItemAt.
        check(item is StationListItem)

        // isAeris stations need subscription.isLocked to be true; otherwise the premium callback
        // runs and nothing is selected.
        if (item.isAeris && !subscription.isLocked) {
            onPremiumRequired?.invoke()
            return
        }

        val station = item.station
        // Personal stations need confirmation first; the station is selected only from the
        // dialog's confirm action.
        if (station != null && station.isPersonal()) {
            val dialogModel = DialogModel()
            dialogModel.message = buildPrivateStationMessage(station)
            dialogModel.onConfirm = { selectStation(item) }
            onOpenSecondaryDialog?.invoke(dialogModel)
            return
        }

        selectStation(item)
    }

    fun onLinkClick() {
        Log2.debug(TAG, "onLinkClick")
        onOpenLink?.invoke("https://www.pwsweather.com")
    }

    /**
     * Saves the selected provider, clearing the location's own provider settings, and finishes.
     */
    fun onConfirmProvider() {
        persistProvider(true)
        onFinish?.invoke()
    }

    /**
     * Saves the selected provider without clearing the location's settings and finishes.
     */
    fun onDeclineProvider() {
        persistProvider(false)
        onFinish?.invoke()
    }

    fun refreshStations() {
        stationListController.loadStationsAsync()
    }

    fun selectItemAt(index: Int) {
        val items = itemsEvent.value
        // The index must be a valid position in the current snapshot; rows other than provider and
        // station types are ignored.
        val item = items.get(index)

        if (item.type == ListItemType.TYPE_PROVIDER) {
            onProviderSelected(item)
        } else if (item.type == ListItemType.TYPE_STATION) {
            onStationSelected(item as StationListItem)
        }
    }

    fun deleteStation(listItem: StationListItem) {
        stationListController.requestWeather(listItem)
    }

    /**
     * Sets up the screen from the arguments; a non-null extra_location_id
     * edits the settings of that location.
     */
    fun init(arguments: Bundle?) {
        this.arguments = arguments
        wasPremium = subscription.isLocked

        // A null bundle or a missing id selects global mode, which reloads the default location.
        val locationId = arguments?.getString("extra_location_id", null)
        if (locationId == null) {
            locationPrefs.reloadLocation()
            titleEvent.value = Localization.translate("Current weather")
        } else {
            hasLocation = true
            locationPrefs.loadLocation(locationId)
            val location = checkNotNull(locationPrefs.currentLocation)
            titleEvent.value = Localization.translate("Current weather") + " - " + location.getName()
        }

        refreshProviders()
        // With station settings disabled, stationListController is never created, so
        // refreshStations and deleteStation must not be called.
        if (isStationSettingsAllowed()) {
            setupStationList()
        }
    }

    /**
     * Checks only whether premium subscription changed. If so, forces adapter refresh.
     */
    fun refreshIfPremiumChanged() {
        if (hasPremiumChanged()) {
            wasPremium = subscription.isLocked
            itemsEvent.value = itemsEvent.value
        }
    }

    override fun onCleared() {
        itemsEvent.dispose()
        titleEvent.dispose()
        onItemChange = null
        onFinish = null
        onOpenDialog = null
        onShowConfirmation = null
        onOpenLink = null
        onStartActivity = null
        onStationChosen = null
        onPremiumRequired = null
        onOpenSecondaryDialog = null
        // Safe only because init always creates providerListController; clearing before init would
        // throw.
        providerListController.items.removeAll()

        // Same condition as in init, so stationListController is touched only when it was created.
        if (isStationSettingsAllowed()) {
            stationListController.clearCallbacks()
        }
    }

    companion object {
        private const val TAG = "CurrentWeatherSettingsViewModel"

        /**
         * The name part is "displayId name" unless both are equal, in which case the name alone is
         * used. trimIndent drops the leading and trailing blank lines and the five-space indent,
         * so the result is the warning, a blank line, then the question, for example
         * "…reliable.\n\nDo you really want…\"ID1 Hill\"?".
         */
        fun buildPrivateStationMessage(stationInfo: WeatherStation): String {
            var nameOrId =
                stationInfo.getDisplayId() + " " + stationInfo.getName()
            if (stationInfo.getDisplayId() == stationInfo.getName()) {
                nameOrId = stationInfo.getName() ?: ""
            }
            return ("\n" +
                "     " +
                Localization.format("Private Weather Stations may not be reliable.") +
                "\n\n\n" +
                "     ").trimIndent() +
                Localization.format(
                    "Do you really want to receive the weather from \"{0}\"?",
                    nameOrId
                )
        }
    }
}
