package rs.lib.mp.gl.display

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import math.equalsNaNAware
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Transformable

open class ValidatedDisplayObject : DisplayObjectContainer(), Transformable {
    /**
     * Do we need validation after content visibility change.
     * By default it is true.
     */
    @JvmField
    protected var isInvalidateOnContentVisible = true

    /**
     * Same as [isVisible], but also checks that the item is added to stage and is not disposed.
     * In order for this value to be true all parents should be visible too.
     * Changing it calls [doContentVisible], where invisible children or other heavy content may stop rendering.
     */
    open var isContentVisible = false
        protected set(value) {
            if (field == value) return
            field = value
            doContentVisible(value)
            // Validation is skipped while hidden, so the object is invalidated once it becomes
            // visible again.
            if (value && isInvalidateOnContentVisible) {
                invalidate()
            }
        }
    private var isContentPlay = false
        private set

    /**
     * Dispatched when the size changes.
     */
    @JvmField
    var onResize = EventDispatcher<Any>()
    private var isPlay = true
    /**
     * Ask this flag before to perform time-consuming operations like running animation ticker.
     * Typical use is when we want to limit some time-consuming operations when the screen is not active
     * (instead of just removing it from the container).
     *
     * Default value is true.
     */
    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        onPlayChange.dispatch()
        validateContentPlay()
    }

    fun isPlay(): Boolean {
        return isPlay
    }

    @JvmField
    var onPlayChange = EventDispatcher<Any>()

    protected fun isContentPlay(): Boolean {
        return isContentPlay
    }

    protected fun setContentPlay(value: Boolean) {
        if (isContentPlay == value) return
        isContentPlay = value
        doContentPlay(value)
    }

    /**
     * Whether this container clips its content to its bounds, using setClipRect().
     * By default this flag is false.
     */
    private var isClipToBounds = false

    /**
     * Set to true when the size changes, reset to false after layout.
     */
    @JvmField
    protected var wasResized = false

    val onAfterLayout by lazy {
        EventDispatcher<Event>()
    }

    private var isValid = true

    private val clipRectangle by lazy { Rectangle() }

    private var _width = Float.NaN

    /**
     * Stored size, NaN until set. Validation is skipped while the width is NaN.
     */
    private var _height = Float.NaN

    override fun getWidth(): Float = _width
    override fun setWidth(value: Float) = setSize(value, _height)
    override fun getHeight(): Float = _height
    override fun setHeight(value: Float) = setSize(_width, value)

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (width.isNaN()) {
            Log2.warn("width is NaN, skipped")
            return
        }
        if (height.isNaN()) {
            Log2.warn("height is NaN, skipped")
            return
        }
        // equalsNaNAware is used so that stored NaN values still count as unchanged and the early
        // return works.
        if (this.x.equalsNaNAware(x) && this.y.equalsNaNAware(y) && _width.equalsNaNAware(width) && _height.equalsNaNAware(
                height
            )
        ) {
            return
        }
        this.x = x
        this.y = y
        setSize(width, height)
    }

    /**
     * @param b bounds to set
     */
    fun setBounds2(b: Rectangle) {
        setBounds(b.left, b.top, b.width, b.height)
    }

    fun setClipToBounds(value: Boolean) {
        if (isClipToBounds == value) return
        isClipToBounds = value
        invalidate()
    }

    private fun validateChildrenContentPlay() {
        for (i in 0 until children.size) {
            val v = getChildAt(i) as? ValidatedDisplayObject ?: continue
            if (v.isDisposed) {
                // Iteration stops at the first disposed child, so children after it are not
                // updated.
                break
            }
            v.validateContentPlay()
        }
    }

    private fun validateChildrenContentVisible() {
        for (i in 0 until children.size) {
            val v = getChildAt(i) as? ValidatedDisplayObject ?: continue
            if (v.isDisposed) {
                break
            }
            v.validateContentVisible()
        }
    }

    private fun validateContentPlay() {
        var value = isContentVisible && isPlay
        val parent = parent
        if (parent is ValidatedDisplayObject) {
            // Content play requires content visible, play on, and content play on for a
            // ValidatedDisplayObject parent.
            value = value && parent.isContentPlay
        }
        if (isContentPlay == value) {
            return
        }
        setContentPlay(value)
        validateChildrenContentPlay()
    }

    private fun validateContentVisible() {
        // Content visible requires visible, attached and on stage, and content visible on a
        // ValidatedDisplayObject parent.
        var value: Boolean = isVisible() && parent != null && isOnStage
        val parent = parent
        if (parent is ValidatedDisplayObject) {
            value = value && parent.isContentVisible
        }
        if (isContentVisible == value) {
            return
        }
        isContentVisible = value
        // Children are updated before this object's play state, so each child reads the parent's
        // new visibility.
        validateChildrenContentVisible()
        validateContentPlay()
    }

    protected open fun doContentPlay(value: Boolean) {}
    protected open fun doContentVisible(value: Boolean) {}

    override fun doDispose() {
        isContentVisible = false
    }

    /**
     * Visibility is computed first because content play depends on it.
     */
    override fun doStageAdded() {
        validateContentVisible()
        validateContentPlay()
    }

    override fun doStageRemoved() {
        validateContentVisible()
        validateContentPlay()
    }


    /**
     * Override this to implement layout. Called during validation while the content is visible.
     */
    protected open fun doLayout() {}

    protected open fun doValidate() {
        if (isContentVisible) {
            doLayout()
            // Cleared after doLayout so layout code can still read whether a resize happened.
            wasResized = false
            onAfterLayout.dispatch()
        }
        if (isClipToBounds) {
            clipRectangle.setRect(0f, 0f, width, height)
            setClipRect(clipRectangle)
        }
    }

    fun invalidate() {
        isValid = false
        // Off stage, the object is only marked invalid; it is queued with the stage once
        // validate() runs on stage.
        if (!isOnStage) return

        val stage = requestStage()
        stage.boxManager.invalidate(this)
    }

    fun apply() {
        validate()
    }

    fun validate() {
        if (!isOnStage) return
        threadController.runPending()
        if (isValid || isDisposed) return
        isValid = true
        // Until a width is set, the object is marked valid but never laid out.
        if (!_width.isNaN()) {
            doValidate()
        }
    }

    override fun setSize(width: Float, height: Float) {
        if (_width.equalsNaNAware(width) && _height.equalsNaNAware(height)) return
        if (DebugFlags.checkSize) {
            if (height < 0) {
                ErrorReporter.report(IllegalStateException("height is less than zero"))
            }
            // height might be zero
        }
        wasResized = true
        _width = width
        _height = height
        // Interactive objects get a hit rectangle on their first resize; afterwards it follows the
        // size.
        if (isInteractive && hitRect == null) {
            hitRect = Rectangle(0f, 0f, width, height)
        }
        hitRect?.width = width
        hitRect?.height = height
        // Hidden objects are not queued; they are invalidated when they become content visible.
        if (isContentVisible) {
            invalidate()
        }
        onResize.dispatch()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Controls visibility.
     */
    override fun setVisible(value: Boolean) {
        if (isVisible() == value) {
            return
        }
        super.setVisible(value)
        validateContentVisible()
    }


}
