/*
 * Builds and lays out the phone HUD stage. initControllers creates the child controllers once.
 * Each doLayout then stacks the header, forecast panel, time bar and inspector folder down from
 * the top, places the side widgets on running y cursors, and sizes the HUD, the bottom links bar,
 * the alarm prompt, the event box and the landscape host from where those cursors end. Option
 * changes reach optionsChangeListener, which queues a new pinned style and an invalidate on
 * threadController. Teardown runs only when preloaded is set, and the options listener is added
 * and removed on the main thread. A menu button tap posts a task that opens the main fragment's
 * menu.
 */
package app.screen.phone

import app.config2.DebugFlags
import app.config2.Task2
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import app.i18n.Localization
import app.landscape.undo.AlarmPrompt
import app.landscape.undo.AntennaButton
import app.landscape.undo.ForecastPanelHolder
import app.landscape.undo.ForecastTimeBarController
import app.landscape.undo.HeaderController
import app.landscape.undo.HudStage
import app.landscape.undo.InfoFlowController
import app.landscape.undo.LiveButtonController
import app.landscape.undo.LocationSearchView2
import app.landscape.undo.PrecipitationChanceView
import app.landscape.undo.SwipeHudPanel
import app.landscape.undo.TimeIndicatorController
import app.landscape.undo.UndoButtonController
import app.landscape.undo.VerticalSwipeController
import app.landscape.undo.WeatherForecastTitle
import app.landscape7.InspectorController
import app.main.AppBase
import app.settings2.DebugSettings
import app.settings2.GeneralOptions
import app.settings2.HudOptions
import rs.lib.gl.ui.SkinButton
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.TextureQuad
import app.backstack.MainFragment
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.model.repository.Options
import yo.lib.mp.gl.core.CoreGlView
import kotlin.math.floor
import kotlin.math.max

class AppPhoneScreen(app: AppBase) : HudStage(app) {
    /**
     * Created by doLayout only when the menu should show, then kept and just hidden; it is null
     * before that and again after dispose.
     */
    private var menuButton: SkinButton? = null

