/*
 * Nullable string value with JSON mapping, where null means no value and any assignment clears the
 * error.
 */
package app.data2

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class StringEntity : DataEntity() {

    // Assigning a value clears the error
    var value: String? = null
        set(newValue) {
            field = newValue
            this.error = null
        }

    override fun reset() {
        // Value is cleared first so that the "notProvided" set by super.reset is not wiped by the
        // setter.
        this.value = null
        super.reset()
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        JsonUtils.putString(map, "value", this.value)
    }

    override fun hasValue(): Boolean {
        // Presence depends on value alone, so an entity holding both an error and a string still
        // counts as set.
        return this.value != null
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        val parsedError = this.error
        // The error parsed by super.parseJson is restored after the setter clears it.
        this.value = if (json != null) JsonUtils.getString(json, "value") else null
        this.error = parsedError
    }

    fun copyStringFrom(src: StringEntity) {
        this.value = src.value
        this.error = src.error
        this.source = src.source
    }

    override fun toString(): String {
        return this.value ?: "null"
    }
}
