/*
 * Builds and tears down the GL stage content. initStage names the stage and shows a wait screen,
 * then showLandscape attaches a landscape, adds a device-specific HUD screen and keeps it sized to
 * the stage. The surface view and the HUD screen are each exposed under several names that hold
 * the same object. initStage must run first, because showLandscape and the GL-context branch of
 * dispose2 use the lateinit controllers it sets.
 */
package app.ui

import app.config2.DebugFlags
import app.device.DeviceInfo
import app.landscape.undo.HudStage
import app.landscape7.AppGlSurfaceView
import app.landscape7.LandscapeTrialController
import app.main.AppBase
import app.screen.phone.AppPhoneScreen
import render.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import tablet.AppTabletScreenController
import app.tvscreen.TvScreen
import app.landscape3.WaitScreenController
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.mp.gl.landscape.core.Landscape

class StageController(private val app: AppBase) {
    lateinit var screen: HudStage
    /** The same screen, under the names the HUD parts use. */
    lateinit var hud: HudStage
    lateinit var hudStage: HudStage
    @JvmField
    var renderer: AppGlSurfaceView = AppGlSurfaceView(app)
    /** The GL surface view, under the names the host and the landscape controller use. */
    @JvmField
    val surfaceView: AppGlSurfaceView = renderer
    @JvmField
    val glSurfaceView: AppGlSurfaceView = renderer
    lateinit var landscapeController: LandscapeTrialController
    lateinit var waitScreenController: WaitScreenController
    private var initialized = false
    /**
     * Re-sizes the HUD screen on each stage resize; showLandscape adds it and dispose2 removes it.
     */
    private val resizeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateScreenSize()
        }
    }

    fun showLandscape(landscape: Landscape) {
        landscapeController.attach(landscape)
        initialized = true
        // TV is tested before phone, so a device flagged as both gets the TV screen; any other
        // device gets the tablet screen.
        val newScreen: HudStage = if (DeviceInfo.isTv) {
            TvScreen(app)
        } else if(DeviceInfo.isPhone) {
            AppPhoneScreen(app)
        } else {
            AppTabletScreenController(app)
        }
        screen = newScreen
        hud = newScreen
        hudStage = newScreen

        val stage = getStage()
        // Inserted at index 0, ahead of the wait screen that initStage added to the same stage.
        stage.addChildAt(newScreen, 0)
        newScreen.afterPreload()
        updateScreenSize()

        stage.onResize.add(resizeListener)
    }

    fun dispose2() {
        // With no stage this returns at once and disposes nothing, not even the surface view.
        val stage: AndroidYoStage = getStageOrNull() ?: return
        stage.onResize.remove(resizeListener)
        // screen is lateinit and only showLandscape sets it, so this flag keeps it from being read
        // unset.
        if (initialized) {
            screen.dispose()
        }
        if (renderer.renderer.hasGlContext) {
            landscapeController.detach()
            waitScreenController.dispose()
        }
        renderer.dispose()
    }

    fun getRenderer(): GlRenderer {
        return renderer.renderer
    }

    fun getStage(): AndroidYoStage {
        return getStageOrNull() ?: error("Required value was null.")
    }

    fun getStageOrNull(): AndroidYoStage? {
        // Null when the renderer has no stage; a stage of another type makes the cast throw.
        return renderer.renderer.stage as AndroidYoStage?
    }

    fun initStage() {
        val stage: AndroidYoStage = getStage()

        stage.name = "App stage"

        landscapeController = LandscapeTrialController(app)

        val waitScreenController = WaitScreenController(getRenderer())
        waitScreenController.name = "WaitScreenController.App"
        this.waitScreenController = waitScreenController
        var screen: ValidatedDisplayObject = waitScreenController.waitScreen
        getStage().addChild(screen)
        screen.setVisible(true)
        waitScreenController.attach()
    }

    private fun updateScreenSize() {
        val stage = app.glHost.getStage()
        // Reads the stage and the screen through app.glHost rather than through this controller's
        // fields.
        val screen = app.glHost.screen
        val width = stage.width
        var height = stage.height
        // Debug option: the height is forced to the width, so 1080x1920 becomes 1080x1080.
        if (DebugFlags.squareScreen) height = width
        screen.setSize(width.toFloat(), height.toFloat())
        screen.apply()
    }
}
