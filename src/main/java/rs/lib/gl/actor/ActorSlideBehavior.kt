package rs.lib.gl.actor

import sound.SingleSound

/**
 * Moves the actor along x with its vx until it leaves the range between startX and endX,
 * updating the pan and the volume of the attached sound.
 */
open class ActorSlideBehavior(actor: Actor2d) : Actor2dScript(actor) {
	/**
	 * Start x.
	 */
	@JvmField
	var startX: Float = 0f
	/**
	 * End x.
	 */
	@JvmField
	var endX: Float = 100f
	/**
	 * Fade in distance.
	 */
	@JvmField
	var fadeDistance: Float = 0f
	/**
	 * Screen width used to pan the sound, NaN disables panning.
	 */
	@JvmField
	var screenWidth: Float = Float.NaN

	/**
	 * Sound source controlled by the slide script.
	 */
	@JvmField
	var animation: SingleSound? = null

	private var minWorldX: Float = 0.toFloat()

	private var maxWorldX: Float = 0.toFloat()

	@JvmField
	var intensity: Float = 1f

	private fun updateSlide() {
		val distanceToCenterX = actor.screenX - startX
		// Before fadeDistance past startX the alpha ramps up with that distance; after it, the
		// alpha is the distance left to endX, so it also fades out near the end.
		var alpha = if (distanceToCenterX > fadeDistance) endX - actor.screenX else distanceToCenterX
		// With fadeDistance 20 and 10 units left, alpha is 10 / 20 = 0.5; once 20 or more are left
		// it is 1.
		if (alpha < 0f) alpha = 0f else if (alpha < fadeDistance) alpha /= fadeDistance else alpha = 1f
		var soundScale = 0f
		if (!screenWidth.isNaN()) {
			// With screenWidth 800, screenX 200 gives 200 / 800 * 2 - 1 = -0.5.
			soundScale = actor.screenX / screenWidth * 2 - 1f // -1:1 from left to right of screen width, off screen returns < -1 or > 1
		}
		alpha *= intensity
		animation?.pan = soundScale
		animation?.volume = alpha
	}

	protected fun getMinWorldX(): Float {
		return minWorldX
	}

	protected fun getMaxWorldX(): Float {
		return maxWorldX
	}

	override fun doFinish() {
		val s = animation
		if (s != null) {
			s.playing = false
			s.enabled = false
		}
		animation = null
	}

	override fun doPlay(play: Boolean) {
		super.doPlay(play)
		val s = animation
		s?.enabled = play
	}

	/**
	 * The slide bounds are in world x, so startX and endX are projected at the actor's depth when
	 * a projector is present.
	 */
	override fun doStart() {
		val projector = actor.projector
		minWorldX = startX
		maxWorldX = endX
		if (projector != null) {
			minWorldX = projector.projectForward(startX, actor.worldZ)
			maxWorldX = projector.projectForward(maxWorldX, actor.worldZ)
		}
		// The bounds are widened by half the actor width, so the actor is fully outside the range
		// before the slide finishes.
		minWorldX -= actor.width / 2
		maxWorldX += actor.width / 2
		val s = animation
		if (s != null) {
			s.enabled = isPlay
			s.playing = true
		}
	}

	override fun doTick(deltaTime: Long) {
		// vx is in units per second, so at vx 50 a 20 ms tick moves 50 * 20 / 1000 = 1 unit.
		val deltaX = deltaTime * actor.vx / 1000
		val endX = actor.worldX + deltaX
		// Only the bound in the direction of travel is checked; a zero vx takes the min branch and
		// stops only below minWorldX.
		if (deltaX > 0) {
			if (endX > maxWorldX) {
				actor.worldX = maxWorldX
				finish()
				return
			}
		} else {
			if (endX < minWorldX) {
				actor.worldX = minWorldX
				finish()
				return
			}
		}
		actor.worldX = endX
		if (animation != null) updateSlide()
	}

}
