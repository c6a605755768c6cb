/*
 * Derives the UI colour scheme (text and background colours and alphas) from the current
 * landscape, the sun's elevation, the cloud state and the sky colours, and publishes it to the
 * WidgetHost. attach subscribes to landscape switches and context changes and computes a scheme
 * once; after that, each event runs updateFromLandscape through a ScheduledTask. Weather passes
 * fill currentScheme from one of three base maps plus computed colours. Every pass then hands the
 * WidgetHost a copy and fires its change event.
 */
package app.ui

import app.config2.DebugFlags
import app.config2.Log2
import app.config2.Task2
import app.device.DeviceInfo
import app.host2.WidgetHost
import app.util.MathUtils
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HsvColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.thread.ScheduledTask
import app.device2.Assertions
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class UiSchemeController(private val uiManager: WidgetHost, private val landscapeHost: LandscapeHost) {
    /**
     * Defaults copied for overcast weather; on TV the background alpha rises to 0.8 unless
     * DebugFlags.transparentTvUi is set.
     */
    private val daySchemeBase = HashMap<String, Any>().apply {
            this["color"] = 0xffffff
            this["alpha"] = 1.0f
            this["minorColor"] = 0xffffff
            var backgroundAlpha = 0.6f
            if (DeviceInfo.isTv && !DebugFlags.transparentTvUi) {
                backgroundAlpha = 0.8f
            }
            this["backgroundAlpha"] = backgroundAlpha
            this["backgroundColor"] = 0xacb0b5
            this["darkBackgroundAlpha"] = backgroundAlpha
            this["darkBackgroundColor"] = 0x8c9096
            this["denseBackgroundAlpha"] = 0.9f
            this["highlightColor"] = 0x6a9343
        }
    /**
     * Defaults copied when the sky is not overcast and the sun is at elevation -7 or above; on TV
     * the background alpha rises to 0.9 in the same way.
     */
    private val nightSchemeBase = HashMap<String, Any>().apply {
            this["color"] = 0xffffff
            this["alpha"] = 1.0f
            this["minorColor"] = 0xffffff
            var backgroundAlpha = 0.65f
            if (DeviceInfo.isTv && !DebugFlags.transparentTvUi) {
                backgroundAlpha = 0.9f
            }
            this["backgroundAlpha"] = backgroundAlpha
            this["darkBackgroundAlpha"] = backgroundAlpha
            this["backgroundColor"] = 0x5e97c2
            this["darkBackgroundColor"] = 0x6186a3
            this["denseBackgroundAlpha"] = 0.9f
            this["highlightColor"] = 0x6a9343
        }
    /**
     * Defaults for a sun below elevation -7; its alpha is also the lowest text alpha the other
     * branches fade toward.
     */
    private val fallbackScheme = HashMap<String, Any>().apply {
            this["color"] = 0xeeeeee
            this["alpha"] = 0.6f
            this["minorColor"] = 0xeeeeee
            this["backgroundAlpha"] = 0.55f
            this["backgroundColor"] = 0x202020
            this["darkBackgroundAlpha"] = 0.55f
            this["darkBackgroundColor"] = 0x000000
            this["denseBackgroundAlpha"] = 0.9f
            this["highlightColor"] = 0x6a9343
        }
    /**
     * Reused on every pass; only copies of it leave this class.
     */
    private val currentScheme = HashMap<String, Any>()
    private val clearScheme = HashMap<String, Any>()
    private val overcastScheme = HashMap<String, Any>()
    /**
     * Scratch HSV colour shared by all fill methods; each computation loads it with rgbToHsv, and
     * later steps within one call build on what earlier steps left in it.
     */
    private var hsvColor = HsvColor()
    private val updateTask = object : Task2 {
        override fun run() {
            updateFromLandscape()
        }
    }
    private val updateQueue = ScheduledTask(updateTask, "UiSchemeController")

    private val landscapeSwitchListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            applyScheme()
        }
    }
    private val contextListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            applyScheme()
        }
    }

    /**
     * Copies every key listed by ColorSettingKeys and throws if the source lacks one, so a base
     * map must hold all of them.
     */
    private fun copyDefaults(source: HashMap<String, Any>, target: HashMap<String, Any>) {
        for (key in ColorSettingKeys.getKeys()) {
            target[key] = source[key] ?: error("Required value was null.")
        }
    }

    /**
     * Mixes background colours and alphas by fraction, and takes the text colours whole from A
     * below 0.5 and from B at 0.5 or above. Keys not named here keep their value in result. Only a
     * missing backgroundColor gets a named error; other missing keys fail at the casts.
     */
    private fun blendSchemes(schemeA: HashMap<String, Any>, schemeB: HashMap<String, Any>, result: HashMap<String, Any>, fraction: Float) {
        if (schemeA["backgroundColor"] == null) throw IllegalStateException("missing a.backgroundColor")
        if (schemeB["backgroundColor"] == null) throw IllegalStateException("missing b.backgroundColor")
        result["backgroundColor"] = ColorUtil.mix(schemeA["backgroundColor"] as Int, schemeB["backgroundColor"] as Int, fraction)
        result["darkBackgroundColor"] = ColorUtil.mix(schemeA["darkBackgroundColor"] as Int, schemeB["darkBackgroundColor"] as Int, fraction)
        result["backgroundAlpha"] = MathUtils.interpolate(fraction, 0f, 1f, schemeA["backgroundAlpha"] as Float, schemeB["backgroundAlpha"] as Float)
        result["darkBackgroundAlpha"] = MathUtils.interpolate(fraction, 0f, 1f, schemeA["darkBackgroundAlpha"] as Float, schemeB["darkBackgroundAlpha"] as Float)
        result["color"] = (if (fraction < 0.5) schemeA["color"] else schemeB["color"]) ?: error("Required value was null.")
        result["minorColor"] = (if (fraction < 0.5) schemeA["minorColor"] else schemeB["minorColor"]) ?: error("Required value was null.")
    }

    fun detach() {
        landscapeHost.onLandscapeSwitch.remove(landscapeSwitchListener)
        landscapeHost.context.onChange.remove(contextListener)
    }

    /**
     * Computes the scheme synchronously, so the UI has one before any event fires.
     */
    fun attach() {
        landscapeHost.onLandscapeSwitch.add(landscapeSwitchListener)
        landscapeHost.context.onChange.add(contextListener)
        updateFromLandscape()
    }

    /**
     * Both listeners call this; it starts the ScheduledTask that runs updateFromLandscape instead
     * of updating inside the event callback.
     */
    private fun applyScheme() {
        updateQueue.start()
    }

    private fun updateFromLandscape() {
        val info = landscapeHost.landscape.info

        val landscapeInfo: LandscapeInfo = info ?: error("Required value was null.")

        with(landscapeInfo) {
            // A picture landscape that does not want a sky gets the elevation-only scheme of
            // fillDefaultSky and skips all weather handling.
            if(manifest.type == "picture" && !defaultView.manifest.wantSky) {
                Log2.log("no sky photo")
                fillDefaultSky(currentScheme)
                // A new HashMap copy, so later passes that rewrite currentScheme do not change the
                // map the WidgetHost holds.
                uiManager.properties = HashMap<String, Any?>(currentScheme)
                uiManager.fireChangeEvent()
                return
            }
            // The landscape's weather has one cloud state and no transition between two, so the
            // scheme follows that state alone.
            val weather = landscapeHost.context.weather.sky.clouds
            val tocken1 = weather.value ?: ""
            val tocken2 = tocken1
            val fraction = 0f
            if (fraction == 0f) {
                fillSchemeForWeather(currentScheme, tocken1)
            } else {
                fillSchemeForWeather(clearScheme, tocken1)
                fillSchemeForWeather(overcastScheme, tocken2)
                copyDefaults(clearScheme, currentScheme)
                blendSchemes(clearScheme, overcastScheme, currentScheme, fraction)
            }
            uiManager.properties = HashMap<String, Any?>(currentScheme)
            uiManager.fireChangeEvent()
        }
    }

    /**
     * Takes one of three branches: overcast weather, a sun at elevation -7 or above, or a lower
     * sun. focusColor is written first in every branch, and is darker below elevation -1.
     */
    private fun fillSchemeForWeather(scheme: HashMap<String, Any>, weather: String) {
        val skyKeyFrame = landscapeHost.context.momentModel.astro.getSunMoonState()
        val sunAltitude = skyKeyFrame.sun.elevation
        scheme["focusColor"] = if (sunAltitude < -1.0) 0x1b3853 else 0x2b6794
        // Tints the sky colour, fixes saturation at 0.2 and takes 90% of the tinted brightness,
        // clamped to 0.15..0.65; the dark background is 0.12 darker, floored at 0.05. For example,
        // V 0.8 gives 0.72, clamped to 0.65, with the dark background at 0.53.
        if (Assertions.matches(weather, "overcast")) {
            val sky = landscapeHost.context.skyColorModel.currentColor
            ColorConverter.rgbToHsv(sky, hsvColor)
            val original = hsvColor.getV()
            ColorConverter.rgbToHsv(ColorUtil.multiply(0xacc3d6, sky), hsvColor)
            hsvColor.setS(0.2f)
            var v = hsvColor.getV()
            v *= 0.9f
            if (v > 0.65f) {
                v = 0.65f
            }
            if (v < 0.15f) {
                v = 0.15f
            }
            hsvColor.setV(v)
            val first = ColorConverter.hsvToRgb(hsvColor)
            v = if (v - 0.12f < 0.05f) 0.05f else v - 0.12f
            hsvColor.setV(v)
            val second = ColorConverter.hsvToRgb(hsvColor)
            copyDefaults(daySchemeBase, scheme)
            scheme["backgroundColor"] = first
            scheme["darkBackgroundColor"] = second
            scheme["backgroundAlpha"] = 0.65f
            scheme["darkBackgroundAlpha"] = 0.65f
            // Text alpha changes only when the untinted sky's V is at or below 0.75: it falls from
            // 1.0 at V 0.75 toward the fallback alpha of 0.6 at V 0.3.
            if (original <= 0.75f) {
                scheme["alpha"] = MathUtils.interpolate(original, 0.75f, 0.3f, 1.0f, fallbackScheme["alpha"] as Float)
            }
            return
        }
        val sky = landscapeHost.landscape.view.skyModel
        // Not overcast and the sun at -7 or above: the background follows a sampled sky gradient
        // colour.
        if (sunAltitude >= -7) {
            copyDefaults(nightSchemeBase, scheme)
            var backgroundAlpha = nightSchemeBase["backgroundAlpha"] as Float
            // power picks the gradient sample, so 0.5 reads index 127; partly cloudy weather moves
            // it from 0.5 at elevation 5 toward 0.3 at elevation 3.
            var power = 0.5f
            if (Assertions.matches(weather, "clear")) {
                backgroundAlpha = 0.45f
            } else if (Assertions.matches(weather, "partlyCloudy")) {
                power = MathUtils.interpolate(sunAltitude.toFloat(), 5.0f, 3.0f, 0.5f, 0.3f)
                backgroundAlpha = 0.8f
            }
            val c = sky.getGradientColor((255 * power).toInt())
            ColorConverter.rgbToHsv(c, hsvColor)
            // t is 0 at elevation 9 and 1 at elevation -7; at elevation 1, t is 0.5.
            var t = ((sunAltitude - 9) / -16).toFloat()

            // Below elevation 9 both alphas fade with t; at t 0.5 the text alpha is 1 - 0.5 * 0.4
            // = 0.8 and the background alpha is scaled by 0.6.
            if (sunAltitude < 9) {
                scheme["alpha"] = 1.0f - t * (1.0f - fallbackScheme["alpha"] as Float)
                backgroundAlpha *= 1.0f - t * 0.8f
            }
            scheme["backgroundAlpha"] = backgroundAlpha
            // Mostly cloudy replaces the alpha computed above. Saturation goes from 0.4 to 0.2 as
            // elevation drops from 10 to 5, the brightness is 90% of the sample, the dark
            // background is 0.1 darker (floored at 0.15), and both alphas go from 0.8 to 0.6 as
            // elevation drops from 5 to 2.
            if (Assertions.matches(weather, "mostlyCloudy")) {
                t = sunAltitude.toFloat()
                var a = MathUtils.interpolate(t, 10.0f, 5.0f, 0.4f, 0.2f)
                hsvColor.setS(a)
                a = hsvColor.getV() * 0.9f
                hsvColor.setV(a)
                val c1 = ColorConverter.hsvToRgb(hsvColor)
                a = if (a - 0.1f < 0.15f) 0.15f else a - 0.1f
                hsvColor.setV(a)
                val c2 = ColorConverter.hsvToRgb(hsvColor)
                a = MathUtils.interpolate(t, 5.0f, 2.0f, 0.8f, 0.6f)
                scheme["backgroundAlpha"] = a
                scheme["darkBackgroundAlpha"] = a
                scheme["backgroundColor"] = c1
                scheme["darkBackgroundColor"] = c2
                return
            }
            // Saturation is capped at 0.5; for any weather but partly cloudy the colour is
            // darkened by 0.1, and the dark background sits a further 0.15 below that.
            if (hsvColor.getS() > 0.5f) {
                hsvColor.setS(0.5f)
            }
            var v3 = hsvColor.getV()
            if (!Assertions.matches(weather, "partlyCloudy")) {
                v3 -= 0.1f
                hsvColor.setV(v3)
            }
            val c4 = ColorConverter.hsvToRgb(hsvColor)
            hsvColor.setV(v3 - 0.15f)
            val c5 = ColorConverter.hsvToRgb(hsvColor)
            // Both alphas end 0.05 above the computed value, so a clear sky at elevation 9 or more
            // goes from 0.45 to 0.5.
            scheme["backgroundAlpha"] = backgroundAlpha + 0.05f
            scheme["darkBackgroundAlpha"] = backgroundAlpha + 0.05f
            scheme["backgroundColor"] = c4
            scheme["darkBackgroundColor"] = c5
            return
        }

        var transition = 0f
        if (sunAltitude > -7) {
            transition = ((sunAltitude - 0) / -7).toFloat()
        } else {
            transition = 1.0f
        }
        // A sun below -7 gets the fallback defaults, with backgrounds taken from the gradient
        // colour at index 0.
        copyDefaults(fallbackScheme, scheme)

        var c = sky.getGradientColor(0)
        ColorConverter.rgbToHsv(c, hsvColor)
        // The light background is 0.15 brighter than the sample; setting V back to value - 0.15
        // restores the sample's own brightness for the dark background.
        var value = hsvColor.getV() + 0.15f
        hsvColor.setV(value)
        val color = ColorConverter.hsvToRgb(hsvColor)
        hsvColor.setV(value - 0.15f)
        var darkBackgroundColor = ColorConverter.hsvToRgb(hsvColor)
        var backgroundColor = color
        if (sunAltitude > -7) {
            val color3 = 0x4c525a
            backgroundColor = ColorUtil.mix(color3, color, transition)
            darkBackgroundColor = ColorUtil.mix(0x3d4044, darkBackgroundColor, transition)
        }
        scheme["backgroundColor"] = backgroundColor
        scheme["darkBackgroundColor"] = darkBackgroundColor
    }

    /**
     * Scheme for picture landscapes without a sky, where only the sun's elevation matters. Between
     * elevation 0 and -7 the two background brightnesses fall toward 0.15 and 0.08 and the text
     * alpha falls from 0.9 toward 0.5, while both background alphas stay at 0.95.
     */
    private fun fillDefaultSky(scheme: HashMap<String, Any>) {
        val v = landscapeHost.context.momentModel.astro.getSunMoonState()
        val altitude = v.sun.elevation
        val focusColor = if (altitude < -1.0) 0x1b3853 else 0x2b6794
        val c = 0x4c5b6d
        ColorConverter.rgbToHsv(c, hsvColor)
        hsvColor.setV(MathUtils.interpolate(altitude.toFloat(), 0.0f, -7.0f, hsvColor.getV(), 0.15f))
        val color = ColorConverter.hsvToRgb(hsvColor)
        ColorConverter.rgbToHsv(0x35404d, hsvColor)
        hsvColor.setV(MathUtils.interpolate(altitude.toFloat(), 0.0f, -7.0f, hsvColor.getV(), 0.08f))
        val darkBackgroundColor = ColorConverter.hsvToRgb(hsvColor)
        scheme["focusColor"] = focusColor
        scheme["backgroundAlpha"] = 0.95f
        scheme["darkBackgroundAlpha"] = 0.95f
        scheme["backgroundColor"] = color
        scheme["darkBackgroundColor"] = darkBackgroundColor
        scheme["color"] = 0xffffff
        scheme["alpha"] = MathUtils.interpolate(altitude.toFloat(), 0.0f, -7.0f, 0.9f, 0.5f)
    }

    companion object
}
