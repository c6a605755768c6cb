/*
 * Hosts the landscape and the HUD on one display object and wires the HUD's controllers to the
 * landscape's state. afterPreload builds the touch controller and the debug and scheme helpers,
 * and hooks listeners onto the landscape host and the current landscape. It calls the subclass's
 * initControllers between those steps, and doBeforeChildrenDispose undoes the same work. Landscape
 * switches and transform changes both recompute the hudReadConflict index. Shown messages are
 * counted so eventDispatcher can report when pending work starts or ends. startTransition,
 * updateAlphaPhase and enableInteraction form one sequence that locks the panels and can drive the
 * inspector morph along an external phase.
 */
package app.landscape.undo

import animation.MultiValueAnimator
import animation2.AnimatedView
import app.backstack.MainFragment
import app.backstack.SparkEmitter
import app.belrinex.BadgeContainer
import app.config2.DebugFlags
import app.config2.ErrorReporter
import core.AppContext
import app.device.DeviceInfo
import app.landscape3.SmoothGradientCover
import app.landscape4.LandscapeContext
import app.landscape7.DebugStatsView
import app.landscape7.HeroTemperatureAnimator
import app.landscape7.InspectorController
import app.landscape7.LandscapeTrialController
import debug.ParallaxSettings
import app.main.AppBase
import app.settings2.InspectorOptions
import rs.lib.mp.event.Signal
import app.social.SocialLinksPanel
import app.tween.DisplayTweens
import app.ui.DebugPanelController
import app.ui.UiSchemeController
import rs.lib.gl.ui.IndexHolder
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.LandscapeHostTouchController
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Most lateinit members are set only by afterPreload or by the subclass's initControllers, so
 * reading them earlier throws.
 */
