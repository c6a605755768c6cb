/*
 * Specialises the weather update worker for rain notifications. doOnStartWork marks the rain check
 * as running and supplies the rain controller's weather session as the location controller.
 * canCheck gates the load on the enabled state, the due time, silence hours and a remote flag, in
 * that order. onFinished decides from the outcome whether the running flag stays set and whether
 * an automatic check is rescheduled.
 */
package yo.notification.rain

import app.notification.rain.rainNotificationController
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.colors.getOrNull
import app.core.Host
import app.device2.Assertions
import app.notification.rain.RainNotificationController
import app.remoteconfig.RemoteConfigController
import app.settings2.NotificationOptions
import androidx.work.WorkManager
import app.device.DeviceInfo
import app.config2.Log2
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(
        TAG,
        appContext,
        workerParams,
    ) {

    private val rainController: RainNotificationController =
        Host
            .geti()
            .rainNotificationController

    private var remoteConfig: RemoteConfigController =
        Host
            .geti()
            .remoteConfigController

    override fun onFinished(future: ListenableFuture<Result>) {
        val cancelled = future.isCancelled()
        // Calling get on a cancelled future throws, so the cancelled case maps to null before
        // getOrNull is tried.
        val result: Result? = if (cancelled) {
            null
        } else {
            future.getOrNull()
        }
        Log2.i(TAG, "onFinished: cancelled=$cancelled, result=$result")
        // isCheckRunning stays true only for Result.retry(). Every other outcome, including
        // cancellation, clears it.
        rainController.isCheckRunning = result == Result.retry()
        if (result == Result.retry()) {
            // Nothing to do
        } else if (result == null) {
            // Nothing to do
        } else if (result == Result.failure()) {
            // Only Result.failure() reschedules. A cancelled future, where canCheck() refused, schedules
            // nothing here.
            rainController.rescheduleAutomaticCheck()
        }
    }

    override fun canCheck(): Boolean = isWeatherCheckAllowed()

    override fun doOnStartWork() {
        Log2.d(TAG, "doOnStartWork")
        // Set before the load starts; onFinished is what clears it again.
        rainController.isCheckRunning = true
        setController(rainController.weatherSession)
    }

    private fun isWeatherCheckAllowed(): Boolean {
        val rainNotificationEnabled =
            NotificationOptions.isRainNotificationEnabled() && !DeviceInfo.isDevelopment
        // The assertion reports a disabled state, but the method still returns false below.
        Assertions.checkTrue(rainNotificationEnabled, "Ouch!")
        // Test mode makes a check due regardless of the schedule.
        val isTimeForCheck: Boolean = rainController.isRainCheckDue || rainController.isTestMode
        if (rainNotificationEnabled && isTimeForCheck) {
            // Example: a due check during silence hours returns false. The base class then cancels
            // the future, so onFinished sees null, clears isCheckRunning and reschedules nothing.
            val isSilenceTime: Boolean = rainController.isSilenceHours
            return if (isSilenceTime) {
                Log2.i(
                    TAG,
                    "checkWeather: isSilenceTime=$isSilenceTime. Cancelling ...",
                )
                false
            } else {
                val remoteFlag =
                    remoteConfig.getFlag("rain_notification_checks_weather")
                if (!remoteFlag) {
                    Log2.i(TAG, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
                    return false
                }
                true
            }
        } else {
            Log2.i(
                TAG,
                "checkWeather: enabled=" + rainNotificationEnabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...",
            )
            return false
        }
    }

    companion object {

        private const val TAG = "RainCheckWeatherUpdateWorker"

        @JvmStatic
        fun cancelWork(context: Context) {
            Log2.i(TAG, "cancel")
            val lm = WorkManager.getInstance(context)
            // Cancels all work queued under the unique name "rain_check".
            lm.cancelUniqueWork("rain_check")
        }
    }
}
