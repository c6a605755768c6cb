/*
 * Keeps the sky's geometry (size, offset, scale) and turns the sun's and moon's azimuth and
 * elevation into points on that surface. It also builds the sky colour gradient, tints it with the
 * mist cover's alpha gradient and caches the result. Setters that change something and the
 * landscape listener write flags into one pending SkyEvent through getRenderState, which also
 * schedules validateRunnable to dispatch that event on changeEvent. The listener clears the colour
 * cache and recomputes the sun's vertical scope on relevant landscape changes. dispose removes the
 * listener and unregisters the mist cover.
 */
package app.sky2

import animation.MultiValueAnimator
import animation.Property
import app.config2.DebugFlags
import app.config2.Log2
import app.config2.Task2
import app.datetime.DateTimeUtils
import app.datetime.TimeUtils
import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import app.moment.MomentDelta
import app.moment.MomentModel
import gradient.GradientPoint
import gradient.getLinearAlphaColor
import java.util.Calendar
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.pixi.Matrix2
import rs.lib.thread.ScheduledTask
import rs.lib.mp.time.Moment

class SkyModel(landscapeContext: LandscapeContext) {
    var landscapeContext: LandscapeContext = landscapeContext
    var changeEvent = EventDispatcher<DeltaEvent>()
    /**
     * Pending event; null when nothing is waiting, and cleared again just before each dispatch.
     */
    private var renderState: SkyEvent? = null
    /**
     * Filled lazily by getColorGradient; deltaListener sets it to null on whole, astro, size or
     * view changes so the next read rebuilds it.
     */
    private var cachedColors: ArrayList<GradientPoint>? = null
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Both stay -1 until setSize stores positive values.
     */
    private var width = -1f
    private var height = -1f
    private var timeOverride = Float.NaN
    private var whiteAlpha = 1f
    /**
     * Animating this binding goes through setWhiteAlpha, so each animated step flags alphaChanged.
     */
    private val whiteAlphaBinding = MultiValueAnimator.bind(this, WhiteAlphaProperty())

    // cached reference to location model
    var locationModel: MomentModel = landscapeContext.momentModel
    private var horizonOffset = 0f
    var cachedSunPoint: Matrix2? = null
    /**
     * NaN means getSunXForAzimuth spreads azimuth across the full width.
     */
    private var sunXOverride = Float.NaN

    /**
     * Vertical angle scope.
     */
    private var sunVerticalAngle = 40f
    /**
     * Placeholder points whose x (elevation) and y (vertical position) vectors getSunYForElevation
     * overwrites on every call, so the curve always reflects the current size and wind.
     */
    private val gradientInterpolator = Interpolator(
        arrayOf<InterpolationPoint>(
            InterpolationPoint(0f, 0),
            InterpolationPoint(0f, 0f),
            InterpolationPoint(0f, 0f),
            InterpolationPoint(
                0f, 0f
            )
        )
    )

    private val colorGradient = ColorGradient()

    private var scale = 1f
    private var enabled = true
    private var skyColor = 0xE0E0E0
    private var groundColor = 0x9DAAB2
    private var brightness = 1f

    /**
     * Temp color and alpha.
     */
    private val tmpColor = ColorAlpha()
    /**
     * Takes the pending state and dispatches it; it does nothing when no state is pending.
     */
    private val validateRunnable: Task2 = object : Task2 {
        public override fun run() {
            val state: SkyEvent? = renderState
            if (state == null) {
                return
            }
            val e: DeltaEvent = DeltaEvent(Event.CHANGE, state)
            // Cleared before dispatch so that a listener calling getRenderState starts a new event
            // instead of changing the one being sent.
            renderState = null
            changeEvent.dispatch(e)
        }
    }

