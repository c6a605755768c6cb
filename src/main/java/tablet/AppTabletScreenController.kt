/*
 * Builds and lays out the tablet screen's HUD. initControllers creates the swipe HUD panel and the
 * panel, button and indicator controllers, adds their views, and subscribes to option changes on
 * the main thread. Each change re-syncs the HUD pin state and posts an invalidate through
 * threadController, which leads to another layout pass. doLayout stacks the header, forecast panel
 * and time bar from the top using a running y offset. It then places the inspector folder, time
 * indicator and a column of buttons below them, grows the HUD's content height to the lowest
 * bottom edge, and places the bottom-anchored views and the landscape. doBeforeChildrenDispose
 * releases the controllers and unsubscribes before the base class disposes the children.
 */
package tablet

import app.config2.DebugFlags
import app.config2.Task2
import core.AppContext
import app.config2.Log2
import app.host.LocationHostModel
import app.i18n.Localization
import app.landscape7.InspectorController
import kotlin.math.max
import app.main.AppBase
import app.settings2.DebugSettings
import app.settings2.GeneralOptions
import app.settings2.HudOptions
import app.settings2.InspectorOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.landscape.undo.AlarmPrompt
import app.landscape.undo.AntennaButton
import app.landscape.undo.ForecastPanelHolder
import app.landscape.undo.ForecastTimeBarController
import app.landscape.undo.HeaderController
import app.landscape.undo.HudStage
import app.landscape.undo.InfoFlowController
import app.landscape.undo.LiveButtonController
import app.landscape.undo.PrecipitationChanceView
import app.landscape.undo.SwipeHudPanel
import app.landscape.undo.TimeIndicatorController
import app.landscape.undo.UndoButtonController
import app.landscape.undo.VerticalSwipeController
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.model.repository.Options

/**
 * Relies on initControllers having run before doLayout or doBeforeChildrenDispose, because both
 * use the controller fields it assigns.
 */
class AppTabletScreenController(app: AppBase) : HudStage(app) {
    /**
     * Events that arrive after disposal are dropped. Otherwise the pin state is synced, and the
     * invalidate is posted as a separate task so the relayout happens on threadController's thread
     * rather than in the option change callback.
     */
    private val optionsListener = EventListener<Event> {
        if (this.isDisposed) return@EventListener
        this.syncWithOptions()
        threadController.post(object : Task2 {
            override fun run() {
                this@AppTabletScreenController.invalidate()
            }
        })
    }

    /**
     * Reads the tutorial flag on the calling thread and applies it on threadController's thread.
     * The disposed check sits inside the task because the task can run after the screen has been
     * disposed.
     */
    private fun syncWithOptions() {
        val isTutorialCompleted = GeneralOptions.isTutorialComplete()
        threadController.post(object : Task2 {
            override fun run() {
                if (isDisposed) return
                hud.setPinned(isTutorialCompleted)
            }
        })
    }

