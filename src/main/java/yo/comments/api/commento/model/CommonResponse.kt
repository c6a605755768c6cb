/*
 * Base of the comment API answers: readCommon fills success and message from a parsed JsonObject,
 * and each subclass calls it in its own fromJson before reading its extra fields.
 */
package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * The answer every comments call carries: {"success": bool, "message": "..."}.
 */
open class CommonResponse {
    var success: Boolean = false
    var message: String? = null

    protected fun readCommon(json: JsonObject) {
        success = JsonUtils.getBoolean(json, "success", false)
        message = JsonUtils.getString(json, "message")
    }

    companion object {
        fun fromJson(json: JsonObject): CommonResponse {
            return CommonResponse().apply { readCommon(json) }
        }
    }
}
