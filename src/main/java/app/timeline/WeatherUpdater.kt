/*
 * Keeps one weather request fresh on the main thread. A new request, a timer tick, or a
 * connectivity, screen-on or toggle change all lead into validate(). validate() either adopts a
 * matching unfinished task from WeatherManager or asks the repository for a cached record. That
 * record, or a better one from the location manager, decides whether sendRequest() downloads now
 * or the timer is armed for later. When a load task finishes, taskFinishListener updates
 * retryCount and lastErrorSource, which pick the retry delay on the next pass. postRequest() must
 * have supplied a request and postRunning(true) must have attached the listeners before any
 * loading happens.
 */
package app.timeline

import app.weather.WeatherRecord
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import app.device.ScreenStateNotifier
import app.location.LocationController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import state.ConnectivityState
import app.state.ToggleState
import weather.WeatherLoadTask
import weather.WeatherManager
import weather.WeatherRequest

/**
 * location supplies the thread that dispose() checks against, the client item stamped on each
 * request, and the home-listening flag and location manager used to look for a better record.
 */
class WeatherUpdater(private val location: LocationController) {
    @JvmField
    var cacheEnabled = false
    private var name: String? = null
    /**
     * Used only in the exception text of sendRequest() to report how many hours this updater has
     * lived.
     */
    private var startTime: Long = Dispatcher.now()
    private var requestCount = 0L
    private var disposed = false
    private var running = false
    private var connected = false
    /**
     * Start of the current 5-second window in which validate() calls are counted;
     * infiniteLoopCounter below is the number of calls left in that window.
     */
    private var infiniteLoopCheckStart = 0L
    private var retryCount = 0
    private var infiniteLoopCounter = 50
    /**
     * Collects every log() line since the window last reset, so that an infinite-loop report
     * carries the recent history.
     */
    private var loopLog = ""
    /**
     * Classification of the latest error, in classifyError() codes. When it changes, retryCount
     * restarts, so each kind of error begins its delay table from the first entry.
     */
    private var lastErrorSource = -1
    /**
     * Delays in seconds, indexed by retryCount; setRetryDelays() replaces the table.
     */
    private var retryDelays = defaultRetryDelays
    private var enabled = true
    private lateinit var request: WeatherRequest
    private var loadTask: WeatherLoadTask? = null
    private val thread = location.threadController
    /**
     * Armed by onCacheRecord() or BestRecordListener with the time until the next download, and
     * stopped by validate(); its ticks call validate().
     */
    private val timer: PeriodicTimer by lazy { PeriodicTimer(1000L) }

