package app.landscape4

import app.assets.AssetManager2
import app.assets.ClipFactory
import app.assets.SoundBase
import app.config2.Log2
import app.config2.Task2
import app.datetime.SunModel
import app.dates.SeasonalVisibility
import app.egg.EggModel
import app.location.LocationController
import app.moment.DeltaFlags
import app.moment.MomentDay
import app.moment.MomentModel
import app.moment.SunMoonController
import events.FontStyle
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorHsl
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.AbstractRenderer
import render.GlRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.thread.ScheduledTask
import rs.lib.mp.time.Moment
import weather.CurrentWeather
import kotlin.math.min

/**
 * Shared landscape state built on a MomentModel. Setters record their changes in one pending
 * LandscapeDelta, and a scheduled task later dispatches it as one onChange event.
 */
open class LandscapeContext(@get:JvmName("rendererValue") val renderer: AbstractRenderer, val momentModel: MomentModel, soundManager: AssetManager2?) {
    var name:String? = null
    @JvmField
    val sun: SunModel

    /**
     * The frame ticker of the landscape (the same object as sun).
     */
    @JvmField
    val ticker: SunModel
    @JvmField
    val precipitation: SeasonalVisibility

    var wind2 = 0f

    @JvmField
    val light: EggModel

    /**
     * The egg hunt of the landscape (the same object as light).
     */
    @JvmField
    val eggModel: EggModel
    var skyTransform: FontStyle? = null
    var groundTransform: FontStyle? = null

    var index = 0

    private var pendingDelta: LandscapeDelta? = null
    private var colorTransform: ColorHsl = ColorHsl()
    private var enabled = false
    var active = false
        set(value) {
            if (active == value) return
            field = value
            // Any change of activity invalidates the whole landscape.
            getOrCreateDelta().all = true
        }

    private var sunEnabled = true
    private var ambientEnabled = true
    private var lightingIndex = 0
    private var windStrength = 0f
    private var windDirection = 180f
    var momentSubscription: SoundBase? = null
        private set

    /**
     * The sound player of the landscape (the sound made from the sound manager), null without one.
     */
    val soundBase: SoundBase? get() = momentSubscription

    /**
     * The sound manager the context was made with (null when the landscape has no sound).
     */
    @JvmField
    val soundManager: AssetManager2? = soundManager
    var dirty = false

    /**
     * The landscape is shown on trial, before it is kept for the location; the preview bar over the
     * landscape (LandscapePreview) shows while it is set, and keeping or cancelling clears it.
     */
    @JvmField
    var previewMode = false

    var tag: String? = null
    /** The role of the app that shows the landscape (AppBase.role), set by the landscape controller. */
    var role = 0
    var textures = LandscapeTextures()
    /** Height of the screen's top area (status bar, wallpaper's top dim) over the landscape, set by the wallpaper views. */
    var topOffset = 0f

    /**
     * Applies and clears the pending delta before dispatching it. Listeners that change state
     * during dispatch therefore start a new delta and do not mutate the one being sent.
     */
    private val validateTask = object : Task2 {
        override fun run() {
      if (pendingDelta == null) {
        Log2.i("LandscapeContext.validate(), delta is null")
        return
      }
      val delta = checkNotNull(pendingDelta)

      delta.applyTo(this@LandscapeContext)
      pendingDelta = null
      val e = DeltaEvent(Event.delta(), delta)
      onChange.dispatch(e)
        }
    }
    private var validateThread = ScheduledTask(validateTask, "LandscapeContext.validate()")
    val moment: Moment

    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()
    @JvmField
    val onUpdate = EventDispatcher<DeltaEvent>()

    @JvmField
    val skyColorModel = SkyColorModel(this)
    @JvmField
    val fog = Fog(this)
    @JvmField
    val thunderModel = ThunderModel(this)
    @get:JvmName("skyModelValue")
    val skyModel: SunMoonController get() = momentModel.getAstro()

    fun getSkyModel(): SunMoonController = skyModel

    fun getMoonModel(): SunMoonController = skyModel

    /**
     * The colour mode of the landscape; 4 shows the land cover-fitted, without the stored
     * transform.
     */
    var colorIndex: Int
        get() = index
        set(value) {
            index = value
        }

    fun isActive(): Boolean = active

    fun getRenderer(): AbstractRenderer = renderer

