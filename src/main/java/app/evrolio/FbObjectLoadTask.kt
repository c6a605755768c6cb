/*
 * Loads a FlatBuffers resource in a worker task and hands the decoded value back as this task's
 * result. doStart creates a LoadWorker, which opens the source and reads it fully into a
 * ByteBuffer. It decodes the buffer with the converter registered for mpResourceId, or with the
 * given Parser. FinishListener then copies the worker's value and controller into this task,
 * forwards the worker's error, or does nothing if the worker was cancelled. getResult stays null
 * until that listener succeeds.
 */
package app.evrolio

import android.os.Bundle
import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.data.Controller
import app.data.ConverterRegistry
import app.data.ControllerTask
import app.device.FilePath
import app.device.ResourceLocator
import com.google.flatbuffers.Table
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import rs.lib.mp.RsError
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask

class FbObjectLoadTask : ControllerTask {
    private var currentTask: ThreadTask? = null
    private var result: Any? = null
    private val options = Bundle()
    private var resourceLocator: ResourceLocator
    private var mpResourceId: String? = null
    /**
     * Set only by the Parser constructors. doRun reads it only when mpResourceId is null, and the
     * mpResourceId constructor never leaves it null.
     */
    private lateinit var parser: Parser<*>

    constructor(resourceLocator: ResourceLocator, mpResourceId: String) : super() {
        name = "FbObjectLoadTask, mpResourceId=$mpResourceId"
        this.resourceLocator = resourceLocator
        this.mpResourceId = mpResourceId
    }

    constructor(resourceLocator: ResourceLocator, parser: Parser<*>) : super() {
        this.resourceLocator = resourceLocator
        this.parser = parser
    }

    /**
     * A plain path is wrapped in FilePath, so doRun sends it through the asset-or-file branch.
     */
    constructor(path: String, parser: Parser<*>) : this(FilePath(path), parser) {
        name = "FbObjectLoadTask, path=$path"
    }

    override fun doCancel() {
        val currentTask = currentTask
        // Only a running worker is cancelled. FinishListener then returns early for it, so neither
        // result nor error is set.
        if (currentTask != null && currentTask.isRunning()) {
            currentTask.cancel()
        }
    }

    override fun doStart() {
        val worker = LoadWorker()
        currentTask = worker
        worker.onFinishCallback = FinishListener(worker, this)
        worker.start()
    }

    fun putFloatParam(key: String, v: Float) {
        options.putFloat(key, v)
    }

    /**
     * Returns the same Bundle that putFloatParam fills, not a copy.
     */
    fun getOptions(): Bundle = options

    fun getResult() = result

    inner class LoadWorker : ThreadTask() {
        var loadedObject: Controller? = null
        var loadedValue: Any? = null

        override fun doRun() {
            var inputStream: InputStream? = null
            try {
                val resourceLocator1 = resourceLocator
                val inputStream2: InputStream
                when (resourceLocator1) {
                    is app.device.FilePath -> {
                        val assets = AppContextHolder.getContext().assets
                        var path = resourceLocator1.path
                        // relative paths and "assets://" urls are read from the app assets
                        val isInternal = !path.contains("://") && !path.startsWith("/")
                        val useAssets = isInternal || path.startsWith("assets://")
                        if (!isInternal && useAssets) path = path.substring(9)
                        val input: InputStream = if (useAssets) {
                            assets.open(path)
                        } else {
                            ErrorReporter.setString("path", path)
                            FileInputStream(File(path))
                        }
                        inputStream2 = input
                    }
                    is app.widget3.WidgetBase -> {
                        // The value from getPreferredHeight is used as the raw resource id to
                        // open.
                        val id = resourceLocator1.getPreferredHeight()
                        name = "FbObjectLoadTask, resourceId=$id"
                        inputStream2 = resourceLocator1.context.resources.openRawResource(id)
                    }
                    else -> throw IllegalStateException("Unexpected input, resourceLocator=$resourceLocator1")
                }
                inputStream = inputStream2
                // The whole stream is read until its end into a single buffer.
                val buffer = inputStream.readBytes()
                val mpResourceId = mpResourceId
                if (mpResourceId != null) {
                    // An unregistered mpResourceId fails here with IllegalStateException, which
                    // the catch below turns into an error finish.
                    val c = checkNotNull(ConverterRegistry.getConverters()[mpResourceId])
                    val controller = c.convert(ByteBuffer.wrap(buffer)) as Controller
                    loadedValue = controller.value
                    loadedObject = controller
                } else {
                    loadedValue = parser.parse(ByteBuffer.wrap(buffer))
                }
            } catch (e: Exception) {
                if (DebugFlags.isDebug) ErrorReporter.logException(e)
                Log2.info(Log2.getStackTrace(e))
                val error = RsError("error", "FBObject load error")
                error.setDetails(e.message)
                errorFinish(error)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    // a failed close is ignored
                }
            }
        }
    }

    /**
     * Decodes a whole buffer into a FlatBuffers table, for example with a getRootAs call.
     */
    interface Parser<T : Table> {
        fun parse(data: ByteBuffer): T
    }

    class FinishListener(private val worker: LoadWorker, private val task: FbObjectLoadTask) :
        Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (worker.isCancelled()) return
            val error = worker.getError()
            if (error != null) {
                task.errorFinish(error)
                return
            }
            // The controller is null when the value came from a Parser rather than from a
            // converter.
            task.controller = worker.loadedObject
            task.result = worker.loadedValue
            task.done()
        }
    }

    companion object {
    }
}
