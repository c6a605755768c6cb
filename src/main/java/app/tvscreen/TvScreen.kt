/*
 * Builds and lays out a HUD stage for the TV fragment. From the top padding down it stacks the
 * forecast panel and time bar, then the inspector folder, location search view, time indicator, a
 * vertical column of TV buttons, the live button and the precipitation chance view; the info flow,
 * debug panel, nano monitor and bottom-anchored event box are placed separately. initControllers
 * must run before doLayout, because it creates the hud, the controllers, tvButtons and the spacing
 * values that doLayout reads. doLayout creates the inspector folder and the landscape panel on its
 * first pass and only repositions them later. Button listeners post their work to the main thread,
 * and the Options change listener added in initControllers is removed in doBeforeChildrenDispose.
 */
package app.tvscreen

import app.backstack.DebugMenu
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Task2
import app.core.HostController
import app.host.LocationHostModel
import app.i18n.Localization
import app.landscape.undo.ForecastPanelHolder
import app.landscape.undo.ForecastTimeBarController
import app.landscape.undo.HudStage
import app.landscape.undo.InfoFlowController
import app.landscape.undo.LiveButtonController
import app.landscape.undo.LocationSearchView2
import app.landscape.undo.PrecipitationChanceView
import app.landscape.undo.SwipeHudPanel
import app.landscape.undo.TimeIndicatorController
import app.landscape7.InspectorController
import app.main.AppBase
import app.settings2.DebugSettings
import app.settings2.HudOptions
import app.settings2.InspectorOptions
import kotlin.math.floor
import kotlin.math.max
import layout.VerticalLayout
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.SkinButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.TextureQuad
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.model.repository.Options
import yo.lib.mp.gl.core.CoreGlView
import yo.tv.TvFragment

class TvScreen(app: AppBase) : HudStage(app) {
    /**
     * Set to 8 * uiScale in initControllers; used as the gap inside the button column and as the
     * right-hand inset in RTL layouts.
     */
    private var spacing = 0f
    /**
     * Vertical gap between stacked HUD elements, also 8 * uiScale.
     */
    private var gap = 0f
    /**
     * The larger of spacing and 2.5% of the screen width, truncated; e.g. a screen 1920 wide at
     * uiScale 1 gives max(8, 48) = 48.
     */
    private var paddingX = 0
    private var paddingY = 0
    /**
     * Assigned in initControllers, so calling doLayout or updateAlphaPhase before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * X of the button column when the HUD is shown; doLayout sets it to paddingX.
     */
    private var tvButtonsTargetX = 0f
    /**
     * X of the button column when the HUD is hidden: minus the column's own width, which puts it
     * just past the left edge.
     */
    private var tvButtonsStartX = 0f
    /**
     * Holds 2.5% of the screen width and height; y is the bottom inset of the events box.
     */
    private val margins = Matrix2(0f, 0f)
    /**
     * DebugMenu is built only when panelController is first read, which happens when the
     * debug-only HUD button is tapped.
     */
    private val panelControllerLazy = lazy {
        DebugMenu(app)
    }

