/*
 * Sets fixed train-smoke parameters once in init; with an empty doUpdate, later wind or
 * temperature changes never alter them.
 */
package yo.lib.gl.effects.smoke

import app.config2.Log2
import app.config2.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

/**
 * Train smoke with fixed puff parameters
 */
class TrainSmoke(puffSubTextures: Array<TextureRegion>, puffContainer: DisplayObjectContainer?) : Smoke(puffSubTextures, puffContainer) {

	init {
		topAlpha = 0.8f
		spawnIntervalRange = FloatRange(30f, 54f)

		topAlphaPhaseMs = 200
		fadeAlphaPhaseMs = 200
		alphaSpeed = 0.65f

		val startScale = 0.45f
		// 60% either way, so start scale ranges from 0.18 to 0.72.
		val startScaleRangeDelta = startScale / 100f * 60
		startScaleRange = FloatRange(startScale - startScaleRangeDelta, startScale + startScaleRangeDelta)
		scaleSpeed = .9f

		emitterDy = -120f
		spreadRadius = 12f
		windPuffFactor = 2f
		rotationEnabled = false
		// 40 ms ticks give 25 ticks per second at time scale 1, which is faster than the base
		// class delay.
		tickTimer.setDelay((40 * Log2.timeScale).toLong())
	}

	override fun doUpdate() {
	}

}
