/*
 * Base task lifecycle: start() resets state, takes the need snapshot, calls doStart() and
 * dispatches START, and each run ends in finish(), reached from done(), errorFinish(), cancel() or
 * an unneeded start. finish() clears isRunning, runs doFinish() for a needed task, then the
 * one-shot finish callback and onFinishSignal. An error either finishes at once or, with
 * userCanRetryAfterError, goes out as an ERROR event whose callback can retry() or finish. start()
 * and cancel() flush the controller's pending work first, and a dispose() made during start()
 * waits for start() to end.
 */
package rs.lib.task2

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.thread.ThreadController

/*
 * isStarted = isRunning || isFinished
 * isSuccess = isFinished && !isError && !isCancelled
 * */

abstract class Task2 {

    /**
     * Set by disposeImpl(); a second disposal throws only when DebugFlags.checkDisposed is on,
     * otherwise doDispose() runs again.
     */
    protected var isDisposed : Boolean = false

    private var isDisposePending: Boolean = false

    /**
     * True from just before doStart() until start() has sent START; meanwhile finish() emits START
     * itself, and dispose() only sets isDisposePending, which start() acts on at its end.
     */
    private var isInsideStart = false

    var parent: Task2? = null
        private set

    var isRestartAllowed = false

    @get:JvmName("childrenList")
    val children: MutableList<Task2> = ArrayList()

    @get:JvmName("unitsValue")
    var units: Int = 0
        protected set

    @get:JvmName("totalUnitsValue")
    var totalUnits: Int = 0
        protected set

    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = this.isFinished && this.error == null && !this.isCancelled

    @get:JvmName("isFinishedValue")
    var isFinished = false
        protected set

    @get:JvmName("nameValue") @set:JvmName("setNameValue")
    var name: String? = null

    @get:JvmName("labelValue") @set:JvmName("setLabelValue")
    var label: String? = null
        set(value) {
            field = value
            // Every assignment dispatches LABEL_CHANGE, even when the value is unchanged.
            val e = TaskEvent(TaskEvent.TaskEventType.LABEL_CHANGE)
            e.target = this
            this.onLabelChangeSignal.dispatch(e)
        }

    @get:JvmName("isRunningValue")
    var isRunning = false
        protected set

    @get:JvmName("errorValue") @set:JvmName("setErrorValue")
    var error: RsError? = null
        protected set

    var isLogEnabled = false

    @get:JvmName("threadControllerValue")
    var threadController: ThreadController = Dispatcher.currentThreadController ?: Dispatcher.currentThread()
        protected set

    var progressable = true

    val isStarted: Boolean
        inline get() = isRunning || isFinished

    @get:JvmName("isCancelledValue")
    var isCancelled = false
        protected set

    var userCanCancel = false
    var userCanRetryAfterError = false

    var startMs: Long = 0
        private set

    var isCancellable = true

    val uin: Int by lazy {
        hashCode()
    }

    var constructionStack: Exception = Exception()
    var errorEvent: TaskEvent? = null
        protected set

    /**
     * Retry is honoured only while an error is still recorded; declining finishes the task unless
     * it has already finished.
     */
    val errorRetryCallback: TaskEvent.ErrorRetryCallback = object : TaskEvent.ErrorRetryCallback {
        override fun onErrorRetry(isRetry: Boolean, restart: Boolean) {
            if (isRetry) {
                if (error==null) {
                    Log2.log("Task.retry() skipped, task=${this@Task2}")
                    return
                }
                this@Task2.retry(restart)
            } else {
                if (this@Task2.isFinished == true) return
                this@Task2.finish()
            }
        }
    }

    protected var isNeed = true

    /**
     * While running, returns the snapshot start() took; otherwise asks doNeed() afresh. A false
     * snapshot skips doStart() and doFinish().
     */
    val need: Boolean
        get() = if (this.isRunning) isNeed else doNeed()

    @JvmField var onErrorSignal = EventDispatcher<Event>()
    @JvmField var onStartSignal = EventDispatcher<Event>();
    @JvmField var onProgressSignal = EventDispatcher<Event>();
    @JvmField var onLabelChangeSignal = EventDispatcher<Event>();
    @JvmField var onFinishSignal = EventDispatcher<Event>()

