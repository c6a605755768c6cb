package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The water state of one landscape view: its config from the manifest and whether it is frozen
 * (the user's choice, kept with the view).
 */
class WaterInfo(val view: LandscapeViewInfo) {
    var config: WaterConfig? = null
        private set

    var isFrozen = false

    var isEnabled = true

    /**
     * Bounds of the water mask, worked out once from the mask bitmap when the photo loads.
     */
    var maskRect: rs.lib.mp.pixi.Rectangle? = null

    fun setConfig(value: WaterConfig) {
        config = value
    }

    fun readJson(json: JsonObject) {
        isFrozen = JsonUtils.getBoolean(json, "frozen", false)
        isEnabled = JsonUtils.getBoolean(json, "enabled", true)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(map, "frozen", isFrozen, false)
        JsonUtils.putBoolean(map, "enabled", isEnabled, true)
    }

    fun setContent(ob: WaterInfo) {
        config = ob.config
        isFrozen = ob.isFrozen
        isEnabled = ob.isEnabled
    }

    fun copy(view: LandscapeViewInfo): WaterInfo {
        val r = WaterInfo(view)
        r.setContent(this)
        return r
    }

    override fun toString(): String = "frozen=$isFrozen, enabled=$isEnabled, config=$config"
}
