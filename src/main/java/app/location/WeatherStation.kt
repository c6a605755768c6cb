/*
 * Describes a weather station by its id, display name, type, optional position and distance.
 * Instances come only from parse or copy because the constructor is private. parse returns null
 * when the JSON is null or has no id, and reports the missing id. writeJson writes the same keys
 * back. Ids and names pass through a prefix stripper, and setId also drops a "pws:" prefix. copy
 * keeps id, name, type and position but not distance, which stays NaN.
 */
package app.location

import geo.EarthPosition
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.config2.ErrorReporter
import rs.lib.thread.ThreadSealable
import java.util.Locale

class WeatherStation private constructor(): ThreadSealable() {
    private var stationId: String? = null
    private var stationName: String? = null
    private var position: EarthPosition? = null
    /**
     * Used when the JSON has no "type". isPersonal treats only "pws" and "madis" as personal.
     */
    private var type: String = "metar"
    private var distance: Float = Float.NaN

    companion object {
        fun parse(json: JsonObject?): WeatherStation? {
            val result = WeatherStation()
            return if (result.load(json)) result else null
        }

        fun normalizeId(input: String): String {
            return normalizeStationId(input)
        }

        fun normalizeName(input: String): String {
            return normalizeStationId(input)
        }

        /**
         * Strips "PWS_" and then "MID_", ignoring case, and each check runs once. For example,
         * "pws_MID_X" becomes "X", while "MID_PWS_X" becomes "PWS_X".
         */
        fun normalizeStationId(input: String): String {
            var result = input
            if (result.uppercase(Locale.ROOT).startsWith("PWS_")) {
                result = result.substring(4)
            }
            if (result.uppercase(Locale.ROOT).startsWith("MID_")) {
                result = result.substring(4)
            }
            return result
        }
    }

    /**
     * distance is not copied, so the copy reports NaN.
     */
    fun copy(): WeatherStation {
        val result = WeatherStation()
        result.setId(stationId)
        result.setName(stationName)
        result.type = this.type
        result.setPosition(this.position?.copy())
        return result;
    }

    fun getNormalizedId(): String? {
        val id = stationId ?: return null
        return normalizeId(id)
    }

    fun getDistance(): Float {
        return distance
    }

    fun getDisplayId(): String? {
        return getNormalizedId()
    }

    fun isPersonal(): Boolean {
        assertThread()
        return type == "pws" || type == "madis"
    }

    /**
     * Returns false without touching any field when json is null or has no id. Position is set
     * only when both coordinates are numbers, so reloading an existing station without them keeps
     * its old position.
     */
    fun load(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) return false
        val id = JsonUtils.getString(json, "id")
        if (id == null) {
            ErrorReporter.let {
                it.setExtra("json", JsonUtils.toJsonString(json))
                it.reportError(IllegalArgumentException("id is null"))
            }
            return false
        }

        setId(id)
        type = JsonUtils.getString(json, "type") ?: "metar"
        var name = JsonUtils.getString(json, "name")
        if (name != null) {
            name = normalizeName(name)
        }
        setName(name)
        val latitude = JsonUtils.getFloat(json, "latitude")
        val longitude = JsonUtils.getFloat(json, "longitude")
        if (!latitude.isNaN() && !longitude.isNaN()) {
            setPosition(EarthPosition(latitude, longitude))
        }
        setDistance(JsonUtils.getFloat(json, "distance"))
        return true
    }

    fun setDistance(value: Float) {
        assertThread()
        distance = value
    }

    fun getId(): String? {
        return stationId
    }

    fun getName(): String? {
        return stationName
    }

    fun setPosition(value: EarthPosition?) {
        assertThread()
        position = value
    }

    /**
     * When "pws:" occurs anywhere in the value, the first four characters are dropped, so
     * "pws:KXYZ1" is stored as "KXYZ1". A null value clears the id.
     */
    fun setId(value: String?) {
        assertThread()
        stationId = null
        if (value != null) {
            val needStripPws = value.indexOf("pws:") != -1
            stationId = value
            if (needStripPws) {
                stationId = value.substring(4)
            }
        }
    }

    fun setName(value: String?) {
        assertThread()
        stationName = value
    }

    override fun toString(): String {
        return "id=$stationId, name=$stationName"
    }

    /**
     * Position is written only when set, while distance is always passed to putFloat, even when it
     * is NaN.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(map, "id", stationId)
        JsonUtils.putString(map, "name", stationName)
        JsonUtils.putString(map, "type", type)
        position?.let {
            JsonUtils.putString(map, "latitude", it.getLatitude().toString())
            JsonUtils.putString(map, "longitude", it.getLongitude().toString())
        }
        JsonUtils.putFloat(map, "distance", distance)
    }
}
