/*
 * Holds one precipitation reading: mode, probability, intensity, rate, daily total, an optional
 * density and nested snow data. It supports JSON round-tripping, merging and a density lookup.
 * getDensity prefers an explicit density and otherwise maps the intensity through the
 * WeatherFactors tables according to mode. copyFrom always overwrites mode but keeps existing
 * optional values that the source lacks.
 */
package app.precipitation

import app.config2.ErrorReporter
import app.data2.DataEntity
import app.json2.getFloat
import app.json2.getObject
import app.json2.getString
import app.json2.putDouble
import app.json2.putObject
import app.json2.putString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import weather.WeatherFactors

class Precipitation() : DataEntity() {
    var mode: String? = null
    var probability: Float = Float.NaN
    var intensity: String? = null

    /**
     * Precipitation kind forced by a weather set by hand; null to follow mode.
     */
    var typeOverride: String? = null
    var rate: Float = 0f
    private var dailyTotal: Float = 0f
    private var density: Float = Float.NaN
    var snow = Snow()

    init {
        error = "notProvided"
    }

    override fun reset() {
        super.reset()
        mode = null
        probability = Float.NaN
        intensity = null
        rate = Float.NaN
        dailyTotal = Float.NaN
        // NaN passes the range check in setDensity because every comparison with NaN is false,
        // which is how reset clears the density.
        setDensity(Float.NaN)
        snow.reset()
    }

    override fun fillJson(map: MutableMap<String, JsonElement>) {
        super.fillJson(map)
        map.putString("mode", mode)
        map.putDouble("probability", probability)
        map.putString("intensity", intensity)
        map.putDouble("rate", rate)
        map.putDouble("daily_total", dailyTotal)
        if (snow.hasValue && ! snow.value.isNaN()) map.putObject("snow", snow.toJson())
    }

    override fun parseJson(obj:JsonObject?) {
        super.parseJson(obj)
        mode = obj?.getString("mode")
        probability = obj.getFloat("probability")
        intensity = obj?.getString("intensity")
        // A precipitating mode without an intensity is reported, not rejected, and parsing
        // continues with intensity null.
        if (mode != null && mode != "no" && intensity == null) {
            val logger = ErrorReporter.logger
            logger.add("mode", mode)
            logger.report(IllegalStateException("intensity missing"))
        }
        rate = obj.getFloat("rate")
        dailyTotal = obj.getFloat("daily_total")
        snow.parseJson(obj.getObject("snow"))
    }

    /**
     * isPrecipitating accepts any non-null mode other than "no", while hasPrecipitation accepts
     * only rain, snow or hail.
     */
    val isPrecipitating get() = mode != null && mode != "no"
    val isHail get() = mode == "hail"
    val hasPrecipitation get() = isRain || isSnow || isHail
    val isRain get() = mode == "rain"
    val isSnow get() = mode == "snow"

    fun getDensity(): Float {
        // Order matters here. "no" gives 0 even when a density is set, and an explicit density
        // beats the tables. A missing intensity or an unknown table key gives 0.5. A null mode
        // with an intensity reaches the last branch and is reported.
        if (mode == "no") return 0f
        if (!density.isNaN()) return density
        val intensity = intensity ?: return 0.5f
        if (isRain) {
            val style = WeatherFactors.RAIN_STYLES[intensity]
            if (style === null) {
                ErrorReporter.logger.report(IllegalStateException("Rain style not found, intensity=$intensity"))
                return 0.5f
            }
            return style.alphaScale
        }
        else if (isSnow || isHail) {
            val scale = WeatherFactors.SCALES[intensity]
            if (scale === null) {
                ErrorReporter.logger.report(IllegalStateException("Snow density not found, intensity=$intensity"))
                return 0.5f
            }
            return scale
        }
        else {
            ErrorReporter.logger.report(IllegalStateException("Unexpected precipitation, mode=$mode"))
            return 0.5f
        }
    }

    fun copyFrom(p:Precipitation) {
        super<DataEntity>.copyFrom(p)
        mode = p.mode
        // Absent source values (NaN or null) keep the current ones, so merging a partial reading
        // keeps known data. Mode and density are always taken from the source.
        if (!p.probability.isNaN()) probability = p.probability
        if (p.intensity != null) intensity = p.intensity
        if (!p.rate.isNaN()) rate = p.rate
        setDensity(p.density)
        if (!p.dailyTotal.isNaN()) dailyTotal = p.dailyTotal
        snow.copyFrom(p.snow)
    }

    fun setDensity(value: Float) {
        // Throws for values outside [0, 1] after logging the value; NaN is accepted.
        if (value < 0 || value > 1) {
            ErrorReporter.logger.addValue("value", value)
            throw IllegalStateException("density must be within [0..1] range")
        }
        density = value
    }

    override fun toString(): String {
        // Lines for absent fields are left out, but mode is always printed, even when it is null.
        val sb = StringBuilder()
        sb.append("mode  ")
        sb.append(mode)
        sb.append("\n")
        if (! probability.isNaN()) {
            sb.append("probability  ")
            sb.append(probability)
            sb.append("\n")
        }
        if (intensity != null) {
            sb.append("intensity  ")
            sb.append(intensity)
            sb.append("\n")
        }
        if (!rate.isNaN()) {
            sb.append("rate  ")
            sb.append(rate)
            sb.append("\n")
        }
        if (!dailyTotal.isNaN()) {
            sb.append("dailyTotal  ")
            sb.append(dailyTotal)
            sb.append("\n")
        }
        if (!density.isNaN()) {
            sb.append("density  ")
            sb.append(density)
            sb.append("\n")
        }
        if (snow.hasValue) {
            sb.append("snow  ")
            sb.append(snow.toString())
        }
        return sb.toString()
    }

}
