/*
 * Keeps sun and moon positions for a MomentModel's moment and location by feeding its time and geo
 * info into a lazily created AstroCalculator, whose result object also serves as sunMoonState.
 * Location changes, moment changes and the refresh timer only call markDirty, which clears started
 * and flags the model's astro delta. The next start(), which every getter reaches, then runs
 * updateSunMoonState once. The timer exists only while the controller is both active and enabled.
 */
package app.moment

import app.config2.ThreadRegistry
import app.datetime.PeriodicTimer
import app.math.HexUtil
import astro.AstroCalculator
import astro.SkyPosition
import astro.SunMoonResult
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class SunMoonController(private val momentModel: MomentModel) {
    private var timer: PeriodicTimer? = null
    private var enabled = false
    @get:JvmName("sunMoonStateValue")
    lateinit var sunMoonState: SunMoonResult
    /**
     * Acts as the up-to-date flag: it is false after markDirty and true after start(), even when
     * no location info was available.
     */
    private var started = false
    private var active = false
    private val timerListener: EventListener<Event> = this.onTimerTick()
    private val astroLazy: Lazy<AstroCalculator> = lazy {
        AstroCalculator()
    }

    /**
     * Sun elevation override; while NaN the calculated value is kept.
     */
    private var overrideValue = java.lang.Float.NaN

    private val astroCalculator: AstroCalculator
        get() = this.astroLazy.value
    private val locationListener: EventListener<Event> = this.onLocationChange()
    private val momentListener: EventListener<Event> = this.onMomentChange()

    private fun onLocationChange(): EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            markDirty()
        }
    }

    private fun onMomentChange(): EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            markDirty()
        }
    }

    private fun onTimerTick(): EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            markDirty()
            // Besides marking dirty, a tick asks the current thread's scheduler for an apply; a
            // thread without a registered controller throws here.
            momentModel.cancelValidation()
            val controller = ThreadRegistry.getController() ?: throw IllegalStateException("Required value was null.")
            controller.scheduler.requestApply()
        }
    }

    private fun updateSunMoonState() {
        // Without current location info nothing is updated, yet start() still counts the state as
        // current until the next markDirty.
        val info = this.momentModel.location.getCurrentInfo() ?: return
        val gmtTime = this.momentModel.moment.getGmtMs()
        this.astroCalculator.setTime(gmtTime)
        this.astroCalculator.setGeoInfo(info.getGeoInfo())
        if (!java.lang.Float.isNaN(this.overrideValue)) {
            this.sunMoonState.sun.elevation = this.overrideValue.toDouble()
        }
        val timer = this.timer
        // Each update resets the timer and restarts it only for a live moment, so a chosen fixed
        // time gets no periodic refresh.
        if (timer != null) {
            timer.reset()
            if (!this.momentModel.moment.isLive()) {
                return
            }
            timer.start()
        }
    }

    private fun updateTimer() {
        // A timer is made or dropped only when the wish for one, active and enabled, differs from
        // whether one exists now.
        val shoudHaveTimer = this.active && this.enabled
        val haveTimer = this.timer != null
        if (haveTimer == shoudHaveTimer) {
            return
        }
        if (!shoudHaveTimer) {
            val timer = this.timer ?: throw IllegalStateException("Required value was null.")
            timer.onTick.remove3(this.timerListener)
            timer.reset()
            this.timer = null
            return
        }
        // A new timer is not started here; updateSunMoonState starts it on the next update of a
        // live moment.
        val timer2 = PeriodicTimer(5000L)
        timer2.onTick.add2(this.timerListener)
        this.timer = timer2
    }

    fun start() {
        if (this.started) {
            return
        }
        this.updateSunMoonState()
        this.started = true
    }

    fun stop() {
        this.setActive(false)
    }

    fun markDirty() {
        this.started = false
        this.momentModel.deltaForUpdate.astro = true
    }

    /**
     * The sun and moon state at the moment time, computed first if needed.
     */
    fun getSunMoonState(): SunMoonResult {
        // The state is the calculator's result object; it is bound here too, so the state can be
        // read before the controller is activated.
        if (!this::sunMoonState.isInitialized) this.sunMoonState = this.astroCalculator.result
        start()
        return this.sunMoonState
    }

    fun computeSunMoon(): SunMoonResult = getSunMoonState()

    /**
     * The sun position, and the position the sun is shown at.
     */
    fun getSunState(): SunState {
        val sun = getSunMoonState().sun
        return SunState(sun, sun)
    }

    class SunState(
        @JvmField val position: SkyPosition,
        @JvmField val displayPosition: SkyPosition
    )

    /**
     * The moon as drawn: its lit side faces the sun.
     */
    fun getMoonState(): MoonState {
        val state = getSunMoonState()
        // Azimuth difference wrapped to -180..180, narrowed by the moon's elevation.
        val dAzimuth = ((state.sun.azimuth - state.moon.azimuth) % 360.0 + 540.0) % 360.0 - 180.0
        /**
         * Example: sun azimuth 10 and moon azimuth 350 wrap to a difference of 20; a moon
         * elevation of 60 halves that to dx 10, and a sun elevation of 30 gives dy -30, so the
         * angle is about -71.6 degrees.
         */
        val dx = dAzimuth * Math.cos(Math.toRadians(state.moon.elevation))
        val dy = state.sun.elevation - state.moon.elevation
        return MoonState(Math.toDegrees(Math.atan2(dy, dx)))
    }

    /**
     * angle: the direction from the moon to the sun on the sky, degrees counter-clockwise from
     * the horizontal.
     */
    class MoonState(@JvmField val angle: Double)

    fun isBelowHorizon(): Boolean {
        start()
        return getSunMoonState().sun.elevation < 0.0
    }

    fun setActive(value: Boolean) {
        if (this.active == value) {
            return
        }
        this.active = value
        this.updateTimer()
        if (!value) {
            this.momentModel.location.changeEvent.remove3(this.locationListener)
            this.momentModel.moment.onChange.remove3(this.momentListener)
            return
        }
        // Binding the state to the calculator's result object before markDirty lets later updates
        // show through without reassigning the state.
        this.sunMoonState = this.astroCalculator.result
        this.markDirty()
        this.momentModel.location.changeEvent.add2(this.locationListener)
        this.momentModel.moment.onChange.add2(this.momentListener)
    }

    fun setEnabled(value: Boolean) {
        if (this.enabled == value) {
            return
        }
        this.enabled = value
        this.updateTimer()
        // An enabled controller follows the moment and the location.
        this.setActive(value)
    }

    override fun toString(): String {
        // Returns "null" when no state was ever bound, instead of reading the uninitialized
        // lateinit property, which would throw.
        if (!this::sunMoonState.isInitialized) return "null"
        val sunText = HexUtil.indent(this.sunMoonState.sun.toString())
        val moonText = "${this.sunMoonState.moon}\nphase ${this.sunMoonState.moonPhase}\ngrows ${this.sunMoonState.moonGrows}"
        return "sun \n${sunText}\nmoon \n${HexUtil.indent(moonText)}"
    }
}
