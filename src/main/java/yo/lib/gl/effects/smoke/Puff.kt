/*
 * Animates one smoke sprite from spawn until its alpha drops below zero, reading its parameters
 * from the owning Smoke. start copies the alpha settings, places the sprite at the emitter in the
 * puff container's coordinates and picks random drift, rotation and scale rates; motionTick then
 * applies per-tick deltas on each tick. Alpha follows three phases chosen in updateTimeState from
 * the time elapsed since startMs. onSmokeChange lets a running puff pick up new wind, alpha and
 * scale values. Rates given per second are divided by the smoke's ticks per second.
 */
package yo.lib.gl.effects.smoke

import app.config2.Log2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureQuad

class Puff(private val dob: TextureQuad, private val smoke: Smoke) {
    var finished = false
    private var alpha: Float = 1f
    private var topAlpha = 0f                       // how high alpha rises in full
    private var topAlphaPhaseMs = 0L      // how long it takes to reach topAlpha
    private var fadeAlphaPhaseMs = 0L     // how long topAlpha stays, then it fades out
    /**
     * Measured from startMs, not as an absolute time; motionTick recomputes the phase once the
     * elapsed time reaches it.
     */
    private var nextTimeMs = 0L            // next time when we need a new alpha phase
    private var alphaSpeed = 0f                        // fade-out speed, alpha per second
    private var alphaDelta = 0f

    private var startAlpha = 0f
    private var startMs = 0L
    private var scaleDelta = 0f
    private var rotationDelta = 0f

    private var startDx = 0f
    private var startDy = 0f

    /* current dx and dy*/
    private var dx = 0f
    private var dy = 0f
    /**
     * Added to dy each tick, so the vertical speed keeps growing.
     */
    private var day = 0f

    private var x = 0f
    private var y = 0f
    private var startScale = 0f

    private fun readSmokeAlpha() {
        startAlpha = smoke.startAlpha
        topAlpha = smoke.topAlpha
        topAlphaPhaseMs = smoke.topAlphaPhaseMs
        fadeAlphaPhaseMs = smoke.fadeAlphaPhaseMs
        alphaSpeed = smoke.alphaSpeed
    }

    private fun reset() {
        x = 0f
        dx = 0f
        y = 0f
        dy = 0f
        day = 0f
    }

    /**
     * Updates dx as soon as factors affecting it change
     */
    private fun updateDx() {
        // windDx is per second, so dividing gives the per-tick shift, e.g. windDx 3 at 15 ticks
        // per second adds 0.2 per tick.
        val factor = smoke.ticksPerSecond
        val windPuffFactor = smoke.windDx / factor
        dx = startDx + windPuffFactor
    }

    private fun updateDy() {
        val factor = smoke.ticksPerSecond
        // Every puff gets a base vertical speed of -5.4 per second on top of its random start
        // speed, e.g. at 15 ticks per second dy gets -0.36 per tick and day is about -0.00089.
        dy = startDy - 5.4f / factor
        day = -0.2f / (factor * factor)
    }

    private fun updateTimeState(currentMs: Long) {
        if (currentMs == -1L) {
            Log2.log("updateTimeState(), currentMs is undefined")
            return
        }

        val tickState = currentMs - startMs
        // Alpha settings are re-read only when the smoke's fade speed has grown, so a live puff
        // can speed up its fade but never slow it down.
        if (smoke.alphaSpeed > alphaSpeed) {
            readSmokeAlpha()
        }

        val tickDelay = smoke.tickDelay
        var newAlpha: Float
        var newAlphaDelta: Float
        var newState: Long

        if (tickState <= topAlphaPhaseMs) {
            // Rise per tick, e.g. topAlpha 0.8, startAlpha 0.04, 200 ms and 40 ms ticks give 0.76
            // / 5 = 0.152 per tick; alpha is also recomputed from the elapsed time, so a late call
            // lands on the right value.
            newAlphaDelta = (topAlpha - startAlpha) / (topAlphaPhaseMs / tickDelay)
            newAlpha = startAlpha + tickState * newAlphaDelta / tickDelay
            newState = topAlphaPhaseMs
        } else if (tickState <= fadeAlphaPhaseMs) {
            newAlpha = topAlpha
            newAlphaDelta = 0f
            newState = fadeAlphaPhaseMs
        } else {
            // Converts alphaSpeed per second into a per-tick decrease, e.g. 0.65 at 25 ticks per
            // second gives -0.026; the large newState keeps this phase until a later
            // onSmokeChange.
            newAlphaDelta = -alphaSpeed / (1000f / tickDelay)
            newAlpha = topAlpha + (tickState - fadeAlphaPhaseMs) * newAlphaDelta / tickDelay
            newState = 1000000
        }

        alpha = newAlpha
        alphaDelta = newAlphaDelta
        nextTimeMs = newState
    }

