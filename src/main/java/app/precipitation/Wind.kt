/*
 * Groups four float entities with description, error and source strings, and keeps them in step:
 * reset, parseJson, toJson and copyFrom each handle all of them. Whether the wind is known depends
 * on error alone, where "notProvided" marks it unknown and toJson then writes nothing. A new Wind
 * starts unknown through reset in init.
 */
package app.precipitation

import app.data2.FloatEntity
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Wind: speed and gust in m/s, direction in degrees. Json:
 * {"speed":{"value":"3.2"}, "gust":{"value":"6"}, "direction":{"value":"270"}}.
 */
class Wind {
    @JvmField
    val speed = WindSpeed()

    @JvmField
    val gust = FloatEntity()

    @JvmField
    val direction = GustData()

    /**
     * Speed as measured before any correction; used when [speed] is unknown.
     */
    @JvmField
    val rawSpeed = FloatEntity()

    /**
     * Text the provider gives instead of numbers (for example "unknown").
     */
    @JvmField
    var description: String? = null

    @JvmField
    var error: String? = "notProvided"

    @JvmField
    var source: String? = null

    init {
        reset()
    }

    fun hasValue(): Boolean = error != "notProvided"

    fun isProvided(): Boolean = hasValue()

    /**
     * Wind of 10 m/s or more (gust counts when present).
     */
    fun isStrong(): Boolean {
        // Tests the larger of speed and gust, and a known gust replaces an unknown speed: speed 8
        // with gust 12 gives 12, which is strong.
        var v = speed.value
        if (!gust.value.isNaN() && (v.isNaN() || gust.value > v)) v = gust.value
        return !v.isNaN() && Math.abs(v) >= STRONG_SPEED
    }

    fun reset() {
        speed.reset()
        gust.reset()
        direction.reset()
        rawSpeed.reset()
        description = null
        error = "notProvided"
        source = null
    }

    fun parseJson(json: JsonObject?) {
        if (json == null) {
            reset()
            return
        }
        // error is taken from the json as it is; a null error counts as known unless the check
        // below sets it.
        error = JsonUtils.getString(json, "error")
        source = JsonUtils.getString(json, "source")
        description = JsonUtils.getString(json, "description")
        speed.parseJson(JsonUtils.getObject(json, "speed"))
        gust.parseJson(JsonUtils.getObject(json, "gust"))
        direction.parseJson(JsonUtils.getObject(json, "direction"))
        rawSpeed.parseJson(JsonUtils.getObject(json, "rawSpeed"))
        // Without a speed the wind is not known, unless the provider sent a reason.
        if (error == null && !speed.hasValue() && description == null) {
            error = "notProvided"
        }
    }

    fun toJson(): JsonObject? {
        // An unknown wind gives null, whatever its other fields hold.
        if (!hasValue()) return null
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "error", error)
        JsonUtils.putString(map, "source", source)
        JsonUtils.putString(map, "description", description)
        JsonUtils.putObject(map, "speed", speed.toJson())
        JsonUtils.putObject(map, "gust", gust.toJson())
        JsonUtils.putObject(map, "direction", direction.toJson())
        JsonUtils.putObject(map, "rawSpeed", rawSpeed.toJson())
        return JsonObject(map)
    }

    fun copyFrom(w: Wind) {
        speed.copyFrom(w.speed)
        // gust and rawSpeed are plain float entities, so only their float state is copied; the
        // speed and direction copies also carry their flags.
        gust.copyFloatFrom(w.gust)
        direction.copyFrom(w.direction)
        rawSpeed.copyFloatFrom(w.rawSpeed)
        description = w.description
        error = w.error
        source = w.source
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("speed  ").append(speed)
        if (gust.hasValue()) sb.append("\ngust  ").append(gust)
        sb.append("\ndirection  ").append(direction)
        if (description != null) sb.append("\ndescription  ").append(description)
        // error is printed whenever it is set, so an unknown wind shows "error notProvided".
        if (error != null) sb.append("\nerror  ").append(error)
        return sb.toString()
    }

    companion object {
        /**
         * In m/s, compared with the absolute speed in isStrong.
         */
        const val STRONG_SPEED = 10f
    }
}
