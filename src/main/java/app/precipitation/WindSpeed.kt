package app.precipitation

import app.data2.FloatEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Wind speed in m/s. A calm wind carries "calm" in its json and counts as speed 0.
 */
class WindSpeed : FloatEntity() {
    @JvmField
    var calm = false

    val isCalm: Boolean
        get() = calm

    fun isProvided(): Boolean = hasValue()

    override fun reset() {
        super.reset()
        calm = false
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        calm = JsonUtils.getBoolean(json, "calm", false)
        // A calm reading without a number is still a known speed of 0.
        if (calm && value.isNaN()) {
            value = 0f
        }
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        if (calm) JsonUtils.putBoolean(map, "calm", true, false)
    }

    fun copyFrom(p: WindSpeed) {
        copyFloatFrom(p)
        calm = p.calm
    }

    override fun toString(): String {
        return if (calm) "calm" else super.toString()
    }
}
