package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Answer of "commenter/token/new": a fresh (not yet signed in) commenter token.
 */
class NewTokenResponse : CommonResponse() {
    var commenterToken: String? = null

    companion object {
        fun fromJson(json: JsonObject): NewTokenResponse {
            return NewTokenResponse().apply {
                readCommon(json)
                commenterToken = JsonUtils.getString(json, "commenterToken")
            }
        }
    }
}
