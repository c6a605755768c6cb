/*
 * Runs a one-time WorkManager job that downloads location info for a resolved id. enqueueDownload
 * queues the job with its input data. startWork stores the future's completer and waits for the
 * host model to load. onHostReady4 then builds a LocationPoint and starts a
 * LocationInfoDownloadTask. When that task finishes, its listener calls taskFinished, which waits
 * for the host to finish its work before completing the future. The completer and task fields are
 * shared by these steps, and onStopped cancels the task on the Dispatcher.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.HostController
import androidx.work.Constraints
import androidx.work.WorkManager
import app.location.LocationInfoDownloadTask
import app.location.LocationPoint
import app.config2.Log2
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import app.config2.Dispatcher
import app.config2.MpRunnable

class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Set in startWork before any callback can use it; reading it earlier throws because it is
     * lateinit, and setting a result on it ends this run.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    /**
     * Holds the running download so onStopped can cancel it; onStopped sets it back to null.
     */
    var task: Task2? = null

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            Log2.log("DownloadGeoLocationInfoWorker.startWork()")
            // taskFinished needs this completer later to report cancelled, failure or success.
            this@DownloadLocationInfoWorker.completer = completer
            val host = HostController.getInstance()
            // onHostReady4 runs only after the host has loaded its model, because it reads host
            // state such as the schedule.
            host.loadModelWith(object: MpRunnable {
                override fun run() {
                    this@DownloadLocationInfoWorker.onHostReady4()
                }
            })
        }
    }

    override fun onStopped() {
        Log2.log("DownloadLocationInfoWorker.onStopped()")
        val dispatcher = Dispatcher.getInstance()
        dispatcher.post {
            // Copies the mutable field into a local so the null check can smart-cast it.
            @Suppress("NAME_SHADOWING") val task = task
            if (task != null) {
                // Only a running task is cancelled, but the field is cleared in either case.
                if (task.isRunning) task.cancel()
                this@DownloadLocationInfoWorker.task = null
            }
        }
    }

    fun onHostReady4() {
        val inputData = params.inputData
        // enqueueDownload writes both keys; if either is missing, this throws.
        val resolvedId = inputData.getString("resolvedId") ?: throw IllegalStateException("Required value was null.")
        val clientItem = inputData.getString("clientItem")?:throw IllegalStateException("clientItem missing")
        val request = LocationPoint(resolvedId)
        request.current = HostController.getInstance().schedule.isEnabled()
        // The label gets a "_w" suffix, so clientItem "main" becomes "main_w".
        request.label = "${clientItem}_w"
        val task: LocationInfoDownloadTask = LocationInfoDownloadTask(request)
        this@DownloadLocationInfoWorker.task = task
        task.name = task.name  + ", from DownloadLocationInfoWorker"
        // The listener is added before start() so the finish signal cannot be missed.
        task.onFinishSignal.add(DownloadFinishListener(task, this))
        Log2.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=${task.getRequest()}")
        task.start()
    }

    private fun taskFinished(task: Task2) {
        Log2.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Completion waits until the host reports that its work is finished.
        HostController.getInstance().whenWorkFinished {
            Log2.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            // Cancellation is checked before error, so a cancelled task that also has an error is
            // reported as cancelled.
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenWorkFinished
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenWorkFinished
            }
            Log2.log("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    /**
     * Handles the task's finish signal. It logs any error, removes itself and hands non-cancelled
     * tasks to the worker; for a cancelled task the completer is not set here.
     */
    private class DownloadFinishListener(private val task: LocationInfoDownloadTask, private val worker: DownloadLocationInfoWorker): EventListener<Event> {

        override fun onEvent(event: Event) {
            Log2.log("DownloadLocationInfoWorker.onFinish(), request=${task.getRequest()}")
            if (task.error != null) {
                Log2.log("error=${task.error}")
            }
            // Removing itself means a later finish signal from the same task is ignored.
            task.onFinishSignal.remove(this)
            if (task.isCancelled) return

            worker.taskFinished(task)
        }
    }

    companion object {

        /**
         * Forwards to enqueueDownload with the same arguments.
         */
        fun schedule(resolvedId: String, clientItem: String) = enqueueDownload(resolvedId, clientItem)

        @JvmStatic
        fun enqueueDownload(resolvedId: String, clientItem: String) {
            Log2.log("download(), resolvedId=${resolvedId}")
            val context = kotlin.run {
                val host = HostController.getInstance()
                host.context
            }

            val workManager = WorkManager.getInstance(context)
            val inputData = Data.Builder().putString("resolvedId", resolvedId).putString("clientItem", clientItem).build()
            // The job runs only while the device has a network connection.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()

            // The unique work name is resolvedId, and KEEP means a request for an id that already
            // has pending or running work is dropped.
            workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
        }

    }
}
