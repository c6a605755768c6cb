/*
 * Integer value with JSON mapping that falls back to 0 for missing or unparsable input. Unlike the
 * float and string kinds, value has no setter, so assigning it leaves the error untouched.
 */
package app.data2

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class IntEntity : DataEntity() {
    var value: Int = 0

    override fun reset() {
        this.value = 0
        super.reset()
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        // This is the base check, so value is written only while error is not "notProvided".
        if (hasValue()) {
            JsonUtils.putInt(map, "value", this.value)
        }
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        if (json == null) {
            this.value = 0
            return
        }
        val valueAsString = JsonUtils.getString(json, "value")
        if (valueAsString == null) {
            this.value = 0
            return
        }
        try {
            this.value = valueAsString.toInt()
        } catch (e: NumberFormatException) {
            this.value = 0
        }
    }

    fun copyIntFrom(p: IntEntity) {
        this.value = p.value
        this.error = p.error
        this.source = p.source
    }

    override fun toString(): String {
        if (this.error == null) {
            // A valid value prints as a float string, e.g. 3 becomes "3.0".
            return java.lang.Float.toString(this.value.toFloat())
        }
        return "" + value + ", error  " + error
    }
}
