/*
 * Represents a comment author with a name, an id and a moderator flag. It is read from JSON with
 * defaults for missing keys and written back as a JSON string.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Commenter() {
    var isModerator: Boolean = false
    var name: String = ""
    var commenterHex: String = ""

    /**
     * Sets only the name; commenterHex stays empty and isModerator stays false.
     */
    constructor(name: String):this() {
        this.name = name
    }

    companion object {
        fun fromJson(json: JsonElement): Commenter {
            return Commenter().apply {
                name = JsonUtils.getString(json, "name")?: ""
                commenterHex = JsonUtils.getString(json, "commenterHex")?: ""
                isModerator = JsonUtils.getBoolean(json, "isModerator", false)
            }
        }
    }

    /**
     * Returns finished JSON text rather than a JsonObject, unlike the request models, which leave
     * turning the object into text to their callers.
     */
    fun toJson(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "name", name)
        JsonUtils.putString(map, "commenterHex", commenterHex)
        // The flag is written only when it differs from the given default
        JsonUtils.putBoolean(map, "isModerator", isModerator, false)
        return JsonUtils.toJsonString(JsonObject(map))
    }
}
