package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Answer of "commenter/self": the signed-in commenter, or no commenter for an unknown token.
 */
class SelfResponse : CommonResponse() {
    var commenter: Commenter? = null

    companion object {
        fun fromJson(json: JsonObject): SelfResponse {
            return SelfResponse().apply {
                readCommon(json)
                commenter = JsonUtils.getObject(json, "commenter")?.let { Commenter.fromJson(it) }
            }
        }
    }
}
