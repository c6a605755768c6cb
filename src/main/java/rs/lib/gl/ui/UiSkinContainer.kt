/*
 * A control that wraps an optional content control and draws a skin display object behind it.
 * Layout pushes explicit sizes into the content, validates it, takes on its size through
 * setSizeInternal without scheduling again, and then sizes the skin to the actual size plus
 * horizontal padding. doPickSkin chooses among the default, pressed and focused skins, and the
 * choice is swapped in when isInvalidSkin is set. An optional IndexHolder supplies a y limit; when
 * the control's bottom passes it, a highlightable default skin is set to dense.
 */
package rs.lib.gl.ui

import app.i18n.Localization
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtils

open class UiSkinContainer : UiControl {
    @JvmField var paddingLeft = 0f
    @JvmField var paddingRight = 0f
    /** Marks the control as a button, as pixi's buttonMode (a pointer-cursor hint); touch handling does not read it. */
    @JvmField var buttonMode = false

    private var _isPressed = false
    private var _skin: DisplayObject? = null
    private var myContent: UiControl? = null
    private var myDefaultSkin: DisplayObject? = null
    private var downSkin: DisplayObject? = null
    private var myFocusedSkin: DisplayObject? = null
    private var hudReadConflict: IndexHolder? = null
    private var isInLayout = false
    private var isInvalidSkin = false

    /**
     * Ignored while doLayout runs, because doLayout itself resizes the content. Any other content
     * resize schedules a new layout.
     */
    private val onContentResize =
        EventListener<Event> {
            if (isInLayout) return@EventListener
            invalidate()
        }

    private val onConflictChange =
        EventListener<Event> {
            reflectHudConflict()
        }

    /**
     * Stops when there is no holder, when the default skin is not a HighlightableComponent, or
     * when its normal alpha is 0. Example: global y 100, height 40 and index 130 give 140 > 130,
     * so the skin is dense; index -1 always gives not dense.
     */
    private fun reflectHudConflict() {
        hudReadConflict ?: return
        val defaultSkin = myDefaultSkin ?: return
        if (defaultSkin !is HighlightableComponent) return
        val skin = defaultSkin
        val normalAlpha = skin.getNormalAlpha()
        if (normalAlpha == 0f) return
        val hudY = hudReadConflict!!.index
        // element 5 of the world transform is the global y
        val y = if (hudY != -1) getWorldTransform()[5] + getHeight() > hudY else false
        skin.setDense(y)
    }

    constructor() : this(null)

    constructor(content: UiControl?) : super() {
        setContent(content)
    }

    protected open fun doContentLayout() {
    }

    override fun doLayout() {
        isInLayout = true
        var width = if (explicitWidth.isNaN()) Float.NaN else explicitWidth
        var height = if (explicitHeight.isNaN()) Float.NaN else explicitHeight
        var sizeChanged: Boolean? = null
        myContent?.let { content ->
            if(!width.isNaN()) content.setWidth(width)
            if(!height.isNaN()) content.setHeight(height)
            content.validate()
            width = content.getWidth()
            height = content.getHeight()
            sizeChanged = setSizeInternal(width, height, false)
        }
        // sizeChanged stays null only when there is no content, and only then does doContentLayout
        // run.
        if (sizeChanged == null) {
            doContentLayout()
        }
        if (isInvalidSkin) {
            updateSkin()
        }
        val isRtl = supportsRtl && Localization.isRtl
        _skin?.let { skin ->
            var x = -paddingLeft
            // In RTL the skin starts at -paddingRight instead of -paddingLeft. With no content and no
            // explicit width, width is NaN.
            if (isRtl) x = -paddingRight
            skin.x = x
            // Example: actualWidth 100 with paddings 8 and 12 gives a skin 120 wide, starting at x
            // = -8 in left-to-right layout.
            DisplayObjectUtils.setSizedSize(skin, actualWidth + (paddingLeft + paddingRight), actualHeight)
            if (skin is ValidatedDisplayObject) (skin as ValidatedDisplayObject).apply()
        }
        isInLayout = false
    }

    /**
     * The focused skin wins over the pressed skin, which wins over the default skin. A missing
     * alternate skin falls back to the next choice.
     */
    protected open fun doPickSkin(): DisplayObject? {
        var result = myDefaultSkin
        if (_isPressed && downSkin != null) {
            result = downSkin
        }
        if(_isFocused && myFocusedSkin != null) result = myFocusedSkin
        return result
    }

