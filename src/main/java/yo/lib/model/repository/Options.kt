package yo.lib.model.repository

import rs.lib.mp.event.Signal
import app.config2.Dispatcher
import app.config2.Log2
import app.config2.Task2
import core.AppContext
import org.json.JSONObject
import rs.lib.json.JsonDiskSaveTask
import rs.lib.json.JsonUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task
import rs.lib.task2.TaskEvent
import rs.lib.thread.ScheduledTask

/**
 * Options stored as JSON at path; saves run one at a time and changes made mid-save are saved once
 * more afterwards.
 */
class Options internal constructor(val path: String) {
    var isLoaded: Boolean = false

    @JvmField
    var onSaveTaskLaunch: Signal<TaskEvent> = Signal()

    var onBeforeSave: Signal<Event> = Signal()

    /**
     * Gets dispatched after the options were validated and saved.
     */
    @JvmField
    var onChange: Signal<Event> = Signal()

    /**
     * Options data that is saved to [path].
     */
    var json: JSONObject = JSONObject()
        set(value) {
            // Once protection is enabled, replacing json is checked against the controller's
            // thread.
            if (isMainThreadProtectionEnabled) {
                AppContext.getInstance().getThreadController().assertThread()
            }
            field = value
        }

    /**
     * The task to load options.
     */
    lateinit var loadTask: rs.lib.task2.Task2

    var testAssetsPath: String? = null

    /**
     * Dispatches onBeforeSave, saves the options and dispatches onChange.
     * Must run on the main thread.
     */
    private val onValidate: Task2 = object : Task2 {
        override fun run() {
            // Thrown rather than asserted so the listeners and save() never run off the main
            // thread.
            if (!AppContext.getInstance().isMainThread()) throw RuntimeException("Not main thread")
            onBeforeSave.dispatch(null)
            save()
            onChange.dispatch(null)
        }
    }

    private val validateAction = ScheduledTask(onValidate, "Options.validate")

    /**
     * Runs the validation through validateAction.
     */
    @Suppress("unused")
    fun apply(): Options {
        validateAction.start()
        return this
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    /**
     * Schedules the validation of changes.
     *
     * @throws IllegalStateException if modifications are not enabled
     */
    fun invalidate(): Options {
        // Throws until enableModifications() has been called.
        if (!isModificationsEnabled) throw IllegalStateException("Options modification is not allowed yet")
        validateAction.scheduleRun()
        return this
    }


    override fun toString(): String {
        return JsonUtil.toPrettyString(json)
    }

    private var runningSaveTask: JsonDiskSaveTask? = null

    /**
     * Whether another save is needed when the current save finishes.
     */
    private var isSavePending = false
    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false

    private val onSaveTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Detaches this listener from the finished task before a follow-up task is started.
            if (runningSaveTask != null) {
                runningSaveTask!!.onFinishSignal?.remove3(this)
            }
            runningSaveTask = null
            // Any number of saves requested during one running save collapse into a single
            // follow-up save.
            if (!isSavePending) return
            isSavePending = false
            val task = SaveTask()
            // The follow-up task reuses this listener, so pending saves keep chaining until none
            // remain.
            task.onFinishSignal.add2(this)
            task.start()
            runningSaveTask = task
            Log2.log("Options, save finish")
        }
    }

    private fun save() {
        Log2.log("Options.save()")
        Dispatcher.main().assertThread()
        // Only one disk write runs at a time; the request is recorded and served when the running
        // task finishes.
        if (runningSaveTask != null) {
            Log2.log("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val task = SaveTask()
        task.onFinishSignal.add2(onSaveTaskFinish)
        task.start()
        runningSaveTask = task
    }

    /**
     * Passes the current json object when the task is created.
     */
    private inner class SaveTask : JsonDiskSaveTask(path, json) {
        override fun doStart() {
            val event = TaskEvent(TaskEvent.launchEventType())
            event.setTarget(this)
            // Listeners are notified before the disk write begins.
            onSaveTaskLaunch.dispatch(event)
            super.doStart()
        }
    }

    companion object {

        lateinit var ourInstance: Options

        @JvmField
        var LOAD_TEST_FILE = false

        @JvmStatic
        fun instantiate(path: String): Options {
            // The newest instance replaces any earlier one as the shared instance.
            return Options(path).also { ourInstance = it }
        }

        /**
         * Gets options that may not be loaded yet.
         */
        @Suppress("unused")
        @JvmStatic
        val loading: Options
            get() = ourInstance

        /**
         * Gets options that should only be read.
         *
         * @throws java.lang.IllegalStateException if options are not loaded yet
         */
        @JvmStatic
        val read: Options
            get() {
                // Throws if instantiate() was never called, since ourInstance is lateinit.
                if (!ourInstance.isLoaded) {
                    throw IllegalStateException("Options are not loaded yet")
                }
                return ourInstance
            }

        /**
         * Gets options that are allowed for modification.
         * Call only from the main thread.
         */
        @JvmStatic
        val write: Options
            get() {
                // Thread check comes first, then the same loaded check as read.
                Dispatcher.main().assertThread()
                return read
            }

        @JvmStatic
        fun geti(isWrite: Boolean): Options {
            return if (isWrite) write else read
        }
    }
}
