package rs.lib.task2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * A task made of child tasks.
 *
 * Children added before the start wait for it (doInit() runs once, at the first start, to add
 * them); children added while the task runs start at once. A child added with the group name
 * "successive" starts only after every child added before it has finished. A child that is
 * already running when added is only watched, one that has already finished counts as done.
 *
 * The composite finishes when no child is running or waiting. A child that finishes with an
 * error cancels the other children and finishes the composite with that error, unless the child
 * was added with ignoreErrors; then the error stays on the child alone. Cancelling the composite
 * cancels its running children.
 */
open class CompositeTask : Task2() {

    private class Entry(val task: Task2, val ignoreErrors: Boolean, val successive: Boolean) {
        var isStarted = false
    }

    /**
     * Children that have not finished yet, in the order they were added.
     */
    private val entries = ArrayList<Entry>()

    private var isInitDone = false
    private var isInInit = false

    /**
     * How many children may run at once; 0 means no limit.
     */
    protected var maxParallel = 0

    /**
     * False for a task that only waits for children started by someone else.
     */
    protected var isStartingChildren = true

    /**
     * The child whose error finished this task; a retry runs it again.
     */
    private var failedEntry: Entry? = null

    private val childFinishListener = EventListener<Event> { e ->
        val task = (e as TaskEvent).task
        // A child may finish on another thread (a disk worker); this task goes on on its own.
        if (task != null) threadController.addTask { onChildFinish(task) }
    }

    private val childErrorListener = EventListener<Event> { e ->
        // The child's error is offered to this task's listeners, who may retry the child.
        retranslateOnError(e as TaskEvent)
    }

    /**
     * Adds the children; runs once, at the first start.
     */
    protected open fun doInit() {
    }

    /**
     * Called after a child has finished, before the next children start.
     */
    protected open fun doChildFinish(childTask: Task2) {
    }

    @JvmOverloads
    fun add(task: Task2, ignoreErrors: Boolean = false, groupName: String? = null) {
        // A watcher is given children on any thread (file tasks register from their own); it takes
        // them in on its own thread, where it handles their finish too.
        if (isWatcher && !threadController.isCurrentThread) {
            threadController.addTask { add(task, ignoreErrors, groupName) }
            return
        }
        val entry = Entry(task, ignoreErrors, groupName == SUCCESSIVE)
        entries.add(entry)
        addChild(task)
        // Children added by doInit() start after it returns, so their callbacks are set first.
        if (isRunning && !isInInit) startWaiting()
        onChildAdded(task)
    }

    /**
     * Called at the end of add(), on the adding thread (a watcher's own); a watcher starts there.
     */
    protected open fun onChildAdded(task: Task2) {
        if (isWatcher && !isRunning) threadController.addTask { if (!isRunning) start() }
    }

    private var isWatcher = false

    /**
     * Watcher mode: the task follows children that others start. Adding a child starts the task
     * when it is idle, finished children leave it, and it finishes when the last one has
     * finished; the next added child starts it again.
     */
    fun setWatcher(watcher: Boolean) {
        isWatcher = watcher
        isStartingChildren = !watcher
        isRestartAllowed = watcher
    }

    fun isWatcher(): Boolean = isWatcher

    /**
     * Takes the child out without cancelling it; this task no longer waits for it.
     */
    fun remove(task: Task2) {
        val entry = entries.firstOrNull { it.task === task }
        if (entry != null) {
            detach(entry)
            entries.remove(entry)
        }
        if (children.contains(task)) removeChild(task)
        if (entry != null && isRunning && !isInInit) {
            startWaiting()
            checkComplete()
        }
    }

    /**
     * The children that have not finished yet.
     */
    fun getTasks(): List<Task2> = entries.map { it.task }

    override fun doStart() {
        if (!isInitDone) {
            isInitDone = true
            isInInit = true
            try {
                doInit()
            } finally {
                isInInit = false
            }
        }
        startWaiting()
        checkComplete()
    }

    override fun doCancel() {
        cancelChildren()
    }

    /**
     * Runs the child that failed again; other children are not touched.
     */
    override fun doRetry(restart: Boolean) {
        val entry = failedEntry ?: return
        failedEntry = null
        entries.add(0, entry)
        attach(entry)
        entry.task.retry(restart)
    }

    override fun doDispose() {
        for (entry in entries) detach(entry)
        entries.clear()
    }

    private fun startWaiting() {
        // A copy, since a child that finishes inside start() changes the list.
        val waiting = ArrayList(entries)
        for (entry in waiting) {
            if (!isRunning) return
            if (entry.isStarted || !entries.contains(entry)) continue
            if (maxParallel > 0 && entries.count { it.isStarted } >= maxParallel) return
            if (entry.successive && entries.indexOf(entry) != 0) {
                // Waits for everything added before it; later children wait behind it only when
                // they are successive too.
                continue
            }
            startEntry(entry)
        }
    }

    private fun startEntry(entry: Entry) {
        entry.isStarted = true
        val task = entry.task
        if (task.isFinished && !task.isRunning) {
            // Finished before it was added: nothing to wait for.
            onChildFinish(task)
            return
        }
        attach(entry)
        if (!task.isRunning && isStartingChildren) task.start()
    }

    private fun attach(entry: Entry) {
        entry.task.onFinishSignal.add2(childFinishListener)
        if (!entry.ignoreErrors) entry.task.onErrorSignal.add2(childErrorListener)
    }

    private fun detach(entry: Entry) {
        entry.task.onFinishSignal.remove3(childFinishListener)
        entry.task.onErrorSignal.remove3(childErrorListener)
    }

    private fun onChildFinish(task: Task2) {
        val entry = entries.firstOrNull { it.task === task } ?: return
        detach(entry)
        entries.remove(entry)
        if (isWatcher && children.contains(task)) removeChild(task)
        if (!isRunning) return
        doChildFinish(task)
        if (!isRunning) return
        val error = task.error
        if (error != null && !entry.ignoreErrors) {
            failedEntry = entry
            cancelChildren()
            errorFinish(error)
            return
        }
        startWaiting()
        checkComplete()
    }

    private fun cancelChildren() {
        val list = ArrayList(entries)
        for (entry in list) {
            detach(entry)
            val task = entry.task
            if (entry.isStarted && task.isRunning && task.isCancellable) task.cancel()
            entry.isStarted = false
        }
    }

    private fun checkComplete() {
        if (!isRunning || isFinished) return
        if (entries.isNotEmpty()) return
        done()
    }
}
