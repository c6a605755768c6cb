/*
 * Carries the provider link's url and text: parseJson reads both from the "url" and "text" keys of
 * a JSON object, and toJson writes them back under the same keys.
 */
package app.precipitation

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Link to the weather provider's page for the location: {"url":"...", "text":"..."}.
 */
class ZoneInfo {
    var url: String? = null
    var text: String? = null

    fun parseJson(json: JsonObject?) {
        url = JsonUtils.getString(json, "url")
        text = JsonUtils.getString(json, "text")
    }

    fun toJson(): JsonObject {
        // An insertion-ordered map keeps url ahead of text in the output.
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "url", url)
        JsonUtils.putString(map, "text", text)
        return JsonObject(map)
    }

    override fun toString(): String = "url=$url, text=$text"
}
