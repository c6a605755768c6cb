package jsonutil

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Field readers for json objects given as the first argument.
 */
fun getString(json: JsonObject?, name: String): String? = JsonUtils.getString(json, name)

/**
 * Accepts true/false as well as the strings "true"/"false".
 */
fun getBoolean(json: JsonObject?, name: String, defaultValue: Boolean): Boolean {
    val s = JsonUtils.getString(json, name) ?: return defaultValue
    return when (s) {
        "true" -> true
        "false" -> false
        else -> defaultValue
    }
}
