/*
 * A WorkManager worker that takes a coordinate from its input data (or the monitor's override),
 * downloads location info for it and passes the result to the geo location monitor. It then
 * fetches current and/or forecast weather for "#home", depending on which ones the alarm
 * controller has enabled. startWork hands a completer to a future and waits for the Host to load.
 * onHostReady then builds a CompositeTask whose first child is the info download; after a
 * successful download, a weather composite is appended to it. When the composite finishes,
 * onTaskFinished waits for the Host's work to end and resolves the future as cancelled, retry or
 * success. scheduleDownload enqueues this worker as unique work that replaces any earlier run.
 */
package yo.host.work

import app.host.download.alarmController
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.weather.WeatherRecord
import com.google.common.util.concurrent.ListenableFuture
import app.core.Host
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import app.location.GeoLocationMonitor
import app.location.LocationInfoDownloadTask
import app.location.LocationManager2
import app.location.LocationPoint
import logging.D
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.CallbackTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.config2.MpRunnable
import weather.WeatherLoadTask
import weather.WeatherManager

class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Assigned inside getFuture before the Host load is requested, so it is set by the time
     * onTaskFinished resolves it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    /**
     * Holds the outer composite, not the inner weather composite, so that onStopped can cancel the
     * whole chain.
     */
    var weatherTask: CompositeTask? = null

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {

        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result> ->
            D.p("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer

            // The task chain is built only after the Host has loaded, because onHostReady reads
            // the Host's model, schedule and alarm controller.
            Host.geti().requestLoad(object : MpRunnable {
                override fun run() {
                    onHostReady()
                }
            })

        }
    }

    fun onHostReady() {
        if (isStopped) {
            Log2.log("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData = params.inputData
        val latitude: Double
        val longitude: Double
        // The override replaces only latitude and longitude. Altitude, accuracy and clientItem
        // still come from the input data.
        if (!GeoLocationMonitor.overrideLocation) {
            latitude = inputData.getDouble("latitude", Double.NaN)
            longitude = inputData.getDouble("longitude", Double.NaN)
        } else {
            latitude = GeoLocationMonitor.overrideLatitude
            longitude = GeoLocationMonitor.overrideLongitude
        }
        val altitude = inputData.getDouble("altitude", Double.NaN)

        // accuracy is stored as a double by scheduleDownload()
        val accuracy = inputData.getDouble("accuracy", Double.NaN).toFloat()
        val clientItem = inputData.getString("clientItem")
        // NaN is the default for a missing key, so absent coordinates end the work with an
        // exception before any task is created.
        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$latitude, lon=$longitude")
        }
        
            val locationManager = Host.geti().model.locationManager
            // LocationPoint receives float coordinates, while the monitor update below gets the
            // original doubles.
            val info = LocationPoint(latitude.toFloat(), longitude.toFloat()).apply {
                this.current = Host.geti().schedule.isCurrent
                this.label = clientItem
                // A missing clientItem is reported, but the download still runs with a null label.
                if (clientItem == null) ErrorReporter.report(java.lang.IllegalStateException("clientItem missing"))
            }
        
            val request = LocationInfoDownloadTask(info)
            val mainTask = CompositeTask().apply {
                setOnFinishCallbackFun {
                    onTaskFinished(this@apply)
                }
                add(request)
            }
            weatherTask = mainTask
            request.name = request.name + ", from DownloadGeoLocationInfoWorker"
            // The weather composite is added to mainTask from inside this callback, so it joins
            // the same composite whose finish callback resolves the worker.
            request.onFinishCallback = Task2.FinishCallback { _ ->
                D.p("DownloadGeoLocationInfoWorker.onFinish(), request=" + request.getRequest())
                if (request.error != null) {
                    D.p("error=" + request.error)
                }
                // A cancelled download adds no weather work.
                if (request.isCancelled) {
                    return@FinishCallback
                }
                if (request.isSuccess) {
                    // Success without a location is treated as an error and throws.
                    val location = request.getLocation() ?: throw IllegalStateException("Required value was null.")
                    locationManager.getGeoLocationMonitor().updateLocation(latitude, longitude, altitude, accuracy, location)
                    val weatherTask = CompositeTask().apply { name = "geojob.compositeTask.weather" }
                    val scheduler = Host.geti().alarmController
                    // If neither current nor forecast weather is enabled, an empty weather
                    // composite is still added.
                    if (scheduler.isCurrentEnabled()) {
                        weatherTask.add(requestLocationTask("current"))
                    }
                    if (scheduler.isForecastEnabled()) {
                        weatherTask.add(requestLocationTask("forecast"))
                    }
                    mainTask.add(weatherTask)
                }
            }
            D.p("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
            mainTask.start()
    }

    override fun onStopped() {
        D.p("DownloadGeoLocationInfoWorker.onStopped()")
        // The cancellation is posted to the Dispatcher instead of running on the calling thread.
        // The field is cleared whether or not the task was still running.
        Dispatcher.instance.post {
            if (weatherTask != null) {
                if (weatherTask!!.isRunning) {
                    weatherTask!!.cancel()
                }
                weatherTask = null
            }
        }
    }



    private fun onTaskFinished(task: Task2) {
        D.p("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        Host.geti().whenWorkFinished {
            D.p("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                this@DownloadGeoLocationInfoWorker.completer.setCancelled()
                return@whenWorkFinished
            }
            // An error yields retry, which WorkManager reschedules using the exponential backoff
            // set in scheduleDownload.
            if (task.error !=null) {
                completer.set(ListenableWorker.Result.retry())
                return@whenWorkFinished
            }
            D.p("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(ListenableWorker.Result.success())
        }
    }

    /**
     * Returns a CallbackTask that is already started and is marked done in one of three cases: the
     * existing record is updated, an identical load is already active, or a new WeatherLoadTask
     * finishes. A load error still ends in done(), so weather failures never cause a retry.
     */
    private fun requestLocationTask(requestId: String): CallbackTask {
        val task = CallbackTask()
        task.start()
        val locationManager = Host.geti().model.locationManager
        // The weather is always requested for "#home", whatever coordinates the worker received.
        val locationId = "#home"
        locationManager.requestBestWeather(false, requestId, object : WeatherRecord.RecordCallback {
            override fun onRecordReady(record: WeatherRecord?) {
                if (LocationManager2.debug) {
                    D.p("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=" + requestId + ", record: " + (if (record != null) "updated=" + record.isUpdated + ", location=" + record.locationId else "null"))
                    D.p("request=$requestId, good weather record not found, instantly update weather")
                }
                if (record != null && record.isUpdated) {
                    if (task.isCancelled) {
                        return
                    }
                    task.done()
                    return
                }
                val request = locationManager.createRequest(locationId, requestId)
                request.fromServer = true
                request.clientItem = "geoJob_s"
                // When a load for the same location, request id and cache key is already running,
                // no second one starts, and this task finishes at once without waiting for that
                // load.
                if (WeatherManager.hasActiveTask(locationId, requestId, request.cacheKey)) {
                    task.done()
                    return
                }
                val task2 = WeatherLoadTask(request)
                val onWeatherTaskFinish = object : EventListener<Event> {
                    override fun onEvent(e: Event) {
                        D.p("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + task2.request)
                        if (task2.error != null) {
                            D.p("error=" + task2.error)
                        }
                        // The listener removes itself after firing. The isFinished check keeps
                        // done() from being called on a task that has already finished, for
                        // example one that was cancelled.
                        task2.onFinishSignal.remove(this)
                        if (task.isFinished) return
                        task.done()
                    }
                }
                task2.name = task2.name + ", from DownloadGeoLocationInfoWorker"
                task2.onFinishSignal.add(onWeatherTaskFinish)
                task2.start()
            }
        })
        return task
    }

    companion object {

            fun cancelScheduledWork() {
                // This unique-work name is shared with scheduleDownload and isDownloadScheduled.
                WorkManager.getInstance(Host.geti().context).cancelUniqueWork("download-geo-location-info")
            }


            
            fun scheduleDownload(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, clientItem: String?) {
                Log2.log("BackgroundLocationInfoDownloader.download(), scheduling...")
                val workManager = WorkManager.getInstance(Host.geti().context)
                val inputData = Data.Builder()
                        .putDouble("latitude", latitude)
                        .putDouble("longitude", longitude)
                        .putDouble("altitude", altitude)
                        .putDouble("accuracy", accuracy.toDouble())
                        .putString("clientItem", clientItem)
                        .build()
                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                val workRequest: OneTimeWorkRequest =
                        OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                                .setInputData(inputData)
                                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                                .setConstraints(constraints)
                                .build()
                // REPLACE cancels any pending or running work under this name, so only the latest
                // coordinates are processed.
                workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, workRequest)
            }

            val isDownloadScheduled : Boolean get() {
                val workManager = WorkManager.getInstance(Host.geti().context)
                try {
                    // get() blocks the calling thread until WorkManager answers. Only the first
                    // entry is checked.
                    val workList: List<WorkInfo> = workManager.getWorkInfosForUniqueWork("download-geo-location-info").get()!!
                    if (workList.isEmpty()) {
                        return false
                    }
                    val workInfo = workList[0]
                    val state = workInfo.state
                    // A state other than ENQUEUED or RUNNING, such as BLOCKED or SUCCEEDED, counts
                    // as not scheduled.
                    return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                } catch (e: ExecutionException) {
                    ErrorReporter.report(e)
                } catch (e: InterruptedException) {
                    ErrorReporter.report(e)

                }
                // Reached only after an exception has been reported; a failed lookup reads as not
                // scheduled.
                return false
            }
    }
  
}
