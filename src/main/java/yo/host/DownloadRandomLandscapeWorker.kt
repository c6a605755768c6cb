/*
 * Asks a landscape server for a random landscape id, skips ids the scheduler already shows or has
 * in its history, downloads that landscape's main file and reads its manifest, then queues
 * separate WorkManager downloads for its image files. Every step is a child of one CompositeTask:
 * startWork creates it and maps its finish to the future's Result, and each step's finish callback
 * adds the next step. The steps run in this order: host model load, server JSON request, file
 * download, manifest load, then queueing the image downloads. landscapeShortId is set before the
 * file download and read by the later steps, and onStopped cancels the composite through the
 * Dispatcher.
 */
package yo.host

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.core.HostController
import core.AppContext
import landscape.url.LandscapeUrls
import app.json.JsonConverter
import rs.lib.file.FileDownloadTask
import rs.lib.file.FilePurgeManager
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import yo.host.worker.FileDownloadWorker
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.File
import java.util.concurrent.TimeUnit

class DownloadRandomLandscapeWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    /**
     * Created in startWork; every step task is added here, so this task's finish alone decides the
     * worker's Result.
     */
    private lateinit var compositeTask: CompositeTask
    /**
     * Set in onLandscapeShortIdKnown; enqueueDownloadsForManifest and createDownloadRequest
     * checkNotNull it, so they may run only after that step.
     */
    private var landscapeShortId: String? = null
    /**
     * The counter is checked before it is incremented, so duplicate answers trigger at most
     * maxRandomizeAttempts extra requests. With 3, the server is asked four times in all (counter
     * 0, 1, 2 repeat; at 3 the fallback applies).
     */
    private var randomizeAttemptCount = 0
    private val maxRandomizeAttempts = 3

    override fun onStopped() {
        // Cancellation is posted to the Dispatcher instead of running on the thread WorkManager
        // calls onStopped from.
        Dispatcher.getInstance().post {
            // WorkManager may stop a worker it replaced before its startWork() ran.
            if (::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    override fun startWork(): ListenableFuture<Result?> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Log2.log("random-landscape DownloadRandomLandscapeWorker.startWork()")
            // Reset at each start so the duplicate limit counts only this run's server requests.
            randomizeAttemptCount = 0
            compositeTask = CompositeTask()
            compositeTask.name = "DownloadRandomLandscapeWorker"

            compositeTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    Log2.log("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=$landscapeShortId")
                    if (!compositeTask.isSuccess) {
                        Log2.log("random-landscape error=${compositeTask.error}, cancelled=${compositeTask.isCancelled}")
                    }

                    // Cancellation is checked before the error, so a cancelled composite yields a
                    // cancelled future even if an error is set. Any error yields retry, which uses
                    // the linear one-hour backoff set in createRequestBuilder, not failure.
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                    }
                    else if (compositeTask.error != null) {
                        completer.set(Result.retry())
                    }
                    else {
                        completer.set(Result.success())
                    }
                }
            }

            val hostLoadTask = HostController.geti().loadModel()
            // If the host model is already loaded, the first server request is added at once.
            // Otherwise the load task joins the composite, and the request is added only if the
            // load succeeds.
            if (hostLoadTask.isFinished) {
                onHostReady()
            }
            else {
                hostLoadTask.onFinishSignal.add {
                    if (hostLoadTask.isSuccess) {
                        onHostReady()
                    }
                }
                compositeTask.add(hostLoadTask)
            }

            // an uncaught exception would stop the worker silently
            try {
                // A synchronous exception from start reports the error and ends with failure, not
                // retry.
                compositeTask.start()
            } catch (e: Exception) {
                ErrorReporter.report(e)
                completer.set(Result.failure())
            }

            "Random landscape download"
        }
    }

    private fun onHostReady() {
        Log2.log("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
        // The scheduler's current title is sent as the current landscape, so the server can be
        // asked for a different one.
        randomizeVistaLandscapeOnServer(HostController.geti().resourceHolder.randomLandscapeScheduler.title)
    }

    private fun randomizeVistaLandscapeOnServer(currentLandscapeShortId: String) {
        var url = LandscapeUrls.appendDefaultParams(LandscapeUrls.toServerUrl("http://landscape.weather-app.example/api/randomize_landscape"))
        Log2.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=$url")
        val scheduler = HostController.geti().resourceHolder.randomLandscapeScheduler
        // Only the id part of the current landscape is sent, together with the scheduler's
        // counter.
        url += "&current=" + LandscapeUrls.extractIdPart(currentLandscapeShortId)
        url += "&counter=" + scheduler.counter
        val jsonTask = JsonDownloadTask(url)
        jsonTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log2.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=${jsonTask.isSuccess}")
                // On a failed request no further step is added here.
                if (!jsonTask.isSuccess) {
                    return
                }
                val result = checkNotNull(jsonTask.element)
                val obj = JsonConverter.toObject(result)
                // A missing id or one that is not a single name component ends the composite with
                // an error, which leads to retry.
                val shortId = JsonUtils.getString(obj, "id")
                if (shortId == null) {
                    compositeTask.errorFinish(
                        RsError("error", "shortId is null")
                    )
                } else if (!isSingleNameComponent(shortId)) {
                    compositeTask.errorFinish(
                        RsError("error", "shortId is not a valid name")
                    )
                } else {
                    onVistaLandscapeIdReady(shortId)
                }
            }
        }
        compositeTask.add(jsonTask)
    }

    /**
     * Accepts a name only if it is one path component, because the id is later used to build a
     * folder path and file URLs. "abc" passes, while "", "..", "a/b" and "a\b" all fail.
     */
    private fun isSingleNameComponent(name: String): Boolean {
        return name.isNotEmpty() && name != "." && name != ".." &&
            name.indexOf('/') < 0 && name.indexOf('\\') < 0 && File(name).name == name
    }

    private fun onVistaLandscapeIdReady(shortId: String) {
        Log2.log("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=$shortId")
        val scheduler = HostController.geti().resourceHolder.randomLandscapeScheduler
        val landscapeId = LandscapeUrls.buildShortUrl(shortId)
        Log2.log("random-landscape onVistaLandscapeIdReady(), shortId=$shortId, currentId=${scheduler.title}")
        // The full short URL built from the id is compared to the current title and to each
        // history entry.
        var isDuplicate = landscapeId == scheduler.title
        if (isDuplicate) {
            Log2.log("current duplicate $landscapeId")
        }
        val historyList = scheduler.history
        if (!isDuplicate) {
            for (historyId in historyList) {
                if (landscapeId == historyId) {
                    Log2.log("history duplicate $historyId")
                    isDuplicate = true
                }
            }
        }
        var selectedShortId = shortId
        // Once the limit is reached, the id part of the first history entry is used. If the
        // history is empty, the duplicate id is kept anyway.
        if (isDuplicate) {
            // ask the server again, up to the attempt limit
            if (randomizeAttemptCount < maxRandomizeAttempts) {
                // The duplicate's full short URL is passed as the new current value;
                // randomizeVistaLandscapeOnServer reduces it to its id part again.
                randomizeVistaLandscapeOnServer(landscapeId)
                randomizeAttemptCount++
                return
            }
            if (historyList.isNotEmpty()) {
                selectedShortId = LandscapeUrls.extractIdPart(historyList[0])
            }
        }
        onLandscapeShortIdKnown(selectedShortId)
    }

    private fun onLandscapeShortIdKnown(shortId: String) {
        Log2.log("random-landscape onLandscapeShortIdKnown(), shortId=$shortId")
        FilePurgeManager.addTask(compositeTask)
        // Must be set before the download finishes, because the manifest and queueing steps read
        // it.
        landscapeShortId = shortId
        var url = LandscapeUrls.buildFileUrl(shortId, "landscape.ywlj")
        val folder = File(LandscapeUrls.buildLandscapePath(shortId))
        // Downloads landscape.ywlj into the landscape's folder; the next step expects
        // manifest.json in that same folder.
        val task = FileDownloadTask(url, folder)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log2.log("random-landscape ManifestLoadTask.onFinish(), success=${task.isSuccess}, landscapeShortId=$landscapeShortId")
                // A cancelled download adds no error, so the composite's own cancelled state
                // decides the Result.
                if (task.isCancelled) return
                if (!task.isSuccess) {
                    compositeTask.errorFinish(checkNotNull(task.error))
                    return
                }
                loadManifest(File(folder, "manifest.json"))
            }
        }
        compositeTask.add(task)
    }

    private fun loadManifest(file: File) {
        // The load task receives the folder's URI (the manifest's parent), not the manifest file
        // itself.
        val workTask = LandscapeManifestDiskLoadTask(Uri.fromFile(file.parentFile))
        workTask.onFinishSignal.add {
            // A failed manifest load is only logged, and no image downloads are queued.
            if (!workTask.isSuccess) {
                Log2.log("onManifestLoadDone(), error=${workTask.error}, isCancelled=${workTask.isCancelled}")
                return@add
            }
            val manifest = checkNotNull(workTask.result)
            enqueueDownloadsForManifest(manifest)
        }
        compositeTask.add(workTask)
    }

    private fun enqueueDownloadsForManifest(manifest: LandscapeManifest) {
        val scheduler = HostController.geti().resourceHolder.randomLandscapeScheduler
        val shortId = checkNotNull(landscapeShortId)
        // The scheduler records the landscape as downloaded before its image files are queued.
        scheduler.onLandscapeDownloaded(LandscapeUrls.buildShortUrl(shortId))
        val oneTimeWorkRequests = mutableListOf<OneTimeWorkRequest>()
        // photo.jpg and mask.png are always requested; depth_map.jpg and parallax_map.jpg only
        // when the default view has that info. This gives 2 to 4 requests.
        oneTimeWorkRequests.add(createDownloadRequest("photo.jpg"))
        oneTimeWorkRequests.add(createDownloadRequest("mask.png"))
        val defaultView = manifest.getDefaultView()
        if (defaultView.depthInfo != null) {
            oneTimeWorkRequests.add(createDownloadRequest("depth_map.jpg"))
        }
        if (defaultView.parallaxInfo != null) {
            oneTimeWorkRequests.add(createDownloadRequest("parallax_map.jpg"))
        }

        val workManager = WorkManager.getInstance(AppContext.Instance.get().context)

        // All requests start as one chain without ordering between them, and they run
        // independently of this worker's Result.
        workManager
            .beginWith(oneTimeWorkRequests)
            .enqueue()
        Log2.log("enqueue landscape file downloads, landscapeId=$shortId, requests.size=${oneTimeWorkRequests.size}")
    }

    private fun createDownloadRequest(fileName: String): OneTimeWorkRequest {
        val shortId = checkNotNull(landscapeShortId)
        val destinationFolder = File(LandscapeUrls.buildLandscapePath(shortId))
        val url = LandscapeUrls.buildFileUrl(shortId, fileName)
        val builder = FileDownloadWorker.createBuilder(url, destinationFolder)
        // Failed file downloads retry with linear one-hour steps. In debug builds the second call
        // replaces this with 10 seconds.
        builder.setBackoffCriteria(
            BackoffPolicy.LINEAR,
            1, TimeUnit.HOURS
        )
        if (DebugFlags.debug) {
            builder.setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10, TimeUnit.SECONDS
            )
        }
        return builder.build()
    }

    companion object {
        /**
         * Builds the request for this worker with empty input data, a connected-network constraint
         * and the linear one-hour backoff used when onFinish returns retry.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {

            val input = Data.Builder().build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(constraints)
                .setInputData(input)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1, TimeUnit.HOURS
                )
            return builder
        }
    }
}