    @get:JvmName("momentDayValue")
    val momentDay: MomentDay get() = momentModel.getDay()

    fun getMomentDay(): MomentDay = momentDay

    @get:JvmName("environmentModelValue")
    val environmentModel: LocationController get() = momentModel.location

    fun getEnvironmentModel(): LocationController = environmentModel

    /**
     * Every change cancels the scheduled validation, so a burst of changes merges into one delta.
     * resume() has to start it again.
     */
    fun getOrCreateDelta(): LandscapeDelta {
        var delta = pendingDelta
        if (delta == null) {
            delta = LandscapeDelta()
            pendingDelta = delta
        }
        validateThread.scheduleRun()
        return delta
    }

    val stage: Stage
        get() {
            return renderer.createRenderState()
    }

    val weather: CurrentWeather get() = momentModel.getWeather()

    /**
     * Returns +1 or -1 from where the weather wind comes from relative to windDirection (180 by
     * default). Example: from 270 gives diff 90, so (90+360)%360-180 = -90, which yields -1. A
     * missing direction (NaN) gives NaN.
     */
    private val windSign: Float get() {
        val windFrom = weather.wind.direction.value
        var signValue = 0f
        val diff = windFrom - windDirection
        signValue = -180 + ((diff + 360F) % 360F)
        signValue = if (signValue.isNaN()) signValue else if (signValue >= 0) 1f else -1f
        return signValue
    }

    init {
        instanceCount += 1
        sun = SunModel()
        ticker = sun
        // The seasonal visibility reads the moment, so the moment comes first.
        moment = momentModel.getMoment()
        precipitation = SeasonalVisibility(this)

        light = EggModel()
        eggModel = light
        if (soundManager != null) {
            momentSubscription = ClipFactory.createSound(soundManager)
        }
        momentModel.changeEvent.addFunction(::onMomentModelChange)
        // The ticker moves once a drawn frame, on the GL thread, by the frame's time.
        (renderer as GlRenderer).frameEvent.addFunction(::onFrame)
        val flags = DeltaFlags()
        flags.all = true
        // Runs once with all=true so the models start from the current moment state.
        onMomentModelChange(DeltaEvent(Event.delta(), flags))
    }

    private fun onFrame(e: Any?) {
        ticker.tick((renderer as GlRenderer).frameDelta)
    }

    /**
     * Does nothing until the location has current info. The recompute order matters: ground colour
     * is computed before skyColorModel.refresh, and density and sky after it.
     */
    private fun onMomentModelChange(e: DeltaEvent?) {
        val model = momentModel
        val location = model.location

        if(location.getCurrentInfo()== null){
            return
        }

        thunderModel.onUpdate(null)
        skyColorModel.invalidate()
        fog.updateGroundColor()
        skyColorModel.refresh()
        fog.updateDensityAndSky()

        // The event value is assumed to be DeltaFlags; any other value throws ClassCastException.
        val momentModelDelta = (e as DeltaEvent).value as DeltaFlags
        val delta = getOrCreateDelta()
        if (momentModelDelta.all) {
            delta.all = true
        }
        delta.momentDelta = momentModelDelta
        if (momentModelDelta.weather) delta.weatherChanged = true
        if (momentModelDelta.day) delta.dayChanged = true
        if (momentModelDelta.timeRange != null) {
            delta.locationChanged = true
        }
    }

    fun setSunEnabled(value: Boolean) {
        if (sunEnabled == value) return
        sunEnabled = value
        getOrCreateDelta().all = true
    }

    fun setLightingIndex(value: Int) {
        lightingIndex = value
    }

    fun getLightingIndex(): Int {
        return lightingIndex
    }


    fun setVisible(value: Boolean) {
        if (enabled == value) return
        enabled = value
        getOrCreateDelta().playStateChanged = true
        onUpdate.dispatch(null)
        sun.setEnabled(value)
        thunderModel.setEnabled(value)
    }

    fun setWindStrength(m: Float) {
        if (windStrength == m) return
        windStrength = m
        getOrCreateDelta().all = true
    }

    fun setAmbientEnabled(value: Boolean) {
        if (ambientEnabled == value) return
        ambientEnabled = value
        val delta = getOrCreateDelta()
        // Only marks the delta pending and sets no flag, unlike the other setters.
        delta.isPending = true
    }

