package yo.lib.gl.stage.util

import app.config2.Log2
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import kotlin.math.abs
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import app.util.IndexUtil

/**
 * Produces a value that wanders between random targets within [baseValue - loRadius, baseValue +
 * hiRaduis].
 */
class DynamicWindSpeedGenerator() {
  private var lastValue: Float = Float.NaN
  private var lastTime: Long = 0
  private var nextValue: Float = 0f
  /**
   * Initial tick interval of 40 ms; fps replaces it through validateDelay.
   */
  private val timer = PeriodicTimer((40 * Log2.timeScale).toLong())
  private var isDebug: Boolean = false
  private var debugDv = 0.05f

  @JvmField
  var onChange = EventDispatcher<Any?>()

  /**
   * Interpolation function that describes how fast v(t) changes during any [hiRaduis, lowRadius] transition
   */
  var interpolationFunctor: InterpolationFunctor = SimpleInterpolationFunctor(1f, 5f)

  /**
   * Current value of the wind speed
   */
  var value = 0f
    private set

  /**
   * Base value of the wind speed.
   * The generated value fluctuates within the radius around it.
   */
  var baseValue = 0f
    set(value) {
      if (value.isNaN()) {
        Log2.warning("v is NaN")
        return
      }
      if (field == value) {
        return
      }
      field = value
      // Jumping to the new base restarts from it instead of gliding from the old value.
      this.value = value
      invalidateInterpolation()
    }

  private var hiRaduis = 0f
  private var loRadius = 0f

  /**
   * Generator can calculate values only while playback is enabled
   */
  var isPlay = false
    set(v) {
      if (field == v) return
      field = v
      validateTimer()
    }

  /**
   * number of interpolation iterations per second
   */
  var fps = 25.0f
    set(anFps) {
      if (field == anFps) {
        return
      }
      field = anFps
      validateDelay()
      invalidateInterpolation()
    }

  abstract class InterpolationFunctor(v: Float, a: Float) {
    var v: Float = v
    var a: Float = a
    abstract fun f(t: Float): Float
  }

  class SimpleInterpolationFunctor(v: Float, a: Float) : InterpolationFunctor(v, a) {
    override fun f(t: Float): Float {
      // Distance covered after t seconds from start velocity v under constant acceleration a.
      return v * t + a * t * t / 2
    }
  }

  init {
    // Default radius 2 until a model sets one.
    setRadius(2f)
    timer.onTick.add(::interpolationTick)
  }

  private fun invalidateInterpolation() {
    lastValue = Float.NaN
  }

  fun setRadius(radius: Float) {
    if (hiRaduis == radius && loRadius == radius) {
      return
    }
    setHiRaduis(radius)
    setLoRadius(radius)
    invalidateInterpolation()
  }

  private fun setHiRaduis(radius: Float) {
    if (hiRaduis == radius) {
      return
    }
    hiRaduis = radius
    invalidateInterpolation()
  }

  private fun setLoRadius(radius: Float) {
    if (loRadius == radius) return
    loRadius = radius
    invalidateInterpolation()
  }

  private val max: Float get() = baseValue + hiRaduis
  private val min: Float get() = baseValue - loRadius

  private fun validateDelay() {
    // Example: fps 5 and timeScale 1 give a 200 ms delay; negative results clamp to 0.
    val ms = IndexUtil.max(0f, 1000 / fps * Log2.timeScale).toLong()
    timer.setDelay(ms)
  }

  private fun validateTimer() {
    val value = isPlay
    if (timer.isRunning() == value) return
    if (value) {
      timer.start()
    } else {
      timer.stop()
    }
    // Stopping invalidates so the next play starts a fresh segment instead of using a stale
    // lastTime.
    if (!value) {
      invalidateInterpolation()
    }
  }

  fun dispose() {
    timer.onTick.remove(::interpolationTick)
    timer.stop()
  }

  private fun interpolationTick(e: Event) {
    if (isDebug) {
      debugInterpolationTick()
      return
    }

    // On the first run of interpolation new period started
    if (lastValue.isNaN()) {
      startInterpolation(baseValue)
      return
    }

    // Elapsed time is measured from the clock, not from the timer ticks
    val dt = (TimeUtils.now() - lastTime) / 1000f
    var dv = interpolationFunctor.f(dt)
    // The distance is always positive; its sign follows the direction to the target.
    if ((nextValue - lastValue) < 0f) dv = -dv
    value = lastValue + dv
    // Overshoot is clamped to the target, which then becomes the start of the next segment.
    if (Math.abs(dv) > Math.abs(nextValue - lastValue)) {
      value = nextValue
      dispatchValueChange()
      // If we've passed next point of interpolation immediately set the next one
      startInterpolation(value)
      return
    } else {
      dispatchValueChange()
    }
  }

  private fun debugInterpolationTick() {
    // Debug mode bounces the value between -10 and 10 in steps of debugDv.
    if (abs(value + debugDv) > 10f) {
      debugDv = -debugDv
    }
    value += debugDv
    dispatchValueChange()
  }

  private fun dispatchValueChange() {
    onChange.dispatch(null)
  }

  private fun startInterpolation(value: Float) {
    lastValue = value
    lastTime = TimeUtils.now()
    val dv: Double = (max - min).toDouble()
    val min: Double = min.toDouble()
    // Targets are uniform in [min, max); with radius 0 the target equals the base.
    nextValue = (min + dv * Math.random()).toFloat()
  }
}
