/*
 * A display object that tints and fades a single body, by default a ColorQuad. Its color and alpha
 * are chosen by the pressed and dense states, by explicit values or by style names resolved
 * through the stage's uiManager. Ordinary changes animate through two 250 ms tweens. While
 * highlighting, a 16 ms periodic timer overrides both with a pulsing highlight color. The
 * uiManager change listener and the timer are attached only while the component is on a stage and
 * are re-attached on stage add.
 */
package rs.lib.gl.ui

import animation.DefaultInterpolator
import animation.Property
import animation.SingleValueAnimator
import app.datetime.PeriodicTimer
import app.tween.DisplayTweens
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.thread.ThreadControllers
import util.StringUtil
import kotlin.math.abs

class HighlightableComponent(private var body: DisplayObject = ColorQuad()) : ValidatedDisplayObject(), AlphaSkin {

	/**
	 * Counts how many of the four style names are currently non-null. While it is above zero and
	 * the component is on a stage, updateListener is registered on uiManager.changeEvent.
	 */
	private var highlightRefCount = 0
	/**
	 * -1 for the colors and NaN for the alphas mean "unset", so computeColor and computeAlpha fall
	 * back to the style properties.
	 */
	private var normalColor = -1
	private var pressedColor = -1
	private var pressedAlpha = Float.NaN
	private var normalAlpha = Float.NaN
	private var dense: Boolean = false
	private var pressed: Boolean = false
	private var pressedAlphaStyle: String? = null
	private var alphaStyle: String? = null
	private var pressedColorStyle: String? = null
	private var colorStyle: String? = null
	private var alphaTween: SingleValueAnimator? = null
	private var colorTween: SingleValueAnimator? = null
	private var targetAlpha: Float = 0f
	/**
	 * Tint
	 */
	private var currentColor = 0xffffff
	private var highlighting: Boolean = false
	private var highlightStartTime: Long = 0
	/**
	 * One highlight pulse cycle lasts 3000 ms.
	 */
	private val highlightPeriodMillis = (3 * 1000).toLong()
	private var highlightTimer: PeriodicTimer? = null

	init {
		addChild(body)
	}

