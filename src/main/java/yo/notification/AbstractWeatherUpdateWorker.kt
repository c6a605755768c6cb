/*
 * Runs a WorkManager job that loads the current weather and the forecast for one location
 * controller, then resolves the work's future from the outcome. startWork first calls the subclass
 * hook doOnStartWork and then waits for Host.requestLoad to run its callback. That callback stores
 * the completer and calls checkWeather, which builds and starts a TaskGroup of two
 * WeatherLoadTasks. onTaskGroupFinished turns the group's end into cancelled, success or retry.
 * When the future completes, onFutureDone stops a group that is still running and passes the
 * future to the subclass's onFinished on the HandlerExecutor.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.config2.Log2
import app.config2.MpRunnable
import app.core.Host
import app.device2.Assertions
import app.location.LocationController
import rs.lib.task2.TaskGroup
import weather.WeatherLoadTask
import yo.host.worker.HandlerExecutor

abstract class AbstractWeatherUpdateWorker(
    private val myLogTag: String,
    appContext: Context,
    workerParams: WorkerParameters,
) : ListenableWorker(appContext, workerParams) {

    /**
     * Holds the running load group; it is set in checkWeather and cleared only when onFutureDone
     * cancels an unfinished group.
     */
    private var task: TaskGroup? = null
    private var controller: LocationController? = null
    /**
     * Assigned inside the requestLoad callback, so checkWeather and onTaskGroupFinished may only
     * run after that callback has fired.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    protected abstract fun doOnStartWork()

    protected abstract fun onFinished(future: ListenableFuture<Result>)

    override fun startWork(): ListenableFuture<Result> {
        doOnStartWork()

        val data = inputData
        // A missing "reason" input is logged as "Unknown".
        val reason = if (data.getString("reason") != null) {
            data.getString("reason")
        } else "Unknown"
        Log2.iFormat(myLogTag, "startWork: reason=%s", reason)
        val future: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
            Host.geti().requestLoad(object : MpRunnable {
                override fun run() {
                    myCompleter = completer
                    checkWeather()
                }
            })
        }

        // The listener runs once the future completes, whether through the completer or through
        // cancellation by WorkManager.
        future.addListener(
            Runnable { onFutureDone(future) },
            HandlerExecutor.getInstance(),
        )
        return future
    }

    /**
     * Override to perform some checks before weather check.
     */
    protected open fun canCheck(): Boolean = true

    protected fun setController(c: LocationController?) {
        controller = c
    }

    private fun checkWeather() {
        Log2.d(myLogTag, "checkWeather")
        // A second checkWeather while a group is still held trips this assertion.
        Assertions.checkIsNull(task, "Ouch!")
        if (!canCheck()) {
            // A refused check resolves the future as cancelled, and subclasses read that as a null
            // result in onFinished.
            myCompleter.setCancelled()
            return
        }
        val c = controller
        Assertions.checkNotNull(c, "Location null")
        if (c == null) return

        val updater = c.updater
        val weatherRequestMain = updater.weatherCache.createRequest()
        weatherRequestMain.isExpired = false
        val weatherRequestForecast = updater.forecastCache.createRequest()
        weatherRequestForecast.isExpired = false
        val group = TaskGroup()
        group.add(WeatherLoadTask(weatherRequestMain), false, "successive")
        group.add(WeatherLoadTask(weatherRequestForecast), false, "successive")
        task = group

        // The listener is attached before start(), so a group that finishes during start() still
        // reports back.
        group.onFinishSignal.add(TaskFinishListener(group, this))
        group.start()
    }

    /**
     * Called by TaskFinishListener when the weather load group ends: success when both loads
     * succeeded, otherwise retry (the work request carries the backoff).
     */
    internal fun onTaskGroupFinished(group: TaskGroup) {
        Log2.d(myLogTag, "onTaskGroupFinished: success=" + group.isSuccess + ", cancelled=" + group.isCancelled)
        // Cancellation is tested before success, so a cancelled group never maps to retry.
        if (group.isCancelled) {
            myCompleter.setCancelled()
            return
        }
        myCompleter.set(if (group.isSuccess) Result.success() else Result.retry())
    }

    private fun onFutureDone(future: ListenableFuture<Result>) {
        // If the future ends while the group is still running, the finish listeners are removed
        // first so that onTaskGroupFinished cannot touch an already completed completer. Only then
        // is the group cancelled.
        task?.let {
            if (!it.isFinished) {
                it.onFinishSignal.removeAll()
                it.cancel()
                task = null
            }
        }
        onFinished(future)
    }
}