    /**
     * One-shot: finish() calls it and then clears it, so it must be set again before a restart.
     */
    @JvmField var onFinishCallback=null as FinishCallback?
    @set:JvmName("setOnFinishCallbackFunValue")
    var onFinishCallbackFun:((TaskEvent) -> Unit)?=null
        set(value) {
            if (field==value) return
            field=value
            onFinishCallback=if (value!=null) object: FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    value(event)
                }

            } else null
        }



    /**
     * A repeated start without isRestartAllowed is reported, or thrown under
     * DebugFlags.checkRestart, but otherwise start() proceeds anyway.
     */
    fun start() {
        if (isStarted && !isRestartAllowed) {
            val d = ErrorReporter.logEntry
            d.putString("Task.name", name)
            d.putBoolean("isCancelled", isCancelled)
            d.putBoolean("isError", error != null)
            d.putString("task", toString())
            val e = IllegalStateException("Task has already been started")
            if (DebugFlags.checkRestart) throw e
            d.report(e)
        }
        threadController.runPending()
        if (BENCH_ALL_TASKS_TIME) Log2.log("Task.start(), $this")
        startMs = Dispatcher.timeMs
        error = null
        isCancelled = false
        if (isFinished) this.isFinished = false
        isNeed = need
        isRunning = true
        isInsideStart = true
        if (isNeed) doStart()
        // doStart() may already have finished the task synchronously; finish() then sent START
        // itself, so it is not sent twice.
        if (isRunning) {
            val e = TaskEvent(TaskEvent.TaskEventType.START)
            e.target = this
            onStartSignal.dispatch(e)
        }
        this.isInsideStart = false
        // An unneeded task goes straight to finish(), skipping doStart() and doFinish() but still
        // firing the callback and FINISH.
        if (!isNeed) finish()
        if (this.isDisposePending) {
            disposeImpl()
        }
    }

    protected abstract fun doStart()

    protected open fun doNeed(): Boolean {
        return true
    }

    protected open fun doCancel() {}

    /**
     * Success path: clears the error and finishes; on an already finished task it only reports,
     * with no second FINISH.
     */
    fun done() {
        error = null
        if (isFinished) {
            val d = ErrorReporter.logEntry
            d.putString("Task.name", name)
            d.putBoolean("isCancelled", isCancelled)
            d.putBoolean("isError", error != null)
            d.putString("task", toString())
            d.report(IllegalStateException("Task.done() skipped because of isFinished==true"))
        } else finish()
    }

    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        this.error = error
        processError(error)
    }

    fun errorFinishThreadSafe(error: RsError) {
        threadController.addTask {
            errorFinish(error)
        }
    }

    /**
     * Without userCanRetryAfterError, finishes at once with no ERROR event. With it but no
     * listeners, the task finishes first and ERROR is still dispatched. Otherwise the check handed
     * to the event finishes the task if no retry was handled and it is still running.
     */
    private fun processError(e1: Exception) {
        if (!this.userCanRetryAfterError) {
            finish()
            return
        }
        if (!this.onErrorSignal.hasListeners()) this.finish()
        val m = TaskEvent(TaskEvent.TaskEventType.ERROR)
        m.setErrorRetryCheck {
            if (!m.isRetryHandled && this@Task2.isRunning) this@Task2.finish()
        }
        m.target = this
        m.errorRetryCallback = errorRetryCallback
        this.errorEvent = m
        onErrorSignal.dispatch(m)
    }

    /**
     * Returns the task to running without START or a need check; doRetry() does the work.
     */
    fun retry(restart: Boolean) {
        error = null
        errorEvent =null
        isRunning = true
        isFinished = false
        doRetry(restart)
    }

    protected open fun doRetry(restart: Boolean) {

    }

    protected fun doProgress(units: Float, totalUnits: Float) {

    }

    /**
     * Throws when isCancellable is false, and repeated calls do nothing. Cancelling a task that is
     * not running only sets isCancelled, which the next start() resets. A running task gets
     * doCancel() and then finish().
     */
    fun cancel() {
        threadController.runPending()
        if (!isCancellable)
            throw IllegalStateException("This task does not support cancel()")
        if (isCancelled) return
        isCancelled = true
        if (!isRunning) return

        doCancel()

        finish()
    }

    /**
     * A running task is cancelled first; called from inside start(), disposal waits until start()
     * ends.
     */
    fun dispose() {
        if (isRunning) {
            cancel()
        }
        if (isInsideStart) {
            isDisposePending = true
            return
        }
        disposeImpl()
    }

    /**
     * doDispose() runs while children and parent are still linked; afterwards the list is cleared
     * without disposing the children.
     */
    private fun disposeImpl() {
        if (isDisposed && DebugFlags.checkDisposed) {
            throw RuntimeException("task is already disposed, this=$this")
        }
        isDisposed = true
        doDispose()
        children.clear()
        parent = null
    }


    open protected fun doDispose() {

    }

    protected fun finish() {
        if (isFinished) {
            ErrorReporter.logEntry.report(IllegalStateException("Task.finish(), already finished, name=${name}"))
            return
        }
        if (isInsideStart) {
            val e = TaskEvent(TaskEvent.TaskEventType.START)
            e.target = this
            onStartSignal.dispatch(e)
        }

        // Set before the next check, so finish() on a task that never ran leaves it finished but
        // with no FINISH event.
        isFinished = true

        if (!isRunning && !isCancelled) {
            ErrorReporter.logEntry.report(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=${name}"))
            return
        }

        isRunning = false
        val e = TaskEvent(TaskEvent.TaskEventType.FINISH)
        e.target = this
        e.errorRetryCallback = errorRetryCallback

        // An exception from doFinish() is reported and rethrown, so the callback and FINISH are
        // then skipped.
        if (isNeed)
            try {
                doFinish(e)
            } catch (e: Exception) {
                ErrorReporter.logEntry.report(e)
                throw(e)
            }

        if (BENCH_ALL_TASKS_TIME) Log2.log("Task.finish() $this, time=${Dispatcher.timeMs-startMs}")
        this.onFinishCallback?.onFinish(e)

        onFinishCallback = null;

        onFinishSignal.dispatch(e)
    }

    open protected fun doFinish(event: TaskEvent) {
    }

    fun hasName(): Boolean {
        return name != null
    }

    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this
    }

    open protected fun log(message: String) {
        if (isLogEnabled) {
            Log2.log(super.toString() + "::" + message)
        }
    }

    /**
     * Values are stored as given with no range check, e.g. progress(3, 10) leaves units 3 and
     * totalUnits 10 and sends both in a PROGRESS event.
     */
    fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val e = TaskEvent(TaskEvent.TaskEventType.PROGRESS)
        e.target = this
        e.units = units
        e.totalUnits = totalUnits
        onProgressSignal.dispatch(e)
    }

    /**
     * A null child is ignored; a child not in the list is reported, but its parent link is still
     * cleared.
     */
    fun removeChild(child: Task2?) {
        if (child == null) return
        if (!children.remove(child)) {
            ErrorReporter.logEntry.report(IllegalStateException("child not found, parent=" + this + ", child=" + child))
        }
        child.parent = null
    }

    /**
     * Re-dispatches a child's ERROR as this task's own: takes the child's error, bumps the child
     * event's depth, and routes retry answers back through ChildErrorRetryCallback. The retry
     * check releases the child's error only when a retry was handled, and releases the child event
     * in every case.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.depth = childEvent.depth+1
        val thisEvent = TaskEvent(TaskEvent.TaskEventType.ERROR)
        this.error = childEvent.task.error
        this.errorEvent = thisEvent;
        thisEvent.target = this
        thisEvent.errorRetryCallback = ChildErrorRetryCallback(childEvent)
        thisEvent.setErrorRetryCheck {
            if (thisEvent.isRetryHandled) {
                childEvent.releaseError()
            }
            childEvent.release()
        }
        onErrorSignal.dispatch(thisEvent)
    }

    override fun toString(): String {
        return name ?: super.toString()
    }

    companion object {

        @JvmField var BENCH_ALL_TASKS_TIME = false

        const val SUCCESSIVE = "successive"
        const val PARALLEL = "parallel"
    }


    // Java-style accessors: callers in both languages use them beside the properties above.

    fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    fun getLabel(): String? = label

    /**
     * Goes through the property setter, so it also dispatches LABEL_CHANGE.
     */
    fun setLabel(label: String?) {
        this.label = label
    }

    fun isFinished(): Boolean = isFinished

    fun isRunning(): Boolean = isRunning

    fun isCancelled(): Boolean = isCancelled

    fun isSuccess(): Boolean = isSuccess

    fun getError(): RsError? = error

    protected fun setError(error: RsError?) {
        this.error = error
    }

    fun getChildren(): MutableList<Task2> = children

    fun getUnits(): Int = units

    fun getTotalUnits(): Int = totalUnits

    fun getThreadController(): ThreadController = threadController

    fun setOnFinishCallbackFun(f: ((TaskEvent) -> Unit)?) {
        onFinishCallbackFun = f
    }

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    /**
     * FinishCallback under the names some callers use.
     */
    fun interface Callback : FinishCallback

    fun interface OnFinishListener : FinishCallback

}
