package app.precipitation

import app.data2.StringEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Weather description. A raw text is shown as it is; otherwise it is an English condition phrase
 * (like "Light Rain, Mist") that ConditionFormatter translates.
 */
class WeatherText : StringEntity() {
    var isRaw = false

    override fun reset() {
        super.reset()
        isRaw = false
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        isRaw = JsonUtils.getBoolean(json, "raw", false)
        if (value == null) error = "notProvided"
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        if (isRaw) JsonUtils.putBoolean(map, "raw", true, false)
    }

    /**
     * Sets a ready display text (shown as it is), or clears it with null.
     */
    fun set(text: String?) {
        value = text
        isRaw = text != null
        if (text == null) error = "notProvided"
    }

    fun copyFrom(p: WeatherText) {
        copyStringFrom(p)
        error = p.error
        isRaw = p.isRaw
    }
}
