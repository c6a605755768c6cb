/*
 * Long value kept beside the raw JSON string it came from; parsing goes through
 * TimeUtils.parseLong, and output writes the raw string back rather than value.
 */
package app.data2

import app.datetime.TimeUtils
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LongEntity : DataEntity() {

    var value: Long = 0

    private var myRawValue: String? = null

    override fun reset() {
        super.reset()
        this.value = 0L
        this.myRawValue = null
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        // Output echoes myRawValue, so a value set directly or by copyLongFrom, which leaves
        // myRawValue as it is, does not reach the JSON.
        JsonUtils.putString(map, "value", this.myRawValue)
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        this.myRawValue = JsonUtils.getString(json, "value")
        this.value = if (this.myRawValue != null) TimeUtils.parseLong(
            this.myRawValue!!
        ) else 0L
    }

    fun copyLongFrom(p: LongEntity) {
        this.value = p.value
        this.error = p.error
        this.source = p.source
    }

    override fun toString(): String {
        val s = TimeUtils.formatLong(this.value)
        return "$s"
    }
}
