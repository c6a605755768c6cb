/*
 * Implements a focusable location search control: a horizontal layout holding an arrow icon, a
 * label and, except for role 2, a search icon. update fills the label from the current location
 * info, swapping in a search prompt when weather is ready and the view is interactive. updateColor
 * picks white at full alpha while focused, and otherwise the UI manager values named by colorKey
 * and alphaKey. Taps and key actions both end in action, which leaves the highlight and dispatches
 * onAction. Listeners are bound in doStageAdded and unbound in doStageRemoved, and animateY tweens
 * vertical moves.
 */
package app.landscape.undo

import animation.MultiValueAnimator
import app.config2.Log2
import app.font.TextField
import app.gradient.InputEvent
import app.i18n.Localization
import app.main.AppBase
import rs.lib.mp.event.Signal
import app.tween.DisplayTweens
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.FocusManager
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.UiSkinContainer
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureQuad
import yo.lib.mp.gl.core.CoreGlView

class LocationSearchView2(private val app: AppBase): UiSkinContainer(buildLayout()) {
    /**
     * Y tween is created on first use in animateY and then reused, with a 250 ms duration.
     */
    private val animatorHolder: Lazy<MultiValueAnimator> = lazy {
        val animator = DisplayTweens.yTween(this)
        animator.setDuration(250L)
        animator
    }
    private val arrowIcon: TextureQuad
    private val label: TextField

