/*
 * Emits and animates smoke puffs as a display container driven by a periodic timer whose ticks
 * advance an internal clock, currentMs, by the timer delay. Each tick may fade overall visibility,
 * step the wind toward its target and then advance all live puffs, spawning a new one when the
 * spawn interval has passed. Setting the wind speed or temperature runs update, which lets the
 * subclass recompute parameters in doUpdate and then pushes them to every live puff. A wind speed
 * generator adds fluctuation to the base wind, and its value becomes the horizontal drift windDx.
 * Finished puffs are pooled and reused, and populate pre-simulates the puffs so the smoke appears
 * already formed.
 */
package yo.lib.gl.effects.smoke

import app.config2.Log2
import app.util.MathUtils
import app.random.RandomUtils
import app.config2.FloatRange
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.TextureRegion
import app.datetime.PeriodicTimer
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator
import kotlin.math.abs
import kotlin.math.roundToInt

abstract class Smoke(private val puffSubTextures: Array<TextureRegion>, private val puffContainer: DisplayObjectContainer? = null) : DisplayObjectContainer() {
    /**
     * Emitter coord x offset
     */
    @JvmField
    var emitterDx = 0f

    /**
     * Emitter coord y offset
     */
    @JvmField
    var emitterDy = 0f

    val generatorWindSpeed: Float
        get() = windGenerator.value

    @JvmField
    protected var tickTimer: PeriodicTimer

