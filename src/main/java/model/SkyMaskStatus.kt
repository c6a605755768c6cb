package model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A json status reply of the sky-mask server: the mask is not ready yet ("pending") or the job
 * "failed". timeMillis is how long to wait before the next poll.
 */
class SkyMaskStatus(
    val timeMillis: Long,
    val taskParams: SkyMaskTaskParams?,
    val status: String?,
    val message: String?
) {
    override fun toString(): String {
        return "SkyMaskStatus(status=$status, timeMillis=$timeMillis, taskParams=$taskParams, message=$message)"
    }

    companion object {
        /**
         * Null when the reply is not an object or lacks the session and task ids.
         */
        @JvmStatic
        fun fromJson(json: JsonElement?): SkyMaskStatus? {
            if (json !is JsonObject) return null
            val status = JsonUtils.getString(json, "status")
            val message = JsonUtils.getString(json, "message")
            val timeMillis = JsonUtils.getLong(json, "timeMs", 0L)
            val sessionId = JsonUtils.getString(json, "sessionId")
            val taskId = JsonUtils.getString(json, "taskId")
            val params = if (sessionId != null && taskId != null) SkyMaskTaskParams(sessionId, taskId) else null
            // A failed job needs no ids; anything else must say where to poll.
            if (params == null && status != "failed") return null
            return SkyMaskStatus(timeMillis, params, status, message)
        }
    }
}
