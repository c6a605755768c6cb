package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Answer of "comment/context": the hex of the comment's top (root level) ancestor, "root" when
 * the comment itself is at root level.
 */
class ContextResponse : CommonResponse() {
    var rootParentHex: String = Comment.ROOT_PARENT_HEX

    companion object {
        fun fromJson(json: JsonObject): ContextResponse {
            return ContextResponse().apply {
                readCommon(json)
                rootParentHex = JsonUtils.getString(json, "rootParentHex") ?: Comment.ROOT_PARENT_HEX
            }
        }
    }
}
