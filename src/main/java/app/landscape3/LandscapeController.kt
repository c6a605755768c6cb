/*
 * Drives a LandscapeHost for one landscape context. attach() builds the host, installs font
 * styles, subscribes to landscape switches, tilt angle changes and option changes, then opens the
 * landscape. Opening raises the landscape info's open counter in a dispatcher task and calls the
 * onLandscapeOpened hook. Settings are read on the calling thread and handed to the host's thread
 * controller as a task. pause() and resume() keep a counter that decides whether the host plays.
 * detach() sets disposed, which the dispatcher tasks check before running, and removes the
 * listeners.
 */
package app.landscape3

import android.app.Activity
import android.content.Intent
import core.AppContext
import app.config2.Log2
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Task2
import app.core.HostController
import app.landscape4.LandscapeContext
import app.scene.control.TiltController
import app.settings2.GeneralOptions
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.gl.stage.LandscapeHost
import yo.lib.model.repository.Options
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHostEvent
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Controls the landscape.
 */
abstract class LandscapeController(protected val context: LandscapeContext) {
    /**
     * Reading this before attach() throws UninitializedPropertyAccessException, and view,
     * landscapeHost and most methods read it, so attach() must come first.
     */
    lateinit var host: LandscapeHost

    /** The landscape host this controller drives; set in attach(). */
    val view: LandscapeHost
        get() = host

    val landscapeHost: LandscapeHost
        get() = host

    val landscapeContext: LandscapeContext
        get() = context

    /**
     * The landscape that currently holds hostEventListener; the switch listener moves the listener
     * to each new landscape, so only one landscape holds it at a time.
     */
    private var currentLandscape: Landscape? = null

    private var attached = false
    /**
     * Raised by pause() and lowered by resume() even while detached, so attach() starts the host
     * playing only if calls have balanced to zero.
     */
    private var pauseCount = 0
    /**
     * Tilt source for parallax; it must be set before attach() to be subscribed, and detach()
     * clears it.
     */
    var viewInfo: TiltController? = null
    protected var disposed = false

    val context2: LandscapeContext
        get() = context

