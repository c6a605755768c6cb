/*
 * Stateless helpers over kotlinx.serialization JSON trees: lenient parsing, encoding back to text,
 * typed reads by key, and typed writes into a mutable map that can back a JsonObject. Readers
 * return a default or NaN when the input is null, the key is missing or the primitive doesn't
 * convert. Any input that is neither null nor JsonNull must be an object, because jsonObject
 * throws IllegalArgumentException otherwise. The nullable, boolean and floating-point writers
 * remove the key instead of storing null, NaN or the default, so a missing key reads back as the
 * default.
 */
package app.json2

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonUtils {

    /**
     * Returns null for null text or text the parser rejects with the two caught exceptions; other
     * exceptions propagate.
     */
    @JvmStatic
    fun parseOrNull(text: String?): JsonElement? {
        if (text == null) return null
        return try {
            parse(text)
        }
        catch (e: SerializationException) {
            return null
        }
        catch (e: IllegalStateException) {
            return null
        }
    }

    /**
     * Null only for null or unparsable text; text that parses to an array or primitive makes
     * jsonObject throw.
     */
    @JvmStatic
    fun parseObjectSafe(text: String?): JsonObject? {
        return parseOrNull(text)?.jsonObject
    }

    @JvmStatic
    fun parseArraySafe(text: String?): JsonArray? {
        return parseOrNull(text)?.jsonArray
    }

    /**
     * Lenient mode accepts input the default configuration rejects, such as unquoted keys and
     * string values.
     */
    @JvmStatic
    fun parse(text: String): JsonElement {
        val json = Json {
            isLenient = true
        }
        return json.parseToJsonElement(text)
    }

    /**
     * Accepts only an object element; an array or primitive makes jsonObject throw.
     */
    @JvmStatic
    fun encode(e: JsonElement): String {
        val json = Json { this.encodeDefaults = true }
        return json.encodeToString(JsonElement.serializer(), e.jsonObject)
    }

    @JvmStatic
    fun encodeOrNull(e: JsonElement?): String? = if (e == null) null else encode(e)

    /**
     * Null becomes the literal text null; output is pretty-printed and may contain NaN or
     * Infinity.
     */
    @JvmStatic
    fun toJsonString(e: JsonElement?): String {
        if (e == null) return "null"
        val json = Json {
            prettyPrint = true
            allowSpecialFloatingPointValues = true
        }
        return json.encodeToString(JsonElement.serializer(), e)
    }

    fun isNotEmpty(e: JsonElement?): Boolean {
        if (e == null) return false
        return !e.jsonObject.isEmpty()
    }

    /**
     * path may hold several keys joined by slashes, resolved through getByPath.
     */
    @JvmStatic
    fun getObject(e: JsonElement?, path: String): JsonObject? =
            getByPath(e, path)?.jsonObject

    @JvmStatic
    fun getArray(e: JsonElement?, name: String): JsonArray? =
            e?.jsonObject?.get(name)?.jsonArray

    @JvmStatic
    fun parseObject(text: String): JsonObject = parse(text).jsonObject

    /**
     * Null text gives null, but unlike parseOrNull, unparsable text still throws.
     */
    @JvmStatic
    fun parseObjectOrNull(text: String?): JsonObject? {
        if (text == null) return null
        return parseObject(text)
    }

    /**
     * Splits at the first slash and recurses: for "a/b/c" it takes object a, then object b, then
     * returns the element under c. A missing key at any step yields null from there on. A step
     * whose value is not an object, JSON null included, throws from jsonObject.
     */
    fun getByPath(e: JsonElement?, path: String): JsonElement? {
        val separatorIndex = path.indexOf("/")
        if (separatorIndex != -1) {
            val firstPart = path.substring(0, separatorIndex)
            val remainingPath = path.substring(separatorIndex + 1)
            return getByPath(getObject(e, firstPart), remainingPath)
        }
        else {
            return e?.jsonObject?.get(path)
        }
    }

    /**
     * A key present with a JSON null value counts as present, since get returns JsonNull rather
     * than null.
     */
    @JvmStatic
    fun hasKey(e: JsonElement, name: String): Boolean {
        if (e is JsonNull) return false
        return e.jsonObject.get(name) != null
    }

    @JvmStatic
    fun getString(e: JsonElement?, name: String): String? = getStringOr(e, name, null)

    /**
     * contentOrNull turns a JSON null into the default and gives numbers as text, so 5 reads as
     * "5". An object or array value makes jsonPrimitive throw.
     */
    @JvmStatic
    fun getStringOr(e: JsonElement?, name: String, defaultValue: String?): String? {
        if (e is JsonNull) return defaultValue
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull
        return value ?: defaultValue
    }

    @JvmStatic
    fun getBoolean(e: JsonElement?, name: String, defaultValue: Boolean): Boolean {
        if (e is JsonNull) return defaultValue
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.booleanOrNull
        return value ?: defaultValue
    }

    /**
     * A value that does not fit an Int, such as 3.5, gives the default.
     */
    @JvmStatic
    fun getInt(e: JsonElement?, name: String, defaultValue: Int): Int {
        if (e is JsonNull) return defaultValue
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.intOrNull
        return value ?: defaultValue
    }

    /**
     * NaN stands for missing or non-numeric. Numbers stored as strings by putDouble read back, so
     * "1.5" gives 1.5.
     */
    @JvmStatic
    fun getDouble(e: JsonElement?, name: String): Double {
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.doubleOrNull
        return value ?: Double.NaN
    }

    @JvmStatic
    fun getFloatOr(e: JsonElement?, name: String, defaultValue: Float): Float {
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull
        return value ?: defaultValue
    }

    @JvmStatic
    fun getFloat(e: JsonElement?, name: String): Float {
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull
        return value ?: Float.NaN
    }

    @JvmStatic
    fun getLong(e: JsonElement?, name: String, defaultValue: Long): Long {
        if (e is JsonNull) return defaultValue
        val value = e?.jsonObject?.get(name)?.jsonPrimitive?.longOrNull
        return value ?: defaultValue
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            map.remove(key)
            return
        }
        map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) {
        if (value != null) {
            map.put(key, value)
        }
        else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) {
        if (value != null) {
            map.put(key, value)
        }
        else {
            map.remove(key)
        }
    }

    /**
     * Stores only values that differ from defaultValue. With a default of false, writing false
     * removes the key, and getBoolean with the same default reads false again.
     */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) {
        if (value == defaultValue) {
            map.remove(key)
            return
        }
        map.put(key, JsonPrimitive(value))
    }

    /**
     * Copies entries in the object's iteration order into a new LinkedHashMap; null gives an empty
     * map.
     */
    fun toMap(json: JsonObject?): Map<String, JsonElement> {
        val array = LinkedHashMap<String, JsonElement>()
        if (json == null) return array
        for ((k, v) in json) {
            array[k] = v
        }
        return array
    }

    /**
     * Registers a new empty map under name in parentMap, replacing any earlier value, and returns
     * that map.
     */
    fun createChildMap(parentMap: MutableMap<String, JsonElement>, name: String): Map<String, JsonElement> {
        val childMap = LinkedHashMap<String, JsonElement>()
        putObject(parentMap, name, JsonObject(childMap))
        return childMap
    }

    // Doubles are stored as strings; NaN removes the key.
    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        map.put(key, JsonPrimitive(value.toString()))
    }

    // Floats are stored as strings; NaN removes the key.
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        map.put(key, JsonPrimitive(value.toString()))
    }

}
