/*
 * Holds a photo's parallax settings, read from and written to a json object, with the companion's
 * defaults standing in for missing keys. readJson updates radiusFactor in place, while copy()
 * builds a new Matrix2 so that a copy never shares it.
 */
package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import rs.lib.mp.pixi.Matrix2

/**
 * Parallax animation of a photo landscape: focus (0 near .. 1 far), radius factor, speed in
 * rounds per second and quality of the depth map.
 */
class ParallaxInfo {
    var focus: Float = FOCUS
    /** Radius factor on x and y; the manifest gives one number for both, or an object {x, y}. */
    var radiusFactor = Matrix2(RADIUS_FACTOR, RADIUS_FACTOR)
    var speedRps: Float = SPEED_RPS
    var quality: Int = QUALITY

    fun readJson(json: JsonObject) {
        focus = JsonUtils.getFloatOr(json, "focus", FOCUS)
        val radius = json["radiusFactor"]
        // A number sets both axes, and an object sets x and y apart, with 1 for a missing one.
        // Anything else gives 1 on both: 2 gives (2, 2), and {"x": 1.5} gives (1.5, 1).
        if (radius is JsonObject) {
            radiusFactor.set(JsonUtils.getFloatOr(radius, "x", RADIUS_FACTOR), JsonUtils.getFloatOr(radius, "y", RADIUS_FACTOR))
        } else {
            val f = (radius as? JsonPrimitive)?.floatOrNull ?: RADIUS_FACTOR
            radiusFactor.set(f, f)
        }
        speedRps = JsonUtils.getFloatOr(json, "speedRps", SPEED_RPS)
        // Read as a float and truncated, so 2.7 gives 2.
        quality = JsonUtils.getFloatOr(json, "quality", QUALITY.toFloat()).toInt()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putFloat(map, "focus", focus)
        // Equal axes go out as a single number, a form that readJson turns back into the same
        // pair.
        if (radiusFactor.x == radiusFactor.y) {
            JsonUtils.putFloat(map, "radiusFactor", radiusFactor.x)
        } else {
            JsonUtils.putObject(map, "radiusFactor", JsonObject(mapOf("x" to JsonPrimitive(radiusFactor.x), "y" to JsonPrimitive(radiusFactor.y))))
        }
        JsonUtils.putFloat(map, "speedRps", speedRps)
        JsonUtils.putInt(map, "quality", quality)
    }

    fun copy(): ParallaxInfo {
        val r = ParallaxInfo()
        r.focus = focus
        r.radiusFactor = Matrix2(radiusFactor.x, radiusFactor.y)
        r.speedRps = speedRps
        r.quality = quality
        return r
    }

    override fun toString(): String = "focus=$focus, radiusFactor=$radiusFactor, speedRps=$speedRps, quality=$quality"

    companion object {
        const val FOCUS = 0.5f
        const val RADIUS_FACTOR = 1f
        /**
         * Unlike the constants, SPEED_RPS is a mutable field; changing it changes the default for
         * new instances and for missing keys in readJson.
         */
        @JvmField
        var SPEED_RPS = 0.1f
        const val QUALITY = 1
    }
}
