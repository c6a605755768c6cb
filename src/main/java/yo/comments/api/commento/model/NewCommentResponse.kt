/*
 * Parses the comment/new answer: after the shared fields, commentHex and html become an empty
 * string when JsonUtils returns null for them, while state is left null, so callers must check it.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Answer of "comment/new": the new comment's hex id and its rendered html.
 */
class NewCommentResponse : CommonResponse() {
    var commentHex: String = ""
    var html: String = ""
    var state: String? = null

    companion object {
        fun fromJson(json: JsonObject): NewCommentResponse {
            return NewCommentResponse().apply {
                readCommon(json)
                commentHex = JsonUtils.getString(json, "commentHex") ?: ""
                html = JsonUtils.getString(json, "html") ?: ""
                state = JsonUtils.getString(json, "state")
            }
        }
    }
}
