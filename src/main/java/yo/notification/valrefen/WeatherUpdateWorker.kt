/*
 * Specialises the weather update worker for the tomorrow-temperature check, using the controller's
 * location info and its isLeapCheckAllowed gate. Unlike the rain worker, it schedules the next
 * check for every outcome except success and retry.
 */
package yo.notification.valrefen

import app.valrefen.valreFenNotificationController
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.colors.getOrNull
import app.core.Host
import app.valrefen.ValreFenNotificationController
import app.config2.Log2
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(
        "ValreFenCheckWeatherUpdateWorker",
        appContext,
        workerParams,
    ) {

    private val leapController: ValreFenNotificationController =
        Host.geti().valreFenNotificationController

    override fun onFinished(future: ListenableFuture<Result>) {
        val cancelled = future.isCancelled()
        // A cancelled future maps to null because get would throw.
        val result: Result? = if (cancelled) null else future.getOrNull()
        Log2.i(logTag2, "onFinished: cancelled=$cancelled, result=$result")
        // Result.retry() ends here without scheduling a further check.
        if (result == Result.retry()) return
        // Example: if canCheck refused, the future is cancelled and the result is null, which is
        // not success, so the next check is scheduled. A failure result also schedules it.
        if (result != Result.success()) {
            leapController.scheduleNextCheck()
        }
    }

    override fun canCheck(): Boolean = leapController.isLeapCheckAllowed()

    override fun doOnStartWork() {
        Log2.d(logTag2, "doOnStartWork")
        setController(leapController.getLocationInfo())
    }

    companion object {

        /**
         * Holds the same text that this class passes to the base class as its log tag.
         */
        private val logTag2 = "ValreFenCheckWeatherUpdateWorker"
    }
}
