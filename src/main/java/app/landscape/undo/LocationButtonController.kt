/*
 * Drives the header's location button: it builds the button and its icons, listens for touches, UI
 * changes, profile changes and location changes, and rewrites the title, subtitle and icon colours
 * in updateHeader. The region setting is read from the settings store, then applied on the
 * header's thread controller, where regionVisible is cached before the header is rebuilt. An
 * initial-search highlight is entered through enterInitialSearch and left by a tap or by
 * updateHeader, and each completed tap dispatches onChange. detach sets a flag that pending tasks
 * check, and it unregisters the listeners that init added.
 */
package app.landscape.undo

import app.config2.Analytics
import app.config2.Task2
import app.core.HostController
import app.device.DeviceInfo
import app.config2.Log2
import app.i18n.Localization
import app.location.LocationInfo
import app.main.AppBase
import rs.lib.mp.event.Signal
import app.device2.Assertions
import rs.lib.gl.ui.AlphaSkin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureQuad
import rs.lib.thread.ThreadController
import rs.lib.thread.ThreadControllers
import yo.lib.mp.gl.core.CoreGlView

class LocationButtonController(
    private val app: AppBase,
    private val header: HeaderContainer
) {
    /**
     * True between enterInitialSearch and exitInitialSearch, while the default AlphaSkin runs its
     * highlight.
     */
    private var highlighted = false
    /** Set when [detach] is called; pending tasks check it and skip their work. */
    private var detached: Boolean = false
    /** Cached "show_region_in_header" setting. */
    private var regionVisible = false
    /**
     * Dispatched with null on each completed tap, whether or not the highlight was on.
     */
    @JvmField
    var onChange = Signal<Any?>()
    private val button: HeaderLocationButton
    /**
     * Header's thread controller; requestRegionShown posts its UI work here.
     */
    private val threadController: ThreadController = this.header.getThreadController()
    private val arrowIcon: TextureQuad
    private var searchIcon: TextureQuad? = null
    private val touchListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent?) {
            onMotion(e as RsMotionEvent)
        }
    }
    private val colorListener = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateColors()
        }
    }
    private val showRegionListener = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            requestRegionShown()
        }
    }
    private val updateListener = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateHeader()
        }
    }

    init {
        val uiManager = app.glHost.getStage().uiManager
        val scale = uiManager.scale
        val uiAtlas = CoreGlView.instance.uiAtlas
        this.button = HeaderLocationButton(this.header).apply {
            this.name = "location-button"
            isInteractive = true
            supportsRtl = true
            // Padding is truncated to whole pixels: at scale 2 it is 104 on large screens and 72
            // otherwise.
            paddingLeft = if (DeviceInfo.isLargeScreen) (scale * 52).toInt().toFloat() else (scale * 36).toInt().toFloat()
        }

        arrowIcon = TextureQuad(uiAtlas.findFrame("geo-location-arrow")).also {
            button.geoLocationIcon = it
            button.addChild(it)
        }
        // Placeholder title, kept until updateHeader runs.
        button.overrideText = "?"

        // Search icon is created only for role 1; for other roles searchIcon stays null and
        // updateColors skips it.
        if (app.role == 1) {
            searchIcon = TextureQuad(uiAtlas.findFrame("search")).also {
                getButton().addChild(it)
                getButton().searchIcon = it
            }
        }

        this.button.onMotion.add(this.touchListener)
        uiManager.changeEvent.add(this.colorListener)
        // Profile listener is added through the main thread controller, and detach removes it
        // there too.
        ThreadControllers.getMainController().addTask {
            val model = HostController.geti().model
            model.userProfile.onChange.add(showRegionListener)
        }
        app.model.location.changeEvent.add(this.updateListener)

        // First header build is deferred to the main thread and skipped if detach ran first;
        // requestRegionShown then hands the work to the header's controller.
        ThreadControllers.getMainController().addTask {
            if (detached) return@addTask
            requestRegionShown()
        }
    }

    private fun dismiss() {
        // Highlight ends before onChange fires, so listeners see the header in its normal state.
        if (this.highlighted) {
            exitInitialSearch()
        }
        this.onChange.dispatch(null)
    }

    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search")
        if (!highlighted) {
            Log2.error("Not in highlight state")
            return
        }

        this.highlighted = false
        (this.button.defaultSkin as AlphaSkin).stopHighlight()
        updateHeader()
    }

    private fun requestRegionShown() {
        if (detached) return
        // Setting is read on the calling thread and captured, so the posted task applies that
        // snapshot; both detached checks skip the work once detach has run.
        val showRegion = HostController.geti().settingsStore.getBoolean("show_region_in_header")
        threadController.postRunnable(object : Task2 {
            override fun run() {
                if (detached) return
                regionVisible = showRegion
                updateHeader()
            }
        })
    }

    private fun press() {
        button.setPressed(true)
    }

    private fun release(e: RsMotionEvent) {
        button.setPressed(false)
        // A release counts as a tap only if the pointer is still over the button and the event
        // type is not 3; otherwise only the pressed look is cleared.
        if (!button.isHit) {
            return
        }

        if (e.type == 3) {
            return
        }

        dismiss()
    }

    private fun updatePressed() {
        button.setPressed(button.isHit)
    }

    /**
     * True when Assertions.matches accepts the feature code against PPLX or the code begins with
     * ADM; a null code gives false.
     */
    private fun isRegionTarget(info: LocationInfo): Boolean {
        val s = info.serverInfo.getFeatureCode()
        if (s == null) {
            return false
        }
        return Assertions.matches(s, "PPLX") || s.indexOf("ADM") == 0
    }

    private fun updateHeader() {
        val controller = app.model.location
        // Throws if the controller has no current info, so this must only run once location info
        // exists.
        val info = checkNotNull(controller.getCurrentInfo())
        var hideRegion = false
        // Before info is loaded the region is never hidden; once it is loaded, the region is
        // hidden when the setting is off, and always for detailed info whose feature code is a
        // region target.
        if (controller.isInfoLoaded) {
            hideRegion = !regionVisible
            if (info.serverInfo.isDetailed() && isRegionTarget(info)) {
                hideRegion = true
            }
        }

        var locationName = info.formatTitle()
        var regionName: String? = info.formatSubtitle()
        var subtitle: String? = null
        if (hideRegion) {
            regionName = null
        }
        // When weather is ready, the title becomes the search prompt and the subtitle stays null;
        // otherwise the highlight is cleared and the subtitle shows the region unless it is
        // hidden. exitInitialSearch calls updateHeader again, but highlighted is already false by
        // then, so the nesting stops after one level.
        if (controller.isWeatherReady) {
            locationName = Localization.translate("Tap to search for a location")
        } else {
            // Reset the search highlight if weather is not ready
            if (highlighted) exitInitialSearch()
            subtitle = regionName
        }
        arrowIcon.visible = controller.isInfoLoaded
        button.setTitle(locationName)
        button.setSubtitle(subtitle)

        updateColors()
        button.invalidate()
        header.invalidate()
    }

    private fun updateColors() {
        // Skipped until the button is on a stage. The arrow gets 70% of the UI alpha, so 0.5
        // becomes 0.35, while the search icon gets the alpha unchanged.
        val stage = button.stage ?: return
        val uiManager = stage.uiManager
        button.updateColors()
        val c = uiManager.getIntProperty("color")
        val alpha = uiManager.getFloatProperty("alpha")
        arrowIcon.color = c
        arrowIcon.alpha = alpha * 0.7f
        searchIcon?.color = c
        searchIcon?.alpha = alpha
    }

    /**
     * Removes the listeners so no UI callbacks run after the controller is dropped.
     */
    fun detach() {
        // Flag is set first, so tasks already queued by init or requestRegionShown see it.
        detached = true
        this.button.onMotion.remove(this.touchListener)
        this.app.glHost.getStage().uiManager.changeEvent.remove(colorListener)
        // Profile listener removal is queued on the main thread, the same place where init added
        // it.
        ThreadControllers.getMainController().addTask {
            val model = HostController.geti().model
            model.userProfile.onChange.remove(showRegionListener)
        }
        this.app.model.location.changeEvent.remove(this.updateListener)
    }

    /**
     * Starts the highlight and redraws; updateHeader ends it again at once if weather is not
     * ready.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search")
        this.highlighted = true
        (this.button.defaultSkin as AlphaSkin).startHighlight()
        updateHeader()
    }

    fun getButton(): HeaderLocationButton {
        return this.button
    }

    /**
     * Press sets the pressed look, a move tracks the hit state and a touch end releases, each only
     * while the button is interactive.
     */
    public fun onMotion(e: RsMotionEvent) {
        if (!button.isInteractive) {
            return
        }
        if (e.isPress) {
            this.press()
            return
        }

        if (e.isMove) {
            this.updatePressed()
            return
        }

        if (e.isTouchEnd) {
            release(e)
        }
    }
}
