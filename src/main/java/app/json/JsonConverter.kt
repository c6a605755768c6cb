package app.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Conversions between JSON element kinds. The to* forms throw IllegalArgumentException when the
 * element is of another kind; the as* and *OrNull forms give null instead.
 */
object JsonConverter {

    @JvmStatic
    fun toJsonObject(e: JsonElement): JsonObject = e.jsonObject

    @JvmStatic
    fun toJsonObjectOrNull(e: JsonElement): JsonObject? = e as? JsonObject

    @JvmStatic
    fun toObject(e: JsonElement): JsonObject = e.jsonObject

    @JvmStatic
    fun asObject(e: JsonElement): JsonObject? = e as? JsonObject

    @JvmStatic
    fun asPrimitive(e: JsonElement): JsonPrimitive? = e as? JsonPrimitive

    @JvmStatic
    fun toPrimitive(e: JsonElement): JsonPrimitive = e.jsonPrimitive

    @JvmStatic
    fun fromBoolean(value: Boolean): JsonPrimitive = JsonPrimitive(value)

    @JvmStatic
    fun fromNumber(value: Number): JsonPrimitive = JsonPrimitive(value)

    @JvmStatic
    fun fromString(value: String?): JsonPrimitive = JsonPrimitive(value)
}
