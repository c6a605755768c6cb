/*
 * Runs the rain check synchronously while the future is being created, then reports success and
 * clears the controller's running flag.
 */
package yo.notification.rain

import app.notification.rain.rainNotificationController
import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.config2.Log2
import app.config2.MpDebug
import app.core.Host
import app.notification.rain.RainNotificationController

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    /**
     * The controller is read from Host when the worker is constructed, not when the work starts.
     */
    private val myRainNotificationController: RainNotificationController =
        Host
            .geti()
            .rainNotificationController

    override fun startWork(): ListenableFuture<Result> {
        Log2.i(TAG, "startWork")

        if (MpDebug.rainToast) {
            Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }

        val worker = this
        // The future is always already resolved with success by the time startWork returns. The
        // worker is returned as the future's debug tag.
        return CallbackToFutureAdapter.getFuture { completer ->
            myRainNotificationController.checkForRain()
            completer.set(Result.success())
            myRainNotificationController.isCheckRunning = false
            worker
        }
    }

    companion object {

        private const val TAG = "RainCheckWorker"
    }
}