    private val deltaListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        public override fun onEvent(e: DeltaEvent?) {
            // The delta must be a LandscapeDelta; any other type throws ClassCastException.
            val d: LandscapeDelta = (e as DeltaEvent).delta as LandscapeDelta
            // Getting the state schedules a dispatch, so each landscape change sends a SkyEvent
            // carrying the delta even when no flag below is set.
            val state: SkyEvent = getRenderState()
            state.landscapeDelta = d
            val momentDelta: MomentDelta? = d.momentDelta
            // && binds tighter than ||, so this reads: d.all, or a non-null momentDelta with
            // astroChanged.
            if (d.all || momentDelta != null && momentDelta.astroChanged) {
                // reset color cache
                cachedColors = null
            }
            if (d.sizeChanged || d.viewChanged) {
                state.allChanged = true
                cachedColors = null
            }
            // The ?: false fallbacks treat a missing moment or location delta as unchanged.
            if (d.all
                || momentDelta != null && momentDelta.all
                || d.locationChanged
                || momentDelta?.locationDelta?.all ?: false
                || momentDelta?.locationDelta?.infoChanged ?: false
            ) {
                updateSunAngles()
            }
        }
    }

    /**
     * Runs validateRunnable later; getRenderState schedules it and flushValidation starts it.
     */
    private val validateTask = ScheduledTask(validateRunnable, "SkyModel.validate()")

    /**
     * Elevation span, in degrees, used by adjustElevation and elevationToY.
     */
    private val updateInterval = 20f
    private val overcast = SkyMistCover(this)

    /**
     * Sun angles are computed before the listener is registered, so the scope is set even before
     * the first change.
     */
    init {
        val point: Matrix2 = Matrix2()
        updateSunAngles()
        landscapeContext.onChange.add(deltaListener)
    }

    /**
     * Maps azimuth to x. Latitudes at or below zero rotate the azimuth by 180 degrees, and a
     * sunXOverride narrows the span and centres it in the width.
     */
    private fun getSunXForAzimuth(azimuth: Float): Float {
        if (java.lang.Float.isNaN(width)) {
            Log2.warning("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info = locationModel.location.getCurrentInfo()
        if (info == null) {
            Log2.warning("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        // for non-positive latitudes the azimuth is turned by 180 degrees
        val ratio =
            (if (info.getGeoInfo().getLatitude() > 0) azimuth else (azimuth + 180) % 360) / 360
        var x: Float = width
        if (!java.lang.Float.isNaN(sunXOverride)) {
            x = sunXOverride
        }
        // Width 1000 and azimuth 90 at a positive latitude give ratio 0.25: x is 250 with no
        // override, and 500*0.25 + 250 = 375 with override 500.
        return x * ratio + (width - x) / 2
    }

    /**
     * Sets vertical scope of the sun movement.
     * @param angle
     */
    private fun setSunVerticalAngle(angle: Float) {
        // An out-of-range angle is logged and ignored, and the previous value is kept.
        if (angle < 1f || angle > 90f) {
            Log2.warning("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$angle")
            return
        }
        sunVerticalAngle = angle
    }

    private fun getOvercastHeight(fraction: Float): Float {
        return (OvercastHeightTable.interpolator.get(fraction) as Float) * 66
    }

    /**
     * Builds a four-point curve: -0.833 degrees maps below the bottom, 0 to height, 8 to height-66
     * and sunVerticalAngle to the wind-based top. It then reads y for the given elevation, so at 0
     * degrees y equals height.
     */
    private fun getSunYForElevation(elevation: Double): Float {
        // don't let sky to over-expand
        val windRange: Float = Math.min(landscapeContext.getWindStrength() / scale, height - 132)
        val overcastHeight = -0.8333333f
        val h = getOvercastHeight(overcastHeight)
        val overcastRest: Float = height + h / 2
        val p = sunVerticalAngle

        // lowest point, below the horizon
        gradientInterpolator.xVector.set(0, overcastHeight)
        gradientInterpolator.yVector.set(0, overcastRest)

        // horizon point
        gradientInterpolator.xVector.set(1, 0f)
        gradientInterpolator.yVector.set(1, height)

        // this point is 8 degrees above the horizon
        gradientInterpolator.xVector.set(2, 8f)
        gradientInterpolator.yVector.set(2, height - 66)

        // top point
        gradientInterpolator.xVector.set(3, p)
        gradientInterpolator.yVector.set(3, windRange)
        return gradientInterpolator.get(elevation.toFloat()) as Float
    }

    /**
     * Sets the sun computer to the current day's start with its hour field set to 12, converted to
     * GMT, and stores the sun elevation at that time as the vertical scope.
     */
    private fun updateSunAngles() {
        val controller = landscapeContext.getEnvironmentModel()
        val model = controller.sunMoonStateComputer
        val moment: Moment = locationModel.getMoment()
        val startOfDay: Long = moment.getDayStart()
        val calendar = DateTimeUtils.calendar
        calendar.setTime(startOfDay)
        calendar.set(Calendar.HOUR, 12)

        model.setTime(
            TimeUtils.toGmt(
                calendar.get(), moment.timeZone
            )
        )
        // With no current info the scope keeps its previous value.
        val mainInfo = controller.getCurrentInfo() ?: return
        val position = model.getSunPosition(mainInfo.getGeoInfo())
        // An elevation outside 1..90 is rejected and the old value kept, 40 at first; an accepted
        // value below 10 is raised to 10, so 5 becomes 10.
        setSunVerticalAngle(position.elevation.toFloat())
        if (sunVerticalAngle < 10f) {
            setSunVerticalAngle(10f)
        }
    }

    /**
     * Clamps to 90 and compresses everything above three quarters of updateInterval. With 20 the
     * limit is 15 and reduceBy is 5, so 52.5 maps to 15 + 5*37.5/75 = 17.5 and 90 maps to 20.
     * Values at or below 15, negatives included, pass through unchanged.
     */
    private fun adjustElevation(elevation: Double, updateInterval: Float): Double {
        var elevation: Double = elevation
        if (elevation > 90) {
            Log2.warning("elevation > 90, value=$elevation")
            elevation = 90.0
        }

        // slow down the sun above 3/4 of the range
        val limit: Float = 3 * updateInterval / 4
        val reduceBy: Float = updateInterval * 1 / 4
        if (elevation > limit) {
            return limit + reduceBy * (elevation - limit) / (90f - limit)
        }
        return elevation
    }

    /**
     * Ignores sunXOverride and does no centring: at a positive latitude x is width*azimuth/360.
     */
    private fun azimuthToX(azimuth: Double): Float {
        // Throws if location info is missing, unlike getSunXForAzimuth, which returns NaN
        // instead.
        val info = checkNotNull(locationModel.location.getCurrentInfo())
        var x: Double
        if (info.getGeoInfo().getLatitude() > 0) {
            x = width * azimuth / 360
        } else {
            x = width * ((azimuth + 180) % 360) / 360
        }
        return x.toFloat()
    }

    /**
     * Uses the true sun position and getSunYForElevation, unlike getScaledSunPoint, which uses
     * displayPosition and elevationToY.
     */
    fun getScaledSunPosition(point: Matrix2): Matrix2 {
        fillSunPosition(point)
        point.x = point.x * scale
        point.y = point.y * scale
        return point
    }

    fun fillSunPosition(point: Matrix2): Matrix2 {
        val azimuth: Double = locationModel.getAstro().getSunState().position.azimuth
        val elevation = getSunElevation().toDouble()
        point.x = getSunXForAzimuth(azimuth.toFloat())
        point.y = getSunYForElevation(elevation)
        return point
    }

    fun getSunElevation(): Float {
        return locationModel.getAstro().getSunState().position.elevation.toFloat()
    }

    fun getWhiteAlpha(): Float {
        return whiteAlpha
    }

    fun getWhiteAlphaProperty(): MultiValueAnimator {
        return whiteAlphaBinding
    }

    fun getWidth(): Float {
        return width
    }

    fun getOffsetX(): Float {
        return offsetX
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    /**
     * Marks everything changed and schedules a dispatch.
     */
    fun invalidate() {
        val state: SkyEvent = getRenderState()
        state.allChanged = true
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * True only when cloudiness is exactly 1.
     */
    fun isFullDay(): Boolean {
        return locationModel.getWeather().sky.getCloudiness() == 1f
    }

    /**
     * Day light: the sun is above the civil twilight limit (-6 degrees), too bright for stars.
     */
    fun isDay(): Boolean {
        return getSunElevation() >= -6
    }

    /**
     * Same -6 threshold as isDay, but always false when isFullDay holds.
     */
    fun isSunVisible(): Boolean {
        if (isFullDay()) return false
        return getSunElevation() >= -6
    }

    /**
     * Linear map where updateInterval degrees span at least 132 units above the bottom. Height 600
     * and wind/scale 67 give a span of 500, so 10 degrees maps to 600 - 0.5*500 = 350, and
     * negative elevations fall below height.
     */
    fun elevationToY(elevation: Double): Float {
        val windRange: Float = landscapeContext.getWindStrength() / scale + 33f
        val yByElevationRange = Math.max(132f, (height - windRange)).toDouble()
        return height - (elevation / updateInterval * yByElevationRange).toFloat()
    }

    /**
     * Returns the pending state, creating it on first use, and schedules a dispatch. Changes
     * accumulate until the scheduled run or flushValidation.
     */
    fun getRenderState(): SkyEvent {
        var state: SkyEvent? = renderState
        if (state == null) {
            state = SkyEvent()
            renderState = state
        }
        // Scheduled on every call; calls made before the run share one state.
        validateTask.scheduleRun()
        return state
    }

    fun setTimeOverride(timeOverride: Float) {
        this.timeOverride = timeOverride
    }

    fun setOffset(offsetX: Float, offsetY: Float) {
        // Unchanged values return early, so they raise no event.
        if (this.offsetX == offsetX && this.offsetY == offsetY) {
            return
        }
        this.offsetX = offsetX
        this.offsetY = offsetY
        getRenderState().setOffsetChanged(true)
    }

    fun setScale(scale: Float) {
        if (this.scale == scale) {
            return
        }
        this.scale = scale
        getRenderState().sizeChanged = true
    }

    fun setSize(width: Float, height: Float) {
        if (java.lang.Float.isNaN(width) || width <= 0) {
            Log2.error("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }
        // Height is checked only when DebugFlags.isDebug is set; otherwise any height is stored.
        if ((java.lang.Float.isNaN(height) || height <= 0) && DebugFlags.isDebug) {
            Log2.error("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        getRenderState().sizeChanged = true
        // A resize also invalidates the mist cover.
        overcast.invalidate()
    }

    /**
     * Schedules no render event; setting NaN restores the full-width mapping.
     */
    fun setSunXOverride(x: Float) {
        if (sunXOverride == x) {
            return
        }
        sunXOverride = x
    }

    fun getSunXOverride(): Float = sunXOverride

    fun setWhiteAlpha(whiteAlpha: Float) {
        if (this.whiteAlpha == whiteAlpha) {
            return
        }
        this.whiteAlpha = whiteAlpha
        getRenderState().alphaChanged = true
    }

    fun flushValidation() {
        validateTask.start()
    }

    /**
     * Display elevation is adjusted, turned into y, then into a fraction of height that selects a
     * gradient colour; y 350 of 600 reads ratio about 148.8.
     */
    fun getSunColor(): Int {
        return getColorForAlpha(elevationToY(getAdjustedElevation().toDouble()))
    }

    fun dispose() {
        landscapeContext.onChange.remove(deltaListener)
        overcast.unregister()
        // If the animator is still running when the model is disposed, it is ended.
        if (whiteAlphaBinding.isRunning()) {
            whiteAlphaBinding.end()
        }
    }

    /**
     * Walks the stops in order and mixes the colours of the first stop whose ratio is at least
     * alpha and the stop before it. For stops at 0, 125 and 255, alpha 200 mixes the last two with
     * f = 75/130 ≈ 0.58. Alpha at or below the first ratio returns that stop's colour, and alpha
     * above the last ratio returns -1.
     */
    fun getGradientColor(alpha: Int): Int {
        if (alpha < 0 || alpha > 255) throw java.lang.RuntimeException("ratio is out of range, ratio=$alpha")
        val gradient: List<GradientPoint> = getColorGradient()
        var lower: GradientPoint? = null
        var i: Int = 0
        val n: Int = gradient.size
        while (i < n) {
            val upper: GradientPoint = gradient.get(i)
            if (alpha <= upper.ratio) {
                if (lower == null) {
                    return upper.color
                }
                // The previous stop did not match, so alpha > lower.ratio, upper.ratio is at least
                // alpha and f lies in (0, 1] with no division by zero.
                val f: Float = (alpha - lower.ratio) / (upper.ratio - lower.ratio)
                return ColorUtils.mix(lower.color, upper.color, f)
            }
            i++
            lower = upper
        }
        return -1
    }

    fun getBrightness(): Float {
        return brightness
    }

    /**
     * Returns the sky gradient where ratio goes from 0 (top) to 255 (bottom)
     */
    fun getColorGradient(): ArrayList<GradientPoint> {
        // Must run on the renderer thread. The cached list itself is returned, so callers share
        // one mutable instance.
        landscapeContext.renderer.threadController.checkThread()
        var list: ArrayList<GradientPoint>? = cachedColors
        if (list != null) return list
        landscapeContext.renderer.threadController.checkThread()
        val elevation: Float = locationModel.getAstro().getSunState().position.elevation.toFloat()
        list = colorGradient.computeGradient(elevation) as ArrayList<GradientPoint>
        val overcastAlphaGradient: ArrayList<GradientPoint>? = overcast.getAlphaGradient()
        if (overcastAlphaGradient != null) {
            for (i in list.indices) {
                val point: GradientPoint = list.get(i)
                // Each stop takes the mist alpha and colour at its own ratio and has them blended
                // in, which changes the point in place.
                getLinearAlphaColor(overcastAlphaGradient, point.ratio, tmpColor)
                point.color = ColorUtils.blend(point.color, tmpColor.alpha, tmpColor.color)
            }
        }
        // The cache holds the blended list, so the blend is not repeated until the cache is
        // cleared.
        cachedColors = list
        return list
    }

    fun getHeight(): Float {
        return height
    }

    fun getTimeOverride(): Float {
        return timeOverride
    }

    fun getHorizonOffset(): Float {
        return horizonOffset
    }

    fun getOvercast(): SkyMistCover {
        return overcast
    }

    /**
     * The mist cover, read by height.
     */
    fun heightGradient(): SkyMistCover = overcast

    /**
     * Table value at the adjusted elevation, scaled by 64.
     */
    fun getHorizonHeight(): Float {
        val elevation = getAdjustedElevation().toDouble()
        return 64 * (HorizonHeightTable.interpolator.get(elevation.toFloat()) as Float)
    }

    /**
     * Returns sun point without scaling
     */
    fun getSunPoint(outPoint: Matrix2): Matrix2 {
        // When cachedSunPoint is set, its coordinates are copied instead of being computed.
        if (cachedSunPoint == null) {
            val azimuth: Double = locationModel.getAstro().getSunState().displayPosition.azimuth
            val elevation = getAdjustedElevation()
            outPoint.x = azimuthToX(azimuth)
            outPoint.y = elevationToY(elevation.toDouble())
        } else {
            outPoint.x = (cachedSunPoint as Matrix2).x
            outPoint.y = (cachedSunPoint as Matrix2).y
        }
        return outPoint
    }

    /**
     * Returns moon point without scaling, placed by the moon's azimuth and elevation as the sun
     * point is by the sun's.
     */
    fun getMoonPoint(outPoint: Matrix2): Matrix2 {
        val moon = locationModel.getAstro().getSunMoonState().moon
        outPoint.x = azimuthToX(moon.azimuth)
        outPoint.y = elevationToY(adjustElevation(moon.elevation, updateInterval))
        return outPoint
    }

    fun getScaledSunPoint(point: Matrix2): Matrix2 {
        getSunPoint(point)
        point.x = point.x * scale
        point.y = point.y * scale
        return point
    }

    fun getAdjustedElevation(): Float {
        val elevation: Double = locationModel.getAstro().getSunState().displayPosition.elevation
        return adjustElevation(elevation, updateInterval).toFloat()
    }

    fun getGroundColor(): Int {
        return groundColor
    }

    fun getSkyColor(): Int {
        return skyColor
    }

    fun getScale(): Float {
        return scale
    }

    /**
     * Clamps y/height to 0..1 and reads the gradient at that fraction of 255; y 450 of 600 reads
     * ratio 191.25. Height 0 or a missing colour gives white.
     */
    fun getColorForAlpha(y: Float): Int {
        if (height == 0f) {
            return 0xffffff
        }
        var alpha: Float = y / height
        if (alpha < 0) alpha = 0f
        if (alpha > 1) alpha = 1f
        val ca: ColorAlpha? = getLinearAlphaColor(getColorGradient(), alpha * 255, tmpColor)
        if (ca == null) {
            Log2.warning("alphaColor is null")
            return 0xffffff
        }
        return ca.color
    }

    fun getSunGlowColor(): Int {
        val elevation = getSunElevation()
        // Looked up by raw elevation, not the adjusted one.
        return SunGlowTable.interpolator.get(elevation) as Int
    }

    fun getOvercastLevel(): Float {
        // The sun elevation is the table input, scaled by 66 as in getOvercastHeight.
        return getOvercastHeight(getSunElevation())
    }

    /**
     * Exposes whiteAlpha to the animator; writes go through setWhiteAlpha so changes are flagged.
     */
    class WhiteAlphaProperty : Property<SkyModel, Float>("whiteAlpha") {
        public override fun getValue(ob: SkyModel): Float {
            return ob.getWhiteAlpha()
        }

        public override fun setValue(ob: SkyModel, value: Float) {
            ob.setWhiteAlpha(value)
        }
    }

    companion object {
        private val overcastGradient: ArrayList<GradientPoint> by lazy {
            val gradient: ArrayList<GradientPoint> = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(0xACC3D6, 0f))
            gradient.add(GradientPoint(0x9DAAB2, 255f))
            gradient
        }

        /**
         * Clamps exp(hdr*3.2894 - 0.2)*0.045529 to 0..1; hdr 0 gives about 0.037 and hdr 1 gives
         * about 1. The exponential is positive, so only the upper bound ever applies.
         */
        fun getHazeAmount(hdrValue: Float): Float {
            val EXP_COEFF = 0.045529f
            return Math.min(
                1f, Math.max(
                    0f, Math.exp(hdrValue * 3.2894 - 0.2).toFloat() * EXP_COEFF
                )
            )
        }
    }
}
