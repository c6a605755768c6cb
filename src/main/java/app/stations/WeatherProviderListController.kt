/*
 * Lists the current-weather providers for one location, as a Default "" entry followed by
 * WeatherManager.CURRENT_PROVIDERS. It tracks which entry is checked and loads each provider's
 * current weather in parallel to show a temperature and icon on each row. rebuildItems creates
 * ProviderInfo and ProviderItem lists, restores weather already held in itemWeather, and applies
 * the selection. loadWeather starts one CompositeTask holding a WeatherLoadTask per provider. Each
 * finished subtask passes through handleProviderTask to updateItemWithWeather, which stores the
 * weather and dispatches the changed item on items. A new load may start only after the composite
 * task finishes.
 */
package app.stations

import astro.SunCalculator
import app.core.Host
import i18n.Localizer
import java.util.ArrayList
import java.util.HashMap
import app.location.LocationInfo
import location.LocationInfoCache
import app.location.LocationManager
import platform.Flags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.ListenerFactory
import rs.lib.mp.event.Signal
import rs.lib.task2.CompositeTask
import rs.lib.task2.TaskEvent
import common.Clock
import weather.WeatherLoadTask
import weather.WeatherManager
import weather.WeatherRequest
import weather.WeatherUtil
import app.weather.CurrentWeatherRecord
import app.weather.WeatherRecord
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker

class WeatherProviderListController private constructor(private var locationInfo: LocationInfo) {
    /**
     * The secondary body runs after every property initializer, including those declared further
     * down, so rebuildItems sees initialized lists. defaultProviderId is set only after that first
     * rebuild.
     */
    constructor(locationInfo: LocationInfo, selectedProvider: String?) : this(locationInfo) {
        rebuildItems(selectedProvider)
        val weatherManager = getLocationStore()
        val info = weatherManager.resolveId(locationInfo.id)
        defaultProviderId = weatherManager.getProviderId(info, "current")
        Logger.info("CurrentWeatherProviderListController", "init: default=$defaultProviderId, selected=$selectedProvider")
    }
    /**
     * Non-null while a load is running; onProvidersWeatherTaskFinish sets it back to null.
     */
    private var loadTask : CompositeTask? = null
    /**
     * The sun-below-horizon result from isAvailableAt, passed to the icon picker as its day/time
     * flag.
     */
    private var isEnabled = false
    private var providerItems: List<ProviderItem> = listOf()
    var selectedProviderId: String? = null
        private set
    @JvmField
    var items = Signal<ProviderItem>()
    private val iconPicker = WeatherIconPicker()
    /**
     * Keyed by provider id. It outlives rebuildItems so that weather already loaded reappears on
     * the new rows.
     */
    private var itemWeather: MutableMap<String, WeatherData> = mutableMapOf()
    /**
     * Created on first use and reused, with its time reset on each call.
     */
    private val loadWeatherLazy: Lazy<SunCalculator> = lazy { SunCalculator() }
    private var providerInfos: List<ProviderInfo> = listOf()
    private val onWeatherTaskFinish = ListenerFactory.create { e: Event ->
        val event = e as TaskEvent? ?: error("Required value was null.")
        handleProviderTask(event)
    }

    private fun checkSingleSelection() {
        if (Flags.debug) {
            val checkedCount = providerItems.count { it.checked }
            check(checkedCount < 2)
        }
    }

    private fun handleProviderTask(e: TaskEvent) {
        val subTask: WeatherLoadTask = e.task as WeatherLoadTask
        // The listener is removed so that each subtask reports only once.
        subTask.onFinishSignal.remove(onWeatherTaskFinish)
        val request = subTask.request
        val weatherProvider = WeatherManager.repository
        var record: WeatherRecord? = null
        // A failed task passes a null record, which gives the row a null temperature and the
        // UNSUPPORTED icon.
        if (subTask.isSuccess) {
            record = weatherProvider.getOrCreateRecord(request, false)
        }
        updateItemWithWeather(request.cacheKey, record)
    }

    private fun getLocationStore(): LocationManager {
        return Host.instance.locationManager
    }

    private fun selectProvider(id: String?) {
        selectedProviderId = id
        val providerItem = providerItems.find { it.providerId == selectedProviderId }
        // When the target row is already checked nothing changes. Otherwise any checked row is
        // unchecked and dispatched, then the new row is checked and dispatched.
        if (providerItem == null || !providerItem.checked) {
            // unselect old if any
            providerItems.firstOrNull { it.checked }?.let {
                it.checked = false
                items.dispatch(it)
            }

            // select new if any
            if (id == null) {
                checkSingleSelection()
                return
            }
            providerItems.firstOrNull { it.providerId == selectedProviderId }?.let {
                it.checked = true
                items.dispatch(it)
            }
            checkSingleSelection()
            return
        }
        checkSingleSelection()
    }

