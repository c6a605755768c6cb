/*
 * Extends the float entity with a variable flag. The flag is parsed from the json, written back to
 * it, copied, reset to false, and shown by toString in place of the number.
 */
package app.precipitation

import app.data2.FloatEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Wind direction in degrees (where the wind blows from, 0 = north, 90 = east); a variable
 * wind has no single direction.
 */
class GustData : FloatEntity() {
    @JvmField
    var variable = false

    val isVariable: Boolean
        get() = variable

    val degrees: Float
        get() = value

    /**
     * A variable wind counts as provided even without a degree value.
     */
    fun isProvided(): Boolean = hasValue() || variable

    override fun reset() {
        super.reset()
        variable = false
    }

    override fun parseJson(json: JsonObject?) {
        super.parseJson(json)
        variable = JsonUtils.getBoolean(json, "variable", false)
        // Clears any error the base parse set, so a variable wind without a number is not an
        // error.
        if (variable) error = null
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        if (variable) JsonUtils.putBoolean(map, "variable", true, false)
    }

    fun copyFrom(p: GustData) {
        copyFloatFrom(p)
        variable = p.variable
    }

    override fun toString(): String {
        return if (variable) "variable" else super.toString()
    }
}
