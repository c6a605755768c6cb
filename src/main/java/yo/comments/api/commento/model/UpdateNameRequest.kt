/*
 * Body for commenter/update-name: toJson puts commenterToken and then name into a new
 * LinkedHashMap, so the JSON keeps that key order, and wraps it as a JsonObject.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Body of "commenter/update-name".
 */
class UpdateNameRequest {
    var commenterToken: String = ""
    var name: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commenterToken", commenterToken)
        JsonUtils.putString(map, "name", name)
        return JsonObject(map)
    }
}
