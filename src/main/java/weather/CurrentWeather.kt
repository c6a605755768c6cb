/*
 * Holds one snapshot of current weather as a set of value entities (temperature, sky, wind, water,
 * humidity, pressure, visibility, UV, update time), plus provider, station, error and link data.
 * Values come in through applyJson, copyFrom or direct edits of the entities, and go out through
 * toMap/writeJson and toString. Feels like, dew point and visibility are derived from the stored
 * entities. Every input path calls clearDirty, and a later invalidateAndNotify recomputes the
 * derived values and dispatches changeEvent once, so callers should finish their edits before
 * calling it.
 */
package weather

import app.json.JsonConverter
import app.data2.FloatEntity
import app.data2.IntEntity
import app.data2.LongEntity
import app.data2.NamedStringEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.config2.Log2
import app.math.HexUtil
import app.util.MathUtils
import app.precipitation.DewPoint
import app.precipitation.FeelsLike
import app.precipitation.PressureTrend
import precipitation.Sky
import precipitation.VisibilityHolder
import precipitation.Water
import app.precipitation.Wind
import app.precipitation.ZoneInfo
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

class CurrentWeather: Cloneable {
    var source: String? = null
        set(value) {
            field = value
            clearDirty()
        }

    private var error: RsError? = null
    @JvmField var providerId: String? = null
    private var stationId: String? = null
    @JvmField var link: ZoneInfo? = null
    @JvmField var hasWeather = false
    var isExpired = false
        set(value) {
            field = value
            clearDirty()
        }

    private var isLocked: Boolean = false

    @JvmField var changeEvent = EventDispatcher<Event>()
    @JvmField var temperature = FloatEntity()
    @JvmField var sky = Sky()
    @JvmField var wind = Wind()
    @JvmField var water = Water()
    @JvmField var humidity = FloatEntity()
    /**
     * Built from the temperature, humidity and wind objects declared above, which works only
     * because properties initialize in order; reassigning one of those fields later does not
     * rebuild this one.
     */
    @JvmField var feelsLike = FeelsLike(temperature, humidity, wind)

    /**
     * Derived from temperature and humidity; only this class can replace it, which clone does so
     * that the copy shares this instance.
     */
    var dewPoint = DewPoint(temperature, humidity)
        private set
    @JvmField var pressure = PressureTrend()

    @JvmField var visibility = VisibilityHolder()
    @JvmField var ultraVioletIndex = IntEntity()
    @JvmField var updateTime = LongEntity()
    /**
     * A non-null text marks a request in progress (see hasPendingRequest); reset clears it, and
     * clone gives the copy its own instance.
     */
    @JvmField var pendingRequest = ForecastState()

    /**
     * What the weather means on the ground; the moment asks for frost when it picks the season.
     */
    @JvmField val conditions = Conditions()

    inner class Conditions {
        /**
         * Snow on the ground, as the answer gives it (NaN when it gives none).
         */
        val snow get() = sky.precipitation.snow

        /**
         * Frost: snow or hail falls, or the air is at or below 0 °C and near saturation (the dew
         * point within 2 °C of the temperature).
         */
        fun hasFrost(): Boolean {
            // Falling snow or hail settles it at once; otherwise a missing, errored, NaN or
            // above-zero temperature rules frost out. Example: -1 °C with a dew point of -2.5 °C
            // gives a gap of 1.5, within 2, so frost; at 0.5 °C the result is false without
            // looking at the dew point.
            val p = sky.precipitation
            if (p.isSnow || p.isHail) return true
            if (temperature.error != null || temperature.value.isNaN() || temperature.value > 0f) return false
            // Recomputed here because the dew point may be stale if invalidate has not run since
            // the last change.
            dewPoint.update()
            return dewPoint.error == null && temperature.value - dewPoint.value <= 2f
        }
    }

    /**
     * True while the derived values are up to date; clearDirty() resets it on every change
     * and invalidateAndNotify() recomputes the values and sets it again.
     */

    private var myCurrentDirty: Boolean = true

    init {
        // Binds visibility to this instance's sky before any update runs on it.
        visibility.bindSky(sky)
    }

    /**
     * Sets the flag and recomputes feels like, visibility and dew point.
     */
    private fun invalidate() {
        myCurrentDirty = true

        // update computed entities
        feelsLike.update()

        // complete other computed values
        visibility.update()
        dewPoint.update()
    }

