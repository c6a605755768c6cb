package rs.lib.gl.ui

import events.FontStyle
import app.font.TextField
import app.i18n.Localization
import app.gradient.InputEvent
import numbers.atLeast
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureQuad
import values.matches
import kotlin.math.PI
import kotlin.math.floor

@Suppress("PrivatePropertyName")
open class SkinButton : UiControl() {
    companion object {
        @JvmField
        var STATE_UP = 1
        @JvmField
        var STATE_DOWN = 2

        @JvmField
        var ALIGN_CENTER = 1
        @JvmField
        var ALIGN_LEFT = 0
        @JvmField
        var ALIGN_RIGHT = 2
        /**
         * Icon at the start edge: left, or right in RTL (the same as ALIGN_LEFT, which mirrors).
         */
        @JvmField
        var ICON_ALIGN_START = 0

        /**
         * Style name with no initializer of its own, so setSkin gives the theme's default button
         * skin.
         */
        const val DEFAULT_SKIN = "default"
    }

    /**
     * Skins the button again from the stage theme: the initializer registered for this class and
     * style name, or the class default when the name has none (DEFAULT_SKIN).
     */
    fun setSkin(styleName: String) {
        name = styleName
        val registry = checkNotNull(Stage.current).uiManager.fontStyles as InitializerRegistry
        registry.initControl(this)
    }

    private var alphaKey: String? = null
    private var colorKey: String? = null
    /**
     * Number of color refs. Color listener is active when there is at least one color key;
     * used to weave listener on stage.
     */
    private var styleRefCount = 0

    @JvmField
    var tapped = EventDispatcher<Event>()
    @JvmField
    var stateChanged = EventDispatcher<Event>()

    /**
     * Supplementary HUD component with index property to determine if skin should become
     * non-HUD or not.
     */
    private var hudReadConflict: IndexHolder? = null

    private var myLabel: TextField? = null

    private var text: String? = null

    @JvmField
    var hovered = false

    /**
     * @return Current state of button. Can be one of:
     * STATE_UP, STATE_DOWN
     */
    var state = STATE_UP
        private set(value) {
            if (field == value) return
            field = value
            skinDirty = true
            reflectPress()
            stateChanged.dispatch(null)
            invalidate()
        }