    /**
     * Skips disposed screens, then queues the pinned style and an invalidate on threadController,
     * so the layout reruns with the new option values.
     */
    private val optionsChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (isDisposed()) {
                return
            }
            updateHudStyle()
            threadController.queue(object : Task2 {
                override fun run() {
                    invalidate()
                }
            })
        }
    }

    /**
     * One instance is kept so that the removeListener in dispose takes off the same object that
     * doLayout added.
     */
    private val fragmentListener: EventListener<Event> = FragmentRefreshListener(app)

    /**
     * The tutorial flag is read on the caller's thread, but the HUD is changed only inside the
     * queued task. The disposed check sits inside the task because the screen can be disposed
     * after queuing.
     */
    private fun updateHudStyle() {
        val pinned = GeneralOptions.isTutorialComplete()
        threadController.queue(object : Task2 {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                hud.setPinned(pinned)
            }
        })
    }

    /**
     * When preloaded is false, nothing here is released and only the superclass teardown runs. The
     * search view and the menu button exist only if a layout created them, so both are checked for
     * null before their listeners come off.
     */
    protected override fun doBeforeChildrenDispose() {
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
            val searchView = this.landscapeController
            if (searchView != null) {
                searchView.onAction.remove(refreshListener)
                searchView.dispose()
            }
            // Posted to the main thread, like the add in initControllers, so the listener is added
            // and removed on the same thread.
            AppContext.get().mainThreadController.post {
                Options.read.onChange.remove(optionsChangeListener)
            }
            val button = menuButton
            if (button != null) {
                button.tapped.removeListener(fragmentListener)
                menuButton = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Three cursors drive the layout. hudOffset grows with each panel stacked from the top. nextY
     * moves down the column of side widgets under the folder. nextHudY keeps the lowest bottom of
     * anything in the HUD and becomes its height. baseY anchors the info flow below it. At
     * hudLevel 2 the header, forecast panel and time bar are dropped, and the title and the search
     * view appear.
     */
    protected override fun doLayout() {
        val rtl = Localization.isRtl
        val stage = checkNotNull(this.stage)
        val renderState = app.getModel()
        val hudVisible = HudOptions.isHudVisible()
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        val width = getWidth()
        val height = getHeight()
        // Nothing to lay out until the screen has a real size
        if (java.lang.Float.isNaN(width) || java.lang.Float.isNaN(height) || width == 0.0f || height == 0.0f) {
            Log2.log("AppPhoneScreen.doLayout(), width=$width, height=$height")
            return
        }
        // Spacing scales with the UI: at scale 2, gap is 8 and margin is 4.
        val gap = 4.0f * scale
        val two: Float = 2.0f
        val margin = two * scale
        uiScale = margin
        val backdrop = backdropSprite
        if (backdrop.parent != null) {
            backdrop.setSize(getWidth(), getHeight())
        }
        val header = headerController.getOrCreateHeader()
        // The header shows only in portrait, with its panel enabled, outside hudLevel 2.
        val showHeader = stage.isPortraitOrientation && HudOptions.isUiPanelVisible("header") && hudLevel != 2
        if (header != null) {
            header.setVisible(showHeader)
        }
        var hudOffset: Float = 0.0f
        if (showHeader) {
            header.setX(0.0f)
            header.setY(floor(0.0).toFloat())
            // Height is 56 scaled, then floored: at scale 1.5 that is 84.
            val headerHeight = 56.0 * scale.toDouble()
            header.setSize(width, floor(headerHeight).toFloat())
            hudOffset = header.getHeight() + 0.0f
        }
        val showForecast = HudOptions.isUiPanelVisible("forecastPanel") && hudLevel != 2
        val panel = forecastPanelController.getPanel()
        if (panel != null) {
            panel.setVisible(showForecast)
        }
        if (showForecast) {
            // The panel is validated before its height is read, so hudOffset moves by its real
            // height: a header of 84 and a panel of 120 give 204.
            forecastPanelController.getPanelIfCreated().setRoundTop(stage.isPortraitOrientation)
            panel.setWidth(width)
            panel.validate()
            panel.setX(0.0f)
            panel.setY(floor(hudOffset.toDouble()).toFloat())
            hudOffset = hudOffset + panel.getHeight()
        }
        val showTimeBar = HudOptions.isUiPanelVisible("timeBar") && stage.isPortraitOrientation && hudLevel != 2
        val bar = timeBarController.getTimeBar()
        if (bar != null) {
            bar.setVisible(showTimeBar)
        }
        if (showTimeBar) {
            bar.setWidth(width)
            bar.validate()
            bar.setX(0.0f)
            bar.setY(floor(hudOffset.toDouble()).toFloat())
            hudOffset = hudOffset + bar.getHeight()
        }
        // At hudLevel 2 the stacked panels are ignored and the offset becomes height minus width:
        // 1920 by 1080 gives 840.
        if (hudLevel == 2) {
            hudOffset = height - width
        }
        // The integer snapshot is taken before the folder is counted and later sets the HUD's
        // maximum offset.
        val hudOffsetPx = hudOffset.toInt()
        var folder: InspectorFolder? = inspectorFolderController.getFolder()
        // The folder is created on the first layout and inserted at timeBarContainer's index, so
        // it sits before that container and every child added after it.
        if (folder == null) {
            val inspector = PhoneInspector(renderState.getMomentModel())
            inspector.setInteractive(true)
            val indicator = TemperatureIndicator(renderState.getMomentModel())
            folder = inspectorFolderController.attach(inspector, indicator) as InspectorFolder
            val indexOf = hud.children.indexOf(timeBarContainer)
            hud.addChildAt(folder, indexOf)
        }
        if (wasResized) {
            folder.wasRotated()
        }
        folder.setVisible(true)
        // The folder takes input when the HUD is hidden or in portrait, and never at hudLevel 2.
        folder.setInteractive((((!hudVisible) || stage.isPortraitOrientation)) && hudLevel != 2)
        val fullView = folder.getFullView()
        fullView.setCrumbBarVisible(hudLevel != 2)
        fullView.apply()
        // The temperature indicator can expand only in portrait, with the HUD visible, at hudLevel
        // 0.
        val shouldExpand = stage.isPortraitOrientation && hudVisible && hudLevel == 0
        val indicator = inspectorFolderController.getTemperatureIndicator()
        indicator.setExpandable(shouldExpand)
        indicator.validate()
        folder.setWidth(width)
        folder.setStageHorizontalMargin(margin.toInt())
        folder.validate()
        folder.setX(0.0f)
        // The folder starts one gap under the stacked panels: an offset of 204 and a gap of 8 give
        // 212.
        val folderTop = hudOffset + gap
        folder.setY(folderTop)
        val folderBottom = folder.getY() + folder.getHeight()
        // Only an open folder pushes hudOffset down to its bottom; a closed one leaves it where it
        // was.
        if (folder.isOpen()) {
            hudOffset = folderBottom
        }
        var hudY: Int
        if (DebugFlags.shiftHud) {
            // DebugFlags.shiftHud adds 150 scaled in portrait, or 120 in landscape: portrait at
            // scale 2 adds 300.
            val hudFactor = (if (stage.isPortraitOrientation) 150 else 120) * scale
            hudY = hudOffsetPx + hudFactor.toInt()
        } else {
            hudY = hudOffsetPx
        }
        hud.setMaxOffset(hudY.toFloat())
        // All three side cursors start at the folder's bottom, and nextY starts one gap lower.
        var rightBottom = folderBottom.toInt()
        var nextY = (folderBottom + gap).toInt()
        var nextHudY = rightBottom.toFloat()
        val indicator2 = timeIndicatorController.getIndicator()
        indicator2.setVisible(true)
        indicator2.validate()
        // When the folder is closed, the time indicator sits at folderTop, so its bottom becomes
        // rightBottom and can lower nextHudY.
        if (!folder.isOpen()) {
            rightBottom = (indicator2.getHeight() + folderTop).toInt()
            val indicatorBottom = rightBottom.toFloat()
            if (indicatorBottom > nextHudY) {
                nextHudY = indicatorBottom
            }
        }
        var indicatorX: Float
        var liveY: Int
        // With the HUD visible and the folder open, the indicator moves off the left edge by its
        // width plus 30 scaled, and the live button goes under the folder. Otherwise the button
        // goes one gap under rightBottom; in RTL it takes the lower of that and nextY.
        if (hudVisible && folder.isOpen()) {
            indicatorX = -indicator2.getWidth() - 30.0f * scale
            liveY = nextY
        } else {
            liveY = if (rtl) {
                nextY.coerceAtLeast((rightBottom + gap).toInt())
            } else {
                (rightBottom + gap).toInt()
            }
            indicatorX = margin
        }
        indicator2.setX(indicatorX.toInt().toFloat())
        indicator2.setY(folderTop.toInt().toFloat())
        val refreshView = refreshSwitchController.getBackgroundView()
        if (refreshView.parent == null) {
            hud.addChild(refreshView)
        }
        val halfWidth = width / two
        // The refresh switch gets half the width and the current hudOffset, which includes an open
        // folder.
        refreshSwitchController.setOffsets(halfWidth.toInt().toFloat(), hudOffset)
        val showLandscapeSearch = hudLevel == 2
        // The title is created the first time hudLevel is 2 and is kept and hidden later.
        if (showLandscapeSearch && overlayController == null) {
            val titleView = WeatherForecastTitle()
            hud.addChild(titleView)
            overlayController = titleView
        }
        val title = overlayController
        if (title != null) {
            title.setVisible(showLandscapeSearch)
            if (showLandscapeSearch) {
                val to = floor(margin.toDouble()).toFloat()
                // The title goes one gap under nextHudY and moves nextHudY to its own bottom.
                val to2 = floor(nextHudY.toDouble() + gap).toFloat()
                title.validate()
                title.setX(floor(to.toDouble()).toFloat())
                title.setY(to2)
                nextHudY = to2 + title.getHeight()
                title.apply()
            }
        }
        val showDebugPanel = hudLevel == 2 || !stage.isPortraitOrientation
        // The search view shows at hudLevel 2 or in landscape. Its interactivity is set only when
        // it is created, from the hudLevel of that moment.
        if (showDebugPanel && landscapeController == null) {
            val searchView = LocationSearchView2(app)
            searchView.setMinWidth(20.0f * scale)
            searchView.setHeight(32.0f * scale)
            searchView.setInteractive(hudLevel == 0)
            searchView.onAction.add(refreshListener)
            hud.addChild(searchView)
            landscapeController = searchView
        }
        val locationSearch = landscapeController
        if (locationSearch != null) {
            locationSearch.setVisible(showDebugPanel)
            if (showDebugPanel) {
                val currentSearchView = checkNotNull(landscapeController)
                val text = currentSearchView.getTxt()
                val fontStyles = checkNotNull(uiManager.fontStyles)
                text.setStyle(fontStyles.mediumFontStyle)
                var searchX = floor(margin.toDouble()).toFloat()
                var searchY: Float = floor(nextHudY.toDouble() + gap).toFloat()
                // In landscape the search view goes right of the time indicator at the same y. In
                // portrait it goes under nextHudY, and the live button is then moved under it.
                if (!stage.isPortraitOrientation) {
                    val indicator3 = timeIndicatorController.getIndicator()
                    searchX = indicator3.getX() + indicator3.getWidth() + margin
                    searchY = indicator3.getY()
                }
                locationSearch.validate()
                locationSearch.setX(floor(searchX.toDouble()).toFloat())
                locationSearch.setY(searchY)
                currentSearchView.animateY(searchY)
                liveY = if (stage.isPortraitOrientation) {
                    (searchY + locationSearch.getHeight()).toInt()
                } else {
                    liveY
                }
                locationSearch.apply()
            }
        }
        var x = floor(margin.toDouble()).toFloat()
        val liveContainer = liveButtonController.getContainer()
        val liveButton = liveButtonController.getLiveButton()
        if (liveContainer.parent == null) {
            hud.addChild(liveContainer)
        }
        liveContainer.validate()
        // The focused x is the left margin, or right-aligned in RTL. The unfocused x is 3 scaled
        // past the far edge: LTR with a button of 100 at scale 2 gives -106.
        liveButtonController.setFocusedX(if (rtl) (getWidth() - liveButton.getWidth() - margin).toInt() else x.toInt())
        liveButtonController.setUnfocusedX((if (rtl) getWidth() + 3 * scale else -liveButton.getWidth() - 3 * scale).toInt())
        liveButtonController.updateVisibility()
        val liveTop = liveY.toFloat()
        liveContainer.setY(liveTop.toInt().toFloat())
        // liveBottom already includes a gap, so widgets under it do not touch the button.
        val liveBottom = (liveContainer.getHeight() + liveTop + gap).toInt().toFloat()
        if (liveBottom > nextHudY) {
            nextHudY = liveBottom
        }
        val precipitationView = precipitationChanceController.getView()
        // The precipitation view, the restore button and the weather button each stack on nextY
        // with one gap between them, on the right side (left in RTL), and each can lower nextHudY.
        if (precipitationView.isVisible()) {
            if (precipitationView.parent == null) {
                hud.addChild(precipitationView)
            }
            precipitationView.validate()
            precipitationView.setX((if (rtl) x.toInt() else (getWidth() - precipitationView.getWidth() - margin).toInt()).toFloat())
            val top = nextY.toFloat()
            precipitationView.setY(top)
            nextY = (top + precipitationView.getHeight() + gap).toInt()
            val bottom = nextY.toFloat()
            if (bottom > nextHudY) {
                nextHudY = bottom
            }
        }
        val restoreButton = restoreLandscapeViewButtonController.hud
        if (restoreLandscapeViewButtonController.isActive) {
            if (restoreButton.parent == null) {
                hud.addChild(restoreButton)
            }
            restoreButton.validate()
            restoreLandscapeViewButtonController.setPortraitOffset(if (rtl) x.toInt() else (getWidth() - restoreButton.getWidth() - margin).toInt())
            restoreLandscapeViewButtonController.setLandscapeOffset((if (rtl) -restoreButton.getWidth() else getWidth()).toInt())
            val top = nextY.toFloat()
            restoreButton.setY(top)
            nextY = (top + restoreButton.getHeight() + gap).toInt()
            val bottom = nextY.toFloat()
            if (bottom > nextHudY) {
                nextHudY = bottom
            }
        }
        // In landscape the info flow is anchored to the live button's top. In portrait, further
        // down, it is anchored to nextHudY.
        if (!stage.isPortraitOrientation) {
            baseY = liveTop
        }
        // The menu button needs landscape, a role other than 2, and hudLevel 0.
        val menuButtonVisible = !stage.isPortraitOrientation && app.getRole() != 2 && hudLevel == 0
        var button = menuButton
        if (menuButtonVisible) {
            if (button == null) {
                button = SkinButton()
                val uiAtlas = CoreGlView.getInstance().uiAtlas
                button.tapped.add(fragmentListener)
                hud.addChild(button)
                button.setIcon(TextureQuad(uiAtlas.findFrame("ic_more_vert_white_24dp")))
                button.setPaddingLeft(gap)
                button.setPaddingRight(gap)
                menuButton = button
            }
            button.validate()
            val buttonY = nextY + gap
            // nextHudY becomes the largest of buttonY, liveBottom and nextHudY, truncated: a
            // buttonY of 400.5 over a liveBottom of 380 gives 400.
            nextHudY = buttonY.coerceAtLeast(liveBottom).toInt().toFloat().coerceAtLeast(nextHudY)
            nextY = (button.getHeight() + buttonY + gap).toInt()
            // x now holds the menu button's left edge, and the weather button below uses it for
            // RTL placement.
            x = width - margin - button.getWidth()
            button.setX(x.toInt().toFloat())
            button.setY(buttonY.toInt().toFloat())
        }
        if (button != null) {
            button.setVisible(menuButtonVisible)
        }
        val weatherButton = syviDexButton
        if (weatherButton.isVisible()) {
            if (weatherButton.parent == null) {
                hud.addChild(weatherButton)
            }
            weatherButton.validate()
            weatherButton.setX(if (!rtl) getWidth() - weatherButton.getWidth() - margin else x)
            val top = nextY.toFloat()
            weatherButton.setY(top)
            nextY = (top + weatherButton.getHeight() + gap).toInt()
            val bottom = nextY.toFloat()
            if (bottom > nextHudY) {
                nextHudY = bottom
            }
        }
        // The debug panel spans the full width at nextY.
        val debugPanel = debugPanelController.getDebugPanel()
        if (debugPanel != null && debugPanel.isVisible()) {
            debugPanel.setX(0.0f)
            debugPanel.setY(nextY.toFloat())
            debugPanel.setWidth(getWidth())
            val bottom = (nextY + (debugPanel.getHeight() + gap).toInt()).toFloat()
            if (bottom > nextHudY) {
                nextHudY = bottom
            }
        }
        if (stage.isPortraitOrientation) {
            baseY = nextHudY
        }
        // baseYLocal moves through the info flow and the parallax panel. The HUD's height uses
        // nextHudY, so these two are not counted in it.
        var baseYLocal: Float = baseY
        val infoFlow = infoFlowController.infoFlow
        if (infoFlow != null) {
            if (infoFlow.parent == null) {
                hud.addChild(infoFlow)
            }
            infoFlowController.layoutChildren(baseYLocal)
            baseYLocal += infoFlowController.infoFlow.getHeight()
        }
        val parallaxPanel = parallaxPanelController.getPanel()
        if (parallaxPanel != null && parallaxPanel.isVisible()) {
            parallaxPanel.setX(0.0f)
            // The parallax panel sits 12 scaled below the info flow.
            parallaxPanel.setY(12.0f * scale + baseYLocal)
            baseYLocal += parallaxPanel.getHeight() + gap
        }
        hud.setSize(getWidth(), nextHudY)
        // socialBottom is reserved whenever these conditions hold, even though the bar is visible
        // only at hudLevel 0.
        val showSocialLinks = (stage.isPortraitOrientation && !GeneralOptions.isImmersiveMode() && !DebugSettings.isCheckFlag() && !DebugFlags.hideSocialLinks) && !DebugFlags.disableSocialLinks
        val linksPanel = copyrightBar
        if (linksPanel.parent == null) {
            // The height of 22 scaled is set once, when the bar is first attached.
            linksPanel.setHeight(22.0f * scale)
            addChild(linksPanel)
        }
        linksPanel.setVisible((showSocialLinks) && hudLevel == 0)
        var socialBottom: Float = 0.0f
        if (showSocialLinks) {
            linksPanel.setWidth(width)
            linksPanel.validate()
            linksPanel.setX(0.0f)
            // The bar is pinned to the bottom edge, and its floored top keeps it on a whole pixel.
            val sy = floor(height.toDouble() - linksPanel.getHeight().toDouble()).toFloat()
            linksPanel.setY(sy)
            socialBottom = linksPanel.getHeight() + 0.0f
        }
        val showNanoMonitor = DebugSettings.isNanoMonitor()
        val monitor = nanoMonitor
        if (showNanoMonitor && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.setVisible(showNanoMonitor)
        if (showNanoMonitor) {
            monitor.validate()
            // The monitor goes at the lower of one gap under the live button and half the height.
            // This also replaces baseYLocal, which the alarm prompt then uses.
            baseYLocal = max(liveTop + gap, height / 2.0f)
            monitor.setY(baseYLocal)
        }
        val prompt = alarmPromptController.getView()
        if (prompt != null) {
            // A visible prompt is attached once and centred across the width. A hidden one is
            // taken off its parent.
            if (prompt.isVisible()) {
                if (prompt.parent == null) {
                    addChild(prompt)
                }
                if (prompt.isVisible()) {
                    prompt.validate()
                    val left = (halfWidth - prompt.getWidth() / two).toInt().toFloat()
                    // A quarter of the free space below the HUD, but no higher than just under it
                    val roomForAlertTop = (height - socialBottom - baseYLocal - prompt.getHeight()) * 1 / 4.0f + baseYLocal
                    // With a height of 2000, socialBottom 44, baseYLocal 800 and a prompt of 200,
                    // the room gives 956/4+800=1039, which beats the floor of 808.
                    val alarmTopFloor = baseYLocal + gap
                    val promptTop = if (roomForAlertTop <= alarmTopFloor) alarmTopFloor else roomForAlertTop
                    prompt.setX(left)
                    prompt.setY(promptTop.toInt().toFloat())
                }
            } else {
                val parent = prompt.parent
                if (parent != null) {
                    parent.removeChild(prompt)
                }
            }
        }
        val landscapePadding: Float = 0.0f
        val boxBottom = landscapePadding + height - socialBottom
        // The event box is hidden on tablets in landscape and needs the fun option. start() runs
        // only when the box is first attached.
        val showEventBox = !(DeviceInfo.isTablet && !stage.isPortraitOrientation) && GeneralOptions.isFunEnabled()
        val boxView = eventBox
        if (showEventBox && boxView.parent == null) {
            addChild(boxView)
            eventBox.start()
        }
        boxView.setVisible(showEventBox)
        if (showEventBox) {
            boxView.validate()
            // The box's bottom sits on top of the links bar, or on the screen bottom when there is
            // none.
            boxView.setY(boxBottom - boxView.getHeight())
        }
        // Portrait passes 260 scaled and landscape 0; the lighting index is 273 scaled, truncated.
        val topToggleOffset = if (stage.isPortraitOrientation) 260.0f * scale else 0.0f
        landscapeContext.setWindStrength(topToggleOffset)
        landscapeContext.setLightingIndex((273 * scale).toInt())
        // Outside hudLevel 0 the host is pushed down by the reserved links height.
        val topMargin = if (hudLevel != 0) socialBottom + 0.0f else 0.0f
        val host = landscapeRuntime.landscapeHost
        // The host fills the width and all of the height above the links bar: 2000 minus 44 gives
        // 1956.
        host.setBounds(0.0f + landscapePadding, topMargin + landscapePadding, getWidth() - 0, (height - 0.0f - socialBottom).toInt() - landscapePadding * 2.0f)
        host.apply()
        val currentGameView = currentGame
        if (currentGameView != null) {
            // A running game view always covers the whole screen.
            currentGameView.setBounds(0.0f, 0.0f, width, height)
        }
        if (DebugFlags.showBottomCover) {
            val cover = getSwipeHandler()
            // The cover is attached at the end only while the event box shows. It is then tinted,
            // made 82 scaled tall and placed directly under the host.
            DisplayObjectUtils.setChildAttachedAtEnd(this, cover, showEventBox)
            if (showEventBox) {
                ColorUtils.setTint(cover.requestColorTransform(), 0, 1.0f)
                cover.applyColorTransform()
                cover.setSize(width.toInt(), (scale * 82.0f).toInt())
                cover.setX(0.0f)
                cover.setY(host.getY() + host.getHeight())
            }
        }
    }

    /**
     * The HUD is created first so that everything else can be added to it. timeBarContainer is
     * added before the header, panel, time bar and indicator, so the folder that doLayout inserts
     * at its index lands below all of them. The options listener is registered by a main-thread
     * post, after a disposed check.
     */
    protected override fun initControllers() {
        hud = SwipeHudPanel(this)
        hud.name = "hud"
        addChild(hud)
        headerController = HeaderController(app)
        forecastPanelController = ForecastPanelHolder(app)
        timeBarController = ForecastTimeBarController(app)
        timeIndicatorController = TimeIndicatorController(this)
        inspectorFolderController = InspectorController(this)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        restoreLandscapeViewButtonController = UndoButtonController(this)
        syviDexButton = AntennaButton(app)
        refreshSwitchController = VerticalSwipeController(this)
        alarmPromptController = AlarmPrompt(this)
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(headerController.getOrCreateHeader())
        // A tap on the header's place button opens the location search, as the search view does.
        headerController.searchController.onChange.addFunction { refreshListener.onEvent(Event("tap")) }
        hud.addChild(forecastPanelController.getPanel())
        hud.addChild(timeBarController.getTimeBar())
        hud.addChild(timeIndicatorController.getIndicator())
        // The swipe controller starts at cell 1 when options hide the HUD, and at 0 otherwise.
        val hudFlag = if (!HudOptions.isHudVisible()) 1 else 0
        hud.getSwipeController().setCurrentCell(hudFlag)
        AppContext.get().mainThreadController.post {
            if (isDisposed()) {
                return@post
            }
            updateHudStyle()
            Options.read.onChange.add(optionsChangeListener)
        }
    }

    /**
     * Handles menu button taps by posting the menu opening to the main thread.
     */
    private class FragmentRefreshListener(private val app: AppBase) : EventListener<Event> {
        override fun onEvent(event: Event) {
            AppContext.get().mainThreadController.post(RefreshFragmentTask(app))
        }

        /**
         * Expects the app's fragment to be a MainFragment; the cast throws for any other fragment
         * type.
         */
        private class RefreshFragmentTask(private val app: AppBase) : Function0<Unit> {
            override fun invoke() {
                val fragment = app.getFragment() as MainFragment
                fragment.getMenuController().open()
            }
        }
    }
}
