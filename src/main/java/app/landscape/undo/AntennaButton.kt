/*
 * Provides a skin button that opens the weather report dialog and keeps its visibility in step
 * with the profile, the options and the screen state. Visibility is worked out in two stages:
 * refreshVisibility turns the role, the report option, the selected place and the debug flags into
 * shouldShow, then queues updateVisibility on the button's thread controller, which also requires
 * HUD level 0 and the swipe view not on cell 1. Profile and option listeners are added when the
 * button joins a stage and removed when it leaves, both through the main thread controller.
 * refresh and updateLayout rerun only the second stage.
 */
package app.landscape.undo

import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.core.HostController
import core.AppContext
import app.device.DeviceInfo
import app.main.AppBase
import app.settings2.PromoState
import app.settings2.UserWeatherOptions
import app.backstack.MainFragment
import rs.lib.gl.ui.SkinButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.model.repository.Options
import yo.lib.mp.gl.core.CoreGlView

/**
 * Antenna button for reporting the weather; shown only while the home location is selected.
 */
class AntennaButton(val app: AppBase): SkinButton() {
    /**
     * Result of the last refreshVisibility; it starts false, so updateVisibility hides the button
     * until the first refresh has run.
     */
    private var shouldShow = false
    /**
     * Added to the user profile's onChange in doStageAdded and removed in doStageRemoved; the same
     * instance must be used for both so that removal finds it.
     */
    val onChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            refreshVisibility()
        }
    }
    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            refreshVisibility()
        }
    }

    init {
        isInteractive = true
        hovered = true
        val uiAtlas = CoreGlView.instance.uiAtlas
        icon = uiAtlas.requireRegion("antenna")
        setHudReadConflict(app.glHost.screen.hudReadConflict)
    }

    private fun refreshVisibility() {
        val isHomePlace = HostController.geti().model.userProfile.selectedId == "#home"
        shouldShow =
            app.role != 3 &&
                app.role != 2 &&
                UserWeatherOptions.instance.isReportButtonShown() &&
                isHomePlace &&
                !DebugFlags.isDemo &&
                !DebugFlags.isTesting
        // The flag is computed on the calling thread, but visible is applied through
        // threadController; the isDisposed check drops the update if the button was disposed
        // before the task ran.
        threadController.addTask {
            if (isDisposed) return@addTask
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        val screen = app.glHost.screen
        // Cell 1 of the swipe controller hides the button, and so does any HUD level other than 0.
        val swipeOpen = app.glHost.screen.swipeView.swipeController.currentCell == 1
        visible = shouldShow && screen.hudLevel == 0 && !swipeOpen
    }

    fun refresh() {
        updateVisibility()
    }

    override fun doInit() {
        val uiManager = checkNotNull(stage).uiManager
        val dpiScale = uiManager.scale
        // Size is truncated to whole pixels: at a scale of 2.5, a large screen gives 100 and a
        // small one gives 65.
        val sizePx = if (DeviceInfo.isLargeScreen) {
            (dpiScale * 40f).toInt().toFloat()
        } else {
            (26f * dpiScale).toInt().toFloat()
        }
        setMinWidth(sizePx)
        setMinHeight(sizePx)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscription runs on the main thread controller; if the button is disposed before the
        // task runs, nothing is registered.
        AppContext.get().mainThreadController.addTask {
            if (isDisposed) return@addTask
            refreshVisibility()
            HostController.geti().model.userProfile.onChange.add(onChangeListener)
            Options.read.onChange.add(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // This task has no disposed check, so the listeners are removed even after disposal.
        AppContext.get().mainThreadController.addTask {
            HostController.geti().model.userProfile.onChange.remove(onChangeListener)
            Options.read.onChange.removeListener(optionsListener)
        }
    }

    override fun onClick() {
        val dispatcher = Dispatcher.getController()
        // Click work is queued on the dispatcher controller: it logs the event, marks the feature
        // as seen, then opens the dialog; when app.fragment is null, the dialog step is skipped.
        dispatcher.addTask {
            Analytics.logEvent("ugc_weather_button_action", null)
            PromoState.markFeatureSeen("syviDexButton")
            val fragment = app.fragment as MainFragment?
            fragment?.showSyviDexDialog()
        }
    }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    fun updateLayout() {
        updateVisibility()
    }
}