    private var skinDirty = false
    private var iconDirty = false
    private var currentSkin: DisplayObject? = null

    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            skinDirty = true
            invalidate()
        }

    private var pressedSkin: DisplayObject? = null

    /**
     * Focused (for keyboard or other means) skin.
     * If set, replaces default or pressed skin when focused.
     */
    private var myFocusedSkin: DisplayObject? = null

    /**
     * If true, the skin is rotated 180 degrees around its center while the button is pressed.
     */
    private var rotateOnPress = false

    @JvmField
    var fontStyle: FontStyle? = null

    fun setFontStyle(value: FontStyle?) {
        if (fontStyle === value) return
        fontStyle = value
        invalidate()
    }

    private var myIcon: TextureQuad? = null

    private var iconSprite: TextureQuad? = null

    private var iconContainer: DisplayObjectContainer? = null

    private var iconGap = 0f

    /**
     * Alignment of button. Can be one of:
     * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
     */
    private var alignment = ALIGN_CENTER

    private var paddingLeft = 0f

    private var paddingTop = 0f

    private var paddingRight = 0f

    private var paddingBottom = 0f

    private var colorOverride = -1

    private var alphaOverride = Float.NaN

    private var enabled = true

    init {
        setInteractive(true)
    }

    private val motionListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            val event = value as RsMotionEvent
            if (enabled) {
                if (event.isPress) {
                    event.consumed = true
                    onTouchBegan(event)
                } else if (event.isMove) {
                    onTouchMove()
                } else if (event.isTouchEnd) {
                    event.consumed = true
                    onTouchEnd(event)
                }
            }
            // Marks the event as bubbling whenever the button is hovered, whether or not it is
            // enabled, so this overrides the bubbles value set by onTouchBegan or onTouchEnd just
            // above.
            event.bubbles = hovered
        }
    }

    private val colorListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateColor()
        }
    }
    private val hudListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            reflectHudConflict()
        }
    }

    private fun updateIcon() {
        iconDirty = false
        val icon = myIcon
        val iconSprite = iconSprite
        if (iconSprite != null) {
            val iconContainer = checkNotNull(iconContainer)
            iconContainer.removeChild(iconSprite)
        }
        this.iconSprite = icon
        if (icon != null) {
            var iconContainer = iconContainer
            if (iconContainer === null) {
                iconContainer = DisplayObjectContainer()
                addChild(iconContainer)
                this.iconContainer = iconContainer
            }
            iconContainer.addChild(icon)
            updateIconColor()
        }
    }

    private fun updateIconColor() {
        if (iconSprite == null) return
        val stage = stage ?: return
        val uiManager = stage.uiManager
        var color: Int = colorOverride
        var alpha: Float = alphaOverride
        colorKey?.let {
            val c = uiManager.getIntProperty(it)
            // The override wins; the style value is used only while colorOverride is still -1, and
            // a style value of -1 means unset.
            if (color == -1 && c != -1) {
                color = c
            }
        }
        alphaKey?.let {
            val a = uiManager.getFloatProperty(it)
            // NaN means "no alpha"; the style alpha fills in only when alphaOverride is NaN.
            if (alpha.isNaN() && !a.isNaN()) {
                alpha = a
            }
        }
        // Focus forces opaque white, ignoring both the overrides and the style keys.
        if (_isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        if (color != -1) {
            checkNotNull(iconContainer).setColorLight(color)
        }
        if (!alpha.isNaN()) {
            checkNotNull(iconSprite).setAlpha(alpha)
        }
    }

    private fun updateLabelColor() {
        val label = myLabel ?: return
        val stage = stage ?: return
        val uiManager = stage.uiManager
        // The label ignores colorOverride and alphaOverride; it reads only the style keys.
        var color: Int = uiManager.getIntProperty(colorKey)
        var alpha: Float = uiManager.getFloatProperty(alphaKey)
        if (_isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        if (color != -1) {
            label.setColor(color)
        }
        if (!alpha.isNaN()) {
            label.setAlpha(alpha)
        }
    }

    /**
     * Affects color ref count and weaves/unweaves listener, if necessary.
     */
    private fun updateColorRef(key: String?) {
        // A null key counts as a release and any non-null key as a new reference, so the count
        // stays balanced only if callers alternate between setting and clearing each key.
        styleRefCount += if (key === null) -1 else 1
        // Off stage only the count changes; doStageAdded adds the listener later from the count.
        val stage = stage ?: return
        val uiManager = stage.uiManager
        // The listener is added only on the move from zero to one reference; later keys just raise
        // the count, so the listener is never added twice.
        if (styleRefCount == 1 && key !== null) {
            uiManager.changeEvent.add(colorListener)
        } else if (styleRefCount == 0) {
            uiManager.changeEvent.remove(colorListener)
        }
    }

    private fun cancelPress() {
        if (matches(state, STATE_DOWN)) {
            state = STATE_UP
        }
    }

    /**
     * Called when the button is tapped.
     */
    protected open fun onClick() {
    }

    override fun doKeyAction(event: InputEvent) {
        super.doKeyAction(event)
        event.consumed = true
        tapped.dispatch(null)
    }

    override fun doLayout() {
        if (isAllInvalid || skinDirty) {
            updateSkin()
        }
        if (iconDirty) {
            updateIcon()
        }
        applyAutoSize()
        var offset = 0f
        val skin = currentSkin
        if (skin !== null) {
            DisplayObjectUtils.setSizedSize(skin, actualWidth, actualHeight)
            (skin as? AlphaSkin)?.apply()
            // The pivot and the position both sit at the floored center, so the 180 degree turn
            // keeps the skin inside the same bounds. For a 101 by 40 button both values are 50 and
            // 20.
            if (rotateOnPress && matches(this.state, STATE_DOWN)) {
                skin.x = floor(this.width / 2.0).toFloat()
                skin.y = floor(this.height / 2.0).toFloat()
                skin.pivotX = floor(this.width / 2.0).toFloat()
                skin.pivotY = floor(this.height / 2.0).toFloat()
                skin.rotation = PI.toFloat()
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }

        val label = myLabel
        val isRtl = supportsRtl && Localization.isRtl
        val iconSprite = iconSprite
        if (iconSprite != null) {
            if (matches(alignment, ALIGN_LEFT)) {
                offset = paddingLeft
                // In RTL, left alignment mirrors the icon to the right edge, inset by
                // paddingRight.
                if (isRtl) offset = width - iconSprite.width - paddingRight
            } else if (matches(alignment, ALIGN_CENTER)) {
                offset = width / 2 - iconSprite.width / 2
            }
            if (matches(alignment, ALIGN_RIGHT)) offset =
                    paddingLeft + checkNotNull(label).width + iconGap
            val y = floor(height / 2 - iconSprite.height / 2)
            iconSprite.x = floor(offset)
            iconSprite.y = y
        }
        if (label != null) {
            if (iconSprite != null) {
                if (matches(alignment, ALIGN_LEFT)) {
                    offset = iconSprite.x + iconSprite.width + iconGap
                    // In RTL the label sits to the left of the icon, separated by iconGap.
                    if (isRtl) offset = iconSprite.x - iconGap - label.width
                } else if (matches(alignment, ALIGN_RIGHT)) offset =
                        paddingLeft
            } else {
                offset = paddingLeft
                if (matches(alignment, ALIGN_CENTER)) offset =
                        width / 2 - label.width / 2
                if (matches(alignment, ALIGN_RIGHT)) offset = width - label.width
            }
            offset = floor(offset)
            val y =
                floor(paddingTop + (actualHeight - label.height - paddingTop - paddingBottom) / 2)
            label.x = offset
            label.y = y
        }
    }

    /**
     * Resizes to the content along the axes that have no explicit size.
     */
    private fun applyAutoSize(): Boolean {
        val autoWidth = explicitWidth.isNaN()
        val autoHeight = explicitHeight.isNaN()
        // With both sizes explicit, no content size is measured.
        if (!autoWidth && !autoHeight) return false
        var width = 0f
        var height = 0f
        iconSprite?.let {
            // The icon adds to the width only when the width is automatic; its height always
            // counts, so an icon-only button with a fixed width is as tall as its icon.
            if (autoWidth) width += it.width + iconGap
            height = it.height
        }
        label?.let {
            if (autoWidth) width += it.width
            // Height is the taller of the icon and the label. Width is icon plus gap plus label,
            // so an icon of 24 with a gap of 4 and a label of 60 gives 88 plus the paddings.
            if (autoHeight) height = atLeast(height, it.height)
        }
        return setSizeInternal(
                width + (paddingLeft + paddingRight),
                height + (paddingTop + paddingBottom), false
        )
    }

    private fun onTouchBegan(event: RsMotionEvent) {
        state = STATE_DOWN
        event.bubbles = true
    }

    private fun onTouchEnd(event: RsMotionEvent) {
        // A release with no matching press is passed on to parents instead of being handled.
        if (!matches(state, STATE_DOWN)) {
            event.bubbles = true
            return
        }
        // The button returns to up before the cancel check, so a cancelled touch still releases
        // the press.
        state = STATE_UP
        // cancelled touch
        if (event.type == RsMotionEvent.CANCEL) return
        // A tap fires only when the pointer is released while still over the button.
        if (isHit()) {
            onClick()
            tapped.dispatch(null)
        }
    }

    private fun onTouchMove() {
        reflectPress()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val uiManager = stage.uiManager
        // Re-adds the color listener that doStageRemoved took off, but only while some key still
        // holds a reference.
        if (styleRefCount != 0) {
            uiManager.changeEvent.add(colorListener)
        }
        super.doStageAdded()
        // A label is created only on stage, so text set before that is applied here.
        text?.let { getOrCreateLabel().text = it }
        onMotion.add(motionListener)
        updateColor()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val uiManager = stage.uiManager
        if (styleRefCount != 0) {
            uiManager.changeEvent.remove(colorListener)
        }
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // Dragging ends the press without firing tapped.
        cancelPress()
    }

    private fun reflectHudConflict() {
        val holder = hudReadConflict ?: return
        val skin = defaultSkin
        if (skin !is AlphaSkin) return
        // A skin with zero normal alpha is never marked dense.
        if (skin.normalAlpha == 0f) return
        // index 5 holds the vertical translation
        skin.dense =
            holder.index != -1 && getWorldTransform()[5] + height > holder.index
    }

    /**
     * Uses [IPressable] interface to tune pressed skin, if it is the active one.
     */
    private fun reflectPress() {
        (currentSkin as? IPressable)?.pressed = (state == STATE_DOWN && isHit())
    }

    private fun updateColor() {
        updateIconColor()
        updateLabelColor()
    }

    private fun updateSkin() {
        skinDirty = false
        // A rotating button keeps its default skin while down, because the 180 degree rotation in
        // doLayout stands in for a separate pressed skin.
        var next = if (state == STATE_DOWN && !rotateOnPress && pressedSkin != null) pressedSkin else defaultSkin
        // Focus wins over both the pressed and the default skin.
        if (_isFocused && myFocusedSkin != null) {
            next = myFocusedSkin
        }
        val skin = currentSkin
        // Returning early keeps the current skin at child index 0 and avoids a remove and re-add.
        if (skin === next) return
        if (skin !== null) {
            removeChild(skin)
        }
        currentSkin = next
        // Index 0 keeps the skin behind the label and the icon container.
        next?.let { addChildAt(it, 0) }
    }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    /**
     * The icon image; Kotlin may assign it as a property or call setIcon.
     */
    var icon: TextureQuad?
        get() = myIcon
        @JvmName("setIconProperty") set(value) = setIcon(value)


    /**
     * @return Label of button, can be null.
     */
    var label: TextField?
        get() = myLabel
        @JvmName("setLabelProperty") set(value) = setLabel(value)

    /**
     * @return Label of button, or creates label if does not exist.
     */
    fun getOrCreateLabel(): TextField {
        var label = myLabel
        if (label === null) {
            // fontStyle is lateinit, so it must be set before the first label is created.
            label = TextField(checkNotNull(fontStyle))
            addChild(label)
            this.myLabel = label
            label.text = text ?: ""
            updateLabelColor()
            invalidate()
        }
        return label
    }

    fun setAlphaKey(value: String?) {
        if (alphaKey == value) return
        alphaKey = value
        updateColorRef(value)
    }

    fun setColorKey(value: String?) {
        if (colorKey == value) return
        colorKey = value
        updateColorRef(value)
    }

    /**
     * Sets an icon image.
     */
    fun setIcon(value: TextureQuad?) {
        myIcon = value
        iconDirty = true
        invalidate()
    }

    /**
     * Gap between icon and label.
     */
    fun setRotateOnPress(value: Float) {
        if (iconGap == value) return
        iconGap = value
        invalidate()
    }

    /**
     * Sets alignment of button. Can be one of:
     * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
     */
    fun setAlignment(value: Int) {
        if (alignment == value) return
        alignment = value
        invalidate()
    }

    /**
     * Overrides icon color when not focused.
     * By default, not used.
     */
    fun setColorOverride(value: Int) {
        if (colorOverride == value) return
        colorOverride = value
        updateIconColor()
    }

    /**
     * Replaces the label component.
     */
    fun setLabel(value: TextField?) {
        myLabel?.let { removeChild(it) }
        myLabel = value
        if (text != null && value != null) {
            // The stored text replaces whatever text the new label already had.
            value.text = text!!
        }
        value?.let { addChild(it) }
        invalidateAll()
    }

    /**
     * Sets the same padding on all four sides.
     */
    fun setPadding(value: Float) {
        setPaddingLeft(value)
        setPaddingTop(value)
        setPaddingRight(value)
        setPaddingBottom(value)
    }

    /**
     * Aligns the icon, with the label after it: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     */
    fun setIconAlignment(value: Int) {
        setAlignment(value)
    }

    fun setIconAlign(value: Int) {
        setAlignment(value)
    }

    /**
     * The icon's color when not focused; the same as setColorOverride.
     */
    fun setIconColor(value: Int) {
        setColorOverride(value)
    }

    /**
     * The label's text field, created when missing.
     */
    fun getTextField(): TextField {
        return getOrCreateLabel()
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        invalidate()
    }

    /**
     * Sets the padding on the end side, respecting RTL.
     */
    fun setGap(value: Float) {
        // The padding side is picked once, from the direction at call time; a later change of
        // direction does not move it.
        if (supportsRtl && Localization.isRtl) setPaddingLeft(value) else setPaddingRight(value)
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        reflectHudConflict()
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        invalidate()
    }

    fun setPaddingStart(value: Float) {
        if (supportsRtl && Localization.isRtl) setPaddingRight(value) else setPaddingLeft(value)
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        invalidate()
    }

    /**
     * Sets button text, creating the label when on stage.
     */
    fun setText(value: String?) {
        if (text === value) return
        text = value
        if (label == null && stage !== null) {
            getOrCreateLabel()
        }
        label?.text = text ?: ""
        invalidate()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        setInteractive(value)
        invalidate()
    }

    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        updateColor()
    }

    /**
     * The skin shown while focused; Kotlin may assign it as a property or call setFocusedSkin.
     */
    var focusedSkin: DisplayObject?
        get() = myFocusedSkin
        @JvmName("setFocusedSkinProperty") set(value) = setFocusedSkin(value)

    /**
     * Focused (for keyboard or other means) skin.
     * If set, replaces default or pressed skin when focused.
     */
    fun setFocusedSkin(value: DisplayObject?) {
        myFocusedSkin = value
        skinDirty = true
        invalidate()
    }

    fun setHudReadConflict(value: IndexHolder?) {
        val hudComponent = hudReadConflict
        if (hudComponent === value) return
        // Detaches from the previous holder first, so only one holder ever drives
        // reflectHudConflict.
        hudComponent?.onIndexChange?.remove(hudListener)
        hudReadConflict = value
        if (value == null) return
        value.onIndexChange.add(hudListener)
        reflectHudConflict()
    }
}