    fun isAmbientEnabled(): Boolean {
        return ambientEnabled
    }

    fun resume() {
        momentModel.cancelValidation()
        validateThread.start()
    }

    /**
     * Recomputes every model from the moment model as it is now (as at construction), for example
     * after a season override, and schedules the whole landscape to update.
     */
    fun reset() {
        val flags = DeltaFlags()
        flags.all = true
        onMomentModelChange(DeltaEvent(Event.delta(), flags))
        getOrCreateDelta().all = true
        resume()
    }

    open fun dispose() {
        if (momentSubscription != null) {
            momentSubscription!!.stop()
            momentSubscription = null
        }
        validateThread.onStep()

        momentModel.changeEvent.removeFunction(::onMomentModelChange)
        (renderer as GlRenderer).frameEvent.removeFunction(::onFrame)

        thunderModel.dispose()
        fog.dispose()
        skyColorModel.reset()
        sun.dispose()
        precipitation.dispose()
    }

    fun drawTransform(v: FloatArray, alpha: Float) {
        applyColorTransform(v, alpha)
    }

    fun drawTransformWithTag(v: FloatArray, alpha: Float, tag: String?) {
        applyColorTransform(v, alpha, tag)
    }

    /**
     * Writes 8 floats into v: a scaled RGB multiplier with alpha, then an additive fog overlay.
     * Here alpha is passed to fog.getSkyArgb as a distance.
     */
    @JvmOverloads
    fun applyColorTransform(v: FloatArray, alpha: Float, tag: String? = "ground", tint: Int = 0xffffff) {
        var color:Int
        var groundColor:Int
        val sky = weather.sky
        val cloudiness = sky.cloudiness
        val thunder = thunderModel.isActive()

        groundColor = fog.getSkyArgb(alpha)
        // During thunder the fog overlay is brightened toward white up to the thunder intensity,
        // and the base colour is left white.
        if (thunder) {
            val thunderValue = thunderModel.getVisibleIntensity()
            val groundAlpha = ((groundColor shr 24) and 0xff) / 255f
            val color2 = groundColor and 0xffffff
            val blackColor = 0xffffff
            val groundAlpha2 = Math.max(groundAlpha, thunderValue)
            groundColor = ColorUtils.withAlpha(ColorUtils.composite(blackColor, groundAlpha, color2), groundAlpha2)
            color = 0xffffff

        } else if (tag != "light") {

            color = if (tint == 0xffffff) {
                skyColorModel.currentColor
            } else {
                ColorUtils.multiplyAlpha(tint, skyColorModel.currentColor)
            }

            when (tag) {
                "air_snow" -> {
                    val level = SkyColorModel.airSnowSaturationFactor()
                    colorTransform = ColorConverter.toHsl(color, colorTransform)
                    colorTransform.s = min(1f, colorTransform.s * level)
                    color = ColorConverter.toRgb(colorTransform)
                }
                "snow" -> {
                    colorTransform = ColorConverter.toHsl(color, colorTransform)
                    colorTransform.s = min(1f, colorTransform.s * SkyColorModel.snowSaturationFactor())
                    val color2 = ColorConverter.toRgb(colorTransform)
                    color = ColorUtils.interpolate(color2, color, cloudiness)
                }
            }

        } else {
            color = 0xffffff
        }

        fillColorTransform(v, color, groundColor)
    }

    /**
     * Special events (surprises such as the iceberg and the ship) may be shown only while the fun
     * option is on; the landscape controller hands that option over through setSunEnabled.
     */
    fun canShowSpecialEvents(): Boolean = sunEnabled

    /**
     * The seasonal scene state of the landscape (the same object as precipitation).
     */
    val sceneState: SeasonalVisibility get() = precipitation

    /**
     * Optional effects the host may turn on for this landscape; all are off by default.
     */
    @JvmField
    val features = Features()

    /**
     * Facts about the place the landscape shows.
     */
    @JvmField
    val environment = Environment()

    class Features {
        /** The street landscape adds its seasonal effect part only when this is on. */
        var seasonalEffectEnabled = false

        fun isSeasonalEffectEnabled(): Boolean = seasonalEffectEnabled
    }

    class Environment {
        /** True for a place where no birds fly, so the bird parts stay empty. */
        var birdless = false