    /**
     * The content control; Java reads it through getContent().
     */
    val content: UiControl?
        get() = myContent

    /**
     * The skin shown when neither pressed nor focused; Kotlin may assign it as a property or call
     * setDefaultSkin, Java calls getDefaultSkin and setDefaultSkin.
     */
    var defaultSkin: DisplayObject?
        get() = myDefaultSkin
        @JvmName("setDefaultSkinProperty") set(value) = setDefaultSkin(value)

    protected fun getDownSkin(): DisplayObject? {
        return downSkin
    }


    /**
     * Reading the skin applies any pending skin change first.
     */
    val skin: DisplayObject?
        get() {
            if (isInvalidSkin) updateSkin()
            return _skin
        }

    /**
     * The content is invalidated too, so its validate() in doLayout does real work.
     */
    override fun invalidate() {
        super.invalidate()
        if (myContent != null) {
            myContent!!.invalidate()
        }
    }

    override fun invalidateAll() {
        super.invalidateAll()
        invalidateSkin()
    }

    fun invalidateSkin() {
        isInvalidSkin = true
        invalidate()
    }

    fun isInvalidSkin(): Boolean {
        return isInvalidSkin
    }

    open fun isPressed(): Boolean {
        return _isPressed
    }

    /**
     * The old content's resize listener is removed before the content is detached. addChild and
     * removeChild each call invalidateAll, which also marks the skin invalid.
     */
    fun setContent(content: UiControl?) {
        if(this.myContent == content) return
        if (this.myContent != null) {
            this.myContent!!.onResize.remove(onContentResize)
            removeChild(this.myContent!!)
        }
        this.myContent = content
        if (this.myContent != null) {
            addChild(this.myContent!!)
            this.myContent!!.onResize.add(onContentResize)
        }
        invalidate()
    }

    fun setDefaultSkin(value: DisplayObject?) {
        if(myDefaultSkin == value) return
        myDefaultSkin = value
        isInvalidSkin = true
        invalidate()
    }

    protected fun setDownSkin(value: DisplayObject?) {
        downSkin = value
    }

    /**
     * The skin shown while focused; Kotlin may assign it as a property or call setFocusedSkin.
     */
    var focusedSkin: DisplayObject?
        get() = myFocusedSkin
        @JvmName("setFocusedSkinProperty") set(value) = setFocusedSkin(value)

    fun setFocusedSkin(value: DisplayObject?) {
        myFocusedSkin = value
        isInvalidSkin = true
        invalidate()
    }

    /**
     * Moves the index listener from the old holder to the new one and applies the current index at
     * once. A null value only detaches.
     */
    fun setHudReadConflict(value: IndexHolder?) {
        if (hudReadConflict == value) return
        if (hudReadConflict != null) {
            hudReadConflict!!.onIndexChange?.remove(onConflictChange)
        }
        hudReadConflict = value
        val hudReadConflict = hudReadConflict ?: return
        hudReadConflict.onIndexChange.add(onConflictChange)
        reflectHudConflict()
    }

    /**
     * Only sets the flag. Nothing is scheduled, so the skin changes at the next layout or skin
     * read.
     */
    fun setInvalidSkin(isInvalidSkin: Boolean) {
        this.isInvalidSkin = isInvalidSkin
    }

    /**
     * Passes the state to the current skin and then marks the skin invalid, so the next layout may
     * switch to the down skin.
     */
    open fun setPressed(value: Boolean) {
        if (_isPressed == value) return
        _isPressed = value
        val skin = _skin
        if(skin is IPressable) {
            skin.setPressed(value)
        }
        invalidateSkin()
    }

    /**
     * The flag is cleared first. Keeping the same skin stops early. A new skin gets the current
     * pressed state and is inserted at index 0, behind the content.
     */
    protected fun updateSkin() {
        isInvalidSkin = false
        val newSkin = doPickSkin()

        if (_skin === newSkin) return
        if (_skin != null) removeChild(_skin!!)
        _skin = newSkin

        if (newSkin is IPressable) (newSkin as IPressable).setPressed(_isPressed)

        if (newSkin != null) {
            addChildAt(newSkin, 0)
        }
    }

    /**
     * The global y may have changed, so the dense state is checked on every world transform
     * update.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        reflectHudConflict()
    }
}