    /**
     * Advanced only by the timer delay in motionTick, so puff timing follows the tick count rather
     * than the wall clock.
     */
    private var currentMs: Long
    private val motionTickListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            motionTick()
        }
    }

    @JvmField
    var tempPoint = Matrix2()

    @JvmField
    protected var currentWindSpeed = 0f

    /**
     * Current windSpeed can differ from this, if [smoothWind] enabled
     */
    var windSpeed = 0f
        /**
         * Sets the target wind speed; in smooth mode the current wind speed approaches it gradually.
         */
        set(speed) {
            if (java.lang.Float.isNaN(speed)) {
                Log2.log("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
                return
            }

            // Equal values return before update, so repeating the same speed costs nothing.
            if (field == speed) {
                return
            }

            field = speed

            // Set actual wind value depending on smooth...Wind parameter
            if (currentWindSpeed != speed && !smoothWind) {
                currentWindSpeed = speed
            }
            updateWindGenerator(currentWindSpeed)
            update()
        }

    /**
     * Horizontal puff drift caused by wind, per second
     */
    @JvmField
    var windDx = 0f

    /**
     * Smooth wind acceleration. If true, wind speed do not jump, it smoothly grows/decays
     */
    private var smoothWind = false

    /**
     * Air temperature, subclasses may take it into account in [doUpdate].
     */
    var temperature = 0f
        set(value) {
            field = value
            update()
        }

    private var myNextPuffMs = 0L
    private var visibilityAlpha = 0f
    /**
     * NaN means no visibility fade is running; motionTick skips tickVisibilityAlpha in that case.
     */
    private var visibilityAlphaStep = Float.NaN

    /**
     * Alpha processing parameters.
     * Alpha animation consist of 3 stages:
     * 1) from startAlpha to topAlpha until topAlphaPhaseMs
     * 2) topAlpha is kept until fadeAlphaPhaseMs
     * 3) from topAlpha down to 0 alpha with alphaSpeed
     */
    @JvmField
    var startAlpha: Float = 0.2f
    @JvmField
    var topAlpha: Float = 1f
    @JvmField
    var topAlphaPhaseMs: Long = 500  // 0.5 s since dob start
    @JvmField
    var fadeAlphaPhaseMs: Long = 1000 // 1 s since dob start
    @JvmField
    var alphaSpeed: Float = 0.05f // alpha speed, per second

    /**
     * Scale processing
     */
    @JvmField
    var startScaleRange: FloatRange = FloatRange(0.10f, 0.15f)
    @JvmField
    var scaleSpeed: Float = 0.1f // composite scale delta, per second

    /**
     * Interval between puff spawns, ms
     */
    @JvmField
    var spawnIntervalRange: FloatRange = FloatRange(100f, 400f)

    /**
     * Puff sourcing parameters
     */
    @JvmField
    var spreadRadius: Float = 1.0f
    @JvmField
    var rotationEnabled: Boolean = true

    @JvmField
    var windPuffFactor: Float = 0.34f // how wind speed affects puff
    /**
     * Time for a puff to hold and then fall from topAlpha down to startAlpha at alphaSpeed, e.g.
     * topAlpha 0.8, startAlpha 0.04, alphaSpeed 0.65 and a 200 ms fade phase give about 200 + 1169
     * = 1369 ms.
     */
    private fun computeSaturationTimeMs(): Long {
        return (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000).toLong()
    }

    private val myPuffs = ArrayList<Puff>()
    private var myPuffPool = ArrayList<Puff>()
    private val windGenerator: DynamicWindSpeedGenerator

    var generating: Boolean

    private fun onGeneratorWindSpeedChange(event: Any?) {
        reflectGeneratorWindSpeed()
    }

    private fun reflectGeneratorWindSpeed() {
        val currentValue = windGenerator.value
        // Signed square of the wind, so the drift keeps the wind's direction, e.g. 3 or -3 with
        // factor 0.34 gives 3.06 or -3.06.
        windDx = currentValue * abs(currentValue) * windPuffFactor
    }

    private fun requestPuff(): Puff {
        // Pooled puffs are reused last-in first-out; their sprites are still in the container, so
        // only new ones are added below.
        if (myPuffPool.size != 0) {
            val last = myPuffPool.removeAt(myPuffPool.size - 1)
            last.finished = false
            return last
        }
        // A new sprite gets a random sub-texture and a centered pivot, so it scales and rotates
        // around its middle.
        val puffTexture = TextureQuad(puffSubTextures[RandomUtils.randomIntInRange(app.config2.IntRange(0, puffSubTextures.size - 1))])
        puffTexture.setPivotX(puffTexture.getWidth() / 2f)
        puffTexture.setPivotY(puffTexture.getHeight() / 2f)

        val puff: Puff = Puff(puffTexture, this)

        // add dynamic dob to display list
        resolvePuffContainer().addChild(puffTexture)
        return puff
    }

    protected open fun doUpdate() {
    }

    /**
     * There are two puff containers available: this and puffContainer. Resolve one to be used here.
     */
    fun resolvePuffContainer(): DisplayObjectContainer {
        return if (puffContainer != null) {
            puffContainer
        } else this
    }

    /**
     * @param smokeStartMs start time of the puff, -1 means the current system time
     */
    private fun spawnPuff(smokeStartMs: Long = -1) {
        var startMs = smokeStartMs
        if (startMs == -1L) {
            startMs = System.currentTimeMillis()
        }

        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(startMs)
    }

    private fun tickPuffs(currentMs: Long) {
        var n = myPuffs.size
        var i = 0
        while (i < n) {
            val puff = myPuffs[i]
            puff.motionTick(currentMs)
            // The index steps back and the size shrinks after a removal, so the next puff is not
            // skipped.
            if (puff.finished) {
                myPuffs.removeAt(i)
                myPuffPool.add(puff)
                i--
                n--
            }
            i++
        }
        // At most one puff spawns per tick; -1 forces a spawn on the first tick after populate.
        if (generating && (myNextPuffMs == -1L || myNextPuffMs <= currentMs)) {
            val interval = spawnIntervalRange.randomValue()
            myNextPuffMs = currentMs + interval.toLong()
            spawnPuff(currentMs)
        }
    }

    private fun tickSmoothWind() {
        // Every fifth tick count is skipped, so the wind moves one unit on four ticks out of five.
        if (tickTimer.getTickCount() % 5 == 0) {
            return
        }

        if (currentWindSpeed < windSpeed) {
            currentWindSpeed += SMOOTH_WIND_DELTA
            if (currentWindSpeed > windSpeed) {
                currentWindSpeed = windSpeed
            }
            updateWindGenerator(currentWindSpeed)
        } else {
            currentWindSpeed -= SMOOTH_WIND_DELTA
            if (currentWindSpeed < windSpeed) {
                currentWindSpeed = windSpeed
            }
            updateWindGenerator(currentWindSpeed)
        }
        update()
    }

    /**
     * @return whether we shall stop actual tick work and exit, as smoke is to turn off
     */
    private fun tickVisibilityAlpha(): Boolean {
        visibilityAlpha += visibilityAlphaStep
        // Once full visibility is reached, the step drops to 0, which keeps calling this method
        // but no longer changes alpha.
        if (visibilityAlpha > 1) {
            visibilityAlpha = 1f
            visibilityAlphaStep = 0f
        } else if (visibilityAlpha <= 0) {
            visibilityAlpha = 0f
            visibilityAlphaStep = Float.NaN
            // Fading to zero stops the timer, and the true result makes motionTick skip the puffs
            // on this tick.
            play = false
            return true
        }
        this.setAlpha(visibilityAlpha)
        return false
    }

    private fun update() {
        this.doUpdate()
        // startAlpha to 5 percent of topAlpha
        startAlpha = topAlpha * 0.05f

        if (currentMs == -1L) {
            Log2.log("updatePuffs(), currentMs instanceof undefined")
        }

        var i = 0
        val n: Int = myPuffs.size
        while (i < n) {
            myPuffs[i].onSmokeChange(currentMs)
            i++
        }
    }

    private fun updateWindGenerator(baseValue: Float) {
        // The generator's radius and interpolation depend on the base speed, e.g. base 3 gives
        // number |(5 + 3) / 2| = 4 and a functor built from 1 and 4.
        val radius = MathUtils.interpolate(abs(baseValue), 0f, 5f, 2f, 0f)
        val number = abs(((5 + baseValue) / 2).toDouble()).toFloat()

        windGenerator.baseValue = baseValue
        windGenerator.setRadius(radius)
        windGenerator.interpolationFunctor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(number / 4, number)

        reflectGeneratorWindSpeed()
    }

    var play: Boolean
        get() = tickTimer.isPlaying
        set(playing) {
            // The same state is ignored, so repeated starts do not spawn extra puffs.
            if (tickTimer.isPlaying == playing) {
                return
            }
            tickTimer.setPlaying(playing)
            windGenerator.isPlay = playing
            if (!playing) {
                return
            }
            // Starting spawns one puff right away at the current internal time.
            if (generating) {
                spawnPuff(currentMs)
            }
        }

    fun clearPuffs() {
        var i = 0
        val n = myPuffs.size
        if (n > 0) {
            do {
                val puff = myPuffs[i]
                // finish hides each sprite, but the sprites stay in the container for reuse.
                puff.finish()
                myPuffPool.add(puff)
                i++
            } while (i < n)
        }
        myPuffs.clear()
    }

    protected override fun doBeforeChildrenDispose() {
        // Puffs are disposed first, which removes their sprites from the container before children
        // are disposed.
        disposePuffs()
        tickTimer.dispose()
        tickTimer.event.removeListener(motionTickListener)
        windGenerator.onChange.removeListener(::onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    private fun disposePuffs() {
        val puffs = myPuffs
        var i = 0
        val n = puffs.size
        while (i < n) {
            puffs[i].dispose()
            i++
        }
        puffs.clear()
        for (puff in myPuffPool) {
            puff.dispose()
        }
        myPuffPool.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) {
            Log2.log("motionTick(), myCurrentMs instanceof undefined")
        }
        currentMs += tickTimer.getDelay()

        if (!visibilityAlphaStep.isNaN()) {
            if (tickVisibilityAlpha()) {
                return
            }
        }

        if (smoothWind) {
            tickSmoothWind()
        }
        tickPuffs(currentMs)
    }

    fun populate() {
        clearPuffs()

        currentWindSpeed = windSpeed
        visibilityAlpha = 1f
        visibilityAlphaStep = 0f
        myNextPuffMs = -1

        update()

        // Play gradually saturating ticks over period of time which is required to saturate
        //  smoke with puffs and fadeout the first puff
        val saturationMs = computeSaturationTimeMs()
        val tickDelay = tickTimer.getDelay()
        // Number of ticks to pre-run, e.g. 1369 ms at 40 ms per tick gives 34.
        var s = (saturationMs / tickDelay.toFloat()).roundToInt()
        // This local clock starts saturationMs in the past and stops at the present; the field
        // currentMs itself is not advanced.
        var currentMs = this.currentMs - saturationMs
        // More than 500 ticks are cut to 200, and the log prints the reduced count.
        if (s > 500) {
            s = 200
            Log2.log("Smoke.populate(), too many ticks, n=$s")
        }
        if (s > 0) {
            var i = 0
            do {
                currentMs += tickDelay
                tickPuffs(currentMs)
                i++
            } while (i < s)
        }
        if (myPuffs.size > 50) {
            Log2.log("Smoke.populate(), too many puffs, n=" + myPuffs.size)
        }
    }

    val tickDelay: Float
        get() = tickTimer.getDelay().toFloat()

    val ticksPerSecond: Float
        get() = 1000 / tickDelay

    fun smoothStart() {
        play = true
        // Spreads the fade-in over the saturation time; dividing by timeScale undoes the scaling
        // in the timer delay.
        visibilityAlphaStep = 1 / (computeSaturationTimeMs().toFloat() / (tickTimer.getDelay().toFloat() / Log2.timeScale))
    }

    fun smoothStop() {
        if (!play) {
            // already off
            return
        }
        // From full visibility this takes 200 ticks, e.g. about 13 s at 66 ms per tick.
        visibilityAlphaStep = -1 * VISIBILITY_DELTA
    }

    init {
        // About 66.7 ms per tick, i.e. 15 ticks per second at time scale 1.
        tickTimer = PeriodicTimer((Log2.timeScale * 66.666664f).toLong())
        tickTimer.event.addListener(motionTickListener)
        windGenerator = DynamicWindSpeedGenerator()
        windGenerator.fps = 5f
        windGenerator.onChange.addListener(::onGeneratorWindSpeedChange)
        generating = true
        currentMs = System.currentTimeMillis()
        // Runs the subclass doUpdate once the base fields are set; a subclass's own init block
        // runs after this and may overwrite the values.
        update()
    }

    companion object {
        private const val VISIBILITY_DELTA = 0.005f
        private const val SMOOTH_WIND_DELTA = 1f
    }
}
