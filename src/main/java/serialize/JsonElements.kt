package serialize

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The element as an object; throws when it is not one.
 */
fun JsonElement.toJsonObject(): JsonObject = this.jsonObject