    /**
     * Runs invalidate as a task on threadController rather than on the thread that delivered the
     * Options change.
     */
    private val threadInvalidateListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            threadController.enqueue(object : Task2 {
                override fun run() {
                    this@TvScreen.invalidate()
                }
            })
        }
    }
    /**
     * Refresh button handler; refreshLocationUi runs on the main thread.
     */
    private val reloadListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            AppContext.Instance.get().mainThreadController.post {
                app.refreshLocationUi()
            }
        }
    }

    /**
     * Settings button handler; the cast throws ClassCastException if the fragment is not a
     * TvFragment.
     */
    private val settingsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            AppContext.Instance.get().mainThreadController.post {
                (app.fragment as TvFragment).parentMenuFragment.openSettings()
            }
        }
    }
    private val hudListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            AppContext.Instance.get().mainThreadController.post {
                panelController.show2()
            }
        }
    }
    /**
     * The selected id is read on the delivering thread before posting, so tapping with no selected
     * location throws IllegalStateException instead of opening the organizer.
     */
    private val locationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val id = app.model.location.getSelectedId() ?: throw IllegalStateException("Required value was null.")
            AppContext.Instance.get().mainThreadController.post {
                val ci = HostController.getInstance().landscapeManager.findLandscapeId(id)
                (app.fragment as TvFragment).openLandscapeOrganizer(ci)
            }
        }
    }

    private val panelController: DebugMenu
        get() = panelControllerLazy.value

    /**
     * Slides the button column in step with the HUD alpha; e.g. start -120, target 48 and f = 0.5
     * give x = -120 + 168 * 0.5 = -36.
     */
    override fun updateAlphaPhase(f: Float) {
        super.updateAlphaPhase(f)
        tvButtons.x = this@TvScreen.tvButtonsStartX + (this@TvScreen.tvButtonsTargetX - this@TvScreen.tvButtonsStartX) * f
    }

    /**
     * refreshListener is removed before dispose so the panel cannot call back while it is being
     * torn down. The field is nulled so a later doLayout would build a new panel. The Options
     * listener is removed on the main thread, the same thread initControllers added it on, and
     * super runs last.
     */
    override fun doBeforeChildrenDispose() {
        landscapeController?.let {
            it.onAction.remove(this@TvScreen.refreshListener)
            it.dispose()
            landscapeController = null
        }
        forecastPanelController.dispose()
        timeBarController.release()
        timeIndicatorController.release()
        inspectorFolderController.detach()
        liveButtonController.dispose()
        precipitationChanceController.dispose()
        AppContext.Instance.get().mainThreadController.execute {
            Options.read.onChange.remove(this@TvScreen.threadInvalidateListener)
        }
        super.doBeforeChildrenDispose()
    }

    override fun doLayout() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val rtl = Localization.isRtl
        val uiScale = stage.uiManager.scale
        val renderState = this.app.model
        val hudVisible = HudOptions.isHudVisible()
        val width = getWidth()
        val height = getHeight()
        // A zero-sized stage only logs its size and skips all placement, leaving every child where
        // it was.
        if (width == 0f || height == 0f) {
            Log2.log("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height)
            return
        }
        // Running bottom edge of the top stack; each visible top panel adds its height.
        var stackY = this@TvScreen.paddingY.toFloat()
        val panel: ForecastPanel = forecastPanelController.getPanel()
        val forecastPanelVisible = HudOptions.isUiPanelVisible("forecastPanel")
        panel.isVisible = forecastPanelVisible
        if (forecastPanelVisible) {
            panel.setRoundTop(false)
            // Heights and cell widths scale with uiScale; at 1.5 the height is floor(120) = 120
            // and minCellWidth is floor(171 + 15) = 186.
            panel.height = floor(80.0 * uiScale).toInt().toFloat()
            panel.width = width - this@TvScreen.paddingX * 2
            panel.minCellWidth = floor(((114 * uiScale) + (10 * uiScale)).toDouble()).toFloat()
            panel.validate()
            panel.x = this@TvScreen.paddingX.toFloat()
            panel.y = floor(stackY.toDouble()).toFloat()
            stackY += panel.height
        }
        val timeBar = timeBarController.getTimeBar()
        val timeBarVisible = HudOptions.isUiPanelVisible("timeBar")
        timeBar.isVisible = timeBarVisible
        // The side margin is applied even when the time bar is hidden, so it is already correct if
        // the bar becomes visible.
        val timeBarSideGap = 20 * uiScale
        timeBarController.getTimeBar().sideMargin = this@TvScreen.paddingX + timeBarSideGap
        if (timeBarVisible) {
            timeBar.width = width - this@TvScreen.paddingX * 2
            timeBar.validate()
            timeBar.x = this@TvScreen.paddingX.toFloat()
            timeBar.y = floor(stackY.toDouble()).toFloat()
            stackY += timeBar.height
        }
        // The swipe HUD may move by at most the height of the top stack.
        hud.setMaxOffset(stackY)
        // A hidden HUD is moved above the top edge, so only the panels below stay on screen
        val hudTo = if (!hudVisible) {
            // With stackY 200 and uiScale 2, y = floor(-200 - 1) = -201, just above the top edge;
            // the debug flag moves it a further 800 up, to -1001.
            var y = floor(-stackY.toDouble() - 0.5 * uiScale).toFloat()
            if (DebugFlags.hudOffscreen) {
                y -= (400 * uiScale)
            }
            y
        } else {
            0f
        }
        animateHudY(hudTo)
        // Created once; inserting it at the index of timeBarContainer puts it before that
        // container in the child list, so it draws beneath it.
        var folder = inspectorFolderController.getFolder()
        if (folder == null) {
            val inspector = ClassicInspector(renderState.momentModel)
            inspector.allowClip = LocationHostModel.serviceEnabled
            inspector.isInteractive = true
            val indicator = TemperatureIndicator(renderState.momentModel)
            folder = this@TvScreen.inspectorFolderController.attach(inspector, indicator)
            val index = hud.children.indexOf(this@TvScreen.timeBarContainer)
            hud.addChildAt(folder, index)
        }
        if (folder == null) throw IllegalStateException("Required value was null.")
        folder.isVisible = true

        // The temperature indicator can expand only while the HUD is shown and the inspector is
        // hidden.
        val inspectorExpandable = hudVisible && !InspectorOptions.isInspectorVisible()
        this@TvScreen.inspectorFolderController.getTemperatureIndicator().setExpandable(inspectorExpandable)
        folder.width = width
        folder.setStageHorizontalMargin(this@TvScreen.paddingX)
        folder.validate()
        folder.x = 0f
        folder.y = stackY + this@TvScreen.gap
        var inspectorY = floor(stackY.toDouble() + this@TvScreen.gap.toDouble()).toFloat()
        // Built on the first layout only, 53 * uiScale tall with a minimum width of 225 * uiScale;
        // refreshListener is removed again in doBeforeChildrenDispose.
        if (this@TvScreen.landscapeController == null) {
            val landscapePanel = LocationSearchView2(this@TvScreen.app)
            landscapePanel.height = 53 * uiScale
            landscapePanel.setMinWidth(225 * uiScale)
            landscapePanel.onAction.add(this@TvScreen.refreshListener)
            hud.addChild(landscapePanel)
            this@TvScreen.landscapeController = landscapePanel
        }
        val landscapePanel =
            landscapeController ?: throw IllegalStateException("Required value was null.")
        landscapePanel.isVisible = true
        landscapePanel.validate()
        landscapePanel.x = floor(this@TvScreen.paddingX.toFloat().toDouble()).toFloat()
        // Moved with animateY rather than by setting y, so a change in the stack height animates
        // the panel to its new position.
        landscapePanel.animateY(inspectorY)
        inspectorY += landscapePanel.height + this@TvScreen.gap
        // paddingX is used here as the time indicator's x.
        val lifeButtonTopMargin = this@TvScreen.paddingX.toFloat()
        val timeIndicator = timeIndicatorController.getIndicator()
        timeIndicator?.isVisible = true
        timeIndicator.validate()
        timeIndicator.x = floor(lifeButtonTopMargin.toDouble()).toFloat()
        val timeIndicatorY = floor(inspectorY.toDouble()).toFloat()
        timeIndicator.y = timeIndicatorY
        inspectorY += timeIndicator.height
        // The column is validated first so getWidth reflects the current buttons before it is used
        // as the hidden start x.
        tvButtonsTargetX = this@TvScreen.paddingX.toFloat()
        (this@TvScreen.tvButtons as LayoutContainer).validate()
        tvButtonsStartX = -(this@TvScreen.tvButtons as LayoutContainer).getWidth()
        // A hidden HUD places the column at its start x; updateAlphaPhase then moves it toward the
        // target as the HUD fades in.
        val tvButtonsX = if (hudVisible) this@TvScreen.tvButtonsTargetX else this@TvScreen.tvButtonsStartX
        val tvButtonsY = floor(this@TvScreen.gap.toDouble() + inspectorY.toDouble()).toFloat()
        this@TvScreen.tvButtons.x = floor(tvButtonsX.toDouble()).toFloat()
        this@TvScreen.tvButtons.y = floor(tvButtonsY.toDouble()).toFloat()
        // Tracks the lowest content edge, which later becomes the hud height.
        var contentBottom = tvButtonsY + (this@TvScreen.tvButtons as LayoutContainer).getHeight()
        // The live button sits one gap below the button column.
        val liveButtonY = (contentBottom + this@TvScreen.gap).toInt()
        val liveButtonWidth = this@TvScreen.paddingX.toFloat()
        val yFl = floor(inspectorY.toDouble() + this@TvScreen.gap.toDouble()).toFloat()
        val liveButton = liveButtonController.getLiveButton()
        val liveButtonContainer = liveButtonController.getContainer()
        if (liveButtonContainer.parent == null) {
            hud.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // In RTL the button is right-aligned with a spacing inset; e.g. width 1920, container 200
        // and spacing 8 give 1712. In LTR its x is paddingX.
        val liveButtonX = if (rtl) (getWidth() - liveButtonContainer.width - this@TvScreen.spacing).toInt() else liveButtonWidth.toInt()
        liveButtonController.setFocusedX(liveButtonX)
        // The unfocused position is just off screen: 4 * uiScale past the right edge in RTL, or
        // the button width plus 4 * uiScale left of zero otherwise.
        val liveButtonHiddenX = if (rtl) {
            (getWidth() + (4 * uiScale)).toInt()
        } else {
            (-liveButton.width - (4 * uiScale)).toInt()
        }
        liveButtonController.setUnfocusedX(liveButtonHiddenX)
        liveButtonController.updateVisibility()
        liveButtonContainer.y = liveButtonY.toFloat()
        var bottomY = liveButtonY + floor((liveButtonContainer.height + this@TvScreen.gap).toDouble()).toInt()
        val moreButtonY = bottomY.toFloat()
        val y3 = yFl + moreButtonY
        if (y3 > contentBottom) {
            contentBottom = y3
        }
        // The precipitation view is added and placed only while it is visible, one gap below the
        // live button, and it pushes bottomY and contentBottom further down.
        val moreButton = precipitationChanceController.getView()
        if (moreButton.isVisible) {
            if (moreButton.parent == null) {
                hud.addChild(moreButton)
            }
            moreButton.validate()
            moreButton.x = floor(if (rtl) (getWidth() - moreButton.width - this@TvScreen.spacing).toDouble() else liveButtonWidth.toDouble()).toFloat()
            moreButton.y = moreButtonY
            bottomY = (moreButtonY + moreButton.height + this@TvScreen.gap).toInt()
            val bottom = bottomY.toFloat()
            if (bottom > contentBottom) {
                contentBottom = bottom
            }
        }
        // The info flow and debug panel start below the top stack, offset by the same 20 * uiScale
        // used as the time bar's side gap.
        val panelsY = stackY + timeBarSideGap
        val infoPanel = infoFlowController.infoFlow
        if (infoPanel != null) {
            if (infoPanel.parent == null) {
                hud.addChild(infoPanel)
            }
            infoFlowController.layoutChildren(panelsY)
        }
        val debugPanel = debugPanelController.getDebugPanel()
        if (debugPanel != null && debugPanel.isVisible) {
            debugPanel.x = 0f
            debugPanel.y = panelsY
            debugPanel.height
        }
        // The hud is as wide as the screen and as tall as the lowest content placed above.
        hud.setSize(width, contentBottom)
        val isNanoMonitorVisible = DebugSettings.isNanoMonitor()
        val nanoMonitor = nanoMonitor
        if (isNanoMonitorVisible) {
            if (nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            // Kept in the lower half; e.g. bottomY 500, gap 8 and height 1080 give max(508, 540) =
            // 540.
            nanoMonitor.y = max(bottomY + this@TvScreen.gap, height / 2f)
        }
        val eventsBox = eventBox
        // Added and started on the first layout only; later layouts just reposition it.
        if (eventsBox.parent == null) {
            addChild(eventsBox)
            eventBox.start()
        }
        eventsBox.isVisible = true
        eventsBox.validate()
        val eventsX = this@TvScreen.paddingX.toFloat()
        eventsBox.x = eventsX
        // Anchored to the bottom; e.g. height 1080, box height 60 and margins.y 27 give y = 993.
        val eventsY = 0 + height - 0f - eventsBox.height - this@TvScreen.margins.y
        eventsBox.y = eventsY
        // The landscape host gets the full width, a height one pixel less than the screen, and a
        // wind strength scaled by uiScale.
        val host = landscapeRuntime.landscapeHost
        host.context.setWindStrength(100 * uiScale)
        host.setBounds(0f, 0f, width, (height - 1).toInt().toFloat())
    }

    /**
     * Creates the hud and every controller, and computes the spacing values that doLayout depends
     * on.
     */
    override fun initControllers() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        this@TvScreen.hud = SwipeHudPanel(this)
        hud.name = "hud"
        hud.setInteractive(true)
        addChild(hud)
        val uiScale = stage.uiManager.scale

        // Screen margins are 2.5% of the device screen size
        margins.x = DeviceInfo.getScreenWidth() * 0.025f
        margins.y = DeviceInfo.getScreenHeight() * 0.025f
        spacing = 8 * uiScale
        gap = 8 * uiScale
        paddingX = spacing.coerceAtLeast(margins.x).toInt()
        paddingY = gap.coerceAtLeast(margins.y).toInt()

        // The order of the addChild calls below sets the draw order inside the hud, with
        // timeBarContainer first and the time bar after it.
        timeBarController = ForecastTimeBarController(this@TvScreen.app)
        timeIndicatorController = TimeIndicatorController(this@TvScreen)
        inspectorFolderController = InspectorController(this@TvScreen)
        infoFlowController = InfoFlowController(this@TvScreen)
        liveButtonController = LiveButtonController(this@TvScreen)
        precipitationChanceController = PrecipitationChanceView(this@TvScreen)
        this@TvScreen.timeBarContainer = DisplayObjectContainer()
        hud.addChild(this@TvScreen.timeBarContainer)
        hud.addChild(timeBarController.getTimeBar())
        forecastPanelController = ForecastPanelHolder(this@TvScreen.app)
        hud.addChild(forecastPanelController.getPanel())
        val forecastPanel = forecastPanelController.getPanel()
        // Links the forecast panel to the time bar, with fixed width, no side margin and no side
        // fields.
        forecastPanel.setTimeBar(timeBarController.getTimeBar())
        forecastPanel.isFixedWidth = true
        forecastPanel.topMargin = (10 * uiScale).toInt()
        forecastPanel.sideMargin = 0
        forecastPanel.showSideFields = false
        // The TV buttons are stacked vertically, spacing apart, inside tvButtons.
        val tvButtonsLayout = VerticalLayout()
        tvButtonsLayout.setGap(spacing)
        tvButtons = LayoutContainer(tvButtonsLayout)
        hud.addChild(tvButtons)
        val atlas = CoreGlView.getInstance().uiAtlas
        // Each button uses the "tv-button" skin and shares hudReadConflict; when getRole() returns
        // 2, each button is hidden but still added and wired to its listener.
        val locationButton = SkinButton().apply {
            name = "tv-button"
            init()
            val icon = TextureQuad(atlas.findFrame("landscape"))
            icon.setColor(0xFFFFFF)
            setIcon(icon)
            setHudReadConflict(this@TvScreen.hudReadConflict)
        }
        tvButtons.addChild(locationButton)
        if (this@TvScreen.app.getRole() == 2) {
            locationButton.isVisible = false
        }
        locationButton.tapped.add(this@TvScreen.locationListener)
        val refreshButton = SkinButton().apply {
            name = "tv-button"
            init()
            setIcon(TextureQuad(atlas.findFrame("reload")))
            setHudReadConflict(this@TvScreen.hudReadConflict)
        }
        tvButtons.addChild(refreshButton)
        if (this@TvScreen.app.getRole() == 2) {
            refreshButton.isVisible = false
        }
        refreshButton.tapped.add(this@TvScreen.reloadListener)
        val settingsButton = SkinButton().apply {
            name = "tv-button"
            init()
            setIcon(TextureQuad(atlas.findFrame("tv-settings")))
            setHudReadConflict(this@TvScreen.hudReadConflict)
        }
        tvButtons.addChild(settingsButton)
        if (this@TvScreen.app.getRole() == 2) {
            settingsButton.isVisible = false
        }
        settingsButton.tapped.add(this@TvScreen.settingsListener)
        // The HUD button, which opens the DebugMenu, exists only in debug mode.
        if (DebugFlags.isDebugMode) {
            val hudButton = SkinButton().apply {
                name = "tv-button"
                init()
                setIcon(TextureQuad(atlas.findFrame("ic_more_vert_white_24dp")))
                setHudReadConflict(this@TvScreen.hudReadConflict)
            }
            tvButtons.addChild(hudButton)
            if (this@TvScreen.app.getRole() == 2) {
                hudButton.isVisible = false
            }
            hudButton.tapped.add(this@TvScreen.hudListener)
        }
        hud.addChild(timeIndicatorController.getIndicator())
        // The swipe controller starts on cell 1 when the HUD is hidden and on cell 0 when it is
        // shown.
        val swipeEnabled = !HudOptions.isHudVisible()

        hud.getSwipeController().setCurrentCell(if (swipeEnabled) 1 else 0)
        // Registered on the main thread, matching the removal in doBeforeChildrenDispose.
        AppContext.Instance.get().mainThreadController.execute {
            Options.read.onChange.add(this@TvScreen.threadInvalidateListener)
        }
    }

    /**
     * A null fragment is reported and ignored, and a missing parent menu fragment returns
     * silently. Otherwise search opens when no location is selected, and the current location gets
     * focus when one is.
     */
    override fun notifyFragmentReady() {
        val fragment = this.app.fragment as TvFragment?
        if (fragment == null) {
            ErrorReporter.report(IllegalStateException("fragment is null on TV unexpectedly"))
            return
        }
        val menuFragment = fragment.parentMenuFragment ?: return
        if (HostController.getInstance().model.locationManager.selectedId == null) {
            menuFragment.openSearch()
        } else {
            menuFragment.focusCurrentLocation()
        }
    }
}
