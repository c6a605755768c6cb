package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Water of a landscape view as its manifest describes it: the water line (y of the surface in
 * landscape pixels) and the kind of water ("real" reflecting water or "animated").
 */
class WaterConfig {
    var type: String? = null
    var surfaceY: Float = Float.NaN
    var json: JsonObject? = null

    fun readJson(node: JsonObject) {
        json = node
        type = JsonUtils.getString(node, "type")
        surfaceY = JsonUtils.getFloat(node, "y")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "type", type)
        if (!surfaceY.isNaN()) JsonUtils.putFloat(map, "y", surfaceY)
    }

    override fun toString(): String = "type=$type, y=$surfaceY"
}
