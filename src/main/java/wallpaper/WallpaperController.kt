/*
 * Coordinates a live wallpaper engine's scene by choosing a location and landscape and starting
 * load tasks in response to option changes, location changes, widget moment changes and
 * random-landscape rotation. Work moves between the main thread (listener registration, location
 * resolution, options) and the engine's GL thread (starting tasks, render mode, pausing and
 * resuming the landscape), and most posted jobs re-check `disposed` because they can run after
 * `dispose`. `onStart` fades out the wait screen, and its finish callback runs `setupWallpaper`,
 * which sets `started`; `onPause2` and `onResume2` do nothing before that. Landscape selection
 * flows through `scheduleLandscapeLoad` to `selectNormalizedLandscape`, which either switches
 * location first or calls `loadLandscape`. While a location switch is pending, landscape loads are
 * deferred until `LocationTaskFinishListener` schedules a new one.
 */
package wallpaper

import android.opengl.GLSurfaceView
import core.AppContext
import app.config2.Log2
import app.scene.control.SelectLocationTask
import app.scene.control.TiltController
import app.core.HostController
import host.WidgetMomentChangeEvent
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.PendingUpdates
import options.WallpaperOptions
import app.config2.ErrorReporter
import platform.Job
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.task2.Task
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.thread.ThreadUtil
import util.StringUtil
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.gl.ui.screen.wait.WaitScreen
import yo.lib.model.repository.Options
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.wallpaper.BackgroundUpdater
import yo.wallpaper.Wallpaper