abstract class HudStage(val app: AppBase) : ValidatedDisplayObject() {
    @JvmField
    val eventDispatcher = Signal<Event>()
    /**
     * Filled with color 0 by the init block; placeSprite sets its place among the children and its
     * alpha of 0.5.
     */
    protected val backdropSprite = ColorQuad()
    /**
     * Starts as NaN, which compares unequal to every float, so the first animateHudY call always
     * runs.
     */
    private var lastHudY = Float.NaN
    /**
     * Scratch point reused by createHudMessage for coordinate conversion, so that method allocates
     * no point.
     */
    private val tempPoint = Matrix2()
    /**
     * Moves transformListener from the previous landscape to the new one, so only the current
     * landscape drives updates. The conflict index is recomputed even when the landscape did not
     * change.
     */
    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (currentLandscape != landscape) {
                val current = currentLandscape
                if (current != null) current.onTransformChange.remove(transformListener)
                currentLandscape = landscape
                landscape.onTransformChange.add(transformListener)
            }
            updateHudConflict()
        }
    }
    /**
     * The work is posted to the main thread. isDisposed is checked inside the posted block because
     * the stage can be disposed before that block runs.
     */
    protected val refreshListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            AppContext.getInstance().mainThreadController.post {
                if (!isDisposed) {
                    notifyFragmentReady()
                }
            }
        }
    }

    init {
        backdropSprite.setColor(0)
    }

    private val transformListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateHudConflict()
        }
    }

    var baseY = 0f

    /**
     * Set by afterPreload; doBeforeChildrenDispose disposes the members that afterPreload creates
     * only when this is true.
     */
    protected var preloaded = false
        private set
    private var swipeHandler: SmoothGradientCover? = null
    protected var currentGame: AnimatedView? = null
    /**
     * Created in afterPreload; updateHudConflict writes its index, which is -1 when the landscape
     * has no conflict level.
     */
    lateinit var hudReadConflict: IndexHolder
        private set

    /**
     * The landscape that currently holds transformListener; it is cleared on dispose.
     */
    private var currentLandscape: Landscape? = null
    lateinit var hud: SwipeHudPanel
        protected set

    /** The swipeable HUD panel, as the HUD buttons name it. */
    val swipeView: SwipeHudPanel
        get() = hud

    /** The swipeable HUD panel, as the game controller names it: a running game disables it. */
    val dollView: SwipeHudPanel
        get() = hud
    @JvmField
    var uiScale = 0f
    private lateinit var uiSchemeController: UiSchemeController
    /**
     * Number of messages from showMessage that have started and not yet finished.
     */
    private var pendingCount = 0

    private val landscapeHost: LandscapeHost
        get() = landscapeRuntime.landscapeHost

    val landscapeRuntime: LandscapeTrialController
        get() = app.glHost.landscapeController

    val landscape: Landscape
        get() = landscapeHost.landscape

    val landscapeContext: LandscapeContext
        get() = landscapeRuntime.landscapeContext

    var hudLevel: Int = 0
        private set

    lateinit var landscapeHostTouchController: LandscapeHostTouchController
        private set

    lateinit var headerController: HeaderController
        protected set
    lateinit var forecastPanelController: ForecastPanelHolder
        protected set
    protected lateinit var timeBarContainer: DisplayObjectContainer
    lateinit var timeBarController: ForecastTimeBarController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceView
        protected set
    lateinit var restoreLandscapeViewButtonController: UndoButtonController
        protected set
    lateinit var syviDexButton: AntennaButton
        protected set
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var parallaxPanelController: ParallaxSettings
        protected set
    lateinit var refreshSwitchController: VerticalSwipeController
        protected set
    lateinit var alarmPromptController: AlarmPrompt
        protected set
    var landscapeController: LocationSearchView2? = null
        protected set
    protected var overlayController: WeatherForecastTitle? = null
    lateinit var eventBox: BadgeContainer
    lateinit var nanoMonitor: DebugStatsView

    fun hasPendingItems(): Boolean = pendingCount != 0

    /**
     * TV focus of the HUD: the default target is the time bar, which takes the focus when the
     * focused button hides.
     */
    inner class FocusController {
        /**
         * Resolves the time bar at call time, so it throws until initControllers has set
         * timeBarController.
         */
        fun getDefaultFocus(): UiControl = timeBarController.getTimeBar()
    }

    /**
     * Returns a new controller on every call; it holds no state of its own.
     */
    fun getFocusController(): FocusController = FocusController()

    private var shareCaptureMode = 0

    /**
     * Share capture: 0 none, 1 screenshot, 2 square. The layout is redone on the next apply().
     */
    fun setCaptureMode(mode: Int) {
        // Setting the same mode again does not invalidate.
        if (shareCaptureMode == mode) return
        shareCaptureMode = mode
        invalidate()
    }

    fun getCaptureMode(): Int = shareCaptureMode

    /**
     * Dispatches only when the count crosses zero. For example, 0→1 and 1→0 dispatch, but 1→2 does
     * not.
     */
    private fun updatePendingCount(newValue: Int) {
        if (pendingCount == newValue) return
        val lastState = hasPendingItems()
        pendingCount = newValue
        if (lastState != hasPendingItems()) eventDispatcher.dispatch(null)
    }

    /**
     * A null fragment skips the call.
     */
    protected open fun notifyFragmentReady() {
        (app.fragment as MainFragment?)?.openLocationSearch()
    }

    /**
     * Created lazily on first use with direction 3, then the same instance is reused.
     */
    protected fun getSwipeHandler(): SmoothGradientCover {
        var result = swipeHandler
        if (result == null) {
            result = SmoothGradientCover()
            result.direction = 3
            swipeHandler = result
        }
        return result
    }

    protected abstract fun initControllers()

    /**
     * Converts the sky horizon from the land container's local coordinates to global and then to
     * this stage's coordinates. For example, with baseY 100 and horizonY 300, the message y
     * becomes 100 + 200 × 0.2 = 140. A missing color property records the scheme properties with
     * ErrorReporter and throws.
     */
    private fun createHudMessage(text: String): HeroTemperatureAnimator {
        val uiManager = app.glHost.getStage().uiManager
        val fontStyles = uiManager.fontStyles
        val view = landscape.view
        val container = view.landPart.getContainer()
        tempPoint.y = view.skyHorizonLevel.toFloat()
        container.localToGlobal(tempPoint, tempPoint)
        globalToLocal(tempPoint, tempPoint)
        val horizonY = tempPoint.y
        val result = HeroTemperatureAnimator(fontStyles, this)
        result.x = width / 2f
        result.y = baseY
        // Shift the message a little towards the horizon when it is below the base line
        if (!horizonY.isNaN() && baseY < horizonY) {
            result.y += (horizonY - baseY) * 0.2f
        }
        result.alignment = HeroTemperatureAnimator.ALIGN_TOP
        result.fromScale = 1.2f
        result.toScale = 2.4f
        result.duration = 4000
        val value1 = uiManager.getProperty("alpha") as Float
        val value = uiManager.getProperty("color")
        if (value == null) {
            ErrorReporter.setCustomKey("scheme", uiManager.properties.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        result.color = value as Int
        result.alpha = value1
        val textField = result.view
        textField.setText(text)
        textField.setMaxWidth(600 * uiManager.scale)
        val skyModel = landscape.view.getSkyModel()
        // Works with the onHalfway handler below, which restores the alpha over 2000 ms unless the
        // stage is already disposed.
        val tween = skyModel.getWhiteAlphaProperty()
        // Fades the sky's white alpha to 0. It is set back to 1 when the message is halfway.
        tween.setFloatValues(0f)
        tween.setDuration(1000)
        tween.start()
        result.onHalfway.subscribe(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                if (isDisposed) return
                val tween2 = skyModel.getWhiteAlphaProperty()
                tween2.setFloatValues(1f)
                tween2.setDuration(2000)
                tween2.start()
            }
        })
        return result
    }



    /**
     * Mirrors afterPreload. refreshSwitchController gets an isInitialized check because it can
     * still be unset when initControllers did not assign it.
     */
    override fun doBeforeChildrenDispose() {
        if (preloaded) {
            landscapeHostTouchController.onDoubleTouch.removeFunction(::onDoubleTouch)
            landscapeHostTouchController.dispose()
        }
        backdropSprite.dispose()
        val landscapeHost = landscapeHost
        landscapeHost.onLandscapeSwitch.remove(landscapeSwitchListener)
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onTransformChange.remove(transformListener)
            currentLandscape = null
        }
        if (preloaded) {
            uiSchemeController.detach()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.onPause()
            parallaxPanelController.stopListening()
            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    /**
     * Acts only in debug or test builds, and marks the event consumed so no other handler acts on
     * it.
     */
    fun onDoubleTouch(event: Event) {
        if (DebugFlags.isDebug || (DebugFlags.isTestBuild)) {
            (app.fragment as MainFragment).handleDebugTrigger()
            event.consumed = true
        }
    }

    open fun setSpriteInteractive(value: Boolean) {
        backdropSprite.setInteractive(value)
    }

    open fun setSpriteEnabled(value: Boolean) {
        // Always uses insertAfterMarker, which places the sprite right after the hud in child
        // order.
        placeSprite(value, insertAfterMarker)
    }

    /**
     * When mode equals insertAfterMarker (1), the index is just past the hud. Any other mode uses
     * the hud's own index. The flag and index go to setChildAttachedAt, and then alpha is set to
     * 0.5 and the layout invalidated.
     */
    open fun placeSprite(value: Boolean, mode: Int) {
        val index: Int
        index = if (mode == insertAfterMarker) {
            children.indexOf(hud) + 1
        } else {
            children.indexOf(hud)
        }
        DisplayObjectUtils.setChildAttachedAt(this, backdropSprite, value, index)
        backdropSprite.setAlpha(0.5f)
        invalidate()
    }

    private var hudTween: MultiValueAnimator? = null

    /**
     * A repeated y is ignored. The first call creates the tween and jumps the hud straight to y.
     * Later calls reuse the tween, ending a running one before starting it again towards the new
     * y.
     */
    protected fun animateHudY(y: Float) {
        if (lastHudY != y) {
            lastHudY = y
            var hudTween: MultiValueAnimator = this.hudTween ?: run {
                val result = DisplayTweens.yTween(hud)
                result.setDuration(250)
                this.hudTween = result
                hud.setY(y)
                result
            }
            hudTween.setFloatValues(y)
            if (hudTween.isRunning()) hudTween.end()
            // start() slides the hud to y.
            hudTween.start()
        }
    }

    /**
     * Covers the band from baseY down to the horizon, or the full stage height when the horizon is
     * not below baseY. The band is at least 200 × density tall, grown equally up and down. For
     * example, at density 2 with baseY 100 and horizon 300, height 200 becomes 400 and y becomes
     * 0.
     */
    fun createHeartSprite(): SparkEmitter {
        val width = this.width
        var height = this.height
        var y = this.baseY
        val view = landscape.view
        val container = view.landPart.getContainer()
        val point = Matrix2()
        point.y = view.skyHorizonLevel.toFloat()
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point.y
        if (!horizonY.isNaN() && baseY < horizonY) {
            height = horizonY - y
        }
        val uiManager = checkNotNull(stage).uiManager
        val density = uiManager.scale
        val min = 200 * density
        if (height < min) {
            y -= (min - height) / 2
            height = min
        }
        val result = SparkEmitter(landscapeRuntime.landscapeContext)
        result.sparkSymbol = "Heart"
        result.x = 0f
        result.y = y
        result.setWidth(width.toFloat())
        result.setHeight(height.toFloat())
        // A minScale that makes the logo 20 × density wide follows from this width. For example, a
        // 40 px logo at density 2 gives minScale 1 and maxScale 2.
        val logo = checkNotNull(CoreGlView.getInstance().coreTexturesRepo.getSpriteTreeTask().spriteTree)
            .buildByKey(result.sparkSymbol) as Sprite
        result.minScale = (20 * density) / logo.width
        result.maxScale = result.minScale * 2
        // Strong wind lowers the heart's peak alpha from 0.45 to 0.15.
        result.maxAlpha = if (landscapeContext.weather.wind.isStrong()) 0.15f else 0.45f
        result.startedAt = 6000
        result.maxSparks = 7
        return result
    }

    /**
     * Applies the layout at once rather than waiting for the next validation.
     */
    fun showGame(game: AnimatedView) {
        addChild(game)
        currentGame = game
        invalidate()
        apply()
    }

    /**
     * Throws when no game is set, and leaves currentGame pointing at the removed view.
     */
    fun removeGame() {
        removeChild(checkNotNull(currentGame))
        invalidate()
    }

    /**
     * Re-lays out each dependent controller only when the level actually changes.
     */
    fun setHudLevel(level: Int) {
        if (hudLevel == level) return
        hudLevel = level
        invalidate()
        liveButtonController.updateLayout()
        timeIndicatorController.updateLayout()
        inspectorFolderController.updateLayout()
        restoreLandscapeViewButtonController.updateLayout()
        precipitationChanceController.updateLayout()
        infoFlowController.updateLayout()
        syviDexButton.updateLayout()
    }

    /**
     * Shows or hides the alarm prompt's view; the screens lay it out while it is visible.
     */
    fun setAlarmPromptVisible(value: Boolean) {
        alarmPromptController.getView()?.setVisible(value)
    }

    /**
     * An active alarm prompt takes taps; an inactive one (fading out) ignores them.
     */
    fun setAlarmPromptActive(value: Boolean) {
        alarmPromptController.getView()?.setInteractive(value)
    }

    /**
     * The count rises before start() and falls in onFinished, so hasPendingItems() stays true for
     * the whole animation.
     */
    fun showMessage(text: String) {
        val messageAnimator = createHudMessage(text)
        messageAnimator.onFinished.subscribe(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                updatePendingCount(pendingCount - 1)
            }
        })
        updatePendingCount(pendingCount + 1)
        messageAnimator.start()
    }

    /**
     * A manifest level of -1 passes -1 through. Otherwise the index is height + scale × (level ×
     * vectorScale − view.height), truncated to an integer. For example, height 1000, scale 0.5,
     * view height 1200, level 400 and vectorScale 2 give 1000 + 0.5 × (−400) = 800.
     */
    open fun updateHudConflict() {
        val landscape = landscape
        val level = checkNotNull(landscape.info).getManifest().getDefaultView().getHudConflictLevel()
        val value: Int
        if (level == -1f) {
            value = -1
        } else {
            val view = landscape.view
            val container = view.landPart.getContainer()
            value = (height + container.getScale() * (-view.height + level * view.vectorScale)).toInt()
        }
        hudReadConflict.setIndex(value)
    }

    /**
     * hudReadConflict must exist before the listeners are added, because both listeners call
     * updateHudConflict. The debug panel, parallax and scheme controllers are made after
     * initControllers, and pending thread work runs last. The stage must be attached, or
     * checkNotNull throws.
     */
    fun afterPreload() {
        preloaded = true
        val landscapeHost = landscapeRuntime.landscapeHost
        addChild(landscapeHost)
        landscapeHostTouchController = LandscapeHostTouchController(landscapeHost)
        landscapeHostTouchController.onDoubleTouch.addFunction(::onDoubleTouch)
        landscapeHostTouchController.start()
        copyrightBar = SocialLinksPanel(this)
        eventBox = BadgeContainer(app)
        nanoMonitor = DebugStatsView(landscapeRuntime.landscapeContext)
        hudReadConflict = IndexHolder()
        landscapeHost.onLandscapeSwitch.add(landscapeSwitchListener)
        val landscape = landscapeHost.landscape
        landscape.onTransformChange.add(transformListener)
        currentLandscape = landscape
        initControllers()
        debugPanelController = DebugPanelController(app)
        debugPanelController.onResume()
        parallaxPanelController = ParallaxSettings(app)
        parallaxPanelController.startListening()
        val stage = checkNotNull(stage)
        uiSchemeController = UiSchemeController(stage.uiManager, landscapeHost)
        uiSchemeController.attach()
        threadController.runPending()
    }

    protected lateinit var copyrightBar: SocialLinksPanel

    /**
     * Outer phase at which startTransition was called; updateAlphaPhase measures progress from it.
     */
    private var transitionStartPhase = 0f

    /**
     * True while the inspector follows the current transition; enableInteraction clears it.
     */
    private var transitionPending = false

    /**
     * Morph phase the inspector had when the transition started: 0, 1, or its in-progress value.
     */
    private var transitionFrom = 0f

    /**
     * Finishes a pending inspector morph. A phase exactly at 0 or 1 just ends the morph; otherwise
     * it animates to the nearer end, so 0.7 opens and 0.4 closes. The panels become interactive
     * again either way.
     */
    fun enableInteraction() {
        if (transitionPending) {
            transitionPending = false
            val phase = inspectorFolderController.morphPhase
            if (phase == 0f || phase == 1f) {
                inspectorFolderController.endMorph()
            } else {
                val shouldOpen = phase > 0.5
                inspectorFolderController.animateTo(shouldOpen)
            }
        }
        forecastPanelController.panel.setInteractive(true)
        timeBarController.timeBar.setInteractive(true)
    }

    /**
     * The morph phase is transitionFrom plus the outer phase's progress since the start, clamped
     * to 0..1. For example, from 0 with a start at 0.2, phase 0.5 gives 0.3.
     */
    open fun updateAlphaPhase(phase: Float) {
        timeBarController.getTimeBarOrNull().getCursor().setAlphaPhase(phase)
        if (transitionPending) {
            val morphPhase = (transitionFrom + phase - transitionStartPhase).coerceAtLeast(0f).coerceAtMost(1f)
            inspectorFolderController.morphPhase = morphPhase
        }
    }

    /**
     * Disables the forecast panel and time bar until enableInteraction is called.
     */
    fun startTransition(phase: Float, transitionTo: Boolean) {
        val stage1 = checkNotNull(stage)
        transitionStartPhase = phase
        val landscapeView = DeviceInfo.isTablet && !stage1.isPortraitOrientation
        // The inspector follows the transition only when it can be shown and its state has to change
        val value = !landscapeView && (inspectorFolderController.isMorphing() || InspectorOptions.isInspectorVisible())
        transitionPending = value && inspectorFolderController.folder.isOpen() != transitionTo
        if (transitionPending) {
            if (!transitionTo) {
                inspectorFolderController.temperatureIndicator.setExpandable(false)
            }
            transitionFrom = if (inspectorFolderController.folder.isOpen()) 1f else 0f
            // A morph already in progress continues from its current phase instead of jumping to 0
            // or 1.
            if (inspectorFolderController.isMorphing()) transitionFrom = inspectorFolderController.morphPhase
            inspectorFolderController.requestMorph(transitionTo)
        }
        forecastPanelController.panel.setInteractive(false)
        timeBarController.timeBar.setInteractive(false)
    }

    companion object {
        /**
         * Mode value placeSprite compares against to place the sprite after the hud.
         */
        private var insertAfterMarker = 1
    }
}
