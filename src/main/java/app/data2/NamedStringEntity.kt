/*
 * The string value is private and set only at construction. fillJson writes it under the key given
 * then, and omits it when it is null.
 */
package app.data2

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement

class NamedStringEntity(initialValue: String?, keyName: String)
    : DataEntity() {

    private var value: String? = null
        private set

    private val key: String

    init {
        this.value = initialValue
        this.key = keyName
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        if (this.value == null) {
            return
        }
        val c2 = this.value
        if (c2 == null) throw IllegalArgumentException("NOT implemented: ${this.value}")
        JsonUtils.putString(map, key, c2)
    }
}
