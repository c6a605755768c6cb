/*
 * A base display container for UI controls that keeps its actual size apart from the requested
 * explicit, min and max sizes, and defers layout to a validation pass. Setters clear isValid and,
 * once the control is on a stage, ask the stage's UiManager to schedule validate(), which runs
 * doLayout() in subclasses. The first time the control is added to a stage, init() runs the theme
 * initializer. Focusable controls register with the focus manager, and a focused control listens
 * to stage key events. Alpha changes go through one reused tween that hides the control when it
 * ends at alpha 0.
 */
package rs.lib.gl.ui

import animation.Animator2
import animation.AnimatorDefaults
import animation.AnimatorListenerAdapter2
import animation.Interpolator2
import animation.SingleValueAnimator
import app.display.DisplayUtil
import app.gradient.InputEvent
import app.log.Log
import math.equalsNaNAware
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Transformable
import rs.lib.mp.event.Signal
import app.tween.DisplayTweens
import kotlin.math.max
import kotlin.math.min

open class UiControl: DisplayObjectContainer(), Transformable {

    private var _isFocusable = false
    @JvmField protected var _isFocused = false
    @JvmField protected var actualHeight = 0f
    @JvmField var actualWidth = 0f
    private var alphaAnimator: SingleValueAnimator? = null
    @JvmField protected var isAllInvalid = false
    /**
     * Records whether onKey is currently added to stage.onKey, so that each add and each remove
     * happens only once.
     */
    private var isFocusKeyListened = false
    private var isInitialized = false
    @JvmField protected var isSizeInvalid = false
    @JvmField var minTouchHeight = 0f
    @JvmField var minTouchWidth = 0f
    private var myMinHeight = 0f
    private var myMinWidth = 0f
    @JvmField var supportsRtl = false
    private var targetAlpha = 0f

    @JvmField val afterInit = Signal<Any?>()
    @JvmField val onResize = Signal<Event>()
    /**
     * NaN means there is no explicit width. setSizeInternal then clamps the requested width
     * between the min and max widths; otherwise the explicit value is used unclamped.
     */
    @JvmField var explicitWidth = Float.NaN
    @JvmField protected var explicitHeight = Float.NaN

    @JvmField protected var myMaxWidth = 2.1474836E9f
    private var myMaxHeight = 2.1474836E9f

    /**
     * Both events are created once and reused for every visibility change and every resize
     * dispatch.
     */
    private val myVisibleChangeEvent: Event = UiControlEvent(this)
    private val myResizeEvent: Event = UiControlEvent(this)

    @JvmField var focusedColor = 0xffffff

    /**
     * invalidate() clears this flag, and only validate() sets it again, just before it runs the
     * layout.
     */
    private var isValid = true

    private var alphaAnimationDuration = 500L

    init {
        if (!threadController.isMainThread) {
            throw RuntimeException("RsControll was created on the main thread")
        }
    }

    /**
     * This listener is added to the stage key signal only while the control is focused, and it
     * casts every value to InputEvent.
     */
    private val onKey: EventListener<Any?> = EventListener<Any?> { value ->
        val e = value as InputEvent
        val action = e.action
        val keyCode = e.keyCode
        // a key-down of the center, enter or gamepad action keys triggers the control's action
        if (action == 0 && (keyCode == 23 || keyCode == 66 || keyCode == 96 || keyCode == 107)) {
            doKeyAction(e)
        } else {
            doKeyEvent(e)
        }
    }

    private fun invalidateSize() {
        isSizeInvalid = true
        invalidate()
    }

    /**
     * Brings the key subscription in line with _isFocused. With no stage it does nothing, so
     * doStageAdded calls it again and a control focused before staging starts listening then.
     */
    private fun updateFocusKeyListener() {
        val stage = this.stage ?: return
        val focused = _isFocused
        if (isFocusKeyListened == focused) return
        isFocusKeyListened = focused
        if (focused) {
            stage.onKey.add(onKey)
        } else {
            stage.onKey.remove(onKey)
        }
    }

    /**
     * Any change to the children forces a full relayout, including the extra flags that subclasses
     * set in invalidateAll.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateAll()
    }

    fun apply() {
        validate()
    }

    /**
     * Listeners are removed before end(), so ending the animator cannot fire onAlphaAnimator and
     * hide a disposed control.
     */
    override fun doDispose() {
        alphaAnimator?.let {
            it.removeAllListeners()
            it.end()
        }
        alphaAnimator = null
        super.doDispose()
    }

    protected open fun doInit() {
    }

    protected open fun doKeyAction(e: InputEvent) {
    }

    protected open fun doKeyEvent(e: InputEvent) {
    }

    protected open fun doLayout() {
    }

    /**
     * init runs only on the first staging. The invalidate that follows does the scheduling,
     * because an invalidate made before staging only cleared isValid.
     */
    override fun doStageAdded() {
        if (!isInitialized) init()
        invalidate()
        if (_isFocusable) {
            val stage = checkNotNull(this.stage)
            (stage.uiManager.controller as UiFocusManager).registerFocusable(this, true)
        }
        updateFocusKeyListener()
    }

