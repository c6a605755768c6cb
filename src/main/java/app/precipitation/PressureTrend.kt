/*
 * Extends a float reading with a trend and a sea-level value. Both stay NaN until set by parseJson
 * or copyFrom, reset clears them, and JSON stores them under "trend" and "valueSea" beside the
 * base fields.
 */
package app.precipitation

import app.data2.FloatEntity
import app.json2.getFloat
import app.json2.putDouble
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class PressureTrend() : FloatEntity() {
    var trend: Float = Float.NaN
    var valueSea: Float = Float.NaN
        /**
         * valueSea can only be changed from inside this class.
         */
        private set

    override fun reset() {
        super.reset()
        trend = Float.NaN
        valueSea = Float.NaN
    }

    fun copyFrom(p: PressureTrend) {
        super.copyFloatFrom(p)
        trend = p.trend
        valueSea = p.valueSea
    }
    override fun toString() : String {
        return super.toString() + ", trend  " + trend + ", valueSea=" + valueSea
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        map.putDouble("trend", trend)
        map.putDouble("valueSea", valueSea)
    }

    override fun parseJson(obj: JsonObject?) {
        super.parseJson(obj)
        trend = obj.getFloat("trend")
        valueSea = obj.getFloat("valueSea")
    }
}