    companion object {
        @JvmField
        var debug = false
        /**
         * Seconds; used instead of retryDelays when the error is classified as an unknown host
         * (code 1).
         */
        private val unknownHostRetryDelays = intArrayOf(1, 1, 5, 10, 20, 60, 300)
        private val defaultRetryDelays = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        @JvmField
        var refreshIntervals = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)
        @JvmField
        var backoffIntervals = intArrayOf(10 * 60, 20 * 60, 40 * 60)
    }

    /**
     * Writes the message to Log2 and appends it with a time stamp to loopLog. The millisecond part
     * is not zero-padded, so 5 ms after a second prints as ".5".
     */
    private fun log(s: String) {
        Log2.log(s)
        val ms = TimeUtils.now()
        loopLog += TimeUtils.formatTime(ms) + "." + (ms % 1000) + " " + s + "\n"
    }

    // -1: no error, 1: unknown host, 2: no connection, 0: any other error
    private fun classifyError(errorId: String?): Int {
        if (errorId == null) return -1;
        if (errorId == "java.net.UnknownHostException") return 1
        if (errorId == "noConnection") return 2;
        return 0;
    }

    /**
     * Starts a fresh WeatherLoadTask for the current request and stores it in loadTask, so
     * validate() does nothing further until taskFinishListener clears it. A failed start is
     * rethrown with the request count and lifetime; for example, 7,200,000 ms after construction
     * the lifetime reads 2.0 hours.
     */
    private fun sendRequest() {
        Dispatcher.mainThread.checkThread()
        if (debug) {
            log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + request + ", retryCount=" + retryCount)
        }
        requestCount++
        val request = this.request
        // The local val is the same object as this.request, so these assignments change the stored
        // request.
        request.fromServer = this.cacheEnabled
        request.clientItem = this.location.clientItem
        val task = WeatherLoadTask(this.request)
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest()")
        loadTask = task
        task.onFinishSignal.add(this.taskFinishListener)
        try {
            task.start()
        } catch (t: Exception) {
            throw RuntimeException(
                "Looks like too many download threads, requestCount=${requestCount}, lifeTime=${(Dispatcher.now() - startTime).toDouble() / (60 * 60 * 1000).toDouble()} hours\ncaused by " + Log2.formatThrowable(
                    t
                )
            )
        }
    }

    fun getName(): String? {
        return this.name
    }

    fun isDisposed(): Boolean {
        return this.disposed
    }

    /**
     * While disabled, connected is pinned to true, so connectivity changes no longer go through
     * the transition check. Disabling also makes no-connection errors count as retries in
     * taskFinishListener.
     */
    fun setEnabled(b: Boolean) {
        Dispatcher.mainThread.checkThread()
        if (this.enabled == b) {
            return
        }
        this.enabled = b;
        this.connected = if (b) ConnectivityState.isConnected() else true
    }

    /**
     * Posts to the main thread so it can be called from elsewhere. The post is dropped if
     * dispose() ran before it executed.
     */
    fun postRunning(b: Boolean) {
        Dispatcher.mainThread.post {
            if (this.isDisposed()) return@post
            updateRunning(b)
        }
    }

    /**
     * Does nothing if the state is unchanged. Stopping stops the timer and detaches every
     * listener. Starting attaches them, records the current connectivity and runs validate() at
     * once.
     */
    private fun updateRunning(running: Boolean) {
        Dispatcher.mainThread.checkThread()
        if (debug) {
            log("WeatherUpdater.validate(), run(), b=" + running + ", name=" + this.name)
        }
        if (this.running == running) {
            return
        }
        this.running = running
        if (!running) {
            timer.stop()
            timer.onTick.remove(tickListener)
            ConnectivityState.onChange.remove(connectivityListener)
            ScreenStateNotifier.instance.screenEvent.remove(screenOnListener)
            ToggleState.instance.onChange.remove(internetAccessListener)
            return
        }
        timer.onTick.add(tickListener)
        val connectivityState = ConnectivityState
        connectivityState.onChange.add(connectivityListener)
        ScreenStateNotifier.instance.screenEvent.add(screenOnListener)
        this.connected = connectivityState.isConnected()
        if (!this.enabled) {
            this.connected = true;
        }
        ToggleState.instance.onChange.add(internetAccessListener)
        validate()
    }

    /**
     * Example: two unknown-host failures in a row leave retryCount at 2; a different error then
     * resets it to 0 and counts 1; a success resets it to 0. A no-connection error with enabled
     * true counts no retry.
     */
    private val taskFinishListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            Dispatcher.mainThread.checkThread()
            if (debug) {
                log("WeatherUpdater.onWeatherTaskFinish(), name=${name}, request...\n${request}")
            }
            val taskEvent = value as TaskEvent
            val task = taskEvent.task as Task2
            // The same listener object is added to every task this updater starts or adopts, so it
            // detaches itself from the finished one.
            task.onFinishSignal.remove(this)
            loadTask = null
            // A cancelled task leaves retryCount and lastErrorSource as they were and simply
            // revalidates.
            if (task.isCancelled()) {
                if (debug) {
                    log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                validate()
                return
            } else {
                val error = task.getError()
                var errorId: String? = null
                if (error != null) {
                    errorId = error.id
                    log("errorId=" + errorId)
                }
                val errorSource = classifyError(errorId)
                if (errorSource != -1 && (errorSource != 2 || !enabled)) {
                    if (lastErrorSource != errorSource) {
                        retryCount = 0
                    }
                    retryCount++
                } else {
                    retryCount = 0
                }
                lastErrorSource = errorSource
                // No validate() after a no-connection error. validate() already stopped the timer,
                // so the next attempt waits for a connectivity, screen, toggle or request event.
                if (errorSource == 2) {
                    return
                }
                if (debug && errorSource != -1) {
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource)
                }
                validate()
            }
        }
    }

    private val internetAccessListener: EventListener<Event> = EventListener<Event> {
        log("WeatherUpdater.onInternetAccessLockChange()")
        validate()
    }

    /**
     * While disabled, every connectivity event resets retryCount and revalidates. While enabled,
     * only a real change of connected counts, and coming online resets retryCount, so the next
     * failure starts from the first delay.
     */
    private val connectivityListener: EventListener<Any> = EventListener<Any> {
        if (!this.enabled) {
            retryCount = 0
            if (debug) {
                log("WeatherUpdater.onConnectivityAction(), not supported")
            }
            validate()
            return@EventListener
        }
        val state = this.connected
        val connectivityState = ConnectivityState
        if (state == connectivityState.isConnected()) return@EventListener
        this.connected = connectivityState.isConnected()
        if (this.connected) {
            retryCount = 0
        }
        log("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

    /**
     * Fires once the scheduled download time is reached; validate() then re-reads the cache and
     * decides again.
     */
    private val tickListener: EventListener<Event> = EventListener<Event> {
        if (debug) {
            log("WeatherUpdater.tick(), name=" + this.name)
        }
        Dispatcher.mainThread.checkThread()
        validate()
    }

    private val screenOnListener: EventListener<Any> = EventListener<Any> {
        if (debug) {
            log("WeatherUpdater, onScreenOn()")
        }
        validate()
    }

    fun setName(name: String?) {
        this.name = name
    }

    /**
     * Same as postRequest: the request to keep up to date from now on.
     */
    fun requestUpdate(inputRequest: WeatherRequest) {
        postRequest(inputRequest)
    }

    /**
     * Runs on the main thread. A request for a different locationId, cacheKey or stationId resets
     * retryCount and opens a new loop-check window with a full count. A request with the same
     * identity only replaces the stored object.
     */
    fun postRequest(inputRequest: WeatherRequest) {
        Dispatcher.mainThread.post {
            if (this::request.isInitialized) {
                if (this.request.locationId != inputRequest.locationId || this.request.cacheKey != inputRequest.cacheKey || this.request.stationId != inputRequest.stationId) {
                    retryCount = 0
                    infiniteLoopCheckStart = Dispatcher.now()
                    infiniteLoopCounter = 50
                    if (debug) {
                        log("setRequest(), inifiniteLoopCheckStart=" + TimeUtils.formatDateTime(
                            infiniteLoopCheckStart
                        ) + ", infiniteLoopCounter=" + infiniteLoopCounter)
                    }
                }
            }
            this.request = inputRequest
            if (debug) {
                log("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.locationId)
            }
            validate()
        }
    }

    /**
     * Values are seconds. onCacheRecord() indexes them by retryCount - 1, clamped to the last
     * entry, so the array must not be empty.
     */
    fun setRetryDelays(intervals: IntArray) {
        Dispatcher.mainThread.checkThread()
        this.retryDelays = intervals
    }

    /**
     * Must run on the location thread. disposed is set at once so a pending postRunning() is
     * skipped. Listener teardown and detaching from the in-flight task happen on the main thread,
     * and that task's finish then no longer reaches this updater.
     */
    fun dispose() {
        this.thread.checkThread()
        this.disposed = true
        Dispatcher.mainThread.execute {
            updateRunning(false)
            val weatherLoadTask = this.loadTask
            if (weatherLoadTask != null) {
                weatherLoadTask.onFinishSignal.remove(this.taskFinishListener)
                this.loadTask = null
            }
        }
        if (debug) {
            log("WeatherUpdater.dispose(), name=" + this.name)
        }
    }

    /**
     * Receives the repository's answer to validate(). It is ignored if the updater stopped
     * meanwhile. With home listening and cacheEnabled, it asks the location manager for the best
     * record and passes the cached one as fallback; otherwise a record is scheduled and a null
     * record triggers an immediate download.
     */
    private inner class CacheRecordListener : WeatherRecord.RecordCallback {
        override fun onRecordReady(record: WeatherRecord?) {
            if (!running) return
            if (debug) {
                log("WeatherUpdater.OnCacheRecordReady(), record.providerId=${record?.providerId}, request.cacheKey=${request.cacheKey}")
            }
            if (location.isHomeListening && cacheEnabled) {
                val locationManager = location.locationManager
                val requestId = request.requestId
                if (debug) {
                    log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                locationManager.requestBestWeather(true, requestId, BestRecordListener(record))
                return;
            }
            if (record != null) {
                onCacheRecord(record)
            } else {
                sendRequest()
            }
        }
    }

    /**
     * Counts the call against the loop guard before any other check, so even calls that return
     * early count. It then returns while stopped, while ToggleState is enabled, or before a
     * request exists. It stops the timer before deciding, so a stale schedule cannot fire. Each
     * later path adopts a task, starts a cache lookup or returns while a task is running.
     */
    private fun validate() {
        Dispatcher.mainThread.checkThread()
        val mS = Dispatcher.now()
        // Too many validations within 5 seconds are treated as an infinite loop
        if ((mS - infiniteLoopCheckStart).let { it > 5000 || it < 0 }) {
            if (debug) {
                log("infiniteLoopCheckStart reset, name=${this.name}")
            }
            infiniteLoopCheckStart = mS
            infiniteLoopCounter = 50
            loopLog = ""
        } else {
            infiniteLoopCounter--
            if (debug) {
                log("c=$infiniteLoopCounter, inifiniteLoopCheckStart=${TimeUtils.formatDateTime(infiniteLoopCheckStart)}, ms=${mS}")
            }
            if (infiniteLoopCounter == 0) {
                val reporter = ErrorReporter
                reporter.setString("name", name)
                reporter.setString("request", request.toString() + "")
                reporter.setString(
                    "inifiniteLoopCheckStart", TimeUtils.formatDateTime(
                        infiniteLoopCheckStart
                    )
                )
                reporter.putLong("ms", mS)
                var str = loopLog
                // Keeps the last 1018 characters. For a 1500-character log, start is 482 and
                // characters 482 to 1499 are kept after "[cut]".
                if (str.length > 1018) {
                    val start = (str.length - 1018).coerceAtLeast(0)
                    str = "[cut]" + str.substring(start, start + 1018)
                }
                reporter.setString("loopLog", str)
                throw RuntimeException("Infinite loop")
            }
        }
        if (debug) {
            log("WeatherUpdater.validate(), name=${this.name}, running=${this.running}, name=${this.name}, weatherLoadTask=${this.loadTask}")
        }
        if (!this.running) {
            if (debug) {
                log("skip a")
            }
            return
        }
        // While ToggleState reports enabled, nothing is checked or loaded; internetAccessListener
        // revalidates when it changes.
        if (ToggleState.isEnabled()) {
            return
        }
        if (!this::request.isInitialized) {
            return
        }
        if (debug) {
            log("validate(), request...\n${this.request}")
        }
        if (debug) {
            log("skip c")
        }
        val locationId = this.request.locationId
        timer.stop()
        if (this.loadTask != null) {
            if (debug) {
                log("skip d")
            }
            return
        }
        val weatherManager = WeatherManager;
        val requestId = this.request.requestId;
        val providerId = this.request.cacheKey;
        // An unfinished task for the same location, request id and cache key is joined instead of
        // starting a duplicate download. Finding a finished one here is treated as an illegal
        // state.
        val task = weatherManager.findTask(locationId, requestId, providerId);
        if (task != null) {
            if (!task.isFinished()) {
                task.onFinishSignal.add(this.taskFinishListener)
                this.loadTask = task
                if (debug) {
                    log("skip e")
                }
                return
            } else {
                throw IllegalStateException("Task is already finished".toString())
            }
        }
        val cache = weatherManager.repository
        val method = this.request
        cache.requestWeather(method, CacheRecordListener())
    }

    /**
     * Turns a record into the next download time. A record for another cache key or station, a
     * download time in the future, or an overdue expiry sends a forced request. A null download
     * time without an error sends an unforced one. Otherwise the timer is armed.
     */
    private fun onCacheRecord(record: WeatherRecord) {
        var nextDownloadGmt = 0L
        val mS = TimeUtils.nowMillis()
        var downloadTime = 0L
        if (debug) {
            log("record.getDownloadTime()=${record.downloadTime}")
        }
        // Cleared first, so only the paths below that set it again send a forced request.
        this.request.setForceUpdate(false)
        if (record.downloadTime == null) {
            val e = record.error
            if (e != null) {
                val reporter = ErrorReporter
                reporter.setString("error", e.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        val reporter2 = ErrorReporter
        reporter2.setString(
            "record.getDownloadTime()",
            record.downloadTime
        )
        reporter2.setString("error", record.error.toString() + "")
        if (record.downloadTime != null) {
            val expireAgeSec = record.cacheAgeSec
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            if (!(cacheProviderId == this.request.resolveCacheKey() && cacheStationId == this.request.stationId)) {
                if (debug) {
                    log("before sendRequest(), cacheProviderId=$cacheProviderId, request.cacheKey=${this.request.cacheKey}, cacheStationId=$cacheStationId, request.stationId=${this.request.stationId}")
                }
                reporter2.setString("cacheProviderId", cacheProviderId)
                reporter2.setString("cacheStationId", cacheStationId)
                reporter2.setString("request.cacheKey", this.request.cacheKey)
                reporter2.setString("request.stationId", this.request.stationId)
                this.request.setForceUpdate(true)
                sendRequest()
                return;
            }
            downloadTime = record.downloadTimeMillis
            if (downloadTime == 0L) {
                // A record with zero download millis is treated as downloaded just now.
                downloadTime = TimeUtils.nowMillis()
            }
            val e = record.error
            if (e != null) {
                val errorSource = classifyError(e.id)
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                val retryDelays = if (errorSource == 1) unknownHostRetryDelays else this.retryDelays
                // Example: with the default table, retryCount 0 or 1 gives index 0 (5 s),
                // retryCount 3 gives index 2 (60 s), and retryCount 10 clamps to index 5 (1800 s),
                // counted from the record's download time.
                var index = if (this.retryCount == 0) 0 else this.retryCount - 1
                if (index > retryDelays.size - 1) {
                    index = retryDelays.size - 1
                }
                nextDownloadGmt = retryDelays[index] * 1000L + downloadTime
            } else {
                if (downloadTime > mS) {
                    this.request.setForceUpdate(true)
                    sendRequest()
                    return;
                }
                // On success the next download is due cacheAgeSec after the record was downloaded.
                nextDownloadGmt = expireAgeSec * 1000 + downloadTime
            }
        }
        if (nextDownloadGmt == 0L) {
            if (debug) {
                log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            sendRequest()
            return;
        }
        val delay = nextDownloadGmt - mS
        if (debug) {
            log("WeatherUpdater.validate(), name=${this.name}, delay=${delay / 1000 / 60} min, delay=${delay}, nextDownloadGmt=${TimeUtils.formatDateTime(
                nextDownloadGmt
            )}, gmt=${TimeUtils.toGmtText(
                TimeUtils.nowMillis()
            )}, downloadTime=${TimeUtils.formatDateTime(downloadTime)}, downloadTimeText=${record.downloadTime}, httpCacheAgeSec=0")
        }
        if (delay <= 0) {
            if (debug) {
                log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            }
            this.request.setForceUpdate(true)
            sendRequest()
            return;
        }
        timer.setDelay(delay)
        timer.start()
    }

    /**
     * Prefers the location manager's candidate only if it is marked updated; otherwise it falls
     * back to the cached record, and with neither it downloads at once. An updated record arms the
     * timer for cacheAgeSec after its download. A record that is not updated is held back until
     * downloadGmt + request.downloadDelay when that time is still ahead and the download has not
     * expired. Example: downloadDelay 600000 ms, now 120000 ms after download, so the timer waits
     * 480000 ms.
     */
    private inner class BestRecordListener(private val record: WeatherRecord?) :
        WeatherRecord.RecordCallback {

        override fun onRecordReady(candidate: WeatherRecord?) {
            if (!running) return
            val bestWeatherRecord =
                if (candidate != null && candidate.isUpdated
                ) candidate else this.record
            if (bestWeatherRecord == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            val mS = TimeUtils.nowMillis()
            if (debug) {
                log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord)
            }
            val downloadGmt = bestWeatherRecord.downloadTimeMillis
            var nextDownloadGmt = bestWeatherRecord.cacheAgeSec * 1000L + downloadGmt
            var updated = bestWeatherRecord.isUpdated
            if (debug) {
                log("updated=" + updated + ", downloadDelay=" + request.downloadDelay)
            }
            if (!updated && !(this@WeatherUpdater.request.downloadDelay == 0L || TimeUtils.isExpired(
                    downloadGmt
                ))
            ) {
                val expectedDownloadGmt = this@WeatherUpdater.request.downloadDelay + downloadGmt
                if (mS < expectedDownloadGmt) {
                    log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true;
                    nextDownloadGmt = expectedDownloadGmt
                }
            }
            if (updated) {
                if (downloadGmt != 0L) {
                    var delay = nextDownloadGmt - mS
                    if (debug) {
                        log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${delay / 1000} sec, bestWeatherRecord.locationId=${bestWeatherRecord.locationId}")
                    }
                    // A negative delay is reported and replaced with 5 min.
                    if (delay < 0) {
                            val reporter = ErrorReporter
                            reporter.putLong("delay", delay)
                            reporter.setString("gmtNow", TimeUtils.formatDateTime(mS))
                            reporter.setString("downloadGmt", TimeUtils.formatDateTime(downloadGmt))
                            reporter.setString("nextDownloadGmt", TimeUtils.formatDateTime(nextDownloadGmt))
                            reporter.putLong(
                                "bestWeatherRecord.getExpireAgeSec()",
                                bestWeatherRecord.expireAgeSec
                            )
                            reporter.report(IllegalStateException("WeatherUpdater, delay < 0"))
                            delay = 5 * 60 * 1000L
                    }
                    this@WeatherUpdater.timer.setDelay(delay)
                    this@WeatherUpdater.timer.start()
                    return
                }
                // An updated record with zero download millis cannot be scheduled and throws.
                throw IllegalStateException("downloadGmt is NaN".toString())
            }
            // Neither updated nor held back by downloadDelay, so the ordinary expiry and retry
            // rules of onCacheRecord() decide.
            this@WeatherUpdater.onCacheRecord(bestWeatherRecord)
        }
    }
}
