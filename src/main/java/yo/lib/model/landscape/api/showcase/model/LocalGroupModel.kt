/*
 * Holds per-group local flags and a timestamp, and converts them to and from a JSON object using
 * the keys isNew, isNotified and timestamp.
 */
package yo.lib.model.landscape.api.showcase.model

import app.json.JsonConverter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json2.JsonUtils

class LocalGroupModel {
    var timestamp: Long = 0
    @JvmField
    var isNew: Boolean = false
    @JvmField
    var isNotified: Boolean = true

    fun toJson(): JsonElement {
        // LinkedHashMap keeps the written keys in insertion order in the resulting object.
        val map = LinkedHashMap<String, JsonElement>()
        map["isNew"] = JsonConverter.fromBoolean(isNew)
        map["isNotified"] = JsonConverter.fromBoolean(isNotified)
        map["timestamp"] = JsonConverter.fromNumber(timestamp)
        return JsonObject(map)
    }

    companion object {
        /**
         * Missing keys fall back to the same values as the field initialisers (false, true, 0), so
         * an empty object gives a model equal to a fresh LocalGroupModel.
         */
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonUtils.getBoolean(json, "isNew", false)
            val isNotified = JsonUtils.getBoolean(json, "isNotified", true)
            val timestamp = JsonUtils.getLong(json, "timestamp", 0L)
            return LocalGroupModel().apply {
                this.isNew = isNew
                this.isNotified = isNotified
                this.timestamp = timestamp
            }
        }
    }
}