    fun invalidateAndNotify() {
        // Runs once per change. clearDirty leaves the flag false, so this call recomputes, sets
        // the flag and dispatches with a null payload; repeated calls return here until the next
        // clearDirty.
        if (myCurrentDirty) return
        invalidate()
        changeEvent.dispatch(null)
    }

    fun onChanged() {

    }

    fun reset() {
        // Clearing the flag first lets the next invalidateAndNotify fire. Error, providerId,
        // stationId, link, isExpired and dewPoint are left as they are, and only the value inside
        // visibility is reset.
        clearDirty()
        temperature.reset()
        feelsLike.reset()
        sky.reset()
        wind.reset()
        water.reset()
        humidity.reset()
        pressure.reset()
        visibility.visibility.reset()
        ultraVioletIndex.reset()
        source = null
        updateTime.reset()
        hasWeather = false
        pendingRequest.reset()
    }

    public override fun clone(): Any {
        // The copy shares the same entity objects as this one, so an edit to a value through
        // either is seen by both; only pendingRequest is cloned, and the copy keeps its own
        // changeEvent and conditions.
        val result = CurrentWeather()
        result.temperature = temperature
        result.feelsLike = feelsLike
        result.sky = sky
        result.wind = wind
        result.water = water
        result.humidity = humidity
        result.pressure = pressure
        result.dewPoint = dewPoint
        result.visibility = visibility
        result.ultraVioletIndex = ultraVioletIndex
        result.source = source
        result.updateTime = updateTime
        result.error = error
        result.providerId = providerId
        result.stationId = stationId
        result.link = link
        result.hasWeather = hasWeather
        result.isExpired = isExpired
        result.isLocked = isLocked
        result.myCurrentDirty = myCurrentDirty
        result.pendingRequest = pendingRequest.clone() as ForecastState
        return result
    }

    fun getStationId(): String? {
        return stationId
    }

    fun clearDirty() {
        myCurrentDirty = false
    }

    fun getError(): RsError? {
        return error
    }

    fun hasPendingRequest(): Boolean {
        return pendingRequest.text != null
    }

    fun applyJson(json: JsonObject?) {
        clearDirty()
        // A null object wipes the values through reset rather than leaving the previous ones in
        // place.
        if (json == null) {
            reset()
            return
        }
        // Each section is read from its own key; dew point is not read, and feels like goes into
        // its computed part.
        temperature.parseJson(JsonUtils.getObject(json, "temperature"))
        feelsLike.computed.parseJson(JsonUtils.getObject(json, "feelsLike"))
        sky.parseJson(JsonUtils.getObject(json, "sky"))
        wind.parseJson(JsonUtils.getObject(json, "wind"))
        water.parseJson(JsonUtils.getObject(json, "water"))
        humidity.parseJson(JsonUtils.getObject(json, "humidity"))
        pressure.parseJson(JsonUtils.getObject(json, "pressure"))
        visibility.visibility.parseJson(JsonUtils.getObject(json, "visibility"))
        ultraVioletIndex.parseJson(JsonUtils.getObject(json, "ultraVioletIndex"))
        updateTime.parseJson(JsonUtils.getObject(json, "updateTime"))
        providerId = JsonUtils.getString(JsonUtils.getObject(json, "provider"), "id")
        stationId = JsonUtils.getString(JsonUtils.getObject(json, "station"), "id")
        // Any key at all counts as weather here; the error branch below narrows this.
        hasWeather = JsonUtils.isNotEmpty(json)
        var errorIncluded = false
        val errorElement: JsonElement? = json.get("error")
        var errorJson: JsonObject? = null
        if (errorElement != null) {
            errorJson = JsonConverter.toJsonObject(errorElement)
        }
        if (errorJson != null) {
            errorIncluded = true
        }
        // Cleared first so that an answer without an error removes one left over from an earlier
        // call.
        error = null
        if (errorIncluded) {
            // An answer holding only the error key, such as {"error": {...}} with size 1, counts
            // as no weather; any other key next to it keeps hasWeather true.
            hasWeather = json.size > 1
            val errorObject = JsonUtils.getObject(json, "error")
            // An error object without an id stops the parse with NullPointerException, after the
            // values above have already been applied.
            val id: String = JsonUtils.getString(errorObject, "id") ?: throw NullPointerException("id is null")
            val message: String? = JsonUtils.getString(errorObject, "message")
            error = RsError(id, message)
        }
    }

