/*
 * Shows a landscape part's season content as a SpriteTree, loaded from packaged assets or
 * downloaded from the appdata server depending on fileResidence. Loads are built by
 * createSeasonLoadTask and started either as the preload task or directly by updateSeasonLoading
 * and reloadSeason. They all share one finish callback, which swaps the new tree in, disposes the
 * old one and reattaches the tree if the book is attached. While no tree is shown and the part has
 * the land role, a sky stub covers the area below the horizon; an attached season fades in over it
 * and then removes it. Recreating the GL surface forces a full reload, deferred to the next attach
 * when detached.
 */
package yo.lib.gl.stage.landscape.parts

import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.sprite.SpriteTreeDownloadTask2
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.TimeoutTask
import app.season.SeasonSequence
import app.datetime.PeriodicTimer
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.AppdataServer
import yo.lib.mp.gl.landscape.core.Landscape

open class SpriteTreeSeasonBook : SeasonBook {
    /**
     * Placeholder below the horizon; set by attachLandscapeStub, cleared by detachLandscapeStub.
     */
    private var landscapeStub: LandscapeStubOfSky? = null
    protected var seasonSpriteTree: SpriteTree? = null
    /**
     * Load in flight, paired with loadingSeasonId; onFinish2 clears both together.
     */
    private var seasonLoadTask: SpriteTreeLoadTask? = null

    @JvmField
    protected var seasonAttached: Boolean = false
    /**
     * Set when the GL surface is recreated while detached, so the next doAttach reloads instead of
     * attaching the tree loaded before the recreation.
     */
    private var isGlContextRestorePending = false
    private var seasonFadeInTimer: PeriodicTimer? = null
    /**
     * Opacity pushed to customContainer by reflectSeasonAlpha, kept between 0 and 1.
     */
    private var seasonAlpha = 0f
    var fileResidence = RESIDENCE_ASSETS
    private var loadingSeasonId: String? = null
    /**
     * Set by the start signal and reset on finish; only used to log a finish that had no recorded
     * start.
     */
    private var isSeasonLoadStarted = false
    var serverPath: String? = null
    var fileVersionIndex = 0

    @JvmField
    protected var isLandRole = true

    constructor(path: String) : super(path)

    constructor(path: String, seasonId: String?) : super(path, seasonId)

    override val hasCustomContainer: Boolean
        get() = customContainer != null

    /**
     * Adds the tree's root to this part's container and makes it customContainer, so
     * reflectSeasonAlpha and detachSeason act on it. The fade runs only when a stub is showing;
     * otherwise the root keeps its current alpha.
     */
    private fun attachSeason() {
            this.seasonAttached = true
            val root: DisplayObjectContainer
            root = checkNotNull(checkNotNull(this.seasonSpriteTree).root)
            (this.dob as DisplayObjectContainer).addChild(root)
            this.customContainer = root
            if (this.landscapeStub != null) {
                fadeInSeason()
            }
            this.doAfterAttachSeason()
        }

    protected fun doAfterAttachSeason() {}

