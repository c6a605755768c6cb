/*
 * Extension shorthands that forward each read or write to JsonUtils with the receiver as its first
 * argument, so a null receiver reaches JsonUtils as null.
 */
package json

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Json helpers as extensions; a key may be a path ("sky/clouds").
 */
fun JsonObject?.getObject(path: String): JsonObject? = JsonUtils.getObject(this, path)

fun JsonObject?.getArray(name: String): JsonArray? = JsonUtils.getArray(this, name)

fun JsonObject?.getString(name: String): String? = JsonUtils.getString(this, name)

/**
 * The receiver is a mutable element map, such as one still being built, not a finished JsonObject.
 */
fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtils.putString(this, key, value)

fun MutableMap<String, JsonElement>.putObject(key: String, value: JsonObject?) = JsonUtils.putObject(this, key, value)