    fun dispose() {
        smoke.resolvePuffContainer().removeChild(dob)
    }

    fun finish() {
        dob.setVisible(false)
        finished = true
    }

    fun motionTick(currentMs: Long) {
        val tickState = currentMs - startMs
        if (tickState >= nextTimeMs) {
            updateTimeState(currentMs)
        }

        // Handle alpha
        alpha += alphaDelta
        // The puff hides and sets finished, and Smoke.tickPuffs then moves it to the pool;
        // position is not advanced on this tick.
        if (alpha < 0) {
            finish()
            return
        }

        dob.setAlpha(alpha)

        // Handle x movement
        x += dx
        dob.setX(x)
        dy += day
        y += dy
        dob.setY(y)
        val scale = dob.getScale() + scaleDelta
        dob.setScale(scale)
        dob.setRotation(dob.getRotation() + rotationDelta)
    }

    /**
     * Re-reads the smoke parameters after the smoke has changed.
     */
    fun onSmokeChange(currentMs: Long) {
        if (currentMs == -1L) {
            Log2.log("handleSmokeChange(), currentMs is undefined")
        }

        updateTimeState(currentMs)
        updateDx()

        // adjust scale delta only if greater
        val sceneScaleDelta = smoke.scaleSpeed / smoke.ticksPerSecond
        // The growth rate can only increase, so a puff never shrinks its scale speed after a smoke
        // change.
        if (sceneScaleDelta > scaleDelta) {
            scaleDelta = sceneScaleDelta
        }
    }

    fun start(startMs: Long) {
        this.startMs = startMs
        // Zero makes the final motionTick run updateTimeState, which replaces the alpha of 1 set
        // below with the first-phase value.
        nextTimeMs = 0
        readSmokeAlpha()
        alpha = 1f
        alphaDelta = 0f
        // Position must be zeroed first, because the block below only overwrites x and y when
        // puffs live in a separate container.
        reset()

        // Initialize position
        val tempPoint = smoke.tempPoint
        val resolvedContainer = smoke.resolvePuffContainer()
        val smokeAsDisplay: DisplayObject = smoke // explicit DisplayObject view
        // A separate puff container gets the smoke's origin mapped through global coordinates;
        // otherwise the puff starts at 0,0 inside the smoke.
        if (smokeAsDisplay !== resolvedContainer) {
            tempPoint.x = 0f
            tempPoint.y = 0f
            smokeAsDisplay.localToGlobal(tempPoint, tempPoint)
            resolvedContainer.globalToLocal(tempPoint, tempPoint)
            x = tempPoint.x
            y = tempPoint.y
        }

        // Compute dob spawn trajectory
        val factor = smoke.ticksPerSecond
        val windSpeed = smoke.generatorWindSpeed
        // Spread is spreadRadius along the direction (5, wind): wind 0 gives dxRange =
        // spreadRadius and dyRange 0, and wind 5 gives about 0.71 × spreadRadius for both.
        val sqrtValue = Math.sqrt((windSpeed * windSpeed + 25).toDouble()).toFloat()
        val dxRange = 5 * smoke.spreadRadius / sqrtValue
        val dyRange = windSpeed * smoke.spreadRadius / sqrtValue
        startDx = randomiseRange(-dxRange, dxRange) / factor
        startDy = randomiseRange(-dyRange, dyRange) / factor

        val startDyCopy = startDy
        val currentStartDx = startDx
        // Emitter offsets are per second as well and are added to the random start speeds.
        startDx = currentStartDx + smoke.emitterDx / factor
        startDy = startDyCopy + smoke.emitterDy / factor

        // Handle wind pressure
        updateDx()
        updateDy()

        // Compute rotation delta
        val rotationRange = 0.7853982f // PI / 4
        // Up to PI/4 radians per second either way.
        val myRotationValue = if (smoke.rotationEnabled) randomiseRange(-rotationRange, rotationRange) else 0f
        rotationDelta = myRotationValue / factor

        // Setup scale
        dob.setRotation(0f)
        startScale = randomiseRange(smoke.startScaleRange.start.toFloat(), smoke.startScaleRange.end.toFloat())
        dob.setScaleX(startScale)
        dob.setScaleY(startScale)

        // Setup scale delta
        scaleDelta = smoke.scaleSpeed / factor
        dob.setVisible(true)
        // Applies the first tick at once, so the puff shows with its start alpha and position.
        motionTick(startMs)
    }

    companion object {
        /**
         * Returns a uniform value between min and max; this also works when min exceeds max, as
         * with a negative wind speed.
         */
        private fun randomiseRange(min: Float, max: Float): Float {
            val baseRandom = Math.random() * (max - min)
            return (min + baseRandom).toFloat()
        }
    }
}
