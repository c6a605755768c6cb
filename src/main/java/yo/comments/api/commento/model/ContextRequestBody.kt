/*
 * Holds the comment hex for comment/context; toJson writes it under the key commentHex into a new
 * JsonObject.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Body of "comment/context".
 */
class ContextRequestBody {
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commentHex", commentHex)
        return JsonObject(map)
    }
}
