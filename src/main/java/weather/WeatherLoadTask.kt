/*
 * Loads weather for one request, preferring the local cache and downloading only when needed. On
 * start it first looks for an identical running load registered with WeatherManager; if it may
 * share that load, it mirrors the other task's progress and outcome instead of doing any work.
 * Otherwise it registers itself, reads the cache record, and either finishes from it or starts a
 * WeatherDownloadTask. When timeoutMs is non-zero, a timer fails the running task on its tick.
 * doFinish detaches every listener, stops the timer and cancels an unfinished download, and only a
 * task that did not wait on another reports its finish to WeatherManager.
 */
package weather

import connectivity.ConnectivityMonitor
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import app.i18n.Localization
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.weather.WeatherLoadFromCacheTask
import app.weather.WeatherRecord

class WeatherLoadTask(val request: WeatherRequest) : Task2() {
    /**
     * Set by startDownload and cleared in doFinish, so it is non-null only while a download
     * started by this task is attached.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * The other load task this one is waiting on. When it is set, this task never called
     * WeatherManager.addTask, so doFinish skips onWeatherTaskFinish.
     */
    private var pendingTask: WeatherLoadTask? = null

    /**
     * Timeout in milliseconds, 0 means no timeout
     */
    var timeoutMs: Long = 0
        set(value) {
            log("setTimeoutMs: $value")
            field = value
        }

    /**
     * Built on first use with the timeoutMs value current at that moment, and this class does not
     * pass later changes of timeoutMs to it. doFinish also touches the timer, so it is created
     * even when no timeout was ever started.
     */
    private val timerLazy = lazy { PeriodicTimer(timeoutMs, 1).apply { tickSignal.add2(timeoutListener) } }

    private val timer get() = timerLazy.value

    private val recordTaskFinishListener = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A cancelled load ignores the cache result, so no download or finish follows from it.
            if (isCancelled) {
                return
            }