    private fun updateItemWithWeather(providerId: String?, e: WeatherRecord?) {
        val actualProviderId = providerId ?: ""
        // The providerId is the request's cacheKey. An id not in the list falls back to index 0,
        // the Default entry.
        var index = providerIds.indexOf(actualProviderId)
        if (index == -1) {
            index = 0
        }
        // providerInfos and providerIds come from the same buildProviderIds order, so the indexes
        // line up.
        val item = providerInfos[index]
        val w = WeatherData()
        w.temperature = null
        w.icon = WeatherIcon.UNSUPPORTED
        if (e != null && e.hasWeatherData) {
            val aw = e as CurrentWeatherRecord
            val uitl = WeatherUtil
            val moment = aw.currentWeather
            val absTemp = uitl.formatTemperature(moment, false, false)
            w.temperature = absTemp
            w.icon = iconPicker.pickForDayTime(moment, isEnabled)
            // For the Default row, the summary shows the name of the provider the location has
            // stored for "current", if any.
            if ("" == actualProviderId) {
                val info = LocationInfoCache.getOrNull(aw.locationId)
                if (info != null) {
                    val sInfo = info
                    if (sInfo.getProviderId("current") != null) {
                        item.summary = WeatherManager.resolveProviderName("current", sInfo.getProviderId("current"))
                    }
                }
            }
        }
        itemWeather[item.id] = w

        // the default provider's weather is also kept under the empty id
        if (defaultProviderId.equals(providerId)) {
            itemWeather[""] = w
        }

        Logger.debug("CurrentWeatherProviderListController", "updateItemWithWeather: $actualProviderId, w=$w")

        // update the visible object
        providerItems.find { it.providerId == actualProviderId }?.let {
            it.updateWeather(w)
            items.dispatch(it)
        }
    }

    fun dispose() {
        items.removeAll()
    }

    fun rebuildItems(selectedProvider: String?) {
        // Recomputed at the current time on every rebuild, so icons chosen afterwards follow the
        // new value.
        isEnabled = isAvailableAt(Clock.now(), locationInfo)
        providerIds = buildProviderIds()
        providerInfos = buildProviderItems()
        // The map is copied just before the loop, so previously loaded weather is restored below.
        itemWeather = HashMap(itemWeather)
        val list = ArrayList<ProviderItem>()
        for (info in providerInfos) {
            val item = ProviderItem(info.id, info.title, info.summary)
            list.add(item)
            if (itemWeather.containsKey(info.id)) {
                item.updateWeather(itemWeather[info.id])
            }
        }
        providerItems = list
        // The selection is applied after the new list replaces the old one, so it checks a row in
        // the new list.
        selectProvider(selectedProvider)
        Logger.info("CurrentWeatherProviderListController", "init: items count=${list.size}")
    }

    // true when the sun is below the horizon at the location
    fun isAvailableAt(millis: Long, locationInfo: LocationInfo): Boolean {
        loadWeatherLazy.value.setTime(millis)
        return (loadWeatherLazy.value.computeSunPosition(locationInfo.getGeoInfo())).elevation < 0
    }

    fun loadWeather() {
        Logger.info("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws if a previous load has not finished yet.
        check(loadTask == null)
        val task = CompositeTask()
        loadTask = task
        for (provider in providerIds) {
            val info = getLocationStore().resolveId(locationInfo.id) ?: error("Required value was null.")
            // The "" entry requests the location's default provider through a null id.
            val pId = if ("" == provider) null else provider
            val request = WeatherRequest(info, "current", pId)
            var record : WeatherRecord? = WeatherManager.repository.getOrCreateRecord(request, false)
            // Cached data is shown at once, before the background request finishes.
            if (record?.hasWeatherData == true) {
                updateItemWithWeather(request.cacheKey, record)
            }

            request.background = true
            request.group = "currentProviders"
            val subTask = WeatherLoadTask(request)
            subTask.onFinishSignal.add(onWeatherTaskFinish)
            Logger.debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=${selectedProviderId}")
            // Subtasks run in parallel, and each one updates its row as it finishes.
            task.add(subTask, true, "parallel")
        }
        task.onFinishSignal.add(onProvidersWeatherTaskFinish)
        task.start()
    }

    private val onProvidersWeatherTaskFinish = ListenerFactory.create { e: Event ->
        Logger.info("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        // Clears the finished task so that loadWeather can be called again.
        loadTask?.let {
            it.onFinishSignal.removeAll()
            loadTask = null
        }
    }

    private var providerIds = listOf<String>()
    private var defaultProviderId: String? = null

    companion object {
        fun buildProviderIds(): List<String> {
            val providersIdArray = WeatherManager.CURRENT_PROVIDERS
            val providerIds = mutableListOf<String>()

            // add default provider
            providerIds.add("")
            // For example, two current providers give ["", p1, p2].
            providerIds.addAll(providersIdArray.asList())
            return providerIds
        }

        fun buildProviderItems(): List<ProviderInfo> {
            val providerIds = buildProviderIds()
            val providerItems = ArrayList<ProviderInfo>(providerIds.size)
            for ((index, provider) in providerIds.withIndex()) {
                var id = WeatherManager.getProviderName(provider)
                if (id == null) id = ""
                val item = ProviderInfo()
                if (provider == "foreca-nowcasting") item.summary = "By Foreca"
                item.id = provider
                item.title = id
                // Index 0 is the "" entry, titled with the translated "Default".
                if (index == 0) item.title = Localizer.translate("Default")
                providerItems.add(item)
            }
            return providerItems
        }

        @JvmStatic
        fun getProviderItems(): List<ProviderInfo> {
            return buildProviderItems()
        }
    }

    fun getItems(): List<ProviderItem> {
        return providerItems
    }
}
