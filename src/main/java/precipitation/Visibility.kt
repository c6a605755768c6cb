/*
 * Holds a visible distance in meters or an unlimited flag, with the error "notProvided" until a
 * value arrives, and converts it to and from json. Both setters keep the two forms apart and clear
 * the error.
 */
package precipitation

import app.data2.DataEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Visible distance in meters, or unlimited; json {"value":"8000"} or {"unlimited":true}.
 */
class Visibility : DataEntity() {
    var distance = Float.NaN
    var isUnlimited = false

    init {
        error = "notProvided"
    }

    override fun reset() {
        super.reset()
        distance = Float.NaN
        isUnlimited = false
    }

    /**
     * Present only with no "notProvided" error and with either the unlimited flag or a real
     * distance; any other error still counts as present.
     */
    override fun hasValue(): Boolean = error != "notProvided" && (isUnlimited || !distance.isNaN())

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        if (json == null) {
            distance = Float.NaN
            isUnlimited = false
            return
        }
        isUnlimited = JsonUtils.getBoolean(json, "unlimited", false)
        distance = JsonUtils.getFloat(json, "value")
        // A present object with neither key gets "notProvided", unless the base parse already set
        // an error.
        if (!isUnlimited && distance.isNaN() && error == null) error = "notProvided"
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        // Json with both keys keeps both after parsing, and both are written back here.
        if (isUnlimited) JsonUtils.putBoolean(map, "unlimited", true, false)
        if (!distance.isNaN()) JsonUtils.putFloat(map, "value", distance)
    }

    fun setDistanceValue(meters: Float) {
        distance = meters
        isUnlimited = false
        error = null
    }

    fun setUnlimitedValue() {
        distance = Float.NaN
        isUnlimited = true
        error = null
    }

    fun copyFrom(p: Visibility) {
        super.copyFrom(p)
        distance = p.distance
        isUnlimited = p.isUnlimited
    }

    override fun toString(): String {
        if (error == "notProvided") return "notProvided"
        return if (isUnlimited) "unlimited" else "$distance m"
    }
}
