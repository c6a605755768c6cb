package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parallax animation of a photo landscape: focus (0 near .. 1 far), radius factor, speed in
 * rounds per second and quality of the depth map.
 */
class ParallaxInfo {
    var focus: Float = FOCUS
    var radiusFactor: Float = RADIUS_FACTOR
    var speedRps: Float = SPEED_RPS
    var quality: Float = QUALITY

    fun readJson(json: JsonObject) {
        focus = JsonUtils.getFloatOr(json, "focus", FOCUS)
        radiusFactor = JsonUtils.getFloatOr(json, "radiusFactor", RADIUS_FACTOR)
        speedRps = JsonUtils.getFloatOr(json, "speedRps", SPEED_RPS)
        quality = JsonUtils.getFloatOr(json, "quality", QUALITY)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putFloat(map, "focus", focus)
        JsonUtils.putFloat(map, "radiusFactor", radiusFactor)
        JsonUtils.putFloat(map, "speedRps", speedRps)
        JsonUtils.putFloat(map, "quality", quality)
    }

    fun copy(): ParallaxInfo {
        val r = ParallaxInfo()
        r.focus = focus
        r.radiusFactor = radiusFactor
        r.speedRps = speedRps
        r.quality = quality
        return r
    }

    override fun toString(): String = "focus=$focus, radiusFactor=$radiusFactor, speedRps=$speedRps, quality=$quality"

    companion object {
        const val FOCUS = 0.5f
        const val RADIUS_FACTOR = 1f
        @JvmField
        var SPEED_RPS = 0.1f
        const val QUALITY = 1f
    }
}