class WallpaperController(
    private val engine: Wallpaper.WallpaperEngine
) {
    /**
     * Set to true only inside `setupWallpaper`'s main-thread block; until then `onPause2` and
     * `onResume2` return at once.
     */
    private var started: Boolean = false
    private var ready: Boolean = false

    /**
     * Set first thing in `dispose`; queued jobs and listeners check it because they may still run
     * afterwards.
     */
    private var disposed: Boolean = false
    /**
     * Mirrors the last applied `WallpaperOptions.isAnimated()`. It starts true, so the first
     * `updateAnimationMode` acts only if the option is off. It also picks the GL render mode in
     * `updateRenderMode`.
     */
    private var animationEnabled: Boolean = true
    /**
     * Exists only after `createRenderController`; when present it is enabled exactly when
     * animation is off.
     */
    private var renderController: BackgroundUpdater? = null
    /**
     * Set in `setupWallpaper` and replaced in `selectLocation`; `isInitialized` guards the
     * listener removal in those paths and in `dispose`.
     */
    private lateinit var locationInfo: LocationInfo
    /**
     * Landscape load in flight; while set, its `landscapeId` counts as the current landscape, so a
     * repeat request for the same id is skipped.
     */
    private var landscapeTask: OpenLandscapeTask? = null
    /**
     * Location switch in flight; while non-null, `selectLandscape` and `selectNormalizedLandscape`
     * do not start landscape loads.
     */
    private var selectLocationTask: SelectLocationTask? = null
    /**
     * Last location id received from a widget moment change; null means "#home" in
     * `scheduleLandscapeLoad` and `onStart`.
     */
    private var requestedLocationId: String? = null

    init {
        if (debugEnabled) {
            Log2.debug("WallpaperController()")
        }
    }

    /**
     * Tilt is enabled when tilt strength is above 0, and active only while resumed and animated.
     */
    private val sceneState = TiltController()

    /**
     * The success flag is ignored, so setup proceeds even if the wait screen reports failure.
     */
    private val waitScreenFinishCallback = object : WaitScreen.FinishCallback {
        override fun onFinish(success: Boolean) {
            onWaitScreenFinished()
        }
    }

    /**
     * Any location manager change triggers an ordinary (non-miss) landscape reload.
     */
    private val locationManagerListener = EventListener<Event> {
        scheduleLandscapeLoad(false)
    }

    /**
     * When the bound location's info changes, picks the landscape from options or falls back to
     * the "#home" landscape. `checkNotNull` throws if neither resolves. Selection is posted to the
     * GL thread because `selectLandscape` reads the view's landscape.
     */
    private val locationInfoListener = EventListener<Event> {
        val selectedLandscapeId = WallpaperOptions.getLandscapeId()
        val landscapeManager = HostController.geti().landscapeManager
        val resolvedId = if (selectedLandscapeId != null) {
            landscapeManager.resolveAbstractId(selectedLandscapeId)
        } else {
            landscapeManager.findLandscapeId("#home")
        }
        val x = checkNotNull(resolvedId)
        engine.glThreadController.postRunnable(object : Job {
            override fun run() {
                selectLandscape(x)
            }
        })
    }

    /**
     * Added to the screen controller's `onChange` in `setupWallpaper` and removed in `dispose`.
     */
    private val noopListener = NoopEventListener()

    /**
     * Forwards scene render requests to the surface; in `RENDERMODE_WHEN_DIRTY` a frame is drawn
     * only on such a request.
     */
    private val renderRequestListener = EventListener<Any> {
        engine.glSurfaceView.requestRender()
    }

    /**
     * The cast assumes the location change event is a `ValueEvent` carrying `PendingUpdates`. Only
     * an all-changed or info-changed update hops to the main thread to reschedule a load.
     */
    private val tickListener = EventListener<Event> { e ->
        if (disposed) return@EventListener
        val pendingUpdates = (e as ValueEvent).value as PendingUpdates
        if (pendingUpdates.allChanged || pendingUpdates.infoChanged) {
            Platform.getMainThreadController().postRunnable(object : Job {
                override fun run() {
                    onTaskFinished()
                }
            })
        }
    }

    /**
     * Registered only while the abstract landscape is "#random" and the engine is not paused; each
     * rotation reloads.
     */
    private val randomLandscapeListener = EventListener<Event> {
        Log2.debug("onRandomLandscapeChange(), currentId=" + HostController.geti().landscapeManager.randomController.title)
        scheduleLandscapeLoad(false)
    }

    /**
     * Registered in `onStart`'s main-thread job and removed in `dispose`; an event arriving after
     * disposal is treated as an error and throws.
     */
    private val optionsChangeListener = EventListener<Event> {
        if (disposed) {
            Log2.error("WallpaperController is disposed, skipped")
            throw RuntimeException("WallpaperController is disposed, skipped")
        }
        applyDisplaySettings()
    }

    /**
     * Copies the widget's moment into the engine's moment model and marks it all changed. A
     * location switch starts only if the widget's id matches neither the current id nor the
     * resolved id. For example, current "#home" resolving to "123" and a widget id of "123" cause
     * no switch.
     */
    private val widgetMomentListener = EventListener<Event> {
        val e = it as WidgetMomentChangeEvent
        engine.glThreadController.runOrPost {
            val hostMomentModel = engine.model.momentModel
            hostMomentModel.moment.assign(e.moment)
            hostMomentModel.markAllChanged()

            val location = engine.model.location
            if (!StringUtil.isEqual(location.getCurrentLocationId(), e.locationId) && !StringUtil.isEqual(
                    location.getResolvedId(),
                    e.locationId
                )
            ) {
                // Cancels any switch already running so only the widget's requested location
                // proceeds.
                selectLocationTask?.cancel()
                requestedLocationId = e.locationId
                selectLocation(e.locationId, false)
            }
        }
    }

    /**
     * Accepts only concrete ids; an abstract id starting with "#" is recorded for error reports
     * and rejected.
     */
    private fun selectLandscape(landscapeId: String) {
        val landscape = engine.view.landscapeController.host.landscape

        if (landscapeId.startsWith("#")) {
            ErrorReporter.setValue("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }

        val id = checkNotNull(landscape.info).id
        // The landscape being loaded takes precedence over the one displayed, so a request
        // matching a pending load is dropped.
        val currentLandscapeId = if (this.landscapeTask != null) this.landscapeTask!!.landscapeId else id
        if (currentLandscapeId == landscapeId) return

        if (selectLocationTask != null) {
            // Location should be selected first
            return
        }

        loadLandscape(landscapeId, false)
    }

    /**
     * If the target location differs from the pending switch's `abstractId` (or from the current
     * location when no switch is pending), this switches location and returns. The landscape is
     * then chosen again once that task finishes successfully.
     */
    private fun selectNormalizedLandscape(locationId: String, normalLandscapeId: String, miss: Boolean) {
        val currentLocationId = engine.model.location.getCurrentLocationId()
        if ((if (this.selectLocationTask != null) this.selectLocationTask!!.abstractId else currentLocationId) != locationId) {
            this.selectLocation(locationId, miss)
            return
        }
        val landscapeId = checkNotNull(engine.view.landscapeController.host.landscape.info).id
        val currentLandscapeId =
            if (this.landscapeTask != null) this.landscapeTask!!.landscapeId else landscapeId
        // Ids that normalize to the same value count as the same landscape, so no reload happens.
        if (StringUtil.isEqual(LandscapeInfo.normalizeId(currentLandscapeId), LandscapeInfo.normalizeId(normalLandscapeId))) {
            // nothing to do
            return
        }
        // Reached only when the pending switch already targets `locationId`; the load waits for
        // its finish listener.
        if (selectLocationTask != null) {
            // Location switching process has not finished yet
            return
        }

        loadLandscape(normalLandscapeId, false)
    }

    /**
     * Wires the screen controller on the calling thread, then registers location and moment hooks
     * on the main thread, then sets the render mode on the GL thread.
     */
    private fun setupWallpaper() {
        if (disposed) return
        val screenController = engine.view.screenController
        screenController.onChange.add(this.noopListener)
        screenController.onRenderRequest.add(this.renderRequestListener)
        screenController.start()
        val model2 = HostController.geti().model
        val locationManager = model2.locationManager

        AppContext.get().mainThreadController.runOrPost {
            if (disposed) return@runOrPost
            // Binds `locationInfoListener` to the home location's info; `checkNotNull` throws if
            // "#home" does not resolve.
            val homeId = checkNotNull(locationManager.resolveId("#home"))
            val t = LocationInfoCollection.getByIdOrThrow(homeId)
            t.onChange.add(locationInfoListener)
            locationInfo = t
            locationManager.onChange.add(locationManagerListener)

            engine.model.location.changeEvent.add(tickListener)

            val moment = engine.model.momentModel.moment
            HostController.geti().sceneManager.setMoment("#home", moment)

            started = true
            // Captured on the main thread before hopping. A pause before `started` became true was
            // ignored by `onPause2`, so the landscape is put to sleep here instead.
            val z = engine.isPaused
            engine.glThreadController.runOrPost {
                if (disposed) return@runOrPost
                updateRenderMode()
                val sleepController = engine.view.landscapeController
                if (z) {
                    Log2.debug("onStart(), before requestSleep() because mainPaused")
                    sleepController.pause()
                }
            }
        }
    }

    /**
     * Applies tilt, scale and a landscape reload from the calling thread, then invalidates the
     * stage and updates animation on the GL thread, which `updateRenderMode` requires.
     */
    private fun applyDisplaySettings() {
        sceneState.setTiltEnabled(WallpaperOptions.getTiltStrength() > 0f)
        applyVisualScale()
        scheduleLandscapeLoad(false)
        engine.glThreadController.post {
            if (disposed) return@post
            val stage = engine.view.screen
            stage.invalidate()
            updateAnimationMode()
        }
    }

    /**
     * Acts only when the option changed. It resumes or pauses the landscape, enables the render
     * controller only when animation is off, and reapplies the render mode.
     */
    private fun updateAnimationMode() {
        val enabled = WallpaperOptions.isAnimated()
        if (animationEnabled == enabled) return

        animationEnabled = enabled
        val sleepController = engine.view.landscapeController
        if (enabled) {
            Log2.debug("updateAnimationMode() before releaseSleep()")
            sleepController.resume()
        } else {
            Log2.debug("updateAnimationMode() before requestSleep()")
            sleepController.pause()
        }

        val renderController = renderController
        if (renderController != null) {
            renderController.setEnabled(!enabled)
        }

        updateRenderMode()
    }

    /**
     * `checkNotNull` throws if the calling thread has no controller, and `assertThread` enforces
     * the GL thread. Animation selects continuous rendering; otherwise frames draw only when
     * dirty. `requestRender` ensures at least one frame in the new mode.
     */
    private fun updateRenderMode() {
        val gl = checkNotNull(ThreadUtil.getCurrentThreadController())
        gl.assertThread()
        val view = engine.glSurfaceView
        view.setRenderMode(if (animationEnabled) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        view.requestRender()
    }

    /**
     * While paused the scale is 0; for example, an option of 1.2 gives 0 when paused and 1.2 once
     * resumed.
     */
    fun applyVisualScale() {
        val f = WallpaperOptions.getScale()
        val scale = if (engine.isPaused) 0f else f
        engine.scaleController.setScale(scale)
    }

    /**
     * An options landscape id wins; otherwise the location's landscape is used. With "#random"
     * while running, the listener is kept registered and the next landscape is prepared; any other
     * case removes it. `miss` is passed through to `startTask`.
     */
    private fun scheduleLandscapeLoad(miss: Boolean) {
        val locationId = this.requestedLocationId ?: "#home"
        val landscapeManager = HostController.geti().landscapeManager
        val abstractLandscapeId: String = WallpaperOptions.getLandscapeId() ?: landscapeManager.resolveLocation(locationId)
        val randomController = landscapeManager.randomController
        val listenerAdded = randomController.changeEvent.contains(randomLandscapeListener)
        if ("#random" == abstractLandscapeId && !engine.isPaused) {
            if (!listenerAdded) {
                randomController.changeEvent.add(randomLandscapeListener)
            }
            randomController.prepareNextLandscape()
        } else {
            if (listenerAdded) {
                randomController.changeEvent.remove(randomLandscapeListener)
            }
        }

        // resolve the concrete landscape id and select it on the GL thread
        val normalLandscapeId = landscapeManager.resolveAbstractId(abstractLandscapeId)
        engine.glThreadController.postRunnable(object : Job {
            override fun run() {
                if (disposed) return
                selectNormalizedLandscape(locationId, normalLandscapeId, miss)
            }
        })
    }

    /**
     * A null id is logged and ignored. On the main thread the `locationInfoListener` is moved to
     * the new location's info; on the GL thread a `SelectLocationTask` starts and any previous one
     * is cancelled.
     */
    fun selectLocation(locationId: String?, miss: Boolean) {
        if (locationId == null) {
            Log2.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = engine.view
        AppContext.get().mainThreadController.post {
            if (disposed) return@post

            if (this@WallpaperController::locationInfo.isInitialized) {
                locationInfo.onChange.remove(locationInfoListener)
            }
            val resolvedId = checkNotNull(HostController.geti().model.locationManager.resolveId(locationId))
            locationInfo = LocationInfoCollection.getByIdOrThrow(resolvedId)
            locationInfo.onChange.add(locationInfoListener)
            // A preferred landscape is set only for "#home"; other locations pass null.
            val landscapeId = if ("#home" == locationId) HostController.geti().landscapeManager.findLandscapeId("#home") else null
            engine.glThreadController.post {
                if (disposed) return@post

                val task = SelectLocationTask(view.landscapeController.host, locationId)
                task.setPreferredLandscapeId(landscapeId)
                // The finish callback is attached after `startTask`, and the previous task is
                // cancelled only after the new one has started.
                engine.view.screenController.startTask(task, miss)
                val runningTask = selectLocationTask
                if (runningTask != null) {
                    Log2.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId)
                    runningTask.cancel()
                }
                selectLocationTask = task
                task.onFinishCallback = LocationTaskFinishListener()
            }
        }
    }

    /**
     * Sets `disposed` before anything else so queued jobs bail out, then cancels both tasks and
     * removes every listener this controller registered.
     */
    fun dispose() {
        if (debugEnabled) {
            Log2.debug("WallpaperController.dispose()")
        }
        disposed = true
        val widgetController = HostController.geti().sceneManager
        if (widgetController != null) {
            widgetController.onMomentChange?.removeListener(widgetMomentListener)
        }
        Options.read.onChange.removeListener(optionsChangeListener)
        renderController?.disable()
        sceneState.setActive(false)
        landscapeTask?.cancel()
        landscapeTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        val screenController = engine.view.screenController
        screenController.onChange.remove(this.noopListener)
        screenController.onRenderRequest.remove(this.renderRequestListener)
        HostController.geti().model.locationManager.onChange.remove(locationManagerListener)
        // `setupWallpaper` may never have run, so the location info may be unset.
        if (this::locationInfo.isInitialized) {
            locationInfo.onChange.remove(locationInfoListener)
        }
        val model = engine.model
        if (model != null) {
            model.location.changeEvent.remove(tickListener)
        }
        val randomController = HostController.geti().landscapeManager.randomController
        if (randomController.changeEvent.contains(randomLandscapeListener)) {
            randomController.changeEvent.remove(randomLandscapeListener)
        }
    }

    fun getTiltController(): TiltController = sceneState

    fun getEngine(): Wallpaper.WallpaperEngine = engine

    /**
     * Does nothing before setup. It deactivates tilt, sets the scale to 0, pauses the landscape on
     * the GL thread, and stops listening for random rotation so no loads start while paused.
     */
    fun onPause2() {
        if (!started) return

        sceneState.setActive(false)
        applyVisualScale()
        engine.glThreadController.runOrPost {
            updateRenderMode()

            val sleepController = engine.view.landscapeController
            if (debugEnabled) {
                Log2.debug("onPause() before requestSleep()")
            }
            sleepController.pause()
        }
        val randomController = HostController.geti().landscapeManager.randomController
        if (randomController.changeEvent.contains(randomLandscapeListener)) {
            randomController.changeEvent.remove(randomLandscapeListener)
        }
    }

    /**
     * Tilt becomes active only if animation is on. Rescheduling the load re-registers the random
     * listener when needed, and the landscape resumes on the GL thread.
     */
    fun onResume2() {
        if (!started) return
        sceneState.setActive(WallpaperOptions.isAnimated())
        applyVisualScale()
        scheduleLandscapeLoad(false)
        engine.glThreadController.post {
            updateRenderMode()

            val sleepController = engine.view.landscapeController
            if (debugEnabled) {
                Log2.debug("onResume() before releaseSleep()")
            }
            sleepController.resume()
        }
    }

    /**
     * Gives `BackgroundUpdater` this controller; until this is called, animation changes toggle
     * nothing there.
     */
    fun createRenderController() {
        renderController = BackgroundUpdater(this)
    }

    /**
     * Must be called on the GL thread (asserted). It subscribes to widget moments, and the
     * wait-screen fade leads to `setupWallpaper`. The main-thread job applies settings, subscribes
     * to options, and primes the random controller when the location's landscape is "#random".
     */
    fun onStart() {
        ready = true
        HostController.geti().sceneManager.onMomentChange.add(widgetMomentListener)
        val glThreadController = engine.glThreadController
        glThreadController.assertThread()

        glThreadController.postRunnable(object : Job {
            override fun run() {
                val screenController = engine.view.screenController
                val waitScreen = screenController.waitScreen
                waitScreen.fadeOut(waitScreenFinishCallback)
            }
        })

        val locationId = this.requestedLocationId ?: "#home"
        AppContext.get().mainThreadController.postRunnable(object : Job {
            override fun run() {
                if (disposed) return
                applyDisplaySettings()
                Options.read.onChange.add(optionsChangeListener)
                val landscapeManager = HostController.geti().landscapeManager
                val abstractLandscapeId = landscapeManager.resolveLocation(locationId)
                val randomController = landscapeManager.randomController
                if (abstractLandscapeId == "#random" && !engine.isPaused) {
                    randomController.prepareNextLandscape()
                    if (!randomController.changeEvent.contains(randomLandscapeListener)) {
                        randomController.changeEvent.add(randomLandscapeListener)
                    }
                }
            }
        })
    }

    /**
     * Cancels the previous load so only one landscape task is tracked; `miss` is forwarded to
     * `startTask`.
     */
    fun loadLandscape(landscapeId: String, miss: Boolean) {
        this.landscapeTask?.cancel()
        val host = engine.view.landscapeController.host
        val task = OpenLandscapeTask(host, landscapeId)
        task.onFinishCallback = LandscapeTaskFinishListener(task)
        getEngine().view.screenController.startTask(task, miss)
        this.landscapeTask = task
    }

    /**
     * Disposes its task when finished. The identity check stops a superseded task that finishes
     * late from clearing the newer task's slot.
     */
    private inner class LandscapeTaskFinishListener(
        private val openLandscapeTask: OpenLandscapeTask
    ) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // The finished task is disposed, and the slot is cleared only if it still holds this
            // task.
            openLandscapeTask.dispose()
            if (this@WallpaperController.landscapeTask === openLandscapeTask) {
                this@WallpaperController.landscapeTask = null
            }
        }
    }

    /**
     * Clears the slot only if it still holds this task. Only a successful, uncancelled switch
     * posts `scheduleLandscapeLoad(true)` to the main thread, which performs the landscape load
     * deferred during the switch.
     */
    inner class LocationTaskFinishListener : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val k = event.task as SelectLocationTask

            if (k === this@WallpaperController.selectLocationTask) {
                this@WallpaperController.selectLocationTask = null
            }

            if (!k.isCancelled && k.error == null) {
                // Finish callbacks for location tasks are expected on the GL thread.
                engine.glThreadController.assertThread()
                AppContext.get().mainThreadController.postRunnable(object : Job {
                    override fun run() {
                        if (disposed) return
                        scheduleLandscapeLoad(true)
                    }
                })
            }
        }
    }

    private class NoopEventListener : EventListener<Any> {
        override fun onEvent(o: Any?) {}
    }

    /**
     * Setup is skipped if the controller was disposed while the wait screen faded.
     */
    private fun onWaitScreenFinished() {
        if (disposed) return
        setupWallpaper()
    }

    /**
     * Runs on the main thread, posted from `tickListener`.
     */
    private fun onTaskFinished() {
        if (disposed) return
        scheduleLandscapeLoad(false)
    }

    companion object {
        /**
         * Shared by all instances; gates the constructor, dispose, pause and resume debug logs.
         */
        @JvmField
        var debugEnabled: Boolean = false
    }
}
