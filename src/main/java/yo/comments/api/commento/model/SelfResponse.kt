package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Answer of "commenter/self": the signed-in commenter, or no commenter for an unknown token.
 */
class SelfResponse(val commenter: Commenter?) : CommonResponse() {

    companion object {
        fun fromJson(json: JsonObject): SelfResponse {
            val commenter = JsonUtils.getObject(json, "commenter")?.let { Commenter.fromJson(it) }
            return SelfResponse(commenter).apply { readCommon(json) }
        }
    }
}
