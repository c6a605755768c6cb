/*
 * Base for JSON-backed values with an error string and a source, where the error doubles as state:
 * "notProvided" means no data, null means a plain value, and any other string is a reported error.
 * Subclasses extend reset, fillJson, parseJson and hasValue by calling these base versions, and
 * toJson collects whatever fillJson writes.
 */
package app.data2

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class DataEntity {
    var source: String? = null
    var error: String? = null

    open fun reset() {
        this.error = "notProvided"
        this.source = null
    }

    open fun fillJson(map: MutableMap<String, JsonElement>) {
        // Error and source are written only for a real error; without one, a bare base entity
        // leaves the map empty and toJson returns null.
        if (error != null && error != "notProvided") {
            JsonUtils.putString(map, "error", this.error)
            JsonUtils.putString(map, "source", this.source)
        }
    }

    open fun hasValue(): Boolean {
        return this.error != "notProvided"
    }

    open fun parseJson(json: JsonObject?) {
        if (json == null) {
            this.error = "notProvided"
            this.source = null
            return
        }
        this.error = JsonUtils.getString(json, "error") ?: null
        this.source = JsonUtils.getString(json, "source")
    }

    fun copyFrom(p: DataEntity) {
        this.error = p.error
        this.source = p.source
    }

    fun toJson(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        this.fillJson(map)
        if (map.isEmpty()) {
            return null
        }
        return JsonObject(map)
    }

    override fun toString(): String {
        return "YoDataEntity"
    }
}
