/*
 * Keeps one thunder flag whose error reads "notProvided" until it is set or parsed, and stores it
 * in json as a string.
 */
package precipitation

import app.data2.DataEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Thunderstorm flag of the sky; json {"value":"true"}.
 */
class Thunderstorm : DataEntity() {
    var value = false

    init {
        error = "notProvided"
    }

    fun isThunderstorm(): Boolean = value

    fun isOn(): Boolean = value

    fun set(on: Boolean) {
        value = on
        error = null
    }

    override fun reset() {
        super.reset()
        value = false
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        val s = JsonUtils.getString(json, "value")
        // "true", "yes" and "1" mean thunder; any other string or a missing key means none.
        value = s == "true" || s == "yes" || s == "1"
        // A missing value becomes "notProvided", but an error that the base parse set on a present
        // object is kept.
        if (s == null && (json == null || error == null)) error = "notProvided"
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        if (hasValue()) JsonUtils.putString(map, "value", if (value) "true" else "false")
    }

    fun copyFrom(p: Thunderstorm) {
        super.copyFrom(p)
        value = p.value
    }

    override fun toString(): String = "thunderstorm=$value"
}
