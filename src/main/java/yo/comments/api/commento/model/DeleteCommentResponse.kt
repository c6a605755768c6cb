/*
 * Carries only the shared success and message; fromJson reads them through readCommon and adds no
 * fields.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.json.JsonObject

/**
 * Answer of "comment/delete".
 */
class DeleteCommentResponse : CommonResponse() {
    companion object {
        fun fromJson(json: JsonObject): DeleteCommentResponse {
            return DeleteCommentResponse().apply { readCommon(json) }
        }
    }
}