    /** The label with the location name (the phone screen sets its font style). */
    fun getTxt(): TextField = label
    private var searchIcon: TextureQuad? = null
    /**
     * Last target passed to animateY; NaN means no target yet, so the first call places the view
     * at the target before starting the tween.
     */
    private var lastY: Float = Float.NaN
    private val updateListener: EventListener<Event>
    private val colorListener: EventListener<Event>
    private val motionListener: EventListener<RsMotionEvent>
    private var highlighted: Boolean = false
    /**
     * Both keys must be set before updateColor runs while unfocused, since it uses checkNotNull on
     * them; assigning a key does not recolour the view by itself.
     */
    var alphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
        }
    var colorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
        }
    @JvmField
    var onAction = Signal<Event>()

    init {
        isInteractive = true
        isFocusable = true
        val uiAtlas = CoreGlView.instance.uiAtlas
        val uiManager = app.glHost.getStage().uiManager
        val scale = uiManager.scale
        val content = checkNotNull(this.content)
        val layout = (content as LayoutContainer).layoutAlgorithm as HorizontalLayout
        // Gap and side padding scale with the UI: at scale 2 the gap is 16 and each side's padding
        // is 32.
        layout.gap = 8 * scale
        val padding = 16 * scale
        layout.paddingLeft = padding
        layout.paddingRight = padding
        this.arrowIcon = TextureQuad(uiAtlas.findFrame("geo-location-arrow")).also {
            content.addChild(it)
        }
        val fontStyles = checkNotNull(uiManager.fontStyles)
        val textStyle = checkNotNull(fontStyles.mediumFontStyle)
        this.label = TextField(textStyle).also {
            it.text = "?"
            // Label width is capped at 325 scaled units, which is 650 at scale 2.
            it.maxWidth = 325 * scale
            invalidateAll()
            content.addChild(it)
        }
        if (app.role != 2) {
            this.searchIcon = TextureQuad(uiAtlas.findFrame("search")).also {
                content.addChild(it)
            }
        }
        // Listeners are only created here; doStageAdded attaches them, so none fire before the
        // view has a stage.
        this.updateListener = object: EventListener<Event> {
            override fun onEvent(e: Event?) {
                update()
            }
        }
        this.colorListener = object: EventListener<Event> {
            override fun onEvent(e: Event?) {
                updateColor()
            }
        }

        this.motionListener = object: EventListener<RsMotionEvent> {
            override fun onEvent(e: RsMotionEvent?) {
                e as RsMotionEvent
                // Touches are ignored while the view is not interactive. A press sets the pressed
                // look, a move follows the hit test, and a touch end runs action only if the
                // pointer is still over the view.
                if (!this@LocationSearchView2.isInteractive) return
                when {
                    e.isPress -> this@LocationSearchView2.press()
                    e.isMove -> this@LocationSearchView2.onTouchMove()
                    e.isTouchEnd -> this@LocationSearchView2.onTouchEnd()
                }
            }
        }
    }

    private fun action() {
        // Highlight is cleared before onAction fires, so listeners see the normal state.
        if (highlighted) {
            exitHighlight()
        }
        onAction.dispatch()
    }

    private fun exitHighlight() {
        if (!highlighted) {
            Log2.error("Not in highlight state")
            return
        }
        highlighted = false
        (defaultSkin as AlphaSkin).stopHighlight()
        update()
    }

    private fun getAnimator(): MultiValueAnimator {
        return animatorHolder.value
    }

    private fun press() {
        setPressed(true)
    }

    private fun onTouchEnd() {
        setPressed(false)
        if (!isHit) return
        action()
    }

    private fun onTouchMove() {
        setPressed(isHit)
    }

    private fun update() {
        val controller = app.model.location
        val info = controller.getCurrentInfoCopy()
        // With no current info, the label falls back to "?".
        var locationName = info?.getName() ?: "?"
        // Prompt replaces the name only when weather is ready and the view is interactive; the
        // search icon is visible exactly while the view is interactive.
        if (controller.isWeatherReady && this.isInteractive) {
            locationName = Localization.translate("Tap to search for a location")
        }
        label.text = locationName
        arrowIcon.visible = controller.isInfoLoaded
        searchIcon?.visible = this.isInteractive
        updateColor()
        // Both the content and this view are invalidated so the changed label text and icon
        // visibility reach the layout.
        checkNotNull(content).invalidate()
        invalidateAll()
        apply()
    }

    private fun updateColor() {
        val uiManager = checkNotNull(stage).uiManager
        // Focus overrides the UI manager: while focused, the label and both icons get 0xFFFFFF at
        // alpha 1.
        val color = if (_isFocused) 0xFFFFFF else uiManager.getIntProperty(checkNotNull(colorKey))
        val alpha = if (_isFocused) 1f else uiManager.getFloatProperty(checkNotNull(alphaKey))
        label.color = color
        label.alpha = alpha
        arrowIcon.color = color
        arrowIcon.alpha = alpha
        searchIcon?.color = color
        searchIcon?.alpha = alpha
    }

    override fun doAfterChildrenAdded() {
        // update needs a stage for updateColor, so a missing stage fails here first.
        if (stage == null) throw IllegalStateException("stage is null")
        update()
    }

    override fun doKeyAction(e: InputEvent) {
        // A key action takes the same path as a tap and marks the event consumed.
        action()
        e.consumed = true
    }

    override fun doKeyEvent(e: InputEvent) {
        // Only action 0 with key code 21 and no modifiers moves focus back; other key events pass
        // on unconsumed.
        if (e.action == 0) {
            if (e.keyCode == 21) {
                if (e.modifiers == 0) {
                    (checkNotNull(checkNotNull(stage).uiManager.focusManager) as FocusManager).focusPrevious()
                    e.consumed = true
                }
            }
        }
    }

    override fun doSetInteractive(interactive: Boolean) {
        // Before the view is on a stage, changing interactivity does not call update, since update
        // needs the stage; doAfterChildrenAdded covers that case.
        if (stage == null) return
        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        checkNotNull(stage).uiManager.changeEvent.add(colorListener)
        onMotion.add(motionListener)
        app.model.location.changeEvent.add(updateListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removes the same instances that doStageAdded added, so a later re-add does not leave
        // duplicate listeners.
        checkNotNull(stage).uiManager.changeEvent.remove(colorListener)
        onMotion.remove(motionListener)
        app.model.location.changeEvent.remove(updateListener)
    }

    fun enterHighlight() {
        highlighted = true
        (defaultSkin as AlphaSkin).startHighlight()
        update()
    }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    override fun setFocused(focused: Boolean) {
        super.setFocused(focused)
        // Recolours on each focus change so the white focus look appears and clears.
        updateColor()
    }

    fun animateY(endY: Float) {
        val y = lastY
        // A repeated target returns early, and a running tween is ended before restarting. A first
        // call with 100 sets y to 100 and starts the tween; a later call with 200 restarts the
        // tween toward 200.
        if (y == endY) return
        if (y.isNaN()) {
            setY(endY)
        }
        lastY = endY
        val tween = getAnimator()
        tween.setFloatValues(endY)
        if (tween.isRunning()) {
            tween.end()
        }
        tween.start()
    }

    companion object {
        private fun buildLayout(): LayoutContainer {
            val layout = HorizontalLayout()
            layout.verticalAlign = 2
            return LayoutContainer(layout)
        }
    }
}