    fun copyFrom(w: CurrentWeather) {
        clearDirty()
        temperature.copyFloatFrom(w.temperature)
        feelsLike.copyFrom(w.feelsLike)
        sky.copyFrom(w.sky)
        wind.copyFrom(w.wind)
        water.copyFrom(w.water)
        humidity.copyFloatFrom(w.humidity)
        pressure.copyFrom(w.pressure)
        // Visibility is reset, given the other instance's value and recomputed against this
        // instance's sky, which was copied a few lines above.
        visibility.reset()
        visibility.visibility.copyFrom(w.visibility.visibility)
        visibility.update()
        ultraVioletIndex.copyIntFrom(w.ultraVioletIndex)
        source = w.source
        // providerId, link, expired and pendingRequest are not copied here.
        stationId = w.stationId
        updateTime.copyLongFrom(w.updateTime)
        hasWeather = w.hasWeather
        // Stores a new RsError built from the other one rather than sharing its object.
        error = if ((w.error != null)) RsError(w.error!!) else null
    }

    fun setError(error: RsError) {
        // Stores a new RsError built from the argument rather than the argument itself.
        this.error = RsError(error)
        clearDirty()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        toMap(map)
    }

    fun toMap(map: MutableMap<String, JsonElement>) {
        // Link is written only when it is set; feels like, dew point, error and source are not
        // written.
        if (link != null) {
            map.put("link", link!!.toJson())
        }
        JsonUtils.putObject(map, "sky", sky.toJson())
        JsonUtils.putObject(map, "temperature", temperature.toJson())
        JsonUtils.putObject(map, "wind", wind.toJson())
        JsonUtils.putObject(map, "water", water.toJson())
        JsonUtils.putObject(map, "humidity", humidity.toJson())
        JsonUtils.putObject(map, "pressure", pressure.toJson())
        JsonUtils.putObject(map, "visibility", visibility.visibility.toJson())
        JsonUtils.putObject(map, "ultraVioletIndex", ultraVioletIndex.toJson())
        JsonUtils.putObject(map, "updateTime", updateTime.toJson())
        // Provider and station ids are wrapped as objects under an id key, the shape that
        // applyJson reads back.
        JsonUtils.putObject(map, "provider", NamedStringEntity(providerId, "id").toJson())
        JsonUtils.putObject(map, "station", NamedStringEntity(stationId, "id").toJson())
    }

    override fun toString(): String {
        val lines = StringBuilder()
        // Lists only the sections that hold a value, one per line, and ends with a blank line; a
        // temperature that has a value but is NaN is also logged.
        if (!hasWeather) {
            lines.append("no weather")
            lines.append("\n")
        }
        if (temperature.hasValue()) {
            if (java.lang.Float.isNaN(temperature.value)) {
                Log2.i("nan")
            }
            lines.append("temperature: " + MathUtils.round(temperature.value))
            lines.append("\n")
        }
        if (feelsLike.hasValue()) {
            lines.append("feels like: " + MathUtils.round(feelsLike.value))
            lines.append("\n")
        }
        if (sky.hasValue()) {
            lines.append("sky:\n" + HexUtil.indent("" + sky))
            lines.append("\n")
        }
        if (wind.hasValue()) {
            lines.append("wind:\n" + HexUtil.indent("" + wind))
            lines.append("\n")
        }
        if (water.hasValue()) {
            lines.append("water: " + water)
            lines.append("\n")
        }
        if (humidity.hasValue()) {
            lines.append("humidity: " + humidity)
            lines.append("\n")
        }
        if (pressure.hasValue()) {
            lines.append("pressure: " + pressure)
            lines.append("\n")
        }
        if (dewPoint.hasValue()) {
            lines.append("dew point: " + dewPoint)
            lines.append("\n")
        }
        if (visibility.visibility.hasValue()) {
            lines.append("visibility: " + visibility.visibility)
            lines.append("\n")
        }
        if (ultraVioletIndex.hasValue()) {
            lines.append("uv:" + ultraVioletIndex)
            lines.append("\n")
        }
        if (error != null) {
            lines.append("error: " + error)
            lines.append("\n")
        }
        if (source != null) {
            lines.append("source: " + source)
            lines.append("\n")
        }
        if (updateTime.hasValue()) {
            lines.append("update time:" + updateTime)
            lines.append("\n")
        }
        lines.append("\n")
        return lines.toString()
    }

}