    /**
     * Controllers are released only when preloaded is set. The listener removal is sent to the
     * main thread controller, the same controller that added it in initControllers. super runs
     * last so the controllers let go of their views before the children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        if (preloaded) {
            headerController.dispose()
            forecastPanelController.dispose()
            timeBarController.release()
            timeIndicatorController.release()
            inspectorFolderController.detach()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            syviDexButton.dispose()
            AppContext.Instance.current().getMainThreadController().execute {
                Options.read.onChange.remove(this.optionsListener)
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Positions are computed top to bottom, so each step depends on the y values left by the steps
     * before it. currentY tracks the bottom of the last placed view, and contentHeight tracks the
     * lowest bottom edge for the HUD size.
     */
    override fun doLayout() {
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val isRtl = Localization.isRtl
        val scale = stage.uiManager.scale
        val model = this.app.model
        val isHudVisible = HudOptions.isHudVisible()
        val stageWidth = this.width
        val stageHeight = this.height
        // With a zero dimension, layout stops here and views keep their previous positions until
        // the next pass.
        if (stageWidth == 0.0f || stageHeight == 0.0f) {
            Log2.warning("AppTabletScreenController.afterPreload(), stage.width=" + stageWidth + ", stage.height=" + stageHeight)
            return
        }
        // Uses 4 units times the UI scale, so a scale of 2 gives an 8 unit margin. The same value
        // is stored in uiScale.
        val margin = 4.0f * scale
        uiScale = margin
        if (this.backdropSprite.parent != null) {
            this.backdropSprite.setSize(this.width, this.height)
        }
        val header = this.headerController.getOrCreateHeader()
        // The header is hidden when its panel option is off or when hudLevel is 2. The forecast
        // panel and time bar below follow the same rule.
        val isHeaderVisible = HudOptions.isUiPanelVisible("header") && hudLevel != 2
        if (header != null) {
            header.setVisible(isHeaderVisible)
        }
        var currentY = 0.0f
        if (isHeaderVisible) {
            header.setX(0.0f)
            header.setY(Math.floor(currentY.toDouble()).toFloat())
            // Header height is floor(64 * scale), so a scale of 1.5 gives 96, and currentY becomes
            // 96.
            val targetHeight = Math.floor((64.0 * scale).toDouble()).toFloat()
            header.setSize(stageWidth, targetHeight)
            currentY += header.getHeight()
        }
        val forecastPanel = this.forecastPanelController.getPanel()
        val isForecastVisible = HudOptions.isUiPanelVisible("forecastPanel") && hudLevel != 2
        if (forecastPanel != null) {
            forecastPanel.setVisible(isForecastVisible)
        }
        // The width is set before validate so that the panel's height, read just after, reflects
        // the new width.
        if (isForecastVisible) {
            forecastPanelController.getPanelIfCreated().setRoundTop(stage.isPortraitOrientation)
            forecastPanel.setWidth(stageWidth)
            forecastPanel.validate()
            forecastPanel.setX(0.0f)
            forecastPanel.setY(Math.floor(currentY.toDouble()).toFloat())
            currentY += forecastPanel.getHeight()
        }
        val timeBar = this.timeBarController.getTimeBar()
        val isTimeBarVisible = HudOptions.isUiPanelVisible("timeBar") && hudLevel != 2
        if (timeBar != null) {
            timeBar.setVisible(isTimeBarVisible)
        }
        if (isTimeBarVisible) {
            timeBar.setWidth(stageWidth)
            timeBar.validate()
            timeBar.setX(0.0f)
            timeBar.setY(Math.floor(currentY.toDouble()).toFloat())
            currentY += timeBar.getHeight()
        }
        // Passed to the HUD as its maximum offset. When DebugFlags.hasTopInset is set, another 90
        // * scale is added, for example 135 at scale 1.5.
        var hudTopMargin = currentY
        if (DebugFlags.hasTopInset) {
            hudTopMargin += 90.0f * scale
        }
        this.hud.setMaxOffset(hudTopMargin)
        // The folder is created lazily on the first layout and inserted at timeBarContainer's
        // index in the HUD's child list, which puts it just before that container.
        var inspectorFolder = this.inspectorFolderController.getFolder()
        if (inspectorFolder == null) {
            val inspector = ClassicInspector(model.getMomentModel())
            inspector.allowClip = LocationHostModel.serviceEnabled
            inspector.setInteractive(true)
            val temperatureIndicator = TemperatureIndicator(model.getMomentModel())
            inspectorFolder = this.inspectorFolderController.attach(inspector, temperatureIndicator)
            val childIndex = this.hud.children.indexOf(this.timeBarContainer)
            this.hud.addChildAt(inspectorFolder, childIndex)
        }
        if (inspectorFolder == null) {
            throw IllegalStateException("Required value was null.")
        }
        if (this.wasResized) {
            inspectorFolder.wasRotated()
        }
        inspectorFolder.setVisible(true)
        // The temperature indicator can expand only while the HUD is visible and the inspector
        // option is off.
        val isTemperatureExpandable = isHudVisible && !InspectorOptions.isInspectorVisible()
        this.inspectorFolderController.getTemperatureIndicator().setExpandable(isTemperatureExpandable)
        inspectorFolder.setWidth(stageWidth)
        inspectorFolder.setStageHorizontalMargin(margin.toInt())
        inspectorFolder.validate()
        inspectorFolder.setX(0.0f)
        // The folder starts one margin below the stacked top panels. This folderY is also the y of
        // the time indicator and the start of the info flow.
        val folderY = currentY + margin
        inspectorFolder.setY(folderY)
        var contentHeight = inspectorFolder.getY() + inspectorFolder.getHeight()
        // A hidden HUD starts from zero content height, but the checks below can still raise it to
        // the bottoms of the indicator and buttons.
        if (!isHudVisible) {
            contentHeight = 0.0f
        }
        // Start of the button column. Right-to-left layouts keep it one margin below hudTopMargin,
        // and left-to-right layouts move it below the time indicator.
        var topY = (hudTopMargin + margin).toInt()
        val timeIndicator = this.timeIndicatorController.getIndicator()
        if (timeIndicator != null) {
            timeIndicator.setVisible(true)
        }
        timeIndicator.validate()
        val timeIndicatorX = Math.floor(margin.toDouble()).toFloat()
        timeIndicator.setX(timeIndicatorX)
        val timeIndicatorY = Math.floor(folderY.toDouble()).toFloat()
        timeIndicator.setY(timeIndicatorY)
        val timeIndicatorBottomY = timeIndicatorY + timeIndicator.getHeight()
        // Left-to-right layouts stack the buttons under the time indicator
        if (!isRtl) {
            topY = (timeIndicatorBottomY + margin).toInt()
        }
        if (timeIndicatorBottomY > contentHeight) {
            contentHeight = timeIndicatorBottomY
        }
        val refreshSwitchSprite = this.refreshSwitchController.getBackgroundView()
        if (refreshSwitchSprite.parent == null) {
            this.hud.addChild(refreshSwitchSprite)
        }
        val centerX = width / 2.0f
        val refreshX: Float
        // When the top of the refresh view lies above the folder view's bottom plus a margin, x is
        // the midpoint between the time indicator's right edge and the folder view's left edge,
        // because the two margins cancel. With a right edge of 100, a margin of 8 and a folder x
        // of 300, that gives (100 + 8 + 300 - 8) / 2 = 200. Otherwise it is centered.
        val refreshY = currentY
        if (refreshY < inspectorFolder.getView().getY() + inspectorFolder.getView().getHeight() + margin) {
            val timeIndicatorRight = this.timeIndicatorController.getIndicator().getX() + this.timeIndicatorController.getIndicator().getWidth()
            refreshX = (timeIndicatorRight + margin + inspectorFolder.getView().getX() - margin) / 2.0f
        } else {
            refreshX = centerX
        }
        this.refreshSwitchController.setOffsets(Math.floor(refreshX.toDouble()).toFloat(), Math.floor(refreshY.toDouble()).toFloat())
        // The antenna button joins the column only while visible. Right-to-left aligns it to the
        // right edge minus a margin. topY then moves past its height plus a margin, truncated to
        // an integer.
        val antennaButton = this.syviDexButton
        if (antennaButton.isVisible()) {
            if (antennaButton.parent == null) {
                this.hud.addChild(antennaButton)
            }
            antennaButton.validate()
            val antennaMarginX = if (isRtl) this.width - antennaButton.getWidth() - margin else Math.floor(margin.toDouble()).toFloat()
            antennaButton.setX(antennaMarginX)
            antennaButton.setY(topY.toFloat())
            topY = (topY + antennaButton.getHeight() + margin).toInt()
            currentY = topY.toFloat()
            if (currentY > contentHeight) {
                contentHeight = currentY
            }
        }
        val liveButtonMarginX = Math.floor(margin.toDouble()).toFloat()
        val liveContainer = this.liveButtonController.getContainer()
        val liveButton = this.liveButtonController.getLiveButton()
        if (liveContainer.parent == null) {
            this.hud.addChild(liveContainer)
        }
        liveContainer.validate()
        // The focused x keeps the live container on screen. The unfocused x pushes the button past
        // the edge: with a margin of 8, a scale of 2 and a button width of 60, left-to-right gives
        // -60 - (4 - 8) * 2 = -52.
        this.liveButtonController.setFocusedX(if (isRtl) (this.width - liveContainer.getWidth() - margin).toInt() else liveButtonMarginX.toInt())
        this.liveButtonController.setUnfocusedX((if (isRtl) this.width + (4.0f - margin) * scale else -liveButton.getWidth() - (4.0f - margin) * scale).toInt())
        this.liveButtonController.updateVisibility()
        liveContainer.setY(topY.toFloat())
        // liveBottomY starts below the live container whatever its visibility, and the
        // precipitation and restore views stack down from there.
        var liveBottomY = topY + (liveContainer.getHeight() + margin).toInt()
        currentY = liveBottomY.toFloat()
        if (currentY > contentHeight) {
            contentHeight = currentY
        }
        val precipitationView = this.precipitationChanceController.getView()
        if (precipitationView.isVisible()) {
            if (precipitationView.parent == null) {
                this.hud.addChild(precipitationView)
            }
            precipitationView.validate()
            val precipitationX = if (isRtl) this.width - precipitationView.getWidth() - margin else liveButtonMarginX
            precipitationView.setX(Math.floor(precipitationX.toDouble()).toFloat())
            precipitationView.setY(liveBottomY.toFloat())
            liveBottomY = (liveBottomY + precipitationView.getHeight() + margin).toInt()
            currentY = liveBottomY.toFloat()
            if (currentY > contentHeight) {
                contentHeight = currentY
            }
        }
        val restoreLandscapeViewButton = this.restoreLandscapeViewButtonController.hud
        // The restore button gets an on-screen portrait offset at the margin, or at the right edge
        // in right-to-left layouts. Its landscape offset places it fully off the left edge, or at
        // the screen width in right-to-left layouts.
        if (this.restoreLandscapeViewButtonController.isActive) {
            if (restoreLandscapeViewButton.parent == null) {
                this.hud.addChild(restoreLandscapeViewButton)
            }
            restoreLandscapeViewButton.validate()
            this.restoreLandscapeViewButtonController.setPortraitOffset((if (isRtl) this.width - restoreLandscapeViewButton.getWidth() - margin else liveButtonMarginX).toInt())
            this.restoreLandscapeViewButtonController.setLandscapeOffset((if (isRtl) this.width else -restoreLandscapeViewButton.getWidth()).toInt())
            restoreLandscapeViewButton.setY(liveBottomY.toFloat())
            liveBottomY = (liveBottomY + restoreLandscapeViewButton.getHeight() + margin).toInt()
            currentY = liveBottomY.toFloat()
            if (currentY > contentHeight) {
                contentHeight = currentY
            }
        }
        // Stores folderY in the inherited baseY field. The local baseY declared below is a
        // separate variable.
        this.baseY = folderY
        val infoFlow = this.infoFlowController.infoFlow
        if (infoFlow != null) {
            if (infoFlow.parent == null) {
                this.hud.addChild(infoFlow)
            }
            // The info flow is added once and laid out from the same folderY as the inspector
            // folder.
            this.infoFlowController.layoutChildren(folderY)
            this.infoFlowController.infoFlow.getHeight()
        }
        // The debug panel and the parallax panel stack below the inspector folder's bottom edge,
        // and each one advances this local y by its height plus a margin.
        var baseY = inspectorFolder.getY() + inspectorFolder.getHeight()
        val landscapeViewSelector = this.debugPanelController.getDebugPanel()
        if (landscapeViewSelector != null && landscapeViewSelector.isVisible()) {
            landscapeViewSelector.setX(0.0f)
            landscapeViewSelector.setY(baseY)
            landscapeViewSelector.setWidth(this.width)
            baseY += landscapeViewSelector.getHeight() + margin
        }
        val parallaxSensorSelector = this.parallaxPanelController.getPanel()
        if (parallaxSensorSelector != null && parallaxSensorSelector.isVisible()) {
            // The parallax panel is indented by 140 * scale and sits 12 * scale below the running
            // y.
            parallaxSensorSelector.setX(scale * 140.0f)
            parallaxSensorSelector.setY(baseY + 12.0f * scale)
            baseY += parallaxSensorSelector.getHeight() + margin
        }
        // The HUD height is the lowest bottom edge found above, so the swipe panel covers every
        // placed view.
        this.hud.setSize(width, contentHeight)
        val showCopyrightBar = !GeneralOptions.isImmersiveMode() && !DebugSettings.isCheckFlag() && !DebugFlags.isScreenshotMode && !DebugFlags.isDemoMode
        val copyrightBar = this.copyrightBar
        // Height and compact mode are set only when the bar is first added, and later passes only
        // resize its width.
        if (showCopyrightBar && copyrightBar.parent == null) {
            copyrightBar.setHeight(scale * 32.0f)
            this.copyrightBar.setCompact(true)
            this.addChild(copyrightBar)
        }
        copyrightBar.setVisible(showCopyrightBar)
        var bottomPadding = 0.0f
        if (showCopyrightBar) {
            copyrightBar.setWidth(width)
            copyrightBar.validate()
            copyrightBar.setX(0.0f)
            // Anchored to the bottom edge. Its height goes into bottomPadding so that the alarm
            // prompt and the event box stay above it.
            copyrightBar.setY(this.getHeight() - copyrightBar.getHeight())
            bottomPadding += copyrightBar.getHeight()
        }
        val showNanoMonitor = DebugSettings.isNanoMonitor()
        val nanoMonitor = this.nanoMonitor
        if (showNanoMonitor && nanoMonitor.parent == null) {
            this.addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(showNanoMonitor)
        if (showNanoMonitor) {
            nanoMonitor.validate()
            // The nano monitor sits at the lower of the button column's bottom plus a margin and
            // half the stage height. This also replaces baseY, which the alarm prompt then uses.
            baseY = max(liveBottomY + margin, stageHeight / 2.0f)
            nanoMonitor.setY(baseY)
        }
        val alarmPromptController = this.alarmPromptController
        val alarmPrompt = alarmPromptController.getView()
        if (alarmPrompt != null) {
            // A visible prompt is added if needed and placed. A hidden prompt is removed from its
            // parent instead of being only hidden.
            if (alarmPrompt.isVisible) {
                if (alarmPrompt.parent == null) {
                    this.addChild(alarmPrompt)
                }
                if (alarmPrompt.isVisible) {
                    alarmPrompt.validate()
                    val alarmPromptX = Math.floor((centerX - alarmPrompt.getWidth() / 2).toDouble()).toFloat()
                    // A quarter of the way down the free space, but never above the content
                    val alarmPromptPreferredY = (height - bottomPadding - baseY - alarmPrompt.getHeight()) * 1 / 4.0f + baseY
                    val baseYWithMargin = baseY + margin
                    // With a height of 1000, a bottomPadding of 64, a baseY of 400, a prompt
                    // height of 200 and a margin of 8, the preferred y is (1000 - 64 - 400 - 200)
                    // / 4 + 400 = 484. That is above 408, so 484 is used.
                    val alarmPromptY = if (alarmPromptPreferredY > baseYWithMargin) alarmPromptPreferredY else baseYWithMargin
                    alarmPrompt.setX(alarmPromptX)
                    alarmPrompt.setY(Math.floor(alarmPromptY.toDouble()).toFloat())
                }
            } else {
                val alarmPromptParent = alarmPrompt.parent
                if (alarmPromptParent != null) {
                    alarmPromptParent.removeChild(alarmPrompt)
                }
            }
        }
        val showEvent = GeneralOptions.isFunEnabled()
        val eventBox = this.eventBox
        // The event box is started only when it is first added. Later passes only toggle
        // visibility and keep it above bottomPadding.
        if (showEvent && eventBox.parent == null) {
            this.addChild(eventBox)
            eventBox.start()
        }
        eventBox.setVisible(showEvent)
        if (showEvent) {
            eventBox.validate()
            eventBox.setY(this.getHeight() - bottomPadding - eventBox.getHeight())
        }
        val landscape = this.landscapeRuntime.landscapeHost
        val landscapeContext = landscape.context
        // The same scaled value, 219 * scale, goes to the wind strength and, truncated to an
        // integer, to the lighting index.
        val windStrength = 219.0f * scale
        landscapeContext.setWindStrength(windStrength)
        landscapeContext.setLightingIndex(windStrength.toInt())
        // The landscape fills the stage, with the height truncated to a whole number. Any current
        // game gets the landscape's resulting size.
        landscape.setBounds(0.0f, 0.0f, stageWidth, stageHeight.toInt().toFloat())
        val currentGame = this.currentGame
        if (currentGame != null) {
            currentGame.setBounds(0.0f, 0.0f, landscape.getWidth(), landscape.getHeight())
        }
    }

    /**
     * The HUD is created and added first because every later view is added to it. timeBarContainer
     * is added before the header so that the inspector folder, inserted later at its index, ends
     * up ahead of the header and panels in the child list.
     */
    override fun initControllers() {
        this.hud = SwipeHudPanel(this)
        this.hud.name = "hud"
        this.addChild(this.hud)
        this.headerController = HeaderController(this.app)
        this.forecastPanelController = ForecastPanelHolder(this.app)
        this.timeBarController = ForecastTimeBarController(this.app)
        this.timeIndicatorController = TimeIndicatorController(this)
        this.inspectorFolderController = InspectorController(this)
        this.infoFlowController = InfoFlowController(this)
        this.liveButtonController = LiveButtonController(this)
        this.precipitationChanceController = PrecipitationChanceView(this)
        this.restoreLandscapeViewButtonController = UndoButtonController(this)
        this.syviDexButton = AntennaButton(this.app)
        this.refreshSwitchController = VerticalSwipeController(this)
        this.alarmPromptController = AlarmPrompt(this)
        this.timeBarContainer = DisplayObjectContainer()
        this.hud.addChild(this.timeBarContainer)
        this.hud.addChild(this.headerController.getOrCreateHeader())
        // A tap on the header's place button opens the location search, as the search view does.
        this.headerController.searchController.onChange.addFunction { this.refreshListener.onEvent(Event("tap")) }
        this.hud.addChild(this.forecastPanelController.getPanel())
        this.hud.addChild(this.timeBarController.getTimeBar())
        this.hud.addChild(this.timeIndicatorController.getIndicator())
        // Starts the swipe panel on cell 1 when the HUD option is off and on cell 0 otherwise.
        this.hud.getSwipeController().setCurrentCell(if (!HudOptions.isHudVisible()) 1 else 0)
        // Runs on the main thread and skips the work if the screen was disposed first. State is
        // synced once before the listener is added, so the pin state is set without waiting for an
        // option change.
        AppContext.Instance.current().getMainThreadController().execute {
            if (this.isDisposed) return@execute
            this.syncWithOptions()
            Options.read.onChange.add(this.optionsListener)
        }
    }
}
