package app.json2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Extension forms of the JsonUtils readers and writers: a missing key reads as null (NaN for
// numbers), and writing null or NaN removes the key.

fun JsonObject?.getString(key: String): String? = JsonUtils.getString(this, key)

fun JsonObject?.getFloat(key: String): Float = JsonUtils.getFloat(this, key)

fun JsonObject?.getObject(key: String): JsonObject? = JsonUtils.getObject(this, key)

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtils.putString(this, key, value)

fun MutableMap<String, JsonElement>.putDouble(key: String, value: Double) = JsonUtils.putDouble(this, key, value)

fun MutableMap<String, JsonElement>.putDouble(key: String, value: Float) = JsonUtils.putFloat(this, key, value)

fun MutableMap<String, JsonElement>.putObject(key: String, value: JsonObject?) = JsonUtils.putObject(this, key, value)
