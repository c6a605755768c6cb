/*
 * Shows the current weather temperature as text, with a triangle mark beside it that can be shown
 * and made to pulse as a hint. While on stage it listens to the moment model, the unit formatter
 * and the UI scheme, and each change re-runs update or updateColor. fontStyle must be set before
 * doInit builds the text field, and update needs both that field and the stage. The skin is the
 * default one, or the transparent skin while transparency is on.
 */
package yo.lib.gl.ui

import app.font.TextField
import app.moment.DeltaFlags
import app.moment.MomentModel
import rs.lib.gl.ui.UiSkinContainer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import events.FontStyle
import app.datetime.PeriodicTimer
import data.UnitFormatter
import weather.WeatherFormatter
import yo.lib.mp.gl.core.CoreGlView

class TemperatureIndicator(private val momentModel: MomentModel): UiSkinContainer(null) {
    /**
     * This is the length in milliseconds of one fade cycle of the hint mark.
     */
    private val highlightPeriod = 1500

    private var isExpandHintVisible = false
    @set:JvmName("setFontStyleProperty")
    lateinit var fontStyle: FontStyle

    fun setFontStyle(value: FontStyle) {
        fontStyle = value
    }

    lateinit var txt : TextField
        private set

    private lateinit var expandMark: DisplayObject
    private var myIsExpandable = false
    private var transparentSkin: DisplayObjectContainer? = null

    @JvmField
    var onExpandableChange = EventDispatcher<Any>()

    private val onMomentModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val e = value as DeltaEvent
            val flags: DeltaFlags = e.delta as DeltaFlags
            if (flags.all || flags.weather) {
                update()
            }
        }
    }

    private val onUnitSystemChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Unlike the other listeners, this one hands update to getThreadController().request
            // instead of calling it inline.
            getThreadController().request { update() }
        }
    }

    private val onSchemeChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateColor()
        }
    }

    private val tickHighlight = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (!isExpandHintVisible) return
            // expandMark is lateinit, so nothing is touched before doInit.
            if (!isInitialized()) return
            val timer = checkNotNull(highlightTimer)
            // Triangle wave between 0 and 1 over one highlight period
            val a = Math.abs((timer.getElapsedMs() % highlightPeriod).toFloat() / highlightPeriod - 0.5f) * 2.0f
            // For example, 375 ms elapsed gives |0.25 - 0.5| * 2 = 0.5. At 0 ms the alpha is 1 and
            // at 750 ms it is 0.
            var alpha = a * 1.0f
            expandMark.setAlpha(alpha)
        }
    }

    private var highlightTimer: PeriodicTimer? = null

    private var isTransparent = false

    init {
        name = "TemperatureIndicator"
    }

    var isExpandable: Boolean
        get() = myIsExpandable
        @JvmName("setExpandableProperty") set(value) = setExpandable(value)

    fun setExpandable(value: Boolean) {
            // An unchanged value returns early, so onExpandableChange fires only on a real change.
            // Before doInit, the mark's visibility is left for update to apply.
            if (myIsExpandable == value) return
            myIsExpandable = value
            if (this.isInitialized()) expandMark.setVisible(myIsExpandable)
            invalidateSkin()
            onExpandableChange.dispatch(null)
        }

    fun setTransparent(isTransparent: Boolean) {
        if (this.isTransparent == isTransparent) return
        this.isTransparent = isTransparent
        invalidateSkin()
    }

    fun setExpandHintVisible(b: Boolean) {
        if (isExpandHintVisible == b) return
        isExpandHintVisible = b
        // The timer is created lazily on first use and reused. It is started on show and stopped
        // on hide, when the mark's alpha goes back to the scheme alpha.
        var timer = highlightTimer
        if (timer == null) {
            timer = PeriodicTimer(16)
            timer.onTick.add(tickHighlight)
            highlightTimer = timer
        }
        if (b) {
            timer!!.start()
        } else {
            timer!!.stop()
            // updateColor needs the stage, so off stage the mark keeps the timer's last alpha
            // until the next update.
            if (isOnStage) updateColor()
        }
    }

    fun setTransparentSkin(dob: DisplayObjectContainer) {
        if (transparentSkin == dob) return
        transparentSkin = dob
        invalidateSkin()
    }

    internal fun update() {
        val s = WeatherFormatter.formatWeatherTemperature(momentModel.weather, false, false)
        txt.setText(s)
        updateColor()
        expandMark.setVisible(myIsExpandable)
        invalidate()
    }

    private fun updateColor() {
        val uiManager = requestStage().uiManager
        val h = uiManager.getIntProperty("color")
        val g = uiManager.getFloatProperty("alpha")
        txt.setColor(h)
        txt.setAlpha(g)
        expandMark.setColor(0xffffff)
        // While the hint pulses, the timer owns the mark's alpha, so the scheme alpha is applied
        // only when the hint is off.
        if (!isExpandHintVisible) expandMark.setAlpha(g)
    }

    override fun doDispose() {
        super.doDispose()
        // The timer exists only if the hint was ever toggled, so it may be null here.
        if (highlightTimer != null) highlightTimer!!.dispose()
        highlightTimer = null
    }

    override fun doInit() {
        val txt1 = TextField(fontStyle)
        addChild(txt1)
        txt = txt1
        val atlas = CoreGlView.getThreadInstance().uiAtlas
        val expandMark1 = atlas.requireRegion("left-expand-triangle")
        expandMark1.setColor(0xffffff)
        expandMark1.setVisible(false)
        addChild(expandMark1)
        expandMark = expandMark1
    }

    override fun doLayout() {
        if (isInvalidSkin()) updateSkin()
        // The text is centred and floored to whole pixels; for example, width 100 and text width
        // 31 give x = floor(34.5) = 34.
        txt.setX(Math.floor((getWidth() / 2 - txt.getWidth() / 2).toDouble()).toFloat())
        txt.setY(Math.floor((getHeight() / 2 - txt.getHeight() / 2).toDouble()).toFloat())
        val b = requestStage().uiManager.scale
        // The mark sits four scaled units from the left edge; for example, a scale of 1.5 gives x
        // 6.
        expandMark.setX(Math.floor((b * 4).toDouble()).toFloat())
        expandMark.setY(Math.floor((actualHeight / 2 - DisplayObjectUtils.heightOf(expandMark) / 2).toDouble()).toFloat())
        DisplayObjectUtils.setSizedSize(skin, actualWidth, actualHeight)
    }

    override fun doPickSkin(): DisplayObject? {
        val defaultSkin = this.defaultSkin
        // With transparency on, this returns transparentSkin, which is null until
        // setTransparentSkin is called.
        return if (isTransparent) transparentSkin else defaultSkin
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requestStage().uiManager.changeEvent.add(onSchemeChange)
        momentModel.changeEvent.add(onMomentModelChange)
        UnitFormatter.onChange.add(onUnitSystemChange)
        // Listeners are attached only while on stage, so this update catches up on changes missed
        // off stage. doStageRemoved detaches the same three listeners.
        update()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requestStage().uiManager.changeEvent.remove(onSchemeChange)
        momentModel.changeEvent.remove(onMomentModelChange)
        UnitFormatter.onChange.remove(onUnitSystemChange)
    }
}