    /**
     * A pending GL restore wins, because the existing tree predates the recreated surface; with no
     * tree only the stub is shown; otherwise the tree is attached and then checked against the
     * season wanted now, which may have changed while detached.
     */
    override fun doAttach() {
            if (this.isGlContextRestorePending) {
                this.isGlContextRestorePending = false
                this.reloadSeason()
                return
            }
            if (this.seasonSpriteTree == null) {
                if (isLandRole) {
                    attachLandscapeStub()
                }
                return
            }
            if (this.seasonSpriteTree!!.root == null) {
                throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + this.seasonId + ", path=" + this.path)
            }
            attachSeason()
            this.updateSeasonLoading()
        }

    /**
     * detachSeason also stops any fade and leaves an empty customContainer behind.
     */
    override fun doDetach() {
        if (this.landscapeStub != null) {
                detachLandscapeStub()
            }
        detachSeason()
    }

    protected fun doBeforeDetachSeason() {
    }

    /**
     * A running load is cancelled, while an idle one only has this book's listeners removed; the
     * tree and fade timer are then released before the base dispose.
     */
    override fun doDispose() {
            this.renderer.surfaceCreatedEvent.remove(this.onGlContextRestored)
            if (this.seasonLoadTask != null) {
                Log2.debug("seasonLoadTask.isRunning()=" + this.seasonLoadTask!!.isRunning)
                if (this.seasonLoadTask!!.isRunning) {
                    this.seasonLoadTask!!.cancel()
                } else {
                    this.seasonLoadTask!!.onStartSignal.remove(this.onSeasonLoadStart)
                    this.seasonLoadTask!!.onFinishCallback = null
                }
                this.seasonLoadTask = null
            }
            seasonSpriteTree?.dispose()
            this.seasonSpriteTree = null
            if (this.seasonFadeInTimer != null) {
                seasonFadeInTimer!!.stop()
                seasonFadeInTimer!!.onTick.remove(onFadeTick)
            }
            this.seasonFadeInTimer = null
            super.doDispose()
        }

    /**
     * Refreshes the usage mark of the current season file.
     */
    override fun doHalfDayTick() {
            markUsedFiles()
        }

    override fun doInit() {
            // Kept for the book's whole life; doDispose removes it.
            this.renderer.surfaceCreatedEvent.add(this.onGlContextRestored)
        }

    override fun doPossibleSeasonChange() {
            updateSeasonLoading()
        }

    /**
     * Throws if a load is already pending, since the finish callback expects a single task. Unlike
     * updateSeasonLoading this does not start the load itself; the task is returned inside a 2000
     * ms TimeoutTask.
     */
    override fun doCreatePreloadTask(): Task2 {
            val renderer = renderer
            val seasonId = resolveSeasonId()
            if (this.seasonLoadTask != null) {
                throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
            }
            this.loadingSeasonId = seasonId
            this.seasonLoadTask = createSeasonLoadTask(renderer, seasonId)
            val timeoutTask = TimeoutTask(2000L, this.seasonLoadTask!!)
            timeoutTask.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
            return timeoutTask
        }

    /**
     * Starts at alpha 0 and drives onFadeTick from a 16 ms periodic timer until the season is
     * fully opaque.
     */
    fun fadeInSeason() {
            val landscape = landscape
            val stage = checkNotNull(landscape.stage)
            // When the renderer draws on demand the season is shown at once at full alpha and no
            // fade timer is created.
            if (stage.renderer.isOnDemand) {
                if (this.landscapeStub != null) {
                    detachLandscapeStub()
                }
                this.seasonAlpha = 1f
                reflectSeasonAlpha()
                return
            }
            this.seasonAlpha = 0f
            reflectSeasonAlpha()
            if (this.seasonFadeInTimer != null) {
                ErrorReporter.reportError(IllegalStateException("seasonFadeInTimer != null"))
            }
            val timer = PeriodicTimer(16L)
            timer.onTick.add(this.onFadeTick)
            timer.start()
            this.seasonFadeInTimer = timer
        }

    private val onFadeTick: EventListener<Event> = object : EventListener<Event> {
        /**
         * Advances the season fade-in on each timer tick.
         */
        override fun onEvent(e: Event) {
            val timer = checkNotNull(this@SpriteTreeSeasonBook.seasonFadeInTimer)
            // A tickDelta of 16 adds about 0.027, so roughly 38 such ticks reach full opacity.
            this@SpriteTreeSeasonBook.seasonAlpha += timer.tickDelta().toFloat() / 600f
            // Past 1 the alpha is clamped and the timer dropped, and the stub is removed because
            // the season now covers it.
            if (this@SpriteTreeSeasonBook.seasonAlpha > 1f) {
                this@SpriteTreeSeasonBook.seasonAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                this@SpriteTreeSeasonBook.seasonFadeInTimer = null
                if (this@SpriteTreeSeasonBook.landscapeStub != null) {
                    this@SpriteTreeSeasonBook.detachLandscapeStub()
                }
            }
            this@SpriteTreeSeasonBook.reflectSeasonAlpha()
        }
    }

    /**
     * Reads the tree from the assets URL built by resolveAssetsUrlForSeasonId.
     */
    private fun createAssetsLoadTask(renderer: Renderer, seasonId: String): SpriteTreeLoadTask {
            val assetsUrl = resolveAssetsUrlForSeasonId(seasonId)
            return SpriteTreeDiskLoadTask(renderer as GlRenderer, assetsUrl, 4)
        }

    /**
     * Both the remote base URL and the local directory derive from serverPath. One-shot listeners
     * mark the file as used once the download ends and tell the landscape when this task starts,
     * so it can track content loading.
     */
    private fun createDownloadTask(renderer: Renderer, seasonId: String): SpriteTreeLoadTask {
            AppContextHolder.get()
            val baseUrl = "http://appdata.example/landscape/$serverPath"
            // Built the same way as in markUsedFiles, so mainMarkUsedFiles sees the same path
            // form.
            val filePath = AppdataServer.buildRelativePathForLandscapeResource("$serverPath/$seasonId")
            val localPath = "appdata/landscape/$serverPath"
            val task: SpriteTreeDownloadTask2 = SpriteTreeDownloadTask2(renderer as GlRenderer, seasonId, fileVersionIndex, baseUrl, localPath)
            task.filter = 12
            task.onDownloadFinish.addOnce(object : EventListener<Any?> {
                override fun onEvent(e: Any?) {
                    this@SpriteTreeSeasonBook.mainMarkUsedFiles(filePath)
                }
            })
            task.onStartSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(e: Event?) {
                    landscape.contentLoadTaskStart(task)
                }
            })
            return task
        }

    /**
     * Throws if a stub already exists, so callers check first. The stub spans from the horizon to
     * the view bottom and is raised by one vectorScale; e.g. height 1000, horizon 600, vectorScale
     * 2 gives y 598 and height 400.
     */
    private fun attachLandscapeStub() {
        if (this.landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        val view = view
        val stub = LandscapeStubOfSky(view)
        val top = view.skyHorizonLevel.toInt()
        (this.dob as DisplayObjectContainer).addChild(stub)
        stub.y = (top - 1 * vectorScale).toFloat()
        stub.width = view.width.toFloat()
        stub.height = (view.height - top).toFloat()
        this.landscapeStub = stub
    }

    /**
     * Requires a stub to be present; callers check first.
     */
    private fun detachLandscapeStub() {
            (this.dob as DisplayObjectContainer).removeChild(checkNotNull(this.landscapeStub))
            landscapeStub!!.dispose()
            this.landscapeStub = null
        }

    /**
     * Stops any fade and removes the current customContainer only if it is still parented here. A
     * fresh empty container then replaces it, so code reading customContainer later still finds an
     * object and hasCustomContainer stays true.
     */
    private fun detachSeason() {
        this.seasonAttached = false
        this.doBeforeDetachSeason()
        if (seasonFadeInTimer != null) {
                seasonFadeInTimer!!.stop()
                seasonFadeInTimer!!.onTick.remove(onFadeTick)
            }
        this.seasonFadeInTimer = null
        if (customContainer != null) {
            val dob = customContainer
            val parentContainer = this.dob as DisplayObjectContainer
            if (dob!!.parent === parentContainer) {
                parentContainer.removeChild(dob)
            }
        }
        this.customContainer = DisplayObjectContainer()
    }

    /**
     * Throws if customContainer is null.
     */
    private fun reflectSeasonAlpha() {
            checkNotNull(customContainer).alpha = seasonAlpha
        }

    /**
     * Returns early when no season is loaded yet; the marking itself is posted to the main
     * controller and skipped if the book was disposed in the meantime.
     */
    private fun markUsedFiles() {
            var seasonId = this.seasonId
            if (seasonId == null) return
            seasonId = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + seasonId)
            val filePath = seasonId
            Dispatcher.mainController().post {
                if (this@SpriteTreeSeasonBook.isDisposed) {
                    return@post
                }
                this@SpriteTreeSeasonBook.mainMarkUsedFiles(filePath)
            }
        }

    /**
     * The text after the first slash must be a season id known to SeasonSequence; e.g. "dir/S"
     * yields "S". Otherwise params are reported and an exception thrown. Debug builds record a 12
     * hour usage age, others the repository's landscape expiration age.
     */
    private fun mainMarkUsedFiles(path: String) {
            var slashIndex = path.indexOf("/")
            if (slashIndex == -1) {
                throw IllegalStateException("slash missing in path")
            }
            slashIndex += 1
            val fileName = path.substring(slashIndex)
            if (!SeasonSequence.seasonIds.contains(fileName)) {
                ErrorReporter.setParam("season", fileName)
                ErrorReporter.setParam("filePath", path)
                throw IllegalStateException("File name is not a season")
            }
            val age = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS
            // 12 hours
            val usedMs = if (DebugFlags.isDebug) 12 * 60 * 60 * 1000L else age
            YoRepository.appDataRepository.markFileUsage(path, usedMs)
        }

    private val onGlContextRestored: EventListener<Any> = object : EventListener<Any> {
        /**
         * Reloads the season after the GL context is restored, or defers it until the book is attached.
         */
        override fun onEvent(e: Any) {
            if (this@SpriteTreeSeasonBook.isAttached) {
                this@SpriteTreeSeasonBook.reloadSeason()
            } else {
                // doAttach picks this up and reloads.
                this@SpriteTreeSeasonBook.isGlContextRestorePending = true
            }
        }
    }

    private val onSeasonLoadStart: EventListener<Event> = object : EventListener<Event> {
        /**
         * Records that the season load task has started.
         */
        override fun onEvent(e: Event) {
            // Set before the disposed check, so onFinish never logs a missing start for a disposed
            // book.
            this@SpriteTreeSeasonBook.isSeasonLoadStarted = true
            if (this@SpriteTreeSeasonBook.isDisposed) {
                ErrorReporter.reportError(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
                return
            }
            this@SpriteTreeSeasonBook.landscape.notifyOnSeasonLoadStart()
        }
    }

    private val onSeasonLoadFinish: Task2.FinishCallback = object : Task2.FinishCallback {
        // Always clears the start flag and notifies the landscape, whether onFinish2 swapped in a
        // tree or returned early.
        override fun onFinish(e: TaskEvent) {
            if (!this@SpriteTreeSeasonBook.isSeasonLoadStarted) {
                Log2.info("Season load start is not recorded, path=" + this@SpriteTreeSeasonBook.path)
            }
            this@SpriteTreeSeasonBook.isSeasonLoadStarted = false
            this.onFinish2()
            this@SpriteTreeSeasonBook.landscape.notifyOnSeasonLoadFinish()
        }

        /**
         * Expect load task finished.
         * On success: bind newly loaded content to landscape.
         */
        private fun onFinish2() {
            val task = checkNotNull(this@SpriteTreeSeasonBook.seasonLoadTask)
            if (task.isRunning) {
                throw IllegalStateException("seasonLoadTask is running")
            }
            if (!task.isStarted) {
                throw IllegalStateException("seasonLoadTask was not started")
            }
            val seasonId = this@SpriteTreeSeasonBook.loadingSeasonId
                ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + this)
            // The task is unhooked and both fields cleared before success is checked, so a failed
            // load leaves the old tree in place and a new load can start.
            task.onStartSignal.remove(this@SpriteTreeSeasonBook.onSeasonLoadStart)
            task.onFinishCallback = null
            this@SpriteTreeSeasonBook.seasonLoadTask = null
            this@SpriteTreeSeasonBook.loadingSeasonId = null
            if (!task.isSuccess) {
                return
            }
            // A tree loaded after dispose is released at once and never shown.
            if (this@SpriteTreeSeasonBook.isDisposed) {
                val loadedSpriteTree = checkNotNull(task.spriteTree)
                loadedSpriteTree.dispose()
                return
            }
            this@SpriteTreeSeasonBook.seasonId = seasonId
            // The old root is detached before its tree is disposed, so the display list never
            // holds a disposed root; when not attached, doAttach attaches the new tree later.
            if (this@SpriteTreeSeasonBook.isAttached) {
                this@SpriteTreeSeasonBook.detachSeason()
            }
            val previousTree = this@SpriteTreeSeasonBook.seasonSpriteTree
            previousTree?.dispose()
            this@SpriteTreeSeasonBook.seasonSpriteTree = task.spriteTree
            val info = this@SpriteTreeSeasonBook.landscape.requestInfo()
            if (this@SpriteTreeSeasonBook.seasonSpriteTree == null) {
                throw IllegalStateException(
                        "spriteTree is null" + ", loadedSeasonId=" + seasonId +
                                ", landscape=" + info.id +
                                ", task.error=" + task.error +
                                ", task.isSuccess=" + task.isSuccess +
                                ", task.isCancelled=" + task.isCancelled)
            }
            if (this@SpriteTreeSeasonBook.isAttached) {
                this@SpriteTreeSeasonBook.attachSeason()
            }
        }
    }

    /**
     * Picks the source from fileResidence and throws on any other value. It hooks the shared start
     * listener and finish callback, which onFinish2 and doDispose remove.
     */
    private fun createSeasonLoadTask(renderer: Renderer, seasonId: String): SpriteTreeLoadTask {
        val result: SpriteTreeLoadTask
        when (fileResidence) {
            SpriteTreeSeasonBook.Companion.RESIDENCE_ASSETS -> {
                result = createAssetsLoadTask(renderer, seasonId)
            }
            SpriteTreeSeasonBook.Companion.RESIDENCE_SERVER -> {
                result = createDownloadTask(renderer, seasonId)
            }
            else -> throw IllegalStateException("Unexpected fileResidence=" + fileResidence)
        }
        result.onStartSignal.add(this.onSeasonLoadStart)
        result.onFinishCallback = this.onSeasonLoadFinish
        return result
    }

    /**
     * Used after a GL surface recreation: it drops the shown season, restores the stub for the
     * land role, cancels any load in flight and starts a fresh load even if the season id is
     * unchanged.
     */
    private fun reloadSeason() {
            val renderer = renderer
            if (customContainer != null) {
                detachSeason()
            }
            if (this.landscapeStub == null && this.isLandRole) {
                attachLandscapeStub()
            }
            if (this.seasonLoadTask != null) {
                this.seasonLoadTask!!.cancel()
            }
            val seasonId = resolveSeasonId()
            this.loadingSeasonId = seasonId
            val task = createSeasonLoadTask(renderer, seasonId)
            task.start()
            this.seasonLoadTask = task
        }

    private fun resolveAssetsUrlForSeasonId(seasonId: String): String {
            val landscape = landscape
            var dirPath = landscape.assetsDir

            // the part's own dir takes priority over the landscape's
            if (this.assetsDir != null) {
                dirPath = this.assetsDir
            }
            return "assets://$dirPath/$seasonId"
        }

    /**
     * Does nothing while the wanted season is already loading or already loaded. A load for a
     * different season is cancelled first, then a new load is started.
     */
    private fun updateSeasonLoading() {
            var seasonId = resolveSeasonId()
            if (this.loadingSeasonId != null) {
                if (this.loadingSeasonId == seasonId) {
                    return  // already loading
                }

                checkNotNull(this.seasonLoadTask).cancel()
                this.seasonLoadTask = null
            }
            if (this.seasonId == seasonId) {
                return
            }
            val renderer = renderer
            if (this.seasonLoadTask != null) {
                throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
            }
            this.loadingSeasonId = seasonId
            val task = createSeasonLoadTask(renderer, seasonId)
            task.start()
            this.seasonLoadTask = task
        }

    /**
     * Switches loading to the server and derives serverPath from the landscape id.
     */
    fun setServerResidenceForNativeLandscape(landscape: Landscape, fileVersionIndex: Int) {
            fileResidence = RESIDENCE_SERVER
            val landscapeId = landscape.requestInfo().id
            serverPath = AppdataServer.resolveNativeLandscapePath(landscapeId)
            this.fileVersionIndex = fileVersionIndex
        }

    /**
     * Needs an attached book and a loaded tree; a null key yields null without touching the tree.
     */
    override fun buildDobForKey(key: String?): DisplayObject? {
            if (!this.isAttached) {
                throw IllegalStateException("SeasonBook is not attached")
            }
            if (key == null) {
                return null
            }
            return checkNotNull(seasonSpriteTree).buildByKey(key)
        }

    companion object {
        // load from the appdata server
        const val RESIDENCE_SERVER = 2

        // load from native assets
        const val RESIDENCE_ASSETS = 1
    }
}
