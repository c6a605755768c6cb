/*
 * Produces a sprite tree for a renderer from a zip named after fileName and version. doInit adds a
 * ThreadSwitchTask that builds a LoadTask on the main thread. LoadTask either waits on a
 * FilePurgeManager timeout task and then downloads, or downloads straight away. After a successful
 * download it finds the .bin file in filesDir or extraLoadDir and adds a disk load task that runs
 * on the renderer's thread controller. When LoadTask finishes successfully, the disk task's tree
 * is stored in dobTree. doRetry builds a fresh main-thread task, and in debug builds pendingTasks
 * reports parallel loads of the same zip URL.
 */
package app.sprite

import app.alarms.DeviceUtils
import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.i18n.Localization
import render.GlRenderer
import rs.lib.file.FilePurgeManager
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.Task2.FinishCallback
import rs.lib.task2.TaskBuilder
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadSwitchTask
import java.io.File

/**
 * fileName and version form the zip name, dirUrl is the server directory, and dirPath is the
 * subdirectory under both local directories.
 */
class SpriteTreeDownloadTask2(renderer: GlRenderer, val fileName: String, private val version: Int, dirUrl: String, dirPath: String) : SpriteTreeTask(renderer) {

   private inner class LoadTaskBuilder : TaskBuilder {
      /**
       * Copied into fileDownload.manual. It is false for the initial load and takes the retry
       * argument in doRetry.
       */
      private var manual: Boolean = false

        fun setManual(manual: Boolean) {
            this.manual = manual
        }

        override fun build(): Task2 {
            return LoadTask(this.manual)
        }
    }