            val t = e.task as WeatherLoadFromCacheTask
            onCacheRecordReady(t.weather)
        }
    }

    private val pendingProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    private val pendingFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // This listener is attached only while pendingTask is set, and doFinish removes it
            // before clearing the field, so the value is present here. The pending task's outcome
            // is copied: a cancel cancels this task if it is still running, success calls done,
            // and an error finishes this task with the same error.
            val task = checkNotNull(pendingTask)

            if (task.isCancelled) {
                // The pending task was cancelled
                if (isRunning) {
                    cancel()
                }
                return
            }

            val error = task.getError()
            if (error == null) {
                done()
                return
            }

            errorFinish(error)
        }
    }

    private val downloadProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (isCancelled) {
                return
            }
            val e = event as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    private val downloadFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task as WeatherDownloadTask
            // An error finishes the task before the cancel check is made. Without an error, a
            // cancelled task stops here without calling done.
            val et: RsError? = task.getError()
            log("onWeatherDownloadFinish: success=${task.isSuccess}, url=${task.url}")
            if (et != null) {
                errorFinish(et)
                return
            }
            if (isCancelled) {
                return
            }

            done()
        }
    }

    private val timeoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            log("onTimeout:")
            // The timer may tick after the task has finished, so only a running task is failed.
            if (!isRunning) {
                return
            }
            val error = RsError("error", Localization.translate("Update error"))
            error.setDetails("Timeout expired, ms=$timeoutMs")
            errorFinish(error)
        }
    }

    init {
        // doStart later checks that it runs on the Dispatcher's thread.
        threadController = Dispatcher.currentThread()
        name = "WeatherLoadTask, request=${request.requestId}"
        label = Localization.translate("Updating weather")

        val clientItem = request.clientItem
        // A missing clientItem is reported, but construction continues.
        if (clientItem == null) {
            ErrorReporter.add("request", "${request}")
            ErrorReporter.report(IllegalStateException("clientItem missing"))
        }

        "WeatherLoadTask@${hashCode()}"
    }

    /**
     * If there is a pending load task with the same locationId, requestId and cacheKey,
     * waits for it, unless this request ignores the local cache and the pending one does not.
     * In that case the pending task is cancelled.
     *
     * @return true if this task is waiting for the pending task
     */
    private fun tryAttachPendingTask(): Boolean {
        // Matching uses only locationId, requestId and cacheKey, so two requests that differ in
        // other fields can share one load.
        val pending = WeatherManager.findTask(request.locationId, request.requestId, request.cacheKey)
        if (pending == null) {
            return false
        }
        log("doStart: found a pending task $pending")
        if (!request.ignoreLocalCache || pending.request.ignoreLocalCache) {
            // The timeout also covers the time spent waiting on another task.
            if (timeoutMs != 0L) {
                startTimeout()
            }
            // The pending task is not registered again. This task's own progress and finish follow
            // the pending task's signals.
            pendingTask = pending
            pending.onProgressSignal.add2(pendingProgressListener)
            pending.onFinishSignal.add2(pendingFinishListener)
            log("doStart: waiting for pending task to finish")
            return true
        }

        // Tasks waiting on the cancelled task are cancelled in turn by their
        // pendingFinishListener, and this task continues as a fresh load.
        pending.cancel()
        log("doStart: cancelling a pending task")
        return false
    }

    private fun startDownload() {
        log("downloadWeather:")
        if (timeoutMs != 0L) {
            startTimeout()
        }

        // Download progress is forwarded as this task's progress, and the download's finish ends
        // this task.
        val task = WeatherDownloadTask(request)
        task.setName("WeatherDownloadTask from WeatherLoadTask, requestId=${request.requestId}")
        task.onProgressSignal.add2(downloadProgressListener)
        task.onFinishSignal.add2(downloadFinishListener)
        downloadTask = task
        task.start()
    }

    private fun onCacheRecordReady(record: WeatherRecord?) {
        log("onCacheRecordReady: record=$record")
        if(record != null) {
            var updated = record.isUpdated
            // A record not yet marked updated still counts as fresh while now is before
            // downloadTimeMillis + downloadDelay. With downloadDelay 60000 and a download at time
            // T, a check at T+30000 sets updated, while a check at T+90000 does not.
            if (!updated && request.downloadDelay != 0L) {
                    val downloadMillis = record.downloadTimeMillis
                    if (!TimeUtils.isUnset(downloadMillis) && TimeUtils.now() < downloadMillis + request.downloadDelay) {
                        updated = true
                        log("onCacheRecordReady: updated is true because of downloadDelay")
                    }
                }
            // A refresh of a record downloaded less than 5000 ms ago finishes at once, even if the
            // record has an error or the request ignores the local cache.
            if (request.refreshing && TimeUtils.now() - record.downloadTimeMillis < 5000) {
                done()
                return
            }
            // Otherwise the cache satisfies the request only when the record is fresh and
            // error-free and the local cache is not ignored.
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // A null or stale record falls through to the download, which requires a connection.
        if (!ConnectivityMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        log("before downloadWeather(), ignoreLocalCache=${request.ignoreLocalCache}, record=${record}, error=${record?.error}, gmtNow=${TimeUtils.now()}")
        startDownload()
    }


    private fun startTimeout() {
        // Callers check timeoutMs first; a zero value here throws.
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        timer.reset()
        timer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        // Listeners are removed before cancelling, so the download's own finish cannot call back
        // into this finished task.
        downloadTask?.let {
            it.onProgressSignal.remove3(downloadProgressListener)
            it.onFinishSignal.remove3(downloadFinishListener)
            if (!it.isFinished) {
                it.cancel()
            }
        }
        timer.tickSignal.remove3(timeoutListener)
        timer.stop()
        // A task that waited on another never called addTask, so only a self-run task is reported
        // to WeatherManager for removal and announcement.
        val pt = pendingTask
        if (pt != null) {
            pt.onProgressSignal.remove3(pendingProgressListener)
            pt.onFinishSignal.remove3(pendingFinishListener)
            pendingTask = null
        } else {
            WeatherManager.onWeatherTaskFinish(e)
        }
        downloadTask = null
    }

    /**
     * Returns false only when the request does not ignore the cache and the cached record is
     * updated and has no error. A missing record also means work is needed.
     */
    override fun doNeed():Boolean {
        if (request.ignoreLocalCache) {
            return true
        }
        val task = WeatherManager.repository.getOrCreateRecord(request, false)
        if (task == null) {
            return true
        }
        if (task.isUpdated && task.error == null) {
            return false
        }
        return true
    }

    override fun doStart() {
        log("doStart: $request")
        // Must run on the Dispatcher's thread because WeatherManager's task list is read and
        // changed here.
        Dispatcher.threadController!!.checkThread()
        if (tryAttachPendingTask()) {
            return
        }
        log("doStart: starting cache record load task")
        // Registered before the cache read, so identical requests started meanwhile find this task
        // and wait on it.
        WeatherManager.addTask(this)
        val task = WeatherLoadFromCacheTask(request)
        task.onFinishCallback = recordTaskFinishListener
        task.start()
    }

    override fun log(message: String) {
    }

    companion object {
    }

    override fun toString(): String {
        return "[WeatherLoadTask] $request, uin=${uin}"
    }
}
