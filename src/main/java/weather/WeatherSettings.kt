/*
 * Keeps weather that the user set by hand: a CurrentWeather, the chosen weatherId, the observation
 * time, the expiration age and a changed flag with a change event. setWeatherId rewrites the sky
 * for six preset ids, and isExpired compares the current time with observedTime plus the
 * expiration age. toJson and readJson round-trip the weather, gmtObserved, weatherId and
 * expirationAgeMs fields. Most methods first call runPending on the ThreadController captured at
 * construction. Only reset calls notifyChanged, so callers of setWeatherId, readJson or copyFrom
 * must call it themselves to set the flag and fire changeEvent.
 */
package weather
import weather2.Weather

import app.config2.Dispatcher
import app.datetime.TimeUtils
import app.i18n.Localization
import app.json.JsonConverter
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.thread.ThreadController

class WeatherSettings {
    val changeEvent: EventDispatcher<WeatherSettings> = EventDispatcher()
    @JvmField
    val data: CurrentWeather = CurrentWeather()
    /**
     * Weather id set by [setWeatherId].
     */
    @JvmField
    var weatherId: String? = null
    @JvmField
    var observedTime: Long = 0L
    /**
     * Age after which weather is considered as expired, in ms.
     */
    private var expirationAgeMs: Long = 900000L

    /**
     * Set by [notifyChanged].
     */
    private var changed = false
    /**
     * Captured once at construction: the current controller, or the default one when there is
     * none.
     */
    private val executor: ThreadController = Dispatcher.currentController() ?: Dispatcher.defaultController()

    init {
        data.reset()
    }

    private fun fillJson(map: MutableMap<String, JsonElement>) {
        // Insertion order gives the key order weather, gmtObserved, weatherId, expirationAgeMs.
        val weatherMap = LinkedHashMap<String, JsonElement>()
        data.writeJson(weatherMap)
        map.put("weather", JsonObject(weatherMap))
        JsonUtils.putString(map, "gmtObserved", TimeUtils.toIsoString(observedTime))
        JsonUtils.putString(map, "weatherId", weatherId)
        JsonUtils.putLong(map, "expirationAgeMs", expirationAgeMs)
    }

    /**
     * isDirty/setDirty and isChanged/setChanged read and write the same flag.
     */
    fun isDirty(): Boolean = changed

    fun setDirty(value: Boolean) {
        changed = value
    }

    /**
     * The weather set by hand, as stored in user_weather.json.
     */
    fun userWeatherJson(): JsonObject = toJson()

    fun notifyChanged() {
        changed = true
        changeEvent.dispatch(this)
    }

    fun reset() {
        executor.runPending()
        observedTime = 0L
        setExpirationAgeMs(900000L)
        data.reset()
        // Sets changed and dispatches changeEvent after the values are cleared, so listeners see
        // the reset state.
        notifyChanged()
    }

    fun isExpired(): Boolean {
        executor.runPending()
        // An unset observedTime counts as expired; otherwise, with the default 900000 ms, weather
        // observed at T expires once the current time passes T + 900000.
        if (TimeUtils.isUnset(observedTime)) return true
        return TimeUtils.currentTime() > observedTime + expirationAgeMs
    }

    fun isChanged(): Boolean {
        return changed
    }

   fun readJson(json: JsonObject) {
        val weatherJsonObject = json["weather"]?.let { JsonConverter.toJsonObject(it) }
        // When "weather" is missing, null is passed to applyJson.
        data.applyJson(weatherJsonObject)
        observedTime = TimeUtils.parseTime(JsonUtils.getString(json, "gmtObserved"))
        // Falls back to the 900000 ms default when the key is missing.
        setExpirationAgeMs(JsonUtils.getLong(json, "expirationAgeMs", 900000L))
        weatherId = JsonUtils.getString(json, "weatherId")
    }

    fun setWeatherId(id: String) {
        weatherId = id
        executor.runPending()
        val sky = data.sky
        // The sky is reset first, so an id outside the six handled below leaves a reset sky whose
        // label is only what getDisplayId returns (null when the id has no label).
        sky.reset()
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                sky.thunder.set(false)
                val precip = sky.precipitation
                precip.reset()
                precip.mode = "no"
                precip.typeOverride = null
            }
        }
        when (id) {
            "clear" -> sky.cover.set("clear")
            "partlyCloudy" -> sky.cover.set("partlyCloudy")
            "overcast" -> sky.cover.set("overcast")
        }
        // Precipitating ids always get overcast cover; thunder is set on only for "thunderstorm".
        when (id) {
            "thunderstorm", "rain", "snow" -> sky.cover.set("overcast")
        }
        when (id) {
            "thunderstorm" -> {
                val p = sky.precipitation
                p.reset()
                p.mode = "rain"
                p.typeOverride = null
                sky.thunder.set(true)
            }
            "rain" -> {
                val p = sky.precipitation
                p.reset()
                p.mode = "rain"
                p.typeOverride = null
            }
            "snow" -> {
                val p = sky.precipitation
                p.reset()
                p.mode = "snow"
                p.typeOverride = null
            }
        }
        sky.label.set(getDisplayId(id))
        // Setting observedTime to now makes isExpired false until the expiration age passes.
        observedTime = TimeUtils.currentTime()
    }

    fun copyFrom(userWeather: WeatherSettings) {
        executor.runPending()
        observedTime = userWeather.observedTime
        setExpirationAgeMs(userWeather.expirationAgeMs)
        // weatherId is not copied.
        data.copyFrom(userWeather.data)
    }

    fun setExpirationAgeMs(e: Long) {
        if (expirationAgeMs == e) return
        expirationAgeMs = e
    }

    fun setChanged(value: Boolean) {
        changed = value
    }

    fun toJson(): JsonObject {
        val map: MutableMap<String, JsonElement> = LinkedHashMap()
        fillJson(map)
        return JsonObject(map)
    }

    companion object {
        fun getDisplayId(id: String): String? {
            val labelName = WeatherLabels.getLabels()[id]
            // Returns null when the id has no entry in WeatherLabels.
            return labelName?.let { Localization.translate(it) }
        }

        fun matchesWeather(id: String, weather: CurrentWeather): Boolean {
            val c = weather.sky
            // Each id checks a single sky property, so one weather can match several ids: after
            // setWeatherId("thunderstorm") it matches both "thunderstorm" and "rain", because that
            // preset sets precipitation mode to rain as well.
            return when (id) {
                "clear" -> c.cover.get() == "clear"
                "rain" -> c.precipitation.mode == "rain"
                "partlyCloudy" -> c.cover.get() == "partlyCloudy"
                "thunderstorm" -> c.thunder.isOn()
                "snow" -> c.precipitation.mode == "snow"
                "overcast" -> c.cover.get() == "overcast"
                else -> false
            }
        }
    }
}
