/*
 * Runs a periodic WorkManager job that refreshes the weather for one location and request id.
 * schedule validates the id and enqueues periodic work, using an interval taken from settings and
 * a unique name built by getUniqueWorkName. Each run stores the completer and waits for the host
 * model to load; onHostReady5 then cancels the run if the location has been deleted. For the
 * auto-located home location it asks the location manager for the best weather; for other
 * locations it checks the repository record. If the weather is already up to date the run
 * succeeds; otherwise downloadWeather starts a WeatherLoadTask. Its finish listener calls
 * handleTaskFinished, which completes the future once the host's work is finished.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.HostController
import app.alarms.DeviceUtils
import app.location.LocationIds2
import app.location.LocationInfoCollection
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import app.config2.Dispatcher
import app.config2.MpRunnable
import util.CompareUtil
import weather.WeatherLoadTask
import weather.WeatherManager
import app.weather.WeatherRecord
import java.util.concurrent.TimeUnit

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    var task: Task2? = null

    companion object {
        const val TAG = "weather_download"

        /**
         * For example, "abc" and "r1" give "weather_download:abc/r1"; schedule also adds this name
         * as a tag.
         */
        fun getUniqueWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:${resolvedId}/${requestId}"
        }

        fun schedule(resolvedId: String, requestId: String, clientItem: String) {
            // The id part of resolvedId must be non-empty, and any id containing "#" is rejected.
            require(!CompareUtil.areEqual(LocationIds2.requireIdPart(resolvedId), "")) {"locationId is an empty string"}
            require(!resolvedId.contains("#"))

            val context = kotlin.run {
                val host = HostController.getInstance()
                host.context
            }

            val workManager = WorkManager.getInstance(context)
            val inputData = Data.Builder().putString("locationId", resolvedId).putString("requestId", requestId).putString("clientItem", clientItem).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // The setting is stored in minutes and converted to milliseconds, so 30 gives
            // 30*60*1000 = 1,800,000 ms.
            val intervalMs = HostController.getInstance().settingsStore.getLongValue("job_controller_update_interval_minutes") * 60L * 1000L
            val workName = getUniqueWorkName(resolvedId, requestId)
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, intervalMs, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .addTag("weather_download")
                    .addTag(workName)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000L, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()

            // KEEP leaves existing periodic work with this name unchanged, so a new interval or
            // new input data does not replace it.
            workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
                this@WeatherDownloadWorker.completer = completer
                HostController.getInstance().loadModelWith(object: MpRunnable {
                    override fun run() {
                        this@WeatherDownloadWorker.onHostReady5()
                    }
                })
        }
    }

    override fun onStopped() {
        Dispatcher.getInstance().post {
            // Copies the mutable field into a local so the null check smart-casts. Only a running
            // task is cancelled, but the field is cleared either way.
            @Suppress("NAME_SHADOWING") val task = task
            if (task != null) {
                if (task.isRunning) task.cancel()
                this@WeatherDownloadWorker.task = null
            }
        }
    }

    fun onHostReady5() {
        val inputData = params.inputData
        // The cast throws if the key is missing; schedule always writes it.
        val locationId = inputData.getString("locationId") as String

        // skip deleted
        if (LocationInfoCollection.findById(locationId) == null) {
            // A location that is no longer in the collection ends the run as cancelled rather than
            // as success or failure.
            completer.setCancelled()
            return
        }

        val loadTaskId = inputData.getString("requestId") as String
        val clientItem = inputData.getString("clientItem") as String

        val kit = HostController.getInstance().model.locationManager
        val request = kit.createRequest(locationId, loadTaskId);

        // For the auto-located home location, the callback decides the result: an updated record
        // ends the run with success, otherwise a download starts.
        if ("#home" == locationId && kit.isAutoLocation) {
            kit.requestBestWeather(true, loadTaskId, object: WeatherRecord.RecordCallback {
                override fun onRecordReady(record: WeatherRecord?) {
                    if (record != null && record.isUpdated) {
                        completer.set(Result.success())
                        return
                    }
                    downloadWeather(locationId, loadTaskId, clientItem)
                }
            })
            // Returns here because the callback completes this path, and the repository check
            // below must not also run.
            return
        }

        val repository = WeatherManager.repository

        val record = repository.getOrCreateRecord(request, false)
        // An up-to-date record means no download is needed.
        if (record != null && record.isUpdated) {
            completer.set(Result.success())
            return
        }

        downloadWeather(locationId, loadTaskId, clientItem)
    }

    private fun downloadWeather(locationId: String, loadTaskId: String, clientItem: String) {
        val request = HostController.getInstance().model.locationManager.createRequest(locationId, loadTaskId)
        // If an equivalent task is already active, the run succeeds without starting a second one.
        if (WeatherManager.hasActiveTask(locationId, loadTaskId, request.cacheKey)) {
            completer.set(Result.success())
            return
        }
        request.fromServer = HostController.getInstance().schedule.isEnabled()

        // The client item gets a "_w" suffix, so "main" becomes "main_w".
        request.clientItem = "${clientItem}_w"
        val repository = WeatherManager.repository

        val record = repository.getOrCreateRecord(request, false)
        var providerId = request.cacheKey
        // The provider id comes from the request's cacheKey and falls back to the record's
        // providerId when cacheKey is null.
        if (providerId == null && record != null) providerId = record.providerId

        val settingsStore = HostController.getInstance().settingsStore
        if (settingsStore.isBackgroundWeatherAllowed(providerId) && HostController.getInstance().isNotificationShown) {
            val context = applicationContext
            // The delay setting is applied only when background weather is allowed for the
            // provider, a notification is shown and the screen is off.
            if (!DeviceUtils.isScreenOn(context) ) {
                request.timestamp = settingsStore.getLongValue("limit_background_weather_delay_ms")
            }
        }

        val task  = WeatherLoadTask(request)
        this.task = task
        task.name = task.name + ", from WeatherJobService"

        // The listener is registered before start() so the finish signal is not missed.
        task.onFinishSignal.add(WeatherFinishListener(task, this))
        task.start()
    }

    private class WeatherFinishListener(private val task: WeatherLoadTask, private val worker: WeatherDownloadWorker): EventListener<Event> {
        override fun onEvent(event: Event) {
            // The listener removes itself on the first signal; for a cancelled task it returns
            // without completing the future.
            task.onFinishSignal.remove(this)
            if (task.isCancelled) return
            worker.handleTaskFinished(task)
        }

    }

    private fun handleTaskFinished(task: Task2) {
        // Completion waits for the host's work to finish. Cancellation is checked first, then
        // error, and only then success.
        HostController.getInstance().whenWorkFinished {
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenWorkFinished
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenWorkFinished
            }
            completer.set(Result.success())
        }
    }
}
