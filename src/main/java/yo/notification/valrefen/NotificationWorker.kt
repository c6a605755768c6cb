/*
 * Runs the tomorrow-temperature check once Host.requestLoad calls back, resolves the work as
 * success, and attaches CompletionListener on the HandlerExecutor.
 */
package yo.notification.valrefen

import app.valrefen.valreFenNotificationController
import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.config2.Log2
import app.config2.MpDebug
import app.config2.MpRunnable
import app.core.Host
import yo.host.worker.HandlerExecutor

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    /**
     * Assigned in the requestLoad callback before checkTemperature reads it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        Log2.i("valrefen.NotificationWorker", "startWork")

        val future: ListenableFuture<Result> =
            CallbackToFutureAdapter.getFuture { completer ->
                Host.geti().requestLoad(object : MpRunnable {
                    override fun run() {
                        myCompleter = completer
                        // The toast appears only in development builds.
                        if (MpDebug.development) {
                            Toast
                                .makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG)
                                .show()
                        }
                        checkTemperature()
                    }
                })
            }
        future.addListener(CompletionListener(), HandlerExecutor.getInstance())
        return future
    }

    private fun checkTemperature() {
        Host
            .geti()
            .valreFenNotificationController
            .performValreFenCheck()
        // Success is set unconditionally once performValreFenCheck returns.
        myCompleter.set(Result.success())
    }
}
