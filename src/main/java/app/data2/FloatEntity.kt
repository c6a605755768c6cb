/*
 * Float value with JSON mapping that uses NaN for "no value"; every assignment to value clears the
 * error, so any step that needs an error state assigns value first and the error after.
 */
package app.data2

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class FloatEntity : DataEntity() {

    // Assigning a value clears the error
    var value: Float = Float.NaN
        set(newValue) {
            field = newValue
            this.error = null
        }

    override fun reset() {
        // Value goes first so the setter's error clearing cannot wipe the "notProvided" that
        // super.reset sets.
        this.value = Float.NaN
        super.reset()
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        JsonUtils.putFloat(map, "value", this.value)
    }

    override fun hasValue(): Boolean {
        // Presence depends only on value being non-NaN, not on the error field.
        return !this.isUnset
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        if (json == null) {
            this.value = Float.NaN
            this.error = "notProvided"
            return
        }
        val valueAsString = JsonUtils.getString(json, "value")
        if (valueAsString == null) {
            this.value = Float.NaN
            this.error = "notProvided"
            return
        }
        try {
            this.value = valueAsString.toFloat()
        } catch (e: NumberFormatException) {
            // An unparsable string leaves NaN with error null, since the setter clears whatever
            // the base parsed.
            this.value = Float.NaN
        }
    }

    /**
     * Linear blend toward other by fraction f, e.g. 10 to 20 with f 0.25 gives 12.5; a NaN at
     * either end leaves this entity unchanged.
     */
    fun interpolate(other: FloatEntity, f: Float) {
        val start: Float = this.value
        val end: Float = other.value
        if (start.isNaN() || end.isNaN()) {
            return
        }
        this.value = start + f * (end - start)
        this.error = null
    }

    val isUnset: Boolean
        get() {
            return this.value.isNaN()
        }

    fun copyFloatFrom(src: FloatEntity) {
        this.value = src.value
        this.error = src.error
        this.source = src.source
    }

    override fun toString(): String {
        if (this.error == null) {
            return java.lang.Float.toString(this.value)
        }
        return "" + value + ", error  " + error
    }
}
