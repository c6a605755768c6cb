/*
 * Derives the landscape's light color and sky color from the sun and moon altitudes and the
 * current weather. refresh runs updateColors, which picks a color from the altitude tables and
 * lets the brighter moon-table color win under a clear or fair sky. It then darkens the result by
 * cloud coverage and flags the light delta only when the color changes. getTintColor caches its
 * result until invalidate or invalidateAndNotify clears cacheValid, and getSkyColor reads that
 * cache while it is precipitating. The day, night and lamp queries read the sun altitude directly
 * and do not use currentColor.
 */
package app.landscape4

import app.sky.moonLightColors
import app.sky.skyColors
import app.sky.sunLightColors
import app.sky.tintIntensities
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslConverter
import weather.CurrentWeather

class SkyColorModel(private val landscapeContext: LandscapeContext) {
    private val weather: CurrentWeather = landscapeContext.momentModel.weather
    private var skyColor: Int = 0xffffff
    private var sunColor: Int = 0xffffff
    private var minBrightness: Float = 0f

    private var cachedColor = 0xffffff
    private var cacheValid: Boolean = false
    private val colorBuffer = HslColor()

    var currentColor: Int = 0xffffff
        private set

    fun reset() {
    }

    /**
     * Remaps v0 only while precipitating and only inside [0.8, 1]. With rain, max is 0.8, so 0.95
     * becomes 0.8 + 0.15 * 0 / 0.2 = 0.8. With snow or hail, max is 1, so the map is the identity
     * and 0.95 stays 0.95.
     */
    private fun adjustForPrecipitation(v0: Float): Float {
        val precipitation = weather.sky.precipitation
        if (!precipitation.isPrecipitating) return v0
        val max = if (precipitation.mode == "snow" || precipitation.mode == "hail") 1f else 0.8f
        val min = 0.8f
        if (v0 < min) return v0
        if (v0 > 1f) return v0
        return min + (v0 - min) * (max - min) / (1f - min)
    }

    /**
     * In a thunderstorm darkTintMask is scaled, otherwise nightTintStrength, in both cases by the
     * sky brightness after adjustForPrecipitation. updateColors mixes this result in, weighted by
     * cloud coverage.
     */
    private fun computeDarkenedColor(): Int {
        val b = ColorUtil.brightness(skyColor)
        val f = if (landscapeContext.weather.sky.thunderstorm.value) darkTintMask else nightTintStrength
        return ColorUtil.scale(f, adjustForPrecipitation( b))
    }

    private fun updateColors() {
        val sunMoon = landscapeContext.skyModel.computeSunMoon()
        val sunAltitude = sunMoon.sun.altitude
        // The sun altitude indexes the sunLightColors table, and the lightness of that color is
        // raised to minBrightness when it is lower.
        var nextColor: Int = sunLightColors[sunAltitude.toFloat()]
        HslConverter.rgbToHsl(nextColor, colorBuffer)
        if (colorBuffer.lightness < minBrightness) {
            colorBuffer.lightness = minBrightness
            nextColor = HslConverter.hslToRgb(colorBuffer)
        }
        skyColor = nextColor
        val moonAlt = sunMoon.moon.altitude
        sunColor = moonLightColors[moonAlt.toFloat()]
        // The color starts as the sky color. The moon-table color replaces it only when the moon
        // is above the horizon, the condition is clear or fair, and the moon-table color is
        // brighter.
        nextColor = skyColor

        val sCondition = weather.sky.condition.text
        if (moonAlt > 0.0 && (sCondition == "clear" || sCondition == "fair")) {
            val skyBrightness = ColorUtil.brightness(skyColor)
            val sunBright = ColorUtil.brightness(sunColor)
            if (sunBright > skyBrightness) {
                nextColor = sunColor
            }
        }

        val coverage = weather.sky.coverage()
        // Zero coverage skips the mix; any other coverage is the weight toward the darkened color.
        if (coverage != 0f) {
            val dark = computeDarkenedColor()
            nextColor = ColorUtil.mix(nextColor, dark, coverage)
        }

        // An unchanged color returns early, so the light delta is flagged only on a real change.
        if (currentColor == nextColor) return

        currentColor = nextColor
        landscapeContext.getOrCreateDelta().light = true
    }

