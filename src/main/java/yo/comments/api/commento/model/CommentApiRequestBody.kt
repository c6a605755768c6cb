/*
 * Carries the commenter token, a fixed domain and the page path shared by comment API requests,
 * and writes them into a JSON object that subclasses can extend by overriding toJson.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class CommentApiRequestBody {
    var token: String = ""
    val domain: String = "comments.example"
    var path: String = ""


    open fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commenterToken", token)
        JsonUtils.putString(map, "domain", domain)
        JsonUtils.putString(map, "path", path)
        return JsonObject(map)
    }
}