    /**
     * Re-applies the settings when the options change.
     */
    private val updateListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (disposed) return
            applySettings()
        }
    }

    private val hostEventListener = AlarmClockListener()

    private fun openLandscape() {
        beforeOpen()
        // The id is read now, so the posted task opens the landscape shown at call time even if
        // the host switches before it runs.
        val landscapeId = host.landscape.requestInfo().id

        AppContext.Instance.get().getDispatcher().post {
            if (disposed) return@post
            val info = LandscapeInfoCollection.get(landscapeId)
            if (info == null) {
                ErrorReporter.setExtra("landscapeId", landscapeId)
                ErrorReporter.logException(IllegalStateException("landscapeInfo not found"))
                // With no info for the id, the error is reported and neither the counter nor the
                // hook is touched.
                return@post
            }
            info.openCounter = info.openCounter + 1

            onLandscapeOpened(landscapeId)

            // apply() runs after onLandscapeOpened, so the hook sees the raised openCounter before
            // it is applied.
            info.apply()
        }
    }

    protected open fun beforeOpen() {

    }

    protected open fun onLandscapeOpened(landscapeId: String) {

    }

    private fun applySettings() {
        val remoteConfigController = HostController.getInstance().settingsStore
        val funEnabled = GeneralOptions.isFunEnabled()
        // True only when both the remote flag and the animate-photo option are on.
        val magicParallax = remoteConfigController.getFlag("photo_landscape_magic_parallax") &&
                GeneralOptions.isAnimatePhotoLandscapes()
        val medMaskPercent = remoteConfigController.medMaskPercent
        onApplySettings()
        // The values are captured above, so the task sets host.context fields on the host thread
        // from a fixed snapshot.
        host.threadController.post(object : Task2 {
            override fun run() {
                host.context.setSunEnabled(funEnabled)
                host.context.setAmbientEnabled(magicParallax)
                host.context.wind2 = medMaskPercent
            }
        })
    }

    protected abstract fun onApplySettings()

    fun resume() {
        // Example: two pause() calls leave 2; one resume() leaves 1 and play stays off; a second
        // leaves 0 and play restarts. The thread controller is unpaused on every resume while
        // attached.
        pauseCount--
        if (!attached) return
        host.threadController.setPaused(false)
        if (pauseCount <= 0) {
            host.setPlay(true)
        }
    }

    fun pause() {
        pauseCount += 1
        if (!attached) return
        // Play stops only when the count is zero or more after the increment; from -2 a pause
        // leaves -1 and play is unchanged.
        if (pauseCount >= 0) {
            host.setPlay(false)
        }
    }

    private fun updateParallax() {
        // Throws if viewInfo is null; callers check it first.
        val viewInfo = checkNotNull(viewInfo)
        val viewPivot = viewInfo.pivot
        // An inactive context resets the rotation to zero, while a paused host keeps its last
        // rotation.
        if (!host.context.isActive()) {
            applyParallax(0f, 0f)
            return
        }
        if (!host.isPlay()) return
        applyParallax(viewPivot.x, viewPivot.y)
    }

    fun applyParallax(x: Float, y:Float) {
        val view = host.landscape.view
        // A view with zero width is skipped, and a view running its own parallax animation is left
        // alone.
        if (view.width == 0) return
        if (!view.isOwnParallaxAnimation) {
            view.setParallaxRotation(x, y)
        }
    }

    private val contextListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            host.context.environmentModel.threadController.post(object : Task2 {
                override fun run() {
                    // viewInfo is checked inside the task because detach() may clear it between
                    // posting and running.
                    if (viewInfo == null) return
                    updateParallax()
                }
            })
        }
    }

    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            currentLandscape?.onHostEvent?.remove3(hostEventListener)
            currentLandscape = host.landscape
            currentLandscape?.onHostEvent?.add2(hostEventListener)
            // Each switch reopens the landscape, so openCounter rises once per switch.
            openLandscape()
        }
    }

    open fun attach(landscape: Landscape) {
        attached = true
        val renderer = context.renderer as GlRenderer
        val uiManager = checkNotNull(renderer.stage).uiManager
        val fonts = UiThemeBuilder(uiManager)
        uiManager.fontStyles = fonts
        context.skyTransform = fonts.mediumFontStyle
        context.groundTransform = fonts.smallFontStyle

        // currentLandscape is not set here; the alarm listener is added only when
        // onLandscapeSwitch fires.
        host = LandscapeHost(context)
        host.landscape = landscape
        host.onLandscapeSwitch.add2(landscapeSwitchListener)
        // Starts playing only if pause() and resume() calls made before attach have balanced.
        host.setPlay(pauseCount == 0)

        if (viewInfo != null) {
            this.updateParallax()
            viewInfo!!.angleChangedSignal.add2(contextListener)
        }

        // Settings are applied and the options listener is added later; if detach() runs first,
        // neither happens.
        Dispatcher.getInstance().post {
            if (disposed) return@post
            this.applySettings()
            Options.read.onChange.add2(updateListener)
        }

        this.openLandscape()
    }

    open fun detach() {
        // Set first so pending dispatcher tasks return without work.
        disposed = true
        // Without attach() the host is uninitialized, so its listeners are not touched.
        if (attached) {
            host.onLandscapeSwitch.remove3(landscapeSwitchListener)
            if (viewInfo != null) {
                viewInfo!!.angleChangedSignal.removeListener(contextListener)
                viewInfo = null
            }
            // The dispatcher task that adds this listener may not have run yet.
            if (Options.read.onChange.hasListener(updateListener)) {
                Options.read.onChange.removeListener(updateListener)
            }
        }
        currentLandscape?.onHostEvent?.remove3(hostEventListener)
        currentLandscape = null
    }

    class AlarmClockListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Any event that is not a LandscapeHostEvent throws ClassCastException here.
            val e = event as LandscapeHostEvent
            Log2.log("onLandscapeHostEvent(), e.type=${e.type}")
            var context = AppContext.Instance.get().getContext()
            if (e.type == "openAlarmClock") {
                val intent = Intent(context, AlarmListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; this
                // assignment replaces CLEAR_TOP.
                if (context !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            }
        }
    }
}
