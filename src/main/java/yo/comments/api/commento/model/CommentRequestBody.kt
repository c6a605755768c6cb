/*
 * Holds a new comment's markdown text, parent id, token, fixed domain, path and optional language,
 * and writes them as a JSON object keyed markdown, parentHex, commenterToken, domain, path and
 * lang.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentRequestBody {
    var lang: String? = null

    var comment: String = ""

    /**
     * Defaults to the root marker, so the body describes a top-level comment unless a parent is
     * set.
     */
    var parentHex: String = Comment.ROOT_PARENT_HEX

    var token: String = ""

    val domain: String = "comments.example"

    var path: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "markdown", comment)
        JsonUtils.putString(map, "parentHex", parentHex)
        JsonUtils.putString(map, "commenterToken", token)
        JsonUtils.putString(map, "domain", domain)
        JsonUtils.putString(map, "path", path)
        JsonUtils.putString(map, "lang", lang)
        return JsonObject(map)
    }
}