        fun isBirdless(): Boolean = birdless
    }

    /**
     * The font of labels painted into the landscape (name boards, posters, the terminal); the parts
     * scale it to their own height.
     */
    @JvmField
    var fontStyle = FontStyle("sans-serif", 24)

    /**
     * The seasonal visibility as the new-year decorations (garlands, firs) watch it (the same object
     * as precipitation).
     */
    @JvmField
    val newYearMonitor: SeasonalVisibility = precipitation

    /**
     * The sound the landscape parts play through (the same as soundManager), null without sound.
     */
    @JvmField
    val audioContext: AssetManager2? = soundManager

    /**
     * A display mode of the landscape that hides some of its decoration; off by default.
     */
    @JvmField
    val mode = Mode()

    private val options = Options()

    private val host = Host()

    /**
     * Numbered landscape options (for example 2: the angel on the town's monument); none by default.
     */
    fun getOptions(): Options = options

    /**
     * The host the landscape runs in, as the parts see it.
     */
    fun getHost(): Host = host

    /**
     * Ice on the landscape's water: while enabled the water and its fog whiten by alpha; off by
     * default.
     */
    @JvmField
    val ice = Ice()

    class Ice {
        private var enabled = false
        private var alpha = 0f

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun getAlpha(): Float = alpha

        fun setAlpha(value: Float) {
            alpha = value
        }
    }

    class Mode {
        @JvmField
        val onChange = EventDispatcher<Event>()
        private var on = false

        fun isOn(): Boolean = on

        fun setOn(value: Boolean) {
            if (on == value) return
            on = value
            onChange.dispatch(Event(Event.CHANGE))
        }
    }

    class Options {
        private val flags = HashSet<Int>()

        fun has(option: Int): Boolean = flags.contains(option)

        fun add(option: Int) {
            flags.add(option)
        }

        fun remove(option: Int) {
            flags.remove(option)
        }
    }

    class Host {
        private val device = Device()

        fun getDevice(): Device = device
    }

    class Device {
        /** The device's model name (android.os.Build.MODEL). */
        fun getModel(): String? = android.os.Build.MODEL
    }

    fun getWindStrength(): Float {
        return windStrength
    }
    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    fun getWindSpeed(): Float = windSpeed

    @get:JvmName("windSpeedValue")
    val windSpeed: Float
        get() {
            var speedValue =  weather.wind.speed.value
            if (speedValue.isNaN()) speedValue = weather.wind.rawSpeed.value
            if (speedValue.isNaN()) speedValue = 0f
            val sign = windSign
            if (sign.isNaN()) {
                Log2.i("wind sign is missing");
                return speedValue;
            }
            return speedValue * sign;
        }

    @get:JvmName("isSunEnabledValue")
    val isSunEnabled: Boolean
        get() = sunEnabled

    fun isSunEnabled(): Boolean {
        return sunEnabled
    }

    /**
     * Applies the pending delta now instead of waiting for the scheduled run.
     */
    fun validate() {
        validateTask.run()
    }

    fun isVisible(): Boolean {
        return enabled
    }

    fun refresh() {
        fog.updateGroundColor()
        skyColorModel.refresh()
        fog.invalidateColors()
    }

    companion object {
        private var instanceCount = 0L

        /**
         * Base colour is scaled by (1 - overlay alpha). Example: a fog alpha byte of 128 gives an
         * overlay alpha of 0.5, so channels become c*0.5/256, and the overlay adds
         * fogChannel*0.5/255.
         */
        private fun fillColorTransform(v: FloatArray, color: Int, alphaColor: Int, alpha: Float = 1f) {
            val overlayAlpha = ((alphaColor shr 24) and 0xff) / 256f * alpha
            val colorScale = alpha * (1 - overlayAlpha) / 256f
            v[0] = ((color shr 16) and  0xff) * colorScale
            v[1] = ((color shr 8) and  0xff) * colorScale
            v[2] = (color and  0xff) * colorScale
            v[3] = alpha

            val overlayScale = overlayAlpha / 255f
            v[4] = ((alphaColor shr 16) and  0xff) * overlayScale
            v[5] = ((alphaColor shr 8) and  0xff) * overlayScale
            v[6] = (alphaColor and  0xff) * overlayScale
            v[7] = 0f

        }
    }
}