    fun getBrightness(): Float {
        return ColorUtil.brightness(currentColor)
    }

    /**
     * Too dark to see outside without light: the sun is below -4 degrees (the "humanDark" altitude).
     */
    fun isDarkForHuman(): Boolean {
        return landscapeContext.skyModel.computeSunMoon().sun.altitude < -4.0
    }

    /**
     * Street lamps, windows and ship lights are on while it is too dark to see without light.
     */
    fun isLightOn(): Boolean = isDarkForHuman()

    fun isDay(): Boolean = !isDarkForHuman()

    /**
     * How far the night has come: 0 with the sun up, 1 once it is 12 degrees below the horizon.
     */
    fun getNightIntensity(): Float {
        val altitude = landscapeContext.skyModel.computeSunMoon().sun.altitude
        // Example: an altitude of -6 gives 6 / 12 = 0.5. Any positive altitude clamps to 0, and
        // anything below -12 clamps to 1.
        return (-altitude / 12.0).coerceIn(0.0, 1.0).toFloat()
    }

    fun getSkyColor() : Int {
        // While it is precipitating, the altitude table is bypassed. A fixed blue-grey, darker in
        // a thunderstorm, is multiplied by the cached tint.
        if (weather.sky.isPrecipitating) {
            val dayColor = 0xbcd5eb
            val nightColor = 0xa3b9cc
            return ColorUtil.multiply(if (landscapeContext.weather.sky.thunderstorm.value) nightColor else dayColor, getTintColor())
        }
        val sunAltitude = landscapeContext.skyModel.computeSunMoon().sun.altitude
        return skyColors[sunAltitude.toFloat()]
    }

    fun getTintColor(): Int {
        // Only invalidate or invalidateAndNotify clear the cache; refresh does not. A tint change
        // after the sun or weather changes therefore needs one of those calls first.
        if (cacheValid) return cachedColor
        cacheValid = true
        val sunMoon = landscapeContext.skyModel.computeSunMoon()
        var sunAltitude = sunMoon.sun.altitude
        var tintIntensity = adjustForPrecipitation(tintIntensities[sunAltitude.toFloat()])
        if (landscapeContext.weather.sky.thunderstorm.value) {
            // In a thunderstorm, a sun above 3 degrees caps the intensity at 0.6. While bolts
            // flash, the tint is blended with white at weight min(1, 0.5 + visible intensity); for
            // example, a visible intensity of 0.7 gives weight 1.
            if (sunAltitude > 3) tintIntensity =  minOf(0.6f, tintIntensity)
            var tintColor = ColorUtil.scale(dayTintMask, tintIntensity)
            if (landscapeContext.thunderModel.isActive()) {
                tintColor = ColorUtil.blend(tintColor, minOf( 1f, 0.5f + landscapeContext.thunderModel.getVisibleIntensity()), 0xffffff)
            }
            cachedColor = tintColor
        }
        else {
            cachedColor = ColorUtil.scale(dayTintMask, tintIntensity)
        }
        return cachedColor
    }

    fun invalidate() {
        cacheValid = false
    }

    val isDark: Boolean
        get() = ColorUtil.brightness(currentColor) < 0.5

    fun refresh() {
        updateColors()
    }

    fun invalidateAndNotify() {
        // Clears the tint cache and flags the light delta even when no color changed.
        cacheValid = false
        landscapeContext.getOrCreateDelta().light = true
    }

    companion object {
        val lightFactorMin = 2.5f
        val lightFactorMax = 1.5f
        private val nightTintStrength= 0xe8e8ff
        private val dayTintMask = 0xffffff
        private val darkTintMask = 0x888888

        /**
         * Part of the light saturation that snow on the ground keeps: snow looks whiter than the
         * light on other things.
         */
        private const val SNOW_SATURATION_FACTOR = 0.25f

        /**
         * Part of the light saturation that falling snow keeps.
         */
        private const val AIR_SNOW_SATURATION_FACTOR = 0.5f

        @JvmStatic
        fun snowSaturationFactor(): Float = SNOW_SATURATION_FACTOR

        @JvmStatic
        fun airSnowSaturationFactor(): Float = AIR_SNOW_SATURATION_FACTOR
    }
}
