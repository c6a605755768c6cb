/*
 * Downloads a URL into a directory as WorkManager work by running a FileDownloadClientTask and
 * turning its finish callback into the future that startWork returns. createBuilder stores the URL
 * and the directory path in the request's input data, and startWork reads them back. When the task
 * finishes, a cancelled task cancels the future, a task with an error yields failure, and any
 * other outcome yields success. onStopped and startWork share the lateinit task field, and a stop
 * posts its cancellation to the app's main thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import core.AppContext
import rs.lib.file.FileDownloadClientTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import java.io.File
import java.util.concurrent.TimeUnit

class FileDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    companion object {
        /**
         * createBuilder writes these input-data keys and startWork reads them, so both sides must
         * use the same strings.
         */
        private val extraUrl = "url"
        private val extraDirPath = "dirPath"

        fun createBuilder(url: String, dir: File): OneTimeWorkRequest.Builder {
            val input = Data.Builder()
                    .putString(extraUrl, url)
                    .putString(extraDirPath, dir.absolutePath)
                    .build()
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }
    }

    private lateinit var myDownloadTask: FileDownloadClientTask

    override fun onStopped() {
        // onStopped can be called off the main thread, so the cancel is posted to the app's main
        // thread instead of being run here.
        AppContext.getInstance().getMainThread().post {
            cancelDownloadTask()
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val inputData = inputData
            // If this throws inside the getFuture block, CallbackToFutureAdapter fails the
            // returned future with the exception, and no task is created.
            val url = inputData.getString(extraUrl) ?: throw IllegalArgumentException("URL is null")
            val dirPath = inputData.getString(extraDirPath) ?: throw IllegalArgumentException("DIR_PATH is null")
            val dir = File(dirPath)
            myDownloadTask = FileDownloadClientTask(url, dir)
            myDownloadTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val t = myDownloadTask
                    // Cancellation is checked before the error, so a cancelled task cancels the
                    // future even if it also carries an error.
                    if (t.isCancelled) {
                        completer.setCancelled()
                    } else if (t.error != null) {
                        completer.set(Result.failure())
                    } else {
                        completer.set(Result.success())
                    }
                }
            }
            myDownloadTask.start()
            "File download"
        }
    }

    /**
     * A stop that arrives before startWork assigned the task has nothing to cancel.
     */
    private fun cancelDownloadTask() {
        if (!::myDownloadTask.isInitialized) return
        val t = myDownloadTask
        if (t.isRunning) t.cancel()
    }
}
