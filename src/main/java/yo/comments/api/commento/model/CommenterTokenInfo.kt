/*
 * Wraps a commenter token and serializes it as a JSON object with the single key commenterToken.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CommenterTokenInfo(val token: String) {

    fun toJson(): JsonObject {
        return JsonObject(
            mapOf(
                "commenterToken" to JsonPrimitive(token)
            )
        )
    }
}