   private inner class LoadTask (private val manual: Boolean):CompositeTask() {

        /**
         * Set only after a download succeeds and its .bin file is found. doFinish reads it and
         * then clears it.
         */
        private var diskLoadTask: ThreadSwitchTask? = null
        private val finishListener = DownloadFinishListener()

        private fun addDownloadTask() {
            FilePurgeManager.addTask(this)
            // zipUrl is lazy, so the first access anywhere fixes its value, including any progress
            // suffix.
            val downloadTask = SpriteTreeDownloadTask(this@SpriteTreeDownloadTask2.fileName, this@SpriteTreeDownloadTask2.version, this@SpriteTreeDownloadTask2.zipUrl, this@SpriteTreeDownloadTask2.filesDir)
            downloadTask.fileDownload.extraLoadDir = this@SpriteTreeDownloadTask2.extraLoadDir
            downloadTask.fileDownload.manual = manual
            downloadTask.onFinishCallback = this.finishListener
            this.add(downloadTask)
        }

        private fun createCacheLoadTask(): Task2? {
            // A null result means there is nothing to wait on, so doInit adds the download
            // directly.
            val spriteTreeLoadTask = FilePurgeManager.createTimeoutTask() ?: return null
            spriteTreeLoadTask.onFinishCallback = object: FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    // The download starts once the timeout task finishes; its success or failure
                    // is not inspected.
                    this@LoadTask.startDownload()
                }
            }
            return spriteTreeLoadTask
        }

        private fun startDownload() {
            this.addDownloadTask()
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            // A successful finish requires the disk load task; without it, this throws
            // IllegalStateException.
            if (isSuccess) {
                val diskLoadTask = this.diskLoadTask

                if (diskLoadTask == null) {
                    throw IllegalStateException("Required value was null.".toString())
                }

                val diskTask = diskLoadTask.task as SpriteTreeDiskLoadTask

                // A null tree is reported together with the disk task's state but is not thrown,
                // so the outer task can finish without a tree.
                this@SpriteTreeDownloadTask2.dobTree = diskTask.dobTreeTask
                if (this@SpriteTreeDownloadTask2.dobTree == null) {
                    ErrorReporter.putString("diskLoadTask.error",diskTask.error?.toString())
                    ErrorReporter.putBoolean("diskLoadTask.isSuccess",diskTask.isSuccess)
                    ErrorReporter.putBoolean("diskLoadTask.isStarted",diskTask.isStarted)
                    ErrorReporter.report(IllegalStateException("spriteTree is null, while isSuccess"))
                }

            }
            // Cleared on every outcome, so a retried LoadTask starts without a stale disk task.
            this.diskLoadTask = null
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            // Exactly one of the two paths is added: the wait-then-download chain or the download
            // alone.
            val cacheTask = createCacheLoadTask()
            if (cacheTask != null) {
                add(cacheTask)
            } else {
                addDownloadTask()
            }
        }

        override fun doStart() {
            Log2.log("SpriteTreeDownloadTask.doStart()")
            super.doStart()
            // Fires the outer onChange on every LoadTask start, including the starts caused by
            // retries.
            this@SpriteTreeDownloadTask2.onChange.dispatch(null)
        }

        inner private class DiskLoadTaskBuilder(private val path: String) : TaskBuilder {
            override fun build(): Task2 {
                // filter is read when the disk task is built, so a change made before the download
                // finishes still applies.
                return SpriteTreeDiskLoadTask(this@SpriteTreeDownloadTask2.renderer, this.path, this@SpriteTreeDownloadTask2.filter)
            }
        }

        private inner class DownloadFinishListener : FinishCallback {

            override fun onFinish(event: TaskEvent) {
                // The cast holds because this listener is attached only to the
                // SpriteTreeDownloadTask created in addDownloadTask.
                val finishedDownloadTask = event.task as SpriteTreeDownloadTask

                Log2.log("downloadTask.isSuccess()="+finishedDownloadTask.isSuccess)

                if (!finishedDownloadTask.isSuccess) {
                    // A failed download adds no disk task.
                    return
                }
                this@SpriteTreeDownloadTask2.onDownloadFinish.dispatch(null)
                // For example, with a filesDir path of "/d" and a cacheKey of "k", the file
                // checked is "/d/k.bin". The path stored excludes the ".bin" suffix.
                val cacheKey = "/" + finishedDownloadTask.cacheKey
                val filePath1 = filesDir.path + cacheKey
                val file1 = File(filePath1 + ".bin")
                val extraLoadDir = this@SpriteTreeDownloadTask2.extraLoadDir
                val filePath: String
                // filesDir is preferred. extraLoadDir is tried only when it is non-null and the
                // file is missing from filesDir.
                if (extraLoadDir == null || file1.exists()) {
                    filePath = filePath1
                } else {
                    val filePath2 = extraLoadDir.path + cacheKey
                    if (File(filePath2 + ".bin").exists()) {
                        filePath = filePath2
                    } else {
                        ErrorReporter.putString("filePath", filePath2)
                        ErrorReporter.report(
                            IllegalStateException(
                                "SpriteTree bin file missing even in cache"
                            )
                        )
                        // Finishes LoadTask with a translated "Error" message once the file is
                        // found in neither directory.
                        this@LoadTask.errorFinish(
                            RsError(
                                "error",
                                Localization.translate("Error")
                            )
                        )
                        return
                    }
                }
                // A download that completes while the renderer is rendering fails with an
                // untranslated error instead of loading. userCanRetryAfterError allows a retry.
                if (renderer.rendering) {
                    this@LoadTask.errorFinish(RsError("error", "Error"))
                    return
                }
                val threadController = renderer.threadController
                Log2.log("before diskLoadTask = new ThreadSwitchTask()")
                // The disk load is built by DiskLoadTaskBuilder and runs through the renderer's
                // thread controller.
                val loadTask = ThreadSwitchTask(threadController, DiskLoadTaskBuilder(filePath))
                this@LoadTask.add(loadTask)
                this@LoadTask.diskLoadTask = loadTask
            }
        }

    }

    companion object {
        // Tasks in progress by zip URL; in debug builds a second task for the same URL is reported.
        private var pendingTasks = HashMap<String, SpriteTreeDownloadTask2>()
    }

  /**
   * Dispatched with null each time a LoadTask starts.
   */
  @JvmField
  val onChange: EventDispatcher<Any> = EventDispatcher()

  /**
   * Dispatched when the file download finishes successfully (before the downloaded tree is loaded).
   */
  @JvmField
  val onDownloadFinish: EventDispatcher<Any?> = EventDispatcher()
  /**
   * Read only when zipUrl is first computed. For example, fileName "t", version 3 and progress 5
   * give dirUrl + "/t_3.zip?5", and a progress of 0 adds no query.
   */
  var progress: Int = 0
  private var mainThreadTask: ThreadSwitchTask? = null
  private val zipUrl: String by lazy {
         val fileName = this@SpriteTreeDownloadTask2.fileName + "_" + this@SpriteTreeDownloadTask2.version + ".zip"
            val fileUrl = dirUrl + "/" + fileName
            val p = this@SpriteTreeDownloadTask2.progress
            if (p != 0) {
                "$fileUrl?$p"
            } else {
                fileUrl
            }
    }
  /**
   * Passed to every SpriteTreeDiskLoadTask this object builds.
   */
  var filter: Int = 2
  private val filesDir: File
  private var extraLoadDir: File?
  private var creationStack: RuntimeException? = null
  private var stageName: String? = null

    init {
        Log2.log("SpriteTreeDownloadTask(), serverDir=$dirUrl, fileName=$fileName")

        renderer.threadController.runPending()

        val contextHolder = AppContextHolder


        // Both directories use the same relative dirPath: one under the app's files directory and
        // one under the device cache directory.
        this.filesDir = File(contextHolder.context.filesDir, dirPath)
        this.extraLoadDir = File(DeviceUtils.getCacheDirectory(contextHolder.context), dirPath)
        // Debug builds record a creation stack and the stage name for duplicate reports, and they
        // require the renderer's stage to be non-null.
        if (DebugFlags.enabled) {
            this.creationStack = RuntimeException()
            val stage = renderer.stage
            if (stage == null) {
                throw IllegalStateException("Required value was null.".toString())
            }
            this.stageName = stage.name
        }
        // Allows retries after an error; doRetry then rebuilds the load.
        userCanRetryAfterError = true
    }


  override fun doFinish(event :TaskEvent ) {
      super.doFinish(event)
      Log2.log( "SpriteTreeDownloadTask.doFinish(), zipUrl=$zipUrl");
      if (DebugFlags.enabled) {
          // Removed on every finish, including cancel, so a later task for the same URL is not
          // reported as a duplicate.
          pendingTasks.remove(zipUrl)
      }

      // Cancelling the outer task also cancels the main-thread task if it is still running.
      if (isCancelled()) {
          val task = this.mainThreadTask
          if (task != null && task.isRunning) {
              Log2.log( "Before mainThreadTask.cancel()");
              task.cancel()
          }
      }
      mainThreadTask = null
  }


  override fun doInit() {

      name = "SpriteTreeDownloadTask(), $zipUrl"

      val stage = checkNotNull((renderer as GlRenderer).stage)
      if (stage == null) {
          throw IllegalStateException("Required value was null.".toString())
      }
      Log2.log("SpriteTreeDownloadTask.doInit(), zipUrl=$zipUrl, stage.name=${stage.name}")

      if (DebugFlags.enabled) {
          creationStack = RuntimeException()
          this.stageName = stage.name

          // Only a pending task with a renderer of the same hash code counts as a duplicate. It is
          // reported, not thrown, and the new task then replaces the map entry.
          val pending = pendingTasks[zipUrl]
          if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
              ErrorReporter.putString("stageName",this.stageName)
              ErrorReporter.putString("zipUrl", this.zipUrl)
              ErrorReporter.putBoolean("pending.finished", pending.isFinished)
              ErrorReporter.putBoolean("pending.cancelled()", pending.isCancelled())
              ErrorReporter.putString("pending.error", pending.error.toString())
              ErrorReporter.putInt("renderer.hash", renderer.hashCode())
              ErrorReporter.putInt("pending.renderer.hash", pending.renderer.hashCode())
              val pendingStack = pending.creationStack
              if (pendingStack != null) {
                  ErrorReporter.putString("pending.stack", Log2.stackTrace(pendingStack, true))
              }
              ErrorReporter.report(
                  IllegalStateException(
                      "BETA SpriteTreeDownloadTask launched for the same file in parallel"
                  )
              )
          }
         pendingTasks[this.zipUrl] = this
      }

      val mainThreadTask =
          ThreadSwitchTask(Dispatcher.mainThread(), LoadTaskBuilder())
      mainThreadTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
      mainThreadTask.onFinishCallback = object : FinishCallback {
          override fun onFinish(event: TaskEvent) {
              // A cancel of the inner task while the outer one is active is propagated by
              // cancelling the outer task.
              if (!isCancelled() && mainThreadTask.isCancelled()) {
                  this@SpriteTreeDownloadTask2.cancel()
              }
          }
      }
      this.add(mainThreadTask)
      this.mainThreadTask = mainThreadTask
  }

  override fun doRetry(manual: Boolean) {
        // Clears the previous error before the new attempt.
        setError(null)
        val mainThreadTask = this.mainThreadTask
        // Calling a retry while the previous main-thread task is running throws. doFinish sets the
        // field to null, so a retry after finish passes this check.
        if (mainThreadTask != null && mainThreadTask.isRunning) {
            throw IllegalStateException("mainThreadTask is running.".toString())
        }
        val builder = LoadTaskBuilder()
        builder.setManual(manual)
        val mainThreadTask2 = ThreadSwitchTask(Dispatcher.mainThread(), builder)
        mainThreadTask2.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + this.zipUrl
        add(mainThreadTask2)
        this.mainThreadTask = mainThreadTask2
    }

  override fun toString(): String {
      return super.toString() + ", zipUrl=" + zipUrl
  }
}
