/*
 * Loads a texture's bitmap from an appdata server path in two stages inside one task group. First,
 * a builder task run through the app thread controller chains an optional file-purge task and an
 * appdata file download. When that succeeds, a BitmapTask reading the downloaded file is appended
 * to the same group. The group's finish callback ignores cancellation, ends this task with the
 * group's error if there is one, and otherwise marks it done. Start and retry both build a fresh
 * group, and cancel stops a running one.
 */
package yo.lib.gl.stage.util

import bitmap.BitmapTask
import core.AppContext
import rs.lib.android.pixi.BitmapTexture
import rs.lib.file.FileDownloadTask
import rs.lib.file.FilePurgeManager
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.task2.BuilderTask
import rs.lib.task2.Task2
import rs.lib.task2.Task2.FinishCallback
import rs.lib.task2.TaskBuilder
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import yo.lib.model.appdata.AppdataFileDownloadTask

class AppdataTextureDownloadTask private constructor(
    val bitmapTexture: BitmapTexture,
    private val serverPath: String,
    private val expirationAgeMs: Long
) : BaseTextureTask() {

    private var loadTask: TaskGroup? = null
    /**
     * Set by bitmapReadyOnDisk when the download succeeds; reading it before then throws, so
     * afterMainFinish depends on the download finishing first.
     */
    lateinit var bitmapPath: String

    override fun doStart() {
        load()
    }

    override fun doRetry(runAsyncIfPossible: Boolean) {
        load()
    }

    override fun doCancel() {
        // Copied to a local so the null check and the cancel act on the same group.
        val loadTask1 = loadTask
        if (loadTask1 != null) {
            if (loadTask1.isRunning) {
                loadTask1.cancel()
            }
            loadTask = null
        }
    }

    init {
        setTexture(bitmapTexture)
        // A retry after an error goes through doRetry, which builds a new group from scratch.
        userCanRetryAfterError = true
    }

    private fun load() {
        val loadTask = TaskGroup()
        this.loadTask = loadTask
        loadTask.name ="AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = FinishCallback { e: TaskEvent ->
            this.loadTask = null
            val error: RsError? = loadTask.getError()
            if (loadTask.isCancelled) return@FinishCallback
            if (error != null) {
                errorFinish(error)
                return@FinishCallback
            }
            this.done()
        }

        // Child tasks are only created when the builder task runs; the purge task, present only
        // when createTimeoutTask returns one, is added before the download, both in "successive"
        // mode.
        val c = BuilderTask(AppContext.getInstance().getThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
                val c = TaskGroup()
                c.name = "AppdataTextureDownloadTask.c"
                val purgeTask = FilePurgeManager.createTimeoutTask()
                if (purgeTask != null) {
                    c.add(purgeTask, false, "successive")
                }
                val downloadTask = createDownloadTask()
                c.add(downloadTask, false, "successive")
                return c
            }
        })
        // Once the file is on disk, the bitmap is loaded from it
        c.onFinishCallback = object : FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // Runs only on success, because afterMainFinish needs the bitmapPath set by the
                // download's callback.
                if (c.isSuccess) {
                    afterMainFinish()
                }
            }
        }
        loadTask.add(c)
        loadTask.start()
    }

    private fun createDownloadTask(): FileDownloadTask {
        val downloadTask = AppdataFileDownloadTask(this.serverPath, expirationAgeMs)
        val finisCallback = object : FinishCallback {
            override fun onFinish(e: TaskEvent) {
                if (downloadTask.isSuccess) {
                    bitmapReadyOnDisk(downloadTask)
                }
            }
        }
        downloadTask.onFinishCallback = finisCallback
        return downloadTask
    }

    internal fun bitmapReadyOnDisk(downloadTask: FileDownloadTask) {
        bitmapPath = checkNotNull(downloadTask.resultFile).path
    }

    internal fun afterMainFinish() {
        // The texture's name serves as the bitmap id when present; otherwise the file path is
        // used.
        val id = getTexture().name ?: bitmapPath
        var bitmapTask = BitmapTask(bitmapPath, id)
        bitmapTask.onFinishCallback = object : FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // A cancelled or failed bitmap load leaves the texture untouched.
                if (bitmapTask.isCancelled) return
                if (!bitmapTask.isSuccess) return
                bitmapTexture.setRsBitmap(checkNotNull(bitmapTask.bitmap), bitmapPath)
            }
        }

        // Appended to the group that ran the download; checkNotNull throws if loadTask was already
        // cleared by a cancel or finish.
        checkNotNull(loadTask).add(bitmapTask)
    }

    class Builder(
        private val texture: BitmapTexture,
        private val serverPath: String,
        private val expirationAgeMs: Long
    ) : BaseTextureTask.Builder() {

        override fun create(): BaseTextureTask {
            return AppdataTextureDownloadTask(texture, serverPath, expirationAgeMs)
        }
    }
}
