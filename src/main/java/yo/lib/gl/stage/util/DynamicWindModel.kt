/*
 * Turns the landscape context's weather into a fluctuating wind speed. On setContext, and on "all"
 * or weather deltas, update gives the generator a base speed, a fluctuation radius and an
 * accelerating interpolation. Every generator change is re-dispatched through onChange. Callers
 * read speed, start or stop generation with setPlay, and call dispose to detach from both the
 * generator and the context.
 */
package yo.lib.gl.stage.util

import app.config2.Log2
import kotlin.math.abs
import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher

class DynamicWindModel() {
    @JvmField
    var onChange = EventDispatcher<Any?>()
    private var generator: DynamicWindSpeedGenerator = DynamicWindSpeedGenerator()
    private var landscapeContext: LandscapeContext? = null

    init {
        // At 5 fps the generator's timer delay is 200 ms, scaled by Log2.timeScale.
        generator.fps = 5f
        generator.onChange.add(::onWindGeneratorChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val event = e as DeltaEvent
        if (landscapeContext == null) {
            return
        }
        val delta = event.delta as LandscapeDelta
        // Other deltas leave the generator parameters unchanged.
        if (delta.all || delta.weatherChanged) {
            update()
        }
    }

    private fun onWindGeneratorChange(e: Any?) {
        onChange.dispatch(null)
    }

    private fun update() {
        val context = landscapeContext ?: return

        var baseValue = context.getWindSpeed()
        if (baseValue.isNaN()) baseValue = 0f

        var maxGust = context.momentModel.getWeather().wind.gust.value
        if (maxGust.isNaN()) maxGust = 0f

        // Radius example: base 5 with gust 8 gives 3, so the range is 2..8; base 5 with gust 3
        // falls back to 20% of the base, 1, so the range is 4..6.
        val baseDv = abs(0.2f * baseValue)

        // Gusts stronger than the base speed widen the fluctuation radius
        val extraDv = if (abs(maxGust) > abs(baseValue)) {
            abs(maxGust) - abs(baseValue)
        }
        else {
            baseDv
        }

        var acceleration = abs(baseValue/1)
        val apValue = 0
        // With a zero start speed, f(t) = |base|·t²/2, so at base 4 the value moves 2 units toward
        // its next target after one second.
        val interpolationFunctor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(apValue * acceleration, acceleration)
        generator.setRadius(extraDv)
        generator.interpolationFunctor = interpolationFunctor
        // Set last because the setter resets value to the base and restarts interpolation; an
        // unchanged base is ignored.
        generator.baseValue = baseValue
    }

    fun dispose() {
        generator.onChange.remove(::onWindGeneratorChange)
        generator.dispose()
        if (landscapeContext != null) {
            landscapeContext!!.onChange.remove(::onLandscapeContextChange)
            landscapeContext = null
        }
    }

    val speed get() = generator.value

    fun setPlay(value: Boolean) {
        generator.isPlay = value
    }

    fun getPlay(): Boolean {
        return generator.isPlay
    }

    fun setContext(context: LandscapeContext?) {
        // Replacing one context with another is refused and logged, so the caller must pass null
        // first to switch.
        if (landscapeContext != null && context != null) {
            Log2.error("DynamicWindModel, context is already set")
            return
        }

        if (landscapeContext == context) return

        val oldLi = landscapeContext
        if (oldLi != null) {
            val d = oldLi.onChange
            d?.remove(::onLandscapeContextChange)
        }

        landscapeContext = context
        if (landscapeContext != null) {
            val d = landscapeContext!!.onChange
            d?.add(::onLandscapeContextChange)
        }
        // A null context only detaches, since update needs a context to read.
        if (context == null) return
        update()
    }
}
