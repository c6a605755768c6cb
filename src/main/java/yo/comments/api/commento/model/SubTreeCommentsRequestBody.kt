/*
 * Builds the comment/subtreelist body: the base body's keys are copied into a LinkedHashMap, then
 * parentHex, which defaults to Comment.ROOT_PARENT_HEX, is put on top.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Body of "comment/subtreelist": the replies under one comment.
 */
class SubTreeCommentsRequestBody : CommentApiRequestBody() {
    var parentHex: String = Comment.ROOT_PARENT_HEX

    override fun toJson(): JsonObject {
        val map = LinkedHashMap(super.toJson())
        JsonUtils.putString(map, "parentHex", parentHex)
        return JsonObject(map)
    }
}