    override fun doStageRemoved() {
        // The stage is still set here. The listener is removed directly because _isFocused keeps
        // its value, so adding the control to a stage again subscribes it again.
        val stage = checkNotNull(this.stage)
        if (isFocusKeyListened) {
            stage.onKey.remove(onKey)
            isFocusKeyListened = false
        }
        if (_isFocusable) {
            (stage.uiManager.controller as UiFocusManager).registerFocusable(this, false)
        }
    }

    protected fun doValidate() {
        doLayout()
    }

    override fun getHeight(): Float {
        return actualHeight
    }

    override fun getWidth(): Float {
        return actualWidth
    }

    /**
     * Widens the hit area to at least minTouchWidth by minTouchHeight, centred on the control.
     * Example: width 20 and minTouchWidth 48 give touchX = min(0, 10 - 24) = -14 and touchWidth
     * 48, so x in (-14, 34) hits. A control already wider than the minimum keeps (0, width).
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val width = getWidth()
        val height = getHeight()
        val offsetX = 0f
        val offsetY = 0f
        val touchX = min(offsetX, width / 2 + offsetX - minTouchWidth / 2)
        val touchY = min(offsetY, height / 2 + offsetY - minTouchHeight / 2)
        val touchWidth = max(width, minTouchWidth)
        val touchHeight = max(height, minTouchHeight)
        return super.hitTest(x, y) || x > touchX && x < touchX + touchWidth && y > touchY && y < touchY + touchHeight
    }

    /**
     * initControl runs before doInit, and afterInit is dispatched last. Stage.current must be
     * non-null; a second call only logs and returns.
     */
    fun init() {
        if (!threadController.isMainThread) {
            throw RuntimeException("RsControll was created on the main thread")
        }
        if (isInitialized) {
            Log.info("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }
        val stage = checkNotNull(Stage.current)

        val themeInitializer = stage.uiManager.fontStyles as InitializerRegistry
        themeInitializer.initControl(this)
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    /**
     * With no stage only the flag is cleared, and scheduling waits until doStageAdded calls
     * invalidate again.
     */
    open fun invalidate() {
        isValid = false
        if (stage == null) {
            return
        }
        threadController.checkThread()
        (checkNotNull(stage).uiManager as UiManager).scheduleValidate(this)
    }

    open fun invalidateAll() {
        isAllInvalid = true
        invalidate()
    }

    /**
     * Requires a stage. Asks DisplayUtil.isDescendant whether the focus manager's focused control
     * lies under this control.
     */
    fun isFocusPartOfMe(): Boolean {
        val stage = checkNotNull(this.stage)
        val focusManager = stage.uiManager.controller as UiFocusManager
        val focused = focusManager.focused
        return DisplayUtil.isDescendant(this, focused)
    }

    fun isFocusable(): Boolean {
        return _isFocusable
    }

    /**
     * The same as isFocusable() and setFocusable(), for Kotlin property syntax.
     */
    var isFocusable: Boolean
        @JvmName("isFocusableProperty") get() = _isFocusable
        @JvmName("setFocusableProperty") set(value) = setFocusable(value)

    open fun isFocused(): Boolean {
        return _isFocused
    }

    fun isInitialized(): Boolean {
        return isInitialized
    }

    override fun isVisible(): Boolean {
        return super<DisplayObjectContainer>.isVisible()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    /**
     * The new duration is also applied to an existing tween, so it affects the next animation.
     */
    fun setAlphaAnimationDuration(alphaAnimationDuration: Long) {
        if (this.alphaAnimationDuration == alphaAnimationDuration) return
        this.alphaAnimationDuration = alphaAnimationDuration
        alphaAnimator?.let { it.setDuration(alphaAnimationDuration) }
    }

    /**
     * Returns early only when position and actual size all match. setSize stores the size as
     * explicit, so bounds skip the min/max clamp.
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (this.x.equalsNaNAware(x) && this.y.equalsNaNAware(y) && actualWidth.equalsNaNAware(width) && actualHeight.equalsNaNAware(height)) return
        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBounds2(rect: Rectangle) {
        setBounds(rect.left, rect.top, rect.width, rect.height)
    }

    /**
     * Registration happens only while the control is staged; otherwise doStageAdded registers it
     * later.
     */
    fun setFocusable(value: Boolean) {
        if (_isFocusable == value) return
        _isFocusable = value
        if (stage != null) {
            val stage = checkNotNull(this.stage)
            (stage.uiManager.controller as UiFocusManager).registerFocusable(this, value)
        }
    }

    /**
     * Passing false sets the manager's focused control to null, without checking that this control
     * was the focused one. The full invalidation lets subclasses redraw for focus.
     */
    open fun setFocused(v: Boolean) {
        if (_isFocused == v) return
        _isFocused = v
        val stage = this.stage
        if (stage != null) {
            val focusManager = stage.uiManager.controller as UiFocusManager
            if (v) {
                focusManager.setFocusedControl(this)
            } else {
                focusManager.setFocusedControl(null)
            }
        }
        invalidateAll()
        updateFocusKeyListener()
    }

    /**
     * An explicit height overrides the clamp in setSizeInternal; the current actualWidth is passed
     * as the width.
     */
    override fun setHeight(value: Float) {
        if (explicitHeight.equalsNaNAware(value)) return
        explicitHeight = value
        setSizeInternal(actualWidth, value, true)
    }

    /**
     * Changing a limit only invalidates. The actual size is clamped again only on the next
     * setSizeInternal call.
     */
    fun setMaxHeight(value: Float) {
        if (myMaxHeight.equalsNaNAware(value)) return
        myMaxHeight = value
        invalidate()
    }

    fun setMaxWidth(value: Float) {
        if (myMaxWidth.equalsNaNAware(value)) return
        myMaxWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        if (myMinHeight.equalsNaNAware(value)) return
        myMinHeight = value
        invalidate()
    }

    fun setMinWidth(value: Float) {
        if (myMinWidth.equalsNaNAware(value)) return
        myMinWidth = value
        invalidate()
    }

    override fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        setSizeInternal(width, height, true)
    }

    /**
     * Returns whether the actual size changed. Example: explicitWidth NaN, min 50, max 200,
     * requested 300 gives 200. With invalidate2 false, as in a layout pass, nothing is scheduled,
     * but onResize still fires.
     */
    protected fun setSizeInternal(width: Float, height: Float, invalidate2: Boolean): Boolean {
        val newWidth = if (explicitWidth.isNaN()) min(myMaxWidth, max(myMinWidth, width)) else explicitWidth
        val newHeight = if (explicitHeight.isNaN()) min(myMaxHeight, max(myMinHeight, height)) else explicitHeight
        var changed = false
        // NaN never equals itself, so a NaN size counts as changed on every call.
        if (actualWidth != newWidth) {
            changed = true
            actualWidth = newWidth
        }
        if (actualHeight != newHeight) {
            changed = true
            actualHeight = newHeight
        }
        if (changed) {
            if (invalidate2) {
                invalidate()
            }
            if (invalidate2) {
                invalidateSize()
            }
            onResize.dispatch(myResizeEvent)
        }
        return changed
    }

    /**
     * A running animation is ended before the new target is set. A target already equal to the
     * current alpha stops here. The control is made visible first, so a fade-in can be seen.
     */
    fun setTargetAlpha(targetAlpha: Float) {
        val animator = alphaAnimator
        if (animator != null && animator.isRunning()) {
            animator.end()
        }
        if (this.targetAlpha != targetAlpha) {
            this.targetAlpha = targetAlpha
        }
        if (targetAlpha.equalsNaNAware(alpha)) return
        if (!isVisible()) setVisible(true)
        if (alphaAnimator == null) {
            val interpolator: Interpolator2 = AnimatorDefaults.defaultInterpolator
            // The tween is created on first use and reused afterwards. Its end listener hides the
            // control when the alpha reaches 0.
            alphaAnimator = DisplayTweens.alphaTween(this)
            alphaAnimator?.apply {
                addListener(onAlphaAnimator)
                setInterpolator(interpolator)
                setDuration(alphaAnimationDuration)
            }
        }
        alphaAnimator?.apply {
            setFloatValue(targetAlpha)
            start()
        }
    }

    override fun setVisible(visible: Boolean) {
        // onVisibleChange fires only on a real change.
        if (isVisible() == visible) return
        super.setVisible(visible)
        onVisibleChange.dispatch(myVisibleChangeEvent)
    }

    override fun setWidth(value: Float) {
        if (explicitWidth.equalsNaNAware(value)) return
        explicitWidth = value
        setSizeInternal(value, actualHeight, true)
    }

    /**
     * Does nothing when the control is already valid, disposed or off stage. isValid is set before
     * doValidate, so an invalidate() during layout schedules another pass. The two flags are
     * cleared after the layout so that doLayout can still read them.
     */
    open fun validate() {
        threadController.checkThread()
        if (!isValid && !isDisposed) {
            stage ?: return
            isValid = true
            doValidate()
            isAllInvalid = false
            isSizeInvalid = false
        }
    }

    @JvmField val onVisibleChange = Signal<Event>()

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * After a repeat, skipEnd makes the next end callback be ignored once. An end with no repeat
     * before it hides the control if alpha is 0.
     */
    private val onAlphaAnimator: AnimatorListenerAdapter2 = object : AnimatorListenerAdapter2() {
        private var skipEnd = false
        override fun onAnimationEnd(animation: Animator2) {
            if (skipEnd) {
                skipEnd = false
                return
            }
            if (alpha.equalsNaNAware(0f)) {
                setVisible(false)
            }
        }
        override fun onAnimationRepeat(animation: Animator2) {
            skipEnd = true
        }
    }
}
