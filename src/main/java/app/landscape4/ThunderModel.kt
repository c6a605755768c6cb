/*
 * Runs thunderstorm lightning. While enabled and while the weather reports a thunderstorm, a timer
 * fires bursts of 1 to 3 bolts at random intervals, and each bolt's callbacks feed flash
 * brightness back into the landscape. onUpdate and setEnabled both go through updateEnabledState,
 * which starts strikes when the storm should run and the timer is idle, and stops them otherwise.
 * The bolts list is shared by the strike, stop and callback paths. currentIntensity holds the
 * brightest hit bolt and is read by SkyColorModel through isActive and getVisibleIntensity.
 */
package app.landscape4

import app.bolt.Bolt
import app.bolt.BoltEvent
import app.assets.ClipFactory
import app.assets.SoundBase
import app.config2.DebugFlags
import app.config2.FloatRange
import app.config2.Log2
import app.datetime.DateFormatUtils
import app.datetime.PeriodicTimer
import app.math.MathUtils
import app.random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ThunderModel(
    private val landscapeContext: LandscapeContext
) {
    private var enabled = true
    private var currentIntensity = 0f
    private val timer = PeriodicTimer(1000, 0)
    private val intervalRange = FloatRange(5000f, 15000f)
    private val boltCountRange = FloatRange(1f, 3f)
    private val boltLengthRange = FloatRange(200f, 700f)
    private val boltOffsetRange = FloatRange(100f, 300f)
    private val boltAlphaRange = FloatRange(0.4f, 1f)
    private var disposed = false
    private var ambientSound: SoundBase? = null

    private fun scheduleNextStrike() {
        // The gap to the next burst is drawn from 5000..15000, scaled by DebugFlags.timeScale and
        // floored; for example, 8000.7 at scale 1 becomes 8000.
        val next = floor(RandomUtils.floatInRangeWithSeed(intervalRange) * DebugFlags.timeScale).toLong()
        timer.setInterval(next)
        timer.start()
    }

    private fun startStrikes() {
        if (DebugFlags.thunderDisabled) return
        ambientSound?.setLooping(true)
        // The 1..3 range rounds to 1, 2 or 3 bolts. rangeMiddle is the shared centre that every
        // bolt's scale is scattered around.
        val boltCount = RandomUtils.floatInRangeWithSeed(boltCountRange).roundToInt()
        val rangeMiddle = RandomUtils.randomFloatBetween(-1f, 1f)
        for (i in 0 until boltCount) {
            val length =
                floor(RandomUtils.floatInRangeWithSeed(boltLengthRange) * DebugFlags.timeScale).toLong()
            val alpha = RandomUtils.floatInRangeWithSeed(boltAlphaRange)
            val offset = floor(
                RandomUtils.floatInRangeWithSeed(boltOffsetRange) * DebugFlags.timeScale
            ).toLong()

            val position = RandomUtils.randomFloatBetween(1f, 5f)
            // position in 1..5 maps linearly to a delay of 50..200 and a speed of 1..0.1; for
            // example, position 3 gives a delay of 125 and a speed of 0.55.
            val delay = MathUtils.interpolate(position, 1f, 5f, 50f, 200f).toLong()
            val speed = MathUtils.interpolate(position, 1f, 5f, 1f, 0.1f)
            val bolt = Bolt(
                radius = alpha,
                createdAt = length,
                period = offset,
                expiresAt = delay
            )
            // Offsets the centre by up to ±0.4 and clamps the result to [-1, 1], so 0.9 + 0.3 =
            // 1.2 becomes 1.
            bolt.scale = min(1f, max(-1f, rangeMiddle + RandomUtils.randomFloatBetween(-0.4f, 0.4f)))
            val sound = ambientSound
            // Only the first bolt of a burst carries the ambient sound, a label with a random
            // number from 1 to 5, and the speed and range values.
            if (sound != null && i == 0) {
                bolt.listener = sound
                bolt.label = ("yolib/thunder-" + DateFormatUtils.padNumber(RandomUtils.randomIntBetween(1, 5)))
                bolt.speed = speed
                bolt.range = rangeMiddle
            }
            bolt.onLaunch = flashStartListener
            bolt.onHit = flashEndListener
            bolt.onEnd = boltFinishListener
            bolts.add(bolt)
            boltStartEvent.dispatch(BoltEvent("boltStart", bolt))
            bolt.reset()
        }

        // Re-arming the timer here means each tick both fires a burst and schedules the next one.
        scheduleNextStrike()
    }

    private fun stopStrikes() {
        // Iterates over a copy so the loop is unaffected if boltFinishListener removes bolts
        // during deactivate. The list is then replaced, the timer stopped and the sound dropped
        // before intensity is recomputed, which falls to 0 with no bolts.
        val strikes = ArrayList(bolts)
        for (bolt in strikes) {
            bolt.deactivate()
        }
        bolts = ArrayList()
        timer.stop()
        ambientSound?.setLooping(false)
        ambientSound?.stop()
        ambientSound = null
        updateIntensity()
    }

    private fun updateIntensity() {
        val intensity = getMaxBoltBrightness()
        // landscapeContext.refresh runs only when the brightest flash actually changes.
        if (currentIntensity == intensity) return
        currentIntensity = intensity
        landscapeContext.refresh()
    }

    private fun getMaxBoltBrightness(): Float {
        var brightness = 0f
        for (bolt in bolts) {
            // Only bolts in their hit state count, and the largest radius wins; with no hit bolts
            // the result is 0.
            if (bolt.isHit && bolt.radius > brightness) {
                brightness = bolt.radius
            }
        }
        return brightness
    }

    fun dispose() {
        // disposed makes every later onUpdate call return at once; the timer listener is removed
        // after strikes stop.
        disposed = true
        stopStrikes()
        timer.event.remove(tickListener)
        ambientSound?.stop()
        ambientSound = null
    }

    fun getVisibleIntensity(): Float {
        // Halves the intensity and, above 0.8, adds 0.2, capped at 1. For example, 0.8 gives 0.4,
        // 0.9 gives 0.65 and 1 gives 0.7.
        var v = currentIntensity * 0.5f
        if (currentIntensity > 0.8f) {
            v += 0.2f
            if (v > 1f) v = 1f
        }
        return v
    }

    fun getBolts(): ArrayList<Bolt> {
        return bolts
    }

    fun isActive(): Boolean {
        return currentIntensity > 0f
    }

    private fun updateEnabledState() {
        val timeNight = landscapeContext.momentModel.weather.sky.thunderstorm.value
        val isActive = enabled && timeNight
        // timer.isRunning stands for the storm state, so a repeated call with the same outcome
        // does nothing.
        if (timer.isRunning() == isActive) return
        if (isActive) {
            val manager = landscapeContext.soundManager
            // The ambient sound is created at most once, and only when a sound manager exists.
            if (manager !== null && ambientSound === null) {
                ambientSound = ClipFactory.createSound(manager)
            }
            startStrikes()
        } else {
            stopStrikes()
        }
    }

    var boltStartEvent = EventDispatcher<app.bolt.ThunderboltEvent>()
    var flashStartEvent = EventDispatcher<app.bolt.ThunderboltEvent>()
    var flashEndEvent = EventDispatcher<app.bolt.ThunderboltEvent>()
    var boltFinishEvent = EventDispatcher<app.bolt.ThunderboltEvent>()

    private var bolts = ArrayList<Bolt>()
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateEnabledState()

    }

    fun onUpdate(event: ValueEvent?) {
        if (disposed) return
        updateEnabledState()
    }

    /**
     * This must stay declared above the init block. Kotlin runs initializers in declaration order,
     * so the listener is already set when init adds it.
     */
    private val tickListener = EventListener<Event> {
        startStrikes()
    }

    init {
        timer.event.add(tickListener)
    }

    private val flashStartListener = object: Bolt.Callback2() {
        override fun onBolt(bolt: Bolt) {
            updateIntensity()
            flashStartEvent.dispatch(BoltEvent("boltFlashStart", bolt))
        }
    }

    private val flashEndListener = object: Bolt.Callback2() {
        override fun onBolt(bolt: Bolt) {
            updateIntensity()
            flashEndEvent.dispatch(BoltEvent("boltFlashEnd", bolt))
        }
    }

    private val boltFinishListener = object: Bolt.Callback2() {
        override fun onBolt(bolt: Bolt) {
            val index = bolts.indexOf(bolt)
            // A bolt missing from the list, as after stopStrikes has replaced it, is logged and
            // ignored, and no finish event is dispatched for it.
            if (index == -1) {
                Log2.i("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.id)
                return
            }
            bolts.removeAt(index)
            updateIntensity()
            boltFinishEvent.dispatch(BoltEvent("boltFinish", bolt))
        }
    }

}