	private val highlightListener = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			updateHighlightAlpha()
		}
	}
	private val updateListener = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			refresh()
		}
	}
	private val tweenDuration: Int = 250

	/**
	 * Returns the raw field, so this is NaN when no explicit normal alpha was set.
	 */
	val normalAlpha_:Float
		get() {
			return normalAlpha
		}

	val isHighlighting:Boolean
		get() {
			return highlighting
		}

	/**
	 * Resolution order is an explicit value, then the dense style, then the named style, then 1.
	 * The stage must be non-null.
	 */
	private fun computeAlpha():Float {
		val uiManager = checkNotNull(stage).uiManager
		if (pressed) {
			if (!pressedAlpha.isNaN()) return pressedAlpha
			val propertyName = if (dense) "denseBackgroundAlpha" else pressedAlphaStyle
			val alpha = uiManager.getFloatProperty(propertyName)
			return if (!alpha.isNaN()) alpha else 1f
		}
		if (!normalAlpha.isNaN()) return normalAlpha
		val propertyName = if (dense) "denseBackgroundAlpha" else alphaStyle
		val alpha = uiManager.getFloatProperty(propertyName)
		return if (!alpha.isNaN()) alpha else 1f
	}

	/**
	 * Resolution order is the explicit color, then the named style, then white. A style value of
	 * -1 is treated as missing.
	 */
	private fun computeColor():Int {
		val uiManager = checkNotNull(stage).uiManager
		if (pressed) {
			if (pressedColor != -1) return pressedColor
			val c = uiManager.getIntProperty(pressedColorStyle)
			return if (c!=-1) c else 0xffffff
		}
		if (normalColor != -1) return normalColor
		val c = uiManager.getIntProperty(colorStyle)
		return if (c!=-1) c else 0xffffff
	}

	/**
	 * A repeated target is ignored. Otherwise a running tween is ended and restarted toward the
	 * new value.
	 */
	private fun setTargetAlpha(value: Float) {
		if(this.targetAlpha == value) return
		this.targetAlpha = value
		var alphaTween = alphaTween
		if (alphaTween == null) {
			alphaTween = DisplayTweens.alphaTween(this.body)
			alphaTween.setTarget(this.body)
			alphaTween.setDuration(tweenDuration.toLong())
			this.alphaTween = alphaTween
		}
		alphaTween.setFloatValue(value)
		if (alphaTween.isRunning()) {
			alphaTween.end()
		}
		alphaTween.start()
	}

	private fun updateHighlightAlpha() {
		val uiManager = checkNotNull(stage).uiManager
		val c = uiManager.getIntProperty("highlightColor")
		// The phase is the fraction in [0,1) of the current 3000 ms cycle. For example, 4500 ms
		// after the start gives 0.5.
		val phase = (System.currentTimeMillis() - this.highlightStartTime) % this.highlightPeriodMillis / this.highlightPeriodMillis.toFloat()
		val phaseWidth = .3f
		val phaseToHold = phaseWidth / 2
		val phaseTo2Holds = 1 - phaseToHold
		val hold = phase > phaseToHold && phase < phaseTo2Holds
		// Between phases 0.15 and 0.85 the alpha holds at 0.9. Across the wrap it falls linearly
		// to 0.2 at phase 0 and climbs back by 0.15. For example, phase 0.9 gives 0.2 + 0.7·0.667
		// ≈ 0.67.
		val v = .2f + .7f * (if (hold) 1f else abs((phase + phaseToHold) % 1 / phaseWidth - .5f) * 2)
		this.body.alpha = v
		this.body.setColor(c)
	}

	private fun updateStageListener(old: String?, styleClass: String?) {
		// Setting a style that was empty counts up and clearing one counts down; a change between
		// two set styles leaves the count.
		if ((old == null) == (styleClass == null)) return
		highlightRefCount += (if (styleClass == null) -1 else 1)
		// When the component is off stage only the count changes, and doStageAdded registers the
		// listener later if the count is non-zero.
		val stage = this.stage ?: return
		val uiManager = stage.uiManager
		if (highlightRefCount == 1) {
			uiManager.changeEvent.addListener(this.updateListener)
		}
		else if (highlightRefCount == 0) {
			uiManager.changeEvent.removeListener(this.updateListener)
		}
	}

	override fun doDispose() {
		highlightTimer?.stop()
		highlightTimer = null
		super.doDispose()
	}

	override fun doLayout() {
		DisplayObjectUtils.setSizedSize(this.body, this.width, this.height)
		if (this.body.scale == -1f) {
			this.body.x = DisplayObjectUtils.widthOf(this.body)
		}
	}

	/**
	 * The listener and the timer stopped in doStageRemoved are resumed here. The pulse restarts at
	 * phase 0, then refresh applies the current state.
	 */
	override fun doStageAdded() {
		super.doStageAdded()
		val stage = checkNotNull(this.stage)
		val uiManager = stage.uiManager
		if (this.highlightRefCount != 0) {
			uiManager.changeEvent.addListener(this.updateListener)
		}
		if (this.highlighting) {
			checkNotNull(highlightTimer).start()
			highlightStartTime = System.currentTimeMillis()
		}
		refresh()
	}

	override fun doStageRemoved() {
		val stage = checkNotNull(this.stage)
		val uiManager = stage.uiManager
		if (highlightRefCount != 0) {
			uiManager.changeEvent.removeListener(this.updateListener)
		}
		if (this.highlighting) {
			checkNotNull(highlightTimer).stop()
		}
		super.doStageRemoved()
	}

	fun setAlphaStyle(value: String?) {
		if (StringUtil.equals(this.alphaStyle, value)) return
		val old = this.alphaStyle
		this.alphaStyle = value
		updateStageListener(old, value)
	}

	fun setColorStyle(value: String?) {
		if (StringUtil.equals(this.colorStyle, value)) return
		val old = this.colorStyle
		this.colorStyle = value
		updateStageListener(old, value)
	}

	/**
	 * This does not refresh the body. The value shows on the next refresh or pressed change.
	 */
	fun setNormalAlpha(value: Float) {
		this.normalAlpha = value
	}

	fun setNormalColor(value: Int) {
		this.normalColor = value
	}

	override fun getNormalAlpha(): Float = normalAlpha

	override fun getDense(): Boolean = dense

	override fun getPressed(): Boolean = pressed

	override fun setDense(value: Boolean) {
		if (this.dense == value) return
		this.dense = value
		refresh()
	}

	/**
	 * Off stage, only the flag is stored, and doStageAdded's refresh applies it later. On stage,
	 * running tweens are ended before animating toward the new color and alpha.
	 */
	override fun setPressed(value: Boolean) {
		if (pressed == value) return
		pressed = value
		if (this.stage==null) return
		val color = computeColor()
		val alpha = computeAlpha()
		if (colorTween?.isRunning() == true) colorTween?.end()
		if (alphaTween?.isRunning() == true) alphaTween?.end()
		setTargetAlpha(alpha)
		setTintColor(color)
	}

	fun setPressedAlpha(value: Float) {
		this.pressedAlpha = value
	}

	fun setPressedAlphaStyle(value: String?) {
		if (StringUtil.equals(pressedAlphaStyle, value)) return
		val old = pressedAlphaStyle
		pressedAlphaStyle = value
		updateStageListener(old, value)
	}

	fun setPressedColor(value: Int) {
		pressedColor = value
	}

	fun setPressedColorStyle(value: String?) {
		if (StringUtil.equals(pressedColorStyle, value)) return
		val old = pressedColorStyle
		pressedColorStyle = value
		updateStageListener(old, value)
	}

	/**
	 * Returns without animating when the current controller has no event dispatcher, and throws
	 * when there is no controller. currentColor holds the last requested target, so equal requests
	 * are skipped.
	 */
	fun setTintColor(value: Int) {
		val eventDispatcher = checkNotNull(ThreadControllers.currentController).eventDispatcher ?: return
		if (currentColor == value) return
		currentColor = value
		var colorTween = colorTween
		if (colorTween == null) {
			colorTween = SingleValueAnimator.of(body, object : Property<DisplayObject, Int>("color") {
				override fun getValue(ob: DisplayObject): Int {
					return ob.color
				}

				override fun setValue(ob: DisplayObject, value: Int) {
					ob.color = value
				}
			})
			colorTween.setInterpolator(DefaultInterpolator())
			colorTween.setTarget(body)
			colorTween.setDuration(tweenDuration.toLong())
			this.colorTween = colorTween
		}
		colorTween.setValue(value)
		if (colorTween.isRunning()) {
			colorTween.end()
		}
		colorTween.start()
	}

	/**
	 * The 16 ms timer is created once and reused. It runs only while the component is on a stage.
	 */
	override fun startHighlight() {
		if (highlighting) {
			Log2.warn("already highlighting")
			return
		}
		highlighting = true
		if (highlightTimer == null) {
			highlightTimer = PeriodicTimer(16L)
			highlightTimer!!.event.addListener(this.highlightListener)
		}
		if (stage != null) highlightTimer!!.start()
		highlightStartTime = System.currentTimeMillis()
		refresh()
	}

	/**
	 * refresh afterwards replaces the pulse with the normal or pressed color and alpha.
	 */
	override fun stopHighlight() {
		if (!highlighting) {
			Log2.warn("Not highlighting yet")
			return
		}
		highlighting = false
		checkNotNull(highlightTimer).stop()
		refresh()
	}

	/**
	 * While highlighting, the pulse takes over. Otherwise the body jumps straight to the computed
	 * values, and the tween targets are updated to match so no animation is visible.
	 */
	fun refresh() {
		if (stage == null) return
		val color = computeColor()
		val alpha = computeAlpha()
		if (highlighting) {
			updateHighlightAlpha()
			return
		}
		if (colorTween?.isRunning() == true) colorTween?.end()
		if (alphaTween?.isRunning() == true) alphaTween?.end()
		body.alpha = alpha
		body.color = color
		setTargetAlpha(alpha)
		setTintColor(color)
	}
}
