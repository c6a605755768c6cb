/*
 * Represents a landscape built from a photo URI whose content loads through a chain of tasks it
 * adds to a parent preload task. After a two-second delay, a lazily built main-thread group finds
 * or creates the stored LandscapeInfo, removes local files pending redownload and loads the
 * manifest. On success a separate glInfo is synced from the main info and then becomes this
 * landscape's info and assets dir, before the views controller continues preloading in the same
 * group. Disposal cancels an unfinished preload group.
 */
package yo.lib.gl.stage.landscape.photo

import android.net.Uri

import app.datetime.TimeUtils

import core.AppContext

import app.config2.Log2

import landscape.url.LandscapeUrls

import java.io.File

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.DelayTask
import rs.lib.task2.LazyTask
import rs.lib.task2.Task2
import rs.lib.task2.Task2.FinishCallback
import rs.lib.task2.TaskBuilder
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.thread.ThreadControllers

import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class PhotoLandscape(var url: Uri?) : Landscape() {
    /**
     * Assigned only after the main preload succeeds, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var glInfo: LandscapeInfo
    /**
     * Group created in doContributePreloadTask; later steps append tasks to it and dispose cancels
     * it.
     */
    private var preloadTask: TaskGroup? = null
    var isManifestLoaded = false
        private set
    private val viewsController = PhotoViewsController()
    /**
     * Returns early on cancel, error or disposal, so stored info is only touched after a
     * successful load of a live landscape.
     */
    private val onLandscapeManifestLoad: FinishCallback = object : FinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = e.getTask() as LandscapeManifestLoadTask
            if (task.isCancelled) {
                return
            }
            if (task.error != null) {
                return
            }
            if (isDisposed) {
                return
            }
            // Looks up the id reported by the load task; a missing entry is logged and ignored.
            val info = LandscapeInfoCollection.get(task.landscapeId)
            if (info == null) {
                Log2.severe("info is null", "myUrl=${url}, loadTask.getLandscapeId()=${task.landscapeId}")
                return
            }
            val id = checkNotNull(info.id)
            // Only remote ids get file-expiry and version-check bookkeeping, and both changes are
            // then persisted through apply on the info and the collection.
            if (LandscapeInfo.isRemote(id)) {
                updateLandscapeFileTimestamp(info)
                startCheckVersionTaskIfRequired(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }


    init {
        rootPart.add(viewsController)
    }

    private fun startCheckVersionTaskIfRequired(info: LandscapeInfo) {
        val landscapeId = info.id
        val now = TimeUtils.now()
        val lastCheck = info.serverVersionCheckTimestamp
        if (!LandscapeInfo.isRemote(landscapeId)) return
        // A NaN timestamp means no check has run yet, so the check starts at once.
        // check at most once a day
        if (TimeUtils.isNaN(lastCheck) || now > lastCheck + 86400000L) {
            Log2.log(("CheckLandscapeServerVersion for " + landscapeId))
            // Recorded before the task starts, so a second call within the same day starts
            // nothing; for example, lastCheck 0 and now 90000000 gives 90000000 > 86400000, so a
            // check runs.
            info.serverVersionCheckTimestamp = now
            CheckLandscapeServerVersionTask(landscapeId).start()
        }
    }

    private fun updateLandscapeFileTimestamp(info: LandscapeInfo) {
        val lastUsed = info.filesExpirationGmt
        val id = info.id

        // A NaN expiration is logged as "?".
        val lastUsedStr = if (TimeUtils.isNaN(lastUsed)) "?" else TimeUtils.formatGmt(lastUsed) + " GMT"
        Log2.log(("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + lastUsedStr))
        // files expire in one week
        info.filesExpirationGmt = TimeUtils.now() + 604800000L
    }

    override fun doContributePreloadTask(parent: rs.lib.task2.CompositeTask) {
        val task = TaskGroup()
        // LazyTask defers building the main group until it runs on the main thread controller,
        // which createMainPreloadTask checks.
        val myLazyTask = LazyTask(AppContext.Instance.get().getMainThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
                return createMainPreloadTask()
            }
        })
        // Chains the glInfo sync once the main group finishes.
        myLazyTask.onFinishCallback = glAfterMainPreloadFinish
        task.add(myLazyTask)

        task.name = ("PhotoLandscape.myLoadTask, uri=" + url)
        // Reports the group's start through contentLoadTaskStart.
        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                contentLoadTaskStart(task)
            }
        })

        // the preload task starts after a 2 seconds delay
        parent.add(DelayTask(2000, task), false, "successive")
        task.name = "PhotoLandscape.myPreloadTask, uri=$url"
        // Kept so the finish callbacks can add tasks to the group and doDispose can cancel it.
        preloadTask = task
    }


    private fun createMainPreloadTask(): TaskGroup {
        ThreadControllers.mainController.checkThread() // make sure we are not on background thread here
        val task = TaskGroup()
        task.name = ("PhotoLandscape.mainTask()")

        val landscapeId = url.toString()
        // Info is keyed by the URL string; an unknown id gets a new entry in the collection.
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }

        // A pending redownload removes any existing local directory before the manifest loads. The
        // flag is cleared only if removal succeeds, so a failed removal is tried again on a later
        // preload. With no directory, it is cleared at once.
        if (info.isRedownloadPending) {
            val sid = parseShortId(landscapeId)
            val dir = File(LandscapeUrls.buildLandscapePath(sid))
            if (dir.exists()) {
                val removeTask = RemoveLandscapeFilesTask(landscapeId)
                task.add(removeTask, false, "successive")
                removeTask.onFinishSignal.add(object : EventListener<Event> {
                    override fun onEvent(event: Event?) {
                        if (removeTask.isSuccess) {
                            (info)?.isRedownloadPending = false
                            info?.apply()
                            LandscapeInfoCollection.apply()
                        }
                    }
                })
            } else {
                (info)?.isRedownloadPending = false
                info?.apply()
                LandscapeInfoCollection.apply()
            }
        }

        // Added after the optional removal, so the manifest load follows the file cleanup.
        val _loadTask = LandscapeManifestLoadTask(url.toString())
        _loadTask.onFinishCallback = onLandscapeManifestLoad
        task.add(_loadTask, false, "successive")
        return task
    }

    /**
     * Called after the main preload task has finished; creates glInfo and syncs it with the main info.
     */
    private val glAfterMainPreloadFinish: FinishCallback = object : FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // On failure isManifestLoaded stays false and info is left unchanged.
            if (!e.getTask().isSuccess()) return
            isManifestLoaded = true

            // A fresh info for the same URL is filled by syncToMainInfo, whose task joins the
            // preload group.
            glInfo = LandscapeInfo(url.toString())
            val task2 = glInfo.syncToMainInfo()
            checkNotNull(preloadTask).add(task2)
            task2.onFinishCallback = glAfterGlInfoInit
        }
    }

    private val glAfterGlInfoInit: FinishCallback = object : FinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (!e.getTask().isSuccess()) return
            // Throws IllegalStateException if the synced info has no manifest.
            check(glInfo.hasManifest)
            info = glInfo
            assetsDir = glInfo.getLocalPath()
            viewsController.afterManifestPreload(checkNotNull(preloadTask))
        }
    }

    override fun doDispose() {
        if (preloadTask != null) {
            // Only an unfinished group is cancelled; the reference is dropped either way.
            if (!preloadTask!!.isFinished()) preloadTask!!.cancel()
            preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        viewsController.init()
    }

    override fun toString(): String {
        val name = info?.getManifest()?.name
        // Prefers the manifest name, then the URL, then the default string.
        return name ?: url?.toString() ?: super.toString()
    }

    companion object {
        /**
         * Returns the second path segment; for a path "/a/b" the segments are ["a", "b"], so the
         * result is "b". Fewer than two segments throws.
         */
        fun parseShortId(url: Uri): String {
            val list = url.pathSegments
            if (list.size < 2) throw RuntimeException("pathSegments.size() is less than 2, url: $url")
            return list[1]
        }

        /**
         * Returns landscape short id from a landscape url.
         */
        @JvmStatic
        fun parseShortId(url: String): String {
            val uri = Uri.parse(url)
            return parseShortId(uri)
        }
    }
}
