/*
 * Holds a weather type string and its intensity. It starts with the error "notProvided" and
 * supports reset, JSON round-tripping and a full copy.
 */
package app.precipitation

import app.data2.DataEntity
import app.json2.getString
import app.json2.putString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WeatherType() : DataEntity() {
    var type: String? = null

    /**
     * Strength of the weather type: "light", "regular" or "heavy"; null when unknown.
     */
    var intensity: String? = null

    val code: String?
        get() = type

    /**
     * Thunderstorm counts as rainy. These checks compare type only, never intensity.
     */
    fun isRainy(): Boolean = type == "rain" || type == "thunderstorm"

    fun isSnowy(): Boolean = type == "snow"

    fun isHailing(): Boolean = type == "hail"

    init {
        error = "notProvided"
    }

    override fun reset() {
        super.reset()
        type = null
        intensity = null
    }

    override fun toString() : String {
        return "type=" + type
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        map.putString("type", type)
        map.putString("intensity", intensity)
    }

    override fun parseJson(obj:JsonObject?) {
        super.parseJson(obj)
        type = obj?.getString("type")
        // A null object leaves both fields null.
        intensity = obj?.getString("intensity")
    }

    fun copyFrom(p: WeatherType) {
        super<DataEntity>.copyFrom(p)
        // Both fields are overwritten, nulls included, unlike the partial merge in
        // Precipitation.copyFrom.
        type = p.type
        intensity = p.intensity
    }
}
