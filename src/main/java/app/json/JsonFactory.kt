package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Builds a Json format from the default configuration changed by the given block.
 */
object JsonFactory {

    @JvmStatic
    fun create(configure: JsonBuilder.() -> Unit): Json = Json(Json.Default, configure)
}
