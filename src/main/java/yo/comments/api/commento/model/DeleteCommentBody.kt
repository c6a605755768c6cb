/*
 * Request body for deleting a comment: toJson writes token under the key commenterToken, not
 * token, then commentHex, and keeps that insertion order in the JsonObject.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Body of "comment/delete".
 */
class DeleteCommentBody {
    var token: String = ""
    var commentHex: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "commenterToken", token)
        JsonUtils.putString(map, "commentHex", commentHex)
        return JsonObject(map)
    }
}
