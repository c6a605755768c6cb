/*
 * Moves the app's options between the stored Options JSON and the objects that use them: the unit
 * formatter, the locations list, the weather manager and the trial state. load() reads each
 * section from the read side of Options. initialize() registers saveOptions() to run before each
 * options save, and registers a weather listener for weather updates. After that, every save
 * replaces the "unitSystem" and "widgets" nodes on the write side, and every weather update
 * replaces "weather". Options stores org.json objects, while the domain code uses kotlinx
 * JsonElement, so data crosses between the two as JSON strings.
 */
package app.host

import app.config.AppRegistry
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.core.HostController
import app.device2.Assertions
import app.json.JsonConverter
import app.json2.JsonUtils
import app.config2.Log2
import app.math.AppUtil
import data.UnitFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONException
import org.json.JSONObject
import rs.lib.json.JsonUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import weather.WeatherManager
import yo.lib.model.repository.Options

class OptionsSync(private val model: LocationHostModel) {

    /**
     * Checks the read side but removes the node from the write side, and invalidates only when a
     * "locations" node was present.
     */
    fun clearLocations() {
        if (JsonUtil.getObject(Options.read.json, "locations") != null) {
            Log2.log("Options", "handleLocationInfosUpdate: dropping locations node")
            JsonUtil.remove2(Options.write.json, "locations")
            Options.write.invalidate()
        }
    }

    /**
     * The resource holder loads first, and then each section in order. A JSONException stops the
     * remaining sections and is rethrown unchecked.
     */
    fun load() {
        try {
            HostController.getInstance().getResourceHolder().load()
            loadUnitSystem()
            loadWidgets()
            loadWeather()
            loadLicense()
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    private fun loadLicense() {
        // The node is printed to a string and reparsed as a kotlinx object. When parseObjectSafe
        // gives null, the trial state is left as it was.
        val json = JsonUtil.toPrettyString(JsonUtil.getValue(Options.read.json, "license") as JSONObject?)
        val obj = JsonUtils.parseObjectSafe(json) ?: return
        AppRegistry.trialState.loadFromJson(obj)
    }

    private fun loadUnitSystem() {
        val read = Options.read
        // For a moment systemId holds the raw JSON text of the stored node. It is then replaced by
        // that node's "selected" field.
        var systemId = JsonUtil.toStringOrNull(JsonUtil.getObject(read.json, "unitSystem"))
        var unitObj: JsonElement? = null
        if (systemId != null) {
            val jsonElement = JsonUtils.parse(systemId)
            unitObj = jsonElement
            systemId = JsonUtils.getString(jsonElement, "selected")
        }

        // Reached when there is no stored node or the node has no "selected" field.
        if (systemId == null) {
            systemId = UnitFormatter.getDefaultId()
        }

        var system = UnitFormatter.findSystem(systemId)
        // An unknown id is logged and replaced by "us". checkNotNull throws if that id cannot be
        // found either.
        if (system == null) {
            Log2.error("Unexpected unit system, id=$systemId")
            systemId = "us"
            system = checkNotNull(UnitFormatter.findSystem(systemId))
        }

        // Custom unit settings are applied only when the stored JSON exists and names "custom".
        if (systemId == "custom" && unitObj != null) {
            val customUnitSystem = JsonUtils.getObject(unitObj, "customUnitSystem")
            if (customUnitSystem == null) {
                Log2.error("customUnitSystem node missing")
            } else {
                system.readJson(customUnitSystem)
                system.update()
            }
        }

        // The selection is posted, so it takes effect after load() returns. The custom fields
        // above are set synchronously before that.
        Dispatcher.getMainThread().post {
            UnitFormatter.selectSystem(systemId)
        }

    }

    private fun loadWidgets() {
        val read = Options.read
        // Null when the "widgets" node is absent. readJson is still called in that case.
        val widgetsJson = JsonUtil.getValue(read.json, "widgets") as JSONObject?
        model.locationsList.readJson(widgetsJson)
    }

    private fun loadWeather() {
        // Returns early, changing no weather settings, when the pretty string is null.
        val obj = JsonUtil.toPrettyString(JsonUtil.getValue(Options.read.json, "weather") as JSONObject?) ?: return
        WeatherManager.loadSettings(JsonConverter.toJsonObject(JsonUtils.parse(obj)))
    }

    fun initialize() {
        AppUtil.flushQueue()
        val read = Options.read
        read.enableModifications()
        read.enableMainThreadProtection()
        WeatherManager.updateSignal.add(weatherListener)
        Options.read.onBeforeSave.add(saveListener)
    }

    /**
     * Unit system is saved first. A JSONException is only logged, so a failure in saveUnitSystem
     * also skips saveWidgets.
     */
    fun saveOptions() {
        try {
            saveUnitSystem()
            saveWidgets()
        } catch (e: JSONException) {
            Log2.error(app.config2.Log2.formatThrowable(e))
        }
    }

    private fun saveUnitSystem() {
        // Built as a kotlinx map and then converted to an org.json object through a JSON string.
        val map = LinkedHashMap<String, JsonElement>()
        val unitSystem = UnitFormatter.getSelectedSystem()
        val selected = unitSystem.getId()
        JsonUtils.putString(map, "selected", selected)
        if (Assertions.isEqual(selected, "custom")) {
            val customMap = LinkedHashMap<String, JsonElement>()
            // customMap is placed under "customUnitSystem" first, and writeJson fills it
            // afterwards.
            map["customUnitSystem"] = JsonObject(customMap)
            unitSystem.writeJson(customMap)
        }
        val unitObj = JsonUtil.parseObject(JsonUtils.toJsonString(JsonObject(map)))
        val json = Options.write.json
        // Removing and then putting replaces the whole previous node, so fields left over from an
        // older save are dropped.
        JsonUtil.remove2(json, "unitSystem")
        JsonUtil.putObject(json, "unitSystem", unitObj)
    }

    private fun saveWidgets() {
        val write = Options.write
        val json = write.json
        // A null write JSON is reported as an exception and the widgets are not saved.
        if (json == null) {
            ErrorReporter.logEntry.reportException(IllegalStateException("options.getJson() is null, skipped"))
            return
        }
        val locations = model.locationsList
        JsonUtil.remove2(json, "widgets")
        // The fresh object is attached to the options before the locations list writes into it.
        val widgetsJson = JSONObject()
        json.put("widgets", widgetsJson)
        locations.writeJson(widgetsJson)
    }

    private val saveListener = EventListener<Event> { saveOptions() }

    private val weatherListener: EventListener<Event>  = WeatherSaveListener()

    /**
     * Runs on every WeatherManager update signal. It rebuilds the provider settings from scratch,
     * overwrites "weather" and invalidates the write side.
     */
    class WeatherSaveListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            val map = LinkedHashMap<String, JsonElement>()
            WeatherManager.fillProviderSettings(map)
            val weatherJson = JsonUtil.parseObject(
                JsonUtils.toJsonString(JsonObject(map))
            )
            JsonUtil.putObject(Options.write.json, "weather", weatherJson)
            Options.write.invalidate()
        }
    }
}
